/*
 * Marker type for consumers that receive gate criteria.
 */
package com.company.core.service;

import com.company.core.data.GateCriteria;

import java.util.function.Consumer;

public interface HttpInterceptorService extends Consumer<GateCriteria> {
}
