/*
 * Attaches the source repository to this instance by writing the source repository id into a lock
 * file under the repository path. It then reads the file back and rejects the attach with the
 * repository-locked error code when the stored content differs from that id.
 */
package com.company.core.handler;

import com.company.core.data.SessionFactory;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.product.exception.CommonException;
import com.company.product.util.FileUtils;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Objects;

public class AttachRepositoryHandler extends VoidHandler<SessionFactory<?, ?>> {

    @Override
    protected void voidHandle() {
        String repoId = ProtobufUtil.getSourceRepositoryId(getSessionFactory());
        String path = RepositoryUtil.getRepositoryPath(getSessionFactory());

        File file = new File(String.join("/", path, "NakivoBackup", "nbr.lock"));
        // The existence test only skips the write. If another writer creates the file in between,
        // CREATE_NEW still fails, and the content check below decides the outcome.
        if (!file.exists()) {
            try {
                // created only where absent: of two instances attaching at once, one writes its id and the other fails below
                Files.writeString(file.toPath(), repoId, StandardOpenOption.CREATE_NEW);
            } catch (FileAlreadyExistsException ex) {
                CommonException.ignore(ex);
            } catch (IOException ex) {
                throw CommonException.build(ex);
            }
        }

        // The file may have been written here or earlier. A reattach with the same id passes, and
        // any other stored id throws.
        String content = FileUtils.readAllAsString(file);
        if (!Objects.equals(content, repoId)) {
            throw CommonException.newBuilder()
                    .setMessage("Repository locked by another instance. Remove lock file to unlock repo \"%s\"", file.getAbsolutePath())
                    .setId(PrimaryProtocolExtender.ErrorCode.BACKUP_REPOSITORY_LOCKED.getCode()).build();
        }
    }
}
