/*
 * Declares a member-less final class that cannot be instantiated elsewhere.
 */
package com.company.core.util;

public final class TempPathOverrideKey {

    private TempPathOverrideKey() {
    }
}
