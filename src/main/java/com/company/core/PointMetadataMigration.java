/*
 * Moves point metadata from blob files on disk into the database rows of a repository, one
 * repository path at a time, on a background daemon thread. scan accepts each non-empty path at
 * most once, tracking it in a concurrent set, and puts it on a blocking queue. run takes paths
 * from the queue and passes each to handlePoints. handlePoints pages through the point rows and
 * fills each empty metadata value from its blob file, then deletes that file. A path stays in the
 * set after it succeeds, so scanning it again does nothing; after a failure it is removed so it
 * can be scanned again.
 */
package com.company.core;

import com.company.core.dao.AbstractDao;
import com.company.core.dao.model.PointRow;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.data.BlobPrefix;
import com.company.product.data.Ordering;
import com.company.product.exception.CommonException;
import com.company.product.util.FileUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.postgresql.core.SqlCommandType;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

@Component
public class PointMetadataMigration implements Runnable {

    /**
     * Holds every path accepted and not yet failed; it is never cleared on success, so it keeps
     * the same path from being queued twice.
     */
    private final Set<String> paths = ConcurrentHashMap.newKeySet();
    private final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

    @PostConstruct
    private void init() {
        // The worker starts as soon as the bean is initialised and blocks on the queue until scan
        // supplies a path.
        Thread thread = new Thread(new ThreadGroup("simple-thread"), this, PointMetadataMigration.class.getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }

    public void scan(String path) {
        // Set.add returns false for a path already present, so a duplicate never reaches the
        // queue.
        if (StringUtils.notEmpty(path) && paths.add(path)) {
            try {
                queue.put(path);
            } catch (InterruptedException ex) {
                CommonException.ignore(ex);
                // The path never made it into the queue, so it is taken out of the set to allow a
                // later scan to retry it.
                paths.remove(path);
            }
        }
    }

    @Override
    public void run() {
        // Declared outside the try so that the catch block can still see the last path taken.
        String path = null;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                path = queue.take();
                if (StringUtils.isEmpty(path)) continue;
                handlePoints(path);
            } catch (Throwable th) {
                // Dropping the path from the set after a failure lets a later scan queue it again.
                if (StringUtils.notEmpty(path)) paths.remove(path);
                ApplicationContextProvider.getErrorLogger().error(th.getMessage(), th);
            }
        }
    }

    private void handlePoints(String path) {
        // Reads the columns at indexes 0, 8 and 11, sorted ascending by column 0, in pages of 100
        // rows starting at offset 0.
        DaoCriteria.Builder daoCriteriaBuilder = DaoCriteria.newBuilder().setOutColumns(RowUtils.buildColumns(PointRow.class,
                0, 8, 11)).setOrder(Ordering.ASC).setOrderColumns(RowUtils.buildColumns(PointRow.class, 0))
                .setOffset(0).setLimit(100);

        // Each path gets its own data source from the RepositoryProvider bean, so the rows read
        // and updated belong to that repository.
        DataSource ds = ApplicationContextProvider.getBean(RepositoryProvider.class).getDataSource(path);
        NamedParameterJdbcTemplate template = new NamedParameterJdbcTemplate(ds);

        List<PointRow> pointRows;
        while (true) {
            pointRows = AbstractDao.getRows(PointRow.me(), daoCriteriaBuilder.build(), template);
            // An empty page marks the end of the table and is the only way out of this loop.
            if (pointRows.isEmpty()) break;

            // The offset moves by the full page size before filtering, so skipped rows still
            // count: the offsets run 0, 100, 200 and so on.
            daoCriteriaBuilder.setOffset(daoCriteriaBuilder.getOffset().longValue() + daoCriteriaBuilder.getLimit().longValue());
            // Rows that already have metadata are left untouched.
            pointRows.removeIf(row -> StringUtils.notEmpty(row.getMetadata()));

            for (PointRow pointRow : pointRows) {
                // metadata is moved from the point's blob file into the database row
                File file =  new File(String.join("/", path, "NakivoBackup", "nbr_blob",
                        pointRow.getObjectId(), FileUtils.getPath(pointRow.getId(), 2), BlobPrefix.POINT_META_INFO.getPrefix() + "content.blob"));

                // When the blob file is missing, "{}" is stored, so the row no longer counts as
                // empty.
                String content = "{}";
                if (file.exists()) content = FileUtils.readAllAsString(file);
                pointRow.setMetadata(content);

                // Each row gets its own UPDATE, which writes only column 11 and matches the row on
                // column 0.
                AbstractDao.execute(Collections.singletonList(pointRow), SqlCommandType.UPDATE, DaoCriteria.newBuilder().setModifyColumns(RowUtils.buildColumns(PointRow.class,
                        11)).setFilterColumns(RowUtils.buildColumns(PointRow.class, 0)).build(), template);
                // The file is deleted only after its update returns; an exception from the update
                // leaves the file in place and goes up to run.
                FileUtils.delete(file);
            }
        }
    }

}
