package com.company.util.worker;

/**
 * Passed by the readers of {@code ProtobufUtils#readProtobufDataFromInputStream}; the channel is always read.
 */
public interface DataChannelAvailabilityChecker {
}
