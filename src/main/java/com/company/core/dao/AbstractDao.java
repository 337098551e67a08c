/*
 * Base JDBC data access for Row types. Reads build a SELECT from a filter row and criteria, and
 * inserts, updates and deletes run one statement as a batch over all given rows. The instance
 * methods time each call into the current session's measures, both per command and per command and
 * table. The static helpers run the SQL on a supplied template and record a ManagementStatistic
 * that holds the query text. Of the writes, only save runs inside TransactionalProvider.wrap.
 */
package com.company.core.dao;

import com.company.core.ApplicationContextProvider;
import com.company.core.ManagementStatistic;
import com.company.core.RepositoryProvider;
import com.company.core.data.SessionFactory;
import com.company.core.data.StatisticGroup;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.util.SessionUtil;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.row.Row;
import com.company.product.util.ArrayUtils;
import com.company.product.util.CollectionUtils;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.ReflectionUtils;
import com.company.product.util.RowUtils;
import com.company.util.reflection.GenericUtils;

import java.util.List;
import java.util.Objects;

import org.postgresql.core.SqlCommandType;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcDaoSupport;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public abstract class AbstractDao<T extends Row> extends NamedParameterJdbcDaoSupport implements Dao<T> {

	/**
	 * Null when the type argument resolves to Row itself; otherwise it is a new instance of the
	 * concrete row type, fixed at construction.
	 */
	private final T emptyRow;
	private final String scriptPath;

	public AbstractDao(String scriptPath) {
		this.scriptPath = scriptPath;

		// The data source is the RepositoryProvider bean, so the application context must be ready
		// before any subclass is built. DaoFactory later casts this data source back to
		// RepositoryProvider.
		setDataSource(ApplicationContextProvider.getBean(RepositoryProvider.class));

		// Resolves T from the concrete subclass, so a class extending AbstractDao<ObjectRow>
		// yields ObjectRow.
		Class<T> clazz = GenericUtils.getClassByActualTypeArgument(getClass(), 0);
		if (Objects.equals(clazz, Row.class)) {
			emptyRow = null;
		} else {
			emptyRow = ReflectionUtils.createInstance(clazz);
		}
	}

	public SessionFactory<?, ?> getSessionFactory() {
		return SessionUtil.getSession();
	}

	public T getEmptyRow() {
		return emptyRow;
	}

	public String getScriptPath() {
		return scriptPath;
	}

	@Override
	public T get(T row, DaoCriteria criteria) {
		List<T> rows = getRows(row, criteria);
		// An empty result gives null, exactly one row is returned, and two or more throw
		// BAD_PARAM. The filter row must therefore match at most one row.
		if (CollectionUtils.isEmpty(rows)) {
			return null;
		} else {
			if (rows.size() > 1) {
				throw CommonException.newBuilder()
						.setCode(ExceptionCode.BAD_PARAM)
						.setMessage("Multiple results by filter \"%s\".", row)
						.build();
			}
			return rows.get(0);
		}
	}

	@Override
	public List<T> getRows(T row, DaoCriteria criteria) {
		// The timing is recorded in finally, so failed queries are measured too, once under
		// "SELECT" and once under "SELECT:<table>". The row must be non-null because its table
		// name is read there.
		long start = DatetimeUtils.nowMillis();
		try {
			return getRows(row, criteria, getNamedParameterJdbcTemplate());
		} finally {
			getSessionFactory().measure(SqlCommandType.SELECT).calcInteractionTime(start);
			getSessionFactory().measure(SqlCommandType.SELECT + ":" + row.getTableName()).calcInteractionTime(start);
		}
	}

	@Override
	public int[] save(List<T> rows) {
		// Only save is wrapped in a transaction here. It passes EMPTY_CRITERIA because the INSERT
		// statement does not read criteria.
		return TransactionalProvider.wrap(() -> execute(rows, SqlCommandType.INSERT, EMPTY_CRITERIA), getSessionFactory());
	}

	@Override
	public int[] update(List<T> rows, DaoCriteria criteria) {
		return execute(rows, SqlCommandType.UPDATE, criteria);
	}

	@Override
	public int[] delete(List<T> rows, DaoCriteria criteria) {
		return execute(rows, SqlCommandType.DELETE, criteria);
	}

	private int[] execute(List<T> rows, SqlCommandType operation, DaoCriteria criteria) {
		// Returns before rows.get(0) is read, so an empty list records no measure and runs no SQL.
		if (rows.isEmpty()) {
			return ArrayUtils.emptyInt();
		}
		// The first row supplies the table name for the per-table measure of the whole batch.
		T row = rows.get(0);
		long start = DatetimeUtils.nowMillis();
		try {
			return execute(rows, operation, criteria, getNamedParameterJdbcTemplate());
		} catch (DataAccessException ex) {
			getSessionFactory().info("SQL error: \"{}\"", ex.getMessage());
			rows.forEach(r -> getSessionFactory().info("Data row \"{}\"", r));
			throw ex;
		} finally {
			// The row count is passed along, so a batch of 3 rows counts as 3 interactions.
			getSessionFactory().measure(operation).calcInteractionTime(start, rows.size());
			getSessionFactory().measure(operation.name() + ":" + row.getTableName()).calcInteractionTime(start, rows.size());
		}
	}

	public static <T extends Row> int[] execute(List<T> rows, SqlCommandType operation,
												DaoCriteria criteria, NamedParameterJdbcTemplate template) {
		if (rows.isEmpty()) {
			return ArrayUtils.emptyInt();
		}
		// The SQL text is built once from the first row and then bound to each row's parameters,
		// so the batch expects every row to map to the same statement.
		Row row = rows.get(0);
		String query;
		switch (operation) {
			case INSERT:
				query = RowUtils.createInsert(row);
				break;
			case UPDATE:
				// UPDATE and DELETE read the column lists from criteria, so criteria must be
				// non-null for these operations.
				query = RowUtils.createUpdate(row, criteria.getModifyColumns(), criteria.getFilterColumns());
				break;
			case DELETE:
				query = RowUtils.createDelete(row, criteria.getFilterColumns());
				break;
			default:
				// SELECT and every other command type are rejected, because reads go through
				// getRows.
				throw CommonException.build("Unsupported SqlCommandType: %s", operation);
		}

		long start = DatetimeUtils.nowMillis();
		try {
			// batchUpdate returns one update count per row, in input order.
			return template.batchUpdate(query,
					rows.stream().map(item -> RowUtils.mapSqlParameters(item, true)).toArray(MapSqlParameterSource[]::new));
		} finally {
			// Recorded in finally, so failed batches are also counted under "<OPERATION>:<table>"
			// with the elapsed milliseconds and the query text.
			ManagementStatistic.updateStatistic(ManagementStatistic.createStatistic(String.format("%s:%s", operation.name(), row.getTableName()), StatisticGroup.SQL),
					DatetimeUtils.nowMillis() - start, query);
		}
	}

	/**
	 * The same filter row supplies the SELECT text, the named parameters and the row mapper for
	 * the results.
	 */
	public static <T extends Row> List<T> getRows(T row, DaoCriteria criteria, NamedParameterJdbcTemplate template) {
		String query = RowUtils.createSelect(row, criteria);
		long start = DatetimeUtils.nowMillis();
		try {
			return template.query(query, RowUtils.mapSqlParameters(row), RowUtils.createMapper(row));
		} finally {
			ManagementStatistic.updateStatistic(ManagementStatistic.createStatistic(String.format("%s:%s", SqlCommandType.SELECT.name(), row.getTableName()), StatisticGroup.SQL),
					DatetimeUtils.nowMillis() - start, query);
		}
	}

}
