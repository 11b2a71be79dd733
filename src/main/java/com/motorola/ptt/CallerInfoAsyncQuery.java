package com.motorola.ptt;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.model.FallbackSource;

/**
 * Looks a PTT number up in the contacts provider's data rows (phone rows and the app's PTT
 * profile rows, whose data1 holds the number). startQuery runs the lookup on a worker thread and
 * answers on the UI thread; startQueryByName answers at once.
 */
public class CallerInfoAsyncQuery {
    private static final String TAG = "CallerInfoAsyncQuery";

    private static final String PTT_ROWS = "(" + Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE
            + "' OR " + Data.MIMETYPE + "='" + FallbackSource.MIMETYPES_OMEGA_PTT + "')";

    private static final String[] NUMBER_PROJECTION = {
            Data.CONTACT_ID, Data.DISPLAY_NAME, Data.DATA3
    };

    private static Handler sWorker;
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    public interface OnQueryCompleteListener {
        void onQueryComplete(int token, Object cookie, CallerInfo ci);
    }

    /**
     * What is known about the far party. person_id is the contact id, 0 when no contact holds the
     * number; isMyInfo marks a name taken from the party's shared MyInfo rather than a contact.
     */
    public static class CallerInfo {
        public String name;
        public String phoneNumber;
        public int numberType;
        public String numberLabel;
        public long person_id;
        public boolean isMyInfo;
    }

    private CallerInfoAsyncQuery() {
    }

    /**
     * The listener always gets a CallerInfo; its name is null when no contact holds the number.
     * With several matching rows the super-primary one wins.
     */
    public static CallerInfoAsyncQuery startQuery(final int token, Context context,
            final String number, final OnQueryCompleteListener listener, final Object cookie) {
        final ContentResolver resolver = context.getContentResolver();
        getWorker().post(new Runnable() {
            public void run() {
                final CallerInfo ci = lookupNumber(resolver, number);
                sMainHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryComplete(token, cookie, ci);
                    }
                });
            }
        });
        return new CallerInfoAsyncQuery();
    }

    /**
     * Returns the PTT number ("u*f*m" shaped) of the contact with this display name, the
     * super-primary one first, or null when there is none.
     */
    public static String startQueryByName(int token, Context context, String name) {
        String number = null;
        Cursor c = context.getContentResolver().query(Data.CONTENT_URI, new String[] {
                Data.DATA1
        }, Data.DISPLAY_NAME + "=? AND " + PTT_ROWS + " AND " + Data.DATA1 + " LIKE '_%*_%*_%'",
                new String[] {
                    name
                }, Data.IS_SUPER_PRIMARY + " DESC");
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    number = c.getString(0);
                }
            } finally {
                c.close();
            }
        }
        OLog.v(TAG, "startQueryByName, token = " + token + " name = " + name + " number = " + number);
        return number;
    }

    private static CallerInfo lookupNumber(ContentResolver resolver, String number) {
        CallerInfo ci = new CallerInfo();
        ci.phoneNumber = number;
        if (number == null) {
            return ci;
        }
        Cursor c = resolver.query(Data.CONTENT_URI, NUMBER_PROJECTION,
                Data.DATA1 + "=? AND " + PTT_ROWS, new String[] {
                    number
                }, Data.IS_SUPER_PRIMARY + " DESC");
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    ci.person_id = c.getLong(0);
                    ci.name = c.getString(1);
                    // data3 is the label of a phone row and the detail label of a PTT row
                    ci.numberLabel = c.getString(2);
                }
            } finally {
                c.close();
            }
        }
        return ci;
    }

    private static synchronized Handler getWorker() {
        if (sWorker == null) {
            HandlerThread thread = new HandlerThread("CallerInfoWorker");
            thread.start();
            sWorker = new Handler(thread.getLooper());
        }
        return sWorker;
    }
}
