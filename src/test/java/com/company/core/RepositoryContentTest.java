/*
 * Drives one repository through the service's request protocol and checks both what the service
 * reports and what it leaves on disk. The one-time setup creates the repository, seeds its
 * database from an SQL file that the next endpoint init consumes, detaches it, moves its folder,
 * plants metadata blob files, and attaches it again. Every test then works on the static path that
 * setup leaves behind. Most tests send commands through call or list and read the final status.
 * The blob tests instead poll the file system and the database for work that the attach starts in
 * the background. Tests share the repository, so a test that changes point-1's metadata or the
 * lock file either touches values no other test reads or restores them in a finally block.
 */
package com.company.core;

import com.company.core.dao.AbstractDao;
import com.company.core.dao.Dao;
import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointRow;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.RowUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.ByteString;
import com.nakivo.nbr.controller.backup.remote.protocol.BackupProtocol.RecoveryPoint;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocolExtender.EntryType;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Status.RepositoryContent.BackupSummary;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One SaaS repository, created at one path, filled through fix.sql, detached and attached at a second path (a new
 * connection pool there runs BlobCleanup.checkBackupObjects, the attach runs PointMetadataMigration).
 */
class RepositoryContentTest {

    /**
     * The repository id goes into every request, and the lock file is expected to hold exactly
     * this text (see refusesRepositoryLockedByAnother).
     */
    private static final String REPO = "repo-content";
    /**
     * Seeds two objects and four points. point-4 has Status 3 while the others have 1, and
     * listsEveryBackupWithItsPoints expects point-4 to be left out. point-4's Size is 0, which
     * readsStoredZeroOfNullableColumn reads back. Object o2 starts with a NULL BlobSize that the
     * attach later fills. point-1 gets two attribute rows, but only the row with value '42' comes
     * back as statistics.
     */
    private static final String FIX = """
        INSERT INTO "Objects" ("ObjectId", "DirectorId", "Created", "Name", "Type", "BlobSize") VALUES
        ('o1aaaaaaaaBO', 'backup-1', '2024-01-02 03:04:05', 'alice@example.com', 'Outlook', 100),
        ('o2bbbbbbbbBO', 'backup-2', '2024-02-03 04:05:06', 'Sales', 'SharePoint', NULL);
        INSERT INTO "Points" ("PointId", "Name", "DirectorId", "Created", "ParentPointId", "Status", "Strategy", "Type",
            "ObjectId", "Version", "Size", "Metadata") VALUES
        ('p1aaaaaaaaRP', 'alice', 'point-1', '2024-01-02 03:04:05', NULL, 1, 'F', 'F', 'o1aaaaaaaaBO', '10.4.0.1', 1000, '{"n":1}'),
        ('p2aaaaaaaaRP', 'alice', 'point-2', '2024-01-09 03:04:05', 'p1aaaaaaaaRP', 1, 'D', 'I', 'o1aaaaaaaaBO', '10.4.0.1', 200, NULL),
        ('p3bbbbbbbbRP', 'Sales', 'point-3', '2024-02-03 04:05:06', NULL, 1, 'F', 'F', 'o2bbbbbbbbBO', '10.4.0.1', 3000, '{"n":3}'),
        ('p4bbbbbbbbRP', 'Sales', 'point-4', '2024-02-10 04:05:06', 'p3bbbbbbbbRP', 3, 'D', 'I', 'o2bbbbbbbbBO', '10.4.0.1', 0, '{}');
        INSERT INTO "PointAttributes" VALUES ('a1aaaaaaaaPA', 2, '42', 4, 'p1aaaaaaaaRP'), ('a2aaaaaaaaPA', 20, 'x', 2, 'p1aaaaaaaaRP');
        """;

    /**
     * This is the second folder, where the repository lives after the move. It is set once in
     * setup and read by every test and helper.
     */
    private static String path;

    @BeforeAll
    static void createFillAndMove() throws Exception {
        String first = ServiceSupport.newFolder();
        // The same flag value, 256 (0x100), is sent by StartTest.create when it creates a
        // repository.
        assertEquals(Status.State.COMPLETED, call(Command.INIT_ENDPOINT, first,
            r -> r.getSourceBuilder().getRepositoryBuilder().setFlags(256)).getState());

        Files.writeString(Path.of(first, "NakivoBackup", "fix.sql"), FIX);
        assertEquals(Status.State.COMPLETED, call(Command.INIT_ENDPOINT, first, r -> { }).getState());
        assertFalse(ServiceSupport.exists(first, "NakivoBackup", "fix.sql"));
        assertEquals(Status.State.COMPLETED, call(Command.DETACH_ENDPOINT, first, r -> { }).getState());

        path = ServiceSupport.newFolder();
        Files.move(Path.of(first, "NakivoBackup"), Path.of(path, "NakivoBackup"));
        // point-2's Metadata column is NULL. This file holds the content that
        // migratesPointMetadataFile later expects to see in the row, with the file itself gone.
        blob("o1aaaaaaaaBO", "p2aaaaaaaaRP", "{\"migrated\":2}");
        // These are the only bytes under o2 that a row refers to. They are 10 characters long, so
        // removesBlobsNoRowRefersTo expects o2's BlobSize to become 10.
        blob("o2bbbbbbbbBO", "p3bbbbbbbbRP", "0123456789");
        // No row has point id p9zzzzzzzzRP, so this file and its sibling on the next line are
        // orphans that the cleanup is expected to delete.
        blob("o2bbbbbbbbBO", "p9zzzzzzzzRP", "orphan");
        // Passing null content only computes the path. The sibling's name extends the registered
        // name by one character.
        Files.writeString(blob("o2bbbbbbbbBO", "p9zzzzzzzzRP", null).resolveSibling("rp_meta_content.blob1"), "orphan");
        // The attach at the new path starts the migration and the cleanup, which the tests below
        // wait for by polling.
        assertEquals(Status.State.COMPLETED, call(Command.INIT_ENDPOINT, path, r -> { }).getState());
    }

    /** The point metadata blob of a point: its 12-character id split in 2-character folders. */
    private static Path blob(String objectId, String pointId, String content) throws Exception {
        // The regex inserts a slash after every character pair except the last. For example,
        // "p1aaaaaaaaRP" becomes "p1/aa/aa/aa/aa/RP", which gives five folders and then the file.
        Path file = Path.of(path, "NakivoBackup", "nbr_blob", objectId, pointId.replaceAll("(..)(?!$)", "$1/"),
            "rp_meta_content.blob");
        // With null content, nothing is created. Tests call it this way just to get the path to
        // check.
        if (content != null) {
            Files.createDirectories(file.getParent());
            Files.writeString(file, content);
        }
        return file;
    }

    /**
     * The edit callback lets each caller add command-specific fields before build. Only the final
     * status of the exchange is returned.
     */
    private static Status call(Command command, String repositoryPath, Consumer<Request.Builder> edit) throws Exception {
        Request.Builder request = ServiceSupport.request(command, REPO, repositoryPath);
        edit.accept(request);
        return ServiceSupport.call(request.build());
    }

    private static Map<String, BackupSummary> list(Command command, String backupId) throws Exception {
        // An empty backup id with LIST_REPOSITORY asks for every backup. READ_OBJECT with an id
        // asks for that backup only. The assertion message carries the whole status so a failure
        // shows its error.
        Status status = call(command, path, r -> r.getSourceBuilder().getBackupBuilder().setId(backupId));
        assertEquals(Status.State.COMPLETED, status.getState(), status.toString());
        // Collectors.toMap throws IllegalStateException if two summaries share an id, so a
        // duplicated backup would fail here.
        return status.getRepository().getBackupsList().stream().collect(Collectors.toMap(BackupSummary::getId, b -> b));
    }

    private static String time(String value) {
        // Timestamp.valueOf needs the "yyyy-mm-dd hh:mm:ss" form. Formatting through DatetimeUtils
        // gives the same string form that the expected timestamps are compared in.
        return DatetimeUtils.format(Timestamp.valueOf(value));
    }

    @Test
    void listsEveryBackupWithItsPoints() throws Exception {
        // Map key order is unspecified, so the ids are sorted before they are compared.
        Map<String, BackupSummary> backups = list(Command.LIST_REPOSITORY, "");
        assertEquals(List.of("backup-1", "backup-2"), backups.keySet().stream().sorted().toList());
        List<RecoveryPoint> points = backups.get("backup-1").getPointsList();
        assertEquals(List.of("point-1", "point-2"), points.stream().map(RecoveryPoint::getId).sorted().toList());
        RecoveryPoint first = points.stream().filter(p -> p.getId().equals("point-1")).findFirst().orElseThrow();
        // The footprint comes from the point's Size column: 1000 for p1aaaaaaaaRP in the seed.
        assertEquals(1000, first.getFootprint());
        assertEquals(time("2024-01-02 03:04:05"), first.getTimestamp());
        assertEquals(RecoveryPoint.Quality.GOOD, first.getState());
        assertEquals("alice@example.com", first.getHint().getName());
        assertEquals("alice", first.getHint().getPrincipalName());
        // statistics: the point's STAT attributes only
        assertEquals(List.of(Map.of("id", "2", "name", "MAIL_MESSAGE_COUNT", "value", "42")),
            new ObjectMapper().readValue(first.getStatistics().toByteArray(), List.class));
        // The backup type is expected to be the USER_MAILBOX entry id, because backup-1's object
        // has Type 'Outlook'.
        assertEquals(EntryType.USER_MAILBOX.getId(), backups.get("backup-1").getType());
        // the incomplete point-4 is not listed
        RecoveryPoint third = backups.get("backup-2").getPoints(0);
        assertEquals(1, backups.get("backup-2").getPointsCount());
        // Comparing one list reports every mismatching field in one failure. Note that the
        // footprint must be a Long (3000L) for the list to be equal.
        assertEquals(List.of("point-3", 3000L, time("2024-02-03 04:05:06"), "Sales", "{\"n\":3}"),
            List.of(third.getId(), third.getFootprint(), third.getTimestamp(), third.getHint().getName(),
                third.getHint().getMetadata().toStringUtf8()));
    }

    @Test
    void readsOnlyTheBackupAsked() throws Exception {
        // A backup id narrows READ_OBJECT to that backup. The key set must contain nothing else.
        Map<String, BackupSummary> backups = list(Command.READ_OBJECT, "backup-2");
        assertEquals(List.of("backup-2"), List.copyOf(backups.keySet()));
        assertEquals("point-3", backups.get("backup-2").getPoints(0).getId());
        // An unknown backup id does not yield an empty list. It yields the object-missing error
        // code.
        assertEquals(ErrorCode.BACKUP_OBJECT_MISSING.getCode(),
            call(Command.READ_OBJECT, path, r -> r.getSourceBuilder().getBackupBuilder().setId("nothing")).getError());
    }

    @Test
    void updatesPointMetadata() throws Exception {
        // The block carries the new metadata, and the point list names which point gets it.
        Consumer<Request.Builder> update = r -> r.setBlock(ByteString.copyFromUtf8("{\"new\":1}"))
            .getSourceBuilder().getBackupBuilder().setId("backup-1").addPoints("point-1");
        assertEquals(Status.State.COMPLETED, call(Command.UPDATE_OBJECT_METADATA, path, update).getState());
        assertEquals("{\"new\":1}", metadata("backup-1", "point-1"));

        // no point id: nothing changes
        assertEquals(Status.State.COMPLETED, call(Command.UPDATE_OBJECT_METADATA, path,
            r -> r.setBlock(ByteString.copyFromUtf8("{\"other\":1}"))).getState());
        // The update without a point id still completes, but point-1 must keep the value written
        // above.
        assertEquals("{\"new\":1}", metadata("backup-1", "point-1"));

        // A point id that matches no point, sent with no backup id set, makes the update fail.
        assertEquals(Status.State.FAILED, call(Command.UPDATE_OBJECT_METADATA, path,
            r -> r.setBlock(ByteString.copyFromUtf8("{}")).getSourceBuilder().getBackupBuilder().addPoints("nothing"))
            .getState());
    }

    /**
     * Reads metadata back through the protocol rather than through JDBC. orElseThrow fails the
     * test if the point is absent.
     */
    private static String metadata(String backupId, String pointId) throws Exception {
        return list(Command.READ_OBJECT, backupId).get(backupId).getPointsList().stream()
            .filter(p -> p.getId().equals(pointId)).findFirst().orElseThrow().getHint().getMetadata().toStringUtf8();
    }

    @Test
    void preparesBackup() throws Exception {
        // point-2 belongs to backup-1, so this succeeds. point-3 exists but belongs to backup-2,
        // which gives the point-missing code rather than the object-missing code.
        assertEquals(Status.State.COMPLETED, prepare("backup-1", "point-2").getState());
        assertEquals(ErrorCode.BACKUP_OBJECT_RP_MISSING.getCode(), prepare("backup-1", "point-3").getError());
        assertEquals(ErrorCode.BACKUP_OBJECT_MISSING.getCode(), prepare("nothing", "point-1").getError());
    }

    private static Status prepare(String backupId, String pointId) throws Exception {
        return call(Command.PREPARE_BACKUP, path,
            r -> r.getSourceBuilder().getBackupBuilder().setId(backupId).getPointBuilder().setId(pointId));
    }

    @Test
    void refusesRepositoryLockedByAnother() throws Exception {
        // The repository id written here must match REPO, because every request in this class uses
        // that id.
        Path lock = Path.of(path, "NakivoBackup", "nbr.lock");
        assertEquals(REPO, Files.readString(lock));
        // With another id in the lock file, INIT_ENDPOINT must refuse and leave the file
        // unchanged. The finally block puts REPO back, because the other tests keep using this
        // repository.
        Files.writeString(lock, "another-repo");
        try {
            Status status = call(Command.INIT_ENDPOINT, path, r -> { });
            assertEquals(ErrorCode.BACKUP_REPOSITORY_LOCKED.getCode(), status.getError());
            assertEquals("another-repo", Files.readString(lock));
        } finally {
            Files.writeString(lock, REPO);
        }
    }

    @Test
    void migratesPointMetadataFile() throws Exception {
        // The migration runs in the background after the attach. This waits up to 100 × 200 ms =
        // 20 s for the file to disappear before asserting.
        Path file = blob("o1aaaaaaaaBO", "p2aaaaaaaaRP", null);
        for (int i = 0; i < 100 && Files.exists(file); i++) {
            Thread.sleep(200);
        }
        assertFalse(Files.exists(file));
        // After the file is gone, its content must be in the point-2 row, where READ_OBJECT
        // returns it.
        assertEquals("{\"migrated\":2}", metadata("backup-1", "point-2"));
    }

    @Test
    void removesBlobsNoRowRefersTo() throws Exception {
        Path orphan = blob("o2bbbbbbbbBO", "p9zzzzzzzzRP", null);
        // The test queries the repository database directly through the data source the service
        // registered for this path.
        NamedParameterJdbcTemplate template = new NamedParameterJdbcTemplate(
            ApplicationContextProvider.getBean(RepositoryProvider.class).getDataSource(path));
        ObjectRow filter = new ObjectRow();
        filter.setId("o2bbbbbbbbBO");
        Long size = null;
        // BlobSize of o2 starts NULL and is filled by the cleanup, so the loop waits until it is
        // non-null, for at most 20 s. If it is still null after 100 tries, the final equality
        // check fails.
        for (int i = 0; i < 100 && size == null; i++) {
            Thread.sleep(200);
            size = AbstractDao.getRows(filter, Dao.EMPTY_CRITERIA, template).get(0).getBlobSize();
        }
        assertFalse(Files.exists(orphan));
        // a name that extends the registered one is cleaned by the same handler
        assertFalse(Files.exists(orphan.resolveSibling("rp_meta_content.blob1")));
        // The blob that a row refers to must survive the cleanup.
        assertTrue(Files.exists(blob("o2bbbbbbbbBO", "p3bbbbbbbbRP", null)));
        // The expected 10 is the length of "0123456789", the only blob of o2 that is still
        // present.
        assertEquals(10L, size);
    }

    @Test
    void readsStoredZeroOfNullableColumn() {
        PointRow filter = new PointRow();
        filter.setId("p4bbbbbbbbRP");
        // point-4 stores Size 0 in a nullable column. The row must report 0L, not null.
        assertEquals(0L, AbstractDao.getRows(filter, Dao.EMPTY_CRITERIA, template()).get(0).getSize());
    }

    @Test
    void readsNullOfMediaTypeColumn() {
        // The override makes the Metadata column read as MediaType, to test a null value in a
        // column of that type.
        PointRow row = new PointRow() {
            @Override
            public Class<?>[] getClasses() {
                // The array is cloned so that the change does not alter the array returned by the
                // base class.
                Class<?>[] classes = super.getClasses().clone();
                classes[METADATA_INDEX] = MediaType.class;
                return classes;
            }
        };
        // A one-row query that yields a NULL Metadata value. RowUtils.fill maps the current row
        // into the point.
        template().query("SELECT NULL AS \"Metadata\"", rs -> {
            RowUtils.fill(rs, row);
        });
        assertNull(row.getMetadata());
    }

    /**
     * Builds a new template on each call over the data source registered for the moved repository.
     */
    private static NamedParameterJdbcTemplate template() {
        return new NamedParameterJdbcTemplate(ApplicationContextProvider.getBean(RepositoryProvider.class).getDataSource(path));
    }
}
