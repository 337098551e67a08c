/*
 * Manages per-recovery-point blob tables in the repository database and runs maintenance and
 * lookup SQL against it. Each blob table sits in its own tablespace, whose directory lies under
 * the repository path and whose name is the point id. SQL text is loaded from script resources,
 * and placeholders are filled by string replacement. Every call goes through update, query,
 * queryList, singleQuery or execute, which time the call and record statistics in a finally block.
 * The table-list cache is keyed by repository path; the create and drop methods evict it so that
 * later existence checks see their changes.
 */
package com.company.core.dao.impl;

import com.company.core.ApplicationContextProvider;
import com.company.core.ManagementStatistic;
import com.company.core.RepositoryProvider;
import com.company.core.dao.AbstractDao;
import com.company.core.dao.SystemDao;
import com.company.core.dao.model.FileRow;
import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointRow;
import com.company.core.data.StatisticGroup;
import com.company.core.util.RepositoryUtil;
import com.company.core.util.SessionUtil;
import com.company.product.data.OperatingSystem;
import com.company.product.exception.CommonException;
import com.company.product.row.Row;
import com.company.product.util.ConverterUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.FileUtils;
import com.company.product.util.SqlUtils;
import com.company.product.util.StringUtils;
import com.company.product.util.SystemUtils;
import com.company.product.util.ThreadUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.postgresql.core.SqlCommandType;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Component;

@Component
public class SystemDaoImpl extends AbstractDao<Row> implements SystemDao {

	private static final String RECOVERY_POINT_BLOB_TABLE_PATTERN = new FileRow().getTableName() + "_%s";
	/**
	 * Script path template handed to the base class; getScriptPath() and SqlUtils.loadScript use
	 * it to find each .sql resource by name.
	 */
	private static final String PATH_SCRIPT_FOLDER = "com/company/core/script/system/%s";

	/**
	 * Table names cached per repository path. getUserAllTables fills an entry lazily, and an entry
	 * is removed whenever a blob table is created or dropped.
	 */
	private final ConcurrentMap<String, List<String>> tables = new ConcurrentHashMap<>();

	public SystemDaoImpl() {
		super(PATH_SCRIPT_FOLDER);
	}

	@Override
	public boolean dropRecoveryPointBlobTable(ObjectRow objectRow, PointRow pointRow) {

		// Returns false at once when no blob table is known for the point, so nothing is dropped
		// or removed from disk.
		if (!existRecoveryPointBlobTable(pointRow)) {
			return Boolean.FALSE;
		}

		tables.remove(RepositoryUtil.getRepositoryPath(getSessionFactory()));

		// re-check after the cached table list has been reset
		if (!existRecoveryPointBlobTable(pointRow)) {
			return Boolean.FALSE;
		}

		// The table is dropped before its tablespace, because PostgreSQL refuses to drop a
		// tablespace that still holds objects.
		execute(SqlUtils.loadScript(getScriptPath(),
				"drop-table.sql")
				.replace("%TABLE_NAME%", getRecoveryPointBlobTable(pointRow)));

		// Must match the directory layout built in createRecoveryPointBlobTable, since this is the
		// directory deleted once the tablespace is gone.
		String tableSpaceLocation = String.join("/",
				RepositoryUtil.getRepositoryPath(getSessionFactory()),
				"NakivoBackup", "nbr_blob",
				objectRow.getId(), pointRow.getId());

		String query = SqlUtils.loadScript(getScriptPath(), "drop-table-space.sql")
				.replace("%TABLE_SPACE_NAME%", pointRow.getId());

		// Retries the tablespace drop with a growing delay. Failures 1 to 20 sleep 1 to 20
		// seconds, about 210 seconds in total, and the 21st failure gives up.
		int attempts = 0;
		long start = DatetimeUtils.nowMillis();

		while (true) {

			try {
				execute(query);
				break;
			} catch (Throwable ignore) {

				// attempts is checked before it is incremented, so this branch is taken when the
				// 21st failure finds attempts already at 20.
				if (attempts++ >= 20) {

					getSessionFactory().warn(
							"Exit without cleanup data \"{}\"...", tableSpaceLocation);

					getSessionFactory().info("Removing tablespace time: \"{}\"",
							ConverterUtils.formatTime(DatetimeUtils.nowMillis() - start));

					// Returns true without deleting the tablespace directory; only the warning log
					// records that data was left behind.
					return true;
				}

				ThreadUtils.sleep(TimeUnit.SECONDS.toMillis(attempts));
			}
		}

		// Reached only after the tablespace drop succeeds; the method's result is then whether the
		// directory could be removed.
		return FileUtils.remove(new File(tableSpaceLocation));
	}

	@Override
	public List<String> getUserAllTables() {

		// The first call for a repository path reads the table list from the database. Later calls
		// return the cached, unmodifiable copy until the entry is evicted.
		return tables.computeIfAbsent(RepositoryUtil.getRepositoryPath(getSessionFactory()), path -> List.copyOf(
				SqlUtils.getTables(
						getDataSource(),
						ApplicationContextProvider.getBean(RepositoryProvider.class).getDatabaseName())));
	}

	@Override
	public boolean createRecoveryPointBlobTable(ObjectRow objectRow, PointRow pointRow) {

		// Sessions of this kind need no per-point table, so the method reports success without
		// creating anything.
		if (SessionUtil.isV3(getSessionFactory(), pointRow)) {
			return true;
		}

		// An existing table gives false, and the directory, tablespace and index steps are
		// skipped.
		if (existRecoveryPointBlobTable(pointRow)) {
			return false;
		}

		tables.remove(RepositoryUtil.getRepositoryPath(getSessionFactory()));

		String tableSpaceLocation = String.join("/",
				RepositoryUtil.getRepositoryPath(getSessionFactory()),
				"NakivoBackup", "nbr_blob",
				objectRow.getId(), pointRow.getId());

		File location = new File(tableSpaceLocation);

		// mkdirs returns false when the directory already exists, so the isDirectory check lets a
		// leftover directory be reused.
		if (!location.mkdirs() && !location.isDirectory()) {
			throw CommonException.build("Can not create tablespace location \"%s\"", tableSpaceLocation);
		}

		// On Linux the new directory is given to the repository owner user and group before
		// PostgreSQL is asked to use it as a tablespace location.
		if (SystemUtils.getOS() == OperatingSystem.LINUX) {

			SystemUtils.syncExec(
					String.format("chown %s:%s %s",
							RepositoryUtil.getOwnerUserName(),
							RepositoryUtil.getOwnerGroupName(),
							location.getAbsolutePath()));
		}

		// The tablespace, the table and the index are created in this order, because each
		// statement refers to the object made by the one before it.
		execute(
			SqlUtils.loadScript(getScriptPath(),
						"create-table-space.sql")
						.replace("%TABLE_SPACE_LOCATION%", tableSpaceLocation)
						.replace("%TABLE_SPACE_NAME%", pointRow.getId()));

		execute(
			SqlUtils.loadScript(getScriptPath(),
						"create-recovery-point-blob-table.sql")
						.replace("%TABLE_NAME%", getRecoveryPointBlobTable(pointRow))
						.replace("%TABLE_SPACE_NAME%", pointRow.getId()));

		// Adds the primary-key index on the FileRow id column, and names the index after the point
		// id.
		execute(
			SqlUtils.loadScript(getScriptPath(),
					"create-pk-index.sql")
					.replace("%COLUMN_NAME%", new FileRow().getColumnName(FileRow.ID_INDEX))
					.replace("%TABLE_NAME%", getRecoveryPointBlobTable(pointRow))
					.replace("%INDEX_NAME%", pointRow.getId()));

		return true;
	}

	@Override
	public String getRecoveryPointBlobTable(PointRow pointRow) {

		// A null point maps to the shared file table rather than a per-point one.
		if (Objects.isNull(pointRow)) {
			return new FileRow().getTableName();
		} else {
			return String.format(RECOVERY_POINT_BLOB_TABLE_PATTERN, pointRow.getId());
		}
	}

	@Override
	public List<String> duplicateBlobId(String pointBlobTableName1, String pointBlobTableName2) {

		// Each replaceFirst fills the next %TABLE_NAME% placeholder in order, so the first name
		// goes into the first occurrence in the script.
		String query = SqlUtils.loadScript(getScriptPath(),
				"get-duplicate-ids.sql")
				.replace("%COLUMN_NAME%", "FileId")
				.replaceFirst("%TABLE_NAME%", pointBlobTableName1)
				.replaceFirst("%TABLE_NAME%", pointBlobTableName2);

		return queryList(query, new MapSqlParameterSource(), String.class);
	}

	@Override
	public int updatePointBlobId(String tableName, String oldId, String newId) {

		String query = SqlUtils.loadScript(getScriptPath(),
				"update-point-blob-id.sql")
				.replace("%TABLE_NAME%", tableName);

		// The old and new ids are bound as named parameters OID and NID, while the table name is
		// substituted into the text.
		MapSqlParameterSource params = new MapSqlParameterSource();

		params.addValue("OID", oldId);
		params.addValue("NID", newId);

		return update(query, params);
	}

	@Override
	public String getBlobTableName(PointRow pointRow) {

		// Falls back to the shared file table when the point has no table of its own, so callers
		// always get a table to query.
		if (existRecoveryPointBlobTable(pointRow)) {
			return getRecoveryPointBlobTable(pointRow);
		}

		return new FileRow().getTableName();
	}

	@Override
	public boolean vacuumAnalyze(String tableName) {

		String query = SqlUtils.loadScript(getScriptPath(),
				"vacuum-analyze.sql")
				.replace("%TABLE_NAME%", tableName);

		return execute(query);
	}

	@Override
	public boolean vacuumFull(String tableName) {

		String query = SqlUtils.loadScript(getScriptPath(),
				"vacuum-full.sql")
				.replace("%TABLE_NAME%", tableName);

		return execute(query);
	}

	@Override
	public long rowCount(String tableName) {

		String query = SqlUtils.loadScript(getScriptPath(),
				"table-row-count.sql");

		MapSqlParameterSource params = new MapSqlParameterSource();

		// The table name is bound as a parameter here, not substituted, because the script
		// compares it as a value.
		params.addValue("TableName", tableName);

		return singleQuery(query, params, Long.class);
	}

	@Override
	public long getSpace2Reuse() {

		String query = SqlUtils.loadScript(getScriptPath(),
				"get-space-to-reuse.sql");

		return singleQuery(query, new MapSqlParameterSource(), Long.class);
	}

	@Override
	public String getMaxId(String tableName, String columnName) {

		// Both the table and the column names are pasted into the SQL text, since identifiers
		// cannot be bound as parameters.
		String query = SqlUtils.loadScript(getScriptPath(),
				"get-last-id.sql")
				.replace("%TABLE_NAME%", tableName)
				.replace("%ID_COLUMN%", columnName);

		return singleQuery(query, new MapSqlParameterSource(), String.class);
	}

	@Override
	public int update(String query, MapSqlParameterSource params) {

		// The finally block uses this start time, so statistics are recorded both for successful
		// calls and for failed ones.
		long start = DatetimeUtils.nowMillis();

		try {
			return getNamedParameterJdbcTemplate().update(query, params);
		} catch (Exception ex) {

			// The bound parameters are added to the wrapped exception's message so a failing call
			// can be traced.
			throw CommonException.build(ex, String.format("Params: %s", params), ex);

		} finally {

			// The statistic is keyed by the call kind plus StringUtils.convertToLong of the query
			// text, so repeated runs of the same SQL share one entry.
			ManagementStatistic.updateStatistic(
					ManagementStatistic.createStatistic(
							"Update:" + StringUtils.convertToLong(query), StatisticGroup.SQL),
					DatetimeUtils.nowMillis() - start, query);

			getSessionFactory().measure(SqlCommandType.UPDATE)
					.calcInteractionTime(start);
		}
	}

	@Override
	public <T> List<T> query(String query, MapSqlParameterSource params, RowMapper<T> mapper) {

		long start = DatetimeUtils.nowMillis();

		try {
			return getNamedParameterJdbcTemplate().query(query, params, mapper);
		} catch (Exception ex) {

			throw CommonException.build(ex, String.format("Params: %s", params), ex);

		} finally {

			// In SaaS mode the query plan is logged together with the elapsed time, and this
			// happens even when the query failed.
			if (ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(getSessionFactory())) {

				SqlUtils.showQueryPlan(getNamedParameterJdbcTemplate(),
						ApplicationContextProvider.getDefaultLogger(),
						query, params, DatetimeUtils.nowMillis() - start);
			}


			ManagementStatistic.updateStatistic(
					ManagementStatistic.createStatistic(
							"ComplexQuery:" + SqlCommandType.SELECT.name() + ":" +
									StringUtils.convertToLong(query), StatisticGroup.SQL),
					DatetimeUtils.nowMillis() - start, query);

			getSessionFactory().measure(SqlCommandType.SELECT)
					.calcInteractionTime(start);
		}
	}

	@Override
	public <T> List<T> queryList(String query, MapSqlParameterSource params, Class<T> clazz) {

		long start = DatetimeUtils.nowMillis();

		try {
			return getNamedParameterJdbcTemplate().queryForList(query, params, clazz);
		} catch (Exception ex) {

			throw CommonException.build(ex, String.format("Params: %s", params), ex);

		} finally {

			if (ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(getSessionFactory())) {

				SqlUtils.showQueryPlan(getNamedParameterJdbcTemplate(),
						ApplicationContextProvider.getDefaultLogger(),
						query, params, DatetimeUtils.nowMillis() - start);
			}

			// Two statistics are recorded: one per query text, and a finer one that also includes
			// the requested result type.
			ManagementStatistic.updateStatistic(
					ManagementStatistic.createStatistic(
							"QueryList:" +
							SqlCommandType.SELECT.name() + ":" +
							StringUtils.convertToLong(query), StatisticGroup.SQL),
							DatetimeUtils.nowMillis() - start, query);

			ManagementStatistic.updateStatistic(
					ManagementStatistic.createStatistic(
							"QueryList:" +
							SqlCommandType.SELECT.name() + ":" +
							clazz.getSimpleName() + ":" +
							StringUtils.convertToLong(query), StatisticGroup.SQL),
							DatetimeUtils.nowMillis() - start, query);

			getSessionFactory().measure(SqlCommandType.SELECT)
					.calcInteractionTime(start);

			// A second measurement is kept per result type, next to the overall SELECT
			// measurement.
			getSessionFactory().measure(SqlCommandType.SELECT +
					":" + clazz.getSimpleName())
					.calcInteractionTime(start);
		}
	}

	@Override
	public <T> T singleQuery(String query, MapSqlParameterSource params, Class<T> clazz) {

		long start = DatetimeUtils.nowMillis();

		try {
			return getNamedParameterJdbcTemplate().queryForObject(query, params, clazz);
		} catch (Exception ex) {

			throw CommonException.build(ex, String.format("Params: %s", params), ex);

		} finally {

			if (ApplicationContextProvider.getBean(RepositoryProvider.class).isSaaS(getSessionFactory())) {

				SqlUtils.showQueryPlan(getNamedParameterJdbcTemplate(),
						ApplicationContextProvider.getDefaultLogger(),
						query, params, DatetimeUtils.nowMillis() - start);
			}

			ManagementStatistic.updateStatistic(
					ManagementStatistic.createStatistic(
							"SingleQuery:" +
							SqlCommandType.SELECT.name() + ":" +
									StringUtils.convertToLong(query), StatisticGroup.SQL),
							DatetimeUtils.nowMillis() - start, query);

			ManagementStatistic.updateStatistic(
					ManagementStatistic.createStatistic(
							"SingleQuery:" +
							SqlCommandType.SELECT.name() + ":" +
							clazz.getSimpleName() + ":" +
									StringUtils.convertToLong(query), StatisticGroup.SQL),
							DatetimeUtils.nowMillis() - start, query);

			// singleQuery passes an extra argument of 1 to calcInteractionTime, which the other
			// wrappers don't pass.
			getSessionFactory().measure(SqlCommandType.SELECT)
					.calcInteractionTime(start,1);

			getSessionFactory().measure(SqlCommandType.SELECT +
							":" + clazz.getSimpleName())
					.calcInteractionTime(start,1);
		}
	}

	/**
	 * Runs raw SQL on a plain Statement with no parameters. Returns true or throws, so callers
	 * never see false from here.
	 */
	@Override
	public boolean execute(String query) {

		Connection con = null;
		Statement st = null;

		long start = DatetimeUtils.nowMillis();

		try {

			con = getConnection();
			st = con.createStatement();
			st.execute(query);

			return true;
		} catch (SQLException ex) {
			throw CommonException.build(ex, query, ex);
		} finally {

			// The statement is closed before the connection is released, and both run on success
			// and on failure.
			SqlUtils.close(st);
			releaseConnection(con);

			ManagementStatistic.updateStatistic(
					ManagementStatistic.createStatistic(
							"Execute:" + StringUtils.convertToLong(query), StatisticGroup.SQL),
					DatetimeUtils.nowMillis() - start, query);

			getSessionFactory().measure(SqlCommandType.BLANK)
					.calcInteractionTime(start);
		}
	}
}
