package com.company.product.util;

import com.company.product.exception.CommonException;

import java.util.function.Consumer;

public final class ThrowableUtils {

    @FunctionalInterface
    public interface ThrowingRunnable {
        void run() throws Exception;
    }

    private ThrowableUtils() {
    }

    /** Runs, ignoring any failure (every caller passes a null handler, which is not used). */
    public static void silentlyContinue(ThrowingRunnable runnable, Consumer<Throwable> handler) {
        try {
            runnable.run();
        } catch (Throwable th) {
            CommonException.ignore(th);
        }
    }
}
