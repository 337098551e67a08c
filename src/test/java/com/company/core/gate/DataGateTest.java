/*
 * Checks that DataGate.getAllItems pages through an anonymous gate whose first page is [a], whose
 * next page is [b] and whose page after that is empty. The result must be [a, b], so paging has to
 * stop at the empty page. A further getNextDataPartList call would fail, because pages.next()
 * throws NoSuchElementException once the iterator is used up.
 */
package com.company.core.gate;

import com.company.core.error.handler.ErrorHandler;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DataGateTest {

    @Test
    void getAllItemsStopsAtAnEmptyPage() {
        Iterator<List<String>> pages = List.of(List.of("b"), List.<String>of()).iterator();
        DataGate<String, String> gate = new DataGate<>() {
            @Override
            public List<String> getFirstDataPartList(boolean gettingSize, Map<String, String> fieldConditions,
                                                     String... dataIds) {
                return List.of("a");
            }

            @Override
            public List<String> getNextDataPartList() {
                return pages.next();
            }

            @Override
            public String createDto(String data) {
                // The identity mapping lets the items be compared directly with the page strings.
                return data;
            }

            @Override
            public ErrorHandler getErrorHandler() {
                return null;
            }
        };
        assertEquals(List.of("a", "b"), gate.getAllItems());
    }
}
