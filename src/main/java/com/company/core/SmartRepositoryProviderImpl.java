/*
 * Implements RepositoryProvider by passing each call to one of two delegates: an embedded provider
 * ("stream") or a PostgreSQL provider ("saas"). The saas delegate is chosen when the repository's
 * database config file exists, or when the session factory asks to create a SaaS repository.
 * Otherwise stream is chosen. The choice is stored in a thread-local, and the no-argument
 * getConnection reads it, so a path- or session-based call must come first on the same thread.
 * Shutdown with a null session factory shuts down both delegates and then deletes the temporary
 * directory.
 */
package com.company.core;

import com.company.core.data.RepositoryInfo;
import com.company.core.data.SessionFactory;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.util.Constants;
import com.company.product.util.FileUtils;
import com.nakivo.nbr.controller.backup.remote.BackupProtocolUtils;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.AbstractDataSource;
import org.springframework.stereotype.Component;

@Component
public class SmartRepositoryProviderImpl extends AbstractDataSource implements RepositoryProvider {

    /**
     * Both delegates are created once, in the constructor, and shared by all threads.
     */
    private final RepositoryProvider stream;
    private final RepositoryProvider saas;

    /**
     * Holds the provider most recently chosen on the current thread; it is empty until getProvider
     * has run on that thread.
     */
    private final ThreadLocal<RepositoryProvider> selectedProvider;

    public SmartRepositoryProviderImpl() {
        this.stream = new EmbeddedRepositoryProviderImpl();
        this.saas = new PostgreSqlRepositoryProviderImpl();
        this.selectedProvider = new ThreadLocal<>();
    }

    @Override
    public void define(SessionFactory<?, ?> sessionFactory) {
        getProvider(sessionFactory).define(sessionFactory);
    }

    @Override
    public RepositoryInfo repositoryInfo(SessionFactory<?, ?> sessionFactory) {
        return getProvider(sessionFactory).repositoryInfo(sessionFactory);
    }

    @Override
    public boolean delete(SessionFactory<?, ?> sessionFactory) {
        return getProvider(sessionFactory).delete(sessionFactory);
    }

    @Override
    public boolean shutdown(SessionFactory<?, ?> sessionFactory) {
        // With a session factory only its own provider is shut down; with null, both providers
        // are.
        if (Objects.nonNull(sessionFactory)) {
            return getProvider(sessionFactory).shutdown(sessionFactory);
        }
        ApplicationContextProvider.getDefaultLogger().info("Shutdown all datasource!");
        // The non-short-circuit & makes both shutdown calls run even if the first returns false;
        // the result is true only if both succeed.
        boolean result = stream.shutdown(null) & saas.shutdown(null);
        // The temporary directory is removed only after both providers have shut down.
        File tmp = new File(Constants.TMP_DIR);
        if (tmp.exists()) {
            ApplicationContextProvider.getDefaultLogger().info("Deleting temporary directory: {}", tmp.getAbsolutePath());
            FileUtils.remove(tmp);
        }
        return result;
    }

    @Override
    public PrimaryProtocol.Status.RepositoryContent.Builder getDetails(SessionFactory<?, ?> sessionFactory) {
        return getProvider(sessionFactory).getDetails(sessionFactory);
    }

    @Override
    public boolean isStream(SessionFactory<?, ?> sessionFactory) {
        return getProvider(sessionFactory).isStream(sessionFactory);
    }

    @Override
    public boolean isSaaS(SessionFactory<?, ?> sessionFactory) {
        return getProvider(sessionFactory).isSaaS(sessionFactory);
    }

    @Override
    public void hasFreeSpace(SessionFactory<?, ?> sessionFactory) {
        getProvider(sessionFactory).hasFreeSpace(sessionFactory);
    }

    @Override
    public Connection getConnection(String path) {
        // Path-based lookups never force SQL, so only the config file decides here.
        return getProvider(path, false).getConnection(path);
    }

    @Override
    public DataSource getDataSource(String path) {
        return getProvider(path, false).getDataSource(path);
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Relies on the provider stored by an earlier call on this thread.
        return selectedProvider.get().getConnection();
    }

    private RepositoryProvider getProvider(SessionFactory<?, ?> sessionFactory) {
        int flags = ProtobufUtil.getSourceRepositoryFlags(sessionFactory);
        // The flag is true only when the repository flags request creation and the source
        // repository options equal SAAS_REPOSITORY. A new SaaS repository has no config file yet,
        // so this flag is what routes it to saas.
        return getProvider(RepositoryUtil.getRepositoryPath(sessionFactory),
                BackupProtocolUtils.isCreateRepository(flags) && Objects.equals(RepositoryConstants.DATA_STORAGE_TYPE.SAAS_REPOSITORY.name(),
                        ProtobufUtil.getSourceRepository(sessionFactory).getOptions()));
    }

    // an existing database config file, or an explicit SQL request, selects the SaaS provider
    private RepositoryProvider getProvider(String path, boolean sql) {
        File file = new File(getConfigFileName(path));
        // The stream provider is chosen only when the config file is absent and SQL was not
        // requested.
        if (!file.exists() && !sql) {
            selectedProvider.set(stream);
        } else {
            selectedProvider.set(saas);
        }
        // Returns the provider just stored, leaving it in place for later getConnection() calls on
        // this thread.
        return selectedProvider.get();
    }


}
