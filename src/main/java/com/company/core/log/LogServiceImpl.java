/*
 * Keeps one renderer per class and looks it up by the value's exact runtime class, so subclasses
 * do not match.
 */
package com.company.core.log;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class LogServiceImpl implements LogService {

    private final Map<Class<?>, Log<?>> logs = new HashMap<>();

    @Override
    public <T> String toString(T t) {
        if (Objects.isNull(t)) {
            // Null values and classes with no renderer both yield an empty string.
            return "";
        }
        @SuppressWarnings("unchecked")
        Log<T> log = (Log<T>) logs.get(t.getClass());
        if (Objects.isNull(log)) {
            return "";
        }
        return log.toString(t);
    }

    @Override
    public void addLog(Log<?> log) {
        // A later renderer for the same class replaces the earlier one.
        logs.put(log.getObjectClass(), log);
    }

}
