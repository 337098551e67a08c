/*
 * Describes the seven-column Objects table and gives a typed row for one record. Parallel static
 * arrays, all indexed by the *_INDEX constants, hold each column's name, Java class, JDBC type and
 * index definition, and split the columns into primary key, nullable and not-null groups. The
 * overridden getters return these shared arrays themselves, not copies. Each typed setter and
 * getter stores or reads one slot of the seven-slot value array passed to AbstractRow, and
 * newInstance yields a fresh empty row through me().
 */
package com.company.core.dao.model;

import com.company.core.dao.model.data.BackupObjectType;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.sql.Timestamp;

public class ObjectRow extends AbstractRow {

	private static final long serialVersionUID = -5042733553266836554L;

	public static final int ID_INDEX = 0;
	public static final int DIRECTOR_ID_INDEX = 1;
	public static final int CREATED_INDEX = 2;
	public static final int MODIFIED_INDEX = 3;
	public static final int NAME_INDEX = 4;
	public static final int TYPE_INDEX = 5;
	public static final int BLOB_SIZE_INDEX = 6;
	public static final int TOTAL_COLUMN_COUNT = 7;

	/**
	 * Filled by the static block with 0 through 6, one entry per column.
	 */
	public static final int[] COLUMN_INDEXES = new int[TOTAL_COLUMN_COUNT];

	static {
		for (int i = 0; i < TOTAL_COLUMN_COUNT; i++) {
			COLUMN_INDEXES[i] = i;
		}
	}

	public static final String ID_SUFFIX = "BO";

	public static final String TABLE_NAME = "Objects";

	public static final String ID_COLUMN_NAME = "ObjectId";
	public static final String DIRECTOR_ID_COLUMN_NAME = "DirectorId";
	public static final String CREATED_COLUMN_NAME = "Created";
	public static final String MODIFIED_COLUMN_NAME = "Modified";
	public static final String NAME_COLUMN_NAME = "Name";
	public static final String TYPE_COLUMN_NAME = "Type";
	public static final String BLOB_SIZE_COLUMN_NAME = "BlobSize";

	public static final String[] COLUMN_NAMES = new String[] {
		ID_COLUMN_NAME,
		DIRECTOR_ID_COLUMN_NAME,
		CREATED_COLUMN_NAME,
		MODIFIED_COLUMN_NAME,
		NAME_COLUMN_NAME,
		TYPE_COLUMN_NAME,
		BLOB_SIZE_COLUMN_NAME
	};

	/**
	 * Positional with COLUMN_NAMES and COLUMN_TYPES. The Java class and JDBC type at one index
	 * need not match: index 5 pairs BackupObjectType with VARCHAR. This class only declares that
	 * pairing and does no conversion itself.
	 */
	public static final Class<?>[] COLUMN_CLASSES = new Class[] {
		String.class,
		String.class,
		Timestamp.class,
		Timestamp.class,
		String.class,
		BackupObjectType.class,
		Long.class
	};

	public static final JDBCType[] COLUMN_TYPES = new JDBCType[] {
		JDBCType.VARCHAR,
		JDBCType.VARCHAR,
		JDBCType.TIMESTAMP,
		JDBCType.TIMESTAMP,
		JDBCType.VARCHAR,
		JDBCType.VARCHAR,
		JDBCType.BIGINT
	};

	public static final int[] PRIMARY_INDEXES = new int[] {
		ID_INDEX
	};

	/**
	 * Only Modified and BlobSize may be null. Together with NOT_NULL_INDEXES these name each of
	 * the seven columns exactly once, so a new column must go into one of the two lists.
	 */
	public static final int[] NULLABLE_INDEXES = new int[] {
		MODIFIED_INDEX,
		BLOB_SIZE_INDEX
	};

	public static final int[] NOT_NULL_INDEXES = new int[] {
		ID_INDEX,
		DIRECTOR_ID_INDEX,
		CREATED_INDEX,
		NAME_INDEX,
		TYPE_INDEX
	};

	public static final IndexDefinition[] COMMON_INDEXES = new IndexDefinition[] {
		IndexDefinition.INTERNAL_ID,
		null,
		null,
		null,
		null,
		null,
		null
	};

	public ObjectRow() {
		// The size 7 must stay equal to TOTAL_COLUMN_COUNT.
		super(new Object[7]);
	}

	public void setId(final String id) {
		setColumnValue(ID_INDEX, id);
	}

	public String getId() {
		return getGenericColumnValue(ID_INDEX);
	}

	public void setDirectorId(final String directorId) {
		setColumnValue(DIRECTOR_ID_INDEX, directorId);
	}

	public String getDirectorId() {
		return getGenericColumnValue(DIRECTOR_ID_INDEX);
	}

	public void setCreated(final Timestamp created) {
		setColumnValue(CREATED_INDEX, created);
	}

	public Timestamp getCreated() {
		return getGenericColumnValue(CREATED_INDEX);
	}

	public void setModified(final Timestamp modified) {
		setColumnValue(MODIFIED_INDEX, modified);
	}

	public Timestamp getModified() {
		return getGenericColumnValue(MODIFIED_INDEX);
	}

	public void setName(final String name) {
		setColumnValue(NAME_INDEX, name);
	}

	public String getName() {
		return getGenericColumnValue(NAME_INDEX);
	}

	public void setType(final BackupObjectType type) {
		setColumnValue(TYPE_INDEX, type);
	}

	public BackupObjectType getType() {
		return getGenericColumnValue(TYPE_INDEX);
	}

	/**
	 * Takes a boxed Long so the nullable BlobSize column can be cleared with null.
	 */
	public void setBlobSize(final Long blobSize) {
		setColumnValue(BLOB_SIZE_INDEX, blobSize);
	}

	public Long getBlobSize() {
		return getGenericColumnValue(BLOB_SIZE_INDEX);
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
	public ObjectRow newInstance() {
		return me();
	}

	@Override
	public String getIdSuffix() {
		return ID_SUFFIX;
	}

	public static ObjectRow me() {
		return new ObjectRow();
	}

}
