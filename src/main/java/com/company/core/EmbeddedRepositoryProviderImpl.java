/*
 * Manages SQLite data sources for per-backup metadata files, keeping one single-connection Hikari
 * pool per file path in the inherited dataSources map. define resolves the session's metadata
 * file, evicts a cached pool whose file has become empty, requires the file to exist, creates and
 * migrates a pool under a per-path lock, and records the path as current. shutdown closes and
 * removes the pool for one session's file, or every pool when called without a session. The
 * remaining methods report a stream repository, file size details and cache folder free space.
 */
package com.company.core;

import com.company.core.data.SessionFactory;
import com.company.core.util.LiquibaseUtil;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SaaS2StreamUtils;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.Constants;
import com.company.product.util.ConverterUtils;
import com.company.product.util.FileUtils;
import com.company.product.util.SqlUtils;
import com.company.product.util.StringUtils;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.sql.DataSource;

import org.sqlite.JDBC;
import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteOpenMode;

public class EmbeddedRepositoryProviderImpl extends AbstractRepository {

  /**
   * SQLite pools get a single connection, matching the exclusive locking mode set in
   * createHikariConfig.
   */
  private static final int DEFAULT_MAX_POOL_SIZE_FOR_SQLITE = 1;

  @Override
  public void define(SessionFactory<?, ?> sessionFactory) {
    if (isShutdowning()) {
      sessionFactory.registerError(CommonException.build("Force APP shutting down..."));
      sessionFactory.isAborted();
    }
    // Sessions without a backup id leave the current data source and path untouched.
    var backupId = ProtobufUtil.getBackupId(sessionFactory);
    if (StringUtils.isEmpty(backupId)) {
      return;
    }
    String path = SaaS2StreamUtils.getMetadataFile(sessionFactory).getPath();
    DataSource ds = getDataSource(path);
    // A cached pool on a zero-length file is treated as stale; the check is repeated under the
    // per-path lock so only one thread closes and evicts it.
    if (Objects.nonNull(ds) && new File(path).length() == 0) {
      synchronized (super.getLock(path)) {
        ds = getDataSource(path);
        if (Objects.nonNull(ds) && new File(path).length() == 0) {
          sessionFactory.info("Evict stale datasource for recreated file: \"{}\"", path);
          if (ds instanceof AutoCloseable) {
            SqlUtils.close((AutoCloseable) ds);
          }
          super.dataSources.remove(path);
          ds = null;
        }
      }
    }
    // Fast path when the path is already current and its pool is cached.
    if (Objects.equals(path, super.getPath()) && Objects.nonNull(ds)) {
      return;
    } else {
      sessionFactory.info("Define datasource for: \"{}\"", path);
      // A missing file raises an IO CommonException carrying the backup-repository-path-missing id
      // before any pool is opened on it.
      if (!new File(path).exists()) {
        sessionFactory.info("Missing database for: \"{}\"", path);
        throw CommonException.newBuilder()
            .setId(PrimaryProtocolExtender.ErrorCode.BACKUP_REPOSITORY_PATH_MISSING.getCode())
            .setCode(ExceptionCode.IO)
            .build();
      }
    }
    if (Objects.isNull(ds)) {
      // Re-checked under the lock so concurrent sessions build at most one pool per path.
      synchronized (getLock(path)) {
        ds = getDataSource(path);
        if (Objects.isNull(ds)) {
          try {
            HikariConfig hikariConfig = createHikariConfig(sessionFactory, path);
            // getBean with a config argument runs the prototype dataSource factory, yielding a
            // fresh pool.
            ds = ApplicationContextProvider.getApplicationContext().getBean(HikariDataSource.class, hikariConfig);
            // The schema is applied from the configured Liquibase changelog before the pool is
            // cached, so cached pools are already migrated.
            LiquibaseUtil.prepareStructures(ds, ApplicationContextProvider
                .getRequiredProperty("liquibase.embedded.master.changelog"));
            super.dataSources.put(path, ds);
          } catch (Throwable th) {
            if (Objects.nonNull(ds)) {
              SqlUtils.close((HikariDataSource) ds);
            }
            throw CommonException.build(th);
          }
        }
      }
    }
    // The path becomes current whether the pool was reused or newly created.
    super.setPath(path);
  }

  private HikariConfig createHikariConfig(SessionFactory<?, ?> sessionFactory, String path) {
    sessionFactory.info("Try to init Embedded DataSource pool!");
    sessionFactory.info("URI: \"{}\"", path);
    String userName = getUserName();
    sessionFactory.info("Username: \"{}\"", userName);
    String password = getPassword();
    sessionFactory.info("UserPassword: \"{}\"", StringUtils.mask(password));
    sessionFactory.info("HikariConfig: maxPoolSize=\"{}\" (SQLite DB)", DEFAULT_MAX_POOL_SIZE_FOR_SQLITE);
    // SQLite runs without a mutex, with sync off, a one-minute busy timeout, exclusive locking, no
    // journal, in-memory temp storage, UTF-8 and enforced foreign keys.
    SQLiteConfig config = new SQLiteConfig();
    config.setOpenMode(SQLiteOpenMode.NOMUTEX);
    config.setSynchronous(SQLiteConfig.SynchronousMode.OFF);
    config.setBusyTimeout((int) Constants.MILLIS_IN_MINUTE);
    config.setLockingMode(SQLiteConfig.LockingMode.EXCLUSIVE);
    config.setJournalMode(SQLiteConfig.JournalMode.OFF);
    config.setTempStore(SQLiteConfig.TempStore.MEMORY);
    config.setEncoding(SQLiteConfig.Encoding.UTF8);
    config.enforceForeignKeys(true);
    HikariConfig hikariConfig = new HikariConfig();
    // Connections wait up to five minutes; the pool is named after the database name.
    hikariConfig.setConnectionTimeout(5 * Constants.MILLIS_IN_MINUTE);
    hikariConfig.setDriverClassName(JDBC.class.getName());
    hikariConfig.setPoolName(getDatabaseName());
    hikariConfig.setPassword(getPassword());
    hikariConfig.setUsername(getUserName());
    hikariConfig.setMaximumPoolSize(DEFAULT_MAX_POOL_SIZE_FOR_SQLITE);
    hikariConfig.setJdbcUrl("jdbc:sqlite:" + path);
    hikariConfig.setDataSourceProperties(config.toProperties());
    return hikariConfig;
  }

  @Override
  public boolean delete(SessionFactory<?, ?> sessionFactory) {
    String path = RepositoryUtil.getRepositoryPath(sessionFactory);
    // Removes a fixed subfolder under the repository path and returns the result of
    // FileUtils.remove.
    return FileUtils.remove(new File(String.join("/", path, "NakivoBackup")));
  }

  @Override
  public boolean shutdown(SessionFactory<?, ?> sessionFactory) {
    // A null session means a full shutdown: forceShutdown runs, and then every cached pool is
    // closed.
    if (Objects.isNull(sessionFactory)) {
      super.forceShutdown();
    }
    Set<Map.Entry<String, DataSource>> entries = super.dataSources.entrySet();
    // Entries are dropped through the iterator so the map can change during the loop.
    for (Iterator<Map.Entry<String, DataSource>> iterator = entries.iterator(); iterator.hasNext(); ) {
      Map.Entry<String, DataSource> entry = iterator.next();
      if (Objects.isNull(sessionFactory) || Objects
          .equals(SaaS2StreamUtils.getMetadataFile(sessionFactory).getPath(), entry.getKey())) {
        DataSource ds = entry.getValue();
        if (ds instanceof AutoCloseable) {
          SqlUtils.close((AutoCloseable) ds);
        }
        iterator.remove();
      }
    }
    return true;
  }

  @Override
  public PrimaryProtocol.Status.RepositoryContent.Builder getDetails(SessionFactory<?, ?> sessionFactory) {
    String path = RepositoryUtil.getRepositoryPath(sessionFactory);
    File file = new File(path);
    // Capacity is free space plus file length, while allocated and consumed both equal the file
    // length; 10 GB free and a 2 MB file give a capacity of 10 GB + 2 MB.
    return PrimaryProtocol.Status.RepositoryContent.newBuilder()
        .setCapacity(file.getFreeSpace() + file.length())
        .setAllocated(file.length())
        .setConsumed(file.length())
        .setFree(file.getFreeSpace());
  }

  @Override
  public boolean isStream(SessionFactory<?, ?> sessionFactory) {
    // Always a stream repository and never SaaS, so the exception enrichment labels it "stream".
    return true;
  }

  @Override
  public boolean isSaaS(SessionFactory<?, ?> sessionFactory) {
    return false;
  }

  @Override
  public void hasFreeSpace(SessionFactory<?, ?> sessionFactory) {
    String path = SaaS2StreamUtils.initBasePath(sessionFactory);
    // Free space is measured on the parent folder of the base path.
    path = new File(path).getParentFile().getAbsolutePath();
    long freeSpace = RepositoryUtil.getFreeSpace(path, sessionFactory);
    // require at least 5 GiB of free space in the cache folder
    if (freeSpace < REPOSITORY_FREE_SPACE_LIMIT) {
      throw CommonException.newBuilder().setMessage("Java transporter cache folder \"%s\" is out of space \"%s\"",
              path, ConverterUtils.formatExtendedSize(freeSpace))
          .setId(PrimaryProtocolExtender.ErrorCode.CACHE_FOLDER_TMP_NO_SPACE.getCode())
          .build();
    }
  }

}
