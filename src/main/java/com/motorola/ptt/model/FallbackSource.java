package com.motorola.ptt.model;

/**
 * Mimetypes of the app's own contact data rows. PTT and alert rows hold the PTT number; the two
 * talkgroup types also key the quick contact tabs (talkgroup call, join talkgroup).
 */
public class FallbackSource {
    public static final String MIMETYPES_OMEGA_PTT = "vnd.android.cursor.item/vnd.iden20.profile";
    public static final String MIMETYPES_OMEGA_ALERT = "vnd.android.cursor.item/vnd.iden20.profile_alert";
    public static final String MIMETYPES_OMEGA_TALKGROUP = "vnd.android.cursor.item/IdenTalkGroup";
    public static final String MIMETYPES_OMEGA_TALKGROUP_JOIN = "vnd.android.cursor.item/IdenTalkGroup_join";
}
