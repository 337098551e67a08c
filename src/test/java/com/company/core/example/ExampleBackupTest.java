/*
 * These tests run in a fixed order against one repository that @BeforeAll creates once, and they
 * share its folder and its points. Each test builds protobuf requests, sends them through
 * ServiceSupport.call and checks the returned Status. They then list the repository, or query its
 * database directly through a JdbcTemplate. Later tests depend on earlier ones: the failure test
 * expects exactly rp-1 and rp-2 from the first test, and the delete test removes rp-1 and reads
 * rp-2's statistics. Run alone or reordered, a test sees a different repository.
 */
package com.company.core.example;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.ServiceSupport;
import com.google.protobuf.ByteString;
import com.nakivo.nbr.controller.backup.remote.protocol.BackupProtocol.RecoveryPoint;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocolExtender.EntryType;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.jdbc.core.JdbcTemplate;

import static com.company.core.ServiceSupport.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Job 12: the backup and delete-backup templates run for {@link ExampleEntry} against one SaaS repository. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExampleBackupTest {

    private static final String REPOSITORY_ID = "example-repo";
    private static final String BACKUP_ID = "mailbox-backup";
    /**
     * Set once by createRepository; every request and every DataSource lookup below uses this
     * folder.
     */
    private static String path;

    @BeforeAll
    static void createRepository() throws Exception {
        path = ServiceSupport.newFolder();
        Request.Builder init = ServiceSupport.request(Command.INIT_ENDPOINT, REPOSITORY_ID, path);
        init.getSourceBuilder().getRepositoryBuilder().setFlags(0x100);
        assertEquals(Status.State.COMPLETED, call(init.build()).getState());
    }

    /**
     * The random id keeps requests distinct, and the action code together with USER_MAILBOX routes
     * the request to the entry annotated for that type, ExampleEntry.
     */
    private static Request.Builder request(Command command) {
        Request.Builder request = Request.newBuilder().setId(UUID.randomUUID().toString());
        request.getJavaBuilder().setAction(command.getCode()).setEntryType(EntryType.USER_MAILBOX.getId());
        return request;
    }

    /**
     * Backs up into the shared backup object that listed() filters on.
     */
    private static Status backup(String pointId, boolean failItems) throws Exception {
        return backup(BACKUP_ID, pointId, failItems);
    }

    private static Status backup(String backupId, String pointId, boolean failItems) throws Exception {
        Request.Builder request = request(Command.BACKUP);
        request.getSourceBuilder().getOffice365Builder().addMailbox("user@example.com");
        // ExampleEntry.Backup reads this argument with getJavaBoolArg("failItems") and throws from
        // its items step, which makes the whole backup FAILED.
        if (failItems) {
            request.getSourceBuilder().getJavaBuilder().addJvmArguments("-DfailItems=true");
        }
        // The repository goes in the target here, while the delete request in
        // deleteObjectRemovesOnePoint puts it in the source.
        request.getTargetBuilder().getRepositoryBuilder().setId(REPOSITORY_ID).setPath(path);
        request.getTargetBuilder().getBackupBuilder().setId(backupId).getPointBuilder().setId(pointId)
            .getHintBuilder().setMetadata(ByteString.copyFromUtf8("{\"jobName\":\"example\"}"));
        return call(request.build());
    }

    /** The listed points of the backup object, by id. */
    private static Map<String, RecoveryPoint> listed() throws Exception {
        Status status = call(ServiceSupport.request(Command.LIST_REPOSITORY, REPOSITORY_ID, path).build());
        assertEquals(Status.State.COMPLETED, status.getState());
        // Only points of BACKUP_ID are kept, so the stale-backup object from the last test never
        // shows up here. Collectors.toMap would throw IllegalStateException if two points shared
        // an id.
        return status.getRepository().getBackupsList().stream()
            .filter(backup -> backup.getId().equals(BACKUP_ID))
            .flatMap(backup -> backup.getPointsList().stream())
            .collect(Collectors.toMap(RecoveryPoint::getId, point -> point));
    }

    @Test
    @Order(1)
    void backupsAddCompletedPoints() throws Exception {
        assertEquals(Status.State.COMPLETED, backup("rp-1", false).getState());
        RecoveryPoint first = listed().get("rp-1");
        // The hint name equals the mailbox because Backup.getPointName returns the item unchanged.
        assertEquals(RecoveryPoint.Quality.GOOD, first.getState());
        assertEquals("user@example.com", first.getHint().getName());

        assertEquals(Status.State.COMPLETED, backup("rp-2", false).getState());
        // The keys are sorted because the map gives no defined key order.
        assertEquals(List.of("rp-1", "rp-2"), listed().keySet().stream().sorted().toList());
    }

    @Test
    @Order(2)
    void failedItemsLeaveNoIncompletePoint() throws Exception {
        // The Points table is read directly rather than through listed(), so the test proves that
        // no row for rp-3 was kept, not just that none was listed.
        assertEquals(Status.State.FAILED, backup("rp-3", true).getState());
        JdbcTemplate jdbc = new JdbcTemplate(ApplicationContextProvider.getBean(RepositoryProvider.class).getDataSource(path));
        assertEquals(List.of("rp-1", "rp-2"), jdbc.queryForList("select \"DirectorId\" from \"Points\" order by 1", String.class));
    }

    @Test
    @Order(3)
    void deleteObjectRemovesOnePoint() throws Exception {
        Request.Builder delete = request(Command.DELETE_OBJECT);
        delete.getSourceBuilder().getRepositoryBuilder().setId(REPOSITORY_ID).setPath(path);
        delete.getSourceBuilder().getBackupBuilder().setId(BACKUP_ID).addPoints("rp-1");
        assertEquals(Status.State.COMPLETED, call(delete.build()).getState());
        // A set with one key copies to a one-element list, so its order cannot matter.
        assertEquals(List.of("rp-2"), List.copyOf(listed().keySet()));
        // rp-1's message is counted in rp-2, which follows it
        assertEquals("[{\"name\":\"MAIL_MESSAGE_COUNT\",\"id\":\"2\",\"value\":\"2\"}]",
            listed().get("rp-2").getStatistics().toStringUtf8());
    }

    @Test
    @Order(4)
    void backupReplacesIncompletePointOfItsObject() throws Exception {
        JdbcTemplate jdbc = new JdbcTemplate(ApplicationContextProvider.getBean(RepositoryProvider.class).getDataSource(path));
        // These rows seed a second backup object, stale-backup, with a point stale-1 written
        // straight into the database instead of through a backup.
        jdbc.update("insert into \"Objects\" values ('stale0000BO', 'stale-backup', now(), null, 'user@example.com', 'Outlook', 0)");
        jdbc.update("insert into \"Points\" values ('stale0000RP', 'user@example.com', 'stale-1', now(), null, 3, 'F', 'F',"
            + " 'stale0000BO', '11.0.0.99999', 0, null)");
        // The three-argument overload targets stale-backup, so BACKUP_ID's points stay as they
        // are. Because Backup.backupItems throws when its cached ObjectRow is not the point's
        // object, COMPLETED also shows that stale-2 was filed under the object the handler cached.
        assertEquals(Status.State.COMPLETED, backup("stale-backup", "stale-2", false).getState());
    }
}
