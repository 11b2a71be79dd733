/*
 * Caches address records in one SQLite table whose ufmi, jid and email columns are each unique.
 * Each lookup method queries by one column and maps the first matching row through cursorToOar,
 * returning null when no row matches. getOar picks the lookup that fits the address type.
 * insertOar stamps the row with the current time rather than the record's own creationTime. The
 * delete methods remove rows by ufmi or jid, and a schema version change drops and recreates the
 * table.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.motorola.ptt.frameworks.logger.OLog;

public class OarDatabase extends SQLiteOpenHelper {
    private static final String TAG = "OarDatabase";

    private static final String DATABASE_NAME = "oars.db";
    /**
     * Each of ufmi, jid and email is UNIQUE, so an insert that repeats any of them is rejected.
     * SQLite allows several NULLs in a UNIQUE column, so rows that lack an address type do not
     * collide with each other.
     */
    private static final String OARS_TABLE_CREATE =
        "CREATE TABLE oars (_id INTEGER PRIMARY KEY AUTOINCREMENT, ufmi TEXT UNIQUE, " +
        "jid TEXT UNIQUE, email TEXT UNIQUE, creation_time INTEGER, expire_after INTEGER" + 
        ");";

    private static final int DATABASE_VERSION = 1;

    private static final String OAR_TABLE = "oars";

    OarDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(OARS_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version increase throws away every cached row instead of migrating it. With
        // DATABASE_VERSION at 1, this runs only once that constant is raised.
        if (oldVersion < newVersion) {
            OLog.d(TAG, "Destroying all old data.");
            db.execSQL("DROP TABLE IF EXISTS " + OAR_TABLE);
            onCreate(db);
        }
    }

    public OmegaAddressRecord getOarFromUfmi(String ufmi) {
        OmegaAddressRecord oarAddr = null;

        // The column order in this select must match the positional indexes that cursorToOar
        // reads.
        Cursor cursor = getReadableDatabase().rawQuery(
                "select ufmi,jid,email,creation_time,expire_after from oars " +
                "where ufmi = ?", new String[] { ufmi });

        if (cursor.moveToFirst()) {
            oarAddr = cursorToOar(cursor);
        }
        cursor.close();

        return oarAddr;
    }

    public OmegaAddressRecord getOarFromJid(String jid) {
        OmegaAddressRecord oarAddr = null;

        Cursor cursor = getReadableDatabase().rawQuery(
                "select ufmi,jid,email,creation_time,expire_after from oars " +
                "where jid = ?", new String[] { jid });

        if (cursor.moveToFirst()) {
            oarAddr = cursorToOar(cursor);
        }
        cursor.close();

        return oarAddr;
    }

    public OmegaAddressRecord getOarFromEmail(String email) {
        OmegaAddressRecord oarAddr = null;

        Cursor cursor = getReadableDatabase().rawQuery(
                "select ufmi,jid,email,creation_time,expire_after from oars " +
                "where email = ?", new String[] { email });

        if (cursor.moveToFirst()) {
            oarAddr = cursorToOar(cursor);
        }
        cursor.close();

        return oarAddr;
    }

    public OmegaAddressRecord getOar(String address,
            OmegaAddressRecord.AddressType addressType) {
        OmegaAddressRecord oarAddr = null;

        // A null addressType makes this switch throw NullPointerException. A type with no case
        // leaves the result null.
        switch (addressType) {
        case UFMI:
            oarAddr = getOarFromUfmi(address);
            break;

        case JID:
            oarAddr = getOarFromJid(address);
            break;

        case EMAIL:
            oarAddr = getOarFromEmail(address);
            break;

        default:
            break;
        }

        return oarAddr;
    }

    /**
     * Reads by position: 0 ufmi, 1 jid, 2 email, 3 creation_time, 4 expire_after. status is not
     * stored, so it keeps its default 0, which equals STATUS_VALID.
     */
    private OmegaAddressRecord cursorToOar(Cursor cursor) {
        OmegaAddressRecord oarAddr = new OmegaAddressRecord();
        oarAddr.ufmi = cursor.getString(0);
        oarAddr.jid = cursor.getString(1);
        oarAddr.email = cursor.getString(2);
        oarAddr.creationTime = cursor.getLong(3);
        oarAddr.expireAfter = cursor.getLong(4);
        return oarAddr;
    }

    public void insertOar(OmegaAddressRecord oarAddr) {
        ContentValues map = new ContentValues();

        map.put("ufmi", oarAddr.ufmi);
        map.put("jid", oarAddr.jid);
        map.put("email", oarAddr.email);
        // The stored time is the moment of insertion, not oarAddr.creationTime, so a record read
        // back carries this fresh timestamp.
        map.put("creation_time", System.currentTimeMillis());
        map.put("expire_after", oarAddr.expireAfter);

        try {
            // SQLiteDatabase.insert returns -1 instead of throwing when a unique column already
            // holds the value, so a duplicate appears in the log as id=-1.
            long id = getWritableDatabase().insert(OAR_TABLE, null, map);
            OLog.v(TAG, "inserted oar, id=" + id);
        } catch (SQLException e) {
            OLog.e(TAG, "Error inserting new oar", e);
        }
    }

    public void deleteOarWithUfmi(String ufmi) {
        // Deleting a value that has no row changes nothing and raises no error.
        getWritableDatabase().delete(OAR_TABLE, "ufmi=?", new String[] { ufmi });
    }
    
    public void deleteOarWithJid(String jid) {
        getWritableDatabase().delete(OAR_TABLE, "jid=?", new String[] { jid });
    }

}
