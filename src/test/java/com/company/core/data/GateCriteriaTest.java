/*
 * Checks that a cloned GateCriteria gets its own header and parameter maps, so changing the copy
 * leaves the original's values ("a" and "1") as they were.
 */
package com.company.core.data;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class GateCriteriaTest {

    @Test
    void cloneKeepsHeadersAndParamsApart() {
        GateCriteria original = GateCriteria.build("http://localhost").setHeader("Accept", "a").setParam("top", 1);
        original.clone().setHeader("Accept", "b").setParam("top", 2);
        assertEquals(List.of("a"), original.getHeaders().get("Accept"));
        assertEquals(List.of("1"), original.getParams().get("top"));
    }
}
