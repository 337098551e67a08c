/*
 * Counts one statistic's calls, total and longest time and a last value in atomics, and turns them
 * into an ImmutableStatistic snapshot. With resetAfterPrint each counter is read and cleared by
 * one getAndSet, so no update is lost between snapshots. The four counters are still read one
 * after another, so a snapshot taken during updates may combine values from different moments.
 */
package com.company.core.data;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import lombok.Getter;
import lombok.Setter;
import lombok.Value;

/**
 * Counters of one named statistic (see {@code ManagementStatistic}); {@link #immutable()} takes the snapshot that is
 * printed, and clears the counters when the group resets after printing.
 */
public class Statistic {

    @Getter
    private final String name;
    @Getter
    private final StatisticGroup group;
    @Getter
    private final boolean allowPrinting;
    private final boolean resetAfterPrint;
    /**
     * Compared with the longest time in immutable; a maximum equal to it does not set mark.
     */
    private final long threshold;
    @Getter
    private final AtomicLong executeCount = new AtomicLong();
    @Getter
    private final AtomicLong totalTime = new AtomicLong();
    @Getter
    private final AtomicLong maxTime = new AtomicLong();
    @Getter
    private final AtomicReference<Object> object = new AtomicReference<>();
    @Getter
    @Setter
    private volatile long lastChangedTime = System.currentTimeMillis();

    public Statistic(String name, StatisticGroup group, boolean allowPrinting, boolean resetAfterPrint, long threshold) {
        this.name = name;
        this.group = group;
        this.allowPrinting = allowPrinting;
        this.resetAfterPrint = resetAfterPrint;
        this.threshold = threshold;
    }

    public ImmutableStatistic immutable() {
        long count;
        long total;
        long max;
        Object value;
        if (resetAfterPrint) {
            count = executeCount.getAndSet(0L);
            total = totalTime.getAndSet(0L);
            max = maxTime.getAndSet(0L);
            value = object.getAndSet(null);
        } else {
            count = executeCount.get();
            total = totalTime.get();
            max = maxTime.get();
            value = object.get();
        }
        // The average is integer division and 0 when there were no calls; e.g. total 1000 over 3
        // calls gives 333.
        return new ImmutableStatistic(max > threshold, total, count > 0L ? total / count : 0L, count, max, value);
    }

    /**
     * A printed snapshot; {@code mark} is set when the longest call exceeded the group's threshold.
     */
    @Value
    public static class ImmutableStatistic {
        boolean mark;
        long totalElapsedTime;
        long averageElapsedTime;
        long executeCount;
        long maxElapsedTime;
        Object value;
    }
}
