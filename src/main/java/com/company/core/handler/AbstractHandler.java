/*
 * handle refuses to run until init has supplied a session factory, then returns whatever the
 * subclass's doHandle produces.
 */
package com.company.core.handler;

import com.company.core.data.SessionFactory;
import com.company.product.exception.CommonException;

import java.util.Objects;

public abstract class AbstractHandler<T, S extends SessionFactory<?, ?>> implements Handler<T, S> {

    private S sessionFactory;

    /**
     * Final, so subclasses cannot bypass the session factory check.
     */
    @Override
    public final T handle() {
        if (Objects.isNull(getSessionFactory())) {
            throw CommonException.build("Session factory is required property!");
        }
        return doHandle();
    }

    protected abstract T doHandle();

    @Override
    public void init(final S sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    @Override
    public S getSessionFactory() {
        return sessionFactory;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

}
