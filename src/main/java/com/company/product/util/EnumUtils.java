package com.company.product.util;

import com.company.product.exception.CommonException;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Objects;

public final class EnumUtils {

    private EnumUtils() {
    }

    /**
     * The constant of the enum whose field (or getter) of the given type holds the value,
     * e.g. {@code findConstant(Command.class, int.class, 5)}; null if none.
     */
    public static <E> E findConstant(Class<E> enumClass, Class<?> valueType, Object value) {
        E[] constants = enumClass.getEnumConstants();
        if (Objects.isNull(constants) || Objects.isNull(value)) {
            return null;
        }
        try {
            for (Field field : enumClass.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !Objects.equals(field.getType(), valueType)) {
                    continue;
                }
                field.setAccessible(true);
                for (E constant : constants) {
                    if (Objects.equals(field.get(constant), value)) {
                        return constant;
                    }
                }
            }
            for (Method method : enumClass.getMethods()) {
                if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0
                        || !Objects.equals(method.getReturnType(), valueType)
                        || Objects.equals(method.getDeclaringClass(), Enum.class)
                        || Objects.equals(method.getDeclaringClass(), Object.class)) {
                    continue;
                }
                for (E constant : constants) {
                    if (Objects.equals(method.invoke(constant), value)) {
                        return constant;
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ex) {
            throw CommonException.build(ex);
        }
        return null;
    }
}
