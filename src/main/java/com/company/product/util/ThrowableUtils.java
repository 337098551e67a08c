package com.company.product.util;

import com.company.product.exception.CommonException;

import java.util.Objects;
import java.util.function.Consumer;

public final class ThrowableUtils {

    @FunctionalInterface
    public interface ThrowingRunnable {
        void run() throws Exception;
    }

    private ThrowableUtils() {
    }

    /** Runs, handing any failure to the handler (or ignoring it when the handler is null). */
    public static void silentlyContinue(ThrowingRunnable runnable, Consumer<Throwable> handler) {
        try {
            runnable.run();
        } catch (Throwable th) {
            if (Objects.nonNull(handler)) {
                handler.accept(th);
            } else {
                CommonException.ignore(th);
            }
        }
    }
}
