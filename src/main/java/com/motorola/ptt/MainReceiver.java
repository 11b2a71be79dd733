/*
 * Routes broadcasts by action string to the matching piece of app work: opening the private-call
 * screen, joining a talkgroup through the bound main service, checking the subscriber after SIM
 * changes, reloading tone tuning and EQ data, recomputing the storage path on media events, and
 * turning on customer logging. Any other action is wrapped in an intent for MainService, but that
 * intent is sent only for boot completed on a trial model.
 */
package com.motorola.ptt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.DeviceProfile;

public class MainReceiver extends BroadcastReceiver {
	private static final String TAG = "MainReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {		
		String action = intent.getAction();
		// A broadcast with no action cannot be routed, so it is dropped before any string
		// comparison.
		if (action == null) {
			return;
		}
		
		if ("com.motorola.ptt.ACTION_LAUNCH_INCALLSCREEN".equals(action)) {
			Intent i = new Intent(context, com.motorola.ptt.PrivateCallActivity.class);
			// NEW_TASK is required because a receiver context has no activity task of its own; the
			// other flags keep the call screen out of recents and suppress the transition
			// animation.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
					| Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			i.putExtra("address", intent.getStringExtra("address"));
			i.putExtra("name", intent.getStringExtra(("name")));
			context.startActivity(i);
		} else if ("com.motorola.ptt.JOIN_TALKGROUP".equals(action)) {
			// If the extra, the number, the app instance or the service binder is missing, the
			// join is skipped silently, so a request that arrives before the service is bound is
			// lost.
			if (intent.hasExtra("address")) {
				String number = intent.getStringExtra("address");
				if (number != null) {
					MainApp app = MainApp.getInstance();
					if (app != null) {
						MainService.MainServiceBinder binder = app.getMainServiceBinder();
						if (binder != null) {
							binder.joinGroup(number);								
						}
					}
				}	
			}
		} else if (action.equals("android.intent.action.SIM_STATE_CHANGED")) {
			// Subscriber validation runs only when the SIM's ss extra reports IMSI or LOADED;
			// other SIM states are ignored.
			if (intent.getStringExtra("ss").equals("IMSI")
					|| intent.getStringExtra("ss").equals("LOADED")) {
				AccountHelper.validateSubscriberId(MainApp.getInstance());
			}
		} else if ("com.motorola.ptt.ACTION_REFRESH_TUNING_VALUES".equals(action)) {
			PttTonePlayer.loadToneTuningData();
			PttTonePlayer.loadEQValues();
		} else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)
				|| action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)
				|| action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
				|| action.equals(Intent.ACTION_MEDIA_EJECT)
				|| action.equals(Intent.ACTION_MEDIA_REMOVED)) {
			// Every mount, unmount, eject or removal event leads to the same recomputation of the
			// storage path.
			DeviceProfile.setStoragePath();
		} else if ("com.motorola.ptt.ACTION_ENABLE_CUSTOMER_LOGGING".equals(action)) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			if (pref != null) {
				SharedPreferences.Editor edit = pref.edit();
				// The flag is stored in default preferences before OLog is switched on in this
				// process.
				edit.putBoolean("preference_olog_customer_logging_enabled", true);
				edit.commit();
			}
			
			OLog.i(TAG, "Customer logging enabled");
			OLog.enableCustomerLogging();
		} else {
			Intent mainServiceIntent = new Intent(context, MainService.class);
			mainServiceIntent.setAction(action);

			boolean startService = false;
			// Only boot completed sets startService, so every other unmatched action builds the
			// intent without sending it.
			if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
				startService = true;
			}

			if (startService && DeviceProfile.isTrialModel()) {
				context.startService(mainServiceIntent);
			}
		}
	}
}
