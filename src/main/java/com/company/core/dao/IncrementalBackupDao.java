/*
 * Extends Dao with backup-related queries, each loaded from an SQL script file under the
 * implementation's script path. Implementations expose a template, the script path, an empty row
 * and the session factory. The default methods pass these to RepositoryUtil, or load a script
 * through SqlUtils and run it through the session's SystemDao, mapping results with a mapper built
 * from the empty row. The temp-savepoint methods copy, read and delete rows in a temporary area,
 * and the search methods bind parent point ids and a LIKE-style text filter.
 */
package com.company.core.dao;

import com.company.core.dao.model.PointRow;
import com.company.core.data.SessionFactory;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.RepositoryUtil;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.row.Row;
import com.company.product.util.RowUtils;
import com.company.product.util.SqlUtils;
import com.company.product.util.StringUtils;

import java.sql.Types;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Interface to store incremental backup data.
 *
 * @param <T>
 *         - data object type
 */
public interface IncrementalBackupDao<T extends Row> extends Dao<T> {

    /**
     * These are named-parameter keys bound into the scripts, so each script must reference exactly
     * these names.
     */
    String PARAM_NAME_POINT_ID = "PointId";
    String PARAM_NAME_FROM_POINT_ID = "FromPointId";
    String PARAM_NAME_TO_POINT_ID = "ToPointId";
    String PARAM_NAME_POINT_IDS = "PointIds";
    String PARAM_NAME_EXTERNAL_IDS = "ExternalIds";
    String PARAM_NAME_IDS = "Ids";
    String PARAM_NAME_STATUS = "Status";
    String PARAM_NAME_NAME = "Name";
    String PARAM_SEARCH_TEXT = "searchText";
    /**
     * Bound as "Limit" by getDuplicates and search; getDeleted binds 100 instead.
     */
    int DEFAULT_LIMIT = 1000;

    NamedParameterJdbcTemplate getNamedParameterJdbcTemplate();

    String getScriptPath();

    /**
     * Serves as the template for the row mapper and the result type of every query here.
     */
    T getEmptyRow();

    SessionFactory<?, ?> getSessionFactory();

    /**
     * Copy last savepoint into temp table
     *
     * @param pointRows
     *         point ids
     * @param row
     *         filter
     * @param masterExternalIds
     *         master snapshot external ID
     * @return count of affected rows
     */
    default int copyLastSavepointIntoTemp(SessionFactory<?, ?> sessionFactory, List<PointRow> pointRows, Row row, Map<String, String> masterExternalIds) {
        // Hands the point list to RepositoryUtil under PointIds, together with the filter row and
        // the master external ids.
        return RepositoryUtil.copyLastSavepointIntoTemp(sessionFactory, getNamedParameterJdbcTemplate(),
                getScriptPath(), "copy-last-savepoint-into-temp.sql",
                PARAM_NAME_POINT_IDS, pointRows,
                row, masterExternalIds);
    }

    default List<T> getTempLastSavepoint(List<String> externalIds) {
        // Binds the external ids under ExternalIds and maps results with the empty row.
        return RepositoryUtil.getTempLastSavepoint(getNamedParameterJdbcTemplate(),
                getScriptPath(), "select-temp-last-savepoint.sql",
                PARAM_NAME_EXTERNAL_IDS, externalIds,
                getEmptyRow());
    }

    default int deleteTempLastSavepoint(List<String> ids) {
        // Binds the ids under Ids and returns the affected count.
        return RepositoryUtil.deleteTempLastSavepoint(getNamedParameterJdbcTemplate(), getScriptPath(), "delete-temp-last-savepoint.sql", PARAM_NAME_IDS, ids);
    }

    default int markDeleted() {
        return RepositoryUtil.markDeleted(getNamedParameterJdbcTemplate(), getScriptPath(), "mark-delete.sql", PARAM_NAME_STATUS);
    }

    default List<T> getRowList(String scripName, PointRow point, String paramName, String filter, DaoCriteria daoCriteria) {
        // Binds the point under PointId and one optional named filter. The criteria may be null,
        // as the shorter overloads pass.
        return RepositoryUtil.getRowList(getSessionFactory(), getScriptPath(), scripName,
                PARAM_NAME_POINT_ID, point,
                paramName, filter,
                daoCriteria, getEmptyRow());
    }

    default List<T> getRowList(String scripName, PointRow point, DaoCriteria daoCriteria) {
        // Passes no extra filter name or value.
        return getRowList(scripName, point, null, null, daoCriteria);
    }

    default Set<T> getRowSet(String scripName, PointRow point, String paramName, String filter, DaoCriteria daoCriteria) {
        // Same query as getRowList, but collected into a HashSet. Duplicates are dropped by T's
        // equals and hashCode, and the order is lost.
        return new HashSet<>(RepositoryUtil.getRowList(getSessionFactory(), getScriptPath(), scripName,
                PARAM_NAME_POINT_ID, point,
                paramName, filter,
                daoCriteria, getEmptyRow()));
    }

    default List<T> getRowList(String scripName, PointRow point, String paramName, String filter) {
        return getRowList(scripName, point, paramName, filter, null);
    }

    default T getFirstRow(String scripName, PointRow point, String paramName, String filter) {
        // Runs the full query and keeps only the first row, or returns null when there are no
        // results.
        return getRowList(scripName, point, paramName, filter, null).stream().findFirst().orElse(null);
    }

    default List<T> getRowList(String scripName, PointRow point,
                               String paramName1, String filter1,
                               String paramName2, String filter2, DaoCriteria daoCriteria) {
        // Same as the single-filter form, but with two named filter parameters.
        return RepositoryUtil.getRowList(getSessionFactory(), getScriptPath(), scripName,
                PARAM_NAME_POINT_ID, point,
                paramName1, filter1, paramName2, filter2,
                daoCriteria, getEmptyRow());
    }

    default List<T> getRowList(String scripName, PointRow point, String paramName1, String filter1, String paramName2, String filter2) {
        return getRowList(scripName, point, paramName1, filter1, paramName2, filter2, null);
    }

    default List<T> getRecursive(PointRow point, String paramName, String filter, DaoCriteria daoCriteria) {
        // Uses select-recursive.sql with one named filter.
        return getRowList("select-recursive.sql", point, paramName, filter, daoCriteria);
    }

    default List<T> getRecursive(PointRow point, String paramName, String filter) {
        return getRecursive(point, paramName, filter, null);
    }

    default List<T> getRecursiveFull(PointRow point, DaoCriteria daoCriteria) {
        // Uses the RepositoryUtil overload that takes no filter parameters, binding only the point
        // and the criteria.
        return RepositoryUtil.getRowList(getSessionFactory(), getScriptPath(), "select-recursive-full.sql",
                PARAM_NAME_POINT_ID, point,
                daoCriteria, getEmptyRow());
    }

    /**
     * Move all rows from fromPoint to toPoint
     *
     * @param fromPoint
     *         moved rows
     * @param toPoint
     *         set new point id
     * @return affected rows
     */
    default int move(PointRow fromPoint, PointRow toPoint) {
        // Only the two point ids are passed, bound under FromPointId and ToPointId.
        return RepositoryUtil.move(getSessionFactory(), getScriptPath(), "move.sql",
                PARAM_NAME_FROM_POINT_ID, PARAM_NAME_TO_POINT_ID, fromPoint.getId(), toPoint.getId());
    }

    default List<T> getDuplicates(PointRow filterRow) {
        MapSqlParameterSource paramSource = new MapSqlParameterSource();
        // PointId holds the single point id, while PointIds holds every parent id that PointDao
        // reports for it.
        paramSource.addValue(PARAM_NAME_POINT_ID, filterRow.getId());
        paramSource.addValue("Limit", DEFAULT_LIMIT);
        paramSource.addValue(PARAM_NAME_POINT_IDS,
                getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(filterRow.getId()));
        String script = "";
        // The optimized script is loaded only when the odUseOptimizedQuery session flag is true.
        if (ProtobufUtil.getJavaBoolArg(getSessionFactory(), "odUseOptimizedQuery")) {
            script = SqlUtils.loadScript(getScriptPath(), "select-duplicates-optimized.sql");
        }
        // Falls back to the standard script when the flag is off or the optimized script loads as
        // empty.
        if (StringUtils.isEmpty(script)) {
            script = SqlUtils.loadScript(getScriptPath(), "select-duplicates.sql");
        }
        // Runs through the session factory's SystemDao rather than this DAO's own template.
        return getSessionFactory().getDaoFactory().getSystemDao().query(script, paramSource, RowUtils.createMapper(getEmptyRow()));
    }

    default List<T> search(PointRow point, String paramName1, String filter1, String paramName2, String filter2) {
        MapSqlParameterSource params = new MapSqlParameterSource();
        // Unlike the other queries, PointId here is bound to the list of parent ids, not to the
        // single point id.
        params.addValue(PARAM_NAME_POINT_ID, getSessionFactory().getDaoFactory().getPointDao().getAllParentIds(point.getId()));
        // The first filter is optional and is added only when its name is non-null.
        if (Objects.nonNull(paramName1)) {
            params.addValue(paramName1, filter1);
        }
        // The second filter is required: filter2 must be non-null. It is lowercased, then passed
        // through StringUtils.wrap with "%".
        params.addValue(paramName2, StringUtils.wrap(filter2.toLowerCase(), "%"));

        params.addValue("Limit", DEFAULT_LIMIT);
        return getSessionFactory().getDaoFactory().getSystemDao().query(SqlUtils.loadScript(getScriptPath(), "search.sql"), params, RowUtils.createMapper(getEmptyRow()));
    }

    default List<T> searchBySearchText(PointRow point, String paramName1, String filter1, String filter2) {
        // Binds the text filter under searchText.
        return search(point, paramName1, filter1, PARAM_SEARCH_TEXT, filter2);
    }

    default List<T> search(PointRow point, String paramName, String filter) {
        return search(point, null, null, paramName, filter);
    }

    default List<T> search(PointRow point, String filter) {
        // Filters by the Name parameter with no first filter.
        return search(point, null, null, PARAM_NAME_NAME, filter);
    }

    default List<T> getDeleted() {
        MapSqlParameterSource paramSource = new MapSqlParameterSource();
        // Binds a fixed limit of 100, explicitly typed as INTEGER.
        paramSource.addValue("Limit", 100, Types.INTEGER);
        return getSessionFactory().getDaoFactory().getSystemDao().query(SqlUtils.loadScript(getScriptPath(), "select-deleted.sql"), paramSource, RowUtils.createMapper(getEmptyRow()));
    }


}
