package com.company.core.util;

import com.company.product.exception.CommonException;
import com.company.product.util.SqlUtils;

import java.sql.Connection;

import javax.sql.DataSource;

import liquibase.Contexts;
import liquibase.Liquibase;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.springframework.jdbc.datasource.DataSourceUtils;

public abstract class LiquibaseUtil {

    /**
     * Prepare the database (using provided {@link Liquibase} script) required
     * for upcoming work
     *
     * @param ds - specifies a data source to use
     * @param changeLog - specifies a {@link Liquibase} script to prepare DB
     * structure
     */
    public static synchronized void prepareStructures(DataSource ds, String changeLog) {
        Connection con = null;
        try {
            con = DataSourceUtils.getConnection(ds);
            Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(
                    new JdbcConnection(con));
            final Contexts contexts = new Contexts();
            Liquibase liquibase = new Liquibase(changeLog, new ClassLoaderResourceAccessor(), database);
            // Locks left behind by an interrupted earlier run are cleared before updating. The
            // synchronized method keeps calls within this JVM from overlapping.
            liquibase.forceReleaseLocks();
            liquibase.update(contexts);
        } catch (Throwable th) {
            // Any failure, Errors included, is rethrown wrapped. The connection is closed in every
            // case.
            throw CommonException.build(th);
        } finally {
            SqlUtils.close(con);
        }
    }

}
