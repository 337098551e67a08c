/*
 * Lists attribute data types; Jackson serializes each as its integer id, e.g. TIMESTAMP as 5.
 */
package com.company.core.dao.model.data;

import com.fasterxml.jackson.annotation.JsonValue;

public enum AttributeDataType {
	INTEGER(1), STRING(2), CHAR(3), LONG(4), TIMESTAMP(5);

	private int id;

	AttributeDataType(int id) {
		this.id = id;
	}

	@JsonValue
	public int getId() {
		return id;
	}
}
