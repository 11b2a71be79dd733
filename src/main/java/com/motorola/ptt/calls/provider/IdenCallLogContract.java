package com.motorola.ptt.calls.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.motorola.ptt.CallerInfoAsyncQuery;
import com.motorola.ptt.frameworks.logger.OLog;

/**
 * Shared contract for the iden call log provider: authority, column names, URIs and type codes
 * used by the provider and by the helpers below.
 */
public final class IdenCallLogContract {

	private static final String TAG = "IdenCallLogContract";

	public static final String AUTHORITY = "com.idencall.database";

	public static final Uri AUTHORITY_URI = Uri
			.parse("content://" + AUTHORITY);

	public interface IdenCallsColumns {

		/**
		 * Unique identifier
		 */
		static final String _ID = "_id";

		/**
		 * The number that the call came from
		 */
		static final String NUMBER = "number";

		/**
		 * The date/time of the call were the call started
		 */
		static final String DATE = "date";

		/**
		 * The duration of the call
		 */
		String DURATION = "duration";

		/**
		 * The call type (incoming, outgoing or missed)
		 */
		static final String TYPE = "type";

		/**
		 * Whether the call was seen by the user yet or not
		 */
		static final String NEW = "new";

		/**
		 * The cached name of the caller
		 */
		static final String CACHED_NAME = "name";

		/**
		 * The cached number type of the caller
		 */
		static final String CACHED_NUMBER_TYPE = "numbertype";

		/**
		 * Label associated with the numbertype
		 */
		static final String CACHED_NUMBER_LABEL = "numberlabel";

		/**
		 * Subtype of the dispatch call
		 */
		String SUBTYPE = "subtype";

		/**
		 * Auxiliary data that carries additional information for dispatch the
		 * call
		 */
		String AUX_DATA = "auxdata";

	}

	/**
	 * IdenCall helper functions
	 */
	public static class IdenCalls {

		/** Helper function to add a call */
		public static Uri addCall(CallerInfoAsyncQuery.CallerInfo ci, Context context, String number,
				int presentation, int callType, long start, int duration) {

			// A PTX entry was just added for this call, so skip it once
			if (sPtxReceived) {
				// The skip happens only once: the flag is cleared here, so a second addCall after
				// the same PTX entry is stored normally. Callers get null, as if no row had been
				// inserted.
				sPtxReceived = false;
				return null;

			}

			Uri result = null;
			ContentResolver resolver = context.getContentResolver();
			ContentValues values = new ContentValues();
			values.put(IdenCallsColumns.NUMBER, number);
			values.put(IdenCallsColumns.TYPE, Integer.valueOf(callType));
			values.put(IdenCallsColumns.DATE, Long.valueOf(start));
			values.put(IdenCallsColumns.DURATION, Long.valueOf(duration));
			// New rows always start as not yet seen (1).
			values.put(IdenCallsColumns.NEW, Integer.valueOf(1));
			// With no caller info, the cached name, number type and label columns are left out and
			// stay null.
			if (ci != null) {
				values.put(IdenCallsColumns.CACHED_NAME, ci.name);
				values.put(IdenCallsColumns.CACHED_NUMBER_TYPE,
						ci.numberType);
				values.put(IdenCallsColumns.CACHED_NUMBER_LABEL,
						ci.numberLabel);
			}
			// The provider returns null when the row could not be inserted.
			result = resolver.insert(CONTENT_URI, values);

			OLog.v(TAG, "addCall, inserting with number = " + number + " type = " //$NON-NLS-1$ //$NON-NLS-2$
					+ (ci != null ? String.valueOf(ci.numberType) : "null")
					+ " into database with result = " + result); //$NON-NLS-1$

			// The trim runs after every insert, so the table holds at most 500 rows once this call
			// returns.
			removeExpiredEntries(context);
			return result;
		}

		public static Uri addPTXCall(CallerInfoAsyncQuery.CallerInfo ci,
				Context context, String sender, int presentation,
				int callType, long start, int duration, int subType,
				String auxdata) {

			// The flag is set before the sender check, so even a call that throws below still
			// makes the next addCall be skipped.
			sPtxReceived = true;

			// A null or empty sender is rejected, so every PTX row has a number.
			if (TextUtils.isEmpty(sender)) {
				throw new IllegalArgumentException("addPTXCall(): invalid input parameter"); //$NON-NLS-1$
			}

			Uri result = null;
			ContentResolver resolver = context.getContentResolver();
			ContentValues values = new ContentValues();
			values.put(IdenCallsColumns.NUMBER, sender);
			values.put(IdenCallsColumns.DATE, Long.valueOf(start));
			values.put(IdenCallsColumns.DURATION, Long.valueOf(duration));
			values.put(IdenCallsColumns.TYPE, Integer.valueOf(callType));
			if (ci != null) {
				values.put(IdenCallsColumns.CACHED_NAME, ci.name);
				values.put(IdenCallsColumns.CACHED_NUMBER_TYPE,
						ci.numberType);
				values.put(IdenCallsColumns.CACHED_NUMBER_LABEL,
						ci.numberLabel);
			}
			values.put(IdenCallsColumns.NEW, Integer.valueOf(1));
			// Unlike addCall, this writes subtype and auxdata. Rows from addCall get the column
			// default for subtype.
			values.put(IdenCallsColumns.SUBTYPE, subType);
			values.put(IdenCallsColumns.AUX_DATA, auxdata);
			result = resolver.insert(CONTENT_URI, values);

			OLog.v(TAG, "addPTXCall, with number = " + sender + " into database with result = " + result); //$NON-NLS-1$ //$NON-NLS-2$
			// Keep only the 500 most recent entries in the database
			removeExpiredEntries(context);

			return result;
		}

		/**
		 * Removes the expired entries. Allow just a maximum of 500 entries in
		 * the database; the oldest ones beyond that get removed
		 */
		private static void removeExpiredEntries(Context context) {
			ContentResolver resolver = context.getContentResolver();

			// Select the ones that we want to remove and then delete them in calls.
			final String sortCriteria = "date DESC";
			// In SQLite, LIMIT -1 means no limit, so the subquery returns every row after the 500
			// newest by date. For example, with 520 rows the 20 oldest are deleted; with 500 or
			// fewer, nothing is deleted.
			final String limit = " LIMIT -1 OFFSET " //$NON-NLS-1$
					+ 500;
			// The table name here is written out and must stay equal to
			// IdenCallLogDatabaseHelper.Tables.CALLS.
			String where = IdenCallsColumns._ID
					+ " IN (SELECT _id FROM calls" + " ORDER BY " + sortCriteria + limit + ")";

			// This goes through the provider's whole-table delete, which notifies observers even
			// when count is 0.
			final int count = resolver.delete(CONTENT_URI, where, null);
			if (count > 0) {
				OLog.v(TAG, "removeExpiredEntries, the number of removed expired entries was = " + count); //$NON-NLS-1$
			}
		}

		public static final Uri CONTENT_URI = Uri.withAppendedPath(
				AUTHORITY_URI, "iden_calls");

		/**
		 * The number to match is appended as one more path segment after "filter".
		 */
		public static final Uri CONTENT_FILTER_URI = Uri.withAppendedPath(
				AUTHORITY_URI, "iden_calls/filter");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/iden_calls";

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/iden_calls";

		/**
		 * This is the same ordering that removeExpiredEntries uses to decide which rows are
		 * oldest.
		 */
		public static final String DEFAULT_SORT_ORDER = "date DESC";

		/**
		 * These values are stored in the TYPE column.
		 */
		public static final int INCOMING_TYPE = 0x01;
		public static final int OUTGOING_TYPE = 0x02;
		public static final int MISSED_TYPE = 0x03;
		/* Dispatch call base type, to start with 1000 */
		public static final int IDEN_DISPATCH_BASE = 1000;
		/**
		 * The dedup trigger in IdenCallLogDatabaseHelper matches these three values against the
		 * numbertype column.
		 */
		public static final int IDEN_DISPATCH_PRIVATE = 1001;
		public static final int IDEN_DISPATCH_ALERT = 1002;
		public static final int IDEN_DISPATCH_TALKGROUP = 1003;

		/* PTX sub type, begin with 2000 */
		public static final int SUBTYPE_PTX_ATTACHMENT_BASE = 2000;
		public static final int SUBTYPE_PTX_MYINFO = 2001;
		public static final int SUBTYPE_PTX_CONTACT = 2002;
		public static final int SUBTYPE_PTX_CALENGAR = 2003;
		public static final int SUBTYPE_PTX_PTV = 2004;
		public static final int SUBTYPE_PTX_IPVCARD = 2005;
		public static final int SUBTYPE_PTX_LINK = 2006;
		public static final int SUBTYPE_PTX_LOCATION = 2007;
		public static final int SUBTYPE_PTX_AUDIO = 2008;

		// PTX calls
		public static final int IDEN_DISPATCH_PTX = 1004;

	}

	/**
	 * This flag is static, so it is shared by every caller in the process.
	 */
	private static boolean sPtxReceived = false;
}
