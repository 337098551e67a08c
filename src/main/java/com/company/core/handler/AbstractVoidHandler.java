/*
 * Adapts AbstractHandler to work without a result: doHandle runs voidHandle and returns null.
 */
package com.company.core.handler;

import com.company.core.data.SessionFactory;

public abstract class AbstractVoidHandler<S extends SessionFactory<?, ?>> extends AbstractHandler<Void, S> {

    @Override
    protected final Void doHandle() {
        voidHandle();
        return null;
    }

    protected abstract void voidHandle();

}
