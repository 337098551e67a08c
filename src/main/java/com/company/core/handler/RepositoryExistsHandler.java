/*
 * Checks that the backup folder under the repository path exists, and fails with the
 * repository-missing error code when it does not. The check runs when forced at construction or
 * when the source repository flags ask for it; otherwise the handler does nothing.
 */
package com.company.core.handler;

import com.company.core.data.SessionFactory;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.product.exception.CommonException;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.io.File;

public class RepositoryExistsHandler extends AbstractHandler<Void, SessionFactory<?, ?>> {
    private final boolean forceCheck;

    /**
     * By default, the source repository flags decide whether the check runs.
     */
    public RepositoryExistsHandler() {
        this(false);
    }

    public RepositoryExistsHandler(boolean forceCheck) {
        this.forceCheck = forceCheck;
    }

    @Override
    protected Void doHandle() {
        // source repository flags equal to 1 request the existence check
        if (forceCheck || ProtobufUtil.getSourceRepositoryFlags(getSessionFactory()) == 1) {
            String path = String.join("/", RepositoryUtil.getRepositoryPath(getSessionFactory()), "NakivoBackup");

            if (!new File(path).exists()) {
                throw CommonException.newBuilder()
                        .setId(PrimaryProtocolExtender.ErrorCode.BACKUP_REPOSITORY_MISSING.getCode()).build();
            }
        }
        // Returns null because the result type is Void.
        return null;
    }
}
