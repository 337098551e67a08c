/*
 * Builds protobuf requests for a transporter service, sends them, and keeps the local temp folders
 * used by backup, copy, recovery and exchange sessions. Every request goes through send, which
 * finds the command, builds a SOURCE_ or TARGET_ signature key, copies the token and id from the
 * session's matching folder pair, merges session flags, and then either hands streamed statuses to
 * a consumer or polls read until the state leaves IN_PROGRESS. pipeBackup asks for a pipe name and
 * starts a BACKUP, connects a tar stream to the pipe once the ACCEPTED status arrives, and writes
 * the folder skeleton; cleanupBackup later cancels and resends in cleanup mode. For file
 * downloads, prepareBackup caches a BackupHolder per backupId@pointId in a static map,
 * downloadFiles locks on that holder while streaming blocks into a zip and extracting it, and
 * releaseBackup drops the cache entry and releases the point remotely.
 */
package com.company.core.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.ManagementStatistic;
import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointRow;
import com.company.core.data.NamedPipeOutputStream;
import com.company.core.data.PipeProvider;
import com.company.core.data.SessionFactory;
import com.company.core.data.Statistic;
import com.company.core.data.StatisticGroup;
import com.company.core.service.ExecutionLogService;
import com.company.core.service.TransporterService;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.CommonUtils;
import com.company.product.util.Constants;
import com.company.product.util.ConverterUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.EnumUtils;
import com.company.product.util.FileUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.company.product.util.ThrowableUtils;
import com.company.product.utils.OsUtils;
import com.nakivo.nbr.controller.backup.remote.protocol.BackupProtocol.FolderHint;
import com.nakivo.nbr.controller.backup.remote.protocol.BackupProtocol.RecoveryPoint;
import com.nakivo.nbr.controller.remote.protocol.FlrProtocol.DownloadRequest;
import com.nakivo.nbr.controller.remote.protocol.FlrProtocol.FilebasedResult;
import com.nakivo.nbr.controller.remote.protocol.FlrProtocol.LabeledItem;
import com.nakivo.nbr.controller.remote.protocol.FlrProtocol.ListRequest;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.FileHint;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Request.Builder;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Request.FoldersPair;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Status.State;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinNT.HANDLE;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.joda.time.DateTime;

import static com.company.core.util.ProtobufUtil.getBackupId;
import static com.company.core.util.ProtobufUtil.getRepository;
import static com.company.product.util.Constants.MILLIS_IN_TEN_SECONDS;
import static com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender.compressionFlag;
import static com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender.debugLogFlag;
import static com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender.fileBasedBackupFlag;
import static com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender.namedPipeChannelFlag;
import static com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender.profilingFlag;
import static com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender.sourceContentRegularFileFlag;
import static com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender.sourceContentTarArchiveFileFlag;
import static com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender.sourceSideEncryptionFlag;

/**
 * Static helpers only; shared state lives in BACKUP_HOLDERS and in values cached on each
 * SessionFactory, such as the per-command counters that send keeps.
 */
public class SaaS2StreamUtils {
    /**
     * In send, these commands get a rotating suffix on their signature key, so successive calls
     * pick folder pairs "..._0" through "..._9" in turn instead of always the same one.
     */
    private static final List<Command> MULTI_COMMANDS = Stream.of(
            Command.DOWNLOAD_FLR).collect(Collectors.toList());

    /**
     * Exception id on which prepareBackup releases the point and retries PREPARE_BACKUP once.
     */
    private static final int FLR_SESSION_ALREADY_EXISTS = 13;

    /**
     * Prefix of the signature key for requests sent to the source side, e.g. "SOURCE_BACKUP"; send
     * compares these keys with FoldersPair.getSrcPath.
     */
    private static final String SOURCE_ENDPOINT = "SOURCE";
    /**
     * Prefix for non-job commands when the session has proxies, and the key from which job
     * commands take per-proxy tokens.
     */
    private static final String TARGET_ENDPOINT = "TARGET";

    /**
     * Name under the base path that getMetadataFile points to, and that extractFiles unpacks again
     * when a download contains it.
     */
    private static final String METADATA_FILE_NAME = "metadata.db";
    /**
     * Suffix of the file that extractFiles renames over metadata.db once the inner archive has
     * been unpacked.
     */
    public static final String ORIGINAL_EXTENSION = ".orig";

    /**
     * Keyed "backupId@pointId". prepareBackup fills it and releaseBackup removes the entry, and it
     * is shared by every session in the JVM, so two sessions on the same point reuse one prepared
     * FLR session.
     */
    private static final ConcurrentMap<String, BackupHolder> BACKUP_HOLDERS = new ConcurrentHashMap<>();

    /**
     * States that send and downloadFiles accept as success; CANCELLED counts too, so a cancelled
     * request returns its status instead of throwing.
     */
    private static final Set<State> SUCCESSFUL_STATES =
            Stream.of(State.COMPLETED, State.CANCELLED).collect(Collectors.toSet());

    /**
     * In send these always use the SOURCE endpoint key and get the session's proxy list attached,
     * each proxy with its own token.
     */
    public final static Set<Command> JOB_COMMANDS =
            Stream.of(Command.BACKUP, Command.COPY).collect(Collectors.toSet());

    /**
     * Resolves the temp root in three steps. A String cached under TempPathOverrideKey wins; an
     * empty override skips the "tempPath" property and leads to the default; when no String is
     * cached, the property is used. The default is a "tmp" folder beside the JRE directory, and
     * the directory is created if it is missing.
     */
    public static File initTempPath(SessionFactory<?, ?> sessionFactory) {
        final String tenantOverride;
        // peekCachedValue only reads the cache; a missing or non-String value is treated as "no
        // override".
        Object cachedOverride = sessionFactory.peekCachedValue(TempPathOverrideKey.class);
        if (cachedOverride instanceof String) {
            tenantOverride = (String) cachedOverride;
        } else {
            tenantOverride = null;
        }
        
        // Example: java.home "/opt/tr/jre" gives parent "/opt/tr" and default "/opt/tr/tmp".
        final File javaHome = new File(System.getProperty("java.home"));
        final File transporterJavaDir = javaHome.getParentFile();
        final String defaultTransporterTmp = new File(transporterJavaDir, "tmp").getAbsolutePath();

        final String candidate;
        if (tenantOverride == null) {
            candidate = ApplicationContextProvider.getProperty("tempPath");
        } else if (tenantOverride.isEmpty()) {
            candidate = null;
        } else {
            candidate = tenantOverride;
        }

        String path = CommonUtils.valueOrDefault(candidate, defaultTransporterTmp);
        File basePath = new File(path);
        // Parents are created too, so callers can write straight under the returned directory.
        if (!basePath.exists()) {
            sessionFactory.info("BasePath does not exist. Creating base path: {}", path);
            basePath.mkdirs();
        }
        return basePath;
    }

    /**
     * Picks a per-command folder under the temp root. BACKUP uses the target savepoint id and COPY
     * the first target savepoint id. Recovery and exchange commands use
     * "sessionUuid/sourceSavepointId", two levels deep, so sessions reading the same point do not
     * share files. Other commands use the backup id. Each call resolves the temp root again.
     */
    public static String initBasePath(SessionFactory<?, ?> sessionFactory) {
        File tempPath = initTempPath(sessionFactory);

        final String backupId;
        switch (sessionFactory.getCommand()) {
            case BACKUP:
                backupId = ProtobufUtil.getTargetSavepoint(sessionFactory).getId();
                break;
            case COPY:
                // Needs at least one target savepoint id; an empty list makes get(0) throw.
                backupId = ProtobufUtil.getTargetSavepointIds(sessionFactory).get(0);
                break;
            case RECOVER:
            case PREPARE_BACKUP:
            case OPEN_EXCHANGE:
            case CLOSE_EXCHANGE:
            case LIST_EXCHANGE:
            case RELEASE_BACKUP:
            case SEARCH_EXCHANGE:
            case EXPORT_OBJECT_EXCHANGE:
            case DETAILED_OBJECTS_EXCHANGE:
                String sessionUuid = ProtobufUtil.getSessionUuid(sessionFactory);
                String sourceSavepointId = ProtobufUtil.getSourceSavepoint(sessionFactory).getId();
                // Example: session "s1" and savepoint "p9" give a base folder of "<temp>/s1/p9".
                backupId = sessionUuid + "/" + sourceSavepointId;
                break;
            default:
                backupId = ProtobufUtil.getBackupId(sessionFactory);
        }
        return StringUtils.joinPath(true, tempPath.getPath(), backupId);
    }

    public static String getBlobPath(SessionFactory<?, ?> sessionFactory) {
        // Blob files live in a "blobs" folder under the per-command base path.
        return String.join("/", initBasePath(sessionFactory), "blobs");
    }

    public static File getMetadataFile(SessionFactory<?, ?> sessionFactory) {
        // Same name that extractFiles treats as a nested archive, so a downloaded metadata.db ends
        // up at this path.
        return new File(String.join("/", initBasePath(sessionFactory), METADATA_FILE_NAME));
    }

    /**
     * Sends READ_OBJECT for the session's backup, with a copy of the repository whose flags field
     * is set to 4. The status is returned from send's polling loop, which passes a zero timeout to
     * read for this command.
     */
    public static Status readObject(SessionFactory<?, ?> sessionFactory) {
        Builder request = Request.newBuilder()
                .setCommand(Command.READ_OBJECT.getCode())
                .setFlags(getRequestFlags(sessionFactory))
                .setSource(Request.Endpoint.newBuilder()
                        .setRepository(getRepository(sessionFactory).toBuilder()
                                .setFlags(4))
                        .setBackup(Request.BackupInfo.newBuilder()
                                .setId(getBackupId(sessionFactory))));
        return send(sessionFactory, request);
    }

    public static String getLatestSavepointId(SessionFactory<?, ?> sessionFactory) {
        Status status = readObject(sessionFactory);
        // Takes the first backup in the listing, or a placeholder with a random id and no points
        // when there is none. It then takes the point with the latest timestamp parsed by Joda's
        // ISO parser, so a timestamp that does not parse throws.
        RecoveryPoint recoveryPoint = status.getRepository().getBackupsList().stream().findFirst()
                .orElse(Status.RepositoryContent.BackupSummary.newBuilder().setId(StringUtils.uuid()).build())
                .getPointsList().stream().max(Comparator.comparing(o -> DateTime.parse(o.getTimestamp())))
                .orElse(null);

        // Null when the repository lists no backup or the first backup has no points.
        if (Objects.isNull(recoveryPoint)) {
            return null;
        }
        return recoveryPoint.getId();
    }

    /**
     * Starts a BACKUP whose source is a named-pipe channel. send returns at once because a
     * consumer is given; the consumer connects to the pipe on ACCEPTED and installs a
     * PipeProvider. This method polls once a second until that provider appears, then writes the
     * folder skeleton through it. The tag-1 folder pair must exist, or get() throws
     * NoSuchElementException.
     */
    public static void pipeBackup(SessionFactory<?, ?> sessionFactory,
                                  ObjectRow objectRow,
                                  PointRow pointRow) {
        FoldersPair folderPair = sessionFactory.getRequest().getFoldersList().stream()
                .filter(n -> Objects.equals(1, n.getTag()))
                .findFirst().get();
        // The pipe name comes from a separate PIPE_NAME round trip before the BACKUP request is
        // sent.
        String pipeName = getPipeName(sessionFactory, folderPair);

        Builder request = prepareBackupRequest(sessionFactory, folderPair, objectRow, pointRow, false);
        send(sessionFactory, request, status -> {
            // Statuses other than ACCEPTED are ignored by this callback, so the pipe is opened
            // only after the transporter has accepted the job.
            if (!Objects.equals(status.getState(), State.ACCEPTED)) return;

            try {
                // connectToPipe waits at least five seconds, so this runs on the transporter's
                // callback thread while the loop below is still polling.
                TarArchiveOutputStream tarOs = new TarArchiveOutputStream(connectToPipe(sessionFactory, pipeName, status));
                // POSIX big-number and long-name modes plus PAX headers for non-ASCII names let
                // tar entries go past the classic limits of 8 GiB per entry and 100 characters per
                // name.
                tarOs.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
                tarOs.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
                tarOs.setAddPaxHeadersForNonAsciiNames(true);

                sessionFactory.info("PIPE is connected.");
                // Installing the provider is what ends the wait loop below; cleanupBackup also
                // uses it to tell whether a backup was started.
                sessionFactory.setPipeProvider(new PipeProvider(status.getId(), tarOs, sessionFactory, folderPair));
            } catch (Throwable th) {
                sessionFactory.info("Failed to set PIPE: {}", th.getMessage());
                CommonException ex = CommonException.build(th);
                sessionFactory.registerError(ex);
                throw ex;
            }
        });

        // Deadline of ten minutes from now.
        long waitPipeTime = Constants.MILLIS_IN_MINUTE * 10L + DatetimeUtils.nowMillis();
        sessionFactory.info("Wait until PIPE connection \"{}\" will be ready", pipeName);
        while (Objects.isNull(sessionFactory.getPipeProvider())) {
            if (DatetimeUtils.nowMillis() > waitPipeTime) {
                // Once past the deadline, each pass registers a "PIPE stuck" error with the
                // session.
                sessionFactory.registerError(CommonException.build("PIPE stuck..."));
            }
            sessionFactory.isAborted();
            ThreadUtils.sleep(Constants.MILLIS_IN_SECOND);
        }

        // The skeleton is written through the provider, so it must come after the provider is set.
        prepareFolderStructure(sessionFactory, objectRow);
    }

    /**
     * Sleeps five seconds first. On Windows it waits up to one second for the named pipe, then
     * opens it for writing with no sharing and OPEN_EXISTING, and wraps the handle. Elsewhere the
     * name is a filesystem path polled every 100 ms until it exists, with no deadline, and then
     * opened for writing; for a FIFO that open blocks until the reading side has opened it.
     */
    private static OutputStream connectToPipe(SessionFactory<?, ?> sessionFactory,
                                              String pipeName,
                                              Status status) throws IOException {
        sessionFactory.info("[{}] Wait for the PIPE \"{}\" to be created", status.getId(), pipeName);
        ThreadUtils.sleep(Constants.MILLIS_IN_SECOND * 5L);

        if (OsUtils.isWindows()) {
            if (!Kernel32.INSTANCE.WaitNamedPipe(pipeName, (int) Constants.MILLIS_IN_SECOND)) {
                // WaitNamedPipe returns false on timeout or error, and GetLastError's code goes
                // into the message.
                throw CommonException.build("Pipe \"%s\" not available: %s", pipeName, Kernel32.INSTANCE.GetLastError());
            }

            sessionFactory.info("[{}] Try connecting to PIPE \"{}\"", status.getId(), pipeName);
            HANDLE handle = Kernel32.INSTANCE.CreateFile(pipeName, WinNT.GENERIC_WRITE, 0, null, WinNT.OPEN_EXISTING, 0, null);
            // CreateFile signals failure with INVALID_HANDLE_VALUE rather than null.
            if (WinBase.INVALID_HANDLE_VALUE.equals(handle)) {
                throw CommonException.build("[%s] Failed to connect to PIPE \"%s\": %s",
                        status.getId(), pipeName, Kernel32.INSTANCE.GetLastError());
            }
            return new NamedPipeOutputStream(handle);
        }

        Path pipePath = Paths.get(pipeName);
        while (Files.notExists(pipePath)) {
            sessionFactory.isAborted();
            ThreadUtils.sleep(100L);
        }

        sessionFactory.info("[{}] Try connecting to PIPE \"{}\"", status.getId(), pipeName);
        return Files.newOutputStream(pipePath, StandardOpenOption.WRITE);
    }

    /**
     * Sends CANCEL with only the debug flag; send merges session flags in and polls this command
     * without passing the session to read.
     */
    private static void cancelBackup(SessionFactory<?, ?> sessionFactory) {
        Builder request = Request.newBuilder()
                .setCommand(Command.CANCEL.getCode())
                .setFlags(sessionFactory.isDebug() ? debugLogFlag() : 0);
        send(sessionFactory, request);
    }

    /**
     * Does nothing unless pipeBackup got as far as installing a PipeProvider. It sends CANCEL
     * unless the session already has a hasTRError error, then resends the backup request in
     * cleanup mode. An OBJECT_IS_BUSY failure is retried every ten seconds: the check passes for
     * attempts 0 to 19, so there are up to 21 sends and 20 waits (about 200 s) before the busy
     * error is rethrown. Any other error is rethrown at once.
     */
    public static void cleanupBackup(SessionFactory<?, ?> sessionFactory, ObjectRow objectRow, PointRow pointRow) {
        if (Objects.isNull(sessionFactory.getPipeProvider())) {
            return;
        }

        if (!sessionFactory.hasTRError()) {
            cancelBackup(sessionFactory);
        }

        int attempts = 0;
        while (true) {
            try {
                // The folder pair comes from the PipeProvider rather than the request, so cleanup
                // targets the same pair the backup used.
                Builder request = prepareBackupRequest(sessionFactory, sessionFactory.getPipeProvider().getFolderPair(), objectRow, pointRow, true);
                send(sessionFactory, request);
                return;
            } catch (CommonException ex) {
                if (Objects.equals(ErrorCode.OBJECT_IS_BUSY.getCode(), ex.getId()) && attempts++ < 20) {
                    sessionFactory.info("Cleanup retry {}/{} after {}ms.", attempts, 20, MILLIS_IN_TEN_SECONDS);
                    ThreadUtils.sleep(MILLIS_IN_TEN_SECONDS);
                } else {
                    throw ex;
                }
            }
        }
    }

    /**
     * Sends DELETE_BASES naming the tag-1 folder pair by id; get() throws if the request has no
     * such pair.
     */
    public static void cleanupDiffBase(SessionFactory<?, ?> sessionFactory) {
        FoldersPair folderPair = sessionFactory.getRequest().getFoldersList().stream()
                .filter(n -> Objects.equals(1, n.getTag()))
                .findFirst().get();
        // send replaces this random id with the id of the folder pair that matches the signature
        // key, since a missing match throws there.
        Builder request = Request.newBuilder().setId(StringUtils.uuid())
                .setFlags(getRequestFlags(sessionFactory))
                .setCommand(Command.DELETE_BASES.getCode())
                .addFiles(FileHint.newBuilder().setId(folderPair.getId()));
        send(sessionFactory, request);
    }

    /**
     * Builds the BACKUP request that both pipeBackup and cleanupBackup send. Folder flags mark the
     * source content as regular files plus a tar archive, with the disk-merge-parent flag added
     * for synthetic backups. Source is a raw named-pipe endpoint. Target is the session target
     * with its other payloads cleared and the backup id set to the object's director id. send adds
     * session flags on top of these.
     */
    private static Builder prepareBackupRequest(SessionFactory<?, ?> sessionFactory,
                                                Request.FoldersPair foldersPair,
                                                ObjectRow objectRow,
                                                PointRow pointRow,
                                                boolean cleanupFlag) {
        int folderFlags = PrimaryProtocolExtender.sourceContentRegularFileFlag() |
                PrimaryProtocolExtender.sourceContentTarArchiveFileFlag();
        if (BackupUtil.isSyntheticType(sessionFactory)) {
            folderFlags |= PrimaryProtocolExtender.diskMergeParentFlag();
        }

        Request.FoldersPair.Builder pairBuilder = foldersPair.toBuilder()
                .setFlagsPort(folderFlags);
        // For a point with a parent, the parent PointRow is loaded and its director id becomes the
        // destination parent of the folder pair.
        if (StringUtils.notEmpty(pointRow.getParentId())) {
            PointRow pointFilter = new PointRow();
            pointFilter.setId(pointRow.getParentId());
            PointRow previousPointRow = sessionFactory.getDaoFactory().getPointDao().get(pointFilter);

            pairBuilder.setDstParent(previousPointRow.getDirectorId());
        }

        Builder request = Request.newBuilder()
                .setCommand(Command.BACKUP.getCode())
                .setFlags(sessionFactory.isDebug() ? debugLogFlag() : 0)
                .setSource(Request.Endpoint.newBuilder()
                        .setRaw(Request.RawEndpoint.newBuilder()
                                .setFlags(namedPipeChannelFlag())))
                .setTarget(sessionFactory.getRequest().getTarget().toBuilder()
                        .clearOffice365()
                        .clearBackup()
                        .clearJava()
                        .setBackup(Request.BackupInfo.newBuilder().setId(objectRow.getDirectorId())))
                .addFolders(pairBuilder);

        // Cleanup mode reuses the same request with one extra flag, so the transporter sees the
        // same folders and target.
        if (cleanupFlag) {
            request.setFlags(request.getFlags() | PrimaryProtocolExtender.cleanupOperationMode());
        }

        return request;
    }

    /**
     * Writes directory entries into the tar stream: "blobs/" and then one folder per blob prefix
     * of the object type. Folder names come from asking FileDao where a file with a throwaway
     * random point id would go and keeping its parent folder's name, so they follow FileDao's
     * layout. Unknown types throw after "blobs/" has been written. The session's folder is then
     * recorded in ExecutionLogService.
     */
    private static void prepareFolderStructure(SessionFactory<?, ?> sessionFactory, ObjectRow objectRow) {
        // Joining with a trailing empty string gives "blobs/"; the trailing slash marks a
        // directory entry, and no content arguments are passed.
        sessionFactory.getPipeProvider().write(String.join("/", "blobs", ""), null, null);

        List<BlobPrefix> prefixes = new ArrayList<>();
        switch (objectRow.getType()) {
            case USER_MAILBOX:
            case OTHER_MAILBOX: {
                prefixes.add(BlobPrefix.OFFICE365_CONTACT);
                prefixes.add(BlobPrefix.OFFICE365_CONTACT_PHOTO);
                prefixes.add(BlobPrefix.OFFICE365_EVENT);
                prefixes.add(BlobPrefix.OFFICE365_EVENT_ATTACHMENT);
                prefixes.add(BlobPrefix.OFFICE365_MAIL);
                prefixes.add(BlobPrefix.OFFICE365_MAIL_ATTACHMENT);
                prefixes.add(BlobPrefix.OFFICE365_ONE_NOTE);
                prefixes.add(BlobPrefix.OFFICE365_ONE_NOTE_CONTENT);
                prefixes.add(BlobPrefix.OFFICE365_ONE_RESOURCE);
                break;
            }
            // Group mailboxes get the same prefixes as user mailboxes plus the drive, group photo
            // and post prefixes.
            case GROUP_MAILBOX: {
                prefixes.add(BlobPrefix.OFFICE365_DRIVE_ITEM);

                prefixes.add(BlobPrefix.OFFICE365_GROUP_PHOTO);
                prefixes.add(BlobPrefix.OFFICE365_POST);
                prefixes.add(BlobPrefix.OFFICE365_POST_ATTACHMENT);
                prefixes.add(BlobPrefix.OFFICE365_POST_ATTACHMENT_CONTENT);

                prefixes.add(BlobPrefix.OFFICE365_CONTACT);
                prefixes.add(BlobPrefix.OFFICE365_CONTACT_PHOTO);
                prefixes.add(BlobPrefix.OFFICE365_EVENT);
                prefixes.add(BlobPrefix.OFFICE365_EVENT_ATTACHMENT);
                prefixes.add(BlobPrefix.OFFICE365_MAIL);
                prefixes.add(BlobPrefix.OFFICE365_MAIL_ATTACHMENT);
                prefixes.add(BlobPrefix.OFFICE365_ONE_NOTE);
                prefixes.add(BlobPrefix.OFFICE365_ONE_NOTE_CONTENT);
                prefixes.add(BlobPrefix.OFFICE365_ONE_RESOURCE);
                break;
            }
            case SHARE_POINT_GROUP_SITE:
            case SHARE_POINT_PERSONAL_SITE:
            case SHARE_POINT_NON_PERSONAL_SITE: {
                prefixes.add(BlobPrefix.OFFICE365_DRIVE_ITEM);
                prefixes.add(BlobPrefix.OFFICE365_LIST_FIELDS);
                prefixes.add(BlobPrefix.OFFICE365_LIST_ITEM_IMAGE_SHORT);
                prefixes.add(BlobPrefix.OFFICE365_LIST_ITEM_ATTACHMENT);
                break;
            }
            case O365_TEAMS: {
                prefixes.add(BlobPrefix.OFFICE365_DRIVE_ITEM);

                prefixes.add(BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE);
                prefixes.add(BlobPrefix.OFFICE365_TEAM_CHAT_MESSAGE_PACK);
                prefixes.add(BlobPrefix.OFFICE365_TEAM_PHOTO);
                prefixes.add(BlobPrefix.OFFICE365_TEAM);
                prefixes.add(BlobPrefix.OFFICE365_TEAM_APPLICATION);
                prefixes.add(BlobPrefix.OFFICE365_TEAM_CHANNEL_TAB);
                prefixes.add(BlobPrefix.OFFICE365_TEAM_TAG);
                prefixes.add(BlobPrefix.OFFICE365_TEAM_CHANNEL);
                break;
            }
            case USER_ONE_DRIVE: {
                prefixes.add(BlobPrefix.OFFICE365_DRIVE_ITEM);
                break;
            }
            default:
                throw CommonException.unimplemented();
        }

        // Only the parent folder name of the returned path is used, so the random id never reaches
        // the archive.
        PointRow stubRow = new PointRow();
        stubRow.setId(StringUtils.uuid());
        for (BlobPrefix prefix : prefixes) {
            sessionFactory.getPipeProvider().write(String.join("/",
                    "blobs",
                    sessionFactory.getDaoFactory().getFileDao().getFile(stubRow, stubRow, prefix).getParentFile().getName(),
                    ""), null, null);
        }

        ApplicationContextProvider.getBean(ExecutionLogService.class).addFolder(sessionFactory);
    }

    /**
     * Sends PIPE_NAME for the folder pair with the same content flags as the backup; the pipe name
     * is taken from the status's response details. send always uses the SOURCE key for this
     * command.
     */
    private static String getPipeName(SessionFactory<?, ?> sessionFactory, Request.FoldersPair folderPair) {
        Builder pipeRequest = Request.newBuilder()
                .setCommand(Command.PIPE_NAME.getCode())
                .setFlags(sessionFactory.isDebug() ? debugLogFlag() : 0)
                .setSource(Request.Endpoint.newBuilder()
                        .setRaw(Request.RawEndpoint.newBuilder()
                                .setFlags(namedPipeChannelFlag())))
                .addFolders(folderPair.toBuilder()
                        .setFlagsPort(sourceContentRegularFileFlag() | sourceContentTarArchiveFileFlag()));
        Status pipeStatus = send(sessionFactory, pipeRequest);
        return pipeStatus.getResponseDetails();
    }

    /**
     * Returns the cached holder for backupId@pointId, or prepares one. The method is static
     * synchronized, so across all sessions only one thread at a time can check the map and send
     * PREPARE_BACKUP, and a key is prepared once. The folder id of the point comes from a
     * READ_OBJECT listing and is "" when the point is not listed. The holder keeps the portal, the
     * first target id from the file-based result, and that folder id.
     */
    private static synchronized BackupHolder prepareBackup(SessionFactory<?, ?> sessionFactory, String pointId) {
        String backupId = ProtobufUtil.getBackupId(sessionFactory);

        String keyHolder = String.join("@", backupId, pointId);
        BackupHolder backupHolder = BACKUP_HOLDERS.get(keyHolder);
        if (Objects.isNull(backupHolder)) {
            Status listRepo = readObject(sessionFactory);

            // Same placeholder trick as getLatestSavepointId: with no backup listed, the empty
            // point list yields "".
            String folderId = listRepo.getRepository().getBackupsList().stream().findFirst()
                    .orElse(Status.RepositoryContent.BackupSummary.newBuilder().setId(StringUtils.uuid()).build())
                    .getPointsList().stream()
                    .filter(n -> Objects.equals(pointId, n.getId()))
                    .map(RecoveryPoint::getFoldersList)
                    .flatMap(Collection::stream)
                    .map(FolderHint::getId)
                    .findAny().orElse("");

            Builder request = Request.newBuilder()
                    .setCommand(Command.PREPARE_BACKUP.getCode())
                    .setFlags(fileBasedBackupFlag() | getRequestFlags(sessionFactory))
                    .setSource(Request.Endpoint.newBuilder()
                            .setRepository(getRepository(sessionFactory).toBuilder())
                            .setBackup(Request.BackupInfo.newBuilder()
                                    .addPoints(pointId)
                                    .setId(backupId)));
            // Exactly one retry: a second FLR_SESSION_ALREADY_EXISTS, or any other error, is
            // rethrown.
            boolean allowRetry = true;
            while (true) {
                try {
                    Status status = send(sessionFactory, request);
                    FilebasedResult filebasedResult = status.getFlr().getFilebased();
                    backupHolder = new BackupHolder(
                            filebasedResult.getPortal(),
                            filebasedResult.getTargets(0).getId(),
                            folderId);
                    // Cached only after a successful send, so a failed prepare leaves no entry
                    // behind.
                    BACKUP_HOLDERS.put(keyHolder, backupHolder);
                    break;
                } catch (CommonException ex) {
                    if (!allowRetry || !Objects.equals(FLR_SESSION_ALREADY_EXISTS, ex.getId())) {
                        throw ex;
                    }

                    // Release errors are swallowed so the retry still runs; releaseBackup also
                    // removes the map entry, which is absent here anyway.
                    ThrowableUtils.silentlyContinue(() -> releaseBackup(sessionFactory, pointId), null);
                    allowRetry = false;
                }
            }
        }

        return backupHolder;
    }

    /**
     * Removes the cache entry before the remote call, so a later prepareBackup prepares again even
     * if this release fails. RELEASE_BACKUP names the session by the same backupId@pointId key.
     * Any failure is retried every ten seconds: the 21st failure (logged as attempt 20) throws
     * RETRY_REACHED with the last cause.
     */
    public static void releaseBackup(SessionFactory<?, ?> sessionFactory, String pointId) {
        String keyHolder = String.join("@", ProtobufUtil.getBackupId(sessionFactory), pointId);
        BACKUP_HOLDERS.remove(keyHolder);

        int attempt = 0;
        while (true) {
            try {
                Builder request = Request.newBuilder()
                        .setCommand(Command.RELEASE_BACKUP.getCode())
                        .setFlags(fileBasedBackupFlag() | getRequestFlags(sessionFactory))
                        .setSource(Request.Endpoint.newBuilder()
                                .setRepository(getRepository(sessionFactory).toBuilder()))
                        .setFlr(Request.FlrRequest.newBuilder()
                                .setFilebased(keyHolder));
                send(sessionFactory, request);
                break;
            } catch (Throwable th) {
                sessionFactory.warn("Cannot {} for \"{}\" attempt {}", Command.RELEASE_BACKUP.name(), keyHolder, attempt++);
                if (attempt > 20) {
                    throw CommonException.newBuilder()
                            .setMessage("Failed to release backup. Workaround - restart the transporter service to resolve this issue!")
                            .setCode(ExceptionCode.RETRY_REACHED)
                            .setCause(th)
                            .build();
                }
                ThreadUtils.sleep(MILLIS_IN_TEN_SECONDS);
            }
        }
    }

    public static void downloadFile(SessionFactory<?, ?> sessionFactory, String pointId, String filePath) {
        // Single-path form of downloadFiles.
        downloadFiles(sessionFactory, pointId, Collections.singletonList(filePath));
    }

    /**
     * Streams the requested subpaths of a prepared point into a new zip under the base path and
     * extracts it there. Holding the holder's lock keeps downloads on the same point one at a
     * time. With profiling on, a LIST_FLR is sent first and its result is not used. The device in
     * the download location is the folder id found by prepareBackup.
     */
    public static void downloadFiles(SessionFactory<?, ?> sessionFactory, String pointId, List<String> filePaths) {
        BackupHolder holder = prepareBackup(sessionFactory, pointId);
        synchronized (holder.getLock()) {
            if (sessionFactory.isProfiling()) listFlr(sessionFactory, pointId, filePaths, null);

            // DOWNLOAD_FLR is in MULTI_COMMANDS, so each call moves on to the next of ten
            // signature keys.
            Command command = Command.DOWNLOAD_FLR;
            Builder request = Request.newBuilder()
                    .setCommand(command.getCode())
                    .setFlags(fileBasedBackupFlag() | getRequestFlags(sessionFactory))
                    .setSource(Request.Endpoint.newBuilder()
                            .setRepository(getRepository(sessionFactory).toBuilder()))
                    .setFlr(Request.FlrRequest.newBuilder()
                            .setDownload(DownloadRequest.newBuilder()
                                    .setPortal(holder.getPortal())
                                    .addLocations(DownloadRequest.Location.newBuilder()
                                            .setTarget(LabeledItem.newBuilder().setItem(holder.getTarget()).build())
                                            .setDevice(LabeledItem.newBuilder().setItem(holder.getFolderId()).build())
                                            .addAllSubpaths(filePaths)
                                            .setTrim(0)
                                            .build())
                                    .build())
                            .build());

            // Example: base path "/t/s1/p9" gives "/t/s1/p9/<uuid>.zip"; CREATE_NEW below fails if
            // that file already exists, hence the delete first.
            File zip = new File(String.join("/", initBasePath(sessionFactory), StringUtils.uuid() + ".zip"));
            FileUtils.delete(zip);
            zip.getParentFile().mkdirs();
            try (OutputStream os = new BufferedOutputStream(Files.newOutputStream(zip.toPath(),
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.APPEND,
                    StandardOpenOption.WRITE), FileUtils.DEFAULT_BUFFER_SIZE)) {
                // Blocks are appended to the zip in the order the callback receives them; a write
                // failure is rethrown as a CommonException from the callback.
                send(sessionFactory, request, status -> {
                    if (status.hasBlock()) {
                        try {
                            status.getBlock().writeTo(os);
                        } catch (Exception ex) {
                            throw CommonException.build(ex);
                        }
                    }
                });
                Status readStatus;
                do {
                    // send returned null because a consumer was given, so the final state is
                    // polled here with the same "id:COMMAND" key send uses; request.getId() is the
                    // folder pair id that send set.
                    readStatus = TransporterService.read(sessionFactory, request.getId() + ":" + command, 0);
                } while (Objects.equals(readStatus.getState(), State.IN_PROGRESS));

                if (!SUCCESSFUL_STATES.contains(readStatus.getState())) {
                    sessionFactory.info("Failed to download file with request id '{}': error {}", request.getId(), readStatus.getError());
                    throw CommonException.newBuilder().setId(readStatus.getError()).build();
                }
            } catch (Throwable th) {
                // Any failure in this block, the error-state exception included, leaves through
                // CommonException.build.
                throw CommonException.build(th);
            }
            // Runs after the try block has closed the stream, so the buffered zip bytes are on
            // disk.
            extractFiles(sessionFactory, zip);
        }
    }

    /**
     * Sends LIST_FLR against the prepared point's target and portal; send adds the session flags.
     * The subpath is the parent folder of the first path that contains '/', e.g. ["a/b/c.txt",
     * "d.txt"] gives "a/b"; with no such path it is "./". Returns null when a consumer is given,
     * as send does.
     */
    public static Status listFlr(SessionFactory<?, ?> sessionFactory, String pointId, List<String> filePaths,
            Consumer<Status> consumer) {
        BackupHolder holder = prepareBackup(sessionFactory, pointId);
        Builder request = Request.newBuilder().setCommand(Command.LIST_FLR.getCode())
                .setFlags(fileBasedBackupFlag())
                .setSource(Request.Endpoint.newBuilder().setRepository(getRepository(sessionFactory).toBuilder()))
                .setFlr(Request.FlrRequest.newBuilder()
                        .setList(ListRequest.newBuilder()
                                .setTarget(holder.getTarget())
                                .setPortal(holder.getPortal())
                                .setSubpath(filePaths.stream().filter(n -> n.contains("/"))
                                        .map(n -> n.substring(0, n.lastIndexOf("/"))).distinct().findFirst()
                                        .orElse("./"))
                                .build()));
        return send(sessionFactory, request, consumer);
    }

    /**
     * Unpacks every entry to basePath/entryName, creating parent folders. An entry whose
     * normalized path is not under the base folder stops the whole extraction, e.g. "../x"
     * resolves outside it. removeZipFile turns true only after a full entry has been written, so
     * an empty zip, or one failing on its first entry, is kept, while a failure on a later entry
     * still deletes it in finally.
     */
    private static void extractFiles(SessionFactory<?, ?> sessionFactory, File zip) {
        boolean removeZipFile = false;
        byte[] buffer = new byte[FileUtils.DEFAULT_BUFFER_SIZE];
        String basePath = initBasePath(sessionFactory);
        Path baseDir = Paths.get(basePath).toAbsolutePath().normalize();
        try (FileInputStream fis = new FileInputStream(zip);
             ZipInputStream zis = new ZipInputStream(
                     new BufferedInputStream(fis, FileUtils.DEFAULT_BUFFER_SIZE)
             )) {

            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File file = new File(String.join("/", basePath, entry.getName()));
                if (!file.toPath().toAbsolutePath().normalize().startsWith(baseDir)) {
                    throw CommonException.build("Zip entry \"%s\" is outside of the target folder", entry.getName());
                }
                file.getParentFile().mkdirs();

                // The buffer is shared across entries, and each entry is read until ZipInputStream
                // reports its end with -1.
                try (FileOutputStream fos = new FileOutputStream(file);
                     BufferedOutputStream bos = new BufferedOutputStream(fos)) {
                    int size;
                    while ((size = zis.read(buffer)) != -1) {
                        bos.write(buffer, 0, size);
                    }
                }
                zis.closeEntry();
                sessionFactory.debug("Downloaded file {}, size: {}", file.getPath(),
                        ConverterUtils.formatExtendedSize(Files.size(file.toPath())));

                if (Objects.equals(METADATA_FILE_NAME, file.getName())) {
                    // the metadata file is itself an archive: unpack it and move the original file into its place
                    ThrowableUtils.silentlyContinue(() -> {
                        // The nested call extracts into the same base path and, once it has
                        // written an entry, deletes the inner archive in its own finally, which
                        // clears the name for the rename below. Failures here are swallowed, so
                        // the download itself still counts as done.
                        extractFiles(sessionFactory, file);
                        File fileOrig = new File(file.getPath() + ORIGINAL_EXTENSION);
                        if (fileOrig.renameTo(file)) return;

                        throw CommonException.build("Failed to rename file from \"%s\" to \"%s\"", fileOrig.getPath(), file.getPath());
                    }, null);
                }
                removeZipFile = true;
            }
        } catch (Exception ex) {
            throw CommonException.build(ex);
        } finally {
            if (removeZipFile) FileUtils.delete(zip);
        }
    }

    /**
     * Debug and profiling bits from the session; send later merges the encryption, compression and
     * profiling bits of the session request.
     */
    private static int getRequestFlags(SessionFactory<?, ?> sessionFactory) {
        int flags = 0;
        if (sessionFactory.isDebug()) {
            flags |= debugLogFlag();
        }

        if (sessionFactory.isProfiling()) {
            flags |= profilingFlag();
        }
        return flags;
    }

    /**
     * Without a consumer, send polls until a final state and returns it.
     */
    private static Status send(SessionFactory<?, ?> sessionFactory, Builder builder) {
        return send(sessionFactory, builder, null);
    }

    /**
     * Resolves the command from its int code and derives the signature key: SOURCE_ when the
     * session has no proxies, for PIPE_NAME, or for job commands, otherwise TARGET_. Example:
     * READ_OBJECT with one proxy gives "TARGET_READ_OBJECT". The first folder pair whose srcPath
     * equals the key supplies token and id; without one the call throws "Signature not found".
     * With a consumer the call returns null after sending; otherwise read is polled until the
     * state leaves IN_PROGRESS, and a non-successful final state throws with its error id.
     */
    private static Status send(SessionFactory<?, ?> sessionFactory, Builder builder, Consumer<Status> consumer) {
        Command command = EnumUtils.findConstant(Command.class, int.class, builder.getCommand());
        if (Objects.isNull(command)) {
            throw CommonException.build("Unknown command code \"%s\"", builder.getCommand());
        }

        String endpoint = ProtobufUtil.getProxies(sessionFactory).isEmpty()
                || Objects.equals(Command.PIPE_NAME, command)
                || JOB_COMMANDS.stream().anyMatch(m -> Objects.equals(m, command)) ?
                SOURCE_ENDPOINT : TARGET_ENDPOINT;

        String commandKey = endpoint + "_" + command.name();
        if (MULTI_COMMANDS.contains(command)) {
            // The counter is cached per session under the unsuffixed key. Example: the 12th
            // DOWNLOAD_FLR call sees index 11 and uses "<key>_1".
            AtomicLong index = sessionFactory.peekCachedValue(commandKey);
            if (Objects.isNull(index)) {
                index = new AtomicLong(0L);
                sessionFactory.putCachedValue(commandKey, index);
            }

            commandKey += "_" + (index.getAndIncrement() % 10L);
        }

        for (FoldersPair foldersPair : sessionFactory.getRequest().getFoldersList()) {
            if (!Objects.equals(commandKey, foldersPair.getSrcPath())) continue;
            builder.setToken(foldersPair.getToken());
            builder.setId(foldersPair.getId());
            break;
        }

        if (!builder.hasToken()) {
            throw CommonException.build("Signature not found \"%s\"", command.name());
        }

        // The token is needed for the lookup check above; it is cleared when the session's own
        // request carries no token.
        if (!sessionFactory.getRequest().hasToken()) {
            builder.clearToken();
        }

        if (JOB_COMMANDS.contains(command)) {
            List<Request.ProxyEndpoint> orderedProxyEndpoints = ProtobufUtil.getProxies(sessionFactory);
            // Proxies are added in the order ProtobufUtil returns them; each one takes the token
            // of the first TARGET_<command> folder pair only when that token is non-empty, and
            // otherwise keeps its own.
            for (Request.ProxyEndpoint proxyEndpoint : orderedProxyEndpoints) {
                Request.ProxyEndpoint.Builder proxyEndpointBuilder = proxyEndpoint.toBuilder();
                for (Request.FoldersPair foldersPair : sessionFactory.getRequest().getFoldersList()) {
                    if (!Objects.equals(TARGET_ENDPOINT + "_" + command.name(), foldersPair.getSrcPath())) continue;
                    if (foldersPair.hasToken() && !foldersPair.getToken().isEmpty()) {
                        proxyEndpointBuilder.setToken(foldersPair.getToken());
                    }
                    break;
                }
                builder.addProxy(proxyEndpointBuilder);
            }
        }

        // Starts from the flags already set on the builder, then merges in the session request's
        // bits.
        int flags = builder.build().getFlags();
        int sessionRequestFlags = ProtobufUtil.getRequestFlags(sessionFactory);

        if (0 != (sessionRequestFlags & sourceSideEncryptionFlag())) {
            flags |= sourceSideEncryptionFlag();

            // With source-side encryption, the session's source and target ciphers are copied onto
            // the request's endpoints when present.
            if (sessionFactory.getRequest().getSource().hasCipher()) {
                builder.setSource(builder.getSource().toBuilder().setCipher(sessionFactory.getRequest().getSource().getCipher()));
            }

            if (sessionFactory.getRequest().getTarget().hasCipher()) {
                builder.setTarget(builder.getTarget().toBuilder().setCipher(sessionFactory.getRequest().getTarget().getCipher()));
            }
        }

        if (0 != (sessionRequestFlags & compressionFlag())) {
            flags |= compressionFlag();

            // Only one of the two higher bits is carried over, the 0x100 bit taking precedence
            // when both are set.
            if (0 != (sessionRequestFlags & 0x100)) {
                flags |= 0x100;
            } else if (0 != (sessionRequestFlags & 0x200)) {
                flags |= 0x200;
            } else if (0 != (sessionRequestFlags & 0)) {
                flags |= 0;
            }
        }

        if (0 != (sessionRequestFlags & profilingFlag())) {
            flags |= profilingFlag();
        }

        builder.setFlags(flags);

        TransporterService service = ApplicationContextProvider.getApplicationContext().getBean(TransporterService.class);
        Consumer<Status> sessionConsumer = consumer;
        if (Objects.nonNull(consumer)) {
            // The wrapper makes the session visible through SessionUtil while the callback runs
            // and clears it afterwards, even when the callback throws.
            sessionConsumer = status -> {
                try {
                    SessionUtil.setSession(sessionFactory);
                    consumer.accept(status);
                } finally {
                    SessionUtil.clearSession();
                }
            };
        }

        long start = DatetimeUtils.nowMillis();
        service.send(sessionFactory, builder, sessionConsumer);
        // SEND timing covers only the hand-off to the service, not the wait for a result.
        Statistic statistic = ManagementStatistic.createStatistic("SEND:" + command.name(), StatisticGroup.TRANSPORTER);
        ManagementStatistic.updateStatistic(statistic, DatetimeUtils.nowMillis() - start, builder.getId());

        if (Objects.nonNull(consumer)) {
            return null;
        }

        long readStart = DatetimeUtils.nowMillis();
        Status status;
        do {
            // The session is passed as null for a BACKUP once the session has finished, and for
            // CANCEL. READ_OBJECT, DETACH_ENDPOINT, LIST_REPOSITORY, INIT_ENDPOINT and
            // DELETE_OBJECT pass a zero timeout; all other commands pass ten minutes.
            status = TransporterService.read(
                    Objects.equals(command, Command.BACKUP) && sessionFactory.isFinished()
                            || Objects.equals(command, Command.CANCEL) ? null : sessionFactory,
                    builder.getId() + ":" + command, !Objects.equals(command, Command.READ_OBJECT)
                            && !Objects.equals(command, Command.DETACH_ENDPOINT)
                            && !Objects.equals(command, Command.LIST_REPOSITORY)
                            && !Objects.equals(command, Command.INIT_ENDPOINT)
                            && !Objects.equals(command, Command.DELETE_OBJECT) ?
                            Constants.MILLIS_IN_MINUTE * 10L :
                            0L);
        } while (Objects.equals(status.getState(), State.IN_PROGRESS));
        Statistic readStatistic = ManagementStatistic.createStatistic("READ:" + command.name(), StatisticGroup.TRANSPORTER);
        ManagementStatistic.updateStatistic(readStatistic, DatetimeUtils.nowMillis() - readStart, builder.getId());

        if (SUCCESSFUL_STATES.contains(status.getState())) return status;

        throw CommonException.newBuilder().setId(status.getError()).build();
    }

    /**
     * Immutable result of PREPARE_BACKUP plus a private monitor for downloadFiles. A holder made
     * after releaseBackup has a new lock, so threads still holding the old holder are not
     * serialized with new ones.
     */
    static class BackupHolder {
        private final String portal;
        private final String target;
        private final String folderId;
        private final Object lock;

        public BackupHolder(String portal, String target, String folderId) {
            this.portal = portal;
            this.target = target;
            this.folderId = folderId;
            this.lock = new Object();
        }

        public String getPortal() {
            return portal;
        }

        public String getTarget() {
            return target;
        }

        public String getFolderId() {
            return folderId;
        }

        public Object getLock() {
            return lock;
        }
    }
}
