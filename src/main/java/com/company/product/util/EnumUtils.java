package com.company.product.util;

import com.company.product.exception.CommonException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Objects;

public final class EnumUtils {

    private EnumUtils() {
    }

    /**
     * The constant of the enum whose instance field of the given type holds the value,
     * e.g. {@code findConstant(Command.class, int.class, 5)}; null if none.
     */
    public static <E> E findConstant(Class<E> enumClass, Class<?> valueType, Object value) {
        try {
            for (Field field : enumClass.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && Objects.equals(field.getType(), valueType)) {
                    field.setAccessible(true);
                    for (E constant : enumClass.getEnumConstants()) {
                        if (Objects.equals(field.get(constant), value)) {
                            return constant;
                        }
                    }
                }
            }
        } catch (IllegalAccessException ex) {
            throw CommonException.build(ex);
        }
        return null;
    }
}
