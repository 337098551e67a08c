/*
 * Static helpers for making empty arrays, searching primitive and object arrays, and joining items
 * into one string; the search and join helpers treat a null array as empty.
 */
package com.company.product.util;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    /** An empty array of the same type as the given one. */
    public static <T> T[] empty(T[] array) {
        // An already empty array is returned as it is; otherwise copyOf with length 0 keeps the
        // runtime component type, so a String[] gives a String[].
        return array.length == 0 ? array : Arrays.copyOf(array, 0);
    }

    public static int[] emptyInt() {
        return new int[0];
    }

    public static boolean[] primitiveBoolean(int length) {
        return new boolean[length];
    }

    public static boolean[] primitiveBoolean(int length, boolean value) {
        boolean[] result = new boolean[length];
        // The fill matters only for true, since a new array is already all false.
        Arrays.fill(result, value);
        return result;
    }

    public static boolean search(boolean[] array, boolean value) {
        if (Objects.nonNull(array)) {
            for (boolean item : array) {
                if (item == value) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean search(int[] array, int value) {
        if (Objects.nonNull(array)) {
            for (int item : array) {
                if (item == value) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Index of the value in the array, -1 if absent. */
    public static int searchIndex(Object[] array, Object value) {
        if (Objects.nonNull(array)) {
            for (int i = 0; i < array.length; i++) {
                // Objects.equals lets a null value match the first null item, e.g.
                // searchIndex({"a", null}, null) is 1.
                if (Objects.equals(array[i], value)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The items joined by spaces (e.g. a command line). */
    public static String toString(Object[] array) {
        if (Objects.isNull(array)) {
            return "";
        }
        // String.valueOf turns null items into "null": {"ls", null} gives "ls null".
        return Arrays.stream(array).map(String::valueOf).collect(Collectors.joining(" "));
    }
}
