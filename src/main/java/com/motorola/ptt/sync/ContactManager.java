/*
 * Keeps the device's Contacts Provider in step with a remote phonebook and with PTT numbers found
 * in local contacts. syncContactsFromAccount checks its preconditions and a 24-hour throttle, then
 * passes a URL and a timestamp-saving Runnable to fetchContactsFromAccount. That method runs on a
 * new thread under mSyncLock and does these steps in order: optionally download the XML to a
 * private file, clean stale raw contacts, import through ContactsPreloader, and relabel custom
 * rows. The static mContactsPttCache and mDeleteContactIds carry state between calls. inflateCache
 * marks every cached contact for deletion, addPttProfile unmarks contacts it still finds, and
 * deletePttPrifileData removes the raw contacts that remain marked.
 */
package com.motorola.ptt.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.StatusUpdates;
import android.text.TextUtils;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.model.FallbackSource;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.DeviceProfile;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class ContactManager {

    /**
     * Name of the app-private file that receives the downloaded phonebook when the sync-file
     * preference is on.
     */
    public static final String       ACCOUNT_CONTACTS_SYNC_FILE = "phonebook.xml";
    private static final String      TAG                        = "ContactManager";
    // MotoWifiPTT is used to isolate the user statuses from other statuses
    public static final String       CUSTOM_IM_PROTOCOL         = "MotoWifiPTT";
    /**
     * Maps a contact ID to the data row ID of the first PTT-pattern number seen for it by
     * addPttProfile. It is static, so it persists across calls for the life of the process.
     */
    private static HashMap<Long, Long> mContactsPttCache = new HashMap<Long, Long>();
    /**
     * Contact IDs marked for deletion of their app-account raw contacts. inflateCache appends to
     * it, addPttProfile removes survivors, and deletePttPrifileData consumes and clears it.
     */
    private static ArrayList<Long>     mDeleteContactIds = new ArrayList<Long>();
    /**
     * Serializes whole download-and-import runs, because each fetch starts its own thread.
     */
    private static Object            mSyncLock                  = new Object();
    /**
     * Set true when a fetch thread enters mSyncLock, and set false on each exit path inside the
     * lock.
     */
    private static boolean mIsFetchContactsFromAccountInProgress = false;

    /**
     * Applied with setConnectTimeout and setReadTimeout in fetchFileOutputStreamFromUrl; the
     * values are in milliseconds.
     */
    private static final int HTTPS_CONNECT_TIMEOUT_VALUE = 20000; // 20 seconds
    private static final int HTTPS_READ_TIMEOUT_VALUE = 20000; // 20 seconds
    /**
     * The preload steps run only while the "preloadpref" file lacks the key "1", and they keep the
     * order filter, load, write, init pref, release. addPttProfile(context, 0) runs even when the
     * import is skipped; a 0 ID makes it scan every contact. The method is static synchronized, so
     * calls are serialized on the class.
     */
    private static synchronized void importContactsFromAccountOrExternalStorage(Context context,String accountName, boolean fromAccount) {
        SharedPreferences preloadpref = context.getSharedPreferences("preloadpref", Context.MODE_PRIVATE);
        // equals(null) is false for any non-null object, so the contains test decides whether the
        // import runs.
        if (false == preloadpref.equals(null) && false == preloadpref.contains(String.valueOf(1))) {
            ContactsPreloader.Singleton().filterDbBeforImport(context);
            ContactsPreloader.Singleton().loadDataFromXml(context, accountName,fromAccount);
            ContactsPreloader.Singleton().wirteToDB(context);
            ContactsPreloader.Singleton().initPreloadPref(context);
            ContactsPreloader.Singleton().Release();
        }
        addPttProfile(context, 0);
        OLog.i(TAG, "importContactsFromAccountOrExternalStorage, import finished");
    }
    /**
     * ignoreTimer true bypasses only the 24-hour gate. The attachment, dispatch ID, getNdmEnabled
     * and current-account checks still apply. The account is assigned only so it can be tested for
     * null.
     */
    public static void syncContactsFromAccount(boolean ignoreTimer) {
        MainApp obj = MainApp.getInstance();
        String dispatchID = obj.ipDispatch.getDispatchId();

        Context context = obj.getApplicationContext();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // When this is false, the worker thread skips the download and goes straight to the import
        // with fromAccount true.
        boolean enableSyncFile = pref.getBoolean("account_contacts_sync_enabled", false);

        Account account = null;
        if (obj.isAttached() && !TextUtils.isEmpty(dispatchID)
                && NdmAccount.getNdmEnabled() && (account = AccountHelper.getCurrentAccount(context)) != null) {
            // The dispatch ID is appended as the ufmi parameter without URL encoding.
            String url = "https://phonebook.example/omega/phonebook_for_ufmi.php?username=USERNAME_PLACEHOLDER&password=PASSWORD_PLACEHOLDER&ufmi=" + dispatchID;

            if (!ignoreTimer) {
                // Sync at most once every 24 hours
                long lastTime = pref.getLong("device_last_sync_time", 0);

                // Integer division truncates the hours. A lastTime of 0 (never synced) gives a
                // huge value, so the first sync passes. A sync 23.9 hours ago gives 23 and is
                // skipped. A lastTime in the future gives a negative value, which is also skipped.
                long hoursPast = (System.currentTimeMillis() - lastTime) / (1000 * 60 * 60);

                OLog.v(TAG, "syncContactsFromAccount, last sync time was " + hoursPast + " hours ago");

                if (hoursPast < 24) {
                    OLog.v(TAG, "syncContactsFromAccount, not time for another sync yet");

                    return;
                }
            }

            // Runs on the fetch thread only when the import reached its end. An early return in
            // the worker leaves the timestamp unchanged, so the next call tries again.
            Runnable syncBlock = new Runnable() {
                @Override
                public void run() {
                    SharedPreferences pref = PreferenceManager
                            .getDefaultSharedPreferences(MainApp.getInstance().getApplicationContext());

                    if (pref != null) {
                        SharedPreferences.Editor edit = pref.edit();

                        edit.putLong("device_last_sync_time", System.currentTimeMillis());
                        edit.commit();
                    }
                }
            };

            fetchContactsFromAccount(context, url, syncBlock, enableSyncFile);
        } else {
            OLog.w(TAG, "syncContactsFromAccount, nothing to sync from ufmi : " + dispatchID);
        }
    }

    /**
     * Reads the flag without locking. A thread that has started but not yet acquired mSyncLock
     * reports false here.
     */
    public static boolean isSyncContactsFromAccountInProgress() {
        return mIsFetchContactsFromAccountInProgress;
    }

    /**
     * Each call starts a new thread, and concurrent calls wait on mSyncLock instead of being
     * dropped. A download failure returns before any contact is touched. The finish Runnable runs
     * after the lock is released, and only when the import path completed.
     */
    private static void fetchContactsFromAccount(final Context context, final String uri, final Runnable finish, final boolean enableSyncFile) {
        new Thread() {
            @Override
            public void run() {
                synchronized (mSyncLock) {
                    OLog.v(TAG, "fetchContactsFromAccount, uri = " + uri);
                    mIsFetchContactsFromAccountInProgress = true;
                    /*
                     * Logic: we will copy the phonebook.xml file into our application working directory. If phone doesn't have
                     * this, it will be created.
                     */
                    if (enableSyncFile) {
                        FileOutputStream fos = null;

                        try {
                            // MODE_PRIVATE truncates an existing file, so the previous phonebook
                            // is overwritten before the download starts. The helper closes this
                            // stream through its BufferedOutputStream wrapper.
                            fos = context.openFileOutput(ACCOUNT_CONTACTS_SYNC_FILE, Context.MODE_PRIVATE);
                            fetchFileOutputStreamFromUrl(uri, fos);
                        } catch (Exception e) {
                            OLog.e(TAG, "Could not open file output stream", e);
                            mIsFetchContactsFromAccountInProgress = false;
                            return;
                        }
                    }

                    /*
                     * Logic:
                     *
                     * 1. Get the current account; if unconfigured do nothing.
                     *
                     * 2. Start importing contacts based on the XML file.
                     */
                    Account currentAccount;
                    // The account is checked again on the worker thread, after the download,
                    // before any contact data is changed.
                    if ((currentAccount = AccountHelper.getCurrentAccount(context)) == null) {
                        mIsFetchContactsFromAccountInProgress = false;
                        return;
                    }
                    // clean stale raw_contacts of the account
                    cleanRawContacts(context);

                    // fromAccount true tells the preloader to import for this account name.
                    importContactsFromAccountOrExternalStorage(context, currentAccount.name, true);

                    // Runs after the import so that newly written custom rows also get the current
                    // locale's labels.
                    cleanLocaleStrings(context);

                    // Remember that the extra contacts have been synced
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

                    SharedPreferences.Editor edit = prefs.edit();
                    // Nothing in this class clears this flag once it is set.
                    edit.putBoolean("EXTRA_CONTACTS_SYNCED", true);
                    edit.commit();

                    MainApp.sContactsSynced = true;

                    mIsFetchContactsFromAccountInProgress = false;
                }

                if (finish != null) {
                    finish.run();
                }
            }
        }.start();
    }

    /**
     * Selects every data row of the two custom MIME types and, per row, writes the matching
     * localized label into DATA3. Each row gets its own update call. The ContentValues is reused
     * and cleared after each update, so values never carry over to the next row.
     */
    public static void cleanLocaleStrings(Context context) {
        Cursor cur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.Data._ID,
                ContactsContract.Data.MIMETYPE }, ContactsContract.Data.MIMETYPE + "='" + FallbackSource.MIMETYPES_OMEGA_ALERT + "'"
                        + " OR " + ContactsContract.Data.MIMETYPE + "='" + FallbackSource.MIMETYPES_OMEGA_PTT + "'", null, null);

        ContentValues cv = new ContentValues();

        while (cur.moveToNext()) {
            long dataID = cur.getLong(0);
            String mimetype = cur.getString(1);

            if (mimetype.equals(FallbackSource.MIMETYPES_OMEGA_ALERT)) {
                // StructuredName.DATA3 is the generic DATA3 column; here it is written on rows of
                // custom MIME types, not on name rows.
                cv.put(ContactsContract.CommonDataKinds.StructuredName.DATA3, context.getString(R.string.native_contact_omega_alert_lable));
            } else {
                cv.put(ContactsContract.CommonDataKinds.StructuredName.DATA3, context.getString(R.string.native_contact_omega_ptt_lable));
            }

            context.getContentResolver().update(
                    ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataID), cv,
                    null, null);
            cv.clear();
        }
        if(cur != null) {
            cur.close();
        }
    }

    /**
     * Scans the app account's raw contacts and stops at the first one with no data row matching
     * PttProfileQuery.SELECTION. One such raw contact is enough: every cached contact is then
     * marked by inflateCache and deleted by deletePttPrifileData. Contacts not in
     * mContactsPttCache are not deleted, so with an empty cache nothing is removed. Example: for
     * raw contacts A, B and C where only B lacks a PTT-pattern number, the loop ends after B and
     * all cached contact IDs are deleted.
     */
    public static void cleanRawContacts(Context context) {
        ContentResolver resolver = context.getContentResolver();
        final Cursor rcCursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, DataIdQuery.PROJECTION,
                 ContactsContract.RawContacts.ACCOUNT_TYPE + "='com.motorola.ptt.Account'", null, null);
        boolean mNeedDeleteAllData = false;
        StringBuilder sb = new StringBuilder();

        if(rcCursor != null) {
            // The !mNeedDeleteAllData term ends the loop right after the first raw contact without
            // a PTT-pattern number.
            while(rcCursor.moveToNext() && !mNeedDeleteAllData) {
                long contactId = rcCursor.getLong(1);
                long raw_contactId = rcCursor.getLong(0);
                // The raw contact ID is concatenated into the selection, and
                // PttProfileQuery.SELECTION is appended unparenthesized.
                String selection = ContactsContract.Data.RAW_CONTACT_ID + "=" + raw_contactId + " AND " + PttProfileQuery.SELECTION;
                Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, null, selection, null, null);

                if(c != null && c.getCount() > 0) {
                    if(c != null) {
                         c.close();
                    }
                    continue;
                }
                if(c != null) {
                    c.close();
                }
                mNeedDeleteAllData = true;
            }
            rcCursor.close();
            if(mNeedDeleteAllData) {
                inflateCache();
                deletePttPrifileData(context);
            }
        }
    }

    /**
     * Downloads the response into fos, 1024 bytes at a time. Connect and read each time out after
     * 20 seconds. Any failure is printed and rethrown unchecked, so the caller stops before
     * importing.
     */
    private static void fetchFileOutputStreamFromUrl(String uri, FileOutputStream fos) {
        InputStream is = null;
        OutputStream os = null;
        HttpsURLConnection urlConn = null;
        int totallyWritten = 0;
        try {
            URL tmp = new URL(uri);
            os = new BufferedOutputStream(fos);

            urlConn = (HttpsURLConnection) tmp.openConnection();
            urlConn.setConnectTimeout(HTTPS_CONNECT_TIMEOUT_VALUE);
            urlConn.setReadTimeout(HTTPS_READ_TIMEOUT_VALUE);
            // If TLS is unavailable, the connection keeps its default socket factory.
            SSLContext sslContext = null;
            try {
                sslContext = SSLContext.getInstance("TLS");
            } catch (NoSuchAlgorithmException e) {
                OLog.e(TAG, "Could not open TLS ssl context", e);
            }
            if (sslContext != null) {
                try {
                    // A null KeyStore makes the wrapped factory use the platform's default trust
                    // store.
                    MyX509TrustManager tm = new MyX509TrustManager(null);
                    TrustManager[] tmx = { tm };
                    sslContext.init(null, tmx, new SecureRandom());
                } catch (Throwable t) {
                    OLog.e(TAG, "Could not initialize the ssl key", t);
                }
                // If init failed above, getSocketFactory on the uninitialized context throws. The
                // outer catch then wraps that in a RuntimeException.
                urlConn.setSSLSocketFactory(sslContext.getSocketFactory());
            }

            is = urlConn.getInputStream();

            byte[] buf = new byte[1024];
            int len = 0;
            while ((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
                totallyWritten += len;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    // Closing the buffered wrapper flushes the remaining buffered bytes into the
                    // file and closes fos too.
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For each status, finds the data row of the custom profile MIME type whose DATA1 equals the
     * user ID; statuses without one are skipped. It then queues a StatusUpdates insert. One
     * ContentValues is reused, and every pass puts the same keys, so no value leaks from the
     * previous status. Operations are sent whenever 50 or more are pending, and the final execute
     * sends the remainder.
     */
    public static void insertStatuses(Context context, String username, List<User.Status> statuses) {
        final ContentValues values = new ContentValues();
        final ContentResolver resolver = context.getContentResolver();
        final BatchOperation batchOperation = new BatchOperation(context, resolver);

        for (final User.Status status : statuses) {
            final long userId = status.getUserId();
            final long profileId = lookupProfile(resolver, userId);
            if (profileId <= 0) {
                continue;
            }

            // Insert the status update.
            values.put(StatusUpdates.DATA_ID, profileId);
            values.put(StatusUpdates.STATUS, status.getStatus());
            // -1 is CommonDataKinds.Im.PROTOCOL_CUSTOM, which makes the provider use the
            // CUSTOM_PROTOCOL string.
            values.put(StatusUpdates.PROTOCOL, -1);
            values.put(StatusUpdates.CUSTOM_PROTOCOL, CUSTOM_IM_PROTOCOL);
            values.put(StatusUpdates.IM_ACCOUNT, username);
            values.put(StatusUpdates.IM_HANDLE, status.getUserId());

            values.put(StatusUpdates.STATUS_RES_PACKAGE, context.getPackageName());
            // Icon and label are resource IDs that the provider resolves against
            // STATUS_RES_PACKAGE.
            values.put(StatusUpdates.STATUS_ICON, R.drawable.ccr_ic_launcher_mlink);
            values.put(StatusUpdates.STATUS_LABEL, R.string.app_name);

            batchOperation.add(ContactOperations.newInsertCpo(StatusUpdates.CONTENT_URI, true).withValues(values).build());
            if (batchOperation.size() >= 50) {
                batchOperation.execute();
            }
        }

        batchOperation.execute();
    }

    /**
     * Indexes are shared across MIME types because the projected columns are generic data columns.
     * Phone.NUMBER, Email.ADDRESS and the row at index 2 are all DATA1. Index 3 (DATA2) holds
     * phone type, email type or given name, and index 4 (DATA3) holds the family name on name
     * rows.
     */
    private interface DataQuery {
        String[] PROJECTION = new String[] { Phone._ID, Phone.MIMETYPE, Phone.NUMBER, Phone.TYPE, Phone.LABEL, };

        int COLUMN_ID = 0;
        int COLUMN_MIMETYPE = 1;

        int COLUMN_PHONE_NUMBER = 2;
        int COLUMN_PHONE_TYPE = 3;

        int COLUMN_EMAIL_ADDRESS = 2;
        int COLUMN_EMAIL_TYPE = 3;

        int COLUMN_FAMILY_NAME = 4;
        int COLUMN_GIVEN_NAME = 3;

        // constraints filters
        String SELECTION = RawContacts.Data.RAW_CONTACT_ID + "=?";
    };

    /**
     * Constants for identification of a profile in Contacts Provider
     */
    private interface ProfileQuery {
        /**
         * Matches data rows of the custom profile MIME type whose DATA1 equals the bound user ID.
         */
        String[] PROJECTION = new String[] { Data._ID, };

        int COLUMN_ID = 0;

        // constraints filters
        String SELECTION = Data.MIMETYPE + "='vnd.android.cursor.item/vnd.iden20.profile'" + " AND " + Data.DATA1
                + "=?";
    };

    /**
     * Matches raw contacts of the app account type whose SOURCE_ID equals the bound user ID.
     */
    private interface UserIdQuery {
        String[] PROJECTION = new String[] { RawContacts._ID, };

        int COLUMN_ID = 0;

        // constraints filters
        String SELECTION = RawContacts.ACCOUNT_TYPE + "='com.motorola.ptt.Account'" + " AND "
                + RawContacts.SOURCE_ID + "=?";
    };

    /**
     * Only queues operations on batchOperation; nothing reaches the provider until the batch is
     * executed.
     */
    private static void addContact(Context context, String accountName, User contact, BatchOperation batchOperation) {

        // Create our RawContact
        final ContactOperations contactOp = ContactOperations.createNewContact(context, contact.getUserId(),
                accountName, batchOperation);

        contactOp.addDisplayName(contact.getUserName()).addEmail(contact.getEmail())
                .addPhone(contact.getCellPhone(), Phone.TYPE_MOBILE).addPhone(contact.getHomePhone(), Phone.TYPE_OTHER)
                .addPttProfileAction(contact.getPtt(), contact.getUserName());
    }

    /**
     * Updates existing name, mobile, other-phone and email rows in place. It then adds a mobile
     * phone, other phone or email only when no row of that kind was seen. A missing name row is
     * never added. When several rows share a kind, each one is updated. Like addContact, all
     * changes only go into the batch.
     */
    private static void updateContact(Context context, ContentResolver resolver, String accountName,
            User contact, long rawContactId, BatchOperation batchOperation) {
        String cellPhone = null;
        String otherPhone = null;
        String emailAddress = null;

        Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, DataQuery.PROJECTION, DataQuery.SELECTION,
                new String[] { String.valueOf(rawContactId) }, null);

        final ContactOperations contactOp = ContactOperations.updateExistingContact(context, rawContactId,
                batchOperation);

        try {
            while (c.moveToNext()) {
                long id = c.getLong(DataQuery.COLUMN_ID);
                String mimeType = c.getString(DataQuery.COLUMN_MIMETYPE);
                Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);

                if (mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)) {
                    String family = c.getString(DataQuery.COLUMN_FAMILY_NAME);
                    String given = c.getString(DataQuery.COLUMN_GIVEN_NAME);
                    contactOp.updateName(uri, given, family, contact.getFirstName(), contact.getLastName());
                } else if (mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
                    int type = c.getInt(DataQuery.COLUMN_PHONE_TYPE);
                    if (type == Phone.TYPE_MOBILE) {
                        cellPhone = c.getString(DataQuery.COLUMN_PHONE_NUMBER);
                        contactOp.updatePhone(cellPhone, contact.getCellPhone(), uri);
                    } else if (type == Phone.TYPE_OTHER) {
                        otherPhone = c.getString(DataQuery.COLUMN_PHONE_NUMBER);
                        contactOp.updatePhone(otherPhone, contact.getHomePhone(), uri);
                    }
                } else if (mimeType.equals(Email.CONTENT_ITEM_TYPE)) {
                    emailAddress = c.getString(DataQuery.COLUMN_EMAIL_ADDRESS);
                    contactOp.updateEmail(contact.getEmail(), emailAddress, uri);
                }
            }
        } finally {
            c.close();
        }

        // cellPhone is also null when the stored mobile row had a null number, so in that case a
        // second mobile row is queued.
        if (cellPhone == null) {
            contactOp.addPhone(contact.getCellPhone(), Phone.TYPE_MOBILE);
        }

        if (otherPhone == null) {
            contactOp.addPhone(contact.getHomePhone(), Phone.TYPE_OTHER);
        }

        if (emailAddress == null) {
            contactOp.addEmail(contact.getEmail());
        }
    }

    /**
     * Deleting the raw contact URI removes its data rows as well, through the provider.
     */
    private static void deleteContact(Context context, long rawContactId, BatchOperation batchOperation) {
        batchOperation.add(ContactOperations.newDeleteCpo(
                ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId), true).build());
    }

    /**
     * Returns the first matching raw contact ID, or 0 when there is none.
     */
    private static long lookupRawContact(ContentResolver resolver, long userId) {
        long authorId = 0;
        Cursor c = resolver.query(ContactsContract.RawContacts.CONTENT_URI, UserIdQuery.PROJECTION,
                UserIdQuery.SELECTION, new String[] { String.valueOf(userId) }, null);
        try {
            if (c.moveToFirst()) {
                authorId = c.getLong(UserIdQuery.COLUMN_ID);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return authorId;
    }

    /**
     * Returns 0 when no row matches or the query returns null; insertStatuses treats anything at
     * or below 0 as absent.
     */
    private static long lookupProfile(ContentResolver resolver, long userId) {
        long profileId = 0;
        Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, ProfileQuery.PROJECTION, ProfileQuery.SELECTION, new String[] { String.valueOf(userId) }, null);
        try {
            if (c != null && c.moveToFirst()) {
                profileId = c.getLong(ProfileQuery.COLUMN_ID);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return profileId;
    }

    /**
     * Delegates every check to the first X509TrustManager produced by the platform
     * TrustManagerFactory for the given KeyStore.
     */
    static class MyX509TrustManager implements X509TrustManager {
        private X509TrustManager standardTrustManager = null;

        public MyX509TrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore);
            TrustManager[] trustmanagers = factory.getTrustManagers();
            // This throw escapes the constructor, and fetchFileOutputStreamFromUrl catches it
            // while initializing the SSL context.
            if (trustmanagers.length == 0) {
                throw new NoSuchAlgorithmException("No trust manager found");
            }
            for (TrustManager tm : trustmanagers) {
                if (tm instanceof X509TrustManager) {
                    standardTrustManager = (X509TrustManager) tm;
                    break;
                }
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (chain != null) {
                standardTrustManager.checkClientTrusted(chain, authType);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            if (chain != null) {
                standardTrustManager.checkServerTrusted(chain, authType);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return standardTrustManager.getAcceptedIssuers();
        }
    }

    /**
     * Column indexes follow PROJECTION order. COLUMN_CONTACT_ID and COLUMN_DATA_ID are the values
     * addPttProfile stores in the cache.
     */
    private interface PttProfileQuery {
        String[] PROJECTION = new String[] { Data.DISPLAY_NAME, Phone.NUMBER, Phone.CONTACT_ID, Phone.RAW_CONTACT_ID, Data._ID, };

        int COLUMN_DISPLAY_NAME = 0;
        int COLUMN_PTT_NUMBER = 1;
        int COLUMN_CONTACT_ID = 2;
        int COLUMN_RAW_CONTACT_ID = 3;
        int COLUMN_DATA_ID = 4;

        /**
         * This is evaluated once, when the interface is initialized, so later changes to
         * mIdenTalkGroupCapable have no effect. SQL AND binds tighter than OR, so the appended
         * clause matches '#'-prefixed numbers in any row it is applied to.
         */
        String TALKGROUP_SELECTION = DeviceProfile.mIdenTalkGroupCapable ? "" : " OR " + Phone.NUMBER + " LIKE '#%'";

        /**
         * '_%*_%*_%' requires two asterisks, each with at least one character before it and one
         * after. For example "123*45*6" matches, while "123*45" and "12**3" do not. Numbers
         * containing a comma are excluded.
         */
        String SELECTION = Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'" + " AND " + Phone.NUMBER
                + " LIKE '_%*_%*_%'" + " AND " + Phone.NUMBER + " NOT LIKE '%,%' " + TALKGROUP_SELECTION;
    }

    /**
     * PROJECTION puts the raw contact ID at 0 and the contact ID at 1, matching the getLong calls
     * in cleanRawContacts.
     */
    private interface DataIdQuery {
        int COLUMN_ID = 0;
        String SELECTION = RawContacts.ACCOUNT_TYPE + "='com.motorola.ptt.Account'";
        String[] PROJECTION = { RawContacts._ID, RawContacts.CONTACT_ID };
    }

    /**
     * Appends every cached contact ID to mDeleteContactIds without clearing it first. Callers then
     * remove the IDs still present, or delete all of them.
     */
    public static void inflateCache() {
		if(mContactsPttCache != null 
				&& mContactsPttCache.size() > 0) {
			Long[] keyArray =  new Long[mContactsPttCache.size()];
			keyArray = mContactsPttCache.keySet().toArray(keyArray);
			for(int i = 0; i < keyArray.length; i++) {
				mDeleteContactIds.add(keyArray[i].longValue());			
			}
		}
	}

    /**
     * A contactId above 0 restricts the scan to that contact; 0 scans all contacts. Every cached
     * contact is marked first. Each matching row then unmarks its contact and, if the contact is
     * new to the cache, records it. If the contact also has no custom PTT row, a User is queued so
     * that one gets created. IDs still marked after a non-empty scan stay in mDeleteContactIds
     * until a later deletePttPrifileData call.
     */
    public static  void addPttProfile(Context context, long contactId){
		ArrayList<User> users = new ArrayList<User>(); 
		inflateCache();

		final ContentResolver resolver = context.getContentResolver();
		String selection = (contactId > 0) ? ContactsContract.Data.CONTACT_ID + "=" + contactId + " AND " + PttProfileQuery.SELECTION : PttProfileQuery.SELECTION;
		Cursor cursor = resolver.query(ContactsContract.Data.CONTENT_URI, PttProfileQuery.PROJECTION, selection,
				null, null);
		// The DISPLAY_NAME index lets the helper filter rows by name. The returned cursor replaces
		// the original, and a null result is handled below.
		cursor = ContactUtils.cursorFilterMultiData(cursor, cursor.getColumnIndex(Data.DISPLAY_NAME));
		try {
			// With no rows, every marked contact (all cached ones) is deleted when the cache is
			// non-empty; otherwise the marks are simply dropped. The cache ends empty either way.
			if ((cursor != null && cursor.getCount() == 0) || (cursor == null)) {
				if(mContactsPttCache.size() > 0) {
					deletePttPrifileData(context);
				} else {
					mDeleteContactIds.clear(); 
				}
				
				mContactsPttCache.clear();
				if(cursor != null) {
					cursor.close();
				}	
				return;
			}

			while (cursor.moveToNext()) {
                long newContactId = cursor.getLong(PttProfileQuery.COLUMN_CONTACT_ID);
                long newDataId = cursor.getLong(PttProfileQuery.COLUMN_DATA_ID);
                String newPtt = cursor.getString(PttProfileQuery.COLUMN_PTT_NUMBER);
                String newDisplayName = cursor.getString(PttProfileQuery.COLUMN_DISPLAY_NAME);
                if (newContactId <= 0 || newDataId <= 0) {
                    continue;
                }

                // newContactId is boxed to Long, so remove(Object) is called, and it removes only
                // the first occurrence.
                if (mDeleteContactIds.contains(newContactId)) {
                    mDeleteContactIds.remove(newContactId);
                }

                // Each contact is cached once, with the data ID of its first matching row. For
                // example, contact 7 with rows 30 and 31 stores 30.
                if (mContactsPttCache.containsKey(newContactId)) {
                    continue;
                } else {
                    mContactsPttCache.put(newContactId, newDataId);
                   //just import no mimetype data in database
                    
                   String pttNum = "";
                   // Counts this contact's existing rows of the custom PTT MIME type; the contact
                   // ID is concatenated into the selection.
                   Cursor mimeTypeCursor = resolver.query(ContactsContract.Data.CONTENT_URI, null, Phone.CONTACT_ID + "=" + cursor.getString(PttProfileQuery.COLUMN_CONTACT_ID) + " AND " + Data.MIMETYPE  + "=\'" + FallbackSource.MIMETYPES_OMEGA_PTT + "'", null, null);
                    if (mimeTypeCursor == null || mimeTypeCursor.getCount() <= 0) {
                        // Only '#'-prefixed numbers are passed on. For example "#100" is kept,
                        // while "123*45*6" becomes null.
                        if((cursor.getCount() > 0) && (newPtt.startsWith("#"))) {
                            pttNum = newPtt;
                        } else {
                            pttNum = null;
                        }
                        users.add(new User(newDisplayName, pttNum, null, null, null, null, null, null, false,
                                    1, newContactId));
                    } else {
                        mDeleteContactIds.remove(newContactId);
                    }
                    if (mimeTypeCursor != null) {
                        mimeTypeCursor.close();
                    }
                }
            }
		}finally {
			if(cursor != null ) {
				cursor.close();
			}
			
		}

		// Rows are created after the cursor is closed. Each user's stored contact ID is the
		// contact the new row is joined to.
		if (users.size() > 0){
    		    for(User user : users) {
    		        ContactUtils.addContactWithOmegaMimetype(context, user.getNeedJoinedContactId(),
    		                user.getUserName(), user.getPtt());
    		    }
		}	
	}
    
    /**
     * Builds one comma list from the marked IDs and drops each one from the cache. It then clears
     * the marks and issues a single delete of the app account's raw contacts in that list. For
     * example, marks [5, 9] give "5,9,", and trimming the last comma gives CONTACT_ID IN(5,9).
     * With no marks, nothing is deleted, and raw contacts of other accounts are never touched.
     */
    public static void deletePttPrifileData(Context context) {
    	StringBuilder builder = new StringBuilder();
    	if(mDeleteContactIds != null && mDeleteContactIds.size() > 0) {
    		for (int i = 0; i < mDeleteContactIds.size(); i++) {
        		long deleteContactId = mDeleteContactIds.get(i).longValue();
        		builder.append(deleteContactId + ",");
        		mContactsPttCache.remove(deleteContactId);
        	}	
 
        	mDeleteContactIds.clear();
    	}
    	
    	if(!TextUtils.isEmpty(builder)) {
			builder.deleteCharAt(builder.lastIndexOf(","));
			String selection = " " + RawContacts.CONTACT_ID + " IN(" + builder.toString() +  ")" +
                    " AND " + RawContacts.ACCOUNT_TYPE + "='com.motorola.ptt.Account'";
			context.getContentResolver().delete(RawContacts.CONTENT_URI, selection, null);
    	}
    }
}
