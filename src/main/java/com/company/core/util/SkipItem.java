package com.company.core.util;

/**
 * An item that a gate skipped while iterating (handed to the consumer of {@code IteratorGate.next}).
 */
public class SkipItem {
}
