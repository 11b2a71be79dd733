package com.motorola.ptt;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.motorola.ptt.frameworks.audio.MDTAudioSystem;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Manages audio mode changes.
 */
public class AudioModeManager {
    private static final String ACTION_RINGER_MODE_CHANGED = "android.media.RINGER_MODE_CHANGED";
    private static final String ACTION_SPEAKER_KEY_PRESSED = "com.motorola.internal.intent.action.SPEAKER_KEY_PRESSED";
    private static final String MOTOROLA_PROPERTY_SPEAKER_HIGH_AUDIO = "speaker_high_audio";
    private static final String MOTOROLA_SETTINGS_CLASS_NAME = "com.motorola.android.provider.MotorolaSettings";
    
    /**
     * 1 means the speaker is on (see isSpeakerOn) and 0 means it is off. The value is passed
     * unchanged to setAudioEnv and stored in preferences_speaker_on.
     */
    private int mAudioMode;
    private int mUMTSCallState = TelephonyManager.CALL_STATE_IDLE;
    private Context mContext;
    /**
     * When false, the next ringer-mode broadcast is skipped once. This keeps a speaker state
     * restored from preferences from being overridden immediately.
     */
    private boolean speaker_sync = true;
    private BroadcastReceiver mAudioReceiver = new BroadcastReceiver(){
        public void onReceive(Context context, Intent intent){
           if(intent.getAction().equals(ACTION_SPEAKER_KEY_PRESSED)){
                    toggleSpeaker_key(intent);
           }else if(intent.getAction().equals(ACTION_RINGER_MODE_CHANGED)){
                    updateSpeakerIconStatus(intent);
           }         
        }
    };
    
    private ArrayList<ModeChangeListener> mListeners = new ArrayList<ModeChangeListener>();

    public AudioModeManager(Context context) {
        mContext = context;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_RINGER_MODE_CHANGED);
        filter.addAction(ACTION_SPEAKER_KEY_PRESSED);
        mContext.registerReceiver(mAudioReceiver, filter);

        // Read the speaker setting from the Motorola settings provider
        Object audioState;
        try {
            // Looked up by reflection, so the class need not exist at build time. Any failure,
            // such as a missing class or method or an invoke error, falls back to the stored
            // preference in the catch.
            Class<?> mMotoSettingsClass = Class.forName(MOTOROLA_SETTINGS_CLASS_NAME);
            Method mMotoSettingsGetint = mMotoSettingsClass.getMethod("getInt",
                    ContentResolver.class, String.class, int.class);

            // Since this is a static function, we can simply create an object
            // and call the method
            audioState = mMotoSettingsGetint.invoke(mMotoSettingsClass
                    .newInstance(), mContext.getContentResolver(),
                    MOTOROLA_PROPERTY_SPEAKER_HIGH_AUDIO, -1);
            // Values other than 0, 1 and -1 leave mAudioMode at its default of 0.
            switch ((Integer) audioState) {
                case 0:
                    mAudioMode = 0;
                    break;
                case 1:
                    mAudioMode = 1;
                    break;
                case -1: // handle migration from older platform without
                    // 'speaker_high_audio'
                    SharedPreferences settings = PreferenceManager
                            .getDefaultSharedPreferences(mContext);
                    switch (settings.getInt(
                            "preferences_speaker_on",
                            -1)) {
                        // No stored preference defaults to the speaker on and keeps ringer
                        // syncing. A stored 0 or 1 is honoured, and the next ringer broadcast is
                        // skipped.
                        case -1:
                            mAudioMode = 1;
                            break;
                        case 0:
                            speaker_sync = false;
                            mAudioMode = 0;
                            break;
                        case 1:
                            speaker_sync = false;
                            mAudioMode = 1;
                            break;
                    }
                    break;
            }
        }
        catch (Exception e) {
            // handle migration from older platform without
            // 'speaker_high_audio'
            SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(mContext);
            switch (settings.getInt(
                    "preferences_speaker_on",
                    -1)) {
                case -1:
                    mAudioMode = 1;
                    break;
                case 0:
                    speaker_sync = false;
                    mAudioMode = 0;
                    break;
                case 1:
                    speaker_sync = false;
                    mAudioMode = 1;
                    break;
            }
        }
    }
   
    
    /**
     * Switches between headset, earpiece, or speaker mode.
     */
    private void setAudioEnv(int mode) {
        MDTAudioSystem mMDTAudioSystem = MDTAudioSystem.getInstance();
        mMDTAudioSystem.setAudioEnv(mode);
    }

    /**
     * Returns true if the speaker is on.
     */
    public boolean isSpeakerOn() {
        return 1 == mAudioMode;
    }

    /**
     * Switches from speaker to earpiece and vice versa. This also sends out a
     * notification that will change the appearance of the speaker button.
     */
    public void toggleSpeaker_key(Intent intent) {
        // don't change speaker volume during mobile calls
        if (mUMTSCallState != TelephonyManager.CALL_STATE_OFFHOOK) {
            if (mAudioMode == 1) {
                mAudioMode = 0;
            } else {
                mAudioMode = 1;
            }
            if (intent.getAction().equals(ACTION_SPEAKER_KEY_PRESSED)) {
                int hiLoAudioState = (mAudioMode == 1) ? 1 : 0;
                // when triggered from the volume key, take the state from the intent
                if (intent.getBooleanExtra("isFromUpdateVolume", false)) {
                    hiLoAudioState = intent.getIntExtra("hiLoAudioState", hiLoAudioState);
                    // A volume-key intent sets the mode from its extra instead of flipping it. Any
                    // value other than 1 becomes 0, and a missing extra keeps the toggled value.
                    mAudioMode = (hiLoAudioState == 1) ? 1 : 0;
                }
            }
            setAudioEnv(mAudioMode);
            SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = settings.edit();
            // This stored value is what the constructor falls back to on the next start.
            editor.putInt("preferences_speaker_on", mAudioMode);
            editor.commit();
            // Broadcast the new speaker state
            Intent i = new Intent("com.motorola.internal.intent.action.SPEAKER_STATUS_CHANGED");
            i.putExtra("com.motorola.internal.intent.extra.SPEAKER_STATE",mAudioMode);
            mContext.sendBroadcast(i);
            // The lock is held while listeners run. A listener that registers or unregisters
            // inside onAudioModeChange changes the list mid-iteration and throws
            // ConcurrentModificationException.
            synchronized (mListeners) {
                for (ModeChangeListener listener : mListeners) {
                    listener.onAudioModeChange();
                }
            }
        }
    }
    
    /**
     * Does not change the mode itself. The speaker-key broadcast is picked up by this manager's
     * own receiver, which calls toggleSpeaker_key.
     */
    public void toggleSpeaker_icon() {
        // don't change speaker volume during mobile calls
        if (mUMTSCallState != TelephonyManager.CALL_STATE_OFFHOOK) {
            Intent i = new Intent(ACTION_SPEAKER_KEY_PRESSED);
            mContext.sendBroadcast(i);
        }
    }
    
    /**
     * Set speaker environment 
     */
    public void setSpeaker() {
         setAudioEnv(mAudioMode);
    }
    
    /**
     * This method want to keep speaker status in sync with Speaker Icon 
     */
    public void updateSpeakerIconStatus(Intent intent) {
	// Silent or vibrate turns the speaker off, and a normal ringer turns it on. Each change goes
	// through the broadcast, so the flip happens later, not within this call.
	if (speaker_sync) {
            AudioManager am;
            am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            int rMode = am.getRingerMode();
            if ((rMode == am.RINGER_MODE_SILENT) || (rMode == am.RINGER_MODE_VIBRATE)) {
                if (isSpeakerOn()) {
                    //turn off speaker
                    toggleSpeaker_icon();
                }
            } else {
                if (!isSpeakerOn()) {
                    //turn on speaker
                    toggleSpeaker_icon();
                }
            }
        } else {
            // Exactly one ringer broadcast is skipped after a preference-restored start; syncing
            // then resumes.
            speaker_sync = true;
        }
    }

    /**
     * Adds a listener that will be notified if the audio mode changes.
     */
    public void registerListener(AudioModeManager.ModeChangeListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
        // The new listener is called at once, so it sees the current mode without waiting for a
        // change.
        listener.onAudioModeChange();
    }

    /**
     * Removes a listener.
     */
    public void unregisterListener(
            AudioModeManager.ModeChangeListener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * Updates the current SIM call state.
     */
    public void updateUMTSCallState(int state) {
        // While the state is OFFHOOK, both toggle methods do nothing.
        mUMTSCallState = state;
    }

    /**
     * Gets the current SIM call state.
     */
    public int getUMTSCallState() {
        return mUMTSCallState;
    }

    public interface ModeChangeListener {
        /**
         * Called when the audio mode changes.
         */
        public void onAudioModeChange();
    }
}
