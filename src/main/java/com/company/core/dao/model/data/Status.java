/*
 * Three statuses, each serialized by Jackson as a single char equal to its first letter, e.g.
 * MODIFY as 'M'.
 */
package com.company.core.dao.model.data;

import com.fasterxml.jackson.annotation.JsonValue;

public enum Status {
	ACTIVE('A'), MODIFY('M'), DELETE('D');

	private char id;

	Status(char id) {
		this.id = id;
	}

	@JsonValue
	public char getId() {
		return id;
	}
}
