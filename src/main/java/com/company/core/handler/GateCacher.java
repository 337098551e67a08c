/*
 * Keeps a set of cacheable gates, each stored once by set equality, so that clearGateCache clears
 * the data cache of every registered gate together.
 */
package com.company.core.handler;

import com.company.core.gate.CacheableGate;

import java.util.HashSet;
import java.util.Set;

public class GateCacher {
    private final Set<CacheableGate> cacheableGates = new HashSet<>();

    public void addToCacheableGateSet(CacheableGate cacheableGate) {
        cacheableGates.add(cacheableGate);
    }

    public void clearGateCache() {
        cacheableGates.forEach(CacheableGate::clearDataCache);
    }
}
