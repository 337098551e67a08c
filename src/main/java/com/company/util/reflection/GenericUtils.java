package com.company.util.reflection;

import java.lang.reflect.ParameterizedType;

public final class GenericUtils {

    private GenericUtils() {
    }

    /**
     * @param cls   class;
     * @param index index of the type argument;
     * @return the index-th actual type argument (a class) of the first generic superclass of {@code cls}.
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> getClassByActualTypeArgument(Class<?> cls, int index) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            if (c.getGenericSuperclass() instanceof ParameterizedType type) {
                return (Class<T>) type.getActualTypeArguments()[index];
            }
        }
        throw new IllegalArgumentException("No generic superclass for " + cls.getName());
    }
}
