package com.company.util.worker;

/**
 * Tells a reader whether its data channel may be read now.
 */
public interface DataChannelAvailabilityChecker {

    default boolean isAvailable() {
        return true;
    }
}
