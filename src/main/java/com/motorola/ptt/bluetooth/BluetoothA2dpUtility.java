package com.motorola.ptt.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import java.util.Collections;
import java.util.List;

/**
 * Whether a Bluetooth A2DP (stereo headset) device is connected.
 */
public class BluetoothA2dpUtility {

    private static final List<String> ACTIONS =
            Collections.singletonList(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);

    /** The broadcast actions that report a change of the A2DP connection. */
    public static List<String> getActions() {
        return ACTIONS;
    }

    /** False on a device without Bluetooth. */
    public static boolean isBluetoothA2dpConnected() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.getProfileConnectionState(BluetoothProfile.A2DP)
                == BluetoothProfile.STATE_CONNECTED;
    }

    /** Reads the new state from one of the {@link #getActions()} broadcasts. */
    public static boolean isBluetoothA2dpConnected(Intent intent) {
        return intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
                BluetoothProfile.STATE_DISCONNECTED) == BluetoothProfile.STATE_CONNECTED;
    }
}
