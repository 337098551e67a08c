package com.company.product.data;

/**
 * Sort direction of an ORDER BY; the constant name is written into the SQL.
 */
public enum Ordering {
    ASC
}
