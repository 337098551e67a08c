/*
 * Describes the twelve-column Points table and gives a typed row for one record, which refers to a
 * director id, a parent point id and an object id as strings. Parallel static arrays indexed by
 * the *_INDEX constants give each column's name, Java class, JDBC type and index definition, and
 * split the columns into key, nullable and not-null groups. The overridden getters return these
 * shared arrays. The typed setters and getters each read or write one slot of the twelve-slot
 * value array handed to AbstractRow.
 */
package com.company.core.dao.model;

import com.company.core.dao.model.data.BackupStrategy;
import com.company.core.dao.model.data.BackupType;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;
import java.sql.Timestamp;

public class PointRow extends AbstractRow {

	private static final long serialVersionUID = -4124775172925926163L;

	public static final int ID_INDEX = 0;
	public static final int NAME_INDEX = 1;
	public static final int DIRECTOR_ID_INDEX = 2;
	public static final int CREATED_INDEX = 3;
	public static final int PARENT_ID_INDEX = 4;
	public static final int STATUS_INDEX = 5;
	public static final int STRATEGY_INDEX = 6;
	public static final int TYPE_INDEX = 7;
	public static final int OBJECT_ID_INDEX = 8;
	public static final int VERSION_INDEX = 9;
	public static final int SIZE_INDEX = 10;
	public static final int METADATA_INDEX = 11;
	public static final int TOTAL_COLUMN_COUNT = 12;

	/**
	 * An identity map of 0 through 11, built by the static block. TOTAL_COLUMN_COUNT is a
	 * compile-time constant, so the array size is already fixed when the block runs.
	 */
	public static final int[] COLUMN_INDEXES = new int[TOTAL_COLUMN_COUNT];

	static {
		for (int i = 0; i < TOTAL_COLUMN_COUNT; i++) {
			COLUMN_INDEXES[i] = i;
		}
	}

	public static final String ID_SUFFIX = "RP";

	public static final String TABLE_NAME = "Points";

	public static final String ID_COLUMN_NAME = "PointId";
	public static final String NAME_COLUMN_NAME = "Name";
	public static final String DIRECTOR_ID_COLUMN_NAME = "DirectorId";
	public static final String CREATED_COLUMN_NAME = "Created";
	public static final String PARENT_ID_COLUMN_NAME = "ParentPointId";
	public static final String STATUS_COLUMN_NAME = "Status";
	public static final String STRATEGY_COLUMN_NAME = "Strategy";
	public static final String TYPE_COLUMN_NAME = "Type";
	public static final String OBJECT_ID_COLUMN_NAME = "ObjectId";
	public static final String VERSION_COLUMN_NAME = "Version";
	public static final String SIZE_COLUMN_NAME = "Size";
	public static final String METADATA_COLUMN_NAME = "Metadata";

	public static final String[] COLUMN_NAMES = new String[] {
		ID_COLUMN_NAME,
		NAME_COLUMN_NAME,
		DIRECTOR_ID_COLUMN_NAME,
		CREATED_COLUMN_NAME,
		PARENT_ID_COLUMN_NAME,
		STATUS_COLUMN_NAME,
		STRATEGY_COLUMN_NAME,
		TYPE_COLUMN_NAME,
		OBJECT_ID_COLUMN_NAME,
		VERSION_COLUMN_NAME,
		SIZE_COLUMN_NAME,
		METADATA_COLUMN_NAME
	};

	/**
	 * Status is declared as primitive int.class, while the nullable Version, Size and Metadata use
	 * reference types. BackupStrategy and BackupType pair with CHAR in COLUMN_TYPES, a pairing
	 * this class declares but does not convert.
	 */
	public static final Class<?>[] COLUMN_CLASSES = new Class[] {
		String.class,
		String.class,
		String.class,
		Timestamp.class,
		String.class,
		int.class,
		BackupStrategy.class,
		BackupType.class,
		String.class,
		String.class,
		Long.class,
		String.class
	};

	public static final JDBCType[] COLUMN_TYPES = new JDBCType[] {
		JDBCType.VARCHAR,
		JDBCType.VARCHAR,
		JDBCType.VARCHAR,
		JDBCType.TIMESTAMP,
		JDBCType.VARCHAR,
		JDBCType.INTEGER,
		JDBCType.CHAR,
		JDBCType.CHAR,
		JDBCType.VARCHAR,
		JDBCType.VARCHAR,
		JDBCType.BIGINT,
		JDBCType.VARCHAR
	};

	public static final int[] PRIMARY_INDEXES = new int[] {
		ID_INDEX
	};

	/**
	 * Version, Size and Metadata are the only nullable columns. NOT_NULL_INDEXES lists 0 through
	 * 8, so between the two lists every one of the twelve columns appears exactly once.
	 */
	public static final int[] NULLABLE_INDEXES = new int[] {
		VERSION_INDEX,
		SIZE_INDEX,
		METADATA_INDEX
	};

	public static final int[] NOT_NULL_INDEXES = new int[] {
		ID_INDEX,
		NAME_INDEX,
		DIRECTOR_ID_INDEX,
		CREATED_INDEX,
		PARENT_ID_INDEX,
		STATUS_INDEX,
		STRATEGY_INDEX,
		TYPE_INDEX,
		OBJECT_ID_INDEX
	};

	/**
	 * Only the id column has a common index definition. The eleven null entries keep the array
	 * aligned with the column positions.
	 */
	public static final IndexDefinition[] COMMON_INDEXES = new IndexDefinition[] {
		IndexDefinition.INTERNAL_ID,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		null
	};

	public PointRow() {
		// The length 12 must stay equal to TOTAL_COLUMN_COUNT so every index constant has a slot.
		super(new Object[12]);
	}

	public void setId(final String id) {
		setColumnValue(ID_INDEX, id);
	}

	public String getId() {
		return getGenericColumnValue(ID_INDEX);
	}

	public void setName(final String name) {
		setColumnValue(NAME_INDEX, name);
	}

	public String getName() {
		return getGenericColumnValue(NAME_INDEX);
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

	/**
	 * Parent point id is in the not-null group, so every point is expected to carry a value here.
	 */
	public void setParentId(final String parentId) {
		setColumnValue(PARENT_ID_INDEX, parentId);
	}

	public String getParentId() {
		return getGenericColumnValue(PARENT_ID_INDEX);
	}

	public void setStatus(final int status) {
		setColumnValue(STATUS_INDEX, status);
	}

	/**
	 * The stored value is unboxed to int on return, so if the slot still holds null this throws
	 * NullPointerException.
	 */
	public int getStatus() {
		return getGenericColumnValue(STATUS_INDEX);
	}

	public void setStrategy(final BackupStrategy strategy) {
		setColumnValue(STRATEGY_INDEX, strategy);
	}

	public BackupStrategy getStrategy() {
		return getGenericColumnValue(STRATEGY_INDEX);
	}

	public void setType(final BackupType type) {
		setColumnValue(TYPE_INDEX, type);
	}

	public BackupType getType() {
		return getGenericColumnValue(TYPE_INDEX);
	}

	public void setObjectId(final String objectId) {
		setColumnValue(OBJECT_ID_INDEX, objectId);
	}

	public String getObjectId() {
		return getGenericColumnValue(OBJECT_ID_INDEX);
	}

	public void setVersion(final String version) {
		setColumnValue(VERSION_INDEX, version);
	}

	public String getVersion() {
		return getGenericColumnValue(VERSION_INDEX);
	}

	/**
	 * The boxed Long lets the nullable Size column be left or reset to null.
	 */
	public void setSize(final Long size) {
		setColumnValue(SIZE_INDEX, size);
	}

	public Long getSize() {
		return getGenericColumnValue(SIZE_INDEX);
	}

	public void setMetadata(final String metadata) {
		setColumnValue(METADATA_INDEX, metadata);
	}

	public String getMetadata() {
		return getGenericColumnValue(METADATA_INDEX);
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
	public PointRow newInstance() {
		return me();
	}

	@Override
	public String getIdSuffix() {
		return ID_SUFFIX;
	}

	/**
	 * Makes a new empty row on each call. newInstance returns this, so both give an unfilled
	 * PointRow.
	 */
	public static PointRow me() {
		return new PointRow();
	}

}
