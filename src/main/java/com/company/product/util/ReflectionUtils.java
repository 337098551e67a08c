package com.company.product.util;

import com.company.product.exception.CommonException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Objects;

public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /** A new instance by the no-argument constructor (of any visibility). */
    public static <T> T createInstance(Class<T> clazz) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            return createInstance(constructor);
        } catch (NoSuchMethodException ex) {
            throw CommonException.build(ex, "No default constructor in \"%s\"", clazz.getName());
        }
    }

    public static <T> T createInstance(Constructor<T> constructor, Object... args) {
        try {
            constructor.setAccessible(true);
            return constructor.newInstance(args);
        } catch (InvocationTargetException ex) {
            throw CommonException.build(ex.getCause());
        } catch (ReflectiveOperationException ex) {
            throw CommonException.build(ex, "Can not create \"%s\"", constructor.getDeclaringClass().getName());
        }
    }

    public static <T> T newInstance(Class<T> clazz) {
        return createInstance(clazz);
    }

    /** The constructor with exactly these parameter types, or null. */
    public static <T> Constructor<T> getConstructorIfPresent(Class<T> clazz, Class<?>... parameterTypes) {
        try {
            return clazz.getDeclaredConstructor(parameterTypes);
        } catch (NoSuchMethodException ex) {
            return null;
        }
    }

    /** The public no-argument method of this name, or null. */
    public static Method getMethodOrNull(String name, Class<?> clazz) {
        try {
            return clazz.getMethod(name);
        } catch (NoSuchMethodException ex) {
            return null;
        }
    }

    public static Object callMethod(Method method, Object object) {
        try {
            method.setAccessible(true);
            return method.invoke(object);
        } catch (InvocationTargetException ex) {
            throw CommonException.build(ex.getCause());
        } catch (ReflectiveOperationException ex) {
            throw CommonException.build(ex);
        }
    }

    /** A deep copy by serialization when the object is Serializable, else a field-by-field copy. */
    @SuppressWarnings("unchecked")
    public static <T> T clone(T object) {
        if (Objects.isNull(object)) {
            return null;
        }
        try {
            if (object instanceof Serializable) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
                    oos.writeObject(object);
                }
                try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()))) {
                    return (T) ois.readObject();
                }
            }
            Class<?> clazz = object.getClass();
            T copy = (T) createInstance(clazz);
            for (Class<?> c = clazz; Objects.nonNull(c) && !Objects.equals(c, Object.class); c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    field.setAccessible(true);
                    field.set(copy, field.get(object));
                }
            }
            return copy;
        } catch (IOException | ReflectiveOperationException ex) {
            throw CommonException.build(ex, "Can not clone \"%s\"", object.getClass().getName());
        }
    }
}
