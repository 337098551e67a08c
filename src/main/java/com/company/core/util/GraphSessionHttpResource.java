/*
 * Holds one pooled HTTP client per session, stored in the session cache, plus a fair semaphore
 * that lets at most 4 requests of that session run at once. getOrCreate builds the client on first
 * use with a pool of 10 connections in total and 4 per route. Callers pair acquire with release
 * around each request, and close shuts the client and ignores its errors.
 */
package com.company.core.util;

import com.company.core.data.MeasureType;
import com.company.core.data.SessionFactory;
import com.company.product.exception.CommonException;
import com.company.product.util.DatetimeUtils;

import java.io.IOException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Per-session pooled HTTP client and outbound concurrency permits.
 */
final class GraphSessionHttpResource implements AutoCloseable {

    static final int SESSION_MAX_REQUESTS = 4;
    private static final int HTTP_MAX_TOTAL_PER_SESSION = 10;
    /**
     * The per-route limit equals the request cap, so each permitted request to one host can get a
     * connection.
     */
    private static final int HTTP_MAX_PER_ROUTE_PER_SESSION = SESSION_MAX_REQUESTS;
    private static final long POLL_INTERVAL_SEC = 1L;
    /**
     * A private new Object as the key cannot collide with any other cache entry.
     */
    private static final Object CACHE_KEY = new Object();

    private final CloseableHttpClient httpClient;
    private final Semaphore semaphore = new Semaphore(SESSION_MAX_REQUESTS, true);

    private GraphSessionHttpResource(CloseableHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    static GraphSessionHttpResource getOrCreate(SessionFactory<?, ?> sessionFactory) {
        return (GraphSessionHttpResource) sessionFactory.getCache().computeIfAbsent(CACHE_KEY,
                k -> new GraphSessionHttpResource(
                        (CloseableHttpClient) RestUtil.createHttpClient(HTTP_MAX_TOTAL_PER_SESSION,
                                HTTP_MAX_PER_ROUTE_PER_SESSION)));
    }

    HttpClient getHttpClient() {
        return httpClient;
    }

    void acquire(SessionFactory<?, ?> sessionFactory) {
        long start = DatetimeUtils.nowMillis();
        try {
            // Polls each second so the session is checked while waiting; the loop exits only on a
            // permit or an exception.
            while (!semaphore.tryAcquire(POLL_INTERVAL_SEC, TimeUnit.SECONDS)) {
                sessionFactory.isAborted();
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw CommonException.cast(ex);
        } finally {
            // The wait is recorded even when acquire throws.
            sessionFactory.measure(MeasureType.MG_SESSION_REQUEST_WAIT)
                    .calcInteractionTime(start);
        }
    }

    void release() {
        semaphore.release();
    }

    @Override
    public void close() {
        try {
            httpClient.close();
        } catch (IOException | RuntimeException ex) {
            CommonException.ignore(ex);
        }
    }
}
