/*
 * Defines what a repository back-end must provide: it is a JDBC DataSource, it is managed through
 * a SessionFactory (define, delete, shutdown, details, free-space check), and it can look up
 * connections and data sources by repository path. The default methods read the database user,
 * database name and file locations from application properties. Config files are placed under
 * "<path>/NakivoBackup/". The password is built from a salt property.
 */
package com.company.core;

import com.company.core.data.RepositoryInfo;
import com.company.core.data.SessionFactory;
import com.company.core.util.RepositoryUtil;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.StringUtils;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.sql.Connection;

import javax.sql.DataSource;

public interface RepositoryProvider extends DataSource {

    /**
     * 5 × 1024³ = 5,368,709,120 bytes; the long literals keep the product from overflowing int.
     */
    long REPOSITORY_FREE_SPACE_LIMIT = 5L * 1024L * 1024L * 1024L;

    default RepositoryInfo repositoryInfo(SessionFactory<?, ?> sessionFactory) {
        // This default reports the SaaS repository type whatever session factory is passed in.
        return RepositoryInfo.typeOf(RepositoryConstants.DATA_STORAGE_TYPE.SAAS_REPOSITORY);
    }

    void define(SessionFactory<?, ?> sessionFactory);

    boolean delete(SessionFactory<?, ?> sessionFactory);

    boolean shutdown(SessionFactory<?, ?> sessionFactory);

    Connection getConnection(String path);

    DataSource getDataSource(String path);

    default String getUserName() {
        // Falls back to the repository owner's user name when jdbc.userName is not set.
        return ApplicationContextProvider.getProperty("jdbc.userName", String.class, RepositoryUtil.getOwnerUserName());
    }

    default String getPassword() {
        final String userPasswordSalt = ApplicationContextProvider.getRequiredProperty("jdbc.userPassword.salt");
        // Converts the salt string to a long, which is then written in base 36; a value of 35, for
        // example, becomes "z".
        final long hash = StringUtils.convertToLong(userPasswordSalt);
        // The password is the user name, the base-36 value and the salt, joined by double-quote
        // characters.
        return String.join("\"", getUserName(), Long.toString(hash, 36), userPasswordSalt);
    }

    @Override
    default Connection getConnection(String username, String password) {
        // Connecting with credentials always throws UNSUPPORTED; connections are meant to be
        // obtained by path.
        throw CommonException.newBuilder().setCode(ExceptionCode.UNSUPPORTED).build();
    }

    default String getDatabaseName() {
        // Uses a fixed default name when jdbc.database.name is not set.
        return  ApplicationContextProvider.getProperty("jdbc.database.name", String.class, "nakivo");
    }

    @Deprecated
    default String getAutoOptionsFileName(String path) {
        // Gives the path of the auto-options file inside the repository's NakivoBackup folder.
        return String.join("/", path, "NakivoBackup",
                ApplicationContextProvider.getRequiredProperty("postgresql.auto.optionsFileName"));
    }

    default String getConfigFileName(String path) {
        // SmartRepositoryProviderImpl checks whether this file exists to choose between its
        // delegates.
        return String.join("/", path, "NakivoBackup",
                ApplicationContextProvider.getRequiredProperty("postgresql.configFileName"));
    }

    PrimaryProtocol.Status.RepositoryContent.Builder getDetails(SessionFactory<?, ?> sessionFactory);

    boolean isStream(SessionFactory<?, ?> sessionFactory);

    boolean isSaaS(SessionFactory<?, ?> sessionFactory);

    void hasFreeSpace(SessionFactory<?, ?> sessionFactory);

}
