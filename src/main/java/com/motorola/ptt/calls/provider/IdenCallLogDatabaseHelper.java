package com.motorola.ptt.calls.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.motorola.ptt.frameworks.logger.OLog;

/**
 * Opens iden_call_log.db. A single instance is kept through getInstance.
 */
public class IdenCallLogDatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = "IdenCallLogDatabaseHelper";

	public static final String DATABASE_NAME = "iden_call_log.db";

	//Database Version
	private static final int DATABASE_VERSION = 103;
		
	private static IdenCallLogDatabaseHelper sSingleton = null;

	/**
	 * Subtype is NOT NULL DEFAULT 0, so rows inserted without a subtype, such as those from
	 * addCall, read back as 0.
	 */
	private static final String CREATE_CALLS_TABLE  = "CREATE TABLE " //$NON-NLS-1$
		+ Tables.CALLS
		+ " (" //$NON-NLS-1$
		+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," //$NON-NLS-1$
		+ "number TEXT," //$NON-NLS-1$
	    + "date INTEGER," //$NON-NLS-1$
		+ "duration INTEGER," //$NON-NLS-1$
		+ "type INTEGER," //$NON-NLS-1$
		+ "new INTEGER," //$NON-NLS-1$
		+ "name TEXT," //$NON-NLS-1$
		+ "numbertype INTEGER," //$NON-NLS-1$
		+ "numberlabel TEXT," //$NON-NLS-1$
		+ "subtype INTEGER NOT NULL DEFAULT 0," //$NON-NLS-1$
		+ "auxdata TEXT" //$NON-NLS-1"
		+ ");"; //$NON-NLS-1$

	IdenCallLogDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		OLog.v(TAG, "onCreate"); //$NON-NLS-1$

		createTable(db);
	}

	/**
	 * Dropping the trigger first lets this run again without failing. After each insert that has a
	 * number, other rows with the same number and a dispatch private, alert or talkgroup
	 * numbertype are deleted, so only the new row remains for that number.
	 */
	private void createCallsTriggers(SQLiteDatabase db) {
		//Delete any exist trigger to create a new one.
		db.execSQL("DROP TRIGGER IF EXISTS dispatchcall_deduplicate;");

		//Create trigger to delete old entries of dispatch calls from the number of new entry insert
		db.execSQL(" CREATE TRIGGER IF NOT EXISTS dispatchcall_deduplicate " //$NON-NLS-1
			+ "AFTER INSERT ON calls WHEN new.number is not null " 
			+ " BEGIN " 
			+ "  DELETE from calls " 
			+ "  WHERE numbertype in (" + IdenCallLogContract.IdenCalls.IDEN_DISPATCH_PRIVATE 
			                     + "," + IdenCallLogContract.IdenCalls.IDEN_DISPATCH_ALERT 
			                     + "," + IdenCallLogContract.IdenCalls.IDEN_DISPATCH_TALKGROUP + ")" //$NON-NLS-1
			+ "    AND calls.number = new.number "  //$NON-NLS-1
 		    + "    AND calls._id != new._id ; "
 		    + "END ");
	}
	
	private void createTable(SQLiteDatabase db) {
		
		db.execSQL(CREATE_CALLS_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The steps are chained: each one bumps oldVersion, so a database at 101 passes through
		// both steps to reach 103.
		if (oldVersion == 101) {
			OLog.i(TAG, "onUpdgrade"); //$NON-NLS-1$
			//create calls deduplicate triggers for old DB version 101
			createCallsTriggers(db);
			//next version of 101 is 102
			oldVersion += 1;
		}

		if (oldVersion == 102) {
			OLog.i(TAG, "onUpgrade, create ptx column with subtype and auxdata"); //$NON-NLS-1$
			// for db version 102, add PTX column
			db.execSQL("ALTER TABLE calls ADD COLUMN subtype INTEGER NOT NULL DEFAULT 0"); //$NON-NLS-1$
			db.execSQL("ALTER TABLE calls ADD COLUMN auxdata"); //$NON-NLS-1$
			//next version of 102 is 103
			oldVersion += 1;
		}

		// Any starting version other than 101 or 102 is left unchanged, and it throws unless it
		// already equals newVersion.
		if (oldVersion != newVersion) {
			throw new IllegalStateException("error upgrading the database to version " + newVersion); //$NON-NLS-1$
		}
	}

	

	public interface Tables {

		/**
		 * The database table that stores the list of iden calls
		 */
		static final String CALLS = "calls";
	}

	/**
	 * The helper is created once per process. Later calls return the first instance and ignore the
	 * context passed in.
	 */
	public static IdenCallLogDatabaseHelper getInstance(Context context) {

		if (sSingleton == null) {
			sSingleton = new IdenCallLogDatabaseHelper(context);
		}

		return sSingleton;
	}

}
