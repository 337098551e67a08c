/*
 * Base for rendering one type as a log string: subclasses implement toString, getObjectClass
 * reports the handled type through GenericUtils, and concat joins values.
 */
package com.company.core.log;

import com.company.util.reflection.GenericUtils;

import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Используется для получения значения объекта в строковом представлении. */
public abstract class Log<T> {

    protected final Class<?> getObjectClass() {
        return GenericUtils.getClassByActualTypeArgument(getClass(), 0);
    }

    public abstract String toString(T object);

    protected String concat(Object... objects) {
        // String.valueOf turns null into "null", so concat(5, null) gives "5 => null".
        return Stream.of(objects).map(String::valueOf).collect(Collectors.joining(" => "));
    }

}
