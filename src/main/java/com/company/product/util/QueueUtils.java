/*
 * Wraps timed offers and polls on a BlockingQueue so that an interrupt becomes a CommonException
 * after the thread's interrupt flag is set again. Each call reports its start time to an optional
 * statistic hook, with "offer" or "poll" as the name. The hooks sit in volatile fields set by the
 * init methods, so other threads see a new hook at their next call. longPoll and shortPoll both
 * call poll with fixed timeouts.
 */
package com.company.product.util;

import com.company.product.exception.CommonException;

import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

public final class QueueUtils {

    private static final long OFFER_TIMEOUT_MILLIS = Constants.MILLIS_IN_HOUR;
    private static final long LONG_POLL_MILLIS = Constants.MILLIS_IN_TEN_SECONDS;
    private static final long SHORT_POLL_MILLIS = 100L;

    /** Statistic hooks: (start millis, "offer" / "poll"). */
    private static volatile BiConsumer<Long, String> offerCallback;
    private static volatile BiConsumer<Long, String> pollCallback;

    private QueueUtils() {
    }

    public static void initOfferCallback(BiConsumer<Long, String> callback) {
        offerCallback = callback;
    }

    public static void initPollCallback(BiConsumer<Long, String> callback) {
        pollCallback = callback;
    }

    /** Puts the item, waiting for space up to an hour; false if there was none. */
    public static <T> boolean offer(T item, BlockingQueue<T> queue) {
        long start = DatetimeUtils.nowMillis();
        try {
            // The timed offer waits for free space and returns false when the timeout passes with
            // the queue still full.
            return queue.offer(item, OFFER_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            // Catching InterruptedException clears the thread's interrupt flag, so it is set again
            // here for callers higher up the stack.
            Thread.currentThread().interrupt();
            throw CommonException.build(ex);
        } finally {
            // Running in finally means the hook is told about every offer: stored, timed out or
            // interrupted. It gets the start time and can work out the elapsed time itself.
            notify(offerCallback, start, "offer");
        }
    }

    /** The head of the queue, or null after the timeout. */
    public static <T> T poll(BlockingQueue<T> queue, long timeout, TimeUnit unit) {
        long start = DatetimeUtils.nowMillis();
        try {
            // A BlockingQueue does not accept null elements, so a null result can only mean the
            // timeout passed.
            return queue.poll(timeout, unit);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw CommonException.build(ex);
        } finally {
            notify(pollCallback, start, "poll");
        }
    }

    public static <T> T longPoll(BlockingQueue<T> queue) {
        return poll(queue, LONG_POLL_MILLIS, TimeUnit.MILLISECONDS);
    }

    /**
     * The wildcard lets a queue of a subtype be read as T, for example a BlockingQueue<Integer>
     * read as Number.
     */
    public static <T> T shortPoll(BlockingQueue<? extends T> queue) {
        return poll(queue, SHORT_POLL_MILLIS, TimeUnit.MILLISECONDS);
    }

    /**
     * A null hook is skipped, so setting either hook is optional.
     */
    private static void notify(BiConsumer<Long, String> callback, long start, String name) {
        if (Objects.nonNull(callback)) {
            callback.accept(start, name);
        }
    }
}
