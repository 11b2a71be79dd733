/*
 * Keeps the list of missed events, each tagged with a type index and an address, plus a name when
 * a caller lookup finds one. Adding an item starts an asynchronous caller-info lookup with the
 * item as cookie. The item joins the list only in onQueryComplete, which then broadcasts
 * ACTION_MISSED_CALL_EVENT so listeners can read counts, addresses and names through the getters.
 * The list is static, so every instance reads and writes the same items.
 */
package com.motorola.ptt.call;

import android.content.Intent;
import android.text.TextUtils;

import com.motorola.ptt.CallerInfoAsyncQuery;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.ContactUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class MissedEventRecord implements CallerInfoAsyncQuery.OnQueryCompleteListener {
    /**
     * Static and shared by all instances; items are appended in the order their lookups complete,
     * which need not match the order in which addMissedItem was called.
     */
    public static ArrayList<MissedItems> mMissedItems = new ArrayList<MissedItems>();

    public static final int MISSED_ALERT_INDEX = 0;

    public static final int MISSED_DC_INDEX = 1;

    public static final int MISSED_GC_INDEX = 2;

    /**
     * Equals the highest type index defined above.
     */
    public static final int MISSED_MAX = 2;

    MissedEventRecord() {
    }

    public void addMissedItem(int type, String address) {
        // Nothing is added here; until the lookup calls onQueryComplete, the item is invisible to
        // the counters and getters.
        MissedItems c = new MissedItems(type, address);
        ContactUtils.startGetCallerInfo(MainApp.getInstance(), address, this, c);
    }

    public void clearMissedItems() {
        // i is never advanced, so each pass removes index 0 until the list is empty.
        for (int i = 0; i < mMissedItems.size();) {
            mMissedItems.remove(i);
        }
    }

    public int getTotalMissedEventCount() {
        return mMissedItems.size();
    }

    public int getMissedEventCount(int type) {
        int ret = 0;
        Iterator<MissedItems> i = mMissedItems.iterator();
        while (i.hasNext()) {
            MissedItems m = i.next();
            if (m.getType() == type)
                ret++;
        }
        return ret;
    }

    /**
     * Returns the earliest completed item. The caller must check that the list is not empty,
     * because get(0) on an empty ArrayList throws IndexOutOfBoundsException.
     */
    public MissedItems getMissedItem() {
        return mMissedItems.get(0);
    }

    /**
     * Returns the address of the first item of that type in list order, or an empty string when no
     * item matches.
     */
    public String getMissedEventAddress(int type) {
        String ret = "";
        Iterator<MissedItems> i = mMissedItems.iterator();
        while (i.hasNext()) {
            MissedItems m = i.next();
            if (m.getType() == type) {
                ret = m.getAddress();
                break;
            }
        }
        return ret;
    }

    /**
     * Returns an empty string when no item matches, but null when a match was found whose lookup
     * gave no name, so callers must handle both.
     */
    public String getMissedEventName(int type) {
        String ret = "";
        Iterator<MissedItems> i = mMissedItems.iterator();
        while (i.hasNext()) {
            MissedItems m = i.next();
            if (m.getType() == type) {
                ret = m.getName();
                break;
            }
        }
        return ret;
    }

    public class MissedItems {
        public int mMissedType;

        public String mMissedAddress;

        public String mName;

        public MissedItems(int type, String address) {
            mMissedAddress = address;
            mMissedType = type;
        }

        public int getType() {
            return mMissedType;
        }

        public String getAddress() {
            return mMissedAddress;
        }

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            mName = name;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            return sb.append("Type: ").append(mMissedType).append(" Address: ")
                    .append(mMissedAddress).append(" Name:").append(mName).toString();
        }
    }

    @Override
    public void onQueryComplete(int token, Object cookie, CallerInfoAsyncQuery.CallerInfo ci) {
        MissedItems c = (MissedItems) cookie;
        // A null result or an empty name leaves mName unset; the item is still added.
        if (ci != null && !TextUtils.isEmpty(ci.name)) {
            c.setName(ci.name);
        }
        mMissedItems.add(c);
        for (int i = 0; i < mMissedItems.size(); i++) {
            OLog.v("onQueryComplete, MissedEventRecord", "After " + i + "nd = "
                    + mMissedItems.get(i));
        }
        // Sent after every completed lookup, so listeners get one broadcast per added item.
        Intent i = new Intent("com.motorola.ptt.ACTION_MISSED_CALL_EVENT");
        MainApp.getInstance().sendBroadcast(i);
    }
}
