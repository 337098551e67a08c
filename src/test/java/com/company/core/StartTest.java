/*
 * Checks the service's lifecycle commands end to end. The four tests marked with @Order share one
 * repository id and one folder, and depend on that order: the first creates the repository, the
 * second detaches it, the third makes the root read-only and expects a refusal, and the fourth
 * deletes the repository. The static path set by the first test carries the state from one to the
 * next. The tests without @Order run after these and use folders of their own. The
 * unsupported-command test checks error codes and entry-type dispatch. The cancel test sends a
 * copy of a long-running init, with only its action changed, while the original is still waiting
 * for its answer.
 */
package com.company.core;

import com.nakivo.nbr.controller.backup.remote.BackupProtocolUtils;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static com.company.core.ServiceSupport.call;
import static com.company.core.ServiceSupport.exists;
import static com.company.core.ServiceSupport.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs 1, 2 (new repository; a read-only root refused), 7, 8 and 9: through the service as its main starts it. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest {

    private static final String REPOSITORY_ID = "start-repo";
    private static String path;

    /**
     * Repository creation always sends flags 0x100 (256), the same value RepositoryContentTest
     * sends.
     */
    private static Request create(String repositoryId, String folder) {
        Request.Builder request = request(Command.INIT_ENDPOINT, repositoryId, folder);
        request.getSourceBuilder().getRepositoryBuilder().setFlags(0x100);
        return request.build();
    }

    @Test
    @Order(1)
    void initEndpointCreatesAndStartsNewRepository() throws Exception {
        path = ServiceSupport.newFolder();
        Request init = create(REPOSITORY_ID, path);
        // send is used rather than call, so that the intermediate statuses before the final one
        // can be checked.
        List<Status> statuses = ServiceSupport.send(init);
        // the instance start takes over the listener's timeout: the running request is polled
        assertEquals(Status.State.IN_PROGRESS, statuses.get(0).getState());
        // The intermediate status answers the same request, so it carries the request's id.
        assertEquals(init.getId(), statuses.get(0).getId());
        Status status = statuses.get(statuses.size() - 1);
        assertEquals(Status.State.COMPLETED, status.getState(), status.toString());
        assertTrue(status.getRepository().getCapacity() > 0);
        assertTrue(status.getRepository().getFree() > 0);
        // The lock file holds the repository id, and postmaster.pid is present while the
        // repository's instance runs.
        assertEquals(REPOSITORY_ID, Files.readString(Path.of(path, "NakivoBackup", "nbr.lock")));
        assertTrue(exists(path, "NakivoBackup", "postmaster.pid"));
    }

    @Test
    @Order(2)
    void detachEndpointRemovesLockAndStopsInstance() throws Exception {
        Status status = call(request(Command.DETACH_ENDPOINT, REPOSITORY_ID, path).build());
        assertEquals(Status.State.COMPLETED, status.getState());
        // Both files created by test 1 must be gone after the detach.
        assertFalse(exists(path, "NakivoBackup", "nbr.lock"));
        assertFalse(exists(path, "NakivoBackup", "postmaster.pid"));
    }

    @Test
    @Order(3)
    void initEndpointRefusesReadOnlyRepositoryRoot() throws Exception {
        // The finally block restores write access so that test 4 can delete the folder.
        Files.setPosixFilePermissions(Path.of(path), PosixFilePermissions.fromString("r-xr-xr-x"));
        try {
            Status status = call(request(Command.INIT_ENDPOINT, REPOSITORY_ID, path).build());
            assertEquals(ErrorCode.BACKUP_REPOSITORY_READ_ONLY.getCode(), status.getError(), status.toString());
        } finally {
            Files.setPosixFilePermissions(Path.of(path), PosixFilePermissions.fromString("rwxr-xr-x"));
        }
    }

    @Test
    @Order(4)
    void deleteRepositoryRemovesItsFolder() throws Exception {
        Status status = call(request(Command.DELETE_REPOSITORY, REPOSITORY_ID, path).build());
        assertEquals(Status.State.COMPLETED, status.getState());
        // created without the inconsistent flag, so it is answered without it
        assertEquals(0, status.getRepository().getFlags() & BackupProtocolUtils.INCONSISTENT_FLAG);
        // The whole backup folder is removed, not just its contents.
        assertFalse(exists(path, "NakivoBackup"));
    }

    @Test
    void noOpCommandCompletesAndUnknownCommandFails() throws Exception {
        // A fresh folder with its own repository id, so the lifecycle repository above is not
        // touched.
        String folder = ServiceSupport.newFolder();
        // CONSOLIDATE_REPOSITORY completes without any setup, while PIPE_NAME is refused with
        // NOT_SUPPORTED.
        assertEquals(Status.State.COMPLETED, call(request(Command.CONSOLIDATE_REPOSITORY, "noop", folder).build()).getState());
        Status status = call(request(Command.PIPE_NAME, "noop", folder).build());
        assertEquals(Status.State.FAILED, status.getState());
        assertEquals(ErrorCode.NOT_SUPPORTED.getCode(), status.getError());
        // no handler takes an unknown entry type
        Request.Builder other = request(Command.CONSOLIDATE_REPOSITORY, "noop", folder);
        // 99 is used here only as an entry type that no handler takes.
        other.getJavaBuilder().setEntryType(99);
        assertEquals(Status.State.FAILED, call(other.build()).getState());
    }

    @Test
    void cancelEndsRunningRequest() throws Exception {
        // Uses its own repository id and folder, so the cancel cannot affect the ordered tests.
        Request init = create("cancel-repo", ServiceSupport.newFolder());
        // The init runs on another thread, so that its connection stays open while the cancel is
        // sent on a second one.
        CompletableFuture<List<Status>> running = CompletableFuture.supplyAsync(() -> {
            try {
                return ServiceSupport.send(init);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        // The one-second pause gives the init time to be under way before the cancel arrives.
        Thread.sleep(1000);
        // Copying the running request keeps its id and repository. Only the action changes to
        // CANCEL.
        Request.Builder cancel = init.toBuilder();
        cancel.getJavaBuilder().setAction(Command.CANCEL.getCode());
        assertEquals(Status.State.CANCELLED, call(cancel.build()).getState());
        // Waits for the first connection. Its last status must also be CANCELLED.
        List<Status> statuses = running.get();
        assertEquals(Status.State.CANCELLED, statuses.get(statuses.size() - 1).getState());
    }
}
