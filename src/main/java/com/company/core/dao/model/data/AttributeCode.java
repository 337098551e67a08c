/*
 * Defines the attribute codes stored with backup data, each with a unique numeric id, an order
 * number and a kind: STAT for the count entries and INTERNAL for the rest. Jackson writes a code
 * as its id through getId, so DRIVE_FILE_COUNT serializes as 5, and changing an id changes what
 * gets written.
 */
package com.company.core.dao.model.data;

import com.fasterxml.jackson.annotation.JsonValue;

public enum AttributeCode {
	/**
	 * Order numbers repeat across groups, e.g. MAIL_MESSAGE_ATTACHMENT_COUNT and
	 * DRIVE_FOLDER_COUNT both use 3, so only the id identifies a code.
	 */
	@Deprecated MAIL_FOLDER_COUNT(1, 1, Type.STAT), MAIL_MESSAGE_COUNT(2, 2, Type.STAT), @Deprecated MAIL_MESSAGE_ATTACHMENT_COUNT(3, 3, Type.STAT), DRIVE_FOLDER_COUNT(4, 3, Type.STAT), DRIVE_FILE_COUNT(5, 4, Type.STAT),
	@Deprecated CONTACT_FOLDER_COUNT(6, 7, Type.STAT), @Deprecated CONTACT_COUNT(7, 8, Type.STAT),@Deprecated CONTACT_ATTACHMENT_COUNT(8, 9, Type.STAT),
	@Deprecated CALENDAR_FOLDER_COUNT(9, 4, Type.STAT), @Deprecated CALENDAR_COUNT(10, 5, Type.STAT), @Deprecated CALENDAR_ATTACHMENT_COUNT(11, 6, Type.STAT),
	DRIVE_COUNT(12, 2, Type.STAT), SITE_COUNT(13, 1, Type.STAT), LIST_COUNT(14, 5, Type.STAT), LIST_ITEM_COUNT(15, 6, Type.STAT), @Deprecated LIST_ITEM_ATTACHMENT_COUNT(16, 7, Type.STAT),
	TEAM_CHANNEL_COUNT(17, 1, Type.STAT), CHANNEL_TAB_COUNT(18, 2, Type.STAT), CHANNEL_MESSAGE_COUNT(19, 5, Type.STAT),
	DELTA_LINK(20, 1, Type.INTERNAL),
	ITEM_COUNT(21, 1, Type.STAT),
	DELTA_BY_LAST_MODIFIED(22, 1, Type.INTERNAL),
	WATERMARK(23, 1, Type.INTERNAL),
	SYNC_STATE(24, 1, Type.INTERNAL),
	BACKUP_INFO(25, 1, Type.INTERNAL), 
	
	//Full backup
	MAIL_MESSAGE_COUNT_FULL(101, 2, Type.STAT),
	/**
	 * Each full-backup code keeps the order of its base counter and only moves its id into
	 * 101–111, e.g. DRIVE_FOLDER_COUNT (id 4, order 3) pairs with this one (id 102, order 3).
	 */
	DRIVE_FOLDER_COUNT_FULL(102, 3, Type.STAT),
	DRIVE_FILE_COUNT_FULL(103, 4, Type.STAT),
	DRIVE_COUNT_FULL(104, 2, Type.STAT),
	SITE_COUNT_FULL(105, 1, Type.STAT),
	LIST_COUNT_FULL(106, 5, Type.STAT),
	LIST_ITEM_COUNT_FULL(107, 6, Type.STAT),

	TEAM_CHANNEL_COUNT_FULL(108, 1, Type.STAT), 
	CHANNEL_TAB_COUNT_FULL(109, 2, Type.STAT), 
	CHANNEL_MESSAGE_COUNT_FULL(110, 5, Type.STAT),
	
	ITEM_COUNT_FULL(111, 1, Type.STAT);
	
	private final int id;
	private final int order;
	private final Type type;

	private AttributeCode(int id, int order, Type type) {
		this.id = id;
		this.order = order;
		this.type = type;
	}

	@JsonValue
	public int getId() {
		return id;
	}

	public int getOrder() {
		return order;
	}

	public Type getType() {
		return type;
	}

	public enum Type {
		INTERNAL, STAT
	}
}
