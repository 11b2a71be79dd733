package com.motorola.ptt.frameworks.dispatch.internal.ndm;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.motorola.ptt.accounts.NdmAccount;

/**
 * The NDM account values, read by index: 0 account configured (boolean), 1 user, 2 password,
 * 3 buid, 4 domain (the account's server), 5 current talkgroup (int), 6 talkgroup silent
 * (boolean). The values are cached; refresh() reads them again from the stored account and the
 * "preferences_talkgroup" preference. Without an account the strings are empty and the talkgroup
 * is 0.
 */
public class NdmSettings {

    private static NdmSettings sInstance;

    private final Context mContext;

    private final Object[] mValues = new Object[7];

    public static synchronized NdmSettings getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NdmSettings(context.getApplicationContext());
        }
        return sInstance;
    }

    private NdmSettings(Context context) {
        mContext = context;
        refresh();
    }

    public synchronized void refresh() {
        NdmAccount account = NdmAccount.getCurrentNdmAccount();
        boolean configured = account != null;
        int talkgroup = 0;
        if (configured && !TextUtils.isEmpty(account.getTalkgroup())) {
            talkgroup = Integer.parseInt(account.getTalkgroup());
        }

        mValues[0] = configured;
        mValues[1] = configured ? account.getUser() : "";
        mValues[2] = configured ? account.getPassword() : "";
        mValues[3] = configured ? account.getBuid() : "";
        mValues[4] = configured ? account.getServer() : "";
        mValues[5] = talkgroup;
        mValues[6] = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getBoolean("preferences_talkgroup", false);
    }

    /** Stores the silent setting; refresh() makes it value 6. */
    public void setTalkgroupSilent(boolean isSilent) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putBoolean("preferences_talkgroup", isSilent).commit();
    }

    public synchronized boolean getBoolean(int index) {
        return (Boolean) mValues[index];
    }

    public synchronized int getInt(int index) {
        return (Integer) mValues[index];
    }

    public synchronized String getString(int index) {
        return (String) mValues[index];
    }
}
