/*
 * Reads the repository description from the RepositoryProvider bean and rejects
 * forever-incremental storage with the corrupted-repository error code. It then publishes a flags
 * word in the session status. Deduplication, inconsistency, shifted and compression bits are
 * combined only when compression is known.
 */
package com.company.core.handler;

import com.company.core.ApplicationContextProvider;
import com.company.core.RepositoryProvider;
import com.company.core.data.RepositoryInfo;
import com.company.core.data.SessionFactory;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.exception.CommonException;
import com.nakivo.nbr.controller.backup.remote.BackupProtocolUtils;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.Objects;

public class RepositoryInfoHandler extends AbstractHandler<Void, SessionFactory<?, ?>> {
    @Override
    protected Void doHandle() {
        RepositoryProvider repositoryProvider = ApplicationContextProvider.getBean(RepositoryProvider.class);
        RepositoryInfo repositoryInfo = repositoryProvider.repositoryInfo(getSessionFactory());

        if (Objects.equals(RepositoryConstants.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL, repositoryInfo.getDataStorageType())) {
            throw CommonException.newBuilder().setMessage("Non SQL repository.")
                    .setId(PrimaryProtocolExtender.ErrorCode.BACKUP_REPOSITORY_CORRUPTED.getCode()).build();
        }

        // Flags stay 0 when compression is null, so no other property is reported in that case.
        int flags = 0;

        if (Objects.nonNull(repositoryInfo.getCompression())) {
            if (repositoryInfo.isDeduplicated()) {
                // Deduplication sets the value 2. For example, a deduplicated, consistent,
                // unshifted repository reports 2 combined with its compression bits.
                flags |= 2;
            }
            if (repositoryInfo.isChunked()) {
                // chunking contributes no flag bits
                flags |= 0;
            }
            if (!repositoryInfo.isConsistent()) {
                flags |= BackupProtocolUtils.INCONSISTENT_FLAG;
            }
            if (repositoryInfo.isShifted()) {
                flags |= BackupProtocolUtils.SHIFTED_RUNTIME_FLAG;
            }
            flags |= BackupProtocolUtils.compressionFlags(repositoryInfo.getCompression());
        }

        // The repository content placed in the status carries only the computed flags.
        getSessionFactory().getStatus().setRepository(PrimaryProtocol.Status.RepositoryContent.newBuilder().setFlags(flags));

        return null;
    }
}
