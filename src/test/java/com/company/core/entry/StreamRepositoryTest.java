/*
 * Tests a stream repository, whose points are plain folders under repository/backupId/pointId,
 * each with a SQLite metadata.db and a logs folder. The first test starts a TrService over that
 * folder on port 9446. PREPARE_BACKUP must then copy the point into temp/session/pointId and
 * register backupId@pointId with the TrService, and CLOSE_EXCHANGE must remove the session folder
 * and clear that registration. The second test checks that OutsidePropertyProvider moves the
 * check-generated-id flag from the repository's auto-options file into a custom config in the
 * working folder, but only when that config exists. Both tests build requests through the local
 * request helper, which adds the session, backup, point, temp path and signed folder entries to
 * ServiceSupport's base request.
 */
package com.company.core.entry;

import com.company.core.OutsidePropertyProvider;
import com.company.core.ServiceSupport;
import com.company.core.data.SessionFactory;
import com.google.protobuf.ByteString;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Request;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol.Status;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender.Command;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender.ErrorCode;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import standin.TrService;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StreamRepositoryTest {

    /**
     * JUnit creates a new instance for each test method, so each test gets its own session and
     * backup ids.
     */
    private final String session = UUID.randomUUID().toString();
    private final String backupId = UUID.randomUUID().toString();

    @Test
    void preparesAndClosesStreamPoint() throws Exception {
        Path repository = Path.of(ServiceSupport.newFolder());
        String pointId = UUID.randomUUID().toString();
        Path point = repository.resolve(backupId).resolve(pointId);
        Files.createDirectories(point.resolve("logs"));
        // Creating a real table makes metadata.db a non-empty SQLite file, so the byte-for-byte
        // comparison after the copy checks real content.
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + point.resolve("metadata.db"))) {
            connection.createStatement().execute("create table point (id text)");
        }
        Files.writeString(point.resolve("logs/job.log"), "job log");
        String temp = ServiceSupport.newFolder();

        // try-with-resources closes the TrService even when an assertion fails.
        try (TrService tr = TrService.start(repository, 9446)) {
            // The point id "other" does not exist under the backup folder, so the prepare fails
            // with the point-missing code.
            Status missing = ServiceSupport.call(request(Command.PREPARE_BACKUP, repository, "other", temp).build());
            assertEquals(Status.State.FAILED, missing.getState());
            assertEquals(ErrorCode.BACKUP_OBJECT_RP_MISSING.getCode(), missing.getError());

            Request.Builder prepare = request(Command.PREPARE_BACKUP, repository, pointId, temp);
            prepare.getSourceBuilder().getJavaBuilder().addJvmArguments("-DincludeExecutionLogsInRP=true");
            assertEquals(Status.State.COMPLETED, ServiceSupport.call(prepare.build()).getState());
            // Copies land under the tempPath argument, in a folder for the session and then one
            // for the point.
            Path copy = Path.of(temp, session, pointId);
            assertArrayEquals(Files.readAllBytes(point.resolve("metadata.db")), Files.readAllBytes(copy.resolve("metadata.db")));
            assertEquals("job log", Files.readString(copy.resolve("logs/job.log")));
            // The TrService reports each prepared point as backupId@pointId.
            assertEquals(Set.of(backupId + "@" + pointId), tr.prepared());

            Status close = ServiceSupport.call(request(Command.CLOSE_EXCHANGE, repository, pointId, temp).build());
            assertEquals(Status.State.COMPLETED, close.getState());
            // Closing the exchange removes the whole session folder under temp, and the TrService
            // holds no prepared point afterwards.
            assertFalse(Files.exists(Path.of(temp, session)));
            assertTrue(tr.prepared().isEmpty());
        }
    }

    /** A stream repository reads its custom config from the working folder: the auto-options flag moves there. */
    @Test
    void movesCheckGeneratedIdFlagIntoWorkingFolderConfig() throws Exception {
        Path repository = Path.of(ServiceSupport.newFolder());
        Path options = Files.createDirectories(repository.resolve("NakivoBackup")).resolve("repository.auto.options");
        // A relative path, so the custom config is read from and written to the JVM's working
        // directory.
        Path config = Path.of(OutsidePropertyProvider.OUTSIDE_CONFIG_FILE_NAME);
        // Makes sure the service has started before a SessionFactory is built here directly.
        ServiceSupport.port();
        SessionFactory<?, ?> stream = new SessionFactory<>(request(Command.PREPARE_BACKUP, repository, "p", "").build(), null);
        try (InputStream template = getClass().getResourceAsStream("/com/company/core/custom-config.template.xml")) {
            Files.writeString(options, OutsidePropertyProvider.CHECK_GENERATED_ID + "=true");
            // REPLACE_EXISTING lets the template overwrite a config left in the working directory.
            Files.copy(template, config, StandardCopyOption.REPLACE_EXISTING);
            assertTrue(OutsidePropertyProvider.isCheckGeneratedId(stream));
            // Once the custom config has taken the flag, the auto-options file is removed.
            assertFalse(Files.exists(options));
            // without a custom config to take it, the flag stays for a later call
            Files.delete(config);
            Files.writeString(options, OutsidePropertyProvider.CHECK_GENERATED_ID + "=true");
            OutsidePropertyProvider.isCheckGeneratedId(stream);
            assertTrue(Files.exists(options));
        } finally {
            // Removes the config from the working directory, so that later tests do not read it.
            Files.deleteIfExists(config);
        }
    }

    /** A request for a point of the stream repository, with the signed folder entries the director adds. */
    private Request.Builder request(Command command, Path repository, String pointId, String temp) {
        // The repository id is "stream-" plus this test's backup id, which keeps it apart from the
        // other repository ids.
        Request.Builder request = ServiceSupport.request(command, "stream-" + backupId, repository.toString());
        request.getJavaBuilder().getSessionInfoBuilder().setSessionUuid(session);
        request.getSourceBuilder().getBackupBuilder().setId(backupId).getPointBuilder().setId(pointId);
        // Points the service's copies at the test's temp folder, where the prepare test reads
        // them.
        request.getSourceBuilder().getJavaBuilder().addJvmArguments("-DtempPath=" + temp);
        // Adds one folder entry for each of these six keys. Each entry has a random id and a token
        // that is the UTF-8 bytes of that same id.
        for (String key : List.of("READ_OBJECT", "PREPARE_BACKUP", "LIST_FLR", "DOWNLOAD_FLR_0", "DOWNLOAD_FLR_1",
            "RELEASE_BACKUP")) {
            String id = UUID.randomUUID().toString();
            request.addFoldersBuilder().setSrcPath("SOURCE_" + key).setId(id).setToken(ByteString.copyFromUtf8(id));
        }
        return request;
    }
}
