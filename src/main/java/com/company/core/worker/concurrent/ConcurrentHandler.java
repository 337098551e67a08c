/*
 * Unit of work run by ConcurrentHandleProcessor; by default async is enabled and no exception is
 * ignorable.
 */
package com.company.core.worker.concurrent;

import com.company.product.exception.CommonException;

public interface ConcurrentHandler {

    void executeConcurrentProcess();

    default boolean asyncEnabled() {
        return true;
    }

    default boolean isIgnorableException(CommonException exception) {
        return false;
    }

}
