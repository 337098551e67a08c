/*
 * Formats millisecond durations and byte counts as short readable text.
 */
package com.company.product.util;

import java.util.Locale;

public final class ConverterUtils {

    /**
     * Binary units up to exabytes; the loop stops at the last index, so the array is never
     * overrun.
     */
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};

    private ConverterUtils() {
    }

    /** Milliseconds as e.g. "1h 2m 3s 45ms". */
    public static String formatTime(long millis) {
        // Under one second only milliseconds are shown: 999 gives "999ms".
        if (millis < Constants.MILLIS_IN_SECOND) {
            return millis + "ms";
        }
        StringBuilder sb = new StringBuilder();
        long hours = millis / Constants.MILLIS_IN_HOUR;
        long minutes = millis % Constants.MILLIS_IN_HOUR / Constants.MILLIS_IN_MINUTE;
        long seconds = millis % Constants.MILLIS_IN_MINUTE / Constants.MILLIS_IN_SECOND;
        long rest = millis % Constants.MILLIS_IN_SECOND;
        if (hours > 0) {
            sb.append(hours).append("h ");
        }
        // Minutes appear whenever hours do: 3723045 gives "1h 2m 3s 45ms", 3600000 gives "1h 0m
        // 0s", and 60000 gives "1m 0s".
        if (hours > 0 || minutes > 0) {
            sb.append(minutes).append("m ");
        }
        sb.append(seconds).append("s");
        if (rest > 0) {
            sb.append(" ").append(rest).append("ms");
        }
        return sb.toString();
    }

    /** Bytes as e.g. "1.5 GB" (binary multiples). */
    public static String formatSize(long bytes) {
        long abs = Math.abs(bytes);
        if (abs < 1024) {
            return bytes + " B";
        }
        int unit = 0;
        double value = bytes;
        // Divides the signed value by 1024 per unit, so a negative size keeps its sign; 1610612736
        // gives "1.50 GB".
        while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale.
        return String.format(Locale.ROOT, "%.2f %s", value, UNITS[unit]);
    }

    /** Bytes as e.g. "1.5 GB (1610612736 bytes)". */
    public static String formatExtendedSize(long bytes) {
        return formatSize(bytes) + " (" + bytes + " bytes)";
    }
}
