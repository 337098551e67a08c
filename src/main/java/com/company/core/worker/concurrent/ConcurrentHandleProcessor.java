/*
 * Runs queued concurrent handlers on one worker thread until the work is done. The loop polls the
 * shared queue and runs each handler while timing and logging it through the session factory. It
 * stops only when a poll yields nothing, or the session reports an error, and the shared finished
 * flag is already set. Any throwable from a handler is registered on the session, and the loop
 * keeps polling. Handler exceptions that the handler marks as ignorable go into the shared list
 * instead.
 */
package com.company.core.worker.concurrent;

import com.company.core.data.SessionFactory;
import com.company.product.exception.CommonException;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.QueueUtils;
import com.company.product.util.StringUtils;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConcurrentHandleProcessor implements Runnable {

    private final SessionFactory<?, ?> sessionFactory;
    private final BlockingQueue<? extends ConcurrentHandler> queue;
    private final AtomicBoolean finished;
    private final List<CommonException> ignorableExceptions;

    public ConcurrentHandleProcessor(SessionFactory<?, ?> sessionFactory, BlockingQueue<? extends ConcurrentHandler> queue, AtomicBoolean finished, List<CommonException> ignorableExceptions) {
        this.sessionFactory = sessionFactory;
        this.queue = queue;
        this.finished = finished;
        this.ignorableExceptions = ignorableExceptions;
    }

    @Override
    public void run() {
        sessionFactory.info("Recovery concurrent...");
        while (true) {
            try {
                ConcurrentHandler handler = QueueUtils.shortPoll(queue);
                // Once the session reports an error, a handler that was polled is not executed, so
                // the loop only drains the queue until finished is set.
                if (Objects.isNull(handler) || sessionFactory.hasError()) {
                    if (finished.get()) {
                        sessionFactory.info("Finished recovery process...");
                        return;
                    }

                    continue;
                }

                execute(handler);
            } catch (Throwable th) {
                sessionFactory.registerError(th);
            }
        }
    }

    private void execute(ConcurrentHandler handler) {
        String id = StringUtils.nanoId();
        String name = "Async" + handler.toString();
        sessionFactory.info("Started async handler {}[{}]", name, id);

        long start = DatetimeUtils.nowMillis();
        try {
            handler.executeConcurrentProcess();
        } catch (CommonException ex) {
            // An ignorable exception is logged and collected for the caller, then swallowed, so
            // run() never registers it as a session error.
            if (handler.isIgnorableException(ex)) {
                sessionFactory.error(ex);
                ignorableExceptions.add(ex);
                return;
            }

            throw ex;
        } finally {
            sessionFactory.elapsed(start, "Finished async handler %s[%s]", name, id);
            sessionFactory.measure(name).calcInteractionTime(start);
        }

    }
}
