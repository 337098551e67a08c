/*
 * Consumer loop that drains a shared blocking queue in batches of at most maxPackSize and hands
 * each batch to the subclass's process. Producers add items through offer. A finished flag set
 * outside this class tells the loop when to stop.
 */
package com.company.core.handler;

import com.company.core.data.SessionFactory;
import com.company.product.util.Constants;
import com.company.product.util.QueueUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BulkProcess<T> implements Runnable {
    private final SessionFactory<?, ?> sessionFactory;
    private final BlockingQueue<T> queue;
    private final AtomicBoolean finished;

    private final long pollTimeoutMillis;
    private final int maxPackSize;

    public BulkProcess(SessionFactory<?, ?> sessionFactory, BlockingQueue<T> queue, AtomicBoolean finished, int maxPackSize) {
        // The poll timeout defaults to Constants.MILLIS_IN_SECOND.
        this(sessionFactory, queue, finished, maxPackSize, Constants.MILLIS_IN_SECOND);
    }

    public BulkProcess(SessionFactory<?, ?> sessionFactory, BlockingQueue<T> queue, AtomicBoolean finished, int maxPackSize, long pollTimeoutMillis) {
        this.sessionFactory = sessionFactory;
        this.queue = queue;
        this.finished = finished;
        this.maxPackSize = maxPackSize;
        this.pollTimeoutMillis = pollTimeoutMillis;
    }

    @Override
    public void run() {
        // Errors from polling or processing are registered with the session factory and the loop
        // continues, so a failing batch does not end the consumer.
        while (true) {
            try {
                List<T> rows = obtainRequest();
                if(rows.isEmpty()) {
                    // Both checks are needed because an item can arrive after the poll timed out
                    // but before finished was set.
                    if(finished.get() && queue.isEmpty()) {
                        return;
                    }
                    continue;
                }
                process(rows);
            } catch (Throwable throwable) {
                sessionFactory.registerError(throwable);
            }
        }
    }

    protected abstract void process(List<T> list);

    /**
     * Polls until a poll times out with null or the batch reaches maxPackSize. For example, with
     * maxPackSize 3 and five queued items, the first call returns three items and the next call
     * returns two.
     */
    private List<T> obtainRequest() {
        List<T> list = new ArrayList<>();
        while (true) {
            T row = QueueUtils.poll(queue, pollTimeoutMillis, TimeUnit.MILLISECONDS);
            if (Objects.nonNull(row)) {
                list.add(row);
            } else {
                break;
            }
            if (list.size() >= maxPackSize) {
                break;
            }
        }
        return list;
    }

    public void offer(T entity) {
        QueueUtils.offer(entity, queue);
    }
}
