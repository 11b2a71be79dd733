/*
 * Shares the user's current location over PTX. onResume checks that the GPS or network provider is
 * enabled, offering location settings through dialog 1 if neither is. loadContent puts a fresh
 * last known fix in the PTX_DATA extra, or else starts the shared LocationTracker, shows spinner
 * dialog 2, schedules a ten-second timeout and registers a receiver for PTX_LOCATION_READY. The
 * wait ends on the broadcast, the timeout or a cancel of the spinner, and each path unregisters
 * the receiver and stops the tracker. The first two set isLocationReady and call startPushToSend,
 * so the next loadContent uses the tracker's updated fix.
 */
package com.motorola.ptt.ptx.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.motorola.ptt.R;

public class PTLocationActivity extends PTXEntry {
    private static final String TAG = "PTContactActivity";

    /**
     * 10 * 1000 = 10000 ms before MSG_REQUEST_LOCATION_TIMEOUT fires.
     */
    private static final int WAIT_LOCATION_DURATION = 10 * 1000; // 10 secs

    /**
     * Re-fetched from the application context on every onResume.
     */
    public static LocationManager mLocationManager = null;

    /**
     * False makes loadContent try the system's last known fix; true makes it read the fix the
     * tracker's listeners delivered.
     */
    private boolean isLocationReady = false;

    private static final int MSG_REQUEST_LOCATION_TIMEOUT = 100;
    /**
     * Created in finishCreate; loadContent, the spinner's cancel listener and the receiver all use
     * it, so finishCreate must run before them.
     */
    public myHandler mHandler;

    @Override
    public void finishCreate() {
        mHandler = new myHandler();
        startTargetSelector();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs from the base class take precedence; ids 1 and 2 are built here only when super
        // returns null.
        Dialog dialog = super.onCreateDialog(id);

        if (dialog == null) {

            switch (id) {

                // OK opens the system location-source settings; returning from there runs onResume
                // again, which re-checks the providers. Cancelling finishes the activity.
                case 1: // guide to location settings
                    dialog = new AlertDialog.Builder(this).setIcon(
                            android.R.drawable.ic_dialog_alert).setTitle(
                            R.string.guide_location_setting_alert_dialog_title).setMessage(
                            R.string.guide_location_setting_alert_dialog_msg).setPositiveButton(
                            R.string.ok_label, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent locationSettingIntent = new Intent(
                                            android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(locationSettingIntent);
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }

                    }).create();
                    break;

                case 2: // waiting for my location
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(getString(R.string.waiting_for_location_dialog_msg));
                    progressDialog.setCancelable(true);

                    // cancelling stops waiting for a location and closes this activity
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // The pending timeout is removed so it cannot run after the activity
                            // has finished.
                            mHandler.removeMessages(MSG_REQUEST_LOCATION_TIMEOUT);
                            getApplicationContext().unregisterReceiver(mReceiver);
                            PTXApp.getInstance().mLocationTracker.stopGetMyLocation();
                            finish();
                        }

                    });
                    dialog = progressDialog;
                    break;

                default:
                    break;

            }
        }

        return dialog;
    }

    /**
     * Returns false only when it starts waiting for a fix. In the ready branch it returns true
     * even when no fresh updated fix exists, in which case no PTX_DATA extra is added.
     */
    @Override
    public boolean loadContent(Intent intent) {
        boolean success = true;

        if (isLocationReady == false) {

            LocationTracker lt = PTXApp.getInstance().mLocationTracker;
            // try a recent last known location first

            log("check last know location firstly");
            // A GPS fix under a minute old wins over a network fix; null means neither is fresh.
            Location myLocation = lt.getValidLastKnownLocation();
            if (myLocation != null) {

                // IT IS READY; AVALABLE...
                isLocationReady = true;
                intent.putExtra("motorola.intent.extra.PTX_DATA", PTXLocation.toVLocateByte(new PTXLocation(
                        myLocation)));

            } else {

                // WAITING FOR A LOCATION UPDATE..
                log("request get location update");
                // The spinner, the listeners, the timeout and the receiver are all set up here,
                // and each ending path tears them down.
                showDialog(2);
                lt.startGetMyLocation();
                mHandler.sendEmptyMessageDelayed(MSG_REQUEST_LOCATION_TIMEOUT,
                        WAIT_LOCATION_DURATION);

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("motorola.intent.action.PTX_LOCATION_READY");
                // Registered on the application context, so every unregister call must also use
                // the application context.
                getApplicationContext().registerReceiver(mReceiver, intentFilter);

                success = false;

            }

        } else {

            String locationToShare = "current_loc";
            if (locationToShare != null && locationToShare.equals("current_loc")) {

                Location myLocation = PTXApp.getInstance().mLocationTracker
                        .getValidUpdatedLocation();
                if (myLocation != null) {

                    intent.putExtra("motorola.intent.extra.PTX_DATA", PTXLocation
                            .toVLocateByte(new PTXLocation(myLocation)));
                }
            }

        }

        return success;
    }

    /**
     * Runs on every resume, including the return from the settings screen; either provider being
     * enabled is enough to continue.
     */
    @Override
    public void onResume() {
        super.onResume();
        String locationToShare = "current_loc";

        if (locationToShare != null && locationToShare.equals("current_loc")) {
            mLocationManager = (LocationManager) getApplicationContext().getSystemService(
                    Context.LOCATION_SERVICE);
            // exceptional case; the loc is off; gotta enable something
            boolean locProviderEnabled = true;
            if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locProviderEnabled = true;
            } else {
                locProviderEnabled = false;
            }
            if (locProviderEnabled) {
                startPushToSend();

            } else {
                showDialog(1);
            }

        } else {
            isLocationReady = true;
            startPushToSend();
        }
    }

    /**
     * Runs on the thread that constructed it in finishCreate.
     */
    public final class myHandler extends Handler {
        public myHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            LocationTracker lt = PTXApp.getInstance().mLocationTracker;

            switch (msg.what) {

                case MSG_REQUEST_LOCATION_TIMEOUT:

                    // timed out waiting for a location update
                    getApplicationContext().unregisterReceiver(mReceiver);
                    lt.stopGetMyLocation();
                    removeDialog(2);
                    // use an updated location if one arrived meanwhile
                    if (lt.getValidUpdatedLocation() != null) {
                        isLocationReady = true;
                        startPushToSend();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.current_location_unavailable,
                                Toast.LENGTH_LONG).show();
                        finish();
                    }
                    break;

                default:
                    finish();
                    break;

            }
        }
    }

    /**
     * Receives the tracker's readiness broadcast while loadContent is waiting; any other action is
     * ignored.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("motorola.intent.action.PTX_LOCATION_READY".equals(action)) {
                log("ptx location data ready");

                // Set before startPushToSend so the following loadContent takes the
                // updated-location branch instead of waiting again.
                isLocationReady = true;

                // The timeout is cancelled first so the handler cannot unregister the receiver a
                // second time or finish the activity.
                mHandler.removeMessages(MSG_REQUEST_LOCATION_TIMEOUT);
                removeDialog(2);
                PTXApp.getInstance().mLocationTracker.stopGetMyLocation();
                getApplicationContext().unregisterReceiver(mReceiver);

                startPushToSend();

            }

        }

    };
}
