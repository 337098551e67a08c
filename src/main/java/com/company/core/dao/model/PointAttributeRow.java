/*
 * Describes the five-column PointAttributes table, whose records each hold a coded, typed string
 * value tied to a point id, and gives a typed row for one record. Parallel static arrays indexed
 * by the *_INDEX constants give each column's name, Java class, JDBC type and index definition,
 * plus the key and nullability groups. The overridden getters return these shared arrays, and the
 * typed accessors read or write one slot of the five-slot value array.
 */
package com.company.core.dao.model;

import com.company.core.dao.model.data.AttributeCode;
import com.company.core.dao.model.data.AttributeDataType;
import com.company.product.row.AbstractRow;
import com.company.product.row.IndexDefinition;

import java.sql.JDBCType;

public class PointAttributeRow extends AbstractRow {

	private static final long serialVersionUID = 5197383010879550122L;

	public static final int ID_INDEX = 0;
	public static final int CODE_INDEX = 1;
	public static final int VALUE_INDEX = 2;
	public static final int TYPE_INDEX = 3;
	public static final int POINT_ID_INDEX = 4;
	public static final int TOTAL_COLUMN_COUNT = 5;

	public static final int[] COLUMN_INDEXES = new int[TOTAL_COLUMN_COUNT];

	static {
		for (int i = 0; i < TOTAL_COLUMN_COUNT; i++) {
			COLUMN_INDEXES[i] = i;
		}
	}

	public static final String ID_SUFFIX = "PA";

	public static final String TABLE_NAME = "PointAttributes";

	public static final String ID_COLUMN_NAME = "PointAttributeId";
	public static final String CODE_COLUMN_NAME = "AttributeCode";
	public static final String VALUE_COLUMN_NAME = "AttributeValue";
	public static final String TYPE_COLUMN_NAME = "AttributeDataType";
	public static final String POINT_ID_COLUMN_NAME = "PointId";

	public static final String[] COLUMN_NAMES = new String[] {
		ID_COLUMN_NAME,
		CODE_COLUMN_NAME,
		VALUE_COLUMN_NAME,
		TYPE_COLUMN_NAME,
		POINT_ID_COLUMN_NAME
	};

	/**
	 * The two enum-typed columns, AttributeCode and AttributeDataType, are paired with JDBC
	 * INTEGER in COLUMN_TYPES. This class only declares that pairing.
	 */
	public static final Class<?>[] COLUMN_CLASSES = new Class[] {
		String.class,
		AttributeCode.class,
		String.class,
		AttributeDataType.class,
		String.class
	};

	public static final JDBCType[] COLUMN_TYPES = new JDBCType[] {
		JDBCType.VARCHAR,
		JDBCType.INTEGER,
		JDBCType.VARCHAR,
		JDBCType.INTEGER,
		JDBCType.VARCHAR
	};

	public static final int[] PRIMARY_INDEXES = new int[] {
		ID_INDEX
	};

	/**
	 * Empty because every column is listed as not-null, so the schema expects all five setters to
	 * be given non-null values.
	 */
	public static final int[] NULLABLE_INDEXES = new int[] {

	};

	public static final int[] NOT_NULL_INDEXES = new int[] {
		ID_INDEX,
		CODE_INDEX,
		VALUE_INDEX,
		TYPE_INDEX,
		POINT_ID_INDEX
	};

	/**
	 * Besides the id at column 0, PointId at column 4 carries IndexDefinition.POINT_ID. The other
	 * slots are null, meaning that column has no entry.
	 */
	public static final IndexDefinition[] COMMON_INDEXES = new IndexDefinition[] {
		IndexDefinition.INTERNAL_ID,
		null,
		null,
		null,
		IndexDefinition.POINT_ID
	};

	public PointAttributeRow() {
		// The length 5 must match TOTAL_COLUMN_COUNT. The array passed in starts with every slot
		// null.
		super(new Object[5]);
	}

	public void setId(final String id) {
		setColumnValue(ID_INDEX, id);
	}

	public String getId() {
		return getGenericColumnValue(ID_INDEX);
	}

	public void setCode(final AttributeCode code) {
		setColumnValue(CODE_INDEX, code);
	}

	public AttributeCode getCode() {
		return getGenericColumnValue(CODE_INDEX);
	}

	public void setValue(final String value) {
		setColumnValue(VALUE_INDEX, value);
	}

	public String getValue() {
		return getGenericColumnValue(VALUE_INDEX);
	}

	public void setType(final AttributeDataType type) {
		setColumnValue(TYPE_INDEX, type);
	}

	public AttributeDataType getType() {
		return getGenericColumnValue(TYPE_INDEX);
	}

	public void setPointId(final String pointId) {
		setColumnValue(POINT_ID_INDEX, pointId);
	}

	public String getPointId() {
		return getGenericColumnValue(POINT_ID_INDEX);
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
	public PointAttributeRow newInstance() {
		return me();
	}

	@Override
	public String getIdSuffix() {
		return ID_SUFFIX;
	}

	public static PointAttributeRow me() {
		// Returns a new empty row on each call. newInstance delegates here, so both give an
		// unfilled row of this type.
		return new PointAttributeRow();
	}

}
