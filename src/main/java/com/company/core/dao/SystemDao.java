/*
 * Declares low-level database work on rows: creating, dropping and finding per-point blob tables,
 * merging blob ids between tables, maintenance such as vacuum, row counts and reusable space, and
 * free-form Spring JDBC queries with named parameters. Only existRecoveryPointBlobTable has a
 * body. It checks the result of getRecoveryPointBlobTable against the list from getUserAllTables.
 */
package com.company.core.dao;

import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointRow;
import com.company.product.row.Row;

import java.util.List;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public interface SystemDao extends Dao<Row> {

    boolean dropRecoveryPointBlobTable(ObjectRow objectRow, PointRow pointRow);

    boolean createRecoveryPointBlobTable(ObjectRow objectRow, PointRow pointRow);

    /**
     * Matches ignoring case, so a listed name that differs only in letter case still counts as
     * present; the whole table list is loaded on each call.
     */
    default boolean existRecoveryPointBlobTable(PointRow pointRow) {
        String tableName = getRecoveryPointBlobTable(pointRow);
        return getUserAllTables().stream().anyMatch(tableName::equalsIgnoreCase);
    }

    List<String> getUserAllTables();

    String getRecoveryPointBlobTable(PointRow pointRow);

    String getBlobTableName(PointRow pointRow);

    List<String> duplicateBlobId(String pointBlobTableName1, String pointBlobTableName2);

    int updatePointBlobId(String tableName, String oldId, String newId);

    boolean vacuumAnalyze(String tableName);

    boolean vacuumFull(String tableName);

    long rowCount(String tableName);

    long getSpace2Reuse();

    String getMaxId(String tableName, String columnName);

    int update(String query, MapSqlParameterSource params);

    <T> List<T> query(String query, MapSqlParameterSource params, RowMapper<T> mapper);

    <T> List<T> queryList(String query, MapSqlParameterSource params, Class<T> clazz);

    <T> T singleQuery(String query, MapSqlParameterSource params, Class<T> clazz);

    boolean execute(String query);

}
