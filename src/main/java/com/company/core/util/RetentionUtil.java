/*
 * Static helpers that move or delete the rows that belong to a point. moveItems builds one SQL
 * update whose id filter is a select limited to 1000 rows, and reruns it until it changes nothing.
 * Each cleanup method runs a list of page suppliers in turn. It passes every returned page to
 * removeItems and sums the counts and times for one log line per phase. getDuplicates groups a
 * page by external id and reference id, advances a shared criteria offset and returns the surplus
 * rows of each group, or null when the page has none.
 */
package com.company.core.util;

import com.company.core.dao.Dao;
import com.company.core.dao.IncrementalBackupDao;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.data.SessionFactory;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.Ordering;
import com.company.product.data.State;
import com.company.product.row.IndexDefinition;
import com.company.product.row.Row;
import com.company.product.util.CollectionUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.ReflectionUtils;
import com.company.product.util.RowUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public final class RetentionUtil {

    private RetentionUtil() {
    }

    /**
     * Reassigns every row of class clazz from fromPointRow to toPointRow in passes of at most 1000
     * rows, logging the total count and the summed update time.
     */
    public static <R extends Row> void moveItems(SessionFactory<?, ?> sessionFactory, PointRow fromPointRow, PointRow toPointRow, Class<R> clazz, int idIndex, int pointIndex) {
        R rowFilter = ReflectionUtils.newInstance(clazz);
        rowFilter.setColumnValue(idIndex, Collections.emptyList());
        String columnName = rowFilter.getColumnName(pointIndex);

        String mainQuery = RowUtils.createUpdate(rowFilter, RowUtils.buildColumns(clazz, pointIndex), RowUtils.buildColumns(clazz, idIndex));
        // The point column is both the SET target of the update and the filter of the select, so
        // each placeholder gets its own prefix before the two are merged; for a column named
        // POINT_ID, ":POINT_ID" becomes ":TO_POINT_ID" here and ":FROM_POINT_ID" below.
        mainQuery = mainQuery.replace(":" + columnName, ":TO_" + columnName);
        String secondQuery = RowUtils.createSelect(rowFilter.newInstance(), DaoCriteria
                .newBuilder()
                .setOutColumns(RowUtils.buildColumns(clazz, idIndex))
                .setFilterColumns(RowUtils.buildColumns(clazz, pointIndex))
                .setOrderColumns(RowUtils.buildColumns(clazz))
                .setLimit(1000));
        secondQuery = secondQuery.replace(":" + columnName, ":FROM_" + columnName);
        // drop the trailing character so the select can be embedded as a subquery
        secondQuery = secondQuery.substring(0, secondQuery.length() - 1);
        // The id placeholder in the update is replaced by the select text, so one statement
        // updates only the ids the select returns for the source point.
        String query = mainQuery.replace(":" + rowFilter.getColumnName(idIndex), secondQuery);

        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("TO_" + columnName, toPointRow.getId());
        params.addValue("FROM_" + columnName, fromPointRow.getId());

        // move in batches until no rows are left
        int movedCount = 0;
        long movedTime = 0;
        // Rows updated in a pass take the target point's id and stop matching the FROM_ filter, so
        // each pass selects new ids until a pass updates zero rows.
        while (true) {
            long start = DatetimeUtils.nowMillis();
            int count = sessionFactory.getDaoFactory().getSystemDao().update(query, params);
            // Only the update calls are timed; the sum is logged once after the loop.
            movedTime += DatetimeUtils.nowMillis() - start;
            if (Objects.equals(count, 0)) {
                break;
            }
            movedCount += count;
        }
        sessionFactory.elapsed2(movedTime, "Moved \"%s\" %s", movedCount, clazz.getSimpleName());
    }

    /**
     * Deletes in one dao.delete call the rows whose id column matches the given ids, and returns a
     * State with count_item and elapsed_time; for a null or empty list it returns a State without
     * those keys.
     */
    public static <R extends Row> State removeItems(SessionFactory<?, ?> sessionFactory, List<String> ids, Dao<R> dao, Class<R> clazz, int idIndex) {
        State state = new State();
        if (!CollectionUtils.isEmpty(ids)) {

            R row = ReflectionUtils.newInstance(clazz);
            row.setColumnValue(idIndex, ids);
            long start = DatetimeUtils.nowMillis();
            int count = dao.delete(row);
            sessionFactory.dElapsed(start, "Cleanup \"%s\" %s", count, clazz.getSimpleName());
            state.addState("count_item", count);
            // Measured from the same start as the log call, so it also covers the logging time.
            state.addState("elapsed_time", DatetimeUtils.nowMillis() - start);
        }
        return state;
    }

    /**
     * For one point, deletes the surplus rows of each external id and reference id pair, then
     * deletes every row whose status is DELETE.
     */
    public static <R extends Row> void cleanupDuplicatedOutlookRows(SessionFactory<?, ?> sessionFactory, PointRow pointRow, IncrementalBackupDao<R> dao, Class<R> clazz) {
        List<Supplier<List<R>>> suppliers = new ArrayList<>();

        R filterRow = ReflectionUtils.newInstance(clazz);
        filterRow.setColumnValue(IndexDefinition.POINT_ID, pointRow.getId());
        // Sorting by external id, reference id and internal id puts duplicates next to each other,
        // so each page can be grouped by itself; this builder is shared with getDuplicates, which
        // moves its offset between calls.
        DaoCriteria.Builder daoCriteria = DaoCriteria.newBuilder()
                .setOutColumns(RowUtils.buildColumns(filterRow, filterRow.getIndexDefinition(IndexDefinition.INTERNAL_ID),
                        filterRow.getIndexDefinition(IndexDefinition.EXTERNAL_ID), filterRow.getIndexDefinition(IndexDefinition.REFERENCE_INTERNAL_ID)))
                .setOrder(Ordering.ASC)
                .setOrderColumns(new int[] { filterRow.getIndexDefinition(IndexDefinition.EXTERNAL_ID), filterRow.getIndexDefinition(IndexDefinition.REFERENCE_INTERNAL_ID),
                        filterRow.getIndexDefinition(IndexDefinition.INTERNAL_ID) })
                .setLimit(1000)
                .setOffset(0L);
        // Yields null for a page with no duplicates and an empty list once no rows are left.
        suppliers.add(() -> getDuplicates(dao.getRows(filterRow, daoCriteria), daoCriteria));

        R deletedFilterRow = ReflectionUtils.newInstance(clazz);
        deletedFilterRow.setColumnValue(IndexDefinition.STATUS, Status.DELETE);
        deletedFilterRow.setColumnValue(IndexDefinition.POINT_ID, pointRow.getId());
        // The offset stays at 0 because the rows of each batch are deleted, so the next call reads
        // the remaining ones.
        DaoCriteria criteria = DaoCriteria.newBuilder().setOrderColumns(RowUtils.buildColumns(deletedFilterRow)).setLimit(1000).setOffset(0L).build();
        suppliers.add(() -> dao.getRows(deletedFilterRow, criteria));

        long count = 0;
        long selectTime = 0;
        long removeTime = 0;

        for (Supplier<List<R>> supplier : suppliers) {
            while (true) {
                long start = DatetimeUtils.nowMillis();
                List<R> rows = supplier.get();
                selectTime += DatetimeUtils.nowMillis() - start;

                // null means the page had no duplicates; fetch the next one
                if (Objects.isNull(rows)) {
                    // Calls the same supplier again; getDuplicates has already moved the offset,
                    // so the next page is read.
                    continue;
                }

                if (rows.isEmpty()) {
                    break;
                }

                List<String> ids = rows.stream().map(row -> row.getStringColumnValue(IndexDefinition.INTERNAL_ID)).collect(Collectors.toList());
                // The internal id column index comes from a fresh instance because this method
                // takes no idIndex.
                State state = removeItems(sessionFactory, ids, dao, clazz, ReflectionUtils.newInstance(clazz).getIndexDefinition(IndexDefinition.INTERNAL_ID));
                count += state.getState("count_item", int.class);
                removeTime += state.getState("elapsed_time", long.class);
            }
        }
        sessionFactory.elapsed2(selectTime, "Select duplicates \"%s\" %s", count, clazz.getSimpleName());
        sessionFactory.elapsed2(removeTime, "Remove duplicates \"%s\" %s", count, clazz.getSimpleName());
    }

    /**
     * Example with limit 1000: a full page of 400 groups drops its last group, advances the offset
     * by 399 and returns every row of the other groups except the last one in each.
     */
    static <R extends Row> List<R> getDuplicates(List<R> rows, DaoCriteria.Builder daoCriteria) {
        if (CollectionUtils.isEmpty(rows)) {
            return Collections.emptyList();
        }

        Map<String, List<R>> results = new HashMap<>();
        for (R r : rows) {
            // The NUL separator keeps different pairs apart, so ("ab","c") and ("a","bc") give
            // different keys.
            String key = r.getStringColumnValue(IndexDefinition.EXTERNAL_ID) + "\0" + r.getStringColumnValue(IndexDefinition.REFERENCE_INTERNAL_ID);
            List<R> rs = results.get(key);
            if (Objects.isNull(rs)) {
                rs = new ArrayList<>();
                results.put(key, rs);
            }
            rs.add(r);
        }

        // on a full page the last group may continue on the next page, so leave it for then
        if (Objects.equals(Long.valueOf(rows.size()), daoCriteria.getLimit()) && results.size() > 1) {
            R r = rows.get(rows.size() - 1);
            String key = r.getStringColumnValue(IndexDefinition.EXTERNAL_ID) + "\0" + r.getStringColumnValue(IndexDefinition.REFERENCE_INTERNAL_ID);
            results.remove(key);
        }

        // one row per group remains after cleanup
        daoCriteria.setOffset(daoCriteria.getOffset() + results.size());

        // A group of one row has nothing to delete.
        results.entrySet().removeIf(entry -> entry.getValue().size() <= 1);
        if (results.isEmpty()) {
            // Null, unlike an empty list, tells the caller the page was read but needs no
            // deletion, so it must fetch again.
            return null;
        }

        // keep the last row of every group, return the rest for removal
        results.values().forEach(list -> list.remove(list.size() - 1));
        return results.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
    }

    /**
     * Runs the same two phases as the method above, with duplicates from dao.getDuplicates; each
     * phase loops until a call returns an empty list, relying on deletions to shrink the next
     * result.
     */
    public static <R extends Row> void cleanupDuplicatedRows(SessionFactory<?, ?> sessionFactory, PointRow pointRow, IncrementalBackupDao<R> dao, Class<R> clazz, int idIndex, int pointIndex,
            int statusIndex) {
        List<Supplier<List<R>>> suppliers = new ArrayList<>();
        suppliers.add(() -> dao.getDuplicates(pointRow));

        suppliers.add(() -> {
            R row = ReflectionUtils.newInstance(clazz);
            row.setColumnValue(pointIndex, pointRow.getId());
            row.setColumnValue(statusIndex, Status.DELETE);

            // No offset is set, because deleted rows drop out of later results.
            return dao.getRows(row, DaoCriteria.newBuilder().setOrderColumns(RowUtils.buildColumns(row)).setLimit(1000).build());
        });

        long count = 0;
        long selectTime = 0;
        long removeTime = 0;

        for (Supplier<List<R>> supplier : suppliers) {
            while (true) {
                long start = DatetimeUtils.nowMillis();
                List<R> rows = supplier.get();
                selectTime += DatetimeUtils.nowMillis() - start;

                if (rows.isEmpty()) {
                    break;
                }
                // The id values are cast to String for removeItems.
                List<String> ids = rows.stream().map(row -> (String) row.getGenericColumnValue(idIndex)).collect(Collectors.toList());
                State state = removeItems(sessionFactory, ids, dao, clazz, idIndex);
                count += state.getState("count_item", int.class);
                removeTime += state.getState("elapsed_time", long.class);
            }
        }
        // Both phases are added into one count and logged together.
        sessionFactory.elapsed2(selectTime, "Select duplicates \"%s\" %s", count, clazz.getSimpleName());
        sessionFactory.elapsed2(removeTime, "Remove duplicates \"%s\" %s", count, clazz.getSimpleName());
    }
}
