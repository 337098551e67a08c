/*
 * JDBC and Spring helpers. Scripts are loaded from the classpath into a process-wide cache.
 * Resources are closed quietly. An exception is judged worth a retry by walking its cause chain.
 * Table names are read from the database metadata. The EXPLAIN plan of a slow query is logged.
 */
package com.company.product.util;

import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.sql.SQLTransientException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.springframework.dao.RecoverableDataAccessException;
import org.springframework.dao.TransientDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public final class SqlUtils {

    /**
     * showQueryPlan compares the elapsed time against this value; faster queries get no plan.
     */
    private static final long QUERY_PLAN_THRESHOLD_MILLIS = Constants.MILLIS_IN_SECOND;

    /**
     * ConcurrentHashMap makes computeIfAbsent atomic for each key, so each script is read at most
     * once while it loads without error. A failed load stores no entry, and a later call tries
     * again.
     */
    private static final Map<String, String> SCRIPTS = new ConcurrentHashMap<>();

    private SqlUtils() {
    }

    /**
     * The SQL script {@code scriptName} from the classpath (cached): {@code scriptPath} is a folder pattern with a
     * "%s" for the script name, e.g. "com/company/core/script/system/%s".
     */
    public static String loadScript(String scriptPath, String scriptName) {
        // The key is the formatted resource path: "com/company/core/script/system/%s" with
        // "init.sql" becomes "com/company/core/script/system/init.sql".
        return SCRIPTS.computeIfAbsent(String.format(scriptPath, scriptName), key -> {
            // Paths given to ClassLoader.getResourceAsStream have no leading slash, and a missing
            // resource gives null, not an exception.
            try (InputStream is = SqlUtils.class.getClassLoader().getResourceAsStream(key)) {
                if (Objects.isNull(is)) {
                    throw CommonException.newBuilder()
                            .setCode(ExceptionCode.FILE_NOT_FOUND)
                            .setMessage("SQL script \"%s\" not found", key)
                            .build();
                }
                return new String(is.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException ex) {
                throw CommonException.build(ex);
            }
        });
    }

    public static void close(AutoCloseable closeable) {
        if (Objects.nonNull(closeable)) {
            try {
                closeable.close();
            } catch (Exception ex) {
                // A failure to close is ignored so that it cannot hide the caller's own result or
                // exception.
                CommonException.ignore(ex);
            }
        }
    }

    /**
     * True for failures worth a retry: transient/recoverable SQL errors, serialization failures and deadlocks
     * (SQL state 40xxx), connection errors (08xxx) and a busy SQLite database.
     */
    public static boolean allowRetry(Throwable throwable) {
        // Walking the causes finds an SQL error wrapped in another exception, for example inside a
        // Spring exception.
        for (Throwable th = throwable; Objects.nonNull(th); th = th.getCause()) {
            if (th instanceof SQLTransientException || th instanceof SQLRecoverableException
                    || th instanceof TransientDataAccessException || th instanceof RecoverableDataAccessException) {
                return true;
            }
            if (th instanceof SQLException) {
                // A null SQL state becomes "", which matches neither prefix below.
                String state = Objects.toString(((SQLException) th).getSQLState(), "");
                String message = Objects.toString(th.getMessage(), "");
                // For example, state "40001" (serialization failure) and "08006" (connection
                // failure) both count; SQLite is matched by its message text.
                if (state.startsWith("40") || state.startsWith("08")
                        || message.contains("SQLITE_BUSY") || message.contains("database is locked")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Names of the user tables of the database (catalog). */
    public static Collection<String> getTables(DataSource dataSource, String database) {
        List<String> tables = new ArrayList<>();
        try (Connection connection = dataSource.getConnection();
             ResultSet rs = connection.getMetaData().getTables(database, null, "%", new String[] {"TABLE"})) {
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
        } catch (SQLException ex) {
            throw CommonException.build(ex, "Can not read tables of \"%s\"", database);
        }
        return tables;
    }

    /** Logs the plan of a slow query (at least a second) at debug level. */
    public static void showQueryPlan(NamedParameterJdbcTemplate template, Logger logger, String query,
                                     MapSqlParameterSource params, long elapsedMillis) {
        // Checking the debug level first means no extra EXPLAIN query runs when the plan would not
        // be logged.
        if (elapsedMillis < QUERY_PLAN_THRESHOLD_MILLIS || !logger.isDebugEnabled()) {
            return;
        }
        try {
            // The query is run again with "EXPLAIN " in front and the same named parameters, and
            // the first column of each plan row is kept.
            List<String> plan = template.query("EXPLAIN " + query, params, (rs, rowNum) -> rs.getString(1));
            logger.debug("Query took {}: {}\nPlan:\n{}", ConverterUtils.formatTime(elapsedMillis), query,
                    String.join("\n", plan));
        } catch (Throwable th) {
            // Not every database or statement supports EXPLAIN, so any failure is only logged and
            // never reaches the caller.
            logger.debug("Query plan not available: {}", th.getMessage());
        }
    }
}
