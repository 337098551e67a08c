package com.company.product.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values collected by an operation (e.g. counts and times), read back by name.
 */
public class State {

    private final Map<String, Object> states = new HashMap<>();

    public void addState(String name, Object value) {
        states.put(name, value);
    }

    /**
     * @param type type of the value; a primitive type reads its boxed value.
     * @return the value, {@code null} when not added.
     */
    @SuppressWarnings("unchecked")
    public <T> T getState(String name, Class<T> type) {
        return (T) states.get(name);
    }
}
