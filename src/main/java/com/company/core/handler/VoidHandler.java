/*
 * No-op handler registered as a Spring component; subclasses such as AttachRepositoryHandler
 * override voidHandle.
 */
package com.company.core.handler;

import com.company.core.data.SessionFactory;

import org.springframework.stereotype.Component;

@Component
public class VoidHandler<S extends SessionFactory<?, ?>> extends AbstractVoidHandler<S> {
    @Override
    protected void voidHandle() {

    }
}
