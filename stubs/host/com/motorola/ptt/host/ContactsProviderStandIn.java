/*
 * The platform contacts provider joins raw contacts with matching names or numbers on its own;
 * this stub never aggregates automatically. Its lookup key is the bare contact id, where the
 * platform's is an opaque encoded string.
 */
package com.motorola.ptt.host;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A stand-in for Android's contacts provider (authority com.android.contacts), which the
 * Robolectric host lacks. SQLite tables raw_contacts, data and settings, and the views
 * view_contacts, view_data and mimetypes that the app's selections name. A contact is the group
 * of raw contacts sharing a contact_id: each new raw contact starts its own, and a KEEP_TOGETHER
 * aggregation exception moves one contact's raw contacts into the other's. The lookup key is the
 * contact id as text. Tests and the start runner register it for the authority, as
 * Robolectric.buildContentProvider(ContactsProviderStandIn.class).create(info) with
 * info.authority = ContactsContract.AUTHORITY.
 */
public class ContactsProviderStandIn extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int CONTACTS_ID = 2;
    private static final int CONTACTS_DATA = 3;
    private static final int CONTACTS_PHOTO = 4;
    private static final int CONTACTS_LOOKUP = 5;
    private static final int RAW_CONTACTS = 6;
    private static final int RAW_CONTACTS_ID = 7;
    private static final int DATA = 8;
    private static final int DATA_ID = 9;
    private static final int PHONE_LOOKUP = 10;
    private static final int AGGREGATION_EXCEPTIONS = 11;
    private static final int MIMETYPES = 12;
    private static final int SETTINGS = 13;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        sMatcher.addURI(a, "contacts", CONTACTS);
        sMatcher.addURI(a, "contacts/#", CONTACTS_ID);
        sMatcher.addURI(a, "contacts/#/data", CONTACTS_DATA);
        sMatcher.addURI(a, "contacts/#/photo", CONTACTS_PHOTO);
        sMatcher.addURI(a, "contacts/lookup/*", CONTACTS_LOOKUP);
        sMatcher.addURI(a, "contacts/lookup/*/#", CONTACTS_LOOKUP);
        sMatcher.addURI(a, "raw_contacts", RAW_CONTACTS);
        sMatcher.addURI(a, "raw_contacts/#", RAW_CONTACTS_ID);
        sMatcher.addURI(a, "data", DATA);
        sMatcher.addURI(a, "data/#", DATA_ID);
        sMatcher.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
        sMatcher.addURI(a, "aggregation_exceptions", AGGREGATION_EXCEPTIONS);
        sMatcher.addURI(a, "mimetypes", MIMETYPES);
        sMatcher.addURI(a, "settings", SETTINGS);
    }

    /**
     * Every write is announced on these, so both exact and descendant observers of the app hear
     * it. Cursors watch the first.
     */
    private static final Uri[] NOTIFY_URIS = {
            Contacts.CONTENT_URI, RawContacts.CONTENT_URI, Data.CONTENT_URI, Phone.CONTENT_URI
    };

    /** Name of a structured name row: given, middle and family names, else its display name. */
    private static final String ROW_NAME = "COALESCE(NULLIF(TRIM("
            + "COALESCE(NULLIF(d.data2,'')||' ','')||COALESCE(NULLIF(d.data5,'')||' ','')"
            + "||COALESCE(d.data3,'')),''),NULLIF(d.data1,''))";

    private static final String PHONE_LOOKUP_TABLE = "(SELECT contact_id AS _id, lookup,"
            + " display_name, data1 AS number, data2 AS type, data3 AS label, photo_id"
            + " FROM view_data WHERE mimetype='" + Phone.CONTENT_ITEM_TYPE + "')";

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "contacts2.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                StringBuilder dataColumns = new StringBuilder();
                for (int i = 1; i <= 15; i++) {
                    dataColumns.append(", data").append(i).append(i == 15 ? " BLOB" : " TEXT");
                }
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " contact_id INTEGER, account_name TEXT, account_type TEXT,"
                        + " sourceid TEXT,"
                        + " aggregation_mode INTEGER NOT NULL DEFAULT 0,"
                        + " aggregation_needed INTEGER NOT NULL DEFAULT 1, display_name TEXT,"
                        + " starred INTEGER NOT NULL DEFAULT 0,"
                        + " times_contacted INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
                        + " is_primary INTEGER NOT NULL DEFAULT 0,"
                        + " is_super_primary INTEGER NOT NULL DEFAULT 0" + dataColumns + ")");
                db.execSQL("CREATE TABLE settings (account_name TEXT, account_type TEXT,"
                        + " ungrouped_visible INTEGER NOT NULL DEFAULT 0,"
                        + " should_sync INTEGER NOT NULL DEFAULT 1,"
                        + " UNIQUE (account_name, account_type) ON CONFLICT REPLACE)");
                // A new raw contact starts a contact of its own; a deleted one takes its data.
                db.execSQL("CREATE TRIGGER raw_contacts_inserted AFTER INSERT ON raw_contacts"
                        + " BEGIN UPDATE raw_contacts SET contact_id=NEW._id"
                        + " WHERE _id=NEW._id; END");
                db.execSQL("CREATE TRIGGER raw_contacts_deleted AFTER DELETE ON raw_contacts"
                        + " BEGIN DELETE FROM data WHERE raw_contact_id=OLD._id; END");
                db.execSQL("CREATE VIEW view_contacts AS SELECT g.contact_id AS _id,"
                        + " COALESCE((SELECT MAX(" + ROW_NAME + ") FROM data d"
                        + " JOIN raw_contacts r ON d.raw_contact_id=r._id"
                        + " WHERE r.contact_id=g.contact_id"
                        + " AND d.mimetype='" + StructuredName.CONTENT_ITEM_TYPE + "'),"
                        + " MAX(g.display_name)) AS display_name,"
                        + " MAX(g.starred) AS starred, SUM(g.times_contacted) AS times_contacted,"
                        + " NULL AS contact_presence,"
                        + " (SELECT d._id FROM data d"
                        + " JOIN raw_contacts r ON d.raw_contact_id=r._id"
                        + " WHERE r.contact_id=g.contact_id"
                        + " AND d.mimetype='" + Photo.CONTENT_ITEM_TYPE + "'"
                        + " AND d.data15 IS NOT NULL"
                        + " ORDER BY d.is_super_primary DESC, d._id LIMIT 1)"
                        + " AS photo_id, CAST(g.contact_id AS TEXT) AS lookup"
                        + " FROM raw_contacts g GROUP BY g.contact_id");
                StringBuilder dataNames = new StringBuilder();
                for (int i = 1; i <= 15; i++) {
                    dataNames.append(" d.data").append(i).append(',');
                }
                db.execSQL("CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id"
                        + " AS raw_contact_id, r.contact_id AS contact_id, d.mimetype AS mimetype,"
                        + " d.is_primary AS is_primary, d.is_super_primary AS is_super_primary,"
                        + dataNames + " r.account_name AS account_name,"
                        + " r.account_type AS account_type, r.sourceid AS sourceid,"
                        + " c.display_name AS display_name, c.starred AS starred,"
                        + " c.times_contacted AS times_contacted, c.contact_presence AS"
                        + " contact_presence, c.photo_id AS photo_id, c.lookup AS lookup"
                        + " FROM data d JOIN raw_contacts r ON d.raw_contact_id=r._id"
                        + " JOIN view_contacts c ON c._id=r.contact_id");
                db.execSQL("CREATE VIEW mimetypes AS SELECT MIN(_id) AS _id, mimetype FROM data"
                        + " GROUP BY mimetype");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * The table or view a URI reads, the filter its path adds and that filter's argument.
     */
    private static String[] target(Uri uri) {
        List<String> path = uri.getPathSegments();
        switch (sMatcher.match(uri)) {
            case CONTACTS:
                return new String[] { "view_contacts", null, null };
            case CONTACTS_ID:
                return new String[] { "view_contacts", "_id=?", path.get(1) };
            case CONTACTS_DATA:
                return new String[] { "view_data", "contact_id=?", path.get(1) };
            case CONTACTS_PHOTO:
                return new String[] { "view_data", "contact_id=? AND _id=photo_id", path.get(1) };
            case CONTACTS_LOOKUP:
                // For contacts/lookup/key/id, only the key is matched here and the trailing id is
                // ignored; the platform also uses that id to find the contact.
                return new String[] { "view_contacts", "lookup=?", path.get(2) };
            case RAW_CONTACTS:
                return new String[] { "raw_contacts", null, null };
            case RAW_CONTACTS_ID:
                return new String[] { "raw_contacts", "_id=?", path.get(1) };
            case DATA:
                return new String[] { "view_data", null, null };
            case DATA_ID:
                return new String[] { "view_data", "_id=?", path.get(1) };
            case PHONE_LOOKUP:
                // Phone lookup here is an exact string match on the stored number. The platform
                // compares numbers loosely and ignores formatting, so here a lookup must give the
                // number exactly as it was inserted.
                return new String[] { PHONE_LOOKUP_TABLE, "number=?", path.get(1) };
            case MIMETYPES:
                return new String[] { "mimetypes", null, null };
            case SETTINGS:
                return new String[] { "settings", null, null };
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String[] withArg(String arg, String[] selectionArgs) {
        if (arg == null) {
            return selectionArgs;
        }
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        args[0] = arg;
        for (int i = 0; i < n; i++) {
            args[i + 1] = selectionArgs[i];
        }
        return args;
    }

    /**
     * A sub-select of the _id of the target's rows that the selection keeps.
     */
    private static String ids(String[] t, String selection) {
        String where = t[1];
        if (!TextUtils.isEmpty(selection)) {
            where = (where == null ? "" : where + " AND ") + "(" + selection + ")";
        }
        return "SELECT _id FROM " + t[0] + (where == null ? "" : " WHERE " + where);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String[] t = target(uri);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(t[0]);
        if (t[1] != null) {
            qb.appendWhere(t[1]);
        }
        // The builder wraps the selection in parentheses, so a caller's ") group by (" tail works.
        Cursor c = qb.query(mHelper.getReadableDatabase(), projection, selection,
                withArg(t[2], selectionArgs), null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), NOTIFY_URIS[0]);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        long id;
        switch (sMatcher.match(uri)) {
            case RAW_CONTACTS:
                id = db.insert("raw_contacts", null, values);
                break;
            case DATA:
                // A name given whole is split like the platform does, so editors find its parts.
                String name = values.getAsString(StructuredName.DISPLAY_NAME);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(values.getAsString(Data.MIMETYPE))
                        && !TextUtils.isEmpty(name)
                        && !values.containsKey(StructuredName.GIVEN_NAME)
                        && !values.containsKey(StructuredName.FAMILY_NAME)) {
                    values = new ContentValues(values);
                    name = name.trim();
                    // Only the last space splits the name: Ann Beth Cole gives given name Ann Beth
                    // and family name Cole. The platform's name splitter would also set Beth as
                    // the middle name and recognise prefixes and suffixes.
                    int space = name.lastIndexOf(' ');
                    values.put(StructuredName.GIVEN_NAME,
                            space < 0 ? name : name.substring(0, space).trim());
                    if (space >= 0) {
                        values.put(StructuredName.FAMILY_NAME, name.substring(space + 1));
                    }
                }
                id = db.insert("data", null, values);
                break;
            case SETTINGS:
                id = db.insert("settings", null, values);
                break;
            default:
                throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        if (id < 0) {
            return null;
        }
        changed(db);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        int count;
        switch (sMatcher.match(uri)) {
            case RAW_CONTACTS:
            case RAW_CONTACTS_ID:
            case DATA:
            case DATA_ID:
                String[] t = target(uri);
                String table = "raw_contacts".equals(t[0]) ? "raw_contacts" : "data";
                count = db.update(table, values, "_id IN (" + ids(t, selection) + ")",
                        withArg(t[2], selectionArgs));
                break;
            case AGGREGATION_EXCEPTIONS:
                // Only KEEP_TOGETHER changes the aggregation: raw contact 2's contact joins 1's.
                count = 0;
                Integer type = values.getAsInteger(AggregationExceptions.TYPE);
                // Every other exception type, KEEP_SEPARATE included, is ignored here and counts 0
                // rows. The platform would split a contact whose raw contacts are to be kept
                // apart.
                if (type != null && type == AggregationExceptions.TYPE_KEEP_TOGETHER) {
                    ContentValues join = new ContentValues();
                    join.put(RawContacts.CONTACT_ID, DatabaseUtils.longForQuery(db,
                            "SELECT contact_id FROM raw_contacts WHERE _id=?", new String[] {
                                values.getAsString(AggregationExceptions.RAW_CONTACT_ID1)
                            }));
                    count = db.update("raw_contacts", join,
                            "contact_id=(SELECT contact_id FROM raw_contacts WHERE _id=?)",
                            new String[] {
                                values.getAsString(AggregationExceptions.RAW_CONTACT_ID2)
                            });
                }
                break;
            // Contacts URIs cannot be updated here. The platform accepts updates of contact
            // columns such as starred through contacts and contacts/#.
            default:
                throw new IllegalArgumentException("Cannot update " + uri);
        }
        if (count > 0) {
            changed(db);
        }
        return count;
    }

    /**
     * Deleting contacts deletes their raw contacts, and deleting raw contacts deletes their data.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String[] t = target(uri);
        String[] args = withArg(t[2], selectionArgs);
        int count;
        switch (sMatcher.match(uri)) {
            case CONTACTS:
            case CONTACTS_ID:
            case CONTACTS_LOOKUP:
                count = db.delete("raw_contacts", "contact_id IN (" + ids(t, selection) + ")",
                        args);
                break;
            case RAW_CONTACTS:
            case RAW_CONTACTS_ID:
                count = db.delete("raw_contacts", "_id IN (" + ids(t, selection) + ")", args);
                break;
            case DATA:
            case DATA_ID:
                count = db.delete("data", "_id IN (" + ids(t, selection) + ")", args);
                break;
            default:
                throw new IllegalArgumentException("Cannot delete " + uri);
        }
        if (count > 0) {
            changed(db);
        }
        return count;
    }

    /**
     * One transaction for the whole batch, announced once at its end.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
            changed(db);
        }
    }

    private void changed(SQLiteDatabase db) {
        if (!db.inTransaction()) {
            ContentResolver resolver = getContext().getContentResolver();
            for (Uri uri : NOTIFY_URIS) {
                resolver.notifyChange(uri, null, false);
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (sMatcher.match(uri)) {
            case CONTACTS:
                return Contacts.CONTENT_TYPE;
            case CONTACTS_ID:
            case CONTACTS_LOOKUP:
                return Contacts.CONTENT_ITEM_TYPE;
            case RAW_CONTACTS:
                return RawContacts.CONTENT_TYPE;
            case RAW_CONTACTS_ID:
                return RawContacts.CONTENT_ITEM_TYPE;
            case CONTACTS_DATA:
            case DATA:
                return Data.CONTENT_TYPE;
            // data/#, phone_lookup and the other unlisted URIs get null here. The platform returns
            // a type for them; for a data row it returns that row's mimetype.
            default:
                return null;
        }
    }
}
