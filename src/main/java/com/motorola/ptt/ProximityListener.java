/*
 * Shares one proximity-sensor registration among many callers and passes readings on to registered
 * ProximitySensorListener callbacks. The ref count, its lock, the listener list and sActive are
 * static, so all instances share them. The first startProximitySensor registers that instance's
 * sensor listener and headset-plug receiver and records the instance in sActive. The stop that
 * brings the count to zero unregisters through sActive. Each sensor reading becomes a close/far
 * flag that is reported or held back depending on headset and speaker state, and headset-plug
 * broadcasts also trigger reports.
 */
package com.motorola.ptt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.motorola.ptt.frameworks.logger.OLog;

import java.util.ArrayList;

public class ProximityListener implements SensorEventListener {
    private static final String LOG_TAG = "ProximityListener";

    /**
     * Debug logging switch; while false, the OLog.d calls below do not run.
     */
    private boolean                DBG                = false;

    private SensorManager        mSensorManager;
    private Sensor                mProximitySensor;
    /**
     * Number of outstanding starts across all instances. It is guarded by sRefLock, and
     * stopProximitySensor clamps it so it never stays below zero.
     */
    private static Integer        mRef        = 0;
    private static final Object  sRefLock    = new Object();
    /** The instance whose receiver and sensor listener are registered. */
    private static ProximityListener sActive;

    private Context                mContext;
    /**
     * Updated only by this instance's receiver, so it is current only for the instance recorded in
     * sActive.
     */
    private boolean                mIsHeadsetPlugin = false;

    /**
     * Last close/far reading, reported again when a headset is unplugged.
     */
    private boolean                mProximityState = false;

    /**
     * Static, so a listener added through one instance is notified by whichever instance holds the
     * registration.
     */
    private static ArrayList<ProximitySensorListener> sListeners = new ArrayList<ProximitySensorListener>();

    public interface ProximitySensorListener {
        public void onFaceplant(boolean isClose);
    }

    public ProximityListener(Context context) {
        mContext = context;
        mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    /**
     * The listener is added even when the sensor is already running, and only the 0-to-1 step
     * registers anything. For example, two starts followed by one stop leave the count at 1 and
     * the sensor on.
     */
    public void startProximitySensor(ProximitySensorListener listener) {
        synchronized (sListeners) {
            sListeners.add(listener);
        }

        synchronized (sRefLock) {
            if (mRef == 0) {
                if (DBG) {
                    OLog.d(LOG_TAG, "startProximitySensor, register sensor event");
                }
                // Register for headset plug broadcasts
                IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
                mContext.registerReceiver(mReceiver, intentFilter);
                mSensorManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
                sActive = this;
            }
            mRef++;
        }
    }

    /**
     * Decrements the count before removing the listener. At zero or below, it unregisters the
     * active instance, or this one if none was recorded, and resets the count to 0 so extra stops
     * cannot leave it negative.
     */
    public void stopProximitySensor(ProximitySensorListener listener) {
        synchronized (sRefLock) {
            mRef--;
            if (mRef <= 0) {
                if (DBG) {
                    OLog.d(LOG_TAG, "stopProximitySensor, unregister sensor event");
                }
                (sActive != null ? sActive : this).forceStopProximitySensor();
                sActive = null;
                mRef = 0;
            }
        }
        synchronized (sListeners) {
            sListeners.remove(listener);
        }
    }

    /** This method should be invoked when you don't want to consider mRef */
    public void forceStopProximitySensor() {
        // Unregisters this instance whatever the count is and leaves mRef and sActive unchanged.
        // While mRef stays above zero, later starts will therefore not register again.
        mSensorManager.unregisterListener(this);
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, and that case is ignored here.
            mContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            // The receiver is registered only while the sensor is started.
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (DBG) {
            OLog.d(LOG_TAG, "onAccuracyChanged");
        }
    }

    public void onSensorChanged(SensorEvent event) {
        if (DBG) {
            OLog.d(LOG_TAG, "onSensorChanged, maxValue="
                    + mProximitySensor.getMaximumRange() + " value=" + event.values[0]);
        }

        boolean IsSpeakerOn = isSpeakerOn();

        // A reading below the sensor's maximum range counts as close.
        mProximityState = event.values[0] < mProximitySensor.getMaximumRange();
        // && binds tighter than ||, so a reading is reported when neither headset nor speaker is
        // in use, or when the speaker is on and the reading is far. For example, speaker on and
        // close reports nothing, speaker on and far reports false, and a plugged headset with the
        // speaker off reports nothing.
        if (!mIsHeadsetPlugin && !IsSpeakerOn || (!mProximityState && IsSpeakerOn)) {
            onFaceplant(mProximityState);
        }
    }

    /**
     * Callbacks run on the calling thread while sListeners is locked.
     */
    private void onFaceplant(boolean state) {
        synchronized (sListeners) {
            for (ProximitySensorListener listener : sListeners) {
                listener.onFaceplant(state);
            }
        }
    }

    BroadcastReceiver          mReceiver          = new BroadcastReceiver() {
                                                      @Override
                                                      public void onReceive(Context context,
                                                                            Intent intent) {
                                                          if (DBG) {
                                                              OLog.d(LOG_TAG, "onReceive, intent = "
                                                                              + intent);
                                                          }
                                                          String action = intent.getAction();
                                                          if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                                                              // The plug broadcast's "state" extra is 0 when
                                                              // unplugged and nonzero when plugged; a missing
                                                              // extra counts as unplugged.
                                                              int state = intent.getIntExtra("state", 0);
                                                              mIsHeadsetPlugin = state == 0? false: true;
                                                              if (mIsHeadsetPlugin) {
                                                                  // headset plugged in: report not close
                                                                  onFaceplant(false);
                                                              } else {
                                                                  // headset removed: report the last
                                                                  // proximity state
                                                                  onFaceplant(mProximityState);
                                                              }
                                                          }
                                                      }
                                                  };

    /**
     * Reads the speaker state from the application's audio mode manager on each sensor reading.
     */
    private boolean isSpeakerOn() {
        return MainApp.getInstance().mAudioModeManager.isSpeakerOn();
    }

}
