/*
 * Tracks the device position from the GPS and network providers and picks a fresh fix to report.
 * startGetMyLocation registers one listener per provider with the system LocationManager, and
 * stopGetMyLocation removes them. Each listener stores its latest fix in the tracker and
 * broadcasts a PTX_LOCATION_READY intent for the first fix after a start.
 * getValidLastKnownLocation and getValidUpdatedLocation return a fix under one minute old,
 * preferring GPS. sendMyLocation accepts fixes up to thirty minutes old and hands the chosen one
 * to PTXApp. The manager, listeners and registration flag are static, so they are shared by all
 * instances.
 */
package com.motorola.ptt.ptx.app;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.motorola.ptt.frameworks.logger.OLog;

public class LocationTracker {
    public static final String TAG = "LocationTracker";
    /**
     * Only gates the log line written when sendMyLocation finds no fix at all.
     */
    public static final boolean DBG = true;
    // how this location be sent
    public static final int SEND_LOCATION_AUTO = 0;
    /**
     * Values for mLastLocationSentType; autoSend stores SEND_LOCATION_AUTO, and
     * SEND_LOCATION_MANUAL is set only through setLastLocationSentType.
     */
    public static final int SEND_LOCATION_MANUAL = 1;

    private Context mContext;
    /**
     * Static, so each constructor call overwrites it and every instance uses the manager obtained
     * from the most recently constructed tracker's context.
     */
    private static LocationManager mLocationManager = null;

    private static MyGPSLocationListener myGPSLocationListener = null;
    private static MyNetworkLocationListener myNetworkLocationListener = null;
    /**
     * Static and shared by all instances; it is set only after both update requests return, and
     * cleared by stopGetMyLocation even if a removal threw.
     */
    private static boolean isRegistered = false;
    /**
     * Replaced by MyGPSLocationListener on every non-null update; stopGetMyLocation does not clear
     * it, so getValidUpdatedLocation can still return it after listening stops.
     */
    private Location myGPSLocation = null;
    private Location myNetworkLocation = null;

    // indicate which way is used to get my loc info last time
    private int mLastLocationSentType = SEND_LOCATION_AUTO;

    /**
     * Cleared by startGetMyLocation and set by whichever listener gets the first fix, so at most
     * one readiness broadcast goes out per start.
     */
    private boolean isMyLocationReady = false;

    public LocationTracker(Context context) {
        mContext = context;
        mLocationManager = (LocationManager) mContext
                .getSystemService(Context.LOCATION_SERVICE);
    }

    public int getLastLocationSentType() {
        return mLastLocationSentType;
    }

    public void setLastLocationSentType(int type) {
        mLastLocationSentType = type;
    }

    public void startGetMyLocation() {
        // Cleared even when listeners are already registered, so the next fix from the existing
        // listeners broadcasts readiness again.
        isMyLocationReady = false;
        if (isRegistered) {
            OLog.v(TAG, "MyLocationListener is register before ,return");
        } else {
            myGPSLocationListener = new MyGPSLocationListener();
            myNetworkLocationListener = new MyNetworkLocationListener();
            // A minimum interval of 1000 ms and a minimum distance of 0 m request updates about
            // once a second whether or not the device moves.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0,
                    myGPSLocationListener);
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000L, 0,
                    myNetworkLocationListener);
            isRegistered = true;
        }
    }

    public void stopGetMyLocation() {
        if (isRegistered) {
            try {
                // Each removal has its own try, so a failure for the network listener still lets
                // the GPS listener be removed; a listener field is nulled only when its removal
                // did not throw.
                mLocationManager.removeUpdates(myNetworkLocationListener);
                myNetworkLocationListener = null;
            } catch (java.lang.IllegalArgumentException e) {
                OLog.e(TAG, "exception when unregister myNetworkLocationListener");
            }

            try {
                mLocationManager.removeUpdates(myGPSLocationListener);
                myGPSLocationListener = null;
            } catch (java.lang.IllegalArgumentException e) {
                OLog.e(TAG, "exception when unregister myGPSLocationListener");
            }

            isRegistered = false;
        } else {
            OLog.e(TAG, "location listener not been registered");
        }
    }

    /*
     * Time window for receive updated location by GPS or Network.
     */
    private static final long GET_LOCATION_UPDATE_TIME_WINDOW = 1000 * 60;

    /**
     * Asks the system for the last known GPS fix and, if absent or a minute old or more, the last
     * known network fix. Example: GPS 90 s old and network 20 s old returns the network fix; both
     * older than a minute returns null.
     */
    public Location getValidLastKnownLocation() {
        Location myLocation = null;
        Location gpsHistory = null;
        gpsHistory = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (gpsHistory != null
                && ((System.currentTimeMillis() - gpsHistory.getTime())) < GET_LOCATION_UPDATE_TIME_WINDOW) {
            myLocation = gpsHistory;
        } else {
            gpsHistory = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            if (gpsHistory != null) {

                if (((System.currentTimeMillis() - gpsHistory.getTime())) < GET_LOCATION_UPDATE_TIME_WINDOW) {

                    myLocation = gpsHistory;
                }

            }

        }

        return myLocation;

    }

    /**
     * Applies the one-minute rule to the fixes the listeners delivered rather than to the system's
     * cached fixes, checking GPS first and then network.
     */
    public Location getValidUpdatedLocation() {
        Location myLocation = null;

        if (myGPSLocation != null
                && (System.currentTimeMillis() - myGPSLocation.getTime()) < GET_LOCATION_UPDATE_TIME_WINDOW) {
            myLocation = myGPSLocation;
        } else if (myNetworkLocation != null
                && (System.currentTimeMillis() - myNetworkLocation.getTime()) < GET_LOCATION_UPDATE_TIME_WINDOW) {
            myLocation = myNetworkLocation;
        }

        return myLocation;
    }

    public void autoSend() {
        mLastLocationSentType = SEND_LOCATION_AUTO;
        sendMyLocation();
    }

    /**
     * Fix order: listener GPS fix under 30 minutes old, else the system's last known GPS fix under
     * 30 minutes old. If no last known GPS fix exists at all, the listener network fix is taken
     * with no age check. Last comes the system's last known network fix, also unchecked. Example:
     * listener GPS 40 min old and last known GPS 35 min old leave myLocation null, so the network
     * fix is sent whatever its age.
     */
    public void sendMyLocation() {

        Location myLocation = null;

        String locationToShare = "current_loc";

        if (locationToShare != null && locationToShare.equals("current_loc")) {

            // MAKE SURE THE LOC INFO IS FRESH; LESS THAN 30 MINS
            if (myGPSLocation != null
                    && (System.currentTimeMillis() - myGPSLocation.getTime()) < 1000 * 60 * 30) {

                myLocation = myGPSLocation;

            } else {

                Location gpsHistory = mLocationManager
                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);

                if (gpsHistory != null) {
                    if (((System.currentTimeMillis() - gpsHistory.getTime())) < (1000 * 60 * 30)) {
                        myLocation = gpsHistory;
                    }
                } else {

                    myLocation = myNetworkLocation;
                }
            }

            // Reached when every earlier choice was stale or missing.
            if (myLocation == null) {
                myLocation = mLocationManager
                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (DBG && myLocation == null) {
                    log("myLocation == null from gps fix & wifi network");
                }
            }

            if (myLocation != null) {

                PTXLocation myCurrentloc = new PTXLocation(myLocation);
                // The chosen fix is wrapped in a PTXLocation and sent through the application
                // singleton.
                PTXApp.getInstance().sendPtxReqForLocate(myCurrentloc);
            } else {
                log("myLocation is null");
            }

        } else {
            float lat = 0;
            float lon = 0;
            PTXLocation loc = new PTXLocation(lat, lon);
            PTXApp.getInstance().sendPtxReqForLocate(loc);

        }

    }

    /**
     * Inner class, so its writes go to the fields of the tracker that created it.
     */
    protected class MyGPSLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location loc) {
            if (loc != null) {
                myGPSLocation = loc;

                // The flag is shared with the network listener, so whichever provider reports
                // first sends the single broadcast.
                if (!isMyLocationReady) {

                    isMyLocationReady = true;
                    // PTLocationActivity registers a receiver for this action while it waits for a
                    // fix.
                    Intent intent = new Intent("motorola.intent.action.PTX_LOCATION_READY");
                    mContext.sendBroadcast(intent);
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

    }

    /**
     * Mirrors the GPS listener but stores into myNetworkLocation.
     */
    protected class MyNetworkLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location loc) {
            if (loc != null) {
                myNetworkLocation = loc;

                if (!isMyLocationReady) {
                    isMyLocationReady = true;
                    Intent intent = new Intent("motorola.intent.action.PTX_LOCATION_READY");
                    mContext.sendBroadcast(intent);
                }
            }

        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

    }

    /**
     * Debug-level log under this class's TAG.
     */
    public void log(String msg) {
        OLog.d(TAG, msg);
    }
}
