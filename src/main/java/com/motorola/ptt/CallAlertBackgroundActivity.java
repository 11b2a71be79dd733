/*
 * An empty activity that can show over the lock screen. start launches it in a new task, and stop
 * finishes the instance recorded in mSelf, if there is one.
 */
package com.motorola.ptt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

public class CallAlertBackgroundActivity extends Activity {

	private static CallAlertBackgroundActivity mSelf = null;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		mSelf = this;

		// Show this window over the lock screen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The reference is cleared only if it still points here, so destroying an older instance
		// does not drop a newer one.
		if (mSelf == this) {
			mSelf = null;
		}
	}

	/**
	* Starts the activity in a new task.
	*/
	public static void start(Context context) {
	    Intent intent = new Intent();
			intent.setClass(context, CallAlertBackgroundActivity.class);
			// NEW_TASK is required because context may not be an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
	}
	
	public static void stop() {
		if (mSelf != null) {
			mSelf.finish();
		}
	}
}
