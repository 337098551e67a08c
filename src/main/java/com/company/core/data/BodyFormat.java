/*
 * Kinds of request body a GateCriteria can carry; an unset format reads back as NONE.
 */
package com.company.core.data;

public enum BodyFormat {
	FORM, BYTE_ARRAY, OBJECT, JSON, FILE, NONE, MULTIPART;
}
