package com.company.core.gate;

/**
 * Implemented by gates that keep fetched data between calls.
 */
public interface CacheableGate {

	/**
	 * Clear the data cache
	 */
	void clearDataCache();
}
