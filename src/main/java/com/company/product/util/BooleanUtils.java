/*
 * Boolean helpers where a null array or a null Boolean counts as false.
 */
package com.company.product.util;

import java.util.Objects;

public final class BooleanUtils {

    private BooleanUtils() {
    }

    public static boolean containsTrue(boolean[] array) {
        return Objects.nonNull(array) && ArrayUtils.search(array, true);
    }

    public static boolean toPrimitive(Boolean value) {
        // Both null and FALSE give false.
        return Boolean.TRUE.equals(value);
    }
}
