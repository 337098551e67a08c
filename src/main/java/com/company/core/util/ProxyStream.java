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
public class ProxyStream extends InputStream {

    private final InputStream in;

    public ProxyStream(HttpEntity entity) throws IOException {
        InputStream content = Objects.isNull(entity) ? null : entity.getContent();
        this.in = new BufferedInputStream(Objects.isNull(content) ? InputStream.nullInputStream() : content);
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        return in.skip(n);
    }

    @Override
    public int available() throws IOException {
        int available = in.available();
        if (available > 0) {
            return available;
        }
        in.mark(1);
        int next = in.read();
        in.reset();
        return next < 0 ? 0 : 1;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
