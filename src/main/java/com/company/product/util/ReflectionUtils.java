/*
 * Creates objects and calls methods by reflection and turns every reflective failure into a
 * CommonException. When the constructor or method itself throws, the InvocationTargetException
 * wrapper is removed so callers see the original cause. Non-public members are reached through
 * setAccessible. The lookup methods return null instead of throwing when nothing matches.
 */
package com.company.product.util;

import com.company.product.exception.CommonException;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.lang3.SerializationUtils;

public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /** A new instance by the no-argument constructor (of any visibility). */
    public static <T> T createInstance(Class<T> clazz) {
        try {
            // getDeclaredConstructor also finds private and protected constructors, which
            // getConstructor would not.
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            return createInstance(constructor);
        } catch (NoSuchMethodException ex) {
            throw CommonException.build(ex, "No default constructor in \"%s\"", clazz.getName());
        }
    }

    public static <T> T createInstance(Constructor<T> constructor, Object... args) {
        try {
            // Without this, a non-public constructor found above would fail with
            // IllegalAccessException.
            constructor.setAccessible(true);
            return constructor.newInstance(args);
        } catch (InvocationTargetException ex) {
            // The constructor's own exception is rethrown, not the reflective wrapper.
            throw CommonException.build(ex.getCause());
        } catch (ReflectiveOperationException ex) {
            // Covers other failures, such as an abstract class throwing InstantiationException.
            throw CommonException.build(ex, "Can not create \"%s\"", constructor.getDeclaringClass().getName());
        }
    }

    public static <T> T newInstance(Class<T> clazz) {
        return createInstance(clazz);
    }

    /** The constructor with exactly these parameter types, or null. */
    public static <T> Constructor<T> getConstructorIfPresent(Class<T> clazz, Class<?>... parameterTypes) {
        try {
            // The parameter types must match the declared ones exactly; a subtype of a declared
            // type does not match.
            return clazz.getDeclaredConstructor(parameterTypes);
        } catch (NoSuchMethodException ex) {
            return null;
        }
    }

    /** The public no-argument method of this name, or null. */
    public static Method getMethodOrNull(String name, Class<?> clazz) {
        try {
            // getMethod only finds public methods, but inherited ones count.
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

    /** A deep copy by serialization. */
    public static <T extends Serializable> T clone(T object) {
        // The object is serialized and read back, so every object it reaches must be Serializable
        // as well.
        return SerializationUtils.clone(object);
    }
}
