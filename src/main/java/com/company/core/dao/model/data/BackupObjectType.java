/*
 * Lists the kinds of backed-up object; Jackson writes each as its label string, not the constant
 * name, so renaming a constant leaves JSON unchanged while editing a label changes it.
 */
package com.company.core.dao.model.data;

import com.fasterxml.jackson.annotation.JsonValue;

public enum BackupObjectType {
	USER_MAILBOX("Outlook"), USER_ONE_DRIVE("OneDrive"), SHARE_POINT_NON_PERSONAL_SITE("SharePoint"), GROUP_MAILBOX("Office365Group"), O365_TEAMS("Office365Teams"),
	
	OTHER_MAILBOX("OtherOutlookMailbox"), SHARE_POINT_GROUP_SITE("SharePointGroup"), SHARE_POINT_PERSONAL_SITE("SharePointPersonal"); 

	private String id;

	BackupObjectType(String id) {
		this.id = id;
	}

	@JsonValue
	public String getId() {
		return id;
	}
}
