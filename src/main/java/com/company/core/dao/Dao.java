/*
 * Generic data-access contract for Row types, with five abstract operations: get, getRows, save,
 * update and delete. Default overloads adapt single rows, DaoCriteria builders and missing
 * criteria onto these, using EMPTY_CRITERIA when none is given. The single-row forms return the
 * first entry of the batch counts. The "Total" forms add the per-row counts together.
 */
package com.company.core.dao;

import com.company.product.dao.data.DaoCriteria;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.row.Row;
import com.company.product.util.ReflectionUtils;
import com.company.util.reflection.GenericUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public interface Dao<T extends Row> {

	/**
	 * A criteria object with nothing set, shared by every overload that takes no criteria.
	 */
	DaoCriteria EMPTY_CRITERIA = DaoCriteria.newBuilder().build();

	default T get(T row) {
		return get(row, EMPTY_CRITERIA);
	}

	T get(T row, DaoCriteria criteria);

	/**
	 * Turns a null result into RESOURCE_NOT_FOUND. A multiple-match error from get still passes
	 * through.
	 */
	default T getRequired(T row, DaoCriteria criteria) {
		T t = get(row, criteria);
		if (Objects.isNull(t)) {
			throw CommonException.newBuilder()
					.setCode(ExceptionCode.RESOURCE_NOT_FOUND)
					.setMessage("Associated data not found \"%s\"", row)
					.build();
		}
		return t;
	}

	/**
	 * Select all rows
	 *
	 * @return list of results
	 */
	default List<T> getRows() {
		// A blank instance of the row type works as a filter with no conditions. The type comes
		// from the runtime class's first type argument.
		Class<T> clazz = GenericUtils.getClassByActualTypeArgument(getClass(), 0);
		return getRows(ReflectionUtils.createInstance(clazz));
	}

	default List<T> getRows(T row) {
		return getRows(row, EMPTY_CRITERIA);
	}

	default List<T> getRows(T row, DaoCriteria.Builder builder) {
		return getRows(row, builder.build());
	}

	List<T> getRows(T row, DaoCriteria criteria);

	default int save(T row) {
		// Wraps the row in a one-element list and returns its single count, so inserting one row
		// returns 1.
		return save(Collections.singletonList(row))[0];
	}

	int[] save(List<T> rows);

	default int saveTotal(List<T> rows) {
		// Counts [1, 1, 0] sum to 2. If a JDBC driver reports Statement.SUCCESS_NO_INFO (-2)
		// entries, the sum no longer equals the rows affected.
		return Arrays.stream(save(rows)).sum();
	}

	default int delete(T row) {
		// Falls through delete(List), so it uses EMPTY_CRITERIA.
		return delete(Collections.singletonList(row))[0];
	}

	default int delete(T row, DaoCriteria criteria) {
		return delete(Collections.singletonList(row), criteria)[0];
	}

	default int[] delete(List<T> rows) {
		return delete(rows, EMPTY_CRITERIA);
	}

	default int deleteTotal(List<T> rows) {
		return Arrays.stream(delete(rows)).sum();
	}

	default int[] delete(List<T> rows, DaoCriteria.Builder builder) {
		return delete(rows, builder.build());
	}

	default int deleteTotal(List<T> rows, DaoCriteria.Builder builder) {
		return Arrays.stream(delete(rows, builder)).sum();
	}

	int[] delete(List<T> rows, DaoCriteria criteria);

	default int deleteTotal(List<T> rows, DaoCriteria criteria) {
		return Arrays.stream(delete(rows, criteria)).sum();
	}

	default int update(T row) {
		// Falls through update(List) with EMPTY_CRITERIA, so it depends on how the row builder
		// treats missing modify and filter columns.
		return update(Collections.singletonList(row))[0];
	}

	default int update(T row, DaoCriteria criteria) {
		return update(Collections.singletonList(row), criteria)[0];
	}

	default int update(T row, DaoCriteria.Builder builder) {
		return update(row, builder.build());
	}

	default int[] update(List<T> rows) {
		return update(rows, EMPTY_CRITERIA);
	}

	default int updateTotal(List<T> rows) {
		return Arrays.stream(update(rows)).sum();
	}

	default int[] update(List<T> rows, DaoCriteria.Builder builder) {
		return update(rows, builder.build());
	}

	default int updateTotal(List<T> rows, DaoCriteria.Builder builder) {
		return Arrays.stream(update(rows, builder)).sum();
	}

	int[] update(List<T> rows, DaoCriteria criteria);

	default int updateTotal(List<T> rows, DaoCriteria criteria) {
		return Arrays.stream(update(rows, criteria)).sum();
	}

}
