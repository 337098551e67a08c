/*
 * Serves repository requests for the REPOSITORY entry type. It tunes the message handler thread
 * limit, builds a session factory wired to gate and DAO factories, and supplies handlers that
 * initialise, delete, list, read and detach a repository. Each handler first asks
 * RepositoryProvider whether the session is SaaS and throws an unimplemented error otherwise.
 * Initialisation runs child handlers in a fixed order, applies a pending SQL correction file,
 * records repository info in the session status, attaches the repository and scans point metadata.
 * Detach and delete fail with a locked-repository error when the lock file belongs to another
 * repository or the provider cannot delete.
 */
package com.company.core.entry;

import com.company.core.ApplicationContextProvider;
import com.company.core.PointMetadataMigration;
import com.company.core.RepositoryProvider;
import com.company.core.dao.DaoFactory;
import com.company.core.data.SessionFactory;
import com.company.core.gate.GateFactory;
import com.company.core.handler.AttachRepositoryHandler;
import com.company.core.handler.Handler;
import com.company.core.handler.RepositoryExistsHandler;
import com.company.core.handler.RepositoryInfoHandler;
import com.company.core.handler.VoidHandler;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.product.api.transporter.CommandLineArgumentNames;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.CommonUtils;
import com.company.product.util.FileUtils;
import com.company.util.message.handler.MessageHandlerConfig;
import com.company.util.resources.SharedResourcesProducer;
import com.nakivo.nbr.controller.backup.remote.BackupProtocolUtils;
import com.nakivo.nbr.controller.remote.protocol.JavaProtocolExtender;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.io.File;
import java.util.Objects;

@EntryService(JavaProtocolExtender.EntryType.REPOSITORY)
public class EntryRepository extends AbstractEntry<SessionFactory<?, ?>> {

    @Override
    public MessageHandlerConfig getConfig() {
        MessageHandlerConfig config = super.getConfig();
        // Starts from the parent's config and replaces only the maximum thread number, taken from
        // the integer command-line argument SERVICE_HANDLER_MAX_THREAD_NUMBER.
        config.setThreadMaxNumber(CommonUtils.readIntegerCommandLineArgument(CommandLineArgumentNames.ARGUMENT_NAME.SERVICE_HANDLER_MAX_THREAD_NUMBER.name()));
        return config;
    }

    @Override
    protected Handler<?, SessionFactory<?, ?>> getInitRepositoryHandler() {
        return new VoidHandler<SessionFactory<?, ?>>() {
            @Override
            protected void voidHandle() {
                if (ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(getSessionFactory())) {
                    // A failed info lookup is tolerated only when the request's source repository
                    // flags ask to create the repository and the failure code is FILE_NOT_FOUND.
                    // Any other CommonException is rethrown, and other exception types are not
                    // caught.
                    try {
                        handleChild(new RepositoryInfoHandler());
                    } catch (CommonException ex) {
                        int flags = ProtobufUtil.getSourceRepositoryFlags(getSessionFactory());
                        if (!BackupProtocolUtils.isCreateRepository(flags) || !Objects.equals(ex.getCode(), ExceptionCode.FILE_NOT_FOUND)) {
                            throw ex;
                        }
                    }
                    // Runs after the info step, whether that step succeeded or its failure was
                    // tolerated.
                    handleChild(new RepositoryExistsHandler());

                    final String path = RepositoryUtil.getRepositoryPath(getSessionFactory());
                    // Lock presence is read once here. It decides whether attaching happens now,
                    // before the correction script, or later, after the status update, so attach
                    // runs once per call either way.
                    boolean lockExist = new File(String.join("/", path, "NakivoBackup", "nbr.lock")).exists();
                    if (lockExist) {
                        handleChild(new AttachRepositoryHandler());
                    }

                    // Applies a pending SQL correction script once and removes it on success
                    synchronized (EntryRepository.class) {
                        // Locking on the class object makes threads here apply the file one at a
                        // time, so a later thread finds it already gone if the first run succeeded
                        // and deletion worked.
                        File file = new File(String.join("/", path, "NakivoBackup", "fix.sql"));
                        if (file.exists()) {
                            String content = FileUtils.readAllAsString(file);
                            getSessionFactory().info("Content: \"{}\"", content);
                            // The file is deleted only when execute returns true; otherwise it
                            // stays and is tried again on the next initialisation. The delete
                            // result is logged, not checked.
                            if (getSessionFactory().getDaoFactory().getSystemDao().execute(content)) {
                                getSessionFactory().info("Correction completed successfully, file removed - {}", file.delete());
                            }
                        }
                    }

                    // Stores repository info without a backup id, unlike the read handler, which
                    // passes the request's source backup id.
                    getSessionFactory().getStatus().setRepository(RepositoryUtil.getRepositoryInfo(getSessionFactory(), null));
                    if (!lockExist) {
                        handleChild(new AttachRepositoryHandler());
                    }
                    // Metadata scanning runs last, after the repository has been attached on
                    // either branch.
                    ApplicationContextProvider.getBean(PointMetadataMigration.class).scan(path);
                } else {
                    throw CommonException.unimplemented();
                }
            }

            @Override
            public String toString() {
                return "InitRepositoryHandler";
            }
        };
    }

    @Override
    protected Handler<?, SessionFactory<?, ?>> getDeleteRepositoryHandler() {
        return new VoidHandler<SessionFactory<?, ?>>() {
            @Override
            protected void voidHandle() {
                RepositoryProvider repositoryProvider = ApplicationContextProvider.getBean(RepositoryProvider.class);
                if (repositoryProvider.isSaaS(getSessionFactory())) {
                    // No exception is caught around the info step here, unlike initialisation.
                    handleChild(new RepositoryInfoHandler());
                    // A false result from the provider becomes a BACKUP_REPOSITORY_LOCKED error.
                    if (!repositoryProvider.delete(getSessionFactory())) {
                        throw CommonException
                                .newBuilder()
                                .setId(PrimaryProtocolExtender.ErrorCode.BACKUP_REPOSITORY_LOCKED.getCode())
                                .build();
                    }
                } else {
                    throw CommonException.unimplemented();
                }
            }

            @Override
            public String toString() {
                return "DeleteRepositoryHandler";
            }
        };
    }

    @Override
    protected Handler<?, SessionFactory<?, ?>> getListRepositoryHandler() {
        return new VoidHandler<SessionFactory<?, ?>>() {
            @Override
            protected void voidHandle() {
                if (ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(getSessionFactory())) {
                    // Records the same info without a backup id as initialisation does, but runs
                    // no child handler.
                    getSessionFactory().getStatus().setRepository(RepositoryUtil.getRepositoryInfo(getSessionFactory(), null));
                } else {
                    throw CommonException.unimplemented();
                }
            }

            @Override
            public String toString() {
                return "ListRepositoryHandler";
            }
        };
    }

    @Override
    protected Handler<?, SessionFactory<?, ?>> getReadRepositoryHandler() {
        return new VoidHandler<SessionFactory<?, ?>>() {
            @Override
            protected void voidHandle() {
                if (ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(getSessionFactory())) {
                    getSessionFactory().getStatus().setRepository(RepositoryUtil.getRepositoryInfo(getSessionFactory(), ProtobufUtil.getSourceBackupId(getSessionFactory())));
                } else {
                    throw CommonException.unimplemented();
                }
            }

            @Override
            public String toString() {
                return "ReadRepositoryHandler";
            }
        };
    }

    @Override
    protected Handler<?, SessionFactory<?, ?>> getDetachRepositoryHandler() {
        return new VoidHandler<SessionFactory<?, ?>>() {
            @Override
            protected void voidHandle() {
                if (ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(getSessionFactory())) {
                    String repoId = ProtobufUtil.getSourceRepositoryId(getSessionFactory());
                    String path = RepositoryUtil.getRepositoryPath(getSessionFactory());
                    File file = new File(String.join("/", path, "NakivoBackup", "nbr.lock"));
                    // Without a lock file the handler returns without shutting anything down.
                    if (file.exists()) {
                        String content = FileUtils.readAllAsString(file);
                        // The lock file's whole content must equal the request's repository id
                        // exactly; otherwise detach fails as locked and the file is left in place.
                        if (!Objects.equals(content, repoId)) {
                            throw CommonException
                                    .newBuilder()
                                    .setId(PrimaryProtocolExtender.ErrorCode.BACKUP_REPOSITORY_LOCKED.getCode())
                                    .build();
                        }
                        // The delete result is ignored, and shutdown follows regardless.
                        file.delete();

                        RepositoryProvider repositoryProvider = ApplicationContextProvider.getBean(RepositoryProvider.class);
                        repositoryProvider.shutdown(getSessionFactory());
                    }
                } else {
                    throw CommonException.unimplemented();
                }
            }

            @Override
            public String toString() {
                return "DetachRepositoryHandler";
            }
        };
    }

    @Override
    public SessionFactory<?, ?> createSessionFactory(PrimaryProtocol.Request request, SharedResourcesProducer<PrimaryProtocol.Status> sharedResourcesProducer) {
        // The gate factory and session factory are given references to each other before the DAO
        // factory is set, and this same session object is returned.
        SessionFactory<DaoFactory<?>, GateFactory<?, ?>> sessionFactory = new SessionFactory<>(request, sharedResourcesProducer);
        GateFactory gateFactory = getBean(GateFactory.class);
        gateFactory.setSessionFactory(sessionFactory);
        sessionFactory.setGateFactory(gateFactory);
        sessionFactory.setDaoFactory(getBean(DaoFactory.class));
        return sessionFactory;
    }
}
