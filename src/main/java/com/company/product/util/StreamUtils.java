/*
 * Closes Closeable resources while ignoring their failures, and splits text into lines.
 */
package com.company.product.util;

import com.company.product.exception.CommonException;

import java.io.Closeable;
import java.util.List;
import java.util.Objects;

public final class StreamUtils {

    private StreamUtils() {
    }

    /** Closes quietly; null is fine. */
    public static void close(Closeable closeable) {
        if (Objects.nonNull(closeable)) {
            try {
                closeable.close();
            } catch (Exception ex) {
                CommonException.ignore(ex);
            }
        }
    }

    /** The lines of a text. */
    public static List<String> lines(String text) {
        // String.lines splits at "\n", "\r" or "\r\n" and keeps no line terminators. toList
        // returns an unmodifiable list, and a null text throws NullPointerException.
        return text.lines().toList();
    }
}
