package com.company.core.handler;

import com.company.core.data.SessionFactory;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.product.exception.CommonException;
import com.company.product.util.FileUtils;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.io.File;
import java.util.Objects;

public class AttachRepositoryHandler extends VoidHandler<SessionFactory<?, ?>> {

    @Override
    protected void voidHandle() {
        String repoId = ProtobufUtil.getSourceRepositoryId(getSessionFactory());
        String path = RepositoryUtil.getRepositoryPath(getSessionFactory());

        File file = new File(String.join("/", path, "NakivoBackup", "nbr.lock"));
        if (!file.exists()) {
            FileUtils.write(file, repoId);
        }

        String content = FileUtils.readAllAsString(file);
        if (!Objects.equals(content, repoId)) {
            throw CommonException.newBuilder()
                    .setMessage("Repository locked by another instance. Remove lock file to unlock repo \"%s\"", file.getAbsolutePath())
                    .setId(PrimaryProtocolExtender.ErrorCode.BACKUP_REPOSITORY_LOCKED.getCode()).build();
        }
    }
}
