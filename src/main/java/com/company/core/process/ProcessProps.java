/*
 * Settings for a process, built by create(queueSize) and tuned through setters that return this,
 * so calls chain. Only the queue size is fixed at construction; every other field starts at its
 * default and can be changed until the settings are handed to a process.
 */
package com.company.core.process;

import com.company.product.util.Constants;

public class ProcessProps {

    public enum TimeLife {INFINITE, SESSION}

    /**
     * Number of full packs in a row before an extra worker is allowed; with 3, the third
     * consecutive full pack sets the overload flag, and any poll timeout resets the tally.
     */
    private int overloadThreshold = 3;
    /**
     * Capacity of the shared work queue; final, so it cannot change after create.
     */
    private final int queueSize;
    /**
     * Largest pack a worker gathers before calling the worker method.
     */
    private int maxPackSize = 100;
    /**
     * An extra worker is added on overload only while the current count is below this.
     */
    private int maxWorkerCount = 3;
    /**
     * INFINITE keeps the first worker for the application's lifetime; SESSION ends workers after
     * waitComplete.
     */
    private TimeLife timeLife = TimeLife.INFINITE;
    private boolean printStats = true;
    /**
     * How long to wait for the next item before handing on a partial pack.
     */
    private long pollTimeoutMillis = Constants.MILLIS_IN_SECOND;

    // Размер очереди задается только через конструктор класса
    private ProcessProps(int queueSize) {
        this.queueSize = queueSize;
    }

    public static ProcessProps create(int queueSize) {
        return new ProcessProps(queueSize);
    }

    public int getOverloadThreshold() {
        return overloadThreshold;
    }

    public ProcessProps setOverloadThreshold(int overloadThreshold) {
        this.overloadThreshold = overloadThreshold;
        return this;
    }

    public int getQueueSize() {
        return queueSize;
    }

    public int getMaxPackSize() {
        return maxPackSize;
    }

    public ProcessProps setMaxPackSize(int maxPackSize) {
        this.maxPackSize = maxPackSize;
        return this;
    }

    public int getMaxWorkerCount() {
        return maxWorkerCount;
    }

    public ProcessProps setMaxWorkerCount(int maxWorkerCount) {
        this.maxWorkerCount = maxWorkerCount;
        return this;
    }

    public TimeLife getTimeLife() {
        return timeLife;
    }

    public ProcessProps setTimeLife(TimeLife timeLife) {
        this.timeLife = timeLife;
        return this;
    }

    public boolean isPrintStats() {
        return printStats;
    }

    public ProcessProps setPrintStats(boolean printStats) {
        this.printStats = printStats;
        return this;
    }

    public long getPollTimeoutMillis() {
        return pollTimeoutMillis;
    }

    public ProcessProps setPollTimeoutMillis(long pollTimeoutMillis) {
        this.pollTimeoutMillis = pollTimeoutMillis;
        return this;
    }

    @Override
    public String toString() {
        return "ProcessProps{" +
                "overloadThreshold=" + overloadThreshold +
                ", queueSize=" + queueSize +
                ", maxPackSize=" + maxPackSize +
                ", maxWorkerCount=" + maxWorkerCount +
                ", timeLife=" + timeLife +
                ", printStats=" + printStats +
                ", pollTimeoutMillis=" + pollTimeoutMillis +
                '}';
    }

}
