package com.company.product.util;

import com.company.product.exception.CommonException;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public final class ThreadUtils {

    /** Statistic hook: (start millis, "sleep"). */
    private static volatile BiConsumer<Long, String> sleepCallback;

    private ThreadUtils() {
    }

    public static void initSleepCallback(BiConsumer<Long, String> callback) {
        sleepCallback = callback;
    }

    public static String getName() {
        return Thread.currentThread().getName();
    }

    public static void sleep(long millis) {
        sleep(millis, TimeUnit.MILLISECONDS);
    }

    public static void sleep(long duration, TimeUnit unit) {
        sleep(duration, unit, true, true);
    }

    /**
     * Sleeps; {@code notify} calls the sleep statistic hook, {@code throwOnInterrupt} turns an interrupt into a
     * CommonException (else the sleep just ends, the interrupt flag kept).
     */
    public static void sleep(long duration, TimeUnit unit, boolean notify, boolean throwOnInterrupt) {
        long start = DatetimeUtils.nowMillis();
        try {
            unit.sleep(duration);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            if (throwOnInterrupt) {
                throw CommonException.build(ex);
            }
        } finally {
            BiConsumer<Long, String> callback = sleepCallback;
            if (notify && Objects.nonNull(callback)) {
                callback.accept(start, "sleep");
            }
        }
    }

    /** Runs with the current thread named after the arguments (joined by "-"), then restores the name. */
    public static void renameThread(Runnable runnable, Object... args) {
        renameThread(() -> {
            runnable.run();
            return null;
        }, args);
    }

    public static <T> T renameThread(Supplier<T> supplier, Object... args) {
        Thread thread = Thread.currentThread();
        String name = thread.getName();
        if (Objects.nonNull(args) && args.length > 0) {
            thread.setName(Arrays.stream(args).map(String::valueOf).collect(Collectors.joining("-")));
        }
        try {
            return supplier.get();
        } finally {
            thread.setName(name);
        }
    }

    /** Waits for the future; its failure is thrown as a CommonException. */
    public static void waitCompleteFuture(Future<?> future) {
        if (Objects.isNull(future)) {
            return;
        }
        try {
            future.get();
        } catch (ExecutionException ex) {
            throw CommonException.build(ex.getCause());
        } catch (CancellationException ex) {
            CommonException.ignore(ex);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw CommonException.build(ex);
        }
    }

    /** Waits for all the futures, then throws the first failure if any. */
    public static void waitCompleteFutures(List<Future<?>> futures) {
        CommonException failure = null;
        for (Future<?> future : futures) {
            try {
                waitCompleteFuture(future);
            } catch (CommonException ex) {
                if (Objects.isNull(failure)) {
                    failure = ex;
                }
            }
        }
        if (Objects.nonNull(failure)) {
            throw failure;
        }
    }
}
