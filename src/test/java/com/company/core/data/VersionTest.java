package com.company.core.data;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VersionTest {

    @Test
    void comparesPartsAsNumbers() {
        Version version = Version.parse("10.1.0.12");
        assertTrue(version.greaterThen("9.9.9.9"));
        assertTrue(version.greaterThen("10.1.0.9"));
        assertFalse(version.greaterThen("10.1.0.12"));
        assertFalse(version.lessThen("10.1.0.12"));
        // 10.2 has only two parts and is still greater, because its second part, 2, beats 1.
        assertTrue(version.lessThen("10.2"));
    }

    @Test
    void parsesVersionWithFewerParts() {
        // 10.4.0 has three parts and counts as less than 10.4.0.1.
        assertTrue(Version.parse("10.4.0").lessThen("10.4.0.1"));
    }
}
