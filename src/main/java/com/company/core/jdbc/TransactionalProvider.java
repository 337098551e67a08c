/*
 * Runs a unit of work with retries, inside a new transaction for SaaS repositories and directly
 * otherwise. The static wrap defines the session on the provider once, then retries failures that
 * SqlUtils allows, sleeping between attempts.
 */
package com.company.core.jdbc;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.data.SessionFactory;
import com.company.product.exception.CommonException;
import com.company.product.util.Constants;
import com.company.product.util.SqlUtils;
import com.company.product.util.ThreadUtils;

import java.util.concurrent.Callable;

public interface TransactionalProvider {

    static void wrap(Runnable handler, SessionFactory<?, ?> sessionFactory) {
        // Adapts the Runnable to a Callable that returns null, so it shares the retry loop.
        wrap(() -> {handler.run(); return null;}, sessionFactory);
    }

    static <T> T wrap(Callable<T> handler, SessionFactory<?, ?> sessionFactory) {
        RepositoryProvider repositoryProvider = ApplicationContextProvider.getBean(RepositoryProvider.class);
        repositoryProvider.define(sessionFactory);

        int attempts = 0;
        while (true) {
            try {
                return repositoryProvider.isSaaS(sessionFactory)
                        ? ApplicationContextProvider.getBean(TransactionalProvider.class).transactionalExec(handler)
                        : handler.call();
            } catch (Throwable t) {
                // The counter is compared before it is incremented, so the 22nd failure rethrows:
                // 22 calls in all. Out-of-memory errors and failures with no allowed retry rethrow
                // at once.
                if ((t instanceof OutOfMemoryError) || (attempts++ > 20) || !SqlUtils.allowRetry(t)) {
                    throw CommonException.build(t);
                }
                ThreadUtils.sleep(Constants.MILLIS_IN_SECOND);
            }
        }
    }

    <T> T transactionalExec(Callable<T> handler);
}
