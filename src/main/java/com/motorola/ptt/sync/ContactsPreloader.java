package com.motorola.ptt.sync;

import static com.motorola.ptt.sync.SyncAdapterColumns.DATA_DETAIL;
import static com.motorola.ptt.sync.SyncAdapterColumns.DATA_PID;
import static com.motorola.ptt.sync.SyncAdapterColumns.DATA_SUMMARY;
import static com.motorola.ptt.sync.SyncAdapterColumns.MIME_PROFILE;
import static com.motorola.ptt.sync.SyncAdapterColumns.MIME_PROFILE_ALERT;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.Settings;
import android.text.TextUtils;
import android.util.Xml;

import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.logger.OLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ContactsPreloader {
    static final String                     PREFERENCE_FILE_DIR      = "/data/data/com.motorola.ptt/shared_prefs";
    static final String                     PRIVATE_FILE_DIR         = "/data/data/com.motorola.ptt/files/";

    static int                              PRELOAD_CONTACTS_NUMBER = 9;
    static String                           CARRIER                 = null;
    static final String                     PRELOAD_CONFIG_FILE_NAME = "simple_preload.xml";
    public static final String              PRELOAD_PREFERENCE    = "preloadpref";

    private static ContactsPreloader        mContactsPreloader    = null;

    private ArrayList<ContentValues>        m_raw_contact_values;
    private ArrayList<ContentValues>        m_dataValues;
    private ArrayList<String>               m_modifymode_List;
    private ArrayList<String>               m_currentDataValuesInDb;
    private final String TAG = ContactsPreloader.class.getSimpleName();

    private ContactsPreloader() {
        m_raw_contact_values = new ArrayList<ContentValues>();
        m_dataValues = new ArrayList<ContentValues>();
        m_modifymode_List = new ArrayList<String>();
        m_currentDataValuesInDb = new ArrayList<String>();
    }

    public static ContactsPreloader Singleton() {
        if (mContactsPreloader == null) {
            mContactsPreloader = new ContactsPreloader();
        }
        return mContactsPreloader;
    }

    public void Release() {
        if (m_raw_contact_values != null) {
            m_raw_contact_values = null;
        }
        if (m_dataValues != null) {
            m_dataValues = null;
        }
        if (m_modifymode_List != null) {
            m_modifymode_List = null;
        }
        if (m_currentDataValuesInDb != null) {
            m_currentDataValuesInDb = null;
        }
        if (mContactsPreloader != null) {
            mContactsPreloader = null;
        }
    }

    private void createFileFromResource(Context context, int rID, String filename) {

        Resources myResources = context.getResources();
        InputStream myFile = null;

        try {
            myFile = myResources.openRawResource(rID);
        } catch (Resources.NotFoundException e) {
            OLog.e(TAG, "createFileFromResource, resource id: " + rID + " not found!");
        }

        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput(filename, Context.MODE_PRIVATE);

            byte[] buf = new byte[4096];
            int bytesRead;

            while ((bytesRead = myFile.read(buf)) != -1) {
                fos.write(buf, 0, bytesRead);
            }
        } catch (Exception e) {
            OLog.e(TAG, "createFileFromResource, could not write resource to a private file = " + filename);
        }

        try {
            fos.close();
        } catch (IOException e) {
            OLog.e(TAG, "createFileFromResource, could not close private file = " + filename);
        }

        if (myFile != null) {
            try {
                myFile.close();
            } catch (IOException e) {
                OLog.e(TAG, "createFileFromResource, could not close resource id: " + rID);
            }
        }

    }

    public void initPreloadPref(Context context) {
        SharedPreferences mySharedPreferences = context.getSharedPreferences(PRELOAD_PREFERENCE,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.clear();
        if (m_modifymode_List.size() == PRELOAD_CONTACTS_NUMBER) {
            for (int i = 1; i <= PRELOAD_CONTACTS_NUMBER; i++) {
                editor.putInt(String.valueOf(i), Integer.valueOf((m_modifymode_List.get(i-1))));
            }
            editor.commit();
        }
    }

    public void loadDataFromXml(Context context, String account_name, boolean isBackup) {
        this.createFileFromResource(context, R.raw.simple_preload, PRELOAD_CONFIG_FILE_NAME);

        File dataDir = Environment.getExternalStorageDirectory();
        File dataFile = null;

        if (isBackup) {
            dataFile = new File(context.getFilesDir(), "phonebook.xml");
        } else {
            dataFile = new File(dataDir, "phonebook.xml");
        }

        if (dataFile.exists() == false) {
            OLog.e(TAG, "loadDataFromXml, file at path = " + dataFile.getAbsolutePath() + "/" + dataFile.getName() + " was not found on the sdcard");
            dataFile = new File(context.getFilesDir(), PRELOAD_CONFIG_FILE_NAME);
        }

        OLog.v(TAG, "loadDataFromXml, parsing the file at path = " + dataFile.getAbsolutePath() + "/" + dataFile.getName());

        FileReader confreader = null;
        try {
            confreader = new FileReader(dataFile);

            XmlPullParser parser = null;
            parser = Xml.newPullParser();
            parser.setInput(confreader);
            loadTablesFromSimplyXML(parser, context, account_name);

        } catch (FileNotFoundException fnf) {
            OLog.e(TAG, "loadDataFromXml, file not found at path = " + dataFile.getAbsolutePath());
        } catch (Exception e) {
            OLog.e(TAG, "loadDataFromXml, error parsing file at path = " + dataFile.getAbsolutePath(), e);
        } finally {
            if (confreader != null) {
                try {
                    confreader.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
        dataFile.delete();
    }

    public void loadTablesFromSimplyXML(XmlPullParser parser, Context context, String account_name) {
        OLog.v(TAG, "loadTablesFromSimplyXML");

        m_dataValues.clear();
        m_raw_contact_values.clear();
        m_modifymode_List.clear();
        if (parser == null) {
            return;
        }
        String TagCarrier = "Field";
        PRELOAD_CONTACTS_NUMBER = 9;
        try {
            int eventType = parser.getEventType();
            String tagname = parser.getName();

            boolean complete = false;
            while (complete == false) {
                switch (parser.next()) {

                    case XmlPullParser.END_DOCUMENT:
                      complete = true;
                      break;
                    case XmlPullParser.START_TAG:
                      tagname = parser.getName();
                      if ("preload".equals(tagname)) {
                        String modify = parser.getAttributeValue(null, "modify");
                        String contact_name = parser.getAttributeValue(null, "contact_name");
                        String urls = parser.getAttributeValue(null, "urls");
                        String ptt_num = parser.getAttributeValue(null, "ptt_num");
                        String num_key = parser.getAttributeValue(null, "num_key");

                        ContentValues settingContent = new ContentValues();
                        settingContent.put(Settings.SHOULD_SYNC, "1");
                        settingContent.put(Settings.UNGROUPED_VISIBLE, "1");
                        settingContent.put(Settings.ACCOUNT_NAME, account_name);
                        settingContent.put(Settings.ACCOUNT_TYPE, "com.motorola.ptt.Account");
                        context.getContentResolver().insert(Settings.CONTENT_URI, settingContent);

                        if (m_currentDataValuesInDb != null && m_currentDataValuesInDb.size() > 0 && m_currentDataValuesInDb.contains(ptt_num)) {
                            OLog.v(TAG, "loadTablesFromSimplyXML, db already has ptt address = " + ptt_num + " so omitting it");
                            break;
                        }

                        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
                        int myRawContactInsertIndex = operationList.size();

                        operationList.add(ContentProviderOperation
                                .newInsert(ContactsContract.RawContacts.CONTENT_URI)
                                .withValue(RawContacts.AGGREGATION_MODE,
                                        RawContacts.AGGREGATION_MODE_DISABLED)
                                .withValue("aggregation_needed", 0)
                                .withValue(RawContacts.ACCOUNT_NAME, account_name)
                                .withValue(RawContacts.ACCOUNT_TYPE, "com.motorola.ptt.Account")
                                .build());

                        operationList.add(ContentProviderOperation
                                .newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
                                        myRawContactInsertIndex)
                                .withValue(ContactsContract.Data.MIMETYPE,
                                        StructuredName.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.Data.DATA1, contact_name).build());

                        operationList.add(ContentProviderOperation
                                .newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
                                        myRawContactInsertIndex)
                                .withValue(ContactsContract.Data.MIMETYPE, MIME_PROFILE)
                                .withValue(DATA_PID, ptt_num)
                                .withValue(
                                        DATA_SUMMARY,
                                        context.getString(R.string.native_contact_omega_title))
                                .withValue(
                                        DATA_DETAIL,
                                        context.getString(R.string.native_contact_omega_ptt_lable))
                                .build());

                        operationList
                                .add(ContentProviderOperation
                                        .newInsert(ContactsContract.Data.CONTENT_URI)
                                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,
                                                myRawContactInsertIndex)
                                        .withValue(ContactsContract.Data.MIMETYPE,
                                                MIME_PROFILE_ALERT)
                                        .withValue(DATA_PID, ptt_num)
                                        .withValue(
                                                DATA_SUMMARY,
                                                context.getString(R.string.native_contact_omega_title))
                                        .withValue(
                                                DATA_DETAIL,
                                                context.getString(R.string.native_contact_omega_alert_lable))
                                        .build());

                        try {
                            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
                        } catch (RemoteException e) {
                            OLog.e(TAG, "loadTablesFromSimplyXML, failed to apply aggregation batch", e);
                        } catch (OperationApplicationException e) {
                            OLog.e(TAG, "loadTablesFromSimplyXML, failed to apply aggregation batch", e);
                        }
                        m_currentDataValuesInDb.add(ptt_num);
                      }
                      break;
                    case XmlPullParser.END_TAG:
                      String endtagname = parser.getName();
                      if (TagCarrier.equalsIgnoreCase(endtagname)) {
                        complete = true;
                      }
                      break;
                } // switch
            }
        } catch (XmlPullParserException e) {
            OLog.e(TAG, "loadTablesFromSimplyXML, could not parse the preloaded xml file", e);
        } catch (IOException e) {
            OLog.e(TAG, "loadTablesFromSimplyXML, could not parse the preloaded xml file", e);
        }
    }

    private boolean moveToCarrier(XmlPullParser parser, String carrierName) {
        boolean retVal = false;

        if (parser != null) {
            try {
                int eventType = parser.getEventType();
                String tagname = parser.getName();

                if (carrierName.equalsIgnoreCase(tagname)) {
                    retVal = true;
                }

                while (eventType != XmlPullParser.END_DOCUMENT && retVal == false) {
                    eventType = parser.next(); // get next tag

                    if (eventType == XmlPullParser.START_TAG) {
                        tagname = parser.getName();
                        if (carrierName.equalsIgnoreCase(tagname)) {
                            retVal = true;
                        }
                    }
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return retVal;

    }

    public void filterDbBeforImport(Context context) {
        OLog.v(TAG, "filterDbBeforImport");

        String selectCol = DATA_PID;
        String selection = Data.MIMETYPE + "=?";
        String[] selectionArgs = new String[] { MIME_PROFILE };
        Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI,
                new String[] { selectCol }, selection, selectionArgs, /* orderby unnecessary */
                null);
        try {
            while (cursor != null && cursor.moveToNext()) {
                String value = cursor.getString(0);
                if (!TextUtils.isEmpty(value)) {
                    if (m_currentDataValuesInDb != null && m_currentDataValuesInDb.contains(value) == false) {
                        OLog.v(TAG, "filterDbBeforImport, db already has omega value = " + value);
                    }
                    m_currentDataValuesInDb.add(value);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void wirteToDB(Context context) {
        OLog.v(TAG, "writetoDB");
        if (PRELOAD_CONTACTS_NUMBER > 0) {
            if (m_raw_contact_values.size() > 0) {
                final Uri rawContact_uri = RawContacts.CONTENT_URI;
                Iterator<ContentValues> it2;
    
                it2 = m_raw_contact_values.iterator();
                while (it2.hasNext()) {
                    final ContentValues values = it2.next();
                    context.getContentResolver().insert(rawContact_uri, values);
                }
            }

            if (m_dataValues.size() > 0) {
                final Uri data_uri = Data.CONTENT_URI;
                for (int i = 0; i < m_dataValues.size(); i++) {
                    final ContentValues values = new ContentValues(m_dataValues
                            .get(i));
                    context.getContentResolver().insert(data_uri, values);
                }
            }
        }

    }

}
