/*
 * Current time as millis or as a Timestamp, and Timestamps formatted as text in UTC.
 */
package com.company.product.util;

import java.sql.Timestamp;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

public final class DatetimeUtils {

    /**
     * XXX prints "Z" for the UTC offset, as in the ISO example.
     */
    private static final String ISO_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

    private DatetimeUtils() {
    }

    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    public static Timestamp now() {
        return new Timestamp(nowMillis());
    }

    /** ISO 8601 in UTC, e.g. "2024-05-01T10:00:00.000Z". */
    public static String format(Timestamp timestamp) {
        return format(timestamp, ISO_PATTERN);
    }

    /** The timestamp in UTC by a {@link DateTimeFormatter} pattern. */
    public static String format(Timestamp timestamp, String pattern) {
        if (Objects.isNull(timestamp)) {
            // A null timestamp gives null instead of throwing.
            return null;
        }
        // A new formatter is built on each call, and formatting the instant in UTC makes the text
        // the same whatever the JVM's default zone.
        return DateTimeFormatter.ofPattern(pattern).withZone(ZoneOffset.UTC).format(timestamp.toInstant());
    }
}
