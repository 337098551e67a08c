package com.company.util.reflection;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

public final class GenericUtils {

    private GenericUtils() {
    }

    /**
     * @param cls   class;
     * @param index index of the type argument;
     * @return class of the index-th actual type argument of the first generic superclass of {@code cls}
     * (a type variable gives the class of its bound).
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> getClassByActualTypeArgument(Class<?> cls, int index) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            if (c.getGenericSuperclass() instanceof ParameterizedType type) {
                return (Class<T>) toClass(type.getActualTypeArguments()[index]);
            }
        }
        throw new IllegalArgumentException("No generic superclass for " + cls.getName());
    }

    private static Class<?> toClass(Type type) {
        if (type instanceof Class<?> c) {
            return c;
        }
        if (type instanceof ParameterizedType p) {
            return (Class<?>) p.getRawType();
        }
        if (type instanceof TypeVariable<?> v) {
            return toClass(v.getBounds()[0]);
        }
        throw new IllegalArgumentException("Unsupported type argument " + type);
    }
}
