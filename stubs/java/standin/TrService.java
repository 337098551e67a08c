// Stand-in for the native transporter's TR service (the maker's host program that keeps stream repositories, on
// loopback port 9446): answers, from a folder, the commands SaaS2StreamUtils sends for PREPARE_BACKUP and
// CLOSE_EXCHANGE (READ_OBJECT, PREPARE_BACKUP, LIST_FLR, DOWNLOAD_FLR, RELEASE_BACKUP), one Request a connection,
// in the ProtobufUtils framing. Folder layout: <folder>/<backupId>/<pointId>/<files>, e.g. metadata.db and logs/*;
// a point has one folder hint, its id. Request tokens are not checked.
package standin;

import com.company.product.exception.CommonException;
import com.company.product.util.EnumUtils;
import com.company.product.util.nbr.controller.remote.protocol.ProtobufUtils;
import com.company.util.worker.DataChannelAvailabilityChecker;
import com.google.protobuf.ByteString;
import com.nakivo.nbr.controller.backup.remote.protocol.BackupProtocol.FolderHint;
import com.nakivo.nbr.controller.backup.remote.protocol.BackupProtocol.RecoveryPoint;
import com.nakivo.nbr.controller.remote.protocol.FlrProtocol.DownloadRequest;
import com.nakivo.nbr.controller.remote.protocol.FlrProtocol.FilebasedResult;
import com.nakivo.nbr.controller.remote.protocol.FlrProtocol.ListRequest;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Status.RepositoryContent.BackupSummary;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Status.State;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Usage: {@code TrService <folder> [port]} (port 9446 by default).
 */
public class TrService implements Closeable {
    private static final int BLOCK_SIZE = 64 * 1024;
    // SaaS2StreamUtils releases the point and prepares it again on this code
    private static final int FLR_SESSION_ALREADY_EXISTS = 13;

    private final Path folder;
    private final ServerSocket server;
    // the portal of each prepared point, by the key RELEASE_BACKUP sends: "<backupId>@<pointId>"
    private final Map<String, String> portals = new ConcurrentHashMap<>();

    private TrService(Path folder, int port) throws IOException {
        this.folder = folder;
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        new TrService(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 9446).serve();
    }

    public static TrService start(Path folder, int port) throws IOException {
        TrService service = new TrService(folder, port);
        Thread thread = new Thread(service::serve, "tr-service");
        thread.setDaemon(true);
        thread.start();
        return service;
    }

    /** @return the keys of the points prepared and not released */
    public Set<String> prepared() {
        return portals.keySet();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread.ofPlatform().daemon().start(() -> answer(socket));
            } catch (IOException ex) {
                // closed
            }
        }
    }

    private void answer(Socket socket) {
        try (socket) {
            Request request = ProtobufUtils.decodeToProtobufRequest(ProtobufUtils.readProtobufDataFromInputStream(
                socket.getInputStream(), new DataChannelAvailabilityChecker() {
                }));
            List<Status.Builder> statuses = new ArrayList<>(List.of(Status.newBuilder().setState(State.ACCEPTED)));
            try {
                statuses.addAll(handle(request));
            } catch (CommonException ex) {
                statuses.add(Status.newBuilder().setState(State.FAILED).setError(ex.getId()));
            } catch (IOException ex) {
                statuses.add(Status.newBuilder().setState(State.FAILED).setError(ErrorCode.GENERIC.getCode()));
            }
            for (Status.Builder status : statuses) {
                socket.getOutputStream().write(ProtobufUtils.encodeToByteArray(status.setId(request.getId()).build()));
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private List<Status.Builder> handle(Request request) throws IOException {
        List<Status.Builder> statuses = new ArrayList<>();
        Status.Builder done = Status.newBuilder().setState(State.COMPLETED);
        switch (EnumUtils.findConstant(Command.class, int.class, request.getCommand())) {
            case READ_OBJECT -> done.getRepositoryBuilder().addBackups(readObject(request.getSource().getBackup().getId()));
            case PREPARE_BACKUP -> done.getFlrBuilder().setFilebased(prepare(request.getSource().getBackup()));
            case LIST_FLR -> {
                ListRequest list = request.getFlr().getList();
                Path point = point(list.getPortal(), list.getTarget());
                try (Stream<Path> files = Files.list(point.resolve(list.getSubpath()))) {
                    files.filter(Files::isRegularFile).forEach(file ->
                        done.getFlrBuilder().addObjectsBuilder().setName(point.relativize(file).toString()));
                }
            }
            case DOWNLOAD_FLR -> statuses.addAll(download(request.getFlr().getDownload()));
            case RELEASE_BACKUP -> portals.remove(request.getFlr().getFilebased());
            case null, default -> throw failure(ErrorCode.NOT_SUPPORTED.getCode());
        }
        statuses.add(done);
        return statuses;
    }

    private BackupSummary.Builder readObject(String backupId) throws IOException {
        BackupSummary.Builder backup = BackupSummary.newBuilder().setId(backupId);
        try (Stream<Path> points = Files.list(folder(folder, backupId, ErrorCode.BACKUP_OBJECT_MISSING))) {
            for (Path point : (Iterable<Path>) points.filter(Files::isDirectory)::iterator) {
                String id = point.getFileName().toString();
                backup.addPoints(RecoveryPoint.newBuilder().setId(id)
                    .setTimestamp(Files.getLastModifiedTime(point).toInstant().toString())
                    .addFolders(FolderHint.newBuilder().setId(id)));
            }
        }
        return backup;
    }

    private FilebasedResult.Builder prepare(Request.BackupInfo backup) {
        String pointId = backup.getPointsList().stream().findFirst().orElse("");
        folder(folder(folder, backup.getId(), ErrorCode.BACKUP_OBJECT_MISSING), pointId, ErrorCode.BACKUP_OBJECT_RP_MISSING);
        String portal = UUID.randomUUID().toString();
        if (portals.putIfAbsent(backup.getId() + "@" + pointId, portal) != null) {
            throw failure(FLR_SESSION_ALREADY_EXISTS);
        }
        return FilebasedResult.newBuilder().setPortal(portal).addTargets(FilebasedResult.Target.newBuilder().setId(pointId));
    }

    /** @return the asked files zipped, in blocks */
    private List<Status.Builder> download(DownloadRequest download) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (DownloadRequest.Location location : download.getLocationsList()) {
                Path point = point(download.getPortal(), location.getTarget().getItem());
                for (String subpath : location.getSubpathsList()) {
                    zip.putNextEntry(new ZipEntry(subpath));
                    Files.copy(point.resolve(subpath), zip);
                    zip.closeEntry();
                }
            }
        }
        byte[] data = bytes.toByteArray();
        List<Status.Builder> blocks = new ArrayList<>();
        for (int offset = 0; offset < data.length; offset += BLOCK_SIZE) {
            blocks.add(Status.newBuilder().setState(State.IN_PROGRESS)
                .setBlock(ByteString.copyFrom(data, offset, Math.min(BLOCK_SIZE, data.length - offset))));
        }
        return blocks;
    }

    /** @return the folder of the point prepared with the portal */
    private Path point(String portal, String pointId) {
        String key = portals.entrySet().stream().filter(entry -> entry.getValue().equals(portal))
            .map(Map.Entry::getKey).findFirst().orElse("@");
        if (pointId.isEmpty() || !key.endsWith("@" + pointId)) {
            throw failure(ErrorCode.BACKUP_OBJECT_RP_MISSING.getCode());
        }
        return folder.resolve(key.replace('@', '/'));
    }

    private static Path folder(Path parent, String name, ErrorCode missing) {
        Path folder = parent.resolve(name);
        if (name.isEmpty() || !Files.isDirectory(folder)) {
            throw failure(missing.getCode());
        }
        return folder;
    }

    private static CommonException failure(int code) {
        return CommonException.newBuilder().setId(code).build();
    }
}
