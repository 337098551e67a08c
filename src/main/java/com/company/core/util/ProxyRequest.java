/*
 * Builds an Apache fluent Request from a GateCriteria, setting method, timeouts, headers and body,
 * and records an estimated body size. execute takes one of two paths. If the criteria brings no
 * client of its own and the session opts in, the request runs on the session's pooled client under
 * its per-session permits, plus a tenant permit from GraphMailboxThrottle when there is no mailbox
 * key. Otherwise it passes a process-wide gate that lets at most 4 requests run at once, using
 * reused clients from a shared queue. Both paths wrap the result in a ProxyResponse.
 */
package com.company.core.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.product.exception.CommonException;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.fluent.Response;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.springframework.http.HttpMethod;

public class ProxyRequest {

    /**
     * Clients lent out by the legacy path when the criteria gives none; each one is added back
     * after its request, so the queue holds as many clients as were lent out at the busiest
     * moment.
     */
    private static final Queue<HttpClient> HTTP_CLIENTS = new ConcurrentLinkedQueue<>();
    private static final ReentrantLock LOCK = new ReentrantLock();

    private static final int MAX_CONCURRENT_REQUESTS = 4;
    /**
     * Count of legacy requests in flight; it is changed only while LOCK is held.
     */
    private static final AtomicInteger CONCURRENT_COUNT_REQUESTS = new AtomicInteger(0);
    private static final Condition CONCURRENT_COND = LOCK.newCondition();
    private static final long POLL_INTERVAL_SEC = 1L;

    private Request request;
    private GateCriteria criteria;
    private long size = 0L;

    ProxyRequest(GateCriteria criteria) {
        this.request = createRequest(criteria);
        this.request.connectTimeout(criteria.getConnectTimeout());
        this.request.socketTimeout(criteria.getReadTimeout());
        if (Objects.isNull(criteria.getHttpClient())) {
            // Set only when the criteria brings no client, that is when a reused queued or session
            // client sends the request.
            this.request.setHeader("Connection", "keep-alive");
        }

        for (Map.Entry<String, List<String>> entry : criteria.getHeaders().entrySet()) {
            for (String value : entry.getValue()) {
                // Each value is added separately, so a header with several values is sent as
                // repeated headers.
                this.request.addHeader(entry.getKey(), value);
            }
        }

        switch (criteria.getBodyFormat()) {
            case FILE:
                File file = (File) criteria.getBody();
                // The content type is fixed to image/jpeg for every file body.
                this.request.bodyFile(file, ContentType.IMAGE_JPEG);
                size = file.length();
                break;
            case BYTE_ARRAY:
                byte[] bytes = (byte[]) criteria.getBody();
                this.request.bodyByteArray(bytes);
                size = bytes.length;
                break;
            case FORM:
                List<BasicNameValuePair> body = (List<BasicNameValuePair>) criteria.getBody();
                this.request.bodyForm(body);
                // Size is the length of the pairs' toString text, an estimate rather than the
                // encoded form length.
                size = body.toString().length();
                break;
            case OBJECT:
                try {
                    // Serialized with the shared ObjectMapper into UTF-8 bytes; a serialization
                    // failure becomes an unchecked CommonException.
                    String jsonBody = ApplicationContextProvider.getObjectMapper()
                            .writeValueAsString(criteria.getBody());
                    byte[] jsonBytes = jsonBody.getBytes(StandardCharsets.UTF_8);
                    this.request.bodyByteArray(jsonBytes);
                    size = jsonBytes.length;
                } catch (JsonProcessingException ex) {
                    throw CommonException.build(ex);
                }
                break;
            case JSON:
                String json = (String) criteria.getBody();
                this.request.bodyByteArray(json.getBytes(StandardCharsets.UTF_8));
                size = json.getBytes(StandardCharsets.UTF_8).length;
                break;
            case MULTIPART:
                HttpEntity entity = (HttpEntity) criteria.getBody();
                this.request.body(entity);
                // getContentLength is negative when the entity does not know its length, so size
                // can be -1 here.
                size = entity.getContentLength();
                break;
        }
        this.criteria = criteria;
    }

    public static ProxyRequest create(GateCriteria criteria) {
        return new ProxyRequest(criteria);
    }

    private static Request createRequest(GateCriteria criteria) {
        final String uri = criteria.getUri();
        final HttpMethod httpMethod = criteria.getHttpMethod();
        if (httpMethod.equals(HttpMethod.POST)) {
            return Request.Post(uri);
        } else if (httpMethod.equals(HttpMethod.PATCH)) {
            return Request.Patch(uri);
        } else if (httpMethod.equals(HttpMethod.DELETE)) {
            return Request.Delete(uri);
        } else if (httpMethod.equals(HttpMethod.PUT)) {
            return Request.Put(uri);
        } else {
            // Any other method, such as HEAD or OPTIONS, is sent as GET.
            return Request.Get(uri);
        }
    }

    public ProxyResponse execute() throws IOException {
        SessionFactory<?, ?> sessionFactory = criteria.getSessionFactory();
        if (shouldUseSessionOwnedRestClient(criteria, sessionFactory)) {
            return executeOnSessionOwnedClient(sessionFactory);
        }
        return executeOnLegacyGlobalGate();
    }

    static boolean shouldUseSessionOwnedRestClient(GateCriteria criteria, SessionFactory<?, ?> sessionFactory) {
        // All four conditions must hold; for example a criteria with its own client always goes to
        // the legacy gate even if the session opts in.
        return Objects.isNull(criteria.getHttpClient())
                && Objects.nonNull(sessionFactory)
                && sessionFactory.shouldUseSessionOwnedRestClient()
                && !criteria.isBypassSessionOwnedClient();
    }

    private ProxyResponse executeOnSessionOwnedClient(SessionFactory<?, ?> sessionFactory) throws IOException {
        // Computed once so the finally releases exactly what was taken; if acquireTenantPermit
        // throws, the try is never entered and nothing is released.
        boolean tenantPermitAcquiredHere = needsTenantSafetyNetPermit(criteria);
        if (tenantPermitAcquiredHere) {
            GraphMailboxThrottle.acquireTenantPermit(sessionFactory);
        }
        try {
            GraphSessionHttpResource resource = GraphSessionHttpResource.getOrCreate(sessionFactory);
            // The session permit is held only while the request executes and is returned in the
            // finally even if execution throws.
            resource.acquire(sessionFactory);
            try {
                return new ProxyResponse(
                        Executor.newInstance(resource.getHttpClient())
                                .execute(request));
            } finally {
                resource.release();
            }
        } finally {
            if (tenantPermitAcquiredHere) {
                GraphMailboxThrottle.releaseTenantPermit(sessionFactory);
            }
        }
    }

    /**
     * Only requests without a mailbox key that don't bypass the tenant
     * throttle take the tenant-only safety-net permit here.
     */
    static boolean needsTenantSafetyNetPermit(GateCriteria criteria) {
        return Objects.isNull(criteria.getMailboxKey()) && !criteria.isBypassTenantThrottle();
    }

    private ProxyResponse executeOnLegacyGlobalGate() throws IOException {
        HttpClient httpClient = criteria.getHttpClient();
        if (Objects.isNull(httpClient)) {
            // Reuses a queued client if there is one, otherwise creates a new one.
            httpClient = HTTP_CLIENTS.poll();
            if (Objects.isNull(httpClient)) {
                httpClient = RestUtil.createHttpClient();
            }
        }
        try {
            return new ProxyResponse(
                    execute(request, httpClient, CONCURRENT_COND, CONCURRENT_COUNT_REQUESTS,
                            MAX_CONCURRENT_REQUESTS, criteria.getSessionFactory()));
        } finally {
            // Queued clients go back to the queue, while a closeable client supplied by the
            // criteria is closed, so such a client serves one call only.
            if (Objects.isNull(criteria.getHttpClient())) {
                HTTP_CLIENTS.add(httpClient);
            } else if (criteria.getHttpClient() instanceof CloseableHttpClient) {
                ((CloseableHttpClient) criteria.getHttpClient()).close();
            }
        }
    }

    /**
     * Gate shared by all legacy calls through the static LOCK; the condition and counter are the
     * static ones passed by executeOnLegacyGlobalGate.
     */
    private static Response execute(Request request, HttpClient httpClient,
            Condition condition, AtomicInteger count, int maxRequests,
            SessionFactory<?, ?> sessionFactory) throws IOException {
        final ReentrantLock lock = LOCK;
        lock.lock();
        try {
            // Checked in a loop because await can return on timeout or wake without a free slot;
            // each pass lets the session abort, and a null session skips that check.
            while (count.get() >= maxRequests) {
                condition.await(POLL_INTERVAL_SEC, TimeUnit.SECONDS);
                if (Objects.nonNull(sessionFactory)) {
                    sessionFactory.isAborted();
                }
            }
            // The increment happens under the lock, so check and increment are atomic: with 3 in
            // flight, one thread gets in and makes it 4, and the next waits.
            count.incrementAndGet();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw CommonException.build(ex);
        } finally {
            lock.unlock();
        }
        try {
            // Runs outside the lock so up to 4 requests can be in flight at once.
            return Executor.newInstance(httpClient).execute(request);
        } finally {
            lock.lock();
            try {
                count.decrementAndGet();
                // Wakes one waiter once a slot frees; other waiters still recheck every second.
                condition.signal();
            } finally {
                lock.unlock();
            }
        }
    }

    public long getSize() {
        return size;
    }
}
