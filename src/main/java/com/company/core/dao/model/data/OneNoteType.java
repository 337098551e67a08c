/*
 * NOTEBOOKS, SECTIONS and PAGES, each serialized by Jackson as its first letter, e.g. PAGES as
 * 'P'.
 */
package com.company.core.dao.model.data;

import com.fasterxml.jackson.annotation.JsonValue;

public enum OneNoteType {
	NOTEBOOKS('N'), SECTIONS('S'), PAGES('P');

	private char id;

	OneNoteType(char id) {
		this.id = id;
	}

	@JsonValue
	public char getId() {
		return id;
	}
}
