package com.company.product.data;

/**
 * Kinds of blob files. The prefix starts the file name of a blob (and of its temp files); without the trailing
 * separator it names the folder of the kind in a stream repository ({@code StringUtils.getCorrectedBlobPrefix}).
 */
public enum BlobPrefix {
    POINT_META_INFO("rp_meta_"),
    OFFICE365_CONTACT("o365_contact_"),
    OFFICE365_CONTACT_PHOTO("o365_contact_photo_"),
    OFFICE365_EVENT("o365_event_"),
    OFFICE365_EVENT_ATTACHMENT("o365_event_attachment_"),
    OFFICE365_MAIL("o365_mail_"),
    OFFICE365_MAIL_ATTACHMENT("o365_mail_attachment_"),
    OFFICE365_ONE_NOTE("o365_one_note_"),
    OFFICE365_ONE_NOTE_CONTENT("o365_one_note_content_"),
    OFFICE365_ONE_RESOURCE("o365_one_resource_"),
    OFFICE365_DRIVE_ITEM("o365_drive_item_"),
    OFFICE365_GROUP_PHOTO("o365_group_photo_"),
    OFFICE365_POST("o365_post_"),
    OFFICE365_POST_ATTACHMENT("o365_post_attachment_"),
    OFFICE365_POST_ATTACHMENT_CONTENT("o365_post_attachment_content_"),
    OFFICE365_LIST_FIELDS("o365_list_fields_"),
    OFFICE365_LIST_ITEM_IMAGE_SHORT("o365_list_item_image_short_"),
    OFFICE365_LIST_ITEM_ATTACHMENT("o365_list_item_attachment_"),
    OFFICE365_TEAM_CHAT_MESSAGE("o365_team_chat_message_"),
    OFFICE365_TEAM_CHAT_MESSAGE_PACK("o365_team_chat_message_pack_"),
    OFFICE365_TEAM_PHOTO("o365_team_photo_"),
    OFFICE365_TEAM("o365_team_"),
    OFFICE365_TEAM_APPLICATION("o365_team_application_"),
    OFFICE365_TEAM_CHANNEL_TAB("o365_team_channel_tab_"),
    OFFICE365_TEAM_TAG("o365_team_tag_"),
    OFFICE365_TEAM_CHANNEL("o365_team_channel_");

    private final String prefix;

    BlobPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }
}
