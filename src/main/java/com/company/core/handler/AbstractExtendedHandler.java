/*
 * Base for handlers that spread a collection of items over worker tasks.
 * processingDataConcurrently copies the items into a bounded queue and starts up to
 * getMaxThreadCount tasks through SessionUtil.async. Each task polls the shared queue until it is
 * empty, and the caller waits on all futures. Subclasses tune the thread count, poll timeout,
 * start stagger and parallel threshold by overriding the getters; with the defaults only one task
 * runs. An error handler, if set before init, receives the session factory during init.
 */
package com.company.core.handler;

import com.company.core.data.SessionFactory;
import com.company.core.error.handler.ErrorHandler;
import com.company.core.error.handler.ErrorHandlingProvider;
import com.company.core.util.SessionUtil;
import com.company.product.util.CommonUtils;
import com.company.product.util.ThreadUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public abstract class AbstractExtendedHandler<T, S extends SessionFactory<?, ?>> extends AbstractHandler<T, S> implements ErrorHandlingProvider {
    /**
     * With the default of one thread, canBeParalleled returns false.
     */
    private static final int MAX_THREAD_COUNT_DEFAULT_VALUE = 1;
    private static final long TIMEOUT_DEFAULT_VALUE = 0L;
    private static final long BEFORE_ITEM_PROCESS_NEW_THREAD_START_TIMEOUT_DEFAULT_VALUE = 0L;
    private static final int MIN_ITEM_COUNT_TO_BE_PARALLELED_DEFAULT_VALUE = 2;

    /**
     * Optional. It must be set before init to receive the session factory.
     */
    private ErrorHandler errorHandler;

    @Override
    public final ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    protected void setErrorHandler(final ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    @Override
    public void init(final S sessionFactory) {
        super.init(sessionFactory);
        ErrorHandler errorHandler = getErrorHandler();
        if (Objects.nonNull(errorHandler)) {
            errorHandler.setSessionFactory(sessionFactory);
        }
    }

    protected int getMaxThreadCount() {
        return MAX_THREAD_COUNT_DEFAULT_VALUE;
    }

    protected long getTimeout() {
        return TIMEOUT_DEFAULT_VALUE;
    }

    protected TimeUnit getTimeUnit() {
        // A null unit makes workers use the untimed poll whatever getTimeout returns.
        return null;
    }

    protected long getBeforeItemProcessNewThreadStartSleepTimeout() {
        return BEFORE_ITEM_PROCESS_NEW_THREAD_START_TIMEOUT_DEFAULT_VALUE;
    }

    /**
     * Example: with the defaults (minimum 2, one thread) the result is false; with four threads
     * and three items it is true. A minimum of 1 or less always gives false.
     */
    protected <I> boolean canBeParalleled(final Collection<I> items) {
        final int minItemCountToBeParalleled = getMinItemCountToBeParalleled();
        return minItemCountToBeParalleled > 1 && items.size() >= minItemCountToBeParalleled &&
                getMaxThreadCount() > 1;
    }

    protected int getMinItemCountToBeParalleled() {
        return MIN_ITEM_COUNT_TO_BE_PARALLELED_DEFAULT_VALUE;
    }


    /**
     * Concurrent item processing based on parameters defined by the following methods:
     *
     * @link #getMaxThreadCount() #getMaxThreadCount()
     * @link #getTimeout() #getTimeout()
     * @link #getTimeUnit() #getTimeUnit()
     * @link #getBeforeItemProcessNewThreadStartSleepTimeout() #getBeforeItemProcessNewThreadStartSleepTimeout()
     * <p>
     * The data in the form of a collection come as an argument "items" to the method. The processing of these
     * data is carried out using a consumer passed by the parameter "biConsumer" (with two parameters).
     * Buffer variable "resultRecipient" is used to collecting of data results.
     */
    protected <I, D> void processingDataConcurrently(final Collection<I> items, final D resultRecipient, final BiConsumer<I, D> biConsumer) {
        int itemListSize = items.size();
        // Returning early is required, because finding the item class name below throws on an
        // empty collection.
        if (itemListSize == 0) {
            return;
        }

        BlockingQueue<I> itemQueue = prepareItemQueue(items);

        String classSimpleName = this.getClass().getSimpleName();
        // A null first item throws NullPointerException here; the queue copy above already rejects
        // any null element.
        String classItemSimpleName = getItemClassSimpleName(Objects.requireNonNull(items.stream().findFirst().orElse(null)));
        int maxThreadCount = getMaxThreadCount();

        // Thread count is capped at the item count. Example: 3 items with 8 allowed threads start
        // at most 3 tasks.
        if (itemListSize < maxThreadCount) {
            maxThreadCount = itemListSize;
        }

        getSessionFactory().info("\"{}\": {} threads for \"{}\"-items are planned to start",
                classSimpleName,
                maxThreadCount,
                classItemSimpleName);

        TimeUnit timeUnit = getTimeUnit();
        long timeout = getTimeout();

        long beforeItemProcessNewThreadStartSleepTimeout = getBeforeItemProcessNewThreadStartSleepTimeout();

        List<Future<?>> futures = new ArrayList<>();
        // The counter grows only after a task is submitted. The loop stops early once earlier
        // tasks have drained the queue, so fewer tasks than planned may start.
        for (int threadCount = 0; threadCount < maxThreadCount; ) {
            if (itemQueue.isEmpty()) {
                break;
            }
            getSessionFactory().isAborted();
            if (threadCount > 0) {
                // Every task except the first waits for the configured stagger before it is
                // started.
                sleepBeforeItemProcessNewThreadStart(beforeItemProcessNewThreadStartSleepTimeout, timeUnit);
            }
            if (itemQueue.isEmpty()) {
                break;
            }
            futures.add(
                    SessionUtil.async(() -> {
                        try {
                            getSessionFactory().info("\"{}\": There is(are) {} \"{}\"-item(s) in the item queue",
                                    classSimpleName,
                                    itemQueue.size(),
                                    classItemSimpleName);
                            // Workers share the queue, so another worker can take the last item
                            // between the emptiness check and the poll. The resulting null is
                            // skipped below.
                            while (!itemQueue.isEmpty()) {
                                getSessionFactory().isAborted();
                                I item = null;
                                try {
                                    // The timed poll is used only when the timeout is positive and
                                    // a unit is set.
                                    item = (timeout > 0 && Objects.nonNull(timeUnit)) ? itemQueue.poll(timeout, timeUnit) : itemQueue.poll();
                                } catch (InterruptedException e) {
                                    throwError(e);
                                }
                                if (Objects.nonNull(item)) {
                                    //noinspection unchecked
                                    biConsumer.accept(item, resultRecipient);
                                }
                            }
                            getSessionFactory().info("\"{}\" has finished", classSimpleName);
                        } catch (Throwable t) {
                            getSessionFactory().warn("\"{}\": stopped by error \"{}\"", classSimpleName, CommonUtils.getErrorDescription(t));
                            getSessionFactory().error(t.getMessage(), t);
                            getSessionFactory().registerError(t);
                        }
                    })
            );
            threadCount++;
        }
        //noinspection ConstantConditions
        ThreadUtils.waitCompleteFutures(futures);
    }


    protected <L> BlockingQueue<L> prepareItemQueue(final Collection<L> items) {
        // Capacity equals the item count, access is non-fair, and the queue is pre-filled in
        // iteration order, so it holds exactly the given items.
        return new ArrayBlockingQueue<>(items.size(), false, items);
    }

    protected String getItemClassSimpleName(final Object item) {
        return item.getClass().getSimpleName();
    }

    private void sleepBeforeItemProcessNewThreadStart(final long timeout, final TimeUnit timeUnit) {
        sleep(timeout, timeUnit);
    }

    /**
     * Concurrent item processing based on parameters defined by the following methods:
     *
     * @link #getMaxThreadCount() #getMaxThreadCount()
     * @link #getTimeout() #getTimeout()
     * @link #getTimeUnit() #getTimeUnit()
     * @link #getBeforeItemProcessNewThreadStartSleepTimeout() #getBeforeItemProcessNewThreadStartSleepTimeout()
     * <p>
     * Data in the form of a collection comes as an argument "items" to the method. This data is processed using
     * a consumer passed by the parameter "consumer".
     */
    protected <I> void processingDataConcurrently(final Collection<I> items, final Consumer<I> consumer) {
        // Adapts a one-argument consumer by passing a null result recipient.
        processingDataConcurrently(items, null, (item, unused) -> consumer.accept(item));
    }


}
