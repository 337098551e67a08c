/*
 * Limits concurrent outbound work with two layers of fair semaphores kept in static maps: one per
 * tenant and client pair, capped at 32 permits, and one per tenant, client and mailbox, capped by
 * a configured count. acquire takes the tenant permit first, then the mailbox permit, and release
 * returns both for the same Key; acquireTenantPermit and releaseTenantPermit serve callers with no
 * mailbox. Waits poll once a second so the session can be checked for abort, and each layer's wait
 * time is measured. Semaphores are made on first use and no code here removes them.
 */
package com.company.core.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.MeasureType;
import com.company.core.data.SessionFactory;
import com.company.product.exception.CommonException;
import com.company.product.util.DatetimeUtils;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class GraphMailboxThrottle {

    private static final String MAX_PERMITS_ARG_NAME = "graph.mailbox.throttle.max.permits";
    private static final int DEFAULT_MAX_PERMITS = 4;
    private static final int TENANT_MAX_PERMITS = 32;
    private static final long POLL_INTERVAL_SEC = 1L;

    private static final ConcurrentHashMap<Key, Semaphore> PERMITS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<TenantKey, Semaphore> TENANT_PERMITS = new ConcurrentHashMap<>();

    private GraphMailboxThrottle() {
    }

    public record Key(String tenantId, String clientId, String mailboxId) {

        /**
         * Drops the mailbox so that all mailboxes of one tenant and client share one tenant
         * semaphore.
         */
        private TenantKey tenantKey() {
            return new TenantKey(tenantId, clientId);
        }
    }

    private record TenantKey(String tenantId, String clientId) {
    }

    public static Key keyFor(SessionFactory<?, ?> sessionFactory, String mailboxId) {
        return new Key(SessionUtil.getTenantId(sessionFactory), SessionUtil.getClientId(sessionFactory), mailboxId);
    }

    public static void acquire(SessionFactory<?, ?> sessionFactory, Key key) {
        Semaphore tenantSemaphore = TENANT_PERMITS.computeIfAbsent(key.tenantKey(),
                k -> new Semaphore(TENANT_MAX_PERMITS, true));
        acquirePermit(sessionFactory, tenantSemaphore, MeasureType.MG_TENANT_THROTTLE_WAIT);
        // The permit count is read only when a mailbox semaphore is first created, so later config
        // changes don't resize existing semaphores.
        Semaphore mailboxSemaphore = PERMITS.computeIfAbsent(key, k -> new Semaphore(resolveMaxPermits(), true));
        try {
            acquirePermit(sessionFactory, mailboxSemaphore, MeasureType.MG_MAILBOX_THROTTLE_WAIT);
        } catch (RuntimeException ex) {
            tenantSemaphore.release();
            throw ex;
        }
    }

    private static void acquirePermit(
            SessionFactory<?, ?> sessionFactory,
            Semaphore semaphore,
            MeasureType measureType) {
        final long start = DatetimeUtils.nowMillis();
        try {
            // The loop ends only when a permit is taken or a call throws; the result of isAborted
            // is not used.
            while (!semaphore.tryAcquire(POLL_INTERVAL_SEC, TimeUnit.SECONDS)) {
                sessionFactory.isAborted();
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag before rethrowing through CommonException.cast.
            Thread.currentThread().interrupt();
            throw CommonException.cast(ex);
        } finally {
            // The wait is recorded even when acquiring fails.
            sessionFactory.measure(measureType)
                    .calcInteractionTime(start);
        }
    }

    public static void release(Key key) {
        // Call only after a successful acquire with the same Key: the semaphores don't track who
        // holds them, so every call adds permits back.
        Semaphore semaphore = PERMITS.get(key);
        if (semaphore != null) {
            semaphore.release();
        }
        Semaphore tenantSemaphore = TENANT_PERMITS.get(key.tenantKey());
        if (tenantSemaphore != null) {
            tenantSemaphore.release();
        }
    }

    public static void acquireTenantPermit(SessionFactory<?, ?> sessionFactory) {
        Semaphore tenantSemaphore = TENANT_PERMITS.computeIfAbsent(
                tenantKeyFor(sessionFactory),
                k -> new Semaphore(TENANT_MAX_PERMITS, true));
        acquirePermit(sessionFactory, tenantSemaphore, MeasureType.MG_TENANT_THROTTLE_WAIT);
    }

    public static void releaseTenantPermit(SessionFactory<?, ?> sessionFactory) {
        Semaphore tenantSemaphore = TENANT_PERMITS.get(tenantKeyFor(sessionFactory));
        if (tenantSemaphore != null) {
            tenantSemaphore.release();
        }
    }

    private static TenantKey tenantKeyFor(SessionFactory<?, ?> sessionFactory) {
        return new TenantKey(SessionUtil.getTenantId(sessionFactory), SessionUtil.getClientId(sessionFactory));
    }

    private static int resolveMaxPermits() {
        int configured = ApplicationContextProvider.getProperty(MAX_PERMITS_ARG_NAME, int.class,
                DEFAULT_MAX_PERMITS);
        // A zero or negative setting falls back to the default, for example 0 gives 4 permits per
        // mailbox.
        return configured > 0 ? configured : DEFAULT_MAX_PERMITS;
    }
}
