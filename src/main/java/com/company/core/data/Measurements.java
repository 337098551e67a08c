package com.company.core.data;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Time spent in one kind of interaction (SQL, REST, TR-native, ...) within a request, with the calls' count,
 * the calling threads and, for batched calls, how full the packs were.
 */
public class Measurements {

    private final AtomicLong interactionTime = new AtomicLong();
    private final AtomicLong callCount = new AtomicLong();
    private final AtomicLong packCallCount = new AtomicLong();
    private final AtomicLong packItemCount = new AtomicLong();
    private final AtomicInteger maxPackSize = new AtomicInteger();
    private final Set<String> threadNames = ConcurrentHashMap.newKeySet();

    public void calcInteractionTime(long startMillis) {
        addInteractionTime(System.currentTimeMillis() - startMillis);
    }

    public void calcInteractionTime(long startMillis, int packSize) {
        calcInteractionTime(startMillis);
        packCallCount.incrementAndGet();
        packItemCount.addAndGet(packSize);
        maxPackSize.accumulateAndGet(packSize, Math::max);
    }

    public void addInteractionTime(long millis) {
        interactionTime.addAndGet(millis);
        callCount.incrementAndGet();
        threadNames.add(Thread.currentThread().getName());
    }

    public void merge(Measurements other) {
        interactionTime.addAndGet(other.interactionTime.get());
        callCount.addAndGet(other.callCount.get());
        packCallCount.addAndGet(other.packCallCount.get());
        packItemCount.addAndGet(other.packItemCount.get());
        maxPackSize.accumulateAndGet(other.maxPackSize.get(), Math::max);
        threadNames.addAll(other.threadNames);
    }

    public long getInteractionTime() {
        return interactionTime.get();
    }

    public long getCallCount() {
        return callCount.get();
    }

    public Collection<String> getThreadNames() {
        return threadNames;
    }

    public int getMaxPackSize() {
        return maxPackSize.get();
    }

    /**
     * How full the packs were, in percent of the largest pack: 100 when every batched call carried a full pack.
     */
    public double getEffectivity() {
        double capacity = (double) packCallCount.get() * maxPackSize.get();
        return capacity > 0D ? 100D * packItemCount.get() / capacity : 0D;
    }
}
