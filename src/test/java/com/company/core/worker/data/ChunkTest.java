/*
 * Checks that a Chunk built with 100 and 1024, once resumed at start 40, gives "bytes=40-99", an
 * inclusive range that ends one byte before 100.
 */
package com.company.core.worker.data;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ChunkTest {

    @Test
    void smallTransferResumedFromOffsetEndsAtTotalSize() {
        Chunk chunk = new Chunk(100, 1024);
        chunk.setStart(40);
        assertEquals("bytes=40-99", chunk.getAsRange());
    }
}
