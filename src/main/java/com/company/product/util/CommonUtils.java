/*
 * Null-defaulting helpers, error text lookup, and integer start arguments read from the array
 * stored by setCommandLineArguments; before that call the readers find nothing.
 */
package com.company.product.util;

import com.company.product.exception.CommonException;

import java.util.Objects;
import java.util.function.Supplier;

public final class CommonUtils {

    /**
     * Starts empty, so the readers return null until arguments are set; volatile so one write is
     * seen by all threads.
     */
    private static volatile String[] commandLineArguments = new String[0];

    private CommonUtils() {
    }

    public static <T> T valueOrDefault(T value, T defaultValue) {
        return Objects.nonNull(value) ? value : defaultValue;
    }

    public static <T> T valueOrDefault(T value, Supplier<T> defaultValue) {
        // The supplier runs only when the value is null.
        return Objects.nonNull(value) ? value : defaultValue.get();
    }

    public static String valueOrEmpty(String value) {
        return Objects.nonNull(value) ? value : "";
    }

    /** The CommonException's description, else the message. */
    public static String getErrorDescription(Throwable throwable) {
        return throwable instanceof CommonException ex ? ex.getDescription() : throwable.getMessage();
    }

    /** Keeps the arguments the service was started with (called by the main). */
    public static void setCommandLineArguments(String[] args) {
        // Cloned so later changes to the caller's array do not reach the stored copy; null stores
        // an empty array.
        commandLineArguments = Objects.nonNull(args) ? args.clone() : new String[0];
    }

    /** The integer value of a start argument given as {@code NAME=value} or {@code --NAME=value}; null if absent. */
    public static Integer readIntegerCommandLineArgument(String name) {
        for (String arg : commandLineArguments) {
            // Strips one or two leading dashes, so "--JOB_HANDLER_MAX_THREAD_NUMBER= 8" matches
            // and its trimmed value is 8.
            String item = arg.replaceFirst("^-{1,2}", "");
            if (item.startsWith(name + "=")) {
                try {
                    // The first matching argument wins; a value that is not an integer throws a
                    // CommonException instead of using the default.
                    return Integer.valueOf(item.substring(name.length() + 1).trim());
                } catch (NumberFormatException ex) {
                    throw CommonException.build(ex, "Bad integer argument \"%s\"", arg);
                }
            }
        }
        return null;
    }

    public static int readIntegerCommandLineArgument(String name, int defaultValue) {
        return valueOrDefault(readIntegerCommandLineArgument(name), defaultValue);
    }
}
