/*
 * Runs a background cleaner that deletes blob files with no matching database metadata and then
 * stores each object's remaining blob size. After construction, init starts a daemon thread on
 * run. That thread first removes stale temporary files, then loops taking (objectId,
 * repositoryPath) holders from a bounded queue, which offer and checkBackupObjects fill. For each
 * holder it loads the object row; with no row it removes the object's whole blob folder. Otherwise
 * it walks the folder recursively and asks a handler, registered by file name or name prefix,
 * whether each file is still referenced, deleting unreferenced files and emptied folders.
 * Statistic counters are shared fields reset per holder, and lock/unlock mark keys that handlers
 * leave alone.
 */
package com.company.core;

import com.company.core.dao.AbstractDao;
import com.company.core.dao.Dao;
import com.company.core.dao.model.ObjectRow;
import com.company.core.util.LoggerUtils;
import com.company.product.api.transporter.ActivityService;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.exception.CommonException;
import com.company.product.row.Row;
import com.company.product.util.ArrayUtils;
import com.company.product.util.CommonUtils;
import com.company.product.util.Constants;
import com.company.product.util.ConverterUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.FileUtils;
import com.company.product.util.QueueUtils;
import com.company.product.util.ReflectionUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.ThrowableUtils;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.postgresql.core.SqlCommandType;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class BlobCleanup implements Runnable {

    @Autowired
    private ActivityService activityService;

    private final Logger logger = LoggerUtils.initLogger("blob_cleanup",
            ApplicationContextProvider.getDefaultLogger().isDebugEnabled());
    /**
     * Keyed by exact file name or by name prefix; each function gets the repository path and a
     * pair of object id and path id, and returns true to keep the file.
     */
    private final ConcurrentMap<String, BiFunction<String, Pair<String, String>, Boolean>> cleanupHandlers
            = new ConcurrentHashMap<>();

    private final BlockingQueue<Holder> holderQueue = new LinkedBlockingQueue<>(10_000);
    /**
     * Keys are the repository path concatenated directly with the object id, which is how the
     * handlers in registerHandler look them up.
     */
    private final Set<String> lockObjects = Collections.synchronizedSet(new HashSet<>());

    /**
     * These counters describe only the holder currently being processed; fsTime also covers
     * database lookups, because those run inside scan.
     */
    private final AtomicLong dbTime = new AtomicLong(0);
    private final AtomicLong fsTime = new AtomicLong(0);
    private final AtomicLong discoveredFiles = new AtomicLong(0);
    private final AtomicLong removedFiles = new AtomicLong(0);
    private final AtomicLong discoveredFolders = new AtomicLong(0);
    private final AtomicLong removedFolders = new AtomicLong(0);

    private final AtomicLong totalSize = new AtomicLong(0);
    private final AtomicLong cleanupSize = new AtomicLong(0);

    /**
     * True while the worker finds no queued work; run exposes it to the activity service through a
     * supplier.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);

    public void lock(String id) {
        lockObjects.add(id);
        logger.debug("Locked BOs: {}", lockObjects);
    }

    public void unlock(String id) {
        lockObjects.remove(id);
        logger.debug("Locked BOs: {}", lockObjects);
    }

    @PostConstruct
    private void init() {
        var thread = new Thread(
                new ThreadGroup("simple-thread"),
                this,
                BlobCleanup.class.getSimpleName());
        // A daemon thread, so the endless polling loop does not keep the JVM alive at shutdown.
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        activityService.addActivity(finished::get);

        try {
            // Remove temp data files
            final var timeMillis = DatetimeUtils.nowMillis() - Constants.MILLIS_IN_MINUTE;
            // The temporary file is created only to locate the temp directory; the filter keeps
            // just .tmp files with a known prefix that were modified over a minute ago, so
            // recently written files survive.
            File tempFile = FileUtils.createTempFile("nbr-", null);
            File[] files = tempFile.getParentFile().listFiles(
                    file -> file.isFile()
                            && file.getName().endsWith(".tmp")
                            && isNameStartsWith(file.getName())
                            && file.lastModified() < timeMillis);
            // listFiles returns null on an I/O error or when the parent is not a directory.
            if (Objects.isNull(files)) {
                files = ArrayUtils.empty(new File[0]);
            }
            ApplicationContextProvider.getDefaultLogger().info("Found {} temp files, try to remove them...", files.length);
            for (File file : files) {
                // Each deletion fails silently on its own, so one locked file does not stop the
                // rest.
                ThrowableUtils.silentlyContinue(() -> FileUtils.delete(file), null);
            }
        } catch (Exception ex) {
            // Any failure in the startup sweep is ignored so the worker still reaches its main
            // loop.
            CommonException.ignore(ex);
        }

        for (;;) {
            Holder holder = QueueUtils.longPoll(holderQueue);
            if (Objects.isNull(holder)) {
                if (!finished.get()) {
                    logger.debug("Waiting data for a process...");
                }

                // The debug line is written only on the transition from busy to idle, not on every
                // empty poll.
                finished.set(true);
                continue;
            } else {
                finished.set(false);
            }

            if (!holderQueue.isEmpty()) {
                // Lists the remaining backlog grouped by repository path, as a set of object ids
                // per path.
                logger.info("Available {} items in queue {}",
                        holderQueue.size(),
                        holderQueue.stream()
                                .collect(Collectors.groupingBy(n -> n.repositoryPath,
                                        Collectors.mapping(e -> e.objectId, Collectors.toSet()))));
            }

            final var blobLocation = new File(String.join("/",
                    holder.repositoryPath, "NakivoBackup", "nbr_blob", holder.objectId));
            try {
                // A missing row means the object no longer exists, so the whole folder is removed
                // and no size is written.
                final var objectRow = getObjectMetadata(holder);
                if (Objects.isNull(objectRow)) {
                    logger.info("No metadata in DB, remove all blob files for \"{}\"",
                            blobLocation.getPath());

                    FileUtils.remove(blobLocation);
                    logger.info("Removed all blob files for \"{}\"", blobLocation.getPath());
                    continue;
                }

                logger.info("Scan all blob files for \"{}\", type: \"{}\", name: \"{}\", directorId: \"{}\"",
                        blobLocation.getPath(),
                        objectRow.getType(),
                        objectRow.getName(),
                        objectRow.getDirectorId());

                // Counters are shared fields, so they must be cleared before each holder or totals
                // would accumulate across objects.
                resetStats();
                // A missing folder lists as null and becomes empty here, so nothing is scanned and
                // a size of 0 is written.
                File[] files = CommonUtils.valueOrDefault(blobLocation.listFiles(),
                        () -> ArrayUtils.empty(new File[0]));
                scan(files, holder);

                updateBlobSize(holder);

                logStats();
            } catch (Throwable th) {
                logger.error(th.getMessage(), th);
            }
        }
    }

    private boolean isNameStartsWith(String name) {
        for (var prefix : BlobPrefix.values()) {
            if (name.startsWith(prefix.getPrefix())) {
                return true;
            }
        }

        return name.startsWith("nbr-");
    }

    /**
     * Enqueues two kinds of work for a repository: folders under nbr_blob whose name matches no
     * object row id, and rows whose blob size is still null. removeIf needs the list returned by
     * getRows to be mutable.
     */
    public static void checkBackupObjects(String path) {
        final var objectRows = AbstractDao.getRows(
                ObjectRow.me(),
                Dao.EMPTY_CRITERIA,
                getNamedParameterJdbcTemplate(path));

        final var folderBackupObjects = new File(String.join("/", path, "NakivoBackup", "nbr_blob"));
        if (folderBackupObjects.exists()) {
            final var backupObjects = CommonUtils.valueOrDefault(folderBackupObjects.listFiles(),
                    () -> ArrayUtils.empty(new File[0]));
            for (var backupObject : backupObjects) {
                final var backupObjectName = backupObject.getName();
                if (objectRows.stream().noneMatch(n -> Objects.equals(n.getId(), backupObjectName))) {
                    // Add to cleanup queue blob file without metadata
                    ApplicationContextProvider.getBean(BlobCleanup.class).offer(backupObjectName, path);
                }
            }
        }

        // Add to cleanup queue objects without calculated blob size
        objectRows.removeIf(n -> Objects.nonNull(n.getBlobSize()));

        for (var objectRow : objectRows) {
            ApplicationContextProvider.getBean(BlobCleanup.class).offer(objectRow.getId(), path);
        }
    }

    public static void registerHandler(String fileName, Class<? extends Row> clazz, int idIndex) {
        registerHandler(fileName, Collections.singletonList(Pair.of(clazz, idIndex)));
    }

    public static void registerHandler(String fileName,
                                       List<Pair<Class<? extends Row>, Integer>> classToIdIndexList) {
        // Looks up the bean, so this works only once the application context holds a BlobCleanup.
        BlobCleanup blobCleanup = ApplicationContextProvider.getBean(BlobCleanup.class);
        blobCleanup.registerHandler(
                fileName,
                (path, pair) -> {
                    try {
                        // Locked objects skip the database check and fall through to true, so
                        // their files are kept.
                        if (!blobCleanup.lockObjects.contains(path + pair.getLeft())) {
                            Row filter = null;
                            boolean found = false;
                            // Tries each row class in order, setting its id column to the path id,
                            // and stops at the first query that returns rows. For example, with
                            // two classes, an empty result for the first and one row for the
                            // second makes found true and keeps the file.
                            for (var classToIdIndex : classToIdIndexList) {
                                if (found) {
                                    break;
                                }

                                filter = ReflectionUtils.createInstance(classToIdIndex.getKey());
                                filter.setColumnValue(classToIdIndex.getValue(), pair.getRight());
                                final var rows = AbstractDao.getRows(filter, Dao.EMPTY_CRITERIA, getNamedParameterJdbcTemplate(path));
                                found = !rows.isEmpty();
                            }

                            if (!found) {
                                blobCleanup.logger.debug("DataSource: \"{}\", remove blob file for \"{}\"",
                                        path, filter);
                                // The file is reported for deletion only when no class matched;
                                // the logged filter is the last one tried.
                                return false;
                            }
                        }
                    } catch (Exception ignore) {
                        // A failed query also ends at true below, so errors keep the file.
                        CommonException.ignore(ignore);
                    }

                    return true;
                });
    }

    private static NamedParameterJdbcTemplate getNamedParameterJdbcTemplate(String path) {
        // A new template is built on every call around the provider's data source for that path.
        RepositoryProvider repositoryProvider = ApplicationContextProvider.getBean(RepositoryProvider.class);
        return new NamedParameterJdbcTemplate(repositoryProvider.getDataSource(path));
    }

    private ObjectRow getObjectMetadata(Holder holder) {
        ObjectRow objectFilter = new ObjectRow();
        objectFilter.setId(holder.objectId);
        final var objectRows = AbstractDao.getRows(objectFilter,
                Dao.EMPTY_CRITERIA,
                getNamedParameterJdbcTemplate(holder.repositoryPath));

        // Yields the first row with the holder's id, or null when none exists.
        return objectRows.stream().findFirst().orElse(null);
    }

    private void resetStats() {
        dbTime.set(0);
        fsTime.set(0);
        discoveredFiles.set(0);
        removedFiles.set(0);
        discoveredFolders.set(0);
        removedFolders.set(0);

        totalSize.set(0);
        cleanupSize.set(0);
    }

    private void scan(File[] files, Holder holder) {
        final var start = DatetimeUtils.nowMillis();
        try {
            for (var file : files) {
                cleanup(file, holder);
            }
        } finally {
            // Measured around the whole scan, so it includes the dbTime spent inside metadata
            // checks.
            fsTime.addAndGet(DatetimeUtils.nowMillis() - start);
        }
    }

    private void cleanup(File folder, Holder holder) {
        if (!folder.exists()) {
            return;
        }

        discoveredFolders.incrementAndGet();

        File[] files = CommonUtils.valueOrDefault(folder.listFiles(),
                () -> ArrayUtils.empty(new File[0]));
        // Starts at the number of entries and drops by one for each deleted file or vanished
        // subfolder; the folder is deleted only at zero. For example, three files with two deleted
        // leave 1, and the folder stays.
        int fileCount = files.length;
        for (var file : files) {
            if (file.isDirectory()) {
                cleanup(file, holder);
                if (!file.exists()) {
                    fileCount--;
                }
            } else {
                // Read before any deletion, since length reports 0 once the file is gone.
                long fileSize = file.length();

                totalSize.addAndGet(fileSize);
                discoveredFiles.incrementAndGet();

                final var exists = metadataExists0(holder, file);
                // Deletion is tried only for unreferenced files; a failed delete counts neither as
                // cleaned nor as removed and keeps the folder.
                if (!exists && file.delete()) {
                    cleanupSize.addAndGet(fileSize);
                    removedFiles.incrementAndGet();
                    fileCount--;
                }
            }
        }

        if (fileCount == 0 && folder.delete()) {
            removedFolders.incrementAndGet();
        }
    }

    private boolean metadataExists0(Holder holder, File file) {
        final var start = DatetimeUtils.nowMillis();
        try {
            return metadataExists(holder.objectId, holder.repositoryPath, file);
        } finally {
            dbTime.addAndGet(DatetimeUtils.nowMillis() - start);
        }
    }

    public boolean metadataExists(String objectId, String repositoryPath, File file) {
        String fileName = file.getName();

        BiFunction<String, Pair<String, String>, Boolean> func = cleanupHandlers.get(fileName);
        if (Objects.isNull(func)) {
            // Falls back to any key that prefixes the file name; findAny over a hash map gives no
            // defined choice when several prefixes match.
            Map.Entry<String, BiFunction<String, Pair<String, String>, Boolean>> entry = cleanupHandlers.entrySet().stream()
                    .filter(e -> fileName.startsWith(e.getKey()))
                    .findAny()
                    .orElse(null);

            if (Objects.nonNull(entry)) {
                func = entry.getValue();
            } else {
                // Files with no registered handler are treated as referenced and kept.
                return true;
            }
        }

        return func.apply(repositoryPath, Pair.of(objectId, getPathId(file)));
    }

    private String getPathId(File file) {
        // Normalizes separators, drops the file name and keeps at most the last six directory
        // names, joined with no separator. For example, a path ending "obj/a/b/c/d/e/f/file.bin"
        // yields "abcdef"; shallower paths include leading path parts.
        String[] split = file.getPath().replace("\\", "/").split("/");

        List<String> lst = Stream.of(split).collect(Collectors.toList());
        lst.remove(lst.size() - 1);

        while (lst.size() > 6) {
            lst.remove(0);
        }

        return String.join("", lst);
    }

    private int updateBlobSize(Holder holder) {
        ObjectRow objectRow = new ObjectRow();
        // The stored size is what remains: bytes seen minus bytes deleted in this scan.
        objectRow.setBlobSize(totalSize.get() - cleanupSize.get());
        objectRow.setId(holder.objectId);

        // Returns the summed update counts; run ignores the value.
        return Arrays.stream(
                AbstractDao.execute(Collections.singletonList(objectRow),
                        SqlCommandType.UPDATE,
                        DaoCriteria.newBuilder()
                                .setModifyColumns(RowUtils.buildColumns(ObjectRow.class, 6))
                                .setFilterColumns(RowUtils.buildColumns(ObjectRow.class, 0))
                                .build(),
                        getNamedParameterJdbcTemplate(holder.repositoryPath))
        ).sum();
    }

    private void logStats() {
        logger.info("Discovered folders: {}", discoveredFolders.get());
        logger.info("Removed folders: {}", removedFolders.get());

        logger.info("Discovered files: {}", discoveredFiles.get());
        logger.info("Removed files: {}", removedFiles.get());

        logger.info("Total size before cleaning: {}", ConverterUtils.formatExtendedSize(totalSize.get()));
        logger.info("Total cleaning size: {}", ConverterUtils.formatExtendedSize(cleanupSize.get()));
        logger.info("Total size after cleaning: {}", ConverterUtils.formatExtendedSize(totalSize.get() - cleanupSize.get()));

        logger.info("Total time of interaction with the database: {}", ConverterUtils.formatTime(dbTime.get()));
        // Filesystem time is derived because fsTime includes database time; for example, fsTime
        // 5000 ms and dbTime 3000 ms gives 2000 ms.
        logger.info("Total time of interaction with the filesystem: {}", ConverterUtils.formatTime(fsTime.get() - dbTime.get()));
        logger.info("Total time: {}", ConverterUtils.formatTime(fsTime.get()));
    }

    public boolean offer(String objectId, String repositoryPath) {
        // Holder does not override equals, so duplicates are found by comparing both fields; a
        // pair already queued returns false without enqueuing.
        if (holderQueue.stream().noneMatch(
                n -> Objects.equals(n.objectId, objectId) && Objects.equals(n.repositoryPath, repositoryPath))) {
            final var holder = new Holder();
            holder.repositoryPath = repositoryPath;
            holder.objectId = objectId;
            return QueueUtils.offer(holder, holderQueue);
        }

        return false;
    }

    private void registerHandler(String fileName,
                                 BiFunction<String, Pair<String, String>, Boolean> func) {
        ApplicationContextProvider.getDefaultLogger().info("Register handler for \"{}\" file", fileName);
        // The first registration for a key wins; later ones are logged and ignored.
        if (cleanupHandlers.containsKey(fileName)) {
            ApplicationContextProvider.getDefaultLogger().warn("Handler for \"{}\" file already registered", fileName);
            return;
        }

        cleanupHandlers.put(fileName, func);
    }

    class Holder {
        private String objectId;
        private String repositoryPath;
    }
}
