package com.motorola.ptt.ptx.app;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.MyInfo;

/**
 * A My Info card: the entries of a MyInfo that its owner shares (the MyInfo settings' check
 * boxes), sent like any card and decoded on the other side by VContacts.
 */
public class VMyInfo extends VContacts {

    /**
     * My Info lives in the app's settings, not in the contacts provider. Its URI names whose it
     * is: "myinfo:me" for the user's own.
     */
    public static String getActualMyinfoURI(ContentResolver resolver) {
        return "myinfo:me";
    }

    /**
     * Throws IllegalStateException when there is no such My Info (the own one needs the PTT
     * number, known once the service has registered).
     */
    public VMyInfo(ContentResolver resolver, Uri myinfoUri) {
        MainApp app = MainApp.getInstance();
        MyInfo me = MyInfo.loadMyInfo(app, myinfoUri.getSchemeSpecificPart());
        if (me == null) {
            throw new IllegalStateException("no My Info for " + myinfoUri);
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        if (prefs.getBoolean(MyInfo.MYINFO_KEY_NAME_ENABLE, true)) {
            mName = me.mName;
        }
        if (prefs.getBoolean(MyInfo.MYINFO_KEY_PTT_ENABLE, true)) {
            add(TYPE_PRIVATE, me.mPTT);
        }
        if (prefs.getBoolean(MyInfo.MYINFO_KEY_PTT2_ENABLE, true)) {
            add(TYPE_PRIVATE2, me.mPTT2);
        }
        if (prefs.getBoolean(MyInfo.MYINFO_KEY_MOBILE_ENABLE, true)) {
            add(TYPE_MOBILE, me.mMobile);
        }
        if (prefs.getBoolean(MyInfo.MYINFO_KEY_HOME_ENABLE, true)) {
            add(TYPE_HOME, me.mHome);
        }
        if (prefs.getBoolean(MyInfo.MYINFO_KEY_WORK_ENABLE, true)) {
            add(TYPE_WORK, me.mWork);
        }
        if (prefs.getBoolean(MyInfo.MYINFO_KEY_EMAIL_HOME_ENABLE, true)) {
            add(TYPE_EMAIL, me.mEmailHome);
        }
        if (prefs.getBoolean(MyInfo.MYINFO_KEY_EMAIL_WORK_ENABLE, true)) {
            add(TYPE_EMAIL2, me.mEmailWork);
        }
    }
}
