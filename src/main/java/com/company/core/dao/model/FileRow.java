/*
 * Describes the two-column Files table, a string id plus binary content, and gives a typed row for
 * one record. Parallel static arrays indexed by ID_INDEX and CONTENT_INDEX hold each column's
 * name, Java class, JDBC type and index definition, plus the key and nullability groups. The
 * overridden getters return these shared arrays, and the typed accessors read or write one slot of
 * the row's value array.
 */
package com.company.core.dao.model;

import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;

public class FileRow extends AbstractRow {

	private static final long serialVersionUID = -6094208243836827461L;

	public static final int ID_INDEX = 0;
	public static final int CONTENT_INDEX = 1;
	public static final int TOTAL_COLUMN_COUNT = 2;

	/**
	 * Filled by the static block below with the identity map {0, 1}.
	 */
	public static final int[] COLUMN_INDEXES = new int[TOTAL_COLUMN_COUNT];

	static {
		for (int i = 0; i < TOTAL_COLUMN_COUNT; i++) {
			COLUMN_INDEXES[i] = i;
		}
	}

	public static final String ID_SUFFIX = "FC";

	public static final String TABLE_NAME = "Files";

	public static final String ID_COLUMN_NAME = "FileId";
	public static final String CONTENT_COLUMN_NAME = "Content";

	/**
	 * Positional, like every per-column array here: entry i describes column i, so adding or
	 * moving a column means changing all of them together.
	 */
	public static final String[] COLUMN_NAMES = new String[] {
		ID_COLUMN_NAME,
		CONTENT_COLUMN_NAME
	};

	public static final Class<?>[] COLUMN_CLASSES = new Class[] {
		String.class,
		byte[].class
	};

	public static final JDBCType[] COLUMN_TYPES = new JDBCType[] {
		JDBCType.VARCHAR,
		JDBCType.BLOB
	};

	public static final int[] PRIMARY_INDEXES = new int[] {
		ID_INDEX
	};

	/**
	 * Empty because both columns are listed in NOT_NULL_INDEXES.
	 */
	public static final int[] NULLABLE_INDEXES = new int[] {
	};

	public static final int[] NOT_NULL_INDEXES = new int[] {
		ID_INDEX, CONTENT_INDEX
	};

	public static final IndexDefinition[] COMMON_INDEXES = new IndexDefinition[] {
		IndexDefinition.INTERNAL_ID,
		null
	};

	public FileRow() {
		// The literal 2 must equal TOTAL_COLUMN_COUNT so each index constant has a slot.
		super(new Object[2]);
	}

	public void setId(final String id) {
		setColumnValue(ID_INDEX, id);
	}

	public String getId() {
		return getGenericColumnValue(ID_INDEX);
	}

	public void setContent(final byte[] content) {
		setColumnValue(CONTENT_INDEX, content);
	}

	public byte[] getContent() {
		return getGenericColumnValue(CONTENT_INDEX);
	}

	@Override
	public Class<?>[] getClasses() {
		return COLUMN_CLASSES;
	}

	@Override
	public JDBCType[] getColumnTypes() {
		return COLUMN_TYPES;
	}

	@Override
	public String[] getColumnNames() {
		return COLUMN_NAMES;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public int[] getPrimaryIndexes() {
		return PRIMARY_INDEXES;
	}

	@Override
	public int[] getNullableIndexes() {
		return NULLABLE_INDEXES;
	}

	@Override
	public int[] getNotNullIndexes() {
		return NOT_NULL_INDEXES;
	}

	@Override
	public IndexDefinition[] getCommonIndexes() {
		return COMMON_INDEXES;
	}

	@Override
	public FileRow newInstance() {
		return me();
	}

	@Override
	public String getIdSuffix() {
		return ID_SUFFIX;
	}

	public static FileRow me() {
		return new FileRow();
	}

}
