/*
 * Runs and tracks a local PostgreSQL instance for each backup repository path and exposes it as a
 * Hikari connection pool. define is the entry point: it starts or reuses the instance through
 * getOrInitInstance, start, init and doStart, builds the pool, rewrites the options file and runs
 * Liquibase. External programs are launched from per-OS command patterns in application
 * properties, filled in by buildCommand. State shared with the superclass is the dataSources map
 * keyed by repository path, a per-path lock and the current path. stop always removes and closes
 * the pool before stopping the instance, and the remaining methods report repository type and disk
 * usage.
 */
package com.company.core;

import com.company.core.dao.model.ObjectRow;
import com.company.core.data.PostgreSqlStatus;
import com.company.core.data.RepositoryInfo;
import com.company.core.data.SessionFactory;
import com.company.core.util.LiquibaseUtil;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.data.OperatingSystem;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.ArrayUtils;
import com.company.product.util.CommonUtils;
import com.company.product.util.Constants;
import com.company.product.util.ConverterUtils;
import com.company.product.util.FileUtils;
import com.company.product.util.SqlUtils;
import com.company.product.util.StreamUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.SystemUtils;
import com.company.product.util.ThreadUtils;
import com.nakivo.nbr.controller.backup.remote.BackupProtocolUtils;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.postgresql.Driver;

public class PostgreSqlRepositoryProviderImpl extends AbstractRepository {
  /**
   * Sums the byte sizes of the files under the directory. Entries whose attributes cannot be read
   * are skipped, and an IOException from the walk itself is swallowed, so the result can be a
   * partial total but the walk never throws.
   */
  public static long getUsedSizeOptimal(File repositoryFile) {
    final AtomicLong size = new AtomicLong(0L);

    try {
      Files.walkFileTree(repositoryFile.toPath(), new SimpleFileVisitor<Path>() {
        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
          // Skipping the subtree keeps everything under the PostgreSQL tablespace directory out of
          // the total.
          if (Objects.equals("pg_tblspc", dir.toFile().getName())) {
            return FileVisitResult.SKIP_SUBTREE;
          } else if (Objects.equals("nbr_blob", dir.toFile().getName())) {
            return FileVisitResult.SKIP_SUBTREE;
          }
          return super.preVisitDirectory(dir, attrs);
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
          size.addAndGet(attrs.size());
          return super.visitFile(file, attrs);
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException exc) {
          // A file that fails, for example one removed during the walk, adds nothing and the walk
          // goes on.
          return FileVisitResult.CONTINUE;
        }
      });
    } catch (IOException ex) {
      CommonException.ignore(ex);
    }

    return size.get();
  }

  /**
   * Placeholders that buildCommand replaces in a command pattern read from properties.
   */
  private static final String LABEL_DATABASE_NAME = "%DATABASE_NAME%";
  private static final String LABEL_OWNER_USER = "%OWNER_USER%";
  private static final String LABEL_OWNER_GROUP = "%OWNER_GROUP%";
  private static final String LABEL_USER = "%USER%";
  private static final String LABEL_PORT = "%PORT%";
  /**
   * Replaced after the pattern is split on spaces, with the repository data subfolder, so a path
   * containing spaces still stays a single argument.
   */
  private static final String LABEL_PATH = "%PATH%";
  /**
   * Becomes a literal space after splitting, which lets a single argument contain spaces.
   */
  private static final String LABEL_SPACE = "%SPACE%";
  private static final String LABEL_PSQL = "%PSQL%";

  /**
   * Tried first by doStart; if it is busy, any free port is used instead.
   */
  private final int defaultPostgresPort = 5432;
  /**
   * These keys are written by createRepositoryOptions and read back by getRepositoryType, so both
   * sides depend on the same names.
   */
  private final String chunkedKey = "chunked";
  private final String shiftedKey = "shifted";
  private final String consistentKey = "consistent";
  private final String compressionKey = "compression";
  private final String deduplicatedKey = "deduplicated";

  @Override
  public RepositoryInfo repositoryInfo(SessionFactory<?, ?> sessionFactory) {
    String path = RepositoryUtil.getRepositoryPath(sessionFactory);
    File repositoryFile = new File(String.join("/", path, "NakivoBackup"));

    if (repositoryFile.exists()) {
      return getRepositoryType(path);
    }

    throw CommonException.newBuilder()
      .setId(PrimaryProtocolExtender.ErrorCode.BACKUP_REPOSITORY_MISSING.getCode())
      .setCode(ExceptionCode.FILE_NOT_FOUND)
      .build();
  }

  /**
   * Without a PostgreSQL config file the repository is reported as forever-incremental. Otherwise
   * the options file supplies chunked, shifted, consistent, compression and deduplicated, in that
   * order, followed by the SaaS type name. An unreadable or missing options file falls back to the
   * plain SaaS type.
   */
  private RepositoryInfo getRepositoryType(String path) {
    File postgresConfigFile = new File(getConfigFileName(path));

    if (!postgresConfigFile.exists()) {
      return RepositoryInfo.typeOf(RepositoryConstants.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL);
    }

    try (FileInputStream fis = new FileInputStream(getOptionsFileName(path))) {
      Properties prop = new Properties();
      prop.load(fis);

      return RepositoryInfo.postgresOpts(Stream.of(
        prop.getProperty(chunkedKey),
        prop.getProperty(shiftedKey),
        prop.getProperty(consistentKey),
        prop.getProperty(compressionKey),
        prop.getProperty(deduplicatedKey),
        RepositoryConstants.DATA_STORAGE_TYPE.SAAS_REPOSITORY.name()
      ).toArray(String[]::new));
    } catch (IOException ex) {
      CommonException.ignore(ex);
    }

    return RepositoryInfo.typeOf(RepositoryConstants.DATA_STORAGE_TYPE.SAAS_REPOSITORY);
  }

  @Override
  public void define(SessionFactory<?, ?> sessionFactory) {
    // During application shutdown an error is registered on the session before any other work.
    if (super.isShutdowning()) {
      sessionFactory.registerError(CommonException.build("Force APP shutting down..."));
      sessionFactory.isAborted();
    }
    String path = RepositoryUtil.getRepositoryPath(sessionFactory);
    DataSource ds = getDataSource(path);

    // Fast path: the path is already current and its pool is cached.
    if (Objects.equals(path, super.getPath()) && Objects.nonNull(ds)) {
      return;
    }
    sessionFactory.info("Define datasource for: \"{}\"", path);

    // A missing repository directory fails with an IO error before any instance is started.
    if (!new File(path).exists()) {
      sessionFactory.info("Missing database for: \"{}\"", path);
      throw CommonException.newBuilder()
        .setId(PrimaryProtocolExtender.ErrorCode.BACKUP_REPOSITORY_PATH_MISSING.getCode())
        .setCode(ExceptionCode.IO)
        .build();
    }

    if (Objects.isNull(ds)) {
      synchronized (super.getLock(path)) {
        ds = getDataSource(path);

        if (Objects.isNull(ds)) {
          try {
            // The blob folder may sit inside the data subfolder or beside it, but never in both
            // places.
            File insideBlobFolder = new File(String.join("/", path, "NakivoBackup", "nbr_blob"));
            File outsideBlobFolder = new File(String.join("/", path, "nbr_blob"));
            if (insideBlobFolder.exists() && outsideBlobFolder.exists()) {
              throw CommonException.build("Paths \"%s\" and \"%s\" exists. This \"nbr_blob\" folder can only be in one of them.", insideBlobFolder.getAbsolutePath(), outsideBlobFolder.getAbsolutePath());
            }
            // The blob folder is kept outside the data subfolder only while getOrInitInstance
            // runs, then moved back. If that call throws, the folder stays outside; on the next
            // define the inside copy is absent, so no move happens and the folder is moved back in
            // after the instance comes up.
            if (insideBlobFolder.exists()) {
              Files.move(insideBlobFolder.toPath(), outsideBlobFolder.toPath());
            }
            RepositoryInfo repositoryInfo = getOrInitInstance(path, sessionFactory, false);
            if (outsideBlobFolder.exists()) {
              Files.move(outsideBlobFolder.toPath(), insideBlobFolder.toPath());
            }

            sessionFactory.info("PostgreSql instance:");
            sessionFactory.info("Pid: \"{}\"", repositoryInfo.getPid());
            sessionFactory.info("Path: \"{}\"", repositoryInfo.getPath());
            sessionFactory.info("Host: \"{}\"", repositoryInfo.getHost());
            sessionFactory.info("Port: \"{}\"", repositoryInfo.getPort());
            sessionFactory.info("Status: \"{}\"", repositoryInfo.getStatus());
            sessionFactory.info("Instance initialized");

            HikariConfig hikariConfig = createHikariConfig(sessionFactory, repositoryInfo);
            sessionFactory.info("Hikari config ready");

            // The pool is obtained as a bean from the application context, with the config as its
            // argument.
            ds = ApplicationContextProvider.getApplicationContext().getBean(HikariDataSource.class, hikariConfig);
            sessionFactory.info("Connection pool created");

            // Rewritten on every fresh definition from the current session's repository flags.
            createRepositoryOptions(path, sessionFactory);
            sessionFactory.info("File \"{}\" updated", getOptionsFileName(path));

            // The schema is brought up to date through the new pool before the pool is registered.
            LiquibaseUtil.prepareStructures(ds, ApplicationContextProvider.getRequiredProperty("liquibase.master.changelog"));
            sessionFactory.info("Liquibase execution completed");

            File defaultConfigFile = new File(String.join("/", path, "NakivoBackup", ApplicationContextProvider.getProperty("postgresql.defaultConfigFileName", String.class, null)));
            File customConfigFile = new File(String.join("/", path, "NakivoBackup", ApplicationContextProvider.getProperty("postgresql.autoConfigFileName", String.class, null)));
            // Logging the config files is informational only, so any failure while printing them
            // is ignored.
            for (File file: Arrays.asList(defaultConfigFile, customConfigFile)) {
              try {
                printConfigFiles(file, sessionFactory);
              } catch (Throwable th) {
                CommonException.ignore(th);
              }
            }

            // Registered only after every step has succeeded. On any failure the catch closes the
            // pool and rethrows, so dataSources never holds a partly prepared pool.
            super.dataSources.put(path, ds);
            BlobCleanup.checkBackupObjects(path);
          } catch (Throwable th) {
            if (Objects.nonNull(ds)) {
              SqlUtils.close((HikariDataSource) ds);
            }
            throw CommonException.build(th);
          }
        }
      }
    }

    // Also reached when a pool already existed but a different path was current, which switches
    // the current path.
    super.setPath(path);
  }

  /**
   * Logs each line of the file, trimmed by correctSpace, skipping blank lines and lines starting
   * with "#". A missing file gets only a one-line notice.
   */
  private void printConfigFiles(File file, SessionFactory<?, ?> sessionFactory) {
    if (!file.exists()) {
      sessionFactory.info("Config file \"{}\" - not exists.", file.getName());
      return;
    }
    String content = FileUtils.readAllAsString(file);
    List<String> lines = StreamUtils.lines(content);

    sessionFactory.info("BEGIN CONFIG CONTENT ***** {} *****", file.getName());
    for (String line : lines) {
      line = StringUtils.correctSpace(line);
      if (StringUtils.isEmpty(line)) {
        continue;
      }
      if (line.startsWith("#")) {
        continue;
      }
      sessionFactory.info(line);
    }
    sessionFactory.info("END CONFIG CONTENT ***** {} *****", file.getName());
  }

  private HikariConfig createHikariConfig(SessionFactory<?, ?> sessionFactory, RepositoryInfo repositoryInfo) {
    sessionFactory.info("Try to init PostgreSql DataSource pool!");
    String databaseName = getDatabaseName();
    // The URL pattern receives the host, the port and the database name, in that order.
    String jdbcUrl = String.format(ApplicationContextProvider.getRequiredProperty("jdbc.url.pattern"), repositoryInfo.getHost(), repositoryInfo.getPort(), databaseName);
    sessionFactory.info("URI: \"{}\"", jdbcUrl);
    String userName = getUserName();
    sessionFactory.info("Username: \"{}\"", userName);
    String password = getPassword();
    sessionFactory.info("UserPassword: \"{}\"", StringUtils.mask(password));

    String maxPoolSizeKey = "jdbc.maxPoolSize";
    // Pool size comes from the custom config first, then from the session's Java argument. A value
    // of 0 means 50, for example when the argument is unset and reads as 0.
    Integer maxPoolSize = OutsidePropertyProvider.getCustomConfig(sessionFactory, maxPoolSizeKey);
    if (Objects.isNull(maxPoolSize)) {
      maxPoolSize = ProtobufUtil.getJavaIntArg(sessionFactory, maxPoolSizeKey);
    }
    if (Objects.equals(maxPoolSize, 0)) {
      maxPoolSize = 50;
    }
    sessionFactory.info("HikariConfig: maxPoolSize=\"{}\" (PostgreSQL DB)", maxPoolSize);

    HikariConfig config = new HikariConfig();
    config.setDriverClassName(Driver.class.getName());
    // Every pooled connection runs its session in UTC.
    config.setConnectionInitSql("SET time zone 'UTC'");
    config.setMaximumPoolSize(maxPoolSize);
    config.setPoolName(databaseName);
    config.setUsername(userName);
    config.setPassword(password);
    config.setJdbcUrl(jdbcUrl);
    // Connection validation may take up to five minutes.
    config.setValidationTimeout(Constants.MILLIS_IN_MINUTE*5L);

    return config;
  }

  /**
   * Decodes the repository flags into four booleans and a compression name and stores them as a
   * properties file. Write failures are rethrown.
   */
  private void createRepositoryOptions(String path, SessionFactory<?, ?> sessionFactory) {
    int flags = getRepositoryFlags(sessionFactory);
    Properties prop = new Properties();

    prop.setProperty(chunkedKey, StringUtils.asString(BackupProtocolUtils.isChunked(flags)));
    prop.setProperty(shiftedKey, StringUtils.asString(BackupProtocolUtils.isShifted(flags)));
    prop.setProperty(consistentKey, StringUtils.asString(BackupProtocolUtils.isConsistent(flags)));
    prop.setProperty(deduplicatedKey, StringUtils.asString(BackupProtocolUtils.isDeduplicated(flags)));
    prop.setProperty(compressionKey, BackupProtocolUtils.getCompression(flags).name());

    try (FileOutputStream fos = new FileOutputStream(getOptionsFileName(path))) {
      prop.store(fos, null);
    } catch (IOException ex) {
      throw CommonException.build(ex);
    }
  }

  /**
   * Source repository flags take priority; the target flags are used only when the source flags
   * are 0.
   */
  private int getRepositoryFlags(SessionFactory<?, ?> sessionFactory) {
    int flags = ProtobufUtil.getSourceRepositoryFlags(sessionFactory);
    if (flags == 0) {
      flags = ProtobufUtil.getTargetRepositoryFlags(sessionFactory);
    }
    return flags;
  }

  private String getOptionsFileName(String path) {
    return String.join("/", path, "NakivoBackup", ApplicationContextProvider.getRequiredProperty("postgresql.optionsFileName"));
  }

  @Override
  public boolean delete(SessionFactory<?, ?> sessionFactory) {
    String path = RepositoryUtil.getRepositoryPath(sessionFactory);
    stop(path, true, sessionFactory);
    return FileUtils.remove(new File(String.join("/", path, "NakivoBackup")));
  }

  @Override
  public boolean shutdown(SessionFactory<?, ?> sessionFactory) {
    if (Objects.isNull(sessionFactory)) {
      super.forceShutdown();
    }
    for (Map.Entry<String, DataSource> entry: super.dataSources.entrySet()) {
      if (Objects.nonNull(sessionFactory)) {
        String path = RepositoryUtil.getRepositoryPath(sessionFactory);
        if (!Objects.equals(path, entry.getKey())) {
          continue;
        }
      }
      stop(entry.getKey(), sessionFactory);
    }
    return true;
  }

  /**
   * Starts the instance when there is no pid file or when a restart is forced, then loops until
   * the pid file describes a reachable instance that is neither starting nor stopping and that
   * serves this path. Unreachable leads to a single forced restart: in restart mode
   * getRepositoryInfo throws instead of returning null, so the recursion goes at most one level
   * deep.
   */
  private RepositoryInfo getOrInitInstance(String path, SessionFactory<?, ?> sessionFactory, boolean restartInstance) {
    File postgresPidFile = getPidFileName(path);

    if (!restartInstance && postgresPidFile.exists()) {
      sessionFactory.debug("PostgreSql pid file exist \"{}\"!", postgresPidFile.getPath());
    } else {
      if (restartInstance) {
        sessionFactory.debug("Force restart PostgreSql instance!");
        stop(path, true, sessionFactory);
        // The stale pid file has to go before start so its old host and port are not read back.
        if (postgresPidFile.exists() && !postgresPidFile.delete()) {
          throw CommonException.build("Remove postgres pid file - failed.");
        }

        sessionFactory.debug("PostgreSql remove pid file \"{}\"!", postgresPidFile.getPath());
      } else {
        sessionFactory.debug("PostgreSql instance not running!");
      }

      start(path, sessionFactory);
    }

    while (true) {
      RepositoryInfo repositoryInfo = getRepositoryInfo(postgresPidFile, sessionFactory, restartInstance);

      if (Objects.isNull(repositoryInfo)) {
        repositoryInfo = getOrInitInstance(path, sessionFactory, true);
      }

      // A starting instance is polled again after a minute.
      if (Objects.equals(PostgreSqlStatus.STARTING, repositoryInfo.getStatus())) {
        sessionFactory.info("Waiting for an instance to be ready");
        ThreadUtils.sleep(Constants.MILLIS_IN_MINUTE);
        continue;
      }
      if (Objects.equals(PostgreSqlStatus.STOPPING, repositoryInfo.getStatus())) {
        sessionFactory.info("Waiting for an instance to stop");
        ThreadUtils.sleep(Constants.MILLIS_IN_MINUTE);
        // Once the pid file is deleted, the next pass finds no info and forces a restart.
        postgresPidFile.delete();
        continue;
      }

      // The path-check command's output has to mention this repository path for the instance to be
      // accepted.
      String[] command = buildCommand("path.pattern", path, repositoryInfo.getPort());
      sessionFactory.info("Exec command: \"{}\"", ArrayUtils.toString(command));

      Process process = SystemUtils.syncExec(command);
      String str = FileUtils.readAll(process.getInputStream(), Constants.MILLIS_IN_MINUTE);

      if (str.contains(path)) {
        return repositoryInfo;
      }

      // The running instance serves another data directory
      postgresPidFile.delete();
    }
  }

  /**
   * Builds the info from the pid file lines and returns it only if its host and port accept
   * connections. Otherwise it returns null, or throws when restartInstance is set.
   */
  private RepositoryInfo getRepositoryInfo(File postgresPidFile, SessionFactory<?, ?> sessionFactory, boolean restartInstance) {
    RepositoryInfo repositoryInfo = null;

    if (postgresPidFile.exists()) {
      String pidContent = FileUtils.readAllAsString(postgresPidFile);
      List<String> lines = StreamUtils.lines(pidContent);

      if (lines.size() > 0) {
        repositoryInfo = RepositoryInfo.postgres(lines.toArray(new String[0]));
      }
    }

    if (!Objects.isNull(repositoryInfo) && SystemUtils.reachable(repositoryInfo.getHost(), repositoryInfo.getPort())) {
      return repositoryInfo;
    }

    if (Objects.nonNull(repositoryInfo)) {
      sessionFactory.debug("PostgreSql instance not reachable \"{}:{}\"", repositoryInfo.getHost(), repositoryInfo.getPort());
    }

    if (restartInstance) {
      throw CommonException.newBuilder()
        .setMessage("PostgreSql not reachable.")
        .build();
    }

    return null;
  }

  private File getPidFileName(String path) {
    return new File(String.join("/", path, "NakivoBackup", ApplicationContextProvider.getRequiredProperty("postgresql.pidFileName")));
  }

  /**
   * An existing config file means the instance is already initialized: this returns unless the
   * file is read-only, in which case it throws the read-only error. A new instance first needs
   * enough free space. On Linux a missing parent directory is created, then given permissions and
   * an owner, before initdb runs.
   */
  private void init(String path, SessionFactory<?, ?> sessionFactory) {
    File postgresConfigFile = new File(getConfigFileName(path));

    if (postgresConfigFile.exists()) {
      if (!RepositoryUtil.isReadOnly(postgresConfigFile, sessionFactory)) {
        return;
      }
      throw CommonException.newBuilder()
        .setId(PrimaryProtocolExtender.ErrorCode.BACKUP_REPOSITORY_READ_ONLY.getCode())
        .build();
    }

    hasFreeSpace(sessionFactory);
    sessionFactory.debug("PostgreSql no config file \"{}\"", postgresConfigFile.getPath());

    String[] command = buildCommand("initdb.pattern", path);

    try {
      if (Objects.equals(SystemUtils.getOS(), OperatingSystem.LINUX)) {
        if (!postgresConfigFile.getParentFile().exists()) {
          execCommand("mkdir", sessionFactory, buildCommand("mkdir.pattern", path));
          execCommand("chmod", sessionFactory, buildCommand("chmod.pattern", path));
          execCommand("chown", sessionFactory, buildCommand("chown.pattern", path));
        }
      }
      execCommand("init", sessionFactory, command);
    } catch (CommonException ex) {
      // Permission failures are reported as a read-only repository, with the original error kept
      // as the cause.
      if (ex.getMessage().contains("Permission denied")) {
        throw CommonException.newBuilder()
          .setId(PrimaryProtocolExtender.ErrorCode.BACKUP_REPOSITORY_READ_ONLY.getCode())
          .setCause(ex)
          .build();
      }
      throw ex;
    }
  }

  /**
   * Initializes if needed, starts the instance, waits 10 seconds and runs the check command. Exit
   * code 2 triggers creation of the database. A "database already exists" error counts as success,
   * and so does a timeout while the pid file exists. Any other error is rethrown.
   */
  private void start(String path, SessionFactory<?, ?> sessionFactory) {
    String[] command = ArrayUtils.empty(new String[0]);
    init(path, sessionFactory);

    try {
      int port = doStart(path, sessionFactory);
      ThreadUtils.sleep(TimeUnit.SECONDS.toMillis(10));

      command = buildCommand("check.pattern", path, port);
      sessionFactory.info("Exec command: \"{}\"", ArrayUtils.toString(command));
      Process process = SystemUtils.exec(command);
      sessionFactory.info("Return code {} executed command ", process.waitFor());

      // Special status: database does not exist
      if (process.waitFor() == 2) {
        sessionFactory.info("Database \"{}\" does not exist", getDatabaseName());
        command = buildCommand("create.database.pattern", path, port);
        sessionFactory.info("Create database by executed command: \"{}\"", ArrayUtils.toString(command));
        SystemUtils.syncExec(command);
      }
    } catch (CommonException ex) {
      if (CommonUtils.valueOrEmpty(ex.getMessage()).contains(String.format("database \"%s\" already exists", getDatabaseName()))) {
        // database is already there, nothing to create
        return;
      }

      if (!Objects.equals(ex.getCode(), ExceptionCode.TIMEOUT) || !getPidFileName(path).exists()) {
        throw ex;
      }
    } catch (InterruptedException ex) {
      sessionFactory.info("Failed to execute command: {}", ArrayUtils.toString(command));
      throw CommonException.build(ex);
    }
  }

  /**
   * Returns the port the instance was started on, which start then uses for its check. A start
   * error that mentions 0700 permissions gets one chmod and one retry; a second such error is
   * rethrown.
   */
  private int doStart(String path, SessionFactory<?, ?> sessionFactory) {
    int port = defaultPostgresPort;

    if (!SystemUtils.isFreePort(port)) {
      port = SystemUtils.getFreePort();
    }
    sessionFactory.debug("Get free port: \"{}\"", port);

    String[] command = buildCommand("start.pattern", path, port);
    boolean hasPermissionError = false;
    while (true) {
      try {
        execCommand("start", sessionFactory, command);
        return port;
      } catch (CommonException ex) {
        if (ex.getMessage().contains("u=rwx (0700)") && !hasPermissionError) {
          hasPermissionError = true;
          execCommand("/bin/chmod", sessionFactory, buildCommand("chmod.pattern", path));
        } else {
          throw ex;
        }
      }
    }
  }

  /**
   * The session may be null, for example when shutdown is called without one, so logging happens
   * only when it is present. Errors are always rethrown.
   */
  private void execCommand(String name, SessionFactory<?, ?> sessionFactory, String... command) {
    try {
      if (Objects.nonNull(sessionFactory)) {
        sessionFactory.info("Try to {} PostgreSql instance!", name);
        sessionFactory.debug("Exec command: \"{}\"", ArrayUtils.toString(command));
      }
      SystemUtils.syncExec(command);
      if (Objects.nonNull(sessionFactory)) {
        sessionFactory.info("PostgreSql {} instance successful!", name);
      }
    } catch (CommonException ex) {
      if (Objects.nonNull(sessionFactory)) {
        sessionFactory.info("PostgreSql {} instance failed!", name);
      }
      throw ex;
    }
  }

  private boolean stop(String path, SessionFactory<?, ?> sessionFactory) {
    return stop(path, false, sessionFactory);
  }

  /**
   * The pool is removed first so nothing keeps using an instance that is going down. Without a
   * config file there is nothing to stop. A failed stop counts as success once the pid file is
   * gone; otherwise it retries every 10 seconds. The 21st failure sees attempts at 20 and either
   * rethrows or, when silentlyContinue is set, returns true.
   */
  private boolean stop(String path, boolean silentlyContinue,SessionFactory<?, ?> sessionFactory) {
    removeDataSource(path);

    File postgresConfigFile = new File(getConfigFileName(path));

    if (postgresConfigFile.exists()) {
      String[] command = buildCommand("stop.pattern", path);
      int attempts = 0;
      while (true) {
        try {
          execCommand("stop", sessionFactory, command);
          return true;
        } catch (CommonException ex) {
          File postgresPidFile = getPidFileName(path);

          if (!postgresPidFile.exists()) {
            if (Objects.nonNull(sessionFactory)) {
              sessionFactory.info("PostgreSql is stopped... PID file not exists.");
            }
            return true;
          }

          if (attempts++ >= 20) {
            if (!silentlyContinue) {
              throw ex;
            }

            return true;
          }
          ThreadUtils.sleep(TimeUnit.SECONDS.toMillis(10));
        }
      }
    }

    return true;
  }

  /**
   * Removes the path's pool from the shared map and closes it when it is closeable.
   */
  private void removeDataSource(String path) {
    DataSource ds = super.dataSources.remove(path);
    if (ds instanceof AutoCloseable) {
      SqlUtils.close((AutoCloseable) ds);
    }
  }

  /**
   * Port 0 is used for patterns that have no port placeholder.
   */
  private String[] buildCommand(String commandKey, String path) {
    return buildCommand(commandKey, path, 0);
  }

  /**
   * Looks up "postgresql.<os>.<key>", for example postgresql.linux.start.pattern on Linux. A
   * leading /bin/sudo is rewritten to whichever of two sudo locations exists, and left unchanged
   * if neither does. Placeholders are filled before the split on spaces, so a token such as
   * "-p%SPACE%%PORT%" becomes "-p 5432" as one argument.
   */
  private String[] buildCommand(String commandKey, String path, int port) {
    commandKey = String.join(".", "postgresql", SystemUtils.getOS().name().toLowerCase(), commandKey);

    String commandPattern = ApplicationContextProvider.getRequiredProperty(commandKey);
    String sudoAbsolutePath = "/usr/builtin/bin/sudo";
    Path p = Paths.get(sudoAbsolutePath);
    if (!Files.exists(p)) {
      sudoAbsolutePath = "/usr/bin/sudo";
      p = Paths.get(sudoAbsolutePath);
    }
    if (Files.exists(p)) {
        commandPattern = commandPattern.replaceFirst("^/bin/sudo", sudoAbsolutePath);
    }
    if (commandPattern.contains(LABEL_OWNER_USER)) {
      commandPattern = commandPattern.replace(LABEL_OWNER_USER, RepositoryUtil.getOwnerUserName());
    }
    if (commandPattern.contains(LABEL_OWNER_GROUP)) {
      commandPattern = commandPattern.replace(LABEL_OWNER_GROUP, RepositoryUtil.getOwnerGroupName());
    }
    if (commandPattern.contains(LABEL_USER)) {
      commandPattern = commandPattern.replace(LABEL_USER, getUserName());
    }
    if (commandPattern.contains(LABEL_PORT)) {
      commandPattern = commandPattern.replace(LABEL_PORT, String.valueOf(port));
    }
    if (commandPattern.contains(LABEL_DATABASE_NAME)) {
      commandPattern = commandPattern.replace(LABEL_DATABASE_NAME, getDatabaseName());
    }
    if (commandPattern.contains(LABEL_PSQL)) {
        // The bin location is preferred when that file exists; otherwise the fallback property is
        // used.
        String psqlPath = ApplicationContextProvider.getRequiredProperty("postgresql.psql.bin.path");
        if (!new File(psqlPath).exists()) {
            psqlPath = ApplicationContextProvider.getRequiredProperty("postgresql.psql.path");
        }
        commandPattern = commandPattern.replace(LABEL_PSQL, psqlPath);
    }

    String[] commands = commandPattern.split(" ");

    for (int i = 0; i < commands.length; i++) {
      if (commands[i].contains(LABEL_PATH)) {
        commands[i] = commands[i].replace(LABEL_PATH, String.join("/", path, "NakivoBackup"));
      } else if (commands[i].contains(LABEL_SPACE)) {
        commands[i] = commands[i].replace(LABEL_SPACE, " ");
      }
      if (commands[i].contains(LABEL_SPACE)) {
        commands[i] = commands[i].replace(LABEL_SPACE, " ");
      }
    }

    return commands;
  }

  @Override
  public PrimaryProtocol.Status.RepositoryContent.Builder getDetails(SessionFactory<?, ?> sessionFactory) {
    String path = RepositoryUtil.getRepositoryPath(sessionFactory);
    sessionFactory.info("Start calculate repository size for path: \"{}\"", path);
    long freeSize = 0L;
    long usedSize = 0L;
    long totalSpace = 0L;
    File[] files = ArrayUtils.empty(new File[0]);

    if (Objects.equals(SystemUtils.getOS(), OperatingSystem.WINDOWS)) {
      File rootFile = new File(path);

      if (Objects.nonNull(rootFile.getParentFile())) {
        rootFile = rootFile.getParentFile();
      }
      files = CommonUtils.valueOrDefault(rootFile.listFiles(), files);
      freeSize = rootFile.getFreeSpace();
      totalSpace = rootFile.getTotalSpace();
      usedSize = totalSpace - freeSize;
      sessionFactory.info("Calculate size(WINDOWS): freeSize={}, totalSpace={}, usedSize={}, files={}", freeSize, totalSpace, usedSize, files.length);
    }

    if (!Objects.equals(0, files.length) && files.length <= 1) {
      sessionFactory.info("Calculate size(ZERO files): freeSize={}, totalSpace={}, usedSize={}", freeSize, totalSpace, usedSize);
    } else {
      sessionFactory.info("Calculate the size manually. Found {} file(s)", files.length);
      freeSize = getReportedFreeSpace(path, sessionFactory);
      // Only logged, for comparison with the reported free space.
      long unallocatedSpace = RepositoryUtil.getFreeSpace(path, sessionFactory);
      usedSize = getUsedSpace(sessionFactory, path);
      totalSpace = usedSize + freeSize;
      sessionFactory.info("Calculate size({} files): freeSize={}, totalSpace={}, usedSize={}", files.length, freeSize, totalSpace, usedSize);
      sessionFactory.info("Free space source: reported={}, unallocated={}", freeSize, unallocatedSpace);
    }

    long space2Reuse = 0L;

    // Reclaimable space is read from the database only when enabled; any failure leaves it at 0.
    // Consumed equals used minus reclaimable, so used 10 GiB with 512 KiB reclaimable gives
    // consumed 10 GiB, because amounts under 1 MiB are zeroed.
    if (OutsidePropertyProvider.isCalcReclaimSpace(sessionFactory)) {
      try {
        space2Reuse = sessionFactory.getDaoFactory().getSystemDao().getSpace2Reuse();

        // ignore less than 1 MiB
        if (space2Reuse < 1048576L) {
          space2Reuse = 0L;
        }
      } catch (Throwable th) {
        CommonException.ignore(th);
      }
    }

    sessionFactory.info("Calculate size(FINALLY): freeSize={}, totalSpace={}, usedSize={}, space2Reuse={}, consumed={}", freeSize, totalSpace, usedSize, space2Reuse, (usedSize - space2Reuse));

    return PrimaryProtocol.Status.RepositoryContent.newBuilder()
        .setCapacity(totalSpace)
        .setAllocated(usedSize)
        .setConsumed(usedSize-space2Reuse)
        .setFree(freeSize);
  }

  @Override
  public boolean isStream(SessionFactory<?, ?> sessionFactory) {
    return false;
  }

  @Override
  public boolean isSaaS(SessionFactory<?, ?> sessionFactory) {
    return true;
  }

  @Override
  public void hasFreeSpace(SessionFactory<?, ?> sessionFactory) {
    String path = RepositoryUtil.getRepositoryPath(sessionFactory);
    long freeSpace = getReportedFreeSpace(path, sessionFactory);
    // at least 5 GiB required
    if (freeSpace < REPOSITORY_FREE_SPACE_LIMIT) {
      throw CommonException.newBuilder()
        .setMessage("Repository \"%s\" is out of space \"%s\"", path, ConverterUtils.formatExtendedSize(freeSpace))
        .setId(PrimaryProtocolExtender.ErrorCode.BACKUP_REPOSITORY_NO_SPACE.getCode())
        .build();
    }
  }

  /**
   * Windows uses free space; other systems use usable space.
   */
  private static long getReportedFreeSpace(String path, SessionFactory<?, ?> sessionFactory) {
    return Objects.equals(SystemUtils.getOS(), OperatingSystem.WINDOWS)
        ? RepositoryUtil.getFreeSpace(path, sessionFactory)
        : RepositoryUtil.getUsableSpace(path, sessionFactory);
  }

  /**
   * Adds the blob sizes stored in the object rows, skipping null sizes, to the walked size. This
   * needs the session's DAO, so the repository's pool must already be defined.
   */
  private long getUsedSpace(SessionFactory<?, ?> sessionFactory, String path) {
    File repositoryFile = new File(String.join("/", path, "NakivoBackup"));
    long usedSize = getUsedSizeOptimal(repositoryFile);

    List<ObjectRow> objectRows = sessionFactory.getDaoFactory().getObjectDao().getRows();

    return usedSize + objectRows.stream().filter(n -> Objects.nonNull(n.getBlobSize())).mapToLong(ObjectRow::getBlobSize).sum();
  }
}
