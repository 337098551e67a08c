/*
 * Backup types, serialized as one char; FULL shares 'F' with BackupStrategy, but 'D' here is
 * DIFFERENTIAL.
 */
package com.company.core.dao.model.data;

import com.fasterxml.jackson.annotation.JsonValue;

public enum BackupType {
	FULL('F'), INCREMENTAL('I'), DIFFERENTIAL('D'), MIRROR('M');

	private char id;

	BackupType(char id) {
		this.id = id;
	}

	@JsonValue
	public char getId() {
		return id;
	}
}
