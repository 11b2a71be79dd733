package com.motorola.ptt.sync;

import android.provider.ContactsContract.Data;

public interface SyncAdapterColumns {
	public static final String MIME_PROFILE = "vnd.android.cursor.item/vnd.iden20.profile";
    public static final String MIME_PROFILE_ALERT = "vnd.android.cursor.item/vnd.iden20.profile_alert";

	public static final String DATA_PID = Data.DATA1;
	public static final String DATA_SUMMARY = Data.DATA2;
	public static final String DATA_DETAIL = Data.DATA3;
}
