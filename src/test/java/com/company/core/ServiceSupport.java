/*
 * Runs the service inside the test JVM and acts as its client. port starts the service the first
 * time anyone asks for it. request builds the base request every test extends. send writes the
 * encoded request on a new loopback socket and reads status frames until one is neither ACCEPTED
 * nor IN_PROGRESS. call keeps only that final status. The listener is static, so all test classes
 * in one JVM share a single running service.
 */
package com.company.core;

import com.company.product.util.nbr.controller.remote.protocol.ProtobufUtils;
import com.company.util.message.handler.MessageListener;
import com.company.util.worker.DataChannelAvailabilityChecker;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocolExtender.EntryType;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

/** Starts the service once, as its main does, and talks to its listener like the director. */
public final class ServiceSupport {

    /**
     * Stays null until the first port call. After that, the service keeps running for the rest of
     * the JVM.
     */
    private static MessageListener listener;

    private ServiceSupport() {
    }

    /**
     * Synchronized so that two first callers cannot start two services. The port is read back from
     * the listener rather than taken from the PORT argument.
     */
    public static synchronized int port() throws IOException {
        if (listener == null) {
            listener = Main.start(new String[] {"PORT=0"});
        }
        return listener.getPort();
    }

    /** A new folder for a repository, open to the repository owner user. */
    public static String newFolder() throws IOException {
        // Files.setPosixFilePermissions throws UnsupportedOperationException on a file system
        // without POSIX attributes.
        Path path = Files.createTempDirectory(Path.of("/tmp"), "transporter-test-");
        Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rwxr-xr-x"));
        return path.toString();
    }

    public static Request.Builder request(Command command, String repositoryId, String path) {
        // Each request gets a random id. StartTest's cancel reuses a running request's id by
        // copying its builder.
        Request.Builder request = Request.newBuilder().setId(UUID.randomUUID().toString());
        request.getJavaBuilder().setAction(command.getCode()).setEntryType(EntryType.REPOSITORY.getId());
        // Every request built here is marked with the SAAS_REPOSITORY option.
        request.getSourceBuilder().getRepositoryBuilder().setId(repositoryId).setPath(path).setOptions("SAAS_REPOSITORY");
        return request;
    }

    /** Sends the request on a new connection; returns every status up to the final one. */
    public static List<Status> send(Request request) throws IOException {
        List<Status> statuses = new ArrayList<>();
        // One connection per request. The socket closes once the final status has been read.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port())) {
            OutputStream out = socket.getOutputStream();
            out.write(ProtobufUtils.encodeToByteArray(request));
            out.flush();
            Status status;
            do {
                // Each iteration reads and decodes one status frame from the same input stream.
                status = ProtobufUtils.decodeToProtobufStatus(ProtobufUtils.readProtobufDataFromInputStream(
                    socket.getInputStream(), new DataChannelAvailabilityChecker() {
                    }));
                statuses.add(status);
            } while (EnumSet.of(Status.State.ACCEPTED, Status.State.IN_PROGRESS).contains(status.getState()));
        }
        return statuses;
    }

    public static Status call(Request request) throws IOException {
        List<Status> statuses = send(request);
        // send always adds at least one status before the loop tests it, so the list is never
        // empty.
        return statuses.get(statuses.size() - 1);
    }

    public static boolean exists(String path, String... names) {
        // Joins the path and names with "/", so ("x", "a", "b") checks "x/a/b".
        return new File(String.join("/", path, String.join("/", names))).exists();
    }
}
