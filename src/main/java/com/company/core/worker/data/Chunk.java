/*
 * Walks a byte range of totalSize in chunkSize steps and formats the current step as HTTP Range
 * and Content-Range values. With totalSize 2500000 and chunkSize 1048576, the first range is
 * bytes=0-1048575. After two next() calls, start is 2097152 and the last chunk is 402848, giving
 * bytes=2097152-2499999 and Content-Range bytes 2097152-2499999/2500000.
 */
package com.company.core.worker.data;

import java.util.Objects;

public class Chunk {

    private final long totalSize;
    private long chunkSize = 1 * 1024 * 1024L;
    private long start = 0;

    public Chunk(long totalSize, long chunkSize) {
        this.totalSize = totalSize;
        setChunkSize(chunkSize);
    }

    public void setChunkSize(long chunkSize) {
        this.chunkSize = chunkSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long getChunkSize() {
        // At the end of the range the size is 0, so next() stops moving start.
        if (Objects.equals(start, totalSize)) {
            return 0;
        }

        if (totalSize < chunkSize) {
            return totalSize - start;
        }

        return Math.min(totalSize - start, chunkSize);
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public void next() {
        start += getChunkSize();
    }

    public String getAsRange() {
        return String.format("bytes=%d-%d", getStart(), start + getChunkSize() - 1);
    }

    public String getAsContentRange() {
        return String.format("%s/%d", getAsRange().replace('=', ' '), getTotalSize());
    }

}
