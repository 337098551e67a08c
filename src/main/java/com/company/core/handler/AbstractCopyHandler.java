/*
 * Copies one recovery point from a SaaS source repository into a Stream target repository, using a
 * producer and a consumer joined by the bounded holders queue. voidHandle checks the source object
 * and point and builds the target session factory. When an incremental point is copied under an
 * active backup type, it gathers the point's parent chain and turns the copy into a full one. The
 * calling thread then queues each point, its data (queued by prepareCopyData), move markers and
 * point attributes. A task on the shared executor drains the queue into the target, copies
 * attached blob files and merges measurements back into the source. Subclasses supply target
 * session creation, data preparation, row storage and incremental finishing.
 */
package com.company.core.handler;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.Dao;
import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointAttributeRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupStrategy;
import com.company.core.dao.model.data.BackupType;
import com.company.core.data.Measurements;
import com.company.core.data.SessionFactory;
import com.company.core.process.RowSaverProcess;
import com.company.core.util.BackupUtil;
import com.company.core.util.CopyHolder;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SaaS2StreamUtils;
import com.company.core.util.SessionUtil;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.row.IndexDefinition;
import com.company.product.row.Row;
import com.company.product.util.CommonUtils;
import com.company.product.util.ConverterUtils;
import com.company.product.util.FileUtils;
import com.company.product.util.QueueUtils;
import com.company.product.util.ReflectionUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.ThreadUtils;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.util.CollectionUtils;

public abstract class AbstractCopyHandler<S extends SessionFactory<?, ?>> extends VoidHandler<S> {

    /**
     * Used by the consumer task to init and finalize the target backup, and its delete handler
     * moves stored data when points are folded together.
     */
    private final AbstractBackupHandler<?, S, ?> backupHandler;
    /**
     * Created once when the class loads and shared by every instance.
     */
    public final static File EMPTY_FILE = FileUtils.createTempFile();
    /**
     * Page size for the offset-based reads in processRowForBackCopyDiscrete.
     */
    public final static int ROW_LIMIT = 500;
    /**
     * Hand-off between the producing caller thread and the consuming executor task; it holds at
     * most 1000 holders at a time.
     */
    protected final BlockingQueue<CopyHolder> holders = new LinkedBlockingQueue<>(1000);
    /**
     * Reassigned on every voidHandle call: either the single requested point or its sorted parent
     * chain.
     */
    private List<PointRow> pointsToCopy = null;

    public AbstractCopyHandler(final AbstractBackupHandler<?, S, ?> backupHandler) {
        this.backupHandler = backupHandler;
    }

    /**
     * Receives the source request rebuilt with the BACKUP action code and a source endpoint that
     * carries only the cipher, if one was set.
     */
    protected abstract S createTargetSessionFactory(PrimaryProtocol.Request request);

    @Override
    protected final void voidHandle() {
        // Every later step depends on the backup handler, so a missing one fails before any
        // repository is touched.
        if (Objects.isNull(backupHandler)) {
            throw CommonException.build("BackupHandler should be defined!");
        }
        final S sourceSessionFactory = getSessionFactory();
        final RepositoryProvider repositoryProvider = ApplicationContextProvider.getBean(RepositoryProvider.class);
        if (!repositoryProvider.isSaaS(sourceSessionFactory)) {
            throw CommonException.build("Source repo can be SaaS only");
        }

        final ObjectRow objectFilter = new ObjectRow();
        objectFilter.setDirectorId(ProtobufUtil.getSourceBackupId(sourceSessionFactory));
        final ObjectRow objectRow = sourceSessionFactory.getDaoFactory().getObjectDao().get(objectFilter); // source BO
        if (Objects.isNull(objectRow)) {
            throw CommonException.build("BO not found");
        }
        final List<String> recoveryPointIds = ProtobufUtil
                .getSourceSavepointIds(sourceSessionFactory);
        if (CollectionUtils.isEmpty(recoveryPointIds)) {
            throw CommonException.build("RP id not found");
        }
        // Exactly one id is accepted; an empty list is rejected just above, and two or more ids
        // are rejected here.
        if (!Objects.equals(recoveryPointIds.size(), 1)) {
            throw CommonException.build("Received many RP ids. Expected only one.");
        }
        final PointRow pointRow = sourceSessionFactory.getDaoFactory().getPointDao()
                .get(recoveryPointIds.get(0)); // source RP
        if (Objects.isNull(pointRow)) {
            throw CommonException.build("RP not found");
        }


        // The target request gets a fresh source endpoint that holds nothing but the source
        // cipher, when present.
        final PrimaryProtocol.Request.Endpoint.Builder sourceBuilder = PrimaryProtocol.Request.Endpoint.newBuilder();
        if (sourceSessionFactory.getRequest().getSource().hasCipher()) {
            sourceBuilder.setCipher(sourceSessionFactory.getRequest().getSource().getCipher());
        }
        final S targetSessionFactory = createTargetSessionFactory(sourceSessionFactory.getRequest()
                .toBuilder().setJava(sourceSessionFactory.getRequest().getJava().toBuilder().setAction(
                        PrimaryProtocolExtender.Command.BACKUP.getCode()).build()).setSource(sourceBuilder.build()).build());
        if(Objects.isNull(targetSessionFactory.getDaoFactory())) {
            throw CommonException.build("DaoFactory is not defined for TargetSessionFactory!");
        }
        targetSessionFactory.setLogger(sourceSessionFactory.getLogger()); // replace by source logger
        if (!repositoryProvider.isStream(targetSessionFactory)) {
            throw CommonException.build("Target repo can be Stream only");
        }
        // Seeds the RowSaverProcess counter at 0 only when the target cache has no value for it
        // yet, so an existing counter is kept.
        if (Objects.isNull(targetSessionFactory.peekCachedValue(RowSaverProcess.class))) {
            targetSessionFactory.putCachedValue(RowSaverProcess.class, new AtomicLong(0L));
        }

        pointsToCopy = Stream.of(pointRow).collect(Collectors.toList());
        // An incremental point under an active type is copied together with its parents, so the
        // target ends with one self-contained point.
        if (Objects.equals(pointRow.getType(), BackupType.INCREMENTAL)
                && BackupUtil.isActiveType(sourceSessionFactory)) {
            pointsToCopy = sourceSessionFactory.getDaoFactory().getPointDao()
                    .getAllParent(pointRow.getId());
            // Integer.compare(x, 0) keeps only the sign of the date comparison, so points sort
            // oldest first and each later point can absorb the one before it.
            pointsToCopy.sort((lhs, rhs) ->
                    Integer.compare(lhs.getCreated().compareTo(rhs.getCreated()), 0)
            );
            // Rewriting the requested point as a parentless FULL point also sends it down the
            // new-metadata branch below.
            pointRow.setParentId(null);
            pointRow.setType(BackupType.FULL);
            pointRow.setStrategy(BackupStrategy.FULL);
        }

        // The metadata file location is taken from the target before the target is shut down here
        // and defined again inside the consumer task.
        final File meta = SaaS2StreamUtils.getMetadataFile(targetSessionFactory);
        repositoryProvider.shutdown(targetSessionFactory);

        // Only an incremental point copied without its chain reaches this branch; it needs the
        // parent backup's metadata, which is located through the parent point's director id.
        if (Objects.equals(pointRow.getType(), BackupType.INCREMENTAL)) {
            final PointRow pointFilter = new PointRow();
            pointFilter.setId(pointRow.getParentId());
            SaaS2StreamUtils.downloadFile(sourceSessionFactory, sourceSessionFactory.getDaoFactory()
                            .getPointDao().get(pointFilter).getDirectorId(),
                    meta.getName()); // download parent backup meta
            SaaS2StreamUtils.releaseBackup(sourceSessionFactory, sourceSessionFactory
                    .getDaoFactory().getPointDao().get(pointFilter).getDirectorId());
        } else {
            // A full copy must start from an empty metadata file, so any leftover file is removed
            // first.
            if (meta.exists()) {
                final String filePath = meta.getAbsolutePath();
                meta.delete();
                getSessionFactory().info("Deleted existed metadata file before create new one: {}", filePath);
            }
            // create new meta file for current backup
            meta.getParentFile().mkdirs();
            FileUtils.write(meta, ""); // initially backup metadata file is empty
        }

        // The lookup uses the source session factory: another point of the same object created at
        // or before this full point leads to a cleanup of the existing diff base.
        if (existSavepointBeforeFull(pointRow)) {
            getSessionFactory().info("Cleanup existed diff base");
            SaaS2StreamUtils.cleanupDiffBase(getSessionFactory());
        }
        // Null sizes count as 0; for example, sizes 100, null and 50 with a 10-byte metadata file
        // give a total of 160.
        final long targetPointSize = pointsToCopy.stream()
                .mapToLong(p -> CommonUtils.valueOrDefault(p.getSize(), 0L)).sum();
        sourceSessionFactory.getTotalSize().set(targetPointSize + meta.length());

        // The source object and point rows are re-keyed to the target backup and first target
        // savepoint ids before any of them is saved in the target.
        objectRow.setDirectorId(ProtobufUtil.getTargetBackupId(targetSessionFactory));
        pointRow.setDirectorId(ProtobufUtil.getTargetSavepointIds(targetSessionFactory).get(0));
        // Set only by the producer's finally block; the consumer exits only after it is set and
        // the queue is empty.
        final AtomicBoolean finished = new AtomicBoolean(false);

        // The consumer runs with the target session bound to its thread and clears that binding in
        // its finally block.
        final Future<?> future = ApplicationContextProvider.getExecutorService().submit(() -> {
            backupHandler.init(targetSessionFactory);
            try {
                SessionUtil.setSession(targetSessionFactory);
                repositoryProvider.define(targetSessionFactory);
                // The object row is written only for non-incremental copies, and only when the
                // target has no object with the same director id.
                if (!Objects.equals(pointRow.getType(), BackupType.INCREMENTAL)) {
                    ObjectRow targetObjectFilter = new ObjectRow();
                    targetObjectFilter.setDirectorId(objectRow.getDirectorId());
                    ObjectRow targetObjectRow = targetSessionFactory.getDaoFactory().getObjectDao().get(targetObjectFilter);
                    if (targetObjectRow == null) {
                        targetSessionFactory.getDaoFactory().getObjectDao().save(objectRow);
                    }
                }
                SaaS2StreamUtils.pipeBackup(targetSessionFactory, objectRow, pointRow);
                // A null poll is a timed-out wait; the loop keeps waiting until the producer has
                // finished and nothing is left, then runs isAborted on both factories before
                // leaving.
                while (true) {
                    final CopyHolder holder = QueueUtils.longPoll(holders);
                    if (Objects.isNull(holder)) {
                        if (finished.get() && holders.isEmpty()) {
                            sourceSessionFactory.isAborted();
                            targetSessionFactory.isAborted();
                            break;
                        }
                        continue;
                    }
                    final Row row = holder.getRow();
                    if (row instanceof PointRow) {
                        targetSessionFactory.getDaoFactory().getPointDao().save((PointRow) row);
                    } else if (row instanceof MovePointsRow) {
                        final PointRow fromPointRow = ((MovePointsRow) row).getFromPointRow();
                        final PointRow toPointRow = ((MovePointsRow) row).getToPointRow();
                        toPointRow.setSize(CommonUtils.valueOrDefault(toPointRow.getSize(), 0L)
                                + CommonUtils.valueOrDefault(fromPointRow.getSize(), 0L));
                        toPointRow.setStrategy(BackupStrategy.FULL);
                        toPointRow.setType(BackupType.FULL);
                        toPointRow.setParentId(null);
                        // Only the parent id, strategy, size and type columns change, matched by
                        // point id.
                        targetSessionFactory.getDaoFactory().getPointDao().update(toPointRow, DaoCriteria.newBuilder()
                                .setFilterColumns(RowUtils.buildColumns(toPointRow, PointRow.ID_INDEX))
                                .setModifyColumns(RowUtils.buildColumns(toPointRow, PointRow.PARENT_ID_INDEX, PointRow.STRATEGY_INDEX, PointRow.SIZE_INDEX, PointRow.TYPE_INDEX)));
                        backupHandler.getDeleteBackupHandler().move(targetSessionFactory, objectRow, fromPointRow,
                                toPointRow);
                        targetSessionFactory.getDaoFactory().getPointDao().delete(
                                fromPointRow, DaoCriteria.newBuilder()
                                        .setFilterColumns(RowUtils.buildColumns(PointRow.class, PointRow.ID_INDEX)).build());
                    } else {
                        processRow(targetSessionFactory, row);
                    }
                    // Blob files are copied only after their row has been stored, and each is
                    // charged to the point that was requested.
                    for (final Pair<File, BlobPrefix> pair : holder.getFiles()) {
                        prepareCopyBlob(pair, sourceSessionFactory, targetSessionFactory, pointRow, row);
                    }
                }
                // After the queue is drained, a point that is still incremental gets its
                // subclass-specific finishing step.
                if (Objects.equals(pointRow.getType(), BackupType.INCREMENTAL)) {
                    processIncremental(targetSessionFactory, pointRow);
                }
            } catch (final Exception exception) {
                // Any failure in the consumer marks the source point as corrupted and records the
                // error on both factories, so the producer's wait still ends normally.
                RepositoryUtil.setPointRowCorruptedStatus(sourceSessionFactory, pointRow, exception);
                targetSessionFactory.registerError(exception);
                sourceSessionFactory.registerError(exception);
            } finally {
                // Runs whether the copy worked or failed.
                backupHandler.finalizeBackup(objectRow, pointRow);
                // Target Measurements are copied into the source cache when the key is absent and
                // merged when the source value is also Measurements; other source values are left
                // alone.
                for (final Map.Entry<Object, Object> entry : targetSessionFactory.getCache().entrySet()) {
                    final Object targetValue = entry.getValue();
                    if (Objects.isNull(targetValue) || !(targetValue instanceof Measurements)) {
                        continue;
                    }
                    final Measurements targetMeasurements = (Measurements) targetValue;
                    final Object sourceValue = sourceSessionFactory.peekCachedValue(entry.getKey());
                    if (Objects.isNull(sourceValue)) {
                        sourceSessionFactory.putCachedValue(entry.getKey(), targetMeasurements);
                        continue;
                    }
                    if (sourceValue instanceof Measurements) {
                        final Measurements sourceMeasurements = (Measurements) sourceValue;
                        sourceMeasurements.merge(targetMeasurements);
                    }
                }
                if (!targetSessionFactory.hasError() || !sourceSessionFactory.hasError()) {
                    // take target repository status unless both session factories have errors
                    sourceSessionFactory.getStatus().setRepository(targetSessionFactory.getStatus().getRepository());
                }
                SessionUtil.clearSession();
            }
        });
        // For points A, B and C, the queue order is A, A's data, B, B's data, move A into B, C,
        // C's data, move B into C, so everything ends up in C.
        try {
            PointRow previousPointRow = null;
            for (final PointRow row : pointsToCopy) {
                QueueUtils.offer(new CopyHolder(row), holders);
                prepareCopyData(sourceSessionFactory, row);
                // move previous RP into the current one
                if (Objects.nonNull(previousPointRow)) {
                    QueueUtils.offer(new CopyHolder(new MovePointsRow(previousPointRow, row)), holders);
                }
                previousPointRow = row;
            }
            // Attribute rows of the requested point are queued last, after every point and move
            // marker.
            processRowForBackCopyDiscrete(/*DAO=*/sourceSessionFactory.getDaoFactory().getPointAttributeDao(),
                    /*point=*/pointRow, PointAttributeRow.class, sourceSessionFactory);
        } catch (final Exception ex) {
            targetSessionFactory.registerError(ex);
            sourceSessionFactory.registerError(ex);
            throw CommonException.cast(ex);
        } finally {
            // The flag is set even when production fails, so the consumer can drain what is queued
            // and exit; the size summary is logged only after the consumer task completes.
            finished.set(true);
            ThreadUtils.waitCompleteFuture(future);

            sourceSessionFactory.info("Total backup size: {} saved: {}",
                    ConverterUtils.formatExtendedSize(sourceSessionFactory.getTotalSize().get()),
                    ConverterUtils.formatExtendedSize(sourceSessionFactory.getProcessedSize().get()));
        }
    }

    /**
     * Returns the count from the file DAO's save, which prepareCopyBlob adds to the source
     * processed size; the debug line is written even when the save throws.
     */
    protected long copyBlob(final Pair<File, BlobPrefix> pair, final SessionFactory<?, ?> targetSessionFactory,
            final FileInputStream fis, final PointRow pointRow, final Row row) {
        try {
            return targetSessionFactory.getDaoFactory().getFileDao().save(fis, pointRow, row, pair.getRight());
        } finally {
            targetSessionFactory.debug("Copy blob file \"{}\" for {}", pair.getLeft(), row);
        }
    }

    /**
     * Called on the producing thread once per point, after that point's holder and before any move
     * marker into it.
     */
    protected abstract void prepareCopyData(S sourceSessionFactory, PointRow pointRow);

    /**
     * Called on the consumer thread for every queued row that is neither a point nor a move
     * marker.
     */
    protected abstract void processRow(S targetSessionFactory, Row row);

    protected abstract void processIncremental(S targetSessionFactory, PointRow pointRow);

    /**
     * Reads rows of the given point in pages of ROW_LIMIT and queues each row; with 1200 rows it
     * reads at offsets 0, 500, 1000 and 1500, stopping at the empty fourth page.
     */
    protected <R extends Row> void processRowForBackCopyDiscrete(final Dao<R> dao,
            final PointRow pointRow,
            final Class<R> rowClass,
            final SessionFactory<?, ?> sessionFactory) {
        final DaoCriteria.Builder daoBuilder = DaoCriteria.newBuilder()
                .setOffset(0).setLimit(ROW_LIMIT);
        final R rowFilter = ReflectionUtils.newInstance(rowClass);
        rowFilter.setColumnValue(IndexDefinition.POINT_ID, pointRow.getId());
        do {
            final List<R> rows = dao.getRows(
                    rowFilter,
                    daoBuilder);
            // The offset moves forward before the page is queued, so the next read starts after
            // this page even though the rows are still pending.
            daoBuilder.setOffset(daoBuilder.getOffset().longValue() + daoBuilder.getLimit().longValue());
            for (final R row : rows) {
                // Each queued row is preceded by an isAborted call on the given session factory.
                sessionFactory.isAborted();
                QueueUtils.offer(new CopyHolder(row), holders);
            }
            if (rows.isEmpty()) {
                break;
            }
        } while (true);
    }

    /**
     * True only for a FULL point when another point of the same object was created at or before
     * it; any other point type yields false with no query.
     */
    private boolean existSavepointBeforeFull(final PointRow pointRow) {
        if (Objects.equals(pointRow.getType(), BackupType.FULL)) {
            final PointRow pointRowFilter = new PointRow();
            pointRowFilter.setObjectId(pointRow.getObjectId());
            List<PointRow> pointRows = getSessionFactory().getDaoFactory().getPointDao()
                    .getRows(pointRowFilter);
            return pointRows.stream()
                    .anyMatch(p -> !Objects.equals(p.getId(), pointRow.getId())
                            && (p.getCreated().before(pointRow.getCreated()) || p.getCreated().equals(pointRow.getCreated())));
        }
        return false;
    }

    /**
     * Copies one blob file through copyBlob and adds the returned size to the source processed
     * size; any Throwable is rethrown as a CommonException.
     */
    private void prepareCopyBlob(final Pair<File, BlobPrefix> pair,
            final S sourceSessionFactory,
            final S targetSessionFactory,
            final PointRow pointRow,
            final Row row) {
        final File file = pair.getLeft();
        // An absent, non-regular or unreadable file is swapped for a new temp file, and the
        // swapped pair goes through these same checks again.
        if (!file.exists() || !file.isFile() || !file.canRead()) {
            // missing blob file is replaced by an empty temp file with the same prefix
            final File imgBlobFile = FileUtils.createTempFile(pair.getRight().getPrefix(), null);
            Pair<File, BlobPrefix> fileBlobPrefixPair = Pair.of(imgBlobFile, pair.getRight());
            prepareCopyBlob(fileBlobPrefixPair, sourceSessionFactory, targetSessionFactory, pointRow, row);
            return;
        }
        try (final FileInputStream fis = org.apache.commons.io.FileUtils.openInputStream(file)) {
            sourceSessionFactory.getProcessedSize().addAndGet(copyBlob(pair, targetSessionFactory, fis, pointRow, row));
        } catch (final Throwable th) {
            throw CommonException.build(th);
        }
    }

    /**
     * A queue marker that carries two points to fold together; as an ObjectRow it fits in a
     * CopyHolder, and the consumer handles it itself instead of passing it to processRow.
     */
    @Getter
    static class MovePointsRow extends ObjectRow {
        private PointRow fromPointRow;
        private PointRow toPointRow;

        private MovePointsRow(final PointRow fromRow, final PointRow toRow) {
            this.fromPointRow = fromRow;
            this.toPointRow = toRow;
        }
    }

}
