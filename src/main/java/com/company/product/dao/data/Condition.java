package com.company.product.dao.data;

import lombok.Getter;

/**
 * Column value meaning "column NOT IN (value)" in a filter; the SQL parameter is {@link #getValue()}.
 * Nothing in the tree creates one.
 */
@Getter
public class Condition {

    private Object value;
}
