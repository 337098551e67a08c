package com.company.core.util;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.apache.http.HttpEntity;

/**
 * The content of an HTTP response entity; {@link #available()} reads ahead one byte, so an empty body reports 0 and
 * a body not yet received reports at least 1. Closing it releases the connection.
 */
public class ProxyStream extends BufferedInputStream {

    public ProxyStream(HttpEntity entity) throws IOException {
        super(content(entity));
    }

    private static InputStream content(HttpEntity entity) throws IOException {
        InputStream content = Objects.isNull(entity) ? null : entity.getContent();
        return Objects.isNull(content) ? InputStream.nullInputStream() : content;
    }

    @Override
    public synchronized int available() throws IOException {
        int available = super.available();
        if (available > 0) {
            return available;
        }
        mark(1);
        int next = read();
        reset();
        return next < 0 ? 0 : 1;
    }
}
