/*
 * Each handler gets its own fixed thread pool and bounded queue, then the server socket is bound
 * and the accept loop starts on a cached pool. That pool also runs one read loop per connection
 * and one task per request, so requests from one connection run at the same time and their
 * statuses may return out of order. Each task waits on its handler's pool in timeout-sized steps,
 * sending interim statuses, and writes to a socket are serialized on it.
 */
package com.company.util.message.handler;

import com.company.product.util.nbr.controller.remote.protocol.ProtobufUtils;
import com.company.util.resources.SharedResourcesProducer;
import com.company.util.worker.DataChannelAvailabilityChecker;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Status;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accepts connections on loopback, reads framed requests and hands each to the {@link MessageHandler} that accepts it.
 * Every status of a request (listener, interim and final) is written back on the connection it came from.
 */
public class MessageListener implements Closeable {

    private static final Logger LOGGER = LoggerFactory.getLogger(MessageListener.class);
    private static final int DEFAULT_THREAD_NUMBER = 10;

    /**
     * Insertion order decides which handler wins when more than one accepts a request; filled only
     * in the constructor, then only read by request tasks.
     */
    private final Map<MessageHandler<Request, Status>, ThreadPoolExecutor> handlers = new LinkedHashMap<>();
    private final ExecutorService connections = java.util.concurrent.Executors.newCachedThreadPool();
    private final ServerSocket serverSocket;
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();

    public MessageListener(int port, Collection<? extends MessageHandler<Request, Status>> messageHandlers)
            throws IOException {
        for (MessageHandler<Request, Status> handler : messageHandlers) {
            MessageHandlerConfig config = handler.getConfig();
            // A null thread count falls back to 10; core and maximum size are equal, so a handler
            // configured with 4 runs at most 4 tasks at once.
            int threads = Objects.requireNonNullElse(config.getThreadMaxNumber(), DEFAULT_THREAD_NUMBER);
            // The queue holds at most queueCapacity waiting tasks; a capacity below 1 makes this
            // constructor throw, and a full queue makes the submit in process reject, which
            // answers FAILED.
            handlers.put(handler, new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<>(config.getQueueCapacity())));
        }
        // Backlog of 50, bound to loopback only; port 0 takes any free port, which getPort
        // reports.
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        connections.execute(this::accept);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                sockets.add(socket);
                connections.execute(() -> serve(socket));
            } catch (IOException ex) {
                // Closing the server socket makes accept throw; this check keeps that from being
                // logged as an error, and the loop then ends.
                if (!serverSocket.isClosed()) {
                    LOGGER.error("Accept failed", ex);
                }
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            while (true) {
                Request request = ProtobufUtils.decodeToProtobufRequest(
                        ProtobufUtils.readProtobufDataFromInputStream(socket.getInputStream(),
                                new DataChannelAvailabilityChecker() {
                                }));
                // Reading goes on at once, so the next frame is read while this request still
                // runs.
                connections.execute(() -> process(request, socket));
            }
        } catch (EOFException ex) {
            LOGGER.debug("Connection closed by the peer");
        } catch (IOException ex) {
            LOGGER.warn("Connection failed: {}", ex.getMessage());
        } finally {
            sockets.remove(socket);
        }
    }

    private void process(Request request, Socket socket) {
        // Interim statuses a handler sends through this listener go to the same connection as the
        // final one.
        SharedResourcesProducer<Status> resources = () -> status -> write(socket, status);
        Map.Entry<MessageHandler<Request, Status>, ThreadPoolExecutor> entry = handlers.entrySet().stream()
                .filter(e -> e.getKey().isMyMessage(request))
                .findFirst()
                .orElse(null);
        if (Objects.isNull(entry)) {
            LOGGER.warn("No handler for request {}", request.getId());
            write(socket, ProtobufUtils.prepareStatus(request, Status.State.FAILED));
            return;
        }
        MessageHandler<Request, Status> handler = entry.getKey();
        LOGGER.debug("Request: {}", handler.requestMessageToString(request));
        try {
            Future<Status> future = entry.getValue().submit(() -> handler.processMessage(request, resources));
            long timeoutMillis = handler.getConfig().getTimeoutMillis();
            Status status = null;
            while (Objects.isNull(status)) {
                try {
                    // Each timeout sends the handler's current status and waits again: with
                    // timeoutMillis 1000 and a task taking 3500 ms, three interim statuses come
                    // before the final one.
                    status = future.get(timeoutMillis, TimeUnit.MILLISECONDS);
                    if (Objects.isNull(status)) {
                        // the request was skipped: its session has been cancelled
                        status = ProtobufUtils.prepareStatus(request, Status.State.CANCELLED);
                    }
                } catch (TimeoutException ex) {
                    write(socket, handler.getMessageProcessStatus(request, resources));
                }
            }
            write(socket, status);
        } catch (Exception ex) {
            // Reached by a rejected submit, a failure thrown by processMessage or
            // getMessageProcessStatus, or an interrupt; the client still gets a FAILED status for
            // the id.
            LOGGER.error("Request {} failed", request.getId(), ex);
            write(socket, ProtobufUtils.prepareStatus(request, Status.State.FAILED));
        }
    }

    private void write(Socket socket, Status status) {
        if (Objects.isNull(status)) {
            return;
        }
        try {
            // Locking on the socket keeps frames from concurrent request tasks, interim and final,
            // from interleaving on the stream.
            synchronized (socket) {
                OutputStream outputStream = socket.getOutputStream();
                outputStream.write(ProtobufUtils.encodeToByteArray(status));
                outputStream.flush();
            }
        } catch (IOException ex) {
            LOGGER.warn("Status {} not sent: {}", status.getId(), ex.getMessage());
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        // reads of idle connections are not interrupted: closing their sockets ends them
        for (Socket socket : sockets) {
            socket.close();
        }
        for (Map.Entry<MessageHandler<Request, Status>, ThreadPoolExecutor> entry : handlers.entrySet()) {
            // shutdownNow interrupts running handler tasks before the handler itself is shut down.
            entry.getValue().shutdownNow();
            entry.getKey().shutdown();
        }
        // Stopped last, interrupting request tasks still waiting on their futures.
        connections.shutdownNow();
    }
}
