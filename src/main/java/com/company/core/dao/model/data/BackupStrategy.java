/*
 * Backup strategies, serialized as one char; 'D' here means DELTA, unlike DIFFERENTIAL in
 * BackupType.
 */
package com.company.core.dao.model.data;

import com.fasterxml.jackson.annotation.JsonValue;

public enum BackupStrategy {
	FULL('F'), DELTA('D'), CUMULATIVE('C');

	private char id;

	BackupStrategy(char id) {
		this.id = id;
	}

	@JsonValue
	public char getId() {
		return id;
	}
}
