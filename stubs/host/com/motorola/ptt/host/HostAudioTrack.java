package com.motorola.ptt.host;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the device's audio output as AudioTrack asks it (Robolectric's own shadow answers the
 * rest): the output's native sample rate, which Robolectric leaves at 0, is a voice device's 8 kHz.
 */
@Implements(AudioTrack.class)
public class HostAudioTrack extends ShadowAudioTrack {

    @Implementation
    protected static int native_get_output_sample_rate(int streamType) {
        return 8000;
    }
}
