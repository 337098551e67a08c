/*
 * Sends protobuf requests to a transporter over a socket and collects its status replies for
 * synchronous or asynchronous use. send picks an endpoint, opens a plain socket for local hosts or
 * a TLS socket pinned to a certificate thumbprint otherwise, starts a background reader, then
 * writes the request. The reader passes each status to an optional consumer and stores it in a
 * static map keyed by request id, a colon and the command, until a state other than ACCEPTED or
 * IN_PROGRESS arrives or an exception ends it. read polls that map by key, so its id must use the
 * same form. A static set of running keys makes a second send with the same id and command wait
 * until the first reader finishes, across all instances.
 */
package com.company.core.service;

import static com.company.core.ApplicationContextProvider.getErrorLogger;
import static com.company.core.util.ProtobufUtil.asString;
import static com.company.core.util.ProtobufUtil.getProxies;
import static com.company.core.util.SaaS2StreamUtils.JOB_COMMANDS;
import static com.company.product.exception.CommonException.build;
import static com.company.product.util.Constants.MILLIS_IN_SECOND;
import static com.company.product.util.ConverterUtils.formatTime;
import static com.company.product.util.DatetimeUtils.nowMillis;
import static com.company.product.util.StringUtils.nanoId;
import static com.company.product.util.ThreadUtils.sleep;
import static com.company.product.util.nbr.controller.remote.protocol.ProtobufUtils.readProtobufDataFromInputStream;
import static com.company.product.utils.NetUtils.getLocalIp;
import static com.company.product.utils.NetUtils.isLocalHost;
import static com.company.product.utils.OsUtils.LOCAL_HOST_TYPE;
import static com.company.product.utils.OsUtils.detectLocalHostType;
import static com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command.PIPE_NAME;
import static com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode.NO_BUFFER_SPACE_AVAILABLE;
import static com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode.PROTOCOL_ERROR;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;
import static java.util.concurrent.ConcurrentHashMap.newKeySet;
import static java.util.concurrent.TimeUnit.SECONDS;
import static java.util.stream.Collectors.toSet;

import com.company.core.data.SessionFactory;
import com.company.core.util.SessionUtil;
import com.company.product.util.EnumUtils;
import com.company.product.util.StreamUtils;
import com.company.product.util.nbr.controller.remote.protocol.ProtobufUtils;
import com.company.util.worker.DataChannelAvailabilityChecker;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Request.ProxyEndpoint;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.nakivo.nbr.controller.utils.HashUtils;
import com.nakivo.proxy.connection.ProxyConnectionSocket;
import com.nakivo.proxy.connection.ProxyEndpointInfo;

import jakarta.annotation.PreDestroy;

import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.security.cert.X509Certificate;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.mina.filter.ssl.SslContextFactory;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.util.io.pem.PemObject;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class TransporterService implements Closeable {
    private static final String CERT_RELATIVE_PATH = "../certificate.pem";
    private static final String CERTIFICATE_TYPE = "CERTIFICATE";
    /**
     * States in which the reader keeps listening; any other state ends the exchange.
     */
    private static final Set<Status.State> ALIVE_STATES = Stream.of(Status.State.ACCEPTED, Status.State.IN_PROGRESS)
            .collect(toSet());
    /**
     * Shared by all instances; each entry holds the latest status for a key and is taken out by
     * read.
     */
    private static final ConcurrentMap<String, Status> RESPONSES = new ConcurrentHashMap<>();
    /**
     * Keys of exchanges whose reader is still running, in the same id and command form.
     */
    private static final Set<String> RUNNING_REQUESTS = newKeySet();
    /**
     * Port used for the fallback local endpoint.
     */
    private static final int PORT = 9446;

    /**
     * Holds the socket of the latest send; close and the reader's finally block both close this
     * field.
     */
    private Socket socket;

    /**
     * Removes the entry so each status is returned at most once. With timeout 5000 at now
     * 1,000,000 the deadline becomes 1,005,000; a negative timeout stays negative and is not 0, so
     * the loop never runs and the call throws at once.
     */
    public static Status read(final SessionFactory<?, ?> sessionFactory, final String id, long timeout) {
        if (timeout > 0) {
            timeout += nowMillis();
        }

        // a timeout of 0 waits without limit
        while (Objects.equals(timeout, 0L) || timeout > nowMillis()) {
            if (nonNull(sessionFactory)) {
                sessionFactory.isAborted();
            }

            final Status status = RESPONSES.remove(id);
            if (isNull(status)) {
                // Waits one second between polls when nothing has arrived yet.
                sleep(1, SECONDS, false, false);
                continue;
            }

            if (Objects.equals(status.getState(), Status.State.ACCEPTED)) {
                // An ACCEPTED status is dropped and polling resumes without the one-second wait.
                continue;
            }

            return status;
        }

        // Reached only when the deadline passes without a final status.
        throw build("Failed to read response from TR service");
    }

    /**
     * Synchronized per instance; the running-key wait below also applies across instances because
     * the set is static.
     */
    public synchronized void send(final SessionFactory<?, ?> sessionFactory,
                                  final Request.Builder builder,
                                  final Consumer<Status> statusConsumer) {
        final Request request = builder.build();
        final Command command = EnumUtils.findConstant(Command.class, int.class, request.getCommand());
        // Blocks in one-second steps while another reader holds the same id and command.
        while (RUNNING_REQUESTS.contains(builder.getId() + ":" + command)) {
            sleep(MILLIS_IN_SECOND);
        }

        // Neither filter looks at the proxy itself, so all proxies pass or none do: when the
        // command is PIPE_NAME or any job command, the first configured proxy is skipped and the
        // local endpoint is used. The fallback is built eagerly even when a proxy is found.
        final ProxyEndpoint proxyEndpoint = getProxies(sessionFactory).stream()
                .filter(v -> !Objects.equals(PIPE_NAME.getCode(), builder.getCommand()))
                .filter(e -> JOB_COMMANDS.stream()
                        .mapToInt(Command::getCode)
                        .noneMatch(code -> Objects.equals(code, builder.getCommand())))
                .findFirst()
                .orElse(ProxyEndpoint.newBuilder()
                        .setHost(LOCAL_HOST_TYPE.isNas(detectLocalHostType()) ? getLocalIp().getIp() : "127.0.0.1")
                        .setPort(PORT)
                        .build());
        // Start time for the elapsed times in the logs and the interaction measurement.
        final long start = nowMillis();

        try {
            this.socket = createSocket(proxyEndpoint);
            // The reader starts before the request is written and takes the command, endpoint
            // address and a fresh nano id as extra arguments.
            SessionUtil.async(() -> {
                try {
                    sessionFactory.info("Request: {}", asString(request));
                    // The running key is registered inside the reader, after send has already
                    // passed its wait.
                    RUNNING_REQUESTS.add(request.getId() + ":" + command);

                    Status.State lastState = null;
                    while (socket.isConnected()) {
                        final byte[] readData = readProtobufDataFromInputStream(socket.getInputStream(),
                                new DataChannelAvailabilityChecker() {
                                });
                        // No data yet; waits a second and reads again.
                        if (isNull(readData)) {
                            sleep(MILLIS_IN_SECOND);
                            continue;
                        }

                        final Status status = ProtobufUtils.decodeToProtobufStatus(readData);
                        // Logs only state changes, so repeated IN_PROGRESS updates produce one
                        // line.
                        if (!Objects.equals(lastState, status.getState())) {
                            lastState = status.getState();
                            sessionFactory.info("Received[{}]: {}",
                                    formatTime(nowMillis() - start),
                                    status.getState().name());
                        }

                        if (nonNull(statusConsumer)) {
                            statusConsumer.accept(status);
                        }

                        // Stored under the id carried by the status, overwriting any earlier
                        // status for that key.
                        RESPONSES.put(status.getId() + ":" + command, status);
                        if (Objects.equals(Status.State.FAILED, status.getState())) {
                            sessionFactory.info("Failed[{}]: {}",
                                    formatTime(nowMillis() - start),
                                    asString(status));
                            // FAILED is not an alive state, so the check below also ends the loop
                            // after this.
                            sessionFactory.registerTRError(status);
                        }

                        if (!ALIVE_STATES.contains(status.getState())) {
                            sessionFactory.info("Response[{}]: {}",
                                    formatTime(nowMillis() - start),
                                    asString(status));
                            break;
                        }
                    }
                } catch (final Exception ex) {
                    // Any exception becomes a FAILED status for the request id, so read still gets
                    // a result. Only a SocketException whose message contains the buffer-space
                    // text gets its own code.
                    int errorCode = PROTOCOL_ERROR.getCode();
                    if (ex instanceof SocketException && nonNull(ex.getMessage()) && ex.getMessage()
                            .contains("No buffer space available")) {
                        errorCode = NO_BUFFER_SPACE_AVAILABLE.getCode();
                    }

                    final Status status = Status.newBuilder()
                            .setId(request.getId())
                            .setState(Status.State.FAILED)
                            .setError(errorCode)
                            .build();

                    RESPONSES.put(status.getId() + ":" + command, status);
                    getErrorLogger().error(ex.getMessage(), ex);
                } finally {
                    // Runs on every exit path, so a waiting send with the same key can proceed and
                    // the interaction time is always recorded.
                    RUNNING_REQUESTS.remove(request.getId() + ":" + command);
                    close();
                    sessionFactory.measure(command).calcInteractionTime(start);
                }
            }, command, proxyEndpoint.getHost() + ":" + proxyEndpoint.getPort(), nanoId());

            final OutputStream outputStream = socket.getOutputStream();
            // Writes the encoded request once; replies are read only by the reader task.
            outputStream.write(ProtobufUtils.encodeToByteArray(request));
            outputStream.flush();
        } catch (final Exception ex) {
            // Any failure while connecting or writing is rethrown wrapped by build.
            throw build(ex);
        }
    }

    private Socket createSocket(final ProxyEndpoint proxyEndpoint) throws Exception {
        final String host = proxyEndpoint.getHost();
        final int port = proxyEndpoint.getPort();
        // Local hosts get a plain socket with no TLS or certificate check.
        if (isLocalHost(host)) {
            return new Socket(host, port);
        }

        final File certFile = new File(CERT_RELATIVE_PATH);
        // The certificate file must exist even when the endpoint supplies its own thumbprint.
        if (!certFile.exists()) {
            throw build("Certificate file not found");
        }

        byte[] thumbprint = null;
        // A thumbprint from the endpoint takes precedence over the one computed from the file.
        if (proxyEndpoint.hasThumbprint()) {
            thumbprint = proxyEndpoint.getThumbprint().toByteArray();
        } else {
            try (final FileReader fileReader = new FileReader(certFile)) {
                final PEMParser pemParser = new PEMParser(fileReader);

                X509Certificate certificate = null;
                PemObject pemObject;
                while (true) {
                    // Scans PEM blocks in order and uses only the first CERTIFICATE block; others
                    // are skipped.
                    pemObject = pemParser.readPemObject();
                    if (isNull(pemObject)) {
                        break;
                    }

                    if (Objects.equals(CERTIFICATE_TYPE, pemObject.getType())) {
                        final JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
                        certificate = converter.getCertificate(new X509CertificateHolder(pemObject.getContent()));
                        break;
                    }
                }

                if (isNull(certificate)) {
                    throw build("Certificate part not found");
                }

                // The fingerprint is computed over the certificate's DER encoding and decoded to
                // raw bytes for pinning.
                final byte[] signature = certificate.getEncoded();
                if (nonNull(signature)) {
                    thumbprint = HashUtils.decodeFingerprint(
                            HashUtils.fingerprint(signature, HashUtils.FingerprintType.TRANSPORTER));
                }
            }
        }

        final SslContextFactory contextFactory = new SslContextFactory();
        // The trust manager is built from the host, port and thumbprint, so the server is checked
        // against that thumbprint.
        contextFactory.setTrustManagerFactory(ProxyConnectionSocket.getTrustManagerFactory(new ProxyEndpointInfo(
                host,
                port,
                null,
                thumbprint,
                null,
                false)));
        final SSLContext sslContext = contextFactory.newInstance();

        final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
        final SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket();
        // Connects with a 10-second timeout, then restricts ciphers and protocols before the
        // handshake.
        sslSocket.connect(new InetSocketAddress(host, port), 10_000);
        sslSocket.setEnabledCipherSuites(ProxyConnectionSocket.ENABLED_CIPHERS);
        sslSocket.setEnabledProtocols(ProxyConnectionSocket.ENABLED_PROTOCOLS);

        sslSocket.setUseClientMode(true);
        // The handshake completes here, so connection and trust failures surface inside send
        // rather than in the reader.
        sslSocket.startHandshake();

        return sslSocket;
    }

    @Override
    @PreDestroy
    public void close() {
        // Closes whichever socket the field holds at the time of the call.
        StreamUtils.close(socket);
    }
}
