/*
 * Routes JDBC connection requests to one of several data sources kept in a map keyed by repository
 * path, with the path for the no-argument call held per thread. getConnection() reads the calling
 * thread's path and delegates to getConnection(path). That method waits for the path's data source
 * to be registered and retries failed connection attempts before giving up. Whatever the outcome,
 * it records the elapsed time as a statistic. Subclasses fill dataSources, set the thread's path,
 * and use the per-path lock objects and the shutdown flag.
 */
package com.company.core;

import com.company.core.data.SessionFactory;
import com.company.core.data.StatisticGroup;
import com.company.core.util.SessionUtil;
import com.company.product.exception.CommonException;
import com.company.product.util.Constants;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.ThreadUtils;

import java.sql.Connection;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.AbstractDataSource;
import org.springframework.jdbc.datasource.DataSourceUtils;

public abstract class AbstractRepository extends AbstractDataSource implements RepositoryProvider {

    protected final ConcurrentMap<String, DataSource> dataSources = new ConcurrentHashMap<>();
    private final ConcurrentMap<String, Object> locks = new ConcurrentHashMap<>();
    /**
     * Inheritable, so threads started after setPath begin with the parent thread's path.
     */
    private final InheritableThreadLocal<String> path = new InheritableThreadLocal<>();
    private final AtomicBoolean shutdowning = new AtomicBoolean(false);

    @Override
    public DataSource getDataSource(String path) {
        return dataSources.get(path);
    }

    @Override
    public Connection getConnection() {
        return getConnection(getPath());
    }

    @Override
    public Connection getConnection(String path) {
        // A null or empty path, including an unset thread path, fails at once rather than entering
        // the wait loop.
        if (StringUtils.isEmpty(path)) {
            throw CommonException.build("Connection can not be defined!");
        }
        int attemptForDefine = 0;
        int attemptForConnection = 0;
        long start = DatetimeUtils.nowMillis();
        try {
            while (true) {
                DataSource ds = getDataSource(path);
                if (Objects.isNull(ds)) {
                    // The post-increment compares the old value, so attempts 0 to 20 each sleep;
                    // 21 waits of MILLIS_IN_SECOND pass before the 22nd miss throws.
                    if (attemptForDefine++ > 20) {
                        throw CommonException.build("DataSource is not defined by path \"%s\"!", path);
                    }
                    ThreadUtils.sleep(Constants.MILLIS_IN_SECOND);
                } else {
                    try {
                        // Spring's DataSourceUtils hands back the connection bound to the current
                        // transaction when one exists.
                        return DataSourceUtils.getConnection(ds);
                    } catch (Throwable th) {
                        // Counted separately from lookups, so a defined source gets 21 waits of
                        // ten seconds each before the cause is wrapped and rethrown.
                        if (attemptForConnection++ > 20) {
                            throw CommonException.build(th, "Failed to get connection for \"%s\"", path);
                        }
                        ThreadUtils.sleep(Constants.MILLIS_IN_SECOND * 10);
                    }
                }
            }
        } finally {
            // Runs on success and on failure alike, so the recorded time includes every sleep
            // spent waiting or retrying.
            ManagementStatistic.updateStatistic(
                    ManagementStatistic.createStatistic("getConnection", StatisticGroup.SQL),
                    DatetimeUtils.nowMillis() - start,
                    "");
            SessionFactory<?, ?> sessionFactory = SessionUtil.getSession();
            if (Objects.nonNull(sessionFactory)) {
                sessionFactory
                        .measure("getConnection")
                        .calcInteractionTime(start);
            }
        }
    }

    protected String getPath() {
        return this.path.get();
    }

    protected void setPath(String path) {
        this.path.set(path);
    }

    protected Object getLock(String path) {
        // computeIfAbsent returns the same object for a path to every thread, so callers can
        // synchronize on it per path.
        return locks.computeIfAbsent(path, key -> new Object());
    }

    protected boolean isShutdowning() {
        return shutdowning.get();
    }

    protected void forceShutdown() {
        shutdowning.set(true);
    }
}
