/*
 * Runs one backup job as a template whose per-item steps are abstract hooks. doHandle prepares
 * session counters and, for stream repositories, a fresh or downloaded metadata file. It then
 * builds the object and recovery point rows, locks the object's blob path and backs up items while
 * the total size is computed on a parallel job. Success marks the point finished; failure marks it
 * corrupted and deletes it. Either way the lock is released and finalizeBackup runs. For stream
 * repositories, finalization may fold an incremental point into the oldest one, compresses and
 * sends the metadata file, waits for the transport to complete and publishes one point summary.
 * Shared state lives in the session factory's value cache and its processed and total size
 * counters.
 */
package com.company.core.handler;

import com.company.core.ApplicationContextProvider;
import com.company.core.BlobCleanup;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointAttributeRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupStrategy;
import com.company.core.dao.model.data.BackupType;
import com.company.core.data.DetailedInfo;
import com.company.core.data.SessionFactory;
import com.company.core.gate.CacheableGate;
import com.company.core.process.RowSaverProcess;
import com.company.core.service.ExecutionLogService;
import com.company.core.service.TransporterService;
import com.company.core.util.BackupUtil;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SaaS2StreamUtils;
import com.company.core.util.SessionUtil;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.exception.CommonException;
import com.company.product.util.BooleanUtils;
import com.company.product.util.CommonUtils;
import com.company.product.util.Constants;
import com.company.product.util.ConverterUtils;
import com.company.product.util.FileUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;
import com.google.protobuf.ByteString;
import com.nakivo.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public abstract class AbstractBackupHandler<T, S extends SessionFactory<?, ?>, R> extends AbstractExtendedHandler<T, S> {

    /**
     * Holds gates registered through addToCacheableGateSet; their cache is cleared as the last
     * step of finalizeBackup.
     */
    private final GateCacher gateCacher = new GateCacher();

    /**
     * Removes an incomplete or failed point, only for non-stream repositories, and moves data
     * between points when a stream incremental point is folded into the oldest point.
     */
    private final AbstractDeleteBackupV2Handler<T, S> deleteBackupHandler;

    /**
     * Futures started by addParallelJob; doHandle waits on every one of them after backupItems
     * returns and before the point is marked finished.
     */
    private final List<Future<?>> parallelJobs = new ArrayList<>();

    public AbstractBackupHandler(AbstractDeleteBackupV2Handler<T, S> deleteBackupHandler) {
        this.deleteBackupHandler = deleteBackupHandler;
    }

    /**
     * Checked after the row-saver counter is set up and the stuck-job check is started, but before
     * any metadata file, row or lock is touched; false aborts with the INSUFFICIENT_PERMISSIONS
     * error code.
     */
    protected abstract boolean hasPermissions(S sessionFactory);

    /*----------------------------------------------------------------------------------------------------------------
    Backup Item
    ----------------------------------------------------------------------------------------------------------------*/

    protected abstract String getBackupName(S sessionFactory, R item);

    protected abstract String getPointName(S sessionFactory, R item);

    /**
     * Called once, inside the try block that holds the blob lock; any throwable it raises marks
     * the point corrupted and triggers its deletion.
     */
    protected abstract void backupItems(S sessionFactory, PointRow pointRow, R item);

    protected abstract R getBackupItem(S sessionFactory);

    /**
     * Runs on a parallel job concurrently with backupItems; returning null leaves the total size
     * counter untouched and only logs a warning.
     */
    protected abstract Long getBackupSize(S sessionFactory, R item);

    protected abstract void logBackupDetails(S sessionFactory, R item);

    public AbstractDeleteBackupV2Handler<T, S> getDeleteBackupHandler() {
        return this.deleteBackupHandler;
    }

    /*----------------------------------------------------------------------------------------------------------------
    Log Detailed Info
    ----------------------------------------------------------------------------------------------------------------*/

    protected void logDetails(String name, DetailedInfo detailedInfo) {
        // The three counters are read with get() at call time, so values still being updated by
        // other threads may be logged mid-count.
        getSessionFactory().info("{} discovered: {}, processed: {}, saved: {}", name, detailedInfo.getDiscoveredCount().get(), detailedInfo.getProcessedCount().get(), detailedInfo.getSavedCount().get());
    }


    /*----------------------------------------------------------------------------------------------------------------
    Handle Backup Functionality
    ----------------------------------------------------------------------------------------------------------------*/

    protected void preloadBlobs(S sessionFactory, String latestSavepointId, File metadataFile) {
        // Downloads the previous savepoint's metadata under the local metadata file's name;
        // subclasses may override this to fetch more.
        SaaS2StreamUtils.downloadFile(sessionFactory, latestSavepointId, metadataFile.getName());
    }

    protected void addParallelJob(Runnable runnable) {
        // The task runs asynchronously right away; only its Future is kept so doHandle can block
        // on it later.
        Future<?> future = SessionUtil.async(runnable);
        parallelJobs.add(future);
    }

    @Override
    protected T doHandle() {

        S sessionFactory = getSessionFactory();
        // The counter is created only when absent, so a counter already cached in this session is
        // kept rather than reset to zero.
        if (Objects.isNull(sessionFactory.peekCachedValue(RowSaverProcess.class))) {
            sessionFactory.putCachedValue(RowSaverProcess.class, new AtomicLong(0));
        }
        sessionFactory.startCheckStuckJobProcess();

        if (!hasPermissions(sessionFactory)) {
            throw CommonException.newBuilder()
                    .setMessage("The client doesn't have permissions to get info.")
                    .setId(PrimaryProtocolExtender.ErrorCode.INSUFFICIENT_PERMISSIONS.getCode())
                    .build();
        }

        RepositoryProvider repositoryProvider = ApplicationContextProvider.getBean(RepositoryProvider.class);
        if (repositoryProvider.isStream(sessionFactory)) {
            File metadataFile = SaaS2StreamUtils.getMetadataFile(sessionFactory);
            String latestSavepointId = SaaS2StreamUtils.getLatestSavepointId(sessionFactory);
            // Active-type backups ignore the previous savepoint, which forces the empty-file
            // branch below and a fresh metadata file.
            if (BackupUtil.isActiveType(sessionFactory)) {
                latestSavepointId = null;
            }
            String filePath = metadataFile.getAbsolutePath();
            // Any metadata file left from an earlier run is removed first, so the file is always
            // either newly empty or newly downloaded.
            FileUtils.delete(metadataFile);
            sessionFactory.info("Deleted existed metadata file before create new one: {}", filePath);

            // With no previous savepoint, the parent directories are created and an empty file is
            // written. Otherwise, the previous metadata is preloaded, its execution log is listed
            // and that backup is released.
            if (StringUtils.isEmpty(latestSavepointId)) {
                metadataFile.getParentFile().mkdirs();
                FileUtils.write(metadataFile, "");
            } else {
                preloadBlobs(sessionFactory, latestSavepointId, metadataFile);
                ExecutionLogService executionLogService = ApplicationContextProvider.getBean(ExecutionLogService.class);
                executionLogService.logList(sessionFactory, latestSavepointId);
                SaaS2StreamUtils.releaseBackup(sessionFactory, latestSavepointId);
            }
        }

        R backupItem = getBackupItem(sessionFactory);

        // Size calculation overlaps with the backup itself; the total size counter may still be
        // unset while items are being processed.
        addParallelJob(() -> storeBackupSize(sessionFactory, backupItem));

        String backupName = getBackupName(sessionFactory, backupItem);
        sessionFactory.setName(backupName);

        String pointName = getPointName(sessionFactory, backupItem);

        ObjectRow objectRow = prepareObjectRow(backupName);
        // The object row must be cached before preparePointRow, because that method may swap the
        // cached row for a new one after deleting an incomplete point.
        sessionFactory.putCachedValue(objectRow.getClass(), objectRow);
        PointRow pointRow = preparePointRow(objectRow, pointName);
        // Re-reads the cache so the local objectRow refers to any replacement made by
        // preparePointRow; the lock key and later deletion use its id.
        objectRow = sessionFactory.peekCachedValue(objectRow.getClass());
        sessionFactory.putCachedValue(pointRow.getClass(), pointRow);

        try {
            // lock
            BlobCleanup blobCleanup = ApplicationContextProvider.getBean(BlobCleanup.class);
            // The lock key is the repository path plus the object row id; the finally block
            // unlocks with the same computed key.
            blobCleanup.lock(RepositoryUtil.getRepositoryPath(sessionFactory) + objectRow.getId());

            if (repositoryProvider.isStream(sessionFactory)) {
                // The diff base is cleared either when the session flag asks for it or when this
                // point is a full backup; a null flag counts as false through toPrimitive.
                if (BooleanUtils.toPrimitive(sessionFactory.peekCachedValue(Constants.NEED_TO_REMOVE_DIFF_BASE)) || Objects.equals(pointRow.getType(), BackupType.FULL)) {
                    getSessionFactory().info("Cleanup existed backup diff base");
                    SaaS2StreamUtils.cleanupDiffBase(getSessionFactory());
                }
                SaaS2StreamUtils.pipeBackup(sessionFactory, objectRow, pointRow);
            }

            backupItems(sessionFactory, pointRow, backupItem);
            // Both the parallel size job and the asynchronous row saver must finish before the
            // details are logged and the point size is taken from the processed counter.
            ThreadUtils.waitCompleteFutures(parallelJobs);
            RowSaverProcess rowSaverProcess = ApplicationContextProvider.getBean(RowSaverProcess.class);
            rowSaverProcess.await(sessionFactory);

            logBackupDetails(sessionFactory, backupItem);

            // Status 1 is set only on this success path; finalizeBackup compares the status with 2
            // to decide whether to finalize and publish.
            pointRow.setStatus(1);
            pointRow.setSize(sessionFactory.getProcessedSize().get());
            createPointAttributes(pointRow);

        } catch (Throwable th) {
            // The point is marked corrupted and deleted before the wrapped exception is rethrown;
            // the finally block still unlocks and calls finalizeBackup.
            processThrowable(objectRow, pointRow, th);
            throw CommonException.build(th);
        } finally {
            getSessionFactory().finishCheckStuckJobProcess();

            BlobCleanup blobCleanup = ApplicationContextProvider.getBean(BlobCleanup.class);
            blobCleanup.unlock(RepositoryUtil.getRepositoryPath(sessionFactory) + objectRow.getId());

            finalizeBackup(objectRow, pointRow);
        }
        return null;
    }

    protected abstract void createPointAttributes(PointRow pointRow);

    private void storeBackupSize(S sessionFactory, R item) {
        try {
            // Started and finished are paired through the finally block, so the calculating phase
            // is closed even when getBackupSize throws.
            sessionFactory.getCalculatingDetailedInfo().started();
            Long backupSize = getBackupSize(sessionFactory, item);
            if (Objects.nonNull(backupSize)) {
                sessionFactory.info("Total backup size: {}", ConverterUtils.formatExtendedSize(backupSize));
                sessionFactory.getTotalSize().set(backupSize);
            } else {
                sessionFactory.warn("Total backup size is undefined");
            }

        } finally {
            sessionFactory.getCalculatingDetailedInfo().finished();
        }
    }

    /*----------------------------------------------------------------------------------------------------------------
    Prepare Object Row
    ----------------------------------------------------------------------------------------------------------------*/

    protected ObjectRow prepareObjectRow(String name) {
        S sessionFactory = getSessionFactory();
        return RepositoryUtil.createObjectRow(sessionFactory, name);
    }

    /*----------------------------------------------------------------------------------------------------------------
    Prepare Recovery Point
    ----------------------------------------------------------------------------------------------------------------*/

    private PointRow preparePointRow(ObjectRow objectRow, String name) {
        S sessionFactory = getSessionFactory();
        // If an incomplete point exists for this object, that point is deleted and the cached
        // object row is replaced with a freshly prepared one. The new point is then created
        // against the replacement row.
        PointRow pointRow = RepositoryUtil.findIncompletePointRow(sessionFactory, objectRow);

        if (Objects.nonNull(pointRow)) {
            deleteBackup(objectRow, pointRow);
            sessionFactory.pullCachedValue(objectRow.getClass());
            objectRow = prepareObjectRow(name);
            sessionFactory.putCachedValue(objectRow.getClass(), objectRow);
        }
        return RepositoryUtil.newPointRow(sessionFactory, objectRow, name);
    }

    /**
     * The corrupted status is recorded before deletion is attempted, so the failure reason is
     * stored even when deletion is skipped for stream repositories.
     */
    protected void processThrowable(ObjectRow objectRow, PointRow pointRow, Throwable throwable) {
        RepositoryUtil.setPointRowCorruptedStatus(getSessionFactory(), pointRow, throwable);
        deleteBackup(objectRow, pointRow);
    }

    private void deleteBackup(ObjectRow objectRow, PointRow pointRow) {
        RepositoryProvider repositoryProvider = ApplicationContextProvider.getBean(RepositoryProvider.class);
        // Stream repositories are not deleted here; their leftovers are removed by cleanupBackup
        // in finalizeBackup's non-publishing branch.
        if (repositoryProvider.isStream(getSessionFactory())) {
            return;
        }

        if (Objects.nonNull(deleteBackupHandler)) {
            // The delete handler works on director ids and is initialised with this session before
            // being run as a child handler.
            deleteBackupHandler.init(getSessionFactory(), objectRow.getDirectorId(), pointRow.getDirectorId());

            handleChild(deleteBackupHandler, false);
        }
    }

    /*----------------------------------------------------------------------------------------------------------------
    Finalization
    ----------------------------------------------------------------------------------------------------------------*/
    public void finalizeBackup(ObjectRow objectRow, PointRow pointRow) {
        RepositoryProvider repositoryProvider = ApplicationContextProvider.getBean(RepositoryProvider.class);

        // Repository finalization is skipped only when the point status equals 2; a status of 1 or
        // a corrupted status both pass.
        if (!Objects.equals(pointRow.getStatus(), 2)) {
            RepositoryUtil.finalizeBackup(getSessionFactory(), pointRow);
        }

        if (repositoryProvider.isStream(getSessionFactory())) {
            try {
                // The point is published only when the session was not canceled and the status is
                // not 2; otherwise the partly written stream backup is cleaned up.
                if (!getSessionFactory().isCanceled() && !Objects.equals(pointRow.getStatus(), 2)) {
                    if (Objects.equals(pointRow.getType(), BackupType.INCREMENTAL)) {
                        // Takes the earliest-created point row; an empty row list makes
                        // Optional.get throw NoSuchElementException.
                        PointRow tempPointRow = getSessionFactory().getDaoFactory().getPointDao().getRows().stream().min(Comparator.comparing(PointRow::getCreated)).get();

                        // Null sizes count as zero; for example, a new size of 100 and an oldest
                        // size of 400 give 500.
                        pointRow.setSize(CommonUtils.valueOrDefault(pointRow.getSize(), 0L) + CommonUtils.valueOrDefault(tempPointRow.getSize(), 0L));
                        pointRow.setStrategy(BackupStrategy.FULL);
                        pointRow.setType(BackupType.FULL);
                        pointRow.setParentId(null);
                        // Only the id filters the update, and only parent, strategy, size and type
                        // are written, so the stored row becomes a parentless full point.
                        getSessionFactory().getDaoFactory().getPointDao().update(pointRow, DaoCriteria.newBuilder()
                                .setFilterColumns(RowUtils.buildColumns(pointRow, PointRow.ID_INDEX))
                                .setModifyColumns(RowUtils.buildColumns(pointRow, PointRow.PARENT_ID_INDEX, PointRow.STRATEGY_INDEX, PointRow.SIZE_INDEX, PointRow.TYPE_INDEX)));

                        // For non-synthetic runs, only the in-memory type reverts to INCREMENTAL
                        // after the update. For synthetic runs, the processed counter is set to
                        // the combined size instead.
                        if (BackupUtil.notSyntheticType(getSessionFactory())) {
                            pointRow.setType(BackupType.INCREMENTAL);
                        } else {
                            getSessionFactory().getProcessedSize().set(pointRow.getSize());
                        }

                        // Data from the oldest point is moved into the new point before the oldest
                        // row is deleted by id.
                        deleteBackupHandler.move(getSessionFactory(), objectRow, tempPointRow, pointRow);
                        getSessionFactory().getDaoFactory().getPointDao().delete(tempPointRow, DaoCriteria.newBuilder().setFilterColumns(RowUtils.buildColumns(PointRow.class, PointRow.ID_INDEX)).build());
                    }

                    // Point attributes are read while the repository is still open; the shutdown
                    // on the next line happens before they are used for statistics.
                    Map<String, List<PointAttributeRow>> pointAttributeMap = RepositoryUtil.getPointAttributeMap(getSessionFactory(), Collections.singletonList(pointRow));

                    repositoryProvider.shutdown(getSessionFactory());

                    ExecutionLogService executionLogService = ApplicationContextProvider.getBean(ExecutionLogService.class);
                    executionLogService.add(getSessionFactory());

                    // The metadata must be written into the pipe before the pipe is closed,
                    // because its size is added to the counters and the transport result is
                    // awaited afterwards.
                    writeMetadata();

                    getSessionFactory().getPipeProvider().close();

                    PrimaryProtocol.Status status;
                    do {
                        // Polls the transporter status for this pipe and command in a loop while
                        // the state is IN_PROGRESS; any final state other than COMPLETED throws
                        // with the reported error id.
                        status = TransporterService.read(null, getSessionFactory().getPipeProvider().getId() + ":" + getSessionFactory().getCommand(), 0L);
                    } while (Objects.equals(status.getState(), PrimaryProtocol.Status.State.IN_PROGRESS));
                    if (!Objects.equals(status.getState(), PrimaryProtocol.Status.State.COMPLETED)) {
                        throw CommonException.newBuilder().setId(status.getError()).build();
                    }

                    byte[] pointStats = RepositoryUtil.getPointStats(pointRow, pointAttributeMap.get(pointRow.getId()));
                    ByteString pointMetadata = ProtobufUtil.getTargetPointMetadata(getSessionFactory());
                    // The source point metadata is used only when the target metadata is empty.
                    if (pointMetadata.isEmpty()) {
                        pointMetadata = ProtobufUtil.getSourcePointMetadata(getSessionFactory());
                    }

                    // Replaces the repository's backup list with exactly one summary containing
                    // this object and this single SAAS recovery point.
                    getSessionFactory().getStatus().setRepository(getSessionFactory().getStatus().getRepository()
                            .toBuilder()
                            .clearBackups()
                            .addBackups(PrimaryProtocol.Status.RepositoryContent.BackupSummary.newBuilder()
                                    .setId(objectRow.getDirectorId())
                                    .addPoints(BackupProtocol.RecoveryPoint.newBuilder()
                                            .setId(pointRow.getDirectorId())
                                            .setType(BackupProtocol.BackupType.SAAS)
                                            .setStatistics(ByteString.copyFrom(pointStats))
                                            .setHint(BackupProtocol.ConfigHint.newBuilder()
                                                    .setInstanceType(RepositoryUtil.getBackupObjectType(objectRow.getType()).name())
                                                    .setPrincipalName(pointRow.getName())
                                                    .setName(objectRow.getName())
                                                    .setMetadata(pointMetadata)
                                                    .build())
                                            .build())
                                    .build())
                            .build());
                } else {
                    SaaS2StreamUtils.cleanupBackup(getSessionFactory(), objectRow, pointRow);
                }
            } finally {
                // Shutdown is requested again whether or not publishing succeeded; the metadata
                // file and its parent directory are removed only when shutdown reports true and
                // KEEP_CACHE is off.
                boolean shutdown = repositoryProvider.shutdown(getSessionFactory());
                File metadata = SaaS2StreamUtils.getMetadataFile(getSessionFactory());
                String filePath = metadata.getAbsolutePath();
                if (shutdown && !SessionUtil.KEEP_CACHE) {
                    metadata.delete();
                    FileUtils.remove(metadata.getParentFile());

                    getSessionFactory().info("Deleted metadata file: {}", filePath);
                } else {
                    getSessionFactory().info("Metadata file not delete: {}, reason (session shutdown: {}, keep cache: {})",
                            filePath, shutdown, SessionUtil.KEEP_CACHE);
                }
            }
        }

        getSessionFactory().info("Total backup size: {} saved: {}",
                ConverterUtils.formatExtendedSize(getSessionFactory().getTotalSize().get()),
                ConverterUtils.formatExtendedSize(getSessionFactory().getProcessedSize().get()));
        // The gate cache is cleared for every repository type, after the size summary is logged.
        clearCache();
    }

    /*----------------------------------------------------------------------------------------------------------------
    Metadata
    ----------------------------------------------------------------------------------------------------------------*/

    private void writeMetadata() {
        // Unless disableCompression is set, the file is renamed to a .orig copy and zipped back
        // into the original path as a single entry named after the copy, and the copy is then
        // deleted. If the rename fails, the uncompressed file is sent as it is.
        File metadata = SaaS2StreamUtils.getMetadataFile(getSessionFactory());
        if (!ProtobufUtil.getJavaBoolArg(getSessionFactory(), "disableCompression")) {
            Path path = metadata.toPath();
            File origMetadata = new File(metadata.getPath() + ".orig");
            if (metadata.renameTo(origMetadata)) {
                byte[] buffer = new byte[FileUtils.DEFAULT_BUFFER_SIZE];
                try (FileInputStream fis = new FileInputStream(origMetadata);
                     OutputStream os = Files.newOutputStream(path, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
                     BufferedOutputStream bos = new BufferedOutputStream(os, FileUtils.DEFAULT_BUFFER_SIZE);
                     ZipOutputStream zos = new ZipOutputStream(bos)
                ) {
                    ZipEntry zipEntry = new ZipEntry(origMetadata.getName());
                    zos.putNextEntry(zipEntry);
                    int size;
                    while ((size = fis.read(buffer)) != -1) {
                        zos.write(buffer, 0, size);
                    }
                    zos.closeEntry();
                } catch (IOException ex) {
                    throw CommonException.cast(ex);
                }
                String filePath = origMetadata.getAbsolutePath();
                FileUtils.delete(origMetadata);
                getSessionFactory().info("Deleted origMetadata file: {}", filePath);
            }
        }

        // Add size of metadata file
        long size = getSessionFactory().getPipeProvider().write("", metadata, null);
        // The returned byte count is added to both counters, so the metadata counts as both saved
        // and total size.
        getSessionFactory().getProcessedSize().addAndGet(size);
        getSessionFactory().getTotalSize().addAndGet(size);
    }

    /*----------------------------------------------------------------------------------------------------------------
    Cache controls
    ----------------------------------------------------------------------------------------------------------------*/

    private void clearCache() {
        gateCacher.clearGateCache();
    }

    /**
     * Registered gates stay in the cacher until finalizeBackup clears their cache.
     */
    public void addToCacheableGateSet(CacheableGate cacheableGate) {
        gateCacher.addToCacheableGateSet(cacheableGate);
    }
}
