/*
 * Exposes the calls table of the iden call log database through a content provider with three URI
 * shapes: the whole collection, a single row by numeric id, and a filter by phone number. A static
 * UriMatcher turns each incoming URI into one of three codes, and query, update, delete and
 * getType switch on that code. Every call shares the one database helper opened in onCreate. Each
 * write notifies observers of the collection URI, and each query cursor watches that same URI, so
 * a change to any row refreshes every open cursor.
 */
package com.motorola.ptt.calls.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.motorola.ptt.frameworks.logger.OLog;

import java.util.HashMap;

public class IdenCallLogProvider extends ContentProvider {

	private static final String TAG = "IdenCallLogProvider";

	protected IdenCallLogDatabaseHelper mDbHelper;

	/**
	 * Chooses the last argument of PHONE_NUMBERS_EQUAL in filter queries; while false the SQL gets
	 * 0, the lenient comparison.
	 */
	private boolean mUseStrictPhoneNumberComparation = false;

	private static final int IDEN_CALLS = 1;

	private static final int IDEN_CALLS_ID = 2;

	private static final int IDEN_CALLS_FILTER = 3;

	private static final UriMatcher sURIMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	/**
	 * Requested column names pass through this map, which lists exactly the eleven contract
	 * columns, each mapped to itself.
	 */
	private static final HashMap<String, String> sIdenCallsProjectionMap;

	// Content provider contract
	static {
		sURIMatcher.addURI(IdenCallLogContract.AUTHORITY, "iden_calls",
				IDEN_CALLS);
		sURIMatcher.addURI(IdenCallLogContract.AUTHORITY, "iden_calls/#",
				IDEN_CALLS_ID);
		sURIMatcher.addURI(IdenCallLogContract.AUTHORITY, "iden_calls/filter/*",
				IDEN_CALLS_FILTER);

		/**
		 * Projection map for the calls table
		 */
		sIdenCallsProjectionMap = new HashMap<String, String>();
		sIdenCallsProjectionMap.put(IdenCallLogContract.IdenCallsColumns._ID,
				IdenCallLogContract.IdenCallsColumns._ID);

		sIdenCallsProjectionMap.put(IdenCallLogContract.IdenCallsColumns.NUMBER,
				IdenCallLogContract.IdenCallsColumns.NUMBER);

		sIdenCallsProjectionMap.put(IdenCallLogContract.IdenCallsColumns.DATE,
				IdenCallLogContract.IdenCallsColumns.DATE);

		sIdenCallsProjectionMap.put(IdenCallLogContract.IdenCallsColumns.DURATION,
				IdenCallLogContract.IdenCallsColumns.DURATION);

		sIdenCallsProjectionMap.put(IdenCallLogContract.IdenCallsColumns.TYPE,
				IdenCallLogContract.IdenCallsColumns.TYPE);

		sIdenCallsProjectionMap.put(IdenCallLogContract.IdenCallsColumns.NEW,
				IdenCallLogContract.IdenCallsColumns.NEW);

		sIdenCallsProjectionMap.put(IdenCallLogContract.IdenCallsColumns.CACHED_NAME,

		IdenCallLogContract.IdenCallsColumns.CACHED_NAME);

		sIdenCallsProjectionMap.put(IdenCallLogContract.IdenCallsColumns.CACHED_NUMBER_TYPE,
				IdenCallLogContract.IdenCallsColumns.CACHED_NUMBER_TYPE);

		sIdenCallsProjectionMap.put(IdenCallLogContract.IdenCallsColumns.CACHED_NUMBER_LABEL,
				IdenCallLogContract.IdenCallsColumns.CACHED_NUMBER_LABEL);

		sIdenCallsProjectionMap.put(IdenCallLogContract.IdenCallsColumns.SUBTYPE,
				IdenCallLogContract.IdenCallsColumns.SUBTYPE);

		sIdenCallsProjectionMap.put(IdenCallLogContract.IdenCallsColumns.AUX_DATA,
				IdenCallLogContract.IdenCallsColumns.AUX_DATA);
	}

	@Override
    public String getType(Uri uri) {
		int count = sURIMatcher.match(uri);

		switch (count) {
		case IDEN_CALLS:
			return IdenCallLogContract.IdenCalls.CONTENT_TYPE;
		case IDEN_CALLS_ID:
			return IdenCallLogContract.IdenCalls.CONTENT_ITEM_TYPE;
		case IDEN_CALLS_FILTER:
			// A filter can match many rows, so it reports the directory type rather than the item
			// type.
			return IdenCallLogContract.IdenCalls.CONTENT_TYPE;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	@Override
    public Uri insert(Uri uri, ContentValues initialValues) {
		// The URI is not matched here, so every insert goes into the calls table whatever path was
		// used.
		Uri result = null;
		final SQLiteDatabase db = this.mDbHelper.getWritableDatabase();
		final long rowId = db.insert(IdenCallLogDatabaseHelper.Tables.CALLS, null,
				initialValues);

		// SQLiteDatabase.insert returns -1 on failure, so then nothing is notified and null is
		// returned; with the collection URI and new row 7 the result is iden_calls/7.
		if (rowId > 0) {
			this.notifyChange();
			result = ContentUris.withAppendedId(uri, rowId);
		}

		return result;
	}

	@Override
    public boolean onCreate() {
		final Context context = this.getContext();

		this.mDbHelper = this.getDatabaseHelper(context);
		// Opening the writable database here makes the helper create or upgrade the schema before
		// the first request arrives.
		final SQLiteDatabase db = this.mDbHelper.getWritableDatabase();
		final boolean result = db != null;

		if (result == false) {
			OLog.e(TAG, "onCreate, could not open the database");
		}

		return result;
	}

	/**
	 * Protected so a subclass can supply a different helper.
	 */
	protected IdenCallLogDatabaseHelper getDatabaseHelper(Context context) {
		return IdenCallLogDatabaseHelper.getInstance(context);
	}

	protected void notifyChange() {
		// Always the collection URI with syncToNetwork false, matching the URI that query
		// registers its cursors on.
		this.getContext().getContentResolver()
				.notifyChange(IdenCallLogContract.IdenCalls.CONTENT_URI, null, false);
	}

	@Override
    public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (sURIMatcher.match(uri)) {
		case IDEN_CALLS:
			qb.setTables(IdenCallLogDatabaseHelper.Tables.CALLS);
			qb.setProjectionMap(sIdenCallsProjectionMap);
			break;

		case IDEN_CALLS_ID:
			qb.setTables(IdenCallLogDatabaseHelper.Tables.CALLS);
			qb.setProjectionMap(sIdenCallsProjectionMap);
			qb.appendWhere(IdenCallLogDatabaseHelper.Tables.CALLS + "._id" + "=");
			// For iden_calls/42 the segments are iden_calls and 42, giving calls._id=42; the #
			// pattern lets only digits reach this point.
			qb.appendWhere(uri.getPathSegments().get(1));
			break;

		case IDEN_CALLS_FILTER:
			qb.setTables(IdenCallLogDatabaseHelper.Tables.CALLS);
			qb.setProjectionMap(sIdenCallsProjectionMap);

			// For iden_calls/filter/555 the third segment is 555, so the clause becomes
			// PHONE_NUMBERS_EQUAL(number, '555', 0) with the number escaped as a string literal.
			String filterPhoneNumber = uri.getPathSegments().get(2);
			qb.appendWhere("PHONE_NUMBERS_EQUAL"); //$NON-NLS-1$
			qb.appendWhere("("); //$NON-NLS-1$
			qb.appendWhere(IdenCallLogContract.IdenCallsColumns.NUMBER); //$NON-NLS-1$
			qb.appendWhere(", "); //$NON-NLS-1$
			qb.appendWhereEscapeString(filterPhoneNumber);
			qb.appendWhere(mUseStrictPhoneNumberComparation ? ", 1)" : ", 0)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			break;

		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}

		SQLiteDatabase db = this.mDbHelper.getReadableDatabase();
		Cursor ret = qb.query(db, projection, selection, selectionArgs, null,
				null, sortOrder, null);
		if (ret != null) {
			// Ties the cursor to the collection URI, so any notifyChange from insert, update or
			// delete reaches it.
			ret.setNotificationUri(this.getContext().getContentResolver(),
					IdenCallLogContract.IdenCalls.CONTENT_URI);
		}

		return ret;
	}

	@Override
    public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count = 0;
		SQLiteDatabase db = this.mDbHelper.getWritableDatabase();
		String where = null;
		int matchedUriId = sURIMatcher.match(uri);

		switch (matchedUriId) {
		case IDEN_CALLS:
			where = selection;

			break;

		case IDEN_CALLS_ID:
			long idenCallsId = ContentUris.parseId(uri);
			where = IdenCallLogContract.IdenCallsColumns._ID + "=" + idenCallsId;
			break;

		default:
			throw new UnsupportedOperationException(
					"Cannot update URL: " + uri);
		}

		count = db.update(IdenCallLogDatabaseHelper.Tables.CALLS, values, where,
				selectionArgs);

		// Notifies even when no row was changed.
		this.notifyChange();
		return count;
	}

	@Override
    public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = this.mDbHelper.getWritableDatabase();

		int match = sURIMatcher.match(uri);
		switch (match) {
		// Only the collection URI may be deleted from, using the caller's where clause as is; the
		// contract's removeExpiredEntries deletes through this path with a subquery that keeps the
		// 500 newest rows.
		case IDEN_CALLS:
			final int count = db.delete(
					IdenCallLogDatabaseHelper.Tables.CALLS, where, whereArgs);
			this.notifyChange();
			return count;

		default:
			throw new UnsupportedOperationException(
					"Cannot delete that URL: " + uri);
		}
	}
}
