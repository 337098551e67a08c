/*
 * Row backed by a column value array that is stored as given, so writes through setColumnValue
 * show up in the caller's array. Equality and hashing use the primary key columns unless custom
 * index sets are configured.
 */
package com.company.product.row;

import com.company.product.util.CommonUtils;

import java.sql.JDBCType;
import java.util.Objects;

public abstract class AbstractRow implements Row {

	private static final long serialVersionUID = -8188461514232788263L;

	private final Object[] objects;
	private int[] equalsIndexes;
	private int[] hashcodeIndexes;

	public AbstractRow(Object[] objects) {
		this.objects = objects;
	}

	@Override
	public final int getColumnCount() {
		return objects.length;
	}

	@Override
	public <T> T getGenericColumnValue(int index) {
		return (T) objects[index];
	}

	@Override
	public void setColumnValue(int index, Object value) {
		objects[index] = normalizeValue(index, value);
	}

	/**
	 * Only BOOLEAN columns listed as not-null receive the FALSE default. Every other column stores
	 * the value unchanged.
	 */
	private Object normalizeValue(int index, Object value) {
		if (isNotNull(index)) {
			if (getColumnType(index) == JDBCType.BOOLEAN) {
				return CommonUtils.valueOrDefault(value, Boolean.FALSE);
			}
		}

		return value;
	}

	@Override
	public boolean clearValue(int index) {
		objects[index] = null;
		return true;
	}

	/**
	 * Equal rows must hash alike, so these columns should be a subset of the equality columns
	 * whenever both are set.
	 */
	public void setHashcodeIndexes(int... hashcodeIndexes) {
		this.hashcodeIndexes = hashcodeIndexes;
	}

	public void setEqualsIndexes(int... equalsIndexes) {
		this.equalsIndexes = equalsIndexes;
	}

	/**
	 * Clearing both sets makes equals and hashCode fall back to the primary key columns.
	 */
	public void defaultEqualsAndHashcode() {
		equalsIndexes = null;
		hashcodeIndexes = null;
	}

	@Override
	public int hashCode() {
		if (Objects.nonNull(hashcodeIndexes)) {
			return hashCode(hashcodeIndexes);
		}

		return rowHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (Objects.nonNull(equalsIndexes)) {
			return equals(obj, equalsIndexes);
		}

		return rowEquals(obj);
	}

	@Override
	public String toString() {
		return rowToString();
	}

}
