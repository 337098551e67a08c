package com.company.product.util;

import com.company.product.exception.CommonException;

import java.util.concurrent.Callable;

public final class RetryUtils {

    private RetryUtils() {
    }

    /** Calls the callable, and again up to {@code retries} times after a failure, waiting {@code delayMillis} between. */
    public static <T> T retry(int retries, long delayMillis, Callable<T> callable) {
        for (int attempt = 0; ; attempt++) {
            try {
                return callable.call();
            } catch (Exception ex) {
                if (attempt >= retries) {
                    throw CommonException.build(ex);
                }
                ThreadUtils.sleep(delayMillis);
            }
        }
    }
}
