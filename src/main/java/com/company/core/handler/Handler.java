package com.company.core.handler;

import com.company.core.data.SessionFactory;
import com.company.core.factory.SessionFactoryProvider;
import com.company.core.worker.concurrent.ConcurrentHandler;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;

public interface Handler<T, S extends SessionFactory<?, ?>> extends SessionFactoryProvider<S> {
    /**
     * Handles task and resolve it with T result
     * @return - data result
     */
    T handle();

    /**
     * Initialize handler inside handle(f) method after handler instantiation.
     * @param sessionFactory - source
     */
    void init(S sessionFactory);

    /**
     * Method to get current SessionFactory
     * @return - SessionFactory instance
     */
    @Override
    S getSessionFactory();

    /**
     * Handle by sub-handler with predefined current SessionFactory inside
     * @param handler - child handler to handler
     * @param <R> - result type
     * @return result from sub-handler
     */
    default <R> R handleChild(Handler<R, ? super S> handler) {
        // Child handlers check for cancellation by default.
        return handleChild(handler, true);
    }

    /**
     * Handle by sub-handler with predefined  current SessionFactory inside
     * @param handler - child handler to handler
     * @param <R> - result type
     * @return result from sub-handler
     */
    default <R> R handleChild(Handler<R, ? super S> handler, boolean cancellationCheck) {
        // The child runs on this handler's session factory, so both log and measure against the
        // same session.
        return Handler.handle(handler, getSessionFactory(), cancellationCheck);
    }

    /**
     * Handle method with predefined F(SessionFactory) inside
     * @param sessionFactory - source
     * @param <R> - result type
     * @param <F> - session factory type
     * @return  - result of handling action defined in type R
     */
    static <R, F extends SessionFactory<?, ?>> R handle(Handler<R, F> handler, F sessionFactory) {
        return handle(handler, sessionFactory, true);
    }

    /**
     * Handle method with predefined F(SessionFactory) inside
     * @param sessionFactory - source
     * @param handler - instance of Handler object
     * @param <R> - result type
     * @param <F> - session factory type
     * @return  - result of handling action defined in type R
     */
    static <R, F extends SessionFactory<?, ?>> R handle(Handler<R, F> handler, F sessionFactory, boolean cancellationCheck) {
        if(cancellationCheck) {
            // The returned value is discarded, so this check can only stop the handler by
            // throwing.
            sessionFactory.isAborted();
        }
        // init runs before timing starts, so its cost is not part of the measured time.
        handler.init(sessionFactory);

        // The random id pairs the start and finish lines of one run when handlers with the same
        // name overlap.
        String id = StringUtils.nanoId();
        String name = handler.toString();
        boolean needToMeasure = true;
        // Handlers with async enabled are neither logged nor measured here.
        if (handler instanceof ConcurrentHandler) {
            needToMeasure = !((ConcurrentHandler) handler).asyncEnabled();
        }
        if (needToMeasure) {
            sessionFactory.info("Started handler {}[{}]", name, id);
        }

        long start = DatetimeUtils.nowMillis();
        // The finally block logs and measures even when handle throws, so failed runs also count
        // toward interaction time.
        try {
            return handler.handle();
        } finally {
            if (needToMeasure) {
                sessionFactory.elapsed(start, "Finished handler %s[%s]", name, id);
                sessionFactory.measure(name).calcInteractionTime(start);
            }
        }
    }
}
