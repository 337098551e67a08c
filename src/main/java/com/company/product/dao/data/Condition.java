package com.company.product.dao.data;

/**
 * Column value meaning "column NOT IN (value)" in a filter; the SQL parameter is {@link #getValue()}.
 */
public class Condition {

    private final Object value;

    public Condition(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
