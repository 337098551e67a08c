/*
 * Deletes recovery points of one backed-up object, or the whole object with its blob tables, as
 * chosen by director ids. voidHandle takes the ids from the fields or from the session and loads
 * the object's points oldest first. It then either drops everything, or removes the chosen points
 * one by one: each is first merged into the status-1 point that names it as parent, and the parent
 * links are then rebuilt with orderPoints. When the newest full point is chosen, the next
 * incremental's data is folded into it and the full point takes over that incremental's director
 * id and creation time. Subclasses supply the data transfer through the abstract move and may hook
 * the removal of a point that has no child.
 */
package com.company.core.handler;

import com.company.core.ApplicationContextProvider;
import com.company.core.BlobCleanup;
import com.company.core.OutsidePropertyProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.model.FileRow;
import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointAttributeRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.dao.model.data.AttributeDataType;
import com.company.core.dao.model.data.BackupStrategy;
import com.company.core.dao.model.data.BackupType;
import com.company.core.data.SessionFactory;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.data.Ordering;
import com.company.product.exception.CommonException;
import com.company.product.util.CommonUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public abstract class AbstractDeleteBackupV2Handler<T, S extends SessionFactory<?, ?>> extends VoidHandler<S> {

    /**
     * Director id of the object's backup. When empty at handle time, it is read from the session
     * and stored here.
     */
    private String directorBackupId;
    /**
     * Single recovery point to delete. When non-empty, it replaces the session's list of source
     * savepoint ids.
     */
    private String directorSavePointId;

    public AbstractDeleteBackupV2Handler(final String directorBackupId, final String directorSavePointId) {
        this.directorBackupId = directorBackupId;
        this.directorSavePointId = directorSavePointId;
    }

    /**
     * Overwrites both ids set by the constructor, including a backup id that an earlier handle
     * call filled in from the session.
     */
    public void init(S sessionFactory, final String directorBackupId, final String directorSavePointId) {
        super.init(sessionFactory);
        this.directorBackupId = directorBackupId;
        this.directorSavePointId = directorSavePointId;
    }

    @Override
    protected void voidHandle() {
        List<String> recoveryPointIds =  ProtobufUtil.getSourceSavepointIds(getSessionFactory());
        // An explicit savepoint id wins; otherwise every source savepoint id from the session is a
        // deletion candidate.
        if (StringUtils.notEmpty(directorSavePointId)) {
            recoveryPointIds = Collections.singletonList(directorSavePointId);
        }
        // Copied into an ArrayList because removeIf and remove are applied later, and
        // Collections.singletonList is immutable.
        recoveryPointIds = new ArrayList<>(recoveryPointIds);
        String repositoryPath = RepositoryUtil.getRepositoryPath(getSessionFactory());
        if (StringUtils.isEmpty(this.directorBackupId)) {
            this.directorBackupId = ProtobufUtil.getSourceBackupId(getSessionFactory());
        }
        ObjectRow objectFilter = new ObjectRow();
        objectFilter.setDirectorId(directorBackupId);
        final ObjectRow objectRow = getSessionFactory().getDaoFactory().getObjectDao().get(objectFilter);
        // An unknown backup id makes the whole call a silent no-op.
        if (Objects.isNull(objectRow)) {
            return;
        }
        getSessionFactory().info("Delete from \"{}\"", objectRow.getName());
        getSessionFactory().setName(objectRow.getName());

        PointRow pointFilter = new PointRow();
        pointFilter.setObjectId(objectRow.getId());
        // Points are ordered by creation time, ascending; orderPoints, getRemovePoints and
        // getIncremental all rely on this oldest-first order.
        List<PointRow> pointRows = getSessionFactory().getDaoFactory().getPointDao().getRows(pointFilter, DaoCriteria.newBuilder().setOrderColumns(RowUtils.buildColumns(pointFilter, PointRow.CREATED_INDEX)).setOrder(Ordering.ASC).build());
        //REMOVE ALL DATA
        if (pointRows.isEmpty()) {
            // An object with no points is deleted outright, since it has no point blob tables to
            // drop.
            getSessionFactory().getDaoFactory().getObjectDao().delete(objectRow, DaoCriteria.newBuilder().setFilterColumns(RowUtils.buildColumns(ObjectRow.class, ObjectRow.ID_INDEX)).build());
            return;
        }
        //update retention information
        boolean emptyRecoveryPoints = recoveryPointIds.isEmpty();
        // The emptiness flag is captured before filtering. An empty candidate list therefore means
        // delete everything, while a list that empties only after unknown ids are dropped reaches
        // the no-op return below. Example: candidates {a, b} against points {c, d} become {} and
        // nothing is removed.
        final List<String> existsPointDirectorIds = pointRows.stream().map(PointRow::getDirectorId)
                .collect(Collectors.toList());
        recoveryPointIds.removeIf(id -> !existsPointDirectorIds.contains(id)); //keep actual director ids
        // Whole-object removal happens when no candidates were given, or when the remaining
        // candidates number as many as the points. Each point's blob table is dropped before the
        // object row is deleted.
        if (emptyRecoveryPoints || pointRows.size() == recoveryPointIds.size()) {
            for (PointRow pointRow : pointRows) {
                getSessionFactory().getDaoFactory().getSystemDao().dropRecoveryPointBlobTable(objectRow, pointRow);
            }
            getSessionFactory().getDaoFactory().getObjectDao().delete(objectRow, DaoCriteria.newBuilder().setFilterColumns(RowUtils.buildColumns(ObjectRow.class, ObjectRow.ID_INDEX)).build());
            // V3 objects also get their blobs queued for cleanup
            if (SessionUtil.isV3(getSessionFactory(), objectRow)) {
                // Non-V3 objects skip blob cleanup when the whole object is removed.
                handleBlobs(objectRow, repositoryPath);
            }
            getSessionFactory().info("Removed all BO data");
            return;
        }
        if (recoveryPointIds.isEmpty()) {
            getSessionFactory().info("No RP to remove. All RPs have already been deleted and no longer exist...");
            return;
        }
        // Parent links are rebuilt first, which forces the first status-1 point to FULL. The
        // lookup below can therefore fail only when no point has status 1.
        orderPoints(pointRows);
        // The newest FULL point with status 1 is the base that may absorb an incremental.
        PointRow fullPointRow = pointRows.stream()
                .filter(point -> Objects.equals(point.getStatus(), 1))
                .filter(point -> Objects.equals(point.getType(), BackupType.FULL))
                .max(Comparator.comparing(PointRow::getCreated)).orElseThrow(() -> CommonException.build("Can't find full backup \"%s\"[%s] => \"%s\"", objectRow.getId(), objectRow.getType(), objectRow.getName()));
        boolean fullSelected = false;
        // For non-V3 objects, the full point counts as selected only when its blob table differs
        // from the FileRow default table. It is then taken out of the candidates so that
        // getRemovePoints keeps it, and its slot is refilled below.
        if (!SessionUtil.isV3(getSessionFactory(), objectRow) && recoveryPointIds.contains(fullPointRow.getDirectorId())) {
            String fullBlobTableName = getSessionFactory().getDaoFactory().getSystemDao().getBlobTableName(fullPointRow);
            if (!Objects.equals(new FileRow().getTableName(), fullBlobTableName)) {
                recoveryPointIds.remove(fullPointRow.getDirectorId());
                fullSelected = true;
            }
        }
        // The same treatment applies under optimized retention when the full point was not already
        // selected.
        if (!fullSelected && OutsidePropertyProvider.isUseOptimizedRetention(getSessionFactory()) && recoveryPointIds.contains(fullPointRow.getDirectorId())) {
            recoveryPointIds.remove(fullPointRow.getDirectorId());
            fullSelected = true;
        }

        // Mutates pointRows. Every point whose status is not 1, or whose director id is a
        // candidate, is merged into its child and dropped from the list.
        List<PointRow> pointForRemove = getRemovePoints(objectRow, pointRows, recoveryPointIds);
        if (fullSelected) {
            getSessionFactory().info("Full RP-\"{}\" selected for remove", fullPointRow.getId());
            // Takes the incremental that followed the last removed status-1 point, or the first
            // incremental when there is none, and removes it from pointRows.
            PointRow incrementalPointRow = getIncremental(pointRows, pointForRemove);
            getSessionFactory().info("Copy incremental \"{}\" to \"{}\"", incrementalPointRow.getId(), fullPointRow.getId());
            // The full row takes the incremental's director id and creation time in memory only.
            // The orderPoints call below writes the DIRECTOR_ID and CREATED columns, which
            // persists them.
            fullPointRow.setDirectorId(incrementalPointRow.getDirectorId());
            fullPointRow.setCreated(incrementalPointRow.getCreated());
            // Folds the incremental's data, size and counters into the full point. The emptied
            // incremental is then deleted along with the other removed points.
            removeOrCopy(objectRow, incrementalPointRow, fullPointRow);
            pointForRemove.add(incrementalPointRow);
        }
        // Rebuilds the chain of survivors, since the removals and the merged incremental left
        // stale parent links.
        orderPoints(pointRows);
        // On SaaS repositories, the first FULL survivor receives the version of the full point
        // found earlier.
        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(getSessionFactory())) {
            PointRow pointRow = pointRows.stream().filter(point -> Objects.equals(BackupType.FULL, point.getType())).findFirst().orElse(null);
            if (Objects.nonNull(pointRow)) {
                pointRow.setVersion(fullPointRow.getVersion());
                getSessionFactory().getDaoFactory().getPointDao().update(pointRow, DaoCriteria.newBuilder().setModifyColumns(RowUtils.buildColumns(PointRow.class, PointRow.VERSION_INDEX)).setFilterColumns(RowUtils.buildColumns(PointRow.class, PointRow.ID_INDEX)));
            }
        }
        for (PointRow pointRow : pointForRemove) {
            // The parent link is cleared and saved before the point's blob table, meta-info files
            // and row are deleted.
            pointRow.setParentId(null);
            getSessionFactory().getDaoFactory().getPointDao().update(pointRow, DaoCriteria.newBuilder().setModifyColumns(RowUtils.buildColumns(pointRow, PointRow.PARENT_ID_INDEX)).setFilterColumns(RowUtils.buildColumns(pointRow, PointRow.ID_INDEX)).build());
            this.getSessionFactory().getDaoFactory().getSystemDao().dropRecoveryPointBlobTable(objectRow, pointRow);
            this.getSessionFactory().getDaoFactory().getFileDao().delete(Collections.singletonList(pointRow), pointRow, BlobPrefix.POINT_META_INFO);
            this.getSessionFactory().getDaoFactory().getPointDao().delete(pointRow, DaoCriteria.newBuilder().setFilterColumns(RowUtils.buildColumns(pointRow, PointRow.ID_INDEX)).build());
        }
        // Runs the subclass move on the first FULL survivor with no target, then queues blob
        // cleanup. Throws if no FULL point survived.
        PointRow firstRecoveryPoint = pointRows.stream().filter(point -> Objects.equals(point.getType(), BackupType.FULL)).findFirst().orElseThrow(() -> CommonException.build("No RP with full backup type"));
        move(getSessionFactory(), objectRow, firstRecoveryPoint, null);
        handleBlobs(objectRow, repositoryPath);
    }

    /**
     * Stream repositories skip cleanup. Otherwise the object id and repository path are offered to
     * BlobCleanup, and a false result is logged as already queued.
     */
    private void handleBlobs(ObjectRow objectRow, String repositoryPath) {
        if (ApplicationContextProvider.getBean(RepositoryProvider.class).isStream(getSessionFactory())) {
            return;
        }
        if (ApplicationContextProvider.getBean(BlobCleanup.class).offer(objectRow.getId(), repositoryPath)) {
            getSessionFactory().info("Added to {} processing...", BlobCleanup.class.getSimpleName());
        } else {
            getSessionFactory().info("Already exists in {} processing...", BlobCleanup.class.getSimpleName());
        }
    }

    /**
     * Subclass transfer of one point's data. It is called with a null target at the end of
     * voidHandle and with a real target from removeOrCopy, so implementations must handle both
     * cases.
     */
    protected abstract void move(S sessionFactory, ObjectRow objectRow, PointRow fromPointRow, PointRow toPointRow);


    /**
     * Remembers the last status-1 point in pointForRemove. It then removes from pointRows and
     * returns the first status-1 INCREMENTAL whose parent is that point, or simply the first
     * status-1 INCREMENTAL when none was remembered. Example: removed [I1] with remaining [F, I2
     * (parent I1), I3] yields I2. Throws when nothing matches.
     */
    private PointRow getIncremental(final List<PointRow> pointRows, final List<PointRow> pointForRemove) {
        PointRow incrementalPointRow = null;
        for (PointRow pointRow : pointForRemove) {
            if (!Objects.equals(pointRow.getStatus(), 1)) {
                continue;
            }
            incrementalPointRow = pointRow;
        }
        for (Iterator<PointRow> iterator = pointRows.iterator(); iterator.hasNext(); ) {
            PointRow pointRow = iterator.next();
            if (!Objects.equals(pointRow.getStatus(), 1) || !Objects.equals(pointRow.getType(), BackupType.INCREMENTAL)) {
                continue;
            }
            if (!Objects.nonNull(incrementalPointRow) || Objects.equals(incrementalPointRow.getId(), pointRow.getParentId())) {
                iterator.remove();
                return pointRow;
            }
        }
        throw CommonException.build("Can't find incremental backup");
    }

    private List<PointRow> getRemovePoints(final ObjectRow objectRow, final List<PointRow> pointRows, final List<String> recoveryPointIds) {
        final List<PointRow> pointForRemove = new ArrayList<>();
        for (Iterator<PointRow> iterator = pointRows.iterator(); iterator.hasNext(); ) {
            PointRow pointRow = iterator.next();
            if (!Objects.equals(pointRow.getStatus(), 1) || recoveryPointIds.contains(pointRow.getDirectorId())) {
                // The merge target is the child found in the database by parent id, not a
                // neighbour in the list.
                move(objectRow, pointRow);
                pointForRemove.add(pointRow);
                iterator.remove();
            }
        }
        return pointForRemove;
    }

    /**
     * Finds the status-1 point of the same object whose parent is the source point. The result is
     * null when the source is the last point in its chain.
     */
    private void move(final ObjectRow objectRow, final PointRow fromPointRow) {
        PointRow pointFilter = new PointRow();
        pointFilter.setStatus(1);
        pointFilter.setObjectId(fromPointRow.getObjectId());
        pointFilter.setParentId(fromPointRow.getId());
        PointRow toPointRow = getSessionFactory().getDaoFactory().getPointDao().get(pointFilter);
        removeOrCopy(objectRow, fromPointRow, toPointRow);
    }

    private void removeOrCopy(final ObjectRow objectRow, final PointRow fromPointRow, final PointRow toPointRow) {
        // With no child, the source's blob table is dropped and the subclass hook runs; no size or
        // counter merge happens.
        if (Objects.isNull(toPointRow)) {
            getSessionFactory().getDaoFactory().getSystemDao().dropRecoveryPointBlobTable(objectRow, fromPointRow);
            getSessionFactory().info("Remove RP all data (it's last RP)");
            removeBlobsFromLastRecoveryPoint(objectRow, fromPointRow);
            return;
        }
        move(getSessionFactory(), objectRow, fromPointRow, toPointRow);
        // Under optimized retention, a FULL target first loses its own DELTA_LINK attributes. The
        // source's DELTA_LINK rows are then re-pointed to the target by their ids.
        if (Objects.equals(toPointRow.getType(), BackupType.FULL) && OutsidePropertyProvider.isUseOptimizedRetention(getSessionFactory())) {
            getSessionFactory().info("Move required point attributes");
            PointAttributeRow removeFilter = new PointAttributeRow();
            removeFilter.setCode(AttributeCode.DELTA_LINK);
            removeFilter.setPointId(toPointRow.getId());
            int deletedCount = getSessionFactory().getDaoFactory().getPointAttributeDao().delete(removeFilter);
            getSessionFactory().info("Removed {} from target RP", deletedCount);
            List<PointAttributeRow> pointAttributeRows = getSessionFactory().getDaoFactory().getPointAttributeDao().getAll(fromPointRow.getId());
            pointAttributeRows.removeIf(attributeRow -> !Objects.equals(AttributeCode.DELTA_LINK, attributeRow.getCode()));
            getSessionFactory().info("Received {} from source RP", pointAttributeRows.size());
            if (!pointAttributeRows.isEmpty()) {
                PointAttributeRow updateFilter = new PointAttributeRow();
                updateFilter.setPointId(toPointRow.getId());
                updateFilter.setColumnValue(PointAttributeRow.ID_INDEX, pointAttributeRows.stream().map(PointAttributeRow::getId).collect(Collectors.toList()));
                int updatedCount = getSessionFactory().getDaoFactory().getPointAttributeDao().update(updateFilter, DaoCriteria.newBuilder().setModifyColumns(RowUtils.buildColumns(updateFilter, PointAttributeRow.POINT_ID_INDEX)).setFilterColumns(RowUtils.buildColumns(updateFilter, PointAttributeRow.ID_INDEX)).build());
                getSessionFactory().info("Moved {} from source to target RP", updatedCount);
            }
        }
        // Null sizes count as zero. Example: target 100 with source null gives 100; target 100
        // with source 40 gives 140.
        long toPointRowSize = CommonUtils.valueOrDefault(toPointRow.getSize(), 0L);
        long fromPointRowSize = CommonUtils.valueOrDefault(fromPointRow.getSize(), 0L);

        toPointRow.setSize(toPointRowSize + fromPointRowSize);
        getSessionFactory().getDaoFactory().getPointDao().update(toPointRow, DaoCriteria.newBuilder().setModifyColumns(RowUtils.buildColumns(toPointRow, PointRow.SIZE_INDEX)).setFilterColumns(RowUtils.buildColumns(toPointRow, PointRow.ID_INDEX)).build());
        List<PointAttributeRow> fromAttributeRows = getSessionFactory().getDaoFactory().getPointAttributeDao().getAll(fromPointRow.getId());
        List<PointAttributeRow> toAttributeRows = getSessionFactory().getDaoFactory().getPointAttributeDao().getAll(toPointRow.getId());
        // DELTA_LINK rows are left out of both the summing and the update below.
        toAttributeRows.removeIf(attributeRow -> Objects.equals(AttributeCode.DELTA_LINK, attributeRow.getCode()));
        for (PointAttributeRow toAttributeRow : toAttributeRows) {
            PointAttributeRow fromAttributeRow = fromAttributeRows.stream().filter(attributeRow -> Objects.equals(toAttributeRow.getCode(), attributeRow.getCode())).findFirst().orElse(null);
            // Only LONG or INTEGER attributes that have a source row with the same code are
            // summed, using the first such row. Both values must parse as long, or a
            // NumberFormatException escapes. Example: "5" and "3" become "8".
            if (Objects.nonNull(fromAttributeRow) && (Objects.equals(toAttributeRow.getType(), AttributeDataType.LONG) || Objects.equals(toAttributeRow.getType(), AttributeDataType.INTEGER))) {
                toAttributeRow.setValue(String.valueOf(Long.parseLong(toAttributeRow.getValue()) + Long.parseLong(fromAttributeRow.getValue())));
            }
        }
        getSessionFactory().getDaoFactory().getPointAttributeDao().updateTotal(toAttributeRows, DaoCriteria.newBuilder().setModifyColumns(RowUtils.buildColumns(toPointRow, 2)).setFilterColumns(RowUtils.buildColumns(toPointRow, 0)).build());
    }

    /**
     * Empty hook, run only when a removed point has no child to merge into.
     */
    protected void removeBlobsFromLastRecoveryPoint(ObjectRow objectRow, PointRow fromPointRow) {
    }

    /**
     * Walks the points in list order and links each status-1 point to the previous status-1 point
     * since the last FULL. Example: [a FULL, b INCREMENTAL, c status 0, d INCREMENTAL] gives
     * parents a: none, b: a, c: none, d: b.
     */
    protected void orderPoints(final List<PointRow> pointRows) {
        String previousPointId = null;
        for (final PointRow pointRow : pointRows) {
            if (Objects.equals(pointRow.getStatus(), 1)) {

                // A FULL point restarts the chain.
                if (Objects.equals(pointRow.getType(), BackupType.FULL)) {
                    previousPointId = null;
                }

                // The first status-1 point after a restart is forced to FULL type and strategy,
                // even if it was stored as incremental.
                if (StringUtils.isEmpty(previousPointId)) {
                    pointRow.setStrategy(BackupStrategy.FULL);
                    pointRow.setType(BackupType.FULL);
                }
                pointRow.setParentId(previousPointId);
                previousPointId = pointRow.getId();
            } else {
                // Points whose status is not 1 never join the chain.
                pointRow.setParentId(null);
            }
            // Every point is written back, including director id and creation time, filtered by
            // both id and object id.
            getSessionFactory().getDaoFactory().getPointDao().update(pointRow, DaoCriteria.newBuilder().setModifyColumns(RowUtils.buildColumns(pointRow, PointRow.DIRECTOR_ID_INDEX, PointRow.PARENT_ID_INDEX, PointRow.STRATEGY_INDEX, PointRow.CREATED_INDEX, PointRow.TYPE_INDEX)).setFilterColumns(RowUtils.buildColumns(pointRow, PointRow.ID_INDEX, PointRow.OBJECT_ID_INDEX)).build());
        }
    }

}
