/*
 * Static helpers for the backup repository: they list stored backup objects and recovery points,
 * create and finalize objects and points during a backup, and run SQL scripts against the
 * per-session database. getRepositoryInfo reads object and point rows through the session's DAO
 * factory, starts a content builder from prepareRepositoryContent, and streams summaries back in
 * batches through the session's response listener. A backup run uses createObjectRow, then
 * findIncompletePointRow or newPointRow, and at the end finalizeBackup, which writes the point
 * status and size and adds the session's processed size to the object. The getRowList overloads
 * each add more parameters and then call the next one, ending in one query through the system DAO.
 * Many methods branch on whether RepositoryProvider reports the session as SaaS or stream.
 */
package com.company.core.util;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.dao.IncrementalBackupDao;
import com.company.core.dao.ObjectDao;
import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointAttributeRow;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.AttributeCode;
import com.company.core.dao.model.data.AttributeDataType;
import com.company.core.dao.model.data.BackupObjectType;
import com.company.core.dao.model.data.BackupStrategy;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.SessionFactory;
import com.company.core.data.Version;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.data.OperatingSystem;
import com.company.product.exception.CommonException;
import com.company.product.row.Row;
import com.company.product.util.CommonUtils;
import com.company.product.util.Constants;
import com.company.product.util.ConverterUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.FileUtils;
import com.company.product.util.RetryUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.SqlUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.SystemUtils;
import com.company.product.utils.OsUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.ByteString;
import com.nakivo.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocolExtender;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.val;
import org.joda.time.DateTime;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Holds only static methods and constants; the private constructor below stops anyone from
 * creating an instance.
 */
public final class RepositoryUtil {

    // Min version of build that produce V2 backups
    public static final String V2_MINIMAL_BUILD_VERSION = "10.0.0.44663";

    // Min version of build that produce V3 backups
    public static final String V3_MINIMAL_BUILD_VERSION = "10.1.0.45708";

    // Min version of build that supports R-P statistic
    public static final String RP_STAT_MINIMAL_BUILD_VERSION = "10.3.0.56235";

    /**
     * The plain user and group names are used on most hosts; the prefixed pair below is chosen
     * only when the local host is detected as a NAS, by getOwnerUserName and getOwnerGroupName.
     */
    private static final String BHSVC_USER = "bhsvc";
    private static final String BHSVC_GROUP = "bhsvc";
    private static final String U_BHSVC_USER = "u_bhsvc";
    private static final String G_BHSVC_GROUP = "g_bhsvc";

    private RepositoryUtil() {
    }

    /**
     * The source repository path wins; the target path is read only when the source path is empty.
     * The chosen path is then normalised by FileUtils.correctPath.
     */
    public static String getRepositoryPath(SessionFactory<?, ?> sessionFactory) {
        String path = ProtobufUtil.getSourceRepositoryPath(sessionFactory);
        if (StringUtils.isEmpty(path)) {
            path = ProtobufUtil.getTargetRepositoryPath(sessionFactory);
        }
        return FileUtils.correctPath(path);
    }

    /**
     * get list of backup points from a provided repository
     *
     * @param sessionFactory session instance
     * @param targetBackupId the optional backup object id in the repository
     * @return repository builder filled with collected data
     */
    public static PrimaryProtocol.Status.RepositoryContent.Builder getRepositoryInfo(SessionFactory<?, ?> sessionFactory,
            String targetBackupId) {
        // Looked up once per call and reused for every point's SaaS check inside the loop.
        val repositoryProvider = ApplicationContextProvider.getBean(RepositoryProvider.class);
        List<ObjectRow> objects = new ArrayList<>();
        List<PointRow> points = new ArrayList<>();

        // All object and point rows are loaded only for the list-repository command; other
        // commands start with empty lists and can gain at most the one target object below.
        if (Objects.equals(PrimaryProtocolExtender.Command.LIST_REPOSITORY, sessionFactory.getCommand())) {
            objects = sessionFactory.getDaoFactory().getObjectDao().getRows();
            points = sessionFactory.getDaoFactory().getPointDao().getRows();
        }

        // For a non-empty target id, the object must exist in the database, or the call fails with
        // BACKUP_OBJECT_MISSING.
        if (StringUtils.notEmpty(targetBackupId)) {
            // add requested backup object if missed (in particular cases)

            val objectFilter = new ObjectRow();
            objectFilter.setDirectorId(targetBackupId);

            val objectRow = sessionFactory.getDaoFactory().getObjectDao().get(objectFilter);
            if (Objects.isNull(objectRow)) {
                throw CommonException.newBuilder()
                        .setId(PrimaryProtocolExtender.ErrorCode.BACKUP_OBJECT_MISSING.getCode())
                        .build();
            }

            // The object and its points are appended only when the list does not already hold it,
            // so a list-repository run never reports the same object twice.
            if (objects.stream().noneMatch(n -> Objects.equals(n.getDirectorId(), targetBackupId))) {
                objects.add(objectRow);

                val pointFilter = new PointRow();
                pointFilter.setObjectId(objectRow.getId());
                points.addAll(sessionFactory.getDaoFactory().getPointDao().getRows(pointFilter));
            }
        }

        // remove points that doesn't have valid status
        points.removeIf(n -> !Objects.equals(1, n.getStatus()));

        // Progress total counts one unit per object plus one per remaining point; the loop adds
        // one processed unit for each point and one for each object, so both reach the same
        // number. For example, 3 objects with 10 valid points gives a total of 13.
        sessionFactory.getTotalSize().set(objects.size() + points.size());
        val ignoreMetadata = ProtobufUtil.getJavaBoolArg(sessionFactory, "ignoreMetadata");
        sessionFactory.info("Ignore metadata: {}", ignoreMetadata);

        // Per-type totals used only for the log lines after the loop: the sum of object blob sizes
        // and point sizes, plus object and point counts.
        val stats = new HashMap<BackupObjectType, ServiceStat>();

        val repository = prepareRepositoryContent(sessionFactory);
        for (val objectRow : objects) {
            val stat = stats.computeIfAbsent(objectRow.getType(),
                    n -> new ServiceStat());

            // Null blob and point sizes count as 0 so the totals never hit a null during unboxing.
            stat.totalSize.addAndGet(CommonUtils.valueOrDefault(objectRow.getBlobSize(), 0L));
            stat.totalBackupObjectCount.incrementAndGet();

            val backup = PrimaryProtocol.Status.RepositoryContent.BackupSummary.newBuilder()
                    .setType(getBackupObjectType(objectRow.getType()).getId())
                    .setId(objectRow.getDirectorId());

            // Points are matched to this object by object id. The whole point list is scanned
            // again for each object, so the cost grows with objects times points.
            val relatedPointRows = points.stream()
                    .filter(n -> Objects.equals(n.getObjectId(), objectRow.getId()))
                    .collect(Collectors.toList());

            stat.totalRecoveryPointCount.addAndGet(relatedPointRows.size());

            // Attributes are fetched once per object for all its points, not once per point.
            val pointAttributeMap = getPointAttributeMap(sessionFactory, relatedPointRows);
            for (val pointRow : relatedPointRows) {
                stat.totalSize.addAndGet(CommonUtils.valueOrDefault(pointRow.getSize(), 0L));
                val builderHint = BackupProtocol.ConfigHint.newBuilder()
                        .setPrincipalName(pointRow.getName())
                        .setName(objectRow.getName());

                // Metadata stored in the point row comes first; the metadata file is read only
                // when the row has none, metadata is not being ignored, and the repository is
                // SaaS.
                if (StringUtils.notEmpty(pointRow.getMetadata())) {
                    builderHint.setMetadata(ByteString.copyFromUtf8(pointRow.getMetadata()));
                } else if (!ignoreMetadata && repositoryProvider.isSaaS(sessionFactory)) {
                    val file = sessionFactory.getDaoFactory().getFileDao()
                            .getFile(pointRow, pointRow, BlobPrefix.POINT_META_INFO);

                    // A missing file or an empty or null read leaves the hint without metadata
                    // instead of failing.
                    if (file.exists()) {
                        final byte[] bytes = RetryUtils.retry(1, 1L,
                                () -> Files.readAllBytes(file.toPath()));
                        if (Objects.nonNull(bytes) && bytes.length > 0) {
                            builderHint.setMetadata(ByteString.copyFrom(bytes));
                        }
                    }
                }

                // Points with no attribute rows get an empty list. getPointStats may reset the
                // row's size to 0 for older points, so the footprint set next can read 0 even
                // though the size was already added to the totals above.
                val pointStats = getPointStats(pointRow,
                        CommonUtils.valueOrDefault(pointAttributeMap.get(pointRow.getId()),
                                Collections.emptyList()));

                // The state is built straight from the numeric point status; after the filter
                // above that is always 1.
                backup.addPoints(BackupProtocol.RecoveryPoint.newBuilder()
                        .setStatistics(ByteString.copyFrom(pointStats))
                        .setFootprint(CommonUtils.valueOrDefault(pointRow.getSize(), 0L))
                        .setState(BackupProtocol.RecoveryPoint.Quality.valueOf(pointRow.getStatus()))
                        .setTimestamp(DatetimeUtils.format(pointRow.getCreated()))
                        .setType(BackupProtocol.BackupType.SAAS)
                        .setId(pointRow.getDirectorId())
                        .setHint(builderHint));

                // One processed unit per point, matching the total set above.
                sessionFactory.getProcessedSize().incrementAndGet();
            }

            repository.addBackups(backup);

            sessionFactory.getProcessedSize().incrementAndGet();

            // send collected summaries in chunks of 100
            if (Objects.equals(100, repository.getBackupsCount())) {
                sessionFactory.getResponseListener().accept(
                        sessionFactory.progress().toBuilder()
                                .setRepository(repository)
                                .build());
                repository.clearBackups();
            }
        }

        for (val entry : stats.entrySet()) {
            val stat = entry.getValue();
            sessionFactory.info("{} - has {}BOs and {}RPs, total size {}", entry.getKey(),
                    stat.getTotalBackupObjectCount().get(), stat.getTotalRecoveryPointCount().get(),
                    ConverterUtils.formatExtendedSize(stat.getTotalSize().get()));
        }

        return repository;
    }

    /**
     * Returns point id mapped to that point's statistic attributes, fetched in one query. An empty
     * input returns an empty map without touching the database. Points with no matching attributes
     * are absent from the map, not mapped to an empty list.
     */
    public static Map<String, List<PointAttributeRow>> getPointAttributeMap(
            SessionFactory<?, ?> sessionFactory,
            List<PointRow> pointRows) {

        if (pointRows.isEmpty()) {
            return Collections.emptyMap();
        }

        final PointAttributeRow pointAttributeFilter = new PointAttributeRow();
        // Limits the query to attribute codes whose type is STAT, passed as a list of code ids.
        pointAttributeFilter.setColumnValue(
                "AttributeCode",
                Stream.of(AttributeCode.values())
                        .filter(n -> Objects.equals(n.getType(), AttributeCode.Type.STAT))
                        .map(AttributeCode::getId)
                        .collect(Collectors.toList()));
        // Limits the query to the given points by their ids.
        pointAttributeFilter.setColumnValue(PointAttributeRow.POINT_ID_INDEX,
                pointRows.stream().map(PointRow::getId).collect(Collectors.toList()));

        return sessionFactory.getDaoFactory().getPointAttributeDao()
                .getRows(pointAttributeFilter).stream()
                .collect(Collectors.groupingBy(PointAttributeRow::getPointId));
    }

    /**
     * Maps a stored backup object type to the protocol entry type; getProductType below maps the
     * same eight pairs the other way, so a new type has to be added to both switches. Any other
     * value throws unimplemented, and a null type throws from the switch itself.
     */
    public static JavaProtocolExtender.EntryType getBackupObjectType(BackupObjectType type) {
        switch (type) {
            case USER_MAILBOX:
                return JavaProtocolExtender.EntryType.USER_MAILBOX;
            case OTHER_MAILBOX:
                return JavaProtocolExtender.EntryType.OTHER_MAILBOX;
            case GROUP_MAILBOX:
                return JavaProtocolExtender.EntryType.GROUP_MAILBOX;
            case USER_ONE_DRIVE:
                return JavaProtocolExtender.EntryType.USER_ONE_DRIVE;
            case SHARE_POINT_GROUP_SITE:
                return JavaProtocolExtender.EntryType.SHARE_POINT_GROUP;
            case SHARE_POINT_PERSONAL_SITE:
                return JavaProtocolExtender.EntryType.SHARE_POINT_PERSONAL;
            case SHARE_POINT_NON_PERSONAL_SITE:
                return JavaProtocolExtender.EntryType.SHARE_POINT_NON_PERSONAL;
            case O365_TEAMS:
                return JavaProtocolExtender.EntryType.TEAMS;
            default:
                throw CommonException.unimplemented();
        }
    }

    /**
     * Serialises the point's statistic attributes as a JSON array of objects with id, name and
     * value, using the ObjectMapper bean. Points older than RP_STAT_MINIMAL_BUILD_VERSION give an
     * empty array and also have their size set to 0 on the passed row. Any failure, including a
     * version that cannot be parsed, is rethrown as a CommonException.
     */
    public static byte[] getPointStats(PointRow pointRow,
            List<PointAttributeRow> pointAttributeRows) {
        try {
            val stats = new ArrayList<Map<String, String>>();

            final Version version = Version.parse(pointRow.getVersion());
            if (version.compare(RP_STAT_MINIMAL_BUILD_VERSION) >= 0) {
                for (val pointAttributeRow : pointAttributeRows) {
                    // Attributes that belong to other points are skipped, so a list covering
                    // several points can be passed safely.
                    if (!Objects.equals(pointAttributeRow.getPointId(), pointRow.getId())) {
                        continue;
                    }

                    final Map<String, String> map = new HashMap<>();
                    map.put("id", String.valueOf(pointAttributeRow.getCode().getId()));
                    map.put("name", pointAttributeRow.getCode().name());
                    map.put("value", pointAttributeRow.getValue());

                    stats.add(map);
                }

                // Entries are sorted by each code's declared order, found again from the stored
                // name. With codes of order 2 and 1 the order-1 entry comes first, whatever order
                // the database returned.
                stats.sort(Comparator.comparingInt(map1 ->
                        AttributeCode.valueOf(map1.get("name")).getOrder()));
            } else {
                pointRow.setSize(0L);
            }

            return ApplicationContextProvider.getBean(ObjectMapper.class)
                    .writeValueAsBytes(stats);
        } catch (Throwable ex) {
            throw CommonException.build(ex);
        }
    }

    /**
     * Builds the repository content header from the provider's details, with the id taken from the
     * source repository or, if that is empty, from the target. Free space and capacity are logged
     * as they come from the provider.
     */
    public static PrimaryProtocol.Status.RepositoryContent.Builder prepareRepositoryContent(
            SessionFactory<?, ?> sessionFactory) {
        // set correct id for created by backup or recover repository if needed
        String id = ProtobufUtil.getSourceRepositoryId(sessionFactory);
        if (StringUtils.isEmpty(id)) {
            id = ProtobufUtil.getTargetRepositoryId(sessionFactory);
        }

        // initialize db
        sessionFactory.getDaoFactory().getObjectDao();

        // Replaces whatever id the provider's builder had with the session's repository id.
        val builder = ApplicationContextProvider.getBean(RepositoryProvider.class)
                .getDetails(sessionFactory)
                .setId(id);

        sessionFactory.info("Free space: {}, capacity: {}",
                ConverterUtils.formatSize(builder.getFree()),
                ConverterUtils.formatSize(builder.getCapacity()));

        return builder;
    }

    /**
     * Check whether the repository path is read only
     *
     * @param lockFile       tag file
     * @param sessionFactory session instance
     * @return true if repository path access is read only, false otherwise
     */
    public static boolean isReadOnly(final File lockFile, final SessionFactory<?, ?> sessionFactory) {
        // On Windows only the lock file's own write flag is checked; other systems check the POSIX
        // permissions of a directory higher up.
        if (SystemUtils.getOS() == OperatingSystem.WINDOWS) {
            return !lockFile.canWrite();
        }

        // The directory two levels above the lock file, for example /repo/a/lock gives /repo.
        val root = Paths.get(lockFile.getParentFile().getParent());
        try {
            final PosixFileAttributes attributes = Files
                    .getFileAttributeView(root, PosixFileAttributeView.class)
                    .readAttributes();

            Set<PosixFilePermission> permissions = Collections.emptySet();

            if (Objects.nonNull(attributes)) {
                permissions = attributes.permissions();
            }

            // When no POSIX attributes or permissions can be read, the result falls back to the
            // JVM's writable check on that directory.
            if (permissions.isEmpty()) {
                return !Files.isWritable(root);
            }

            sessionFactory.info("\"{}\" has {} permissions", root, permissions);

            // Read only means no write bit at all for owner, group or others; any one write bit
            // makes the repository count as writable.
            return !permissions.contains(PosixFilePermission.OWNER_WRITE) &&
                    !permissions.contains(PosixFilePermission.GROUP_WRITE) &&
                    !permissions.contains(PosixFilePermission.OTHERS_WRITE);
        } catch (final IOException ex) {
            throw CommonException.build(ex);
        }
    }

    /**
     * Derives the backup object type from the entry in the session command. A repository entry is
     * rejected as unsupported, and any unmapped entry throws unimplemented.
     */
    public static BackupObjectType getProductType(SessionFactory<?, ?> sessionFactory) {
        switch (ProtobufUtil.getEntry(sessionFactory)) {
            case USER_MAILBOX:
                return BackupObjectType.USER_MAILBOX;
            case OTHER_MAILBOX:
                return BackupObjectType.OTHER_MAILBOX;
            case GROUP_MAILBOX:
                return BackupObjectType.GROUP_MAILBOX;
            case SHARE_POINT_GROUP:
                return BackupObjectType.SHARE_POINT_GROUP_SITE;
            case SHARE_POINT_PERSONAL:
                return BackupObjectType.SHARE_POINT_PERSONAL_SITE;
            case SHARE_POINT_NON_PERSONAL:
                return BackupObjectType.SHARE_POINT_NON_PERSONAL_SITE;
            case USER_ONE_DRIVE:
                return BackupObjectType.USER_ONE_DRIVE;
            case TEAMS:
                return BackupObjectType.O365_TEAMS;
            case REPOSITORY:
                throw CommonException.unsupported("impossible to create backup for repository");
            default:
                throw CommonException.unimplemented();
        }
    }

    /**
     * Finds the object by the target backup id in the command, or creates it. Either way the row
     * gets the given display name and the type from getProductType, so a command whose entry is
     * unsupported fails here before any insert.
     */
    public static ObjectRow createObjectRow(SessionFactory<?, ?> sessionFactory,
            String displayName) {
        final ObjectDao objectDao = sessionFactory.getDaoFactory().getObjectDao();

        // get director backup object id sent by command
        val directorBackupId = ProtobufUtil.getTargetBackupId(sessionFactory);

        // try to load object from db
        val objectFilter = new ObjectRow();
        objectFilter.setDirectorId(directorBackupId);

        ObjectRow objectRow = objectDao.get(objectFilter);

        // A new object starts with a blob size of 0 so that finalizeBackup can add to it; its id
        // is generated before the insert.
        if (Objects.isNull(objectRow)) {
            // new backup object to save
            objectRow = new ObjectRow();
            objectRow.setName(displayName);
            objectRow.setBlobSize(0L);
            objectRow.setDirectorId(directorBackupId);
            objectRow.setCreated(DatetimeUtils.now());
            objectRow.setType(getProductType(sessionFactory));

            objectRow.generateId(sessionFactory);

            objectDao.save(objectRow);
        } else {
            objectRow.setName(displayName);
            objectRow.setModified(DatetimeUtils.now());
            objectRow.setType(getProductType(sessionFactory));

            // An existing object has only its modified time, name and type written, filtered by
            // its id; the blob size and created time stay untouched.
            objectDao.update(objectRow, DaoCriteria.newBuilder()
                    .setModifyColumns(RowUtils.buildColumns(objectRow, ObjectRow.MODIFIED_INDEX, ObjectRow.NAME_INDEX, ObjectRow.TYPE_INDEX))
                    .setFilterColumns(RowUtils.buildColumns(objectRow, ObjectRow.ID_INDEX)));
        }

        sessionFactory.info("Director backup object id: \"{}\"", objectRow.getDirectorId());

        // update result
        sessionFactory.getStatus().setRepository(PrimaryProtocol.Status.RepositoryContent.newBuilder()
                .addBackups(PrimaryProtocol.Status.RepositoryContent.BackupSummary.newBuilder()
                        .setId(objectRow.getDirectorId())));

        return objectRow;
    }

    /**
     * find first incomplete savepoint if it exists. this savepoint used to continue
     * the backup. if it's not exists, search the savepoint associated with requested
     * savepoint id. this record can be used as a parent point for new in different case
     *
     * @param sessionFactory session instance
     * @param objectRow      the related object row
     * @return the incomplete or associated point row by parent id, null otherwise
     */
    public static PointRow findIncompletePointRow(SessionFactory<?, ?> sessionFactory,
            ObjectRow objectRow) {
        // find incomplete savepoint if it exists
        val pointFilter = new PointRow();
        // Looks first for this object's point with status 3. If none is found, it falls back to
        // the point whose id equals the target savepoint id from the command, which may also be
        // missing and yield null.
        pointFilter.setObjectId(objectRow.getId());
        pointFilter.setStatus(3);

        PointRow pointRow = sessionFactory.getDaoFactory().getPointDao().get(pointFilter);
        if (Objects.isNull(pointRow)) {
            // find associated point by parent id
            val savepoint = ProtobufUtil.getTargetSavepoint(sessionFactory);
            pointRow = sessionFactory.getDaoFactory().getPointDao().get(savepoint.getId());
        }

        return pointRow;
    }

    /**
     * Builds, names and saves a new point for the given object; the savepoint id from the command
     * becomes its director id. The returned row has status 3 and is already stored with its blob
     * table created.
     */
    public static PointRow newPointRow(SessionFactory<?, ?> sessionFactory,
            ObjectRow objectRow,
            String displayName) {
        // source point instance
        val savepoint = ProtobufUtil.getTargetSavepoint(sessionFactory);

        // new point to save
        PointRow pointRow = new PointRow();
        pointRow.generateId(sessionFactory);
        pointRow.setStatus(3);
        // The current build version is the default; it is replaced with V2_MINIMAL_BUILD_VERSION
        // when the session is not treated as V3.
        pointRow.setVersion(Constants.IMPLEMENTATION_VERSION);

        // mark point as v2 backup
        if (!SessionUtil.isV3(sessionFactory, (PointRow) null)) {
            pointRow.setVersion(V2_MINIMAL_BUILD_VERSION);
        }

        pointRow.setObjectId(objectRow.getId());
        pointRow.setName(displayName);
        pointRow.setDirectorId(savepoint.getId());

        sessionFactory.info("Director savepoint id: \"{}\"", pointRow.getDirectorId());

        pointRow.setCreated(DatetimeUtils.now());
        // A non-empty savepoint timestamp from the command overrides the current time. It is
        // parsed by Joda's DateTime.parse, so an unparsable value throws here.
        if (StringUtils.notEmpty(savepoint.getTimestamp())) {
            pointRow.setCreated(new Timestamp(DateTime.parse(savepoint.getTimestamp()).getMillis()));
        }

        // full by default
        pointRow.setStrategy(BackupStrategy.FULL);
        pointRow.setType(BackupType.FULL);
        pointRow.setSize(0L);

        PointRow lastPointRow = sessionFactory.getDaoFactory().getPointDao()
                .getLastPoint(objectRow.getId());

        // Always-full and active backups drop the last point, so they stay full with no parent
        // unless the correction below supplies a point.
        if (BackupUtil.isAlwaysFullType(sessionFactory) || BackupUtil.isActiveType(sessionFactory)) {
            // always full type/active backup needs to be with last point row = null
            lastPointRow = null;
        }

        // correct last point to be incremental one
        lastPointRow = sessionFactory.getCorrectedLastPointRow(lastPointRow);

        // Only a non-null point after correction turns the new point into an incremental delta
        // with that point as parent; otherwise it stays full.
        if (Objects.nonNull(lastPointRow)) {
            pointRow.setParentId(lastPointRow.getId());
            pointRow.setStrategy(BackupStrategy.DELTA);
            pointRow.setType(BackupType.INCREMENTAL);
        }

        String backupType = pointRow.getType().name();
        // The synthetic label goes only into the activity details and the log; the stored point
        // type stays FULL or INCREMENTAL.
        if (BackupUtil.isSyntheticType(sessionFactory)) {
            backupType = "SYNTHETIC";
        }
        sessionFactory.addActivityDetails("backup_type", backupType);

        sessionFactory.info("Backup type: \"{}\"", backupType);

        // create blob table for the point
        while (!sessionFactory.getDaoFactory().getSystemDao()
                .createRecoveryPointBlobTable(objectRow, pointRow)) {

            // generate new point row id if table with given name has exists
            pointRow.generateId(sessionFactory);
        }

        if (ApplicationContextProvider.getBean(RepositoryProvider.class)
                .isSaaS(sessionFactory)) {

            // metadata store
            ByteString metadata = ProtobufUtil.getTargetPointMetadata(sessionFactory);
            // For SaaS, target point metadata is preferred, then source metadata, and "{}" is
            // stored when both are empty, so the row never holds empty metadata.
            if (metadata.isEmpty()) {
                metadata = ProtobufUtil.getSourcePointMetadata(sessionFactory);
            }

            pointRow.setMetadata(metadata.isEmpty() ? "{}" : metadata.toStringUtf8());
        }

        // insert point into db
        sessionFactory.getDaoFactory().getPointDao().save(pointRow);

        return pointRow;
    }

    /**
     * Only logs the error and sets the in-memory status to 2; nothing is written until
     * finalizeBackup stores the status and size.
     */
    public static void setPointRowCorruptedStatus(SessionFactory<?, ?> sessionFactory,
            PointRow pointRow,
            Throwable throwable) {
        sessionFactory.error("Backup failed", throwable);
        pointRow.setStatus(2);
    }

    public static void finalizeBackup(SessionFactory<?, ?> sessionFactory, PointRow pointRow) {
        // Writes only the status and size of the point, filtered by its id, so other changes made
        // to the row in memory are not stored.
        sessionFactory.getDaoFactory().getPointDao().update(pointRow, DaoCriteria.newBuilder()
                .setFilterColumns(RowUtils.buildColumns(pointRow, PointRow.ID_INDEX))
                .setModifyColumns(
                        RowUtils.buildColumns(pointRow, PointRow.STATUS_INDEX, PointRow.SIZE_INDEX)));

        // nothing to update if the backup object doesn't exist
        val objectRow = sessionFactory.getDaoFactory().getObjectDao()
                .get(pointRow.getObjectId());

        if (Objects.isNull(objectRow)) {
            return;
        }

        // A null blob size counts as 0 before the addition below.
        if (Objects.isNull(objectRow.getBlobSize())) {
            objectRow.setBlobSize(0L);
        }

        // Adds this session's processed size to the object's blob size, for example 500 plus 200
        // gives 700. Calling this twice for one session adds the same amount twice.
        objectRow.setBlobSize(objectRow.getBlobSize() + sessionFactory.getProcessedSize().get());
        sessionFactory.getDaoFactory().getObjectDao().update(objectRow, DaoCriteria.newBuilder()
                .setFilterColumns(RowUtils.buildColumns(objectRow, ObjectRow.ID_INDEX))
                .setModifyColumns(RowUtils.buildColumns(objectRow, ObjectRow.BLOB_SIZE_INDEX)));
    }

    /**
     * Runs a SQL script that copies rows for the given points into a table, binding the entity
     * row's columns, the list of point ids under the given name, and any extra external id
     * parameters. Returns the affected row count from the update. The data source of the template
     * must be a RepositoryProvider, or the cast throws.
     */
    public static int copyLastSavepointIntoTemp(SessionFactory<?, ?> sessionFactory,
            NamedParameterJdbcTemplate namedParameterJdbcTemplate,
            String scriptPath, String scriptName,
            String pointIdsParamName,
            List<PointRow> pointRows, Row entityRow,
            Map<String, String> masterExternalIds) {

        MapSqlParameterSource params = RowUtils.mapSqlParameters(entityRow);

        params.addValue(pointIdsParamName,
                pointRows.stream().map(PointRow::getId).collect(Collectors.toList()));

        if (Objects.nonNull(masterExternalIds)) {
            masterExternalIds.forEach(params::addValue);
        }

        String query = SqlUtils.loadScript(scriptPath, scriptName);
        val isStream = ((RepositoryProvider) namedParameterJdbcTemplate.getJdbcTemplate().getDataSource())
                .isStream(sessionFactory);
        if (isStream) {
            // Avoid using temporary tables for stream repositories
            query = query.replace(" TEMPORARY ", " ");
        }

        return namedParameterJdbcTemplate.update(query, params);
    }

    /**
     * Reads rows from a script with the external ids bound as one list parameter; each result is
     * mapped using the empty row as a template. An empty id list returns an empty list without
     * running the query.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Row> List<T> getTempLastSavepoint(
            NamedParameterJdbcTemplate namedParameterJdbcTemplate, String scriptPath, String scriptName,
            String paramNameExternalIds, List<String> externalIds, T emptyRow) {

        if (externalIds.isEmpty()) {
            return Collections.emptyList();
        }

        final MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue(paramNameExternalIds, externalIds);

        return namedParameterJdbcTemplate.query(SqlUtils.loadScript(scriptPath, scriptName),
                params, RowUtils.createMapper(emptyRow));
    }

    /**
     * Runs a delete script with the ids bound as one list; an empty list returns 0 without
     * touching the database.
     */
    public static int deleteTempLastSavepoint(NamedParameterJdbcTemplate namedParameterJdbcTemplate,
             String scriptPath, String scriptName,
             String paramNameIds, List<String> externalIds) {

        if (externalIds.isEmpty()) {
            return 0;
        }

        final MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue(paramNameIds, externalIds);

        return namedParameterJdbcTemplate.update(SqlUtils.loadScript(scriptPath, scriptName), params);
    }


    /**
     * Runs the script with only the DELETE status id bound under the given parameter name, and
     * returns the affected row count.
     */
    public static int markDeleted(NamedParameterJdbcTemplate namedParameterJdbcTemplate,
            String scriptPath, String scriptName,
            String paramNameStatus) {

        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue(paramNameStatus, Status.DELETE.getId());

        return namedParameterJdbcTemplate.update(SqlUtils.loadScript(scriptPath, scriptName), params);
    }

    public static <T extends Row> List<T> getRowList(SessionFactory<?, ?> sessionFactory,
            String scriptPath, String scriptName,
            String paramNamePointId, PointRow pointRow,
            String paramNameFilterId1, String filterId1,
            String paramNameFilterId2, String filterId2,
            DaoCriteria criteria, T entityRow) {

        // Both filters go into one map, and the map-based overload later drops any entry whose
        // name or value is null, so either filter may be left out.
        final Map<String, String> paramData = new HashMap<>();

        paramData.put(paramNameFilterId1, filterId1);
        paramData.put(paramNameFilterId2, filterId2);

        return getRowList(sessionFactory, scriptPath, scriptName, paramNamePointId, pointRow,
                paramData, criteria, entityRow);
    }

    public static <T extends Row> List<T> getRowList(SessionFactory<?, ?> sessionFactory,
            String scriptPath, String scriptName,
            String paramNamePointId, PointRow pointRow,
            String paramNameFilterId, String filterId,
            DaoCriteria criteria, T entityRow) {

        // A single filter is passed on only when both its name and value are non-null; otherwise
        // no filter map is passed at all.
        return getRowList(sessionFactory, scriptPath, scriptName, paramNamePointId, pointRow,
                Objects.nonNull(paramNameFilterId) && Objects.nonNull(filterId)
                        ? Collections.singletonMap(paramNameFilterId, filterId) : null,
                criteria, entityRow);
    }

    public static <T extends Row> List<T> getRowList(SessionFactory<?, ?> sessionFactory,
            String scriptPath, String scriptName,
            String paramNamePointId, PointRow pointRow,
            Map<String, String> paramData, DaoCriteria criteria, T entityRow) {

        // The parameters are built fresh here, and null names or values are left out instead of
        // being bound as SQL nulls.
        final MapSqlParameterSource params = new MapSqlParameterSource();

        if (Objects.nonNull(paramData)) {
            paramData.entrySet()
                    .stream()
                    .filter(e -> Objects.nonNull(e.getKey()) && Objects.nonNull(e.getValue()))
                    .forEach(e -> params.addValue(e.getKey(), e.getValue()));
        }

        return getRowList(sessionFactory, scriptPath, scriptName, params, paramNamePointId,
                pointRow, criteria, entityRow);
    }

    /**
     * The final overload: binds the point's PointId under the given name, and every parent id of
     * the point under the same name plus "s", for example PointId and PointIds. It then adds
     * paging from the criteria and runs the script through the system DAO.
     */
    public static <T extends Row> List<T> getRowList(SessionFactory<?, ?> sessionFactory,
            String scriptPath, String scriptName, MapSqlParameterSource params,
            String paramNamePointId, PointRow pointRow, DaoCriteria criteria, T entityRow) {

        params.addValue(paramNamePointId, pointRow.getColumnValue("PointId"));
        params.addValue(paramNamePointId + "s",
                sessionFactory.getDaoFactory().getPointDao().getAllParentIds(pointRow.getId()));

        // Without criteria, Offset and Limit are not bound at all; with criteria they are always
        // bound as BIGINT, and may be null on repositories that are not stream.
        if (Objects.nonNull(criteria)) {
            Long offset = criteria.getOffset();
            Long limit = criteria.getLimit();

            val isStream = ApplicationContextProvider.getBean(RepositoryProvider.class)
                    .isStream(sessionFactory);
            // On stream repositories a missing offset becomes 0 and a missing limit becomes
            // Long.MAX_VALUE, so the script always gets numbers.
            if (isStream) {
                // stream repositories need explicit Offset and Limit values
                if (Objects.isNull(offset)) {
                    offset = 0L;
                }

                if (Objects.isNull(limit)) {
                    limit = Long.MAX_VALUE;
                }
            }

            params.addValue("Offset", offset, Types.BIGINT);
            params.addValue("Limit", limit, Types.BIGINT);
        }

        return sessionFactory.getDaoFactory().getSystemDao()
                .query(SqlUtils.loadScript(scriptPath, scriptName), params, RowUtils.createMapper(entityRow));
    }

    public static <T extends Row> List<T> getRowList(SessionFactory<?, ?> sessionFactory,
            String scriptPath, String scriptName,
            String paramNamePointId, PointRow pointRow,
            DaoCriteria criteria, T entityRow) {

        return getRowList(sessionFactory, scriptPath, scriptName, paramNamePointId, pointRow, null,
                null, criteria, entityRow);
    }

    /**
     * Runs an update script with the source and destination point ids and a fixed Limit of 1000,
     * and returns the affected row count from that run.
     */
    public static int move(SessionFactory<?, ?> sessionFactory, String scriptPath,
            String scriptName, String paramNameFromPointId, String paramNameToPointId,
            String fromPointId, String toPointId) {

        val params = new MapSqlParameterSource();
        params.addValue(paramNameFromPointId, fromPointId);
        params.addValue(paramNameToPointId, toPointId);
        params.addValue("Limit", 1000);

        return sessionFactory.getDaoFactory().getSystemDao()
                .update(SqlUtils.loadScript(scriptPath, scriptName), params);
    }

    public static void preparePreviousBackups(SessionFactory<?, ?> sessionFactory,
            PointRow pointRow, Row entityRow,
            IncrementalBackupDao<?> incrementalBackupDao,
            Map<String, String> masterExternalIds) {

        // Only incremental points need the previous backups; for any other type this method does
        // nothing.
        if (pointRow.getType() == BackupType.INCREMENTAL) {
            sessionFactory.info("Prepare previous backups for getting delta!");

            val parents = sessionFactory.getDaoFactory().getPointDao()
                    .getAllParent(pointRow.getId());

            // A random id that matches no stored point keeps the id list non-empty, so a list
            // parameter in the script still binds and the copy simply finds nothing.
            if (parents.isEmpty()) {
                // if point doesn't have parents, create a fake parent so that
                // the SQL queries get a non-empty id list
                final PointRow fakePointRow = new PointRow();
                fakePointRow.setId(StringUtils.uuid());
                parents.add(fakePointRow);
            }

            // drop the temp table left from a previous run
            sessionFactory.getDaoFactory().getSystemDao()
                    .execute("DROP TABLE IF EXISTS \""
                            + "_" + incrementalBackupDao.getEmptyRow().getTableName()
                            + "\";");

            final int count = incrementalBackupDao.copyLastSavepointIntoTemp(sessionFactory, parents,
                    entityRow, masterExternalIds);

            sessionFactory.info("Prepared {} items!", count);
        }
    }

    /**
     * Same as the full overload, with no entity row and no extra external id parameters.
     */
    public static void preparePreviousBackups(SessionFactory<?, ?> sessionFactory,
            PointRow pointRow, IncrementalBackupDao<?> incrementalBackupDao) {
        preparePreviousBackups(sessionFactory, pointRow, null, incrementalBackupDao, null);
    }

    /**
     * Uses the source savepoint from the command when its id is non-empty, otherwise the target
     * savepoint, and loads that point by id; the result may be null.
     */
    public static PointRow getSourceSavepoint(SessionFactory<?, ?> sessionFactory) {
        // source point instance
        BackupProtocol.RecoveryPoint savepoint = ProtobufUtil.getSourceSavepoint(sessionFactory);

        final String directorSavepointId = savepoint.getId();
        if (StringUtils.isEmpty(directorSavepointId)) {
            savepoint = ProtobufUtil.getTargetSavepoint(sessionFactory);
        }

        return sessionFactory.getDaoFactory().getPointDao().get(savepoint.getId());
    }

    /**
     * Joins the repository path, two fixed folder names, the point's object id and the path built
     * from the file id by FileUtils.getPath with 2, all with forward slashes.
     */
    public static String getDiskPath(SessionFactory<?, ?> sessionFactory, PointRow pointRow,
            String fileId) {
        return String.join("/", getRepositoryPath(sessionFactory),
                "NakivoBackup", "nbr_blob", pointRow.getObjectId(),
                FileUtils.getPath(fileId, 2));
    }

    /**
     * NAS hosts get the prefixed group name, every other host the plain one.
     */
    public static String getOwnerGroupName() {
        if (OsUtils.LOCAL_HOST_TYPE.isNas(OsUtils.detectLocalHostType())) {
            return G_BHSVC_GROUP;
        }

        return BHSVC_GROUP;
    }

    /**
     * NAS hosts get the prefixed user name, every other host the plain one.
     */
    public static String getOwnerUserName() {
        if (OsUtils.LOCAL_HOST_TYPE.isNas(OsUtils.detectLocalHostType())) {
            return U_BHSVC_USER;
        }

        return BHSVC_USER;
    }

    /**
     * Builds a LONG attribute for the point with the count stored as a decimal string, for example
     * 42 becomes "42". The row gets a new id but is not saved here.
     */
    public static PointAttributeRow createLongPointAttribute(SessionFactory<?, ?> sessionFactory,
            PointRow pointRow, AttributeCode code,
            long count) {
        PointAttributeRow row = new PointAttributeRow();
        row.generateId(sessionFactory);

        row.setType(AttributeDataType.LONG);
        row.setValue(String.valueOf(count));
        row.setPointId(pointRow.getId());
        row.setCode(code);

        return row;
    }

    /**
     * Builds a STRING attribute for the point with the value stored as given; the row gets a new
     * id but is not saved here.
     */
    public static PointAttributeRow createStringPointAttribute(SessionFactory<?, ?> sessionFactory,
            PointRow pointRow, AttributeCode code, String value) {
        final PointAttributeRow row = new PointAttributeRow();
        row.generateId(sessionFactory);
        row.setType(AttributeDataType.STRING);

        row.setPointId(pointRow.getId());
        row.setValue(value);
        row.setCode(code);

        return row;
    }

    /**
     * A missing path logs a message and returns 0, which callers cannot tell apart from a full
     * disk.
     */
    public static long getFreeSpace(String path, SessionFactory<?, ?> sessionFactory) {
        final File file = new File(path);
        if (file.exists()) {
            return file.getFreeSpace();
        } else {
            sessionFactory.info("getFreeSpace(): File path is not exist: {}", path);
        }

        return 0L;
    }

    /**
     * Like getFreeSpace, but returns space usable by this JVM; a missing path also gives 0.
     */
    public static long getUsableSpace(String path, SessionFactory<?, ?> sessionFactory) {
        final File file = new File(path);
        if (file.exists()) {
            return file.getUsableSpace();
        } else {
            sessionFactory.info("getUsableSpace(): File path is not exist: {}", path);
        }

        return 0L;
    }

    /**
     * SaaS repositories skip this. Otherwise each row is turned into its blob file name and the
     * whole list is prepared for the point under the given prefix.
     */
    public static void prepareBlobsForRows(SessionFactory<?, ?> sessionFactory,
            List<? extends Row> rows, PointRow pointRow, BlobPrefix blobPrefix) {
        if (ApplicationContextProvider.getBean(RepositoryProvider.class)
                .isSaaS(sessionFactory)) {
            return;
        }

        final List<String> rowIds = rows.stream()
                .map(row -> sessionFactory.getDaoFactory().getFileDao().getBlobFileName(row))
                .collect(Collectors.toList());

        sessionFactory.getDaoFactory().getFileDao().prepareFiles(rowIds, pointRow, blobPrefix);
    }

    /**
     * Runs only outside SaaS and only for the recover command. It deletes each row's blob file
     * under the stream blob path and the corrected prefix, and skips files that do not exist.
     */
    public static void deletedPreparedBlobs(SessionFactory<?, ?> sessionFactory,
            List<? extends Row> rows, BlobPrefix blobPrefix) {
        if (ApplicationContextProvider.getBean(RepositoryProvider.class)
                .isSaaS(sessionFactory)) {
            return;
        }

        if (!Objects.equals(sessionFactory.getCommand(), PrimaryProtocolExtender.Command.RECOVER)) {
            // only for recovery workflow
            return;
        }

        val streamBlobPath = SaaS2StreamUtils.getBlobPath(sessionFactory);
        val prefix = StringUtils.getCorrectedBlobPrefix(blobPrefix.getPrefix());

        for (val row : rows) {
            final File file = new File(String.join("/", streamBlobPath, prefix,
                    sessionFactory.getDaoFactory().getFileDao().getBlobFileName(row)));
            if (file.exists()) {
                file.delete();
            }

        }
    }

    /**
     * Per-type counters for getRepositoryInfo; Lombok's getters are what the summary log lines
     * read.
     */
    @Getter
    static class ServiceStat {

        private final AtomicLong totalSize = new AtomicLong(0);

        private final AtomicLong totalBackupObjectCount = new AtomicLong(0);

        private final AtomicLong totalRecoveryPointCount = new AtomicLong(0);
    }
}
