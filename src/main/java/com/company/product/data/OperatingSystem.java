/*
 * Enum with two constants, LINUX and WINDOWS, and no fields.
 */
package com.company.product.data;

public enum OperatingSystem {
    LINUX,
    WINDOWS
}
