/*
 * Spring service that runs the callable in a fresh transaction, suspending any current one and
 * rolling back on any Throwable, including checked exceptions. Failures are rethrown through
 * CommonException.cast.
 */
package com.company.core.jdbc.impl;

import com.company.core.jdbc.TransactionalProvider;
import com.company.product.exception.CommonException;

import java.util.concurrent.Callable;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TransactionalProviderImpl implements TransactionalProvider {

    @Override
    @Transactional(rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public <T> T transactionalExec(Callable<T> handler) {
        try {
            return handler.call();
        } catch (Throwable e) {
            throw CommonException.cast(e);
        }
    }
}
