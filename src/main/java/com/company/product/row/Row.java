/*
 * Contract for a typed table row whose column values are addressed by position, by
 * case-insensitive name, or by a logical IndexDefinition role. Lookups by name and by role resolve
 * to a position and then use the positional getters and setters that implementations supply. The
 * default equality, hashing and toString helpers read only the primary, chosen or all columns
 * through the same accessors. Lookups for unknown names or roles fail with CommonException instead
 * of returning null.
 */
package com.company.product.row;

import com.company.core.data.SessionFactory;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.company.product.util.ArrayUtils;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;

import java.io.Serializable;
import java.sql.JDBCType;
import java.util.Objects;

public interface Row extends Serializable {

	/**
	 * These are sentinel objects that are compared by identity and differ from null and from each
	 * other.
	 */
	public static final Object NULL_VALUE = new Object();
	public static final Object NOT_NULL_VALUE = new Object();

	String getTableName();

	int getColumnCount();

	default Object getColumnValue(String columnName) {
		return getColumnValue(columnName, null);
	}

	default Object getColumnValue(String columnName, Object def) {
		return getGenericColumnValue(columnName, def);
	}

	default boolean hasValue(int index) {
		return Objects.nonNull(getColumnValue(index));
	}

	default Object getColumnValue(int index) {
		return getGenericColumnValue(index, null);
	}

	default Object getColumnValue(int index, Object def) {
		return getGenericColumnValue(index, def);
	}

	default <T> T getGenericColumnValue(String columnName) {
		return getGenericColumnValue(columnName, null);
	}

	default <T> T getGenericColumnValue(String columnName, Object def) {
		int index = getColumnIndex(columnName);
		return getGenericColumnValue(index, def);
	}

	<T> T getGenericColumnValue(int index);

	/**
	 * A stored null yields def instead. The unchecked cast means a type mismatch only fails at the
	 * caller's assignment.
	 */
	default <T> T getGenericColumnValue(int index, Object def) {
		Object value = getGenericColumnValue(index);
		if (Objects.isNull(value)) {
			value = def;
		}

		return (T) value;
	}

	String[] getColumnNames();

	default String getColumnName(int index) {
		return getColumnNames()[index];
	}

	/**
	 * Matching ignores case and the first matching column wins. An unknown name throws BAD_PARAM,
	 * which names the table and the column.
	 */
	default int getColumnIndex(String columnName) {
		for (int i = 0; i < getColumnCount(); i++) {
			if (Objects.equals(StringUtils.lowerCase(columnName), StringUtils.lowerCase(getColumnName(i)))) {
				return i;
			}
		}

		throw CommonException.newBuilder()
				.setCode(ExceptionCode.BAD_PARAM)
				.setMessage("Invalid column name %s.%s", getTableName(), columnName)
				.build();
	}

	default void setColumnValue(IndexDefinition indexDefinition, Object value) {
		setColumnValue(getIndexDefinition(indexDefinition), value);
	}

	default <T> T getGenericColumnValue(IndexDefinition indexDefinition) {
		return getGenericColumnValue(indexDefinition, null);
	}

	/**
	 * The result is cast to String at the call site, so a non-string value throws
	 * ClassCastException.
	 */
	default String getStringColumnValue(IndexDefinition indexDefinition) {
		return getGenericColumnValue(indexDefinition, null);
	}

	default <T> T getGenericColumnValue(IndexDefinition indexDefinition, Object def) {
		return getGenericColumnValue(getIndexDefinition(indexDefinition), def);
	}

	default boolean hasIndexDefinition(IndexDefinition indexDefinition) {
		return Objects.nonNull(getCommonIndex(indexDefinition));
	}

	/**
	 * Throws when no column has the role, so use hasIndexDefinition first when the role is
	 * optional.
	 */
	default Integer getIndexDefinition(IndexDefinition indexDefinition) {
		Integer index = getCommonIndex(indexDefinition);
		if (Objects.isNull(index)) {
			throw CommonException.build("Index \"%s\" index not defined for \"%s\"", indexDefinition.name(), getClass());
		}

		return index;
	}

	/**
	 * Scans getColumnCount() entries of getCommonIndexes(), so that array needs at least that
	 * length. The first column with the role is returned, or null when none has it.
	 */
	default Integer getCommonIndex(IndexDefinition indexDefinition) {
		for (int i = 0; i < getColumnCount(); i++) {
			if (Objects.equals(indexDefinition, getCommonIndexes()[i])) {
				return i;
			}
		}

		return null;
	}

	boolean clearValue(int index);

	Class[] getClasses();

	default Class getClass(int index) {
		return getClasses()[index];
	}

	JDBCType[] getColumnTypes();

	default JDBCType getColumnType(int index) {
		return getColumnTypes()[index];
	}

	int[] getPrimaryIndexes();

	int[] getNullableIndexes();

	default boolean isNullable(int index) {
		int[] nullableIndexes = getNullableIndexes();
		return ArrayUtils.search(nullableIndexes, index);
	}

	int[] getNotNullIndexes();

	IndexDefinition[] getCommonIndexes();

	default boolean isNotNull(int index) {
		int[] notNullIndexes = getNotNullIndexes();
		return ArrayUtils.search(notNullIndexes, index);
	}

	/**
	 * An empty primary index list counts as full.
	 */
	default boolean isFullPrimary() {
		for (int index : getPrimaryIndexes()) {
			if (Objects.isNull(getColumnValue(index))) {
				return false;
			}
		}

		return true;
	}

	default int rowHashCode() {
		return hashCode(getPrimaryIndexes());
	}

	/**
	 * Summing makes the hash independent of column order, gives 0 for no indexes and wraps
	 * silently on overflow.
	 */
	default int hashCode(int... indexes) {
		int hash = 0;

		for (int index : indexes) {
			hash += Objects.hashCode(getColumnValue(index));
		}

		return hash;
	}

	/**
	 * Null columns are left out, and the trailing comma of the last entry is removed. When every
	 * column is null the builder is "Name[\n", the character checked is '[', nothing is trimmed
	 * and the result is "Name[\n]".
	 */
	default String rowToString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName()).append("[").append("\n");
		for (int i = 0; i < getColumnCount(); i++) {
			Object columnValue = getColumnValue(i);
			if (!Objects.isNull(columnValue)) {
				String columnName = getColumnName(i);
				sb.append("\t").append(columnName).append("=").append(columnValue).append(",").append("\n");
			}
		}

		if (sb.charAt(sb.length() - ",\n".length()) == ',') {
			sb.setLength(sb.length() - ",".length() - "\n".length());
			sb.append("\n");
		}
		sb.append("]");

		return sb.toString();
	}

	default boolean rowEquals(Object obj) {
		return equals(obj, getPrimaryIndexes());
	}

	default boolean deepEquals(Object obj) {
		int[] columnIndexes = new int[getColumnCount()];
		for (int i = 0; i < columnIndexes.length; i++) {
			columnIndexes[i] = i;
		}

		return equals(obj, columnIndexes);
	}

	/**
	 * Rows of different runtime classes are never equal. Only the listed positions are compared,
	 * reading the same position on both rows.
	 */
	default boolean equals(Object obj, int... indexes) {
		if (this == obj) {
			return true;
		}

		if (Objects.isNull(obj) || !getClass().equals(obj.getClass())) {
			return false;
		}

		Row row = (Row) obj;
		for (int index : indexes) {
			if (!Objects.equals(row.getColumnValue(index), getColumnValue(index))) {
				return false;
			}
		}

		return true;
	}

	void setColumnValue(int index, Object value);

	default void setColumnValue(String columnName, Object value) {
		setColumnValue(getColumnIndex(columnName), value);
	}

	default boolean[] buildColumns(int... indexes) {
		return RowUtils.buildColumns(this, indexes);
	}

	default String toVid() {
		return RowUtils.getVid(this);
	}

	Row newInstance();

	/**
	 * Writes into the INTERNAL_ID column, so this throws when the row has no column mapped to that
	 * role.
	 */
	default void generateId(SessionFactory<?, ?> sessionFactory) {
		setColumnValue(IndexDefinition.INTERNAL_ID, RowUtils.generateId(this, sessionFactory));
	}

	String getIdSuffix();

}
