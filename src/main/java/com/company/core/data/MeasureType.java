/*
 * Names the measurement categories used to time backup and pipe work, each tied to a lowercase
 * hyphenated type string. Constants are grouped by area, with their phases listed in sequence
 * under the existing group comments. getByType maps a type string back to its constant and never
 * returns null, which gives any string it does not know to UNDEFINED. Every type string is
 * distinct, so each string matches at most one constant.
 */
package com.company.core.data;

import java.util.Objects;

public enum  MeasureType {
	
	SLEEP("sleep"),
	OFFER("offer"),
	EWS_FIND_FOLDERS("ews-find-folders"),
	EWS_FIND_ITEMS("ews-find-items"),
	EWS_BIND("ews-bind"),
	EWS_LOAD_ITEM("ews-load-item"),
	EWS_LOAD_ITEM_ALL("ews-load-item-all-properties"),
	EWS_LOAD_ATTACHMENT("ews-load-attachment"),

	EWS_CREATE_ITEM("ews-create-item"),
	EWS_CREATE_ITEMS("ews-create-items"),
	EWS_CREATE_ATTACHMENTS("ews-create-attachments"),
	WRITE_INTO_PIPE("pipe-writer"),
	WRITE_INTO_PIPE_BYTES("pipe-byte-writer"),
	WRITE_INTO_PIPE_ENTRY("pipe-entry-writer"),
	PIPE_BOTTLENECK("pipe-bottleneck"),
	// Microsoft Graph post backup phases
	MG_POST_LIST_THREADS("mg-post-list-threads"),
	MG_POST_LIST_POSTS("mg-post-list-posts"),
	MG_POST_CLASSIFY("mg-post-classify"),
	MG_POST_FETCH_FULL("mg-post-fetch-full"),
	MG_POST_PERSIST("mg-post-persist"),
	// Throttle and request wait times
	MG_MAILBOX_THROTTLE_WAIT("mg-mailbox-throttle-wait"),
	MG_TENANT_THROTTLE_WAIT("mg-tenant-throttle-wait"),
	MG_SESSION_REQUEST_WAIT("mg-session-request-wait"),
	// Message backup phases
	MG_MESSAGE_LIST_DELTA("mg-message-list-delta"),
	MG_MESSAGE_DOWNLOAD_DRAFT("mg-message-download-draft"),
	MG_MESSAGE_DOWNLOAD_MIME("mg-message-download-mime"),
	MG_MESSAGE_PARSE_MIME("mg-message-parse-mime"),
	MG_MESSAGE_CONVERT("mg-message-convert"),
	MG_MESSAGE_PERSIST("mg-message-persist"),
	// Retry and throttling waits of MIME downloads
	MG_MESSAGE_MIME_RETRY_500("mg-message-mime-retry-500"),
	MG_MESSAGE_MIME_THROTTLED("mg-message-mime-throttled"),
	// Contact backup phases
	MG_CONTACT_LIST_DELTA("mg-contact-list-delta"),
	MG_CONTACT_EXT_PROPS("mg-contact-ext-props"),
	MG_CONTACT_EXT_PROPS_SKIPPED("mg-contact-ext-props-skipped"),
	MG_CONTACT_CONVERT("mg-contact-convert"),
	MG_CONTACT_PERSIST("mg-contact-persist"),
	// Calendar backup phases
	MG_CALENDAR_LIST_DELTA("mg-calendar-list-delta"),
	MG_CALENDAR_FETCH_FULL("mg-calendar-fetch-full"),
	MG_CALENDAR_EXT_PROPS("mg-calendar-ext-props"),
	MG_CALENDAR_EXT_PROPS_SKIPPED("mg-calendar-ext-props-skipped"),
	MG_CALENDAR_CONVERT("mg-calendar-convert"),
	MG_CALENDAR_PERSIST("mg-calendar-persist"),

	/**
	 * The fallback for unknown strings; its own string "undefined" also maps back to it.
	 */
	UNDEFINED("undefined");
	
	private final String type;
	
	private MeasureType(final String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
	
	/**
	 * Scans values() in declaration order with an exact, case-sensitive match: "ews-bind" gives
	 * EWS_BIND, while "EWS-BIND" or null gives UNDEFINED, since no constant has a null type.
	 */
	public static MeasureType getByType(String name) {
		for(final MeasureType type: values()) {
			if (Objects.equals(type.getType(), name)) {
				return type;
			}
		}
		
		return UNDEFINED;
	}
}
