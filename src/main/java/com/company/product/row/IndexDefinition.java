/*
 * Logical column roles that a row maps to physical column positions through getCommonIndexes.
 */
package com.company.product.row;

public enum IndexDefinition {
	INTERNAL_ID,
	EXTERNAL_ID,
	POINT_ID,
	CHECKSUM,
	STATUS,
	REFERENCE_INTERNAL_ID,
	REFERENCE_EXTERNAL_ID,
	FILE_ID
}
