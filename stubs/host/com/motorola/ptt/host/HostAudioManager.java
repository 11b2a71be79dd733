package com.motorola.ptt.host;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * Stand-in for the device's audio service as AudioManager asks it (Robolectric's own shadow answers the
 * rest): setParameters takes "key=value" pairs with or without the closing ';', as the platform does.
 */
@Implements(AudioManager.class)
public class HostAudioManager extends ShadowAudioManager {

    @Implementation
    @Override
    protected void setParameters(String keyValuePairs) {
        super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
    }
}
