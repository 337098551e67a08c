/*
 * Sends HTTP requests described by a GateCriteria and turns the replies into Spring ResponseEntity
 * objects. It also throttles uploads, retries according to status codes and exceptions, logs
 * request bodies with secrets masked, and builds Apache HTTP clients. A public execute call runs
 * the interceptor and wraps execute0 with timing logs. execute0 loops over call, getHttpResponse
 * and convertResponse, then decides by status whether to return, sleep and retry, or throw. The
 * only state shared between threads is the static upload-size map, which every upload request in
 * the process reads and writes.
 */
package com.company.core.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.ManagementStatistic;
import com.company.core.data.BodyFormat;
import com.company.core.data.GateCriteria;
import com.company.core.data.SessionFactory;
import com.company.core.data.Statistic;
import com.company.core.data.StatisticGroup;
import com.company.core.service.HttpInterceptorService;
import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.CommonUtils;
import com.company.product.util.ConverterUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.reflect.Type;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import static com.company.core.data.GrantType.PASSWORD;
import static com.company.core.util.RepositoryUtil.getRepositoryPath;
import static com.company.core.util.SessionUtil.SWAP_HTTP_TRAFFIC;
import static com.company.core.util.SessionUtil.getClientSecret;
import static com.company.core.util.SessionUtil.getPassword;
import static com.company.product.util.Constants.DEFAULT_RETRY_AFTER_SEC;
import static com.company.product.util.Constants.MILLIS_IN_MINUTE;
import static com.company.product.util.Constants.MILLIS_IN_SECOND;
import static com.company.product.util.ConverterUtils.formatTime;
import static com.company.product.util.DatetimeUtils.nowMillis;
import static com.company.product.util.StringUtils.mask;
import static com.company.product.util.ThrowableUtils.silentlyContinue;
import static java.lang.Math.clamp;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.springframework.http.HttpHeaders.ACCEPT_ENCODING;
import static org.springframework.http.HttpHeaders.AUTHORIZATION;
import static org.springframework.http.HttpHeaders.COOKIE;
import static org.springframework.http.HttpStatus.CONTINUE;
import static org.springframework.http.HttpStatus.INTERNAL_SERVER_ERROR;
import static org.springframework.http.HttpStatus.NO_CONTENT;
import static org.springframework.http.HttpStatus.OK;
import static org.springframework.http.HttpStatus.SERVICE_UNAVAILABLE;
import static org.springframework.http.HttpStatus.UNAUTHORIZED;

public final class RestUtil {

    /**
     * Maps an epoch second to the number of bytes queued for upload in that second. Entries older
     * than 30 seconds are pruned lazily inside the throttle loop, so the values sum to a sliding
     * 30-second total for all threads.
     */
    private static final ConcurrentMap<Long, AtomicLong> RPS_UPLOADED_SIZE = new ConcurrentHashMap<>();

    private RestUtil() {
    }

    /**
     * Builds and executes one request. The finally block records the REST statistic and the
     * per-method interaction time even when the request or the throttle throws, so failed attempts
     * are still measured.
     */
    private static ProxyResponse call(GateCriteria criteria) throws IOException {
        SessionFactory<?, ?> sessionFactory = criteria.getSessionFactory();
        if (Objects.nonNull(sessionFactory))
            sessionFactory.isAborted();

        // The start time is taken before the throttle, so any time spent paused for the upload
        // limit counts toward the recorded duration.
        long start = nowMillis();
        try {
            ProxyRequest request = getRequestAndCheckLimitations(criteria);
            return request.execute();
        } finally {
            Statistic statistic = ManagementStatistic.createStatistic(
                CommonUtils.valueOrDefault(criteria.getDescription(), "undefined"), StatisticGroup.REST);
            ManagementStatistic.updateStatistic(statistic, nowMillis() - start,
                String.join(" ", criteria.getHttpMethod().name(), criteria.getUri()));
            if (Objects.nonNull(sessionFactory))
                sessionFactory.measure(criteria.getHttpMethod()).calcInteractionTime(start);
        }
    }

    /**
     * Creates the request and, for uploads only, blocks the calling thread until the 30-second
     * upload total drops below 15728640 bytes (15 × 1024 × 1024).
     */
    private static ProxyRequest getRequestAndCheckLimitations(GateCriteria criteria) {
        ProxyRequest request = ProxyRequest.create(criteria);
        if (criteria.isUpload()) {
            long now = nowMillis() / MILLIS_IN_SECOND;
            AtomicLong size = RPS_UPLOADED_SIZE.computeIfAbsent(now, key -> new AtomicLong(0));
            // The request's own size is added before checking. For example, a single 16 MB request
            // is always paused. It proceeds only once its own bucket is older than 30 seconds and
            // has been pruned.
            size.addAndGet(request.getSize());

            // Hold the upload while at least 15 MB were uploaded within the last 30 seconds
            boolean pausedUpload = false;
            while (true) {
                // The cutoff is recomputed on each pass, so buckets age out while the thread
                // sleeps. Without this pruning the sum would only grow and the loop would never
                // end.
                RPS_UPLOADED_SIZE.entrySet().removeIf(e -> e.getKey() < nowMillis() / MILLIS_IN_SECOND - 30);
                long sumSize = RPS_UPLOADED_SIZE.values().stream().mapToLong(AtomicLong::get).sum();
                if (sumSize < 15728640L) {
                    if (pausedUpload) {
                        // After a pause the thread waits one more second before resuming. A
                        // request that was never paused returns at once.
                        sleep(criteria, MILLIS_IN_SECOND);
                        criteria.getSessionFactory().info("Resuming upload... last-value: {}", ConverterUtils.formatSize(sumSize));
                    }
                    return request;
                }
                pausedUpload = true;
                sleep(criteria, MILLIS_IN_SECOND);
                criteria.getSessionFactory().info("Upload paused... last-value: {}", ConverterUtils.formatSize(sumSize));
            }
        }
        return request;
    }

    /**
     * Shortcut for a plain class body type that always retries on 503 instead of treating it as a
     * timeout-style status.
     */
    public static <T> ResponseEntity<T> result(GateCriteria criteria, Class<T> clazz) {
        return execute(criteria, ParameterizedTypeReference.forType(clazz), true);
    }

    public static <T> ResponseEntity<T> execute(GateCriteria criteria, ParameterizedTypeReference<T> parameterizedTypeReference,
                                                boolean retryIfServiceUnavailable) {

        // The interceptor sees the criteria before the request id is chosen and before anything is
        // sent, so changes it makes to the criteria apply to every retry.
        ApplicationContextProvider.getBean(HttpInterceptorService.class).accept(criteria);

        // A caller-supplied request id is kept; otherwise a random id ties the request, body and
        // status log lines together.
        String id = CommonUtils.valueOrDefault(criteria.getRequestId(), StringUtils.nanoId());
        criteria.getSessionFactory().debug("MS Graph API [{}] request: \"{}\"", id, criteria);

        ResponseEntity<T> responseEntity;

        // Defaults to 500 so that, when execute0 throws, the finally block still logs and prints
        // the body as a failed request.
        HttpStatus statusCode = INTERNAL_SERVER_ERROR;
        long start = nowMillis();

        try {
            responseEntity = execute0(criteria, parameterizedTypeReference, retryIfServiceUnavailable);
            statusCode = (HttpStatus) responseEntity.getStatusCode();
        } finally {
            printRequestBody(criteria, id, statusCode);

            // In debug mode the request was already logged above, so only the status is added.
            // Otherwise the request and status go into one info line.
            if (criteria.getSessionFactory().isDebug())
                criteria.getSessionFactory().debug("MS Graph API [{}] [{}] status: \"{}\"", id, formatTime(nowMillis() - start), statusCode);
            else
                criteria.getSessionFactory().info("MS Graph API [{}] [{}] request: \"{}\" status: \"{}\"",
                    id, formatTime(nowMillis() - start), criteria, statusCode);
        }

        return responseEntity;
    }

    /**
     * Runs the retry loop. Each pass either returns a response, sleeps and loops, or throws.
     * Attempt counts are kept per status code, so for example three 429 replies and two 502
     * replies count as attempts 3 and 2 separately, and each has its own limit of 20.
     */
    private static <T> ResponseEntity<T> execute0(GateCriteria criteria, ParameterizedTypeReference<T> parameterizedTypeReference,
                                                  boolean retryIfServiceUnavailable) {

        ResponseEntity<T> responseEntity;

        // Local counter factory: each apply increments and returns the counter for that status, so
        // the first call for a status yields 1. The map is confined to this one call, so a plain
        // HashMap is enough.
        Function<HttpStatus, AtomicInteger> attempts = new Function<>() {
            private final Map<HttpStatus, AtomicInteger> attempts = new HashMap<>();

            @Override
            public AtomicInteger apply(HttpStatus httpStatus) {
                AtomicInteger attempt = attempts.get(httpStatus);
                if (Objects.isNull(attempt)) {
                    attempt = new AtomicInteger(0);
                    attempts.put(httpStatus, attempt);
                }
                attempt.incrementAndGet();
                return attempt;
            }
        };

        while (true) {
            ProxyResponse response = null;

            try {
                response = call(criteria);
                HttpResponse httpResponse = getHttpResponse(response, criteria);
                responseEntity = convertResponse(criteria, httpResponse, parameterizedTypeReference);
                HttpStatus statusCode = (HttpStatus) responseEntity.getStatusCode();

                criteria.getSessionFactory().measure(statusCode).addInteractionTime(0);

                AtomicInteger attempt = attempts.apply(statusCode);
                // The backoff is stepped from the attempt number: attempt 1 gives 30 s, 2 gives 60
                // s, 3 gives 2 min, 4 gives 5 min, and 5 or more gives 10 min.
                int millisByAttempt = getTimeoutByAttempt(attempt.get());
                long timeout = Math.min(MILLIS_IN_MINUTE * 10, millisByAttempt);
                switch (statusCode) {
                    // These statuses are final results handed back to the caller unchanged, with
                    // no retry.
                    case OK, GONE, ACCEPTED, CREATED, NOT_FOUND, NO_CONTENT, BAD_REQUEST, PAYLOAD_TOO_LARGE,
                            METHOD_NOT_ALLOWED, INTERNAL_SERVER_ERROR, UNSUPPORTED_MEDIA_TYPE, PARTIAL_CONTENT,
                            CONFLICT, REQUESTED_RANGE_NOT_SATISFIABLE, PAYMENT_REQUIRED:
                        return responseEntity;
                    case TOO_MANY_REQUESTS: {
                        criteria.getSessionFactory().addWarning(NotificationService.ID.error291).setOnline(true);
                        long millisFromMS = SECONDS.toMillis(RestUtil.getRetryAfter(responseEntity.getHeaders()));
                        criteria.getSessionFactory().warn("TOO_MANY_REQUEST: Timeout values from MS: {}, by attempt: {}",
                            millisFromMS, millisByAttempt);
                        // Uses the larger of the stepped backoff and the server's Retry-After,
                        // capped at 10 minutes. For example, at attempt 1 with Retry-After 120,
                        // clamp(30000, 120000, 600000) gives 120000 ms. At attempt 5 with
                        // Retry-After 5, it gives 600000 ms. No attempt check happens here; the
                        // check after the switch returns the response on attempt 21.
                        timeout = clamp(millisByAttempt, Math.min(millisFromMS, MILLIS_IN_MINUTE * 10), MILLIS_IN_MINUTE * 10);
                        sleep(criteria, timeout);
                        break;
                    }
                    case SERVICE_UNAVAILABLE:
                        if (retryIfServiceUnavailable) {
                            // The entity is cleaned up before throwing so its backing resources
                            // are released. The SocketException is caught by the IOException
                            // handler below, so retried 503s count under the shared CONTINUE
                            // counter and wait one minute.
                            HttpEntity httpEntity = httpResponse.getEntity();
                            FileEntityProxy.cleanup(httpEntity);
                            // Throw a new exception to do retry attempt according status code in Exception block
                            throw new SocketException(statusCode.toString());
                        }
                        // falls through
                    case REQUEST_TIMEOUT, GATEWAY_TIMEOUT, BAD_GATEWAY:
                        // 408, 504, 502 and 503 without the retry flag only raise the connect and
                        // read timeouts, then loop with no sleep, up to 20 attempts.
                        if (attempt.get() > 20)
                            return responseEntity;

                        increaseTimeout(criteria, attempt.get());
                        break;
                    case LOCKED:
                        // Thrown inside the try, so the CommonException handler below catches it.
                        // Because its code is not PARSE, it is rethrown to the caller.
                        throw CommonException.newBuilder()
                            .setId(PrimaryProtocolExtender.ErrorCode.RESOURCE_LOCKED.getCode())
                            .setCode(ExceptionCode.LOCKED)
                            .build();
                    case FORBIDDEN:
                        // The first 403 falls through to the 401 path, which refreshes the token
                        // and retries. A second 403 throws, with the quota variant chosen when the
                        // body names the quota error.
                        if (attempt.get() > 1) {
                            String responseBody = getResponseBody(criteria, responseEntity);
                            if (responseBody.contains("ErrorQuotaExceeded")) {
                                throw CommonException.newBuilder()
                                    .setMessage("Forbidden response: \"%s\"", responseBody)
                                    .setId(PrimaryProtocolExtender.ErrorCode.MS_API_QUOTA_EXCEEDED.getCode())
                                    .setCode(ExceptionCode.MS_API_QUOTA_EXCEEDED)
                                    .build();
                            }
                            throw CommonException.newBuilder()
                                .setMessage("Forbidden response: \"%s\"", responseBody)
                                .setId(PrimaryProtocolExtender.ErrorCode.FORBIDDEN.getCode())
                                .setCode(ExceptionCode.FORBIDDEN)
                                .build();
                        }
                        // falls through
                    case UNAUTHORIZED:
                        // Pre-authenticated requests and bodies carrying the matched client-secret
                        // error are returned as is, since a fresh token from this code cannot help
                        // them.
                        if (criteria.isPreAuthenticated() || isExpiredClientSecret(getResponseBody(criteria, responseEntity)))
                            return responseEntity;

                        if (!criteria.isOAuthRequest() && !criteria.isPreAuthenticated()) {
                            // The cookie is dropped and a new Authorization header is fetched with
                            // the first argument set to true. OAuth requests themselves skip this
                            // step but still fall through to the retry.
                            criteria.getHeaders().remove(COOKIE);   // Generate a new authentication
                            criteria.setHeader(AUTHORIZATION, criteria.getSessionFactory().getGateFactory().getOAuth2Gate().
                                authorizationToken(true, criteria.getResource(), criteria.getGrantType()));
                        }
                        // falls through
                    default:
                        // Also reached by any status not listed above. Retries up to 20 times with
                        // the stepped timeout.
                        if (attempt.get() > 20)
                            return responseEntity;

                        criteria.getSessionFactory().warn("Retry with timeout: {}, status: {}, attempt: {} of {}",
                            timeout, statusCode, attempt.get(), 20);
                        sleep(criteria, timeout);
                        break;
                }

                // Only the 429 branch breaks out with an attempt above 20, because the other
                // retrying branches return or throw first. So this else returns on the 21st 429.
                if (attempt.get() <= 20) {
                    criteria.getSessionFactory().warn("Retry attempt \"{}\", status: \"{}\"", attempt, statusCode);
                } else {
                    criteria.getSessionFactory().warn("Retry attempt now is \"{}\", the maximum allows is \"{}\", result status return: \"{}\"", attempt, 20, statusCode);
                    return responseEntity;
                }
            } catch (UnknownHostException throwable) {
                CommonException.ignore(throwable);
                // UnknownHostException is an IOException but is caught first. It shares the
                // CONTINUE counter with the IOException handler, so DNS failures and other I/O
                // errors together count toward the limit of 20.
                AtomicInteger attempt = attempts.apply(CONTINUE);

                if (attempt.get() > 20) {
                    throw CommonException.newBuilder()
                        .setMessage("%s. Check DNS and network settings.", throwable.getMessage())
                        .setId(PrimaryProtocolExtender.ErrorCode.CONNECTION.getCode())
                        .setCode(ExceptionCode.FORBIDDEN)
                        .setCause(throwable)
                        .build();
                }

                criteria.getSessionFactory().warn("Retrying in hopes that the DNS issue has resolved itself, attempt {} of {}", attempt.get(), 20);
                sleep(criteria, MILLIS_IN_SECOND * 10);
            } catch (ClientProtocolException throwable) {
                // apply increments and then set resets the 401 counter to zero, and this branch
                // has no limit. A protocol error therefore retries every 10 seconds for as long as
                // it keeps occurring.
                attempts.apply(UNAUTHORIZED).set(0);
                CommonException.ignore(throwable);
                criteria.getSessionFactory().warn("Endless repetition. Error: \"{}\"", throwable.getMessage());
                sleep(criteria, MILLIS_IN_SECOND * 10);
            } catch (IOException throwable) {
                CommonException.ignore(throwable);
                AtomicInteger attempt = attempts.apply(CONTINUE);

                if (attempt.get() > 20) {
                    criteria.getSessionFactory().addWarning(NotificationService.ID.error276, criteria.getUri());
                    throw CommonException.newBuilder()
                        .setId(Objects.isNull(response) ? PrimaryProtocolExtender.ErrorCode.CONNECTION.getCode()
                            : PrimaryProtocolExtender.ErrorCode.GENERIC.getCode())
                        .setCode(ExceptionCode.RETRY_REACHED)
                        .setCause(throwable)
                        .build();
                }

                long delay = MILLIS_IN_SECOND;
                // Read or connect timeouts raise both timeouts for the next attempt. SSL and
                // socket errors, including the synthetic 503 above, wait one minute. An EOF
                // switches to identity encoding so the next reply is not compressed. Any other
                // IOException waits one second.
                if (throwable instanceof InterruptedIOException) {
                    increaseTimeout(criteria, attempt.get());
                    delay = SECONDS.toMillis(10);
                } else if (throwable instanceof SSLException || throwable instanceof SocketException) {
                    delay = MILLIS_IN_MINUTE;
                } else if (throwable instanceof EOFException) {
                    criteria.setHeader(ACCEPT_ENCODING, "identity");
                    delay = SECONDS.toMillis(10);
                }

                criteria.getSessionFactory().warn("Retry HTTP attempt \"{}\"", attempt.get());
                sleep(criteria, delay);
            } catch (CommonException throwable) {
                CommonException.ignore(throwable);
                AtomicInteger attempt = attempts.apply(INTERNAL_SERVER_ERROR);

                // Only parse failures from convertResponse are retried, up to 20 times at
                // one-second intervals. Every other CommonException, including LOCKED and
                // FORBIDDEN thrown above, propagates. These share the INTERNAL_SERVER_ERROR
                // counter, which a 500 reply never uses because 500 is returned at once.
                if (Objects.equals(throwable.getCode(), ExceptionCode.PARSE)) {
                    if (attempt.get() <= 20) {
                        sleep(criteria, MILLIS_IN_SECOND);
                        criteria.getSessionFactory().warn("Try again to get a valid response \"{}\"", attempt.get());
                        continue;
                    }
                }

                throw throwable;
            }
        }
    }

    /**
     * Returns null when the criteria has no session factory. Otherwise it returns the repository
     * path used as the temp-file location.
     */
    private static String getRepoPath(GateCriteria criteria) {
        return Objects.nonNull(criteria.getSessionFactory()) ? getRepositoryPath(criteria.getSessionFactory()) : null;
    }

    /**
     * Raises the criteria's connect and read timeouts to at least the stepped value for this
     * attempt and never lowers them. For example, attempt 3 with a current read timeout of 5
     * minutes keeps 5 minutes and raises a shorter connect timeout to 2 minutes.
     */
    private static void increaseTimeout(GateCriteria criteria, int attempt) {
        int timeout = getTimeoutByAttempt(attempt);
        criteria.setConnectTimeout(Math.max(timeout, criteria.getConnectTimeout()))
            .setReadTimeout(Math.max(timeout, criteria.getReadTimeout()));
        criteria.getSessionFactory().info("Increase timeout to \"{}\"", formatTime(timeout));
    }

    private static HttpResponse getHttpResponse(ProxyResponse response, GateCriteria criteria) throws IOException {

        // With traffic swapping off, the reply is returned directly. With it on, the body is
        // staged in a temp file under the repository path.
        if (!SWAP_HTTP_TRAFFIC) {
            return response.getResponse().returnResponse();
        }

        HttpResponse httpResponse;

        HttpResponseHandler responseHandler = new HttpResponseHandler(response);
        responseHandler.createTmpFile("rest-", getRepoPath(criteria));

        try {
            httpResponse = response.handleResponse(responseHandler);
        } catch (EOFException throwable) {
            CommonException.ignore(throwable);
            StatusLine statusline = new BasicStatusLine(response.getProtocolVersion(), SERVICE_UNAVAILABLE.value(),
                "EOF occurred, present it as a result of 503 SERVICE_UNAVAILABLE");
            return new BasicHttpResponse(statusline);
        }

        HttpStatus httpStatus = HttpStatus.valueOf(httpResponse.getStatusLine().getStatusCode());
        switch (httpStatus) {
            // For 206 the temp file is deleted and the body is kept in memory as a byte array.
            // Every other status uses the temp file as the entity.
            case PARTIAL_CONTENT -> {
                responseHandler.deleteTmpFile();
                httpResponse.setEntity(responseHandler.getByteArray());
            }
            default -> httpResponse.setEntity(responseHandler.getTmpFile());
        }

        return httpResponse;
    }

    /**
     * Logs the request body only in debug mode and only when a body exists. OBJECT and JSON bodies
     * are always printed. Byte-array, file, multipart and form bodies are printed only for failed
     * responses or when profiling. A file body prints only its path.
     */
    private static void printRequestBody(GateCriteria criteria, String id, HttpStatus statusCode) {
        if (Objects.isNull(statusCode))
            return;

        Object body = criteria.getBody();
        if (Objects.isNull(body))
            return;
        if (!criteria.getSessionFactory().isDebug())
            return;

        try {
            String bodyToPrint = null;

            if (Objects.equals(criteria.getBodyFormat(), BodyFormat.OBJECT)) {
                ObjectMapper objectMapper = ApplicationContextProvider.getBean(ObjectMapper.class);
                bodyToPrint = objectMapper.writeValueAsString(body);
            } else if (Objects.equals(criteria.getBodyFormat(), BodyFormat.JSON)) {
                bodyToPrint = body.toString();
            } else if (responseIsFailed(statusCode) || criteria.getSessionFactory().isProfiling()) {
                if (Objects.equals(criteria.getBodyFormat(), BodyFormat.BYTE_ARRAY)) {
                    bodyToPrint = new String((byte[]) body);
                } else if (Objects.equals(criteria.getBodyFormat(), BodyFormat.FILE)) {
                    bodyToPrint = ((File) body).getAbsolutePath();
                } else if (Objects.equals(criteria.getBodyFormat(), BodyFormat.MULTIPART)) {
                    bodyToPrint = EntityUtils.toString((HttpEntity) body);
                } else if (Objects.equals(criteria.getBodyFormat(), BodyFormat.FORM)) {
                    bodyToPrint = body.toString();
                }
            }

            if (Objects.nonNull(bodyToPrint)) {
                final List<String> maskedValues = new ArrayList<>();
                maskedValues.add(getClientSecret(criteria.getSessionFactory()));
                if (Objects.equals(PASSWORD, criteria.getGrantType())) {
                    maskedValues.add(getPassword(criteria.getSessionFactory()));
                }
                // Empty values are dropped because String.replace with an empty target would
                // insert the mask between every character of the body.
                maskedValues.removeIf(String::isEmpty);

                for (String maskedValue : maskedValues) {
                    bodyToPrint = bodyToPrint.replace(maskedValue, mask(maskedValue));
                }

                criteria.getSessionFactory().info("MS Graph API [{}] body: \"{}\"", id, bodyToPrint);
            }
        } catch (Throwable throwable) {
            CommonException.ignore(throwable);
            criteria.getSessionFactory().warn("Cannot print request body \"{}\"", throwable.getMessage());
        }
    }

    /**
     * Only 200, 201, 202 and 204 count as success. Every other status, including 206, makes
     * printRequestBody print non-JSON bodies.
     */
    private static boolean responseIsFailed(HttpStatus httpStatus) {
        return switch (httpStatus) {
            case OK, ACCEPTED, CREATED, NO_CONTENT -> false;
            default -> true;
        };
    }

    private static <R> ResponseEntity<R> convertResponse(GateCriteria criteria, HttpResponse response,
                                                         ParameterizedTypeReference<R> parameterizedTypeReference) {
        HttpStatus status = HttpStatus.valueOf(response.getStatusLine().getStatusCode());
        ProxyStream stream = null;
        // A 204 reply gets no stream, so binaryResponse builds an entity with a null body.
        if (!Objects.equals(NO_CONTENT, status)) {
            try {
                stream = new ProxyStream(response.getEntity());
            } catch (IOException e) {
                throw CommonException.build(e);
            }
        }
        MultiValueMap<String, String> headers = new LinkedMultiValueMap<>();
        for (org.apache.http.Header header : response.getAllHeaders()) {
            // set replaces earlier values, so a header repeated in the reply keeps only its last
            // value.
            headers.set(header.getName(), header.getValue());
        }

        // A non-null result means the body is returned as a raw stream or as null. Only when it is
        // null is the stream parsed with Jackson into the requested type.
        ResponseEntity<R> binaryResponse = binaryResponse(parameterizedTypeReference.getType(), stream, headers, status);
        if (Objects.nonNull(binaryResponse))
            return binaryResponse;

        TypeFactory typeFactory = ApplicationContextProvider.getObjectMapper().getTypeFactory();
        JavaType javaType = typeFactory.constructType(parameterizedTypeReference.getType());

        try {
            R body = ApplicationContextProvider.getObjectMapper().readValue(stream, javaType);

            return new ResponseEntity<>(body, headers, status);
        } catch (IOException e) {
            criteria.getSessionFactory().error("Parsing exception", e);

            // A 401 with an unparsable body becomes an entity with a null body, so the retry loop
            // can still refresh the token. Any other status raises PARSE, which execute0 retries.
            if (Objects.equals(UNAUTHORIZED, status)) {
                return new ResponseEntity<>(null, headers, status);
            } else {
                throw CommonException.newBuilder()
                    .setMessage("Could not parse response content")
                    .setCode(ExceptionCode.PARSE)
                    .setCause(e).build();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <R> ResponseEntity<R> binaryResponse(Type type, InputStream content, MultiValueMap<String, String> headers, HttpStatus status) {
        try {
            if (!Objects.isNull(content)) {
                if (type != InputStream.class && content.available() != 0) {
                    return null;
                }
            }

            // With traffic swapping on, a non-200 stream is closed here, so an InputStream body
            // returned for such a status has already been closed.
            if (SWAP_HTTP_TRAFFIC && !Objects.equals(status, OK)) {
                if (Objects.nonNull(content))
                    silentlyContinue(content::close, null);
            }

            return new ResponseEntity<>(type == InputStream.class ? (R) content : null, headers, status);
        } catch (IOException e) {
            throw CommonException.build(e);
        }
    }

    public static int getRetryAfter(HttpHeaders httpHeaders) {
        return getRetryAfter(httpHeaders.getFirst("Retry-After"));
    }

    /**
     * The header must hold whole seconds. When it is absent, DEFAULT_RETRY_AFTER_SEC is parsed
     * instead, and any non-integer text makes Integer.parseInt throw NumberFormatException.
     */
    public static int getRetryAfter(String retryAfter) {
        return Integer.parseInt(CommonUtils.valueOrDefault(retryAfter, DEFAULT_RETRY_AFTER_SEC));
    }

    private static void sleep(GateCriteria criteria, long millis) {
        criteria.getSessionFactory().info("Sleep on: {}", formatTime(millis));
        ThreadUtils.sleep(millis);
    }

    /**
     * The step table used for both backoff and timeouts. Attempts 0 to 4 map to 10 s, 30 s, 1 min,
     * 2 min and 5 min; anything higher, including negative values, maps to 10 min.
     */
    public static int getTimeoutByAttempt(int attempts) {
        return switch (attempts) {
            case 0 -> (int) (MILLIS_IN_SECOND * 10);
            case 1 -> (int) (MILLIS_IN_SECOND * 30);
            case 2 -> (int) MILLIS_IN_MINUTE;
            case 3 -> (int) MILLIS_IN_MINUTE * 2;
            case 4 -> (int) MILLIS_IN_MINUTE * 5;
            default -> (int) MILLIS_IN_MINUTE * 10;
        };
    }

    /**
     * Scales a base timeout by attempt: ×1 for attempts 0 and 1, ×2 for 2, ×5 for 3, ×10 for 4,
     * and ×20 after that. For example, a base of 5000 ms at attempt 3 gives 25000 ms.
     */
    public static long getTimeoutByAttempt(long timeout, int attemptNumber) {
        return switch (attemptNumber) {
            case 0, 1 -> timeout;
            case 2 -> timeout * 2;
            case 3 -> timeout * 5;
            case 4 -> timeout * 10;
            default -> timeout * 10 * 2;
        };
    }

    /**
     * Default client allowing 10 connections in total and 2 per route.
     */
    public static HttpClient createHttpClient() {
        return createHttpClient(10, 2);
    }

    public static HttpClient createHttpClient(int maxTotal, int maxPerRoute) {
        HttpClientBuilder builder = HttpClients.custom();

        try {
            SSLContext sslContext = SSLContexts.createDefault();
            SSLConnectionSocketFactory sslConnectionSocketFactory = new SSLConnectionSocketFactory(
                sslContext, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
            Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("https", sslConnectionSocketFactory)
                .register("http", new PlainConnectionSocketFactory())
                .build();
            BasicHttpClientConnectionManager connectionManager = new BasicHttpClientConnectionManager(socketFactoryRegistry);
            // The basic manager set here is replaced by the pooling manager passed to
            // setConnectionManager at the end, so the pool limits below are the ones that take
            // effect.
            builder.setConnectionManager(connectionManager).setSSLSocketFactory(sslConnectionSocketFactory);
        } catch (Exception e) {
            throw CommonException.build(e);
        }
        PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager();

        connManager.setMaxTotal(maxTotal);
        connManager.setDefaultMaxPerRoute(maxPerRoute);

        // A caller waits at most 3000 ms to lease a connection from the pool.
        RequestConfig requestConfig = RequestConfig.custom()
            .setConnectionRequestTimeout(3000)
            .build();

        return builder.setConnectionManager(connManager)
            .setDefaultRequestConfig(requestConfig)
            .build();
    }

    /**
     * Matches the error code text anywhere in the body string. An empty string from
     * getResponseBody never matches.
     */
    private static boolean isExpiredClientSecret(String value) {
        return value.contains("AADSTS7000222");
    }

    /**
     * Returns an empty string when the body cannot be converted, after logging the error. Callers
     * can therefore call contains on the result without a null check.
     */
    private static <T> String getResponseBody(GateCriteria criteria, ResponseEntity<T> responseEntity) {
        String value = "";
        try {
            value = StringUtils.asString(responseEntity.getBody());
        } catch (Throwable throwable) {
            criteria.getSessionFactory().error(throwable.getMessage(), throwable);
        }
        return value;
    }

}
