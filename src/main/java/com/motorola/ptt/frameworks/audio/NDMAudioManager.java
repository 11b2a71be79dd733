/*
 * Singleton that runs push-to-talk audio on Android. It moves through a dispatch state machine
 * (idle 3, hangtime 0, listen 1, talk 2) that creates, enables and releases an audio queue and
 * recorder, takes and drops audio focus, and sets the voice-call volume. startTone picks a tone,
 * vibration or both from the ringer settings. While a tone plays, a request for listen or talk is
 * held in mPendingDispatchMode and replayed from onToneComplete. updateSpeaker recomputes
 * speakerphone state after most changes, using the headset and A2DP flags that a broadcast
 * receiver keeps current.
 */
package com.motorola.ptt.frameworks.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.motorola.ptt.AudioModeManager;
import com.motorola.ptt.MainApp;
import com.motorola.ptt.R;
import com.motorola.ptt.bluetooth.BluetoothA2dpUtility;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.DeviceProfile;

import java.util.Iterator;

/**
 * Also acts as the tone status callback: the owned TonePlayer reports completions here, and they
 * are forwarded to an optional outside listener. Instances are built only through getInstance.
 */
public class NDMAudioManager implements IAudioManager, MDTAudioSystem.OnToneStatusListener {

    private static final String TAG = NDMAudioManager.class.getSimpleName();

    /**
     * Vibe-mode codes returned by getVibeMode and switched on in startTone.
     */
    private static final int TONE_ONLY = 0;

    private static final int VIBE_ONLY = 1;

    private static final int VIBE_AND_TONE = 2;

    private static final int SILENCE = 3;

    private static final int VIBRATE_LENGTH = 600;

    /**
     * Milliseconds each VibratorThread sleeps after issuing its pattern, before the thread ends.
     */
    private static final int PAUSE_LENGTH = 1200;

    /**
     * Static default that the constructor replaces with the stored preference;
     * handleDispatchListen and handleDispatchTalk apply it to the voice-call stream.
     */
    private static int mCurrentVolumeLevel = 5;

    /**
     * Alternating off/on durations in milliseconds, starting after no delay. The long pattern
     * gives two 500 ms pulses separated by 2000 ms; the short one gives a single 500 ms pulse.
     * Both are played once, with repeat index -1.
     */
    private static final long[] mVibePatternLong = {
            0, 500, 2000, 500, 2000
    };

    private static final long[] mVibePatternShort = {
            0, 500, 2000
    };

    private Context mContext;

    private AudioManager mAudioManager;

    /**
     * Only 0 or 1 are accepted by setAudioEnv. A value of 1 turns the speaker on when no headset
     * or A2DP device is connected, and getActivePath reports path 1 for it.
     */
    private int mAudioEnvMode = 1;

    /**
     * Holds dispatch codes 3 idle, 0 hangtime, 1 listen and 2 talk, as the log tags in
     * setDispatchMode show. It is static so that getDispatchMode can read it without an instance.
     */
    private static int mDispatchMode;

    private boolean mIsTonePlaying;

    private boolean mIsPttStarted;

    /**
     * Tone id in progress, or -1 for none. onToneStatus compares against it so that it reacts only
     * to the completion of this tone.
     */
    private int mOngoingTone;

    /**
     * Either -1 or a deferred listen (1) or talk (2) request, saved while a tone plays.
     */
    private int mPendingDispatchMode = -1;

    private TonePlayer mTonePlayer;

    private AudioQueue mAudioQueue = null;

    private AudioRecorder mAudioRecorder = null;

    private ConfigurationUpdateClient.ResultListener mResultListener = null;

    private MDTAudioSystem.OnToneStatusListener mOnToneStatusListener = null;

    private boolean mIsHeadsetPlugged = false;

    private boolean mIsBTA2dpPlugged = false;

    private AudioEqCoeffsData mAudioEqData;

    VibratorThread mVibratorThread = null;

    Vibrator mVibrator = null;

    /**
     * Pattern read by the next VibratorThread; startTone sets it before each startVibrator call.
     */
    private long mCurrentVibePattern[] = mVibePatternShort;

    /**
     * Set on a transient focus loss while the cellular call is ringing, and consumed by the next
     * focus gain.
     */
    private boolean mPausedByRinging = false;

    private static NDMAudioManager sInstance = null;

    /**
     * True only when hangtime was entered from idle while the audio mode was not already
     * MODE_IN_COMMUNICATION. This lets isMicAvailable accept a communication mode that this class
     * set itself. It is cleared on idle.
     */
    private boolean talkAllowed = false;

    private final String KEY_PTT_VOLUME = "preference_ptt_volume";

    /**
     * Keeps the headset and A2DP flags current from broadcasts. For every registered action it
     * then reapplies the speaker state and reloads audio settings.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            OLog.v(TAG, "In on recieve, action = " + action);

            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                // A state extra of 1 means plugged; a missing extra defaults to 0, which counts as
                // unplugged.
                mIsHeadsetPlugged = (intent.getIntExtra("state", 0) == 1);
                OLog.v(TAG, "Headset " + (mIsHeadsetPlugged ? "Plugged!" : "Unplugged!"));
            } else if (BluetoothA2dpUtility.getActions().contains(action)) {
                mIsBTA2dpPlugged = BluetoothA2dpUtility.isBluetoothA2dpConnected(intent);
                OLog.v(TAG, "BTA2dp " + (mIsBTA2dpPlugged ? "Plugged!" : "Unplugged!"));
            }

            updateSpeaker();
            AudioSettings audioSettings = AudioSettings.getInstance(context);
            audioSettings.loadSettingsFromFile();
        }

    };

    /**
     * Only transient loss and gain change state; the other codes are just logged.
     */
    AudioManager.OnAudioFocusChangeListener mAudioFocusListener =
        new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_LOSS:
                        OLog.v(TAG, "Received AUDIOFOCUS_LOSS");
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        OLog.v(TAG, "Received AUDIOFOCUS_LOSS_TRANSIENT");
                        if (MainApp.getInstance().mAudioModeManager.getUMTSCallState() ==
                            TelephonyManager.CALL_STATE_RINGING) {
                            mPausedByRinging = true;
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        OLog.v(TAG, "Received AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN:
                        OLog.v(TAG, "received AUDIOFOCUS_GAIN");
                        // After a loss caused by ringing, the speaker icon is toggled twice, 50 ms
                        // apart, instead of calling updateSpeaker. An interrupted sleep is ignored
                        // and the flag is cleared.
                        if (mPausedByRinging) {
                            MainApp.getInstance().mAudioModeManager.toggleSpeaker_icon();
                            try {
                                Thread.sleep(50);
                            } catch (Exception ex) {}
                            MainApp.getInstance().mAudioModeManager.toggleSpeaker_icon();
                            mPausedByRinging = false;
                        } else {
                            updateSpeaker();
                        }
                        break;
                    default:
                        OLog.e(TAG, "Unknown audio focus change code");
                }
            }
        };

    /**
     * Starts in idle with env mode 1, makes itself the TonePlayer's status listener, and registers
     * the receiver for the headset action plus every A2DP action.
     */
    private NDMAudioManager(Context context) {
        mDispatchMode = 3;
        mAudioEnvMode = 1;
        mTonePlayer = new TonePlayer(context, this);

        OLog.v(TAG, "Start get system audiomananger...");
        mContext = context;
        mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        mTonePlayer.setOnToneStatusListener(this);
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        Iterator<String> iter = BluetoothA2dpUtility.getActions().iterator();
        while (iter.hasNext()) {
            intentFilter.addAction((String) iter.next());
        }
        mContext.registerReceiver(receiver, intentFilter);

        mIsTonePlaying = false;
        mIsPttStarted = false;
        mOngoingTone = -1;

        mPendingDispatchMode = -1;

        mAudioQueue = null;
        mAudioRecorder = null;

        mAudioEqData = new AudioEqCoeffsData(context);

        // A2DP state is read directly here. The headset flag stays false until the receiver
        // reports a plug.
        mIsBTA2dpPlugged = BluetoothA2dpUtility.isBluetoothA2dpConnected();

        //Load volume level
        int initVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) - 2;
        // The default is the voice-call maximum minus 2; for example, a maximum of 7 stores 5. It
        // is written only when the key is absent, so a saved level always wins.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        if (!settings.contains(KEY_PTT_VOLUME)) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(KEY_PTT_VOLUME, initVolume);
            editor.commit();
        }
        mCurrentVolumeLevel = settings.getInt(KEY_PTT_VOLUME, initVolume);

        // Also assigned by getInstance, so the field points to this object whichever path created
        // it.
        sInstance = this;
    }

    /**
     * Changes the speakerphone only when the new value differs from the current one, and never
     * while the cellular call is off-hook. It ends by reporting the active path to the EQ data.
     */
    private void updateSpeaker() {
        OLog.v(
                TAG,
                "Tone" + (mIsTonePlaying ? " is" : " Not") + " Playing, "
                        + (mDispatchMode != 3 ? " Is" : " Not") + " In Dispatch calling.");
        boolean bCurVoiceSpkStatus = mAudioManager.isSpeakerphoneOn();
        boolean bNewVoiceSpkStatus;

        AudioModeManager amm = MainApp.getInstance().mAudioModeManager;
        int umtsCallState = amm.getUMTSCallState();
        // A tone or a non-idle dispatch state takes the accessory-based route: headset gives off,
        // A2DP gives on, otherwise env mode decides. For example, tone 6 with env mode 0 and no
        // accessories still turns the speaker on.
        if (mIsTonePlaying || mDispatchMode != 3) {
            // Restore speaker during tone playing or ongoing PTT session
            if (mIsHeadsetPlugged) {
                bNewVoiceSpkStatus = false;
            } else if (mIsBTA2dpPlugged) {
                bNewVoiceSpkStatus = true;
            } else {
                bNewVoiceSpkStatus = mAudioEnvMode == 1;
                // Forcing loudspeaker on for tones 5 and 6
                if (mOngoingTone == 6
                        || mOngoingTone == 5) {
                    bNewVoiceSpkStatus = true;
                }
            }
            OLog.v(TAG, "Setting Speaker during tone playing or active omega call. "
                            + (bNewVoiceSpkStatus ? "On" : "Off"));
            if (bCurVoiceSpkStatus != bNewVoiceSpkStatus
                    && umtsCallState != TelephonyManager.CALL_STATE_OFFHOOK) {
                mAudioManager.setSpeakerphoneOn(bNewVoiceSpkStatus);
            }
        } else {
            // When idle and silent, the speaker is forced off only outside call and communication
            // modes; in those modes it is left untouched.
            if (mAudioManager.getMode() != AudioManager.MODE_IN_CALL
                    && mAudioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                bNewVoiceSpkStatus = false;
                OLog.v(TAG, "Setting Speaker when not in voice call " + (bNewVoiceSpkStatus ? "On" : "Off"));
                if (bCurVoiceSpkStatus != bNewVoiceSpkStatus
                        && umtsCallState != TelephonyManager.CALL_STATE_OFFHOOK) {
                    mAudioManager.setSpeakerphoneOn(bNewVoiceSpkStatus);
                }
            }
        }
        if (mAudioEqData != null) {
            mAudioEqData.updateActiveAudioAccessory(getActivePath());
        }
    }

    /**
     * Lazily builds the single instance from the application context on the first call.
     */
    public static NDMAudioManager getInstance() {
        if (sInstance == null) {
            sInstance = new NDMAudioManager(MainApp.getInstance().getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Returns -1 for codes outside 0 to 3. While a tone plays, listen and talk are deferred and 0
     * is returned at once, whereas idle and hangtime run immediately. A handler that refuses the
     * move from the current state only logs an error, so 0 is still returned.
     */
    public int setDispatchMode(int mode) {
        switch (mode) {
            case 3:
                OLog.v(TAG, "AM-DISPATCH-Idle-I-1");
                break;
            case 2:
                OLog.v(TAG, "AM-DISPATCH-Talk-I-1");
                break;
            case 1:
                OLog.v(TAG, "AM-DISPATCH-Listen-I-1");
                break;
            case 0:
                OLog.v(TAG, "AM-DISPATCH-HangTime-I-1");
                break;
            default:
                OLog.w(TAG, "Illegal value: setDispatchMode: " + mode);
                return -1;
        }

        // when playing tones/vibrator, cannot change stream to/from player
        if (mIsTonePlaying) {
            if (mode == 1 || mode == 2) {
                // requested to change stream audio type when the tones playing. Set it pending
                mPendingDispatchMode = mode;
                OLog.v(TAG, "setDispatchMode() pending, mode=" + mode);
                return 0;
            }
        }
        // Clearing the pending mode here also stops onToneComplete from replaying a stale request
        // once the deferred mode itself is applied.
        mPendingDispatchMode = -1;

        switch (mode) {
            case 3:
                handleDispatchIdle();
                break;
            case 2:
                handleDispatchTalk();
                break;
            case 1:
                handleDispatchListen();
                break;
            case 0:
                handleDispatchHangtime();
                break;
        }

        switch (mode) {
            case 3:
                OLog.v(TAG, "AM-DISPATCH-Idle-O-1");
                break;
            case 2:
                OLog.v(TAG, "AM-DISPATCH-Talk-O-1");
                break;
            case 1:
                OLog.v(TAG, "AM-DISPATCH-Listen-O-1");
                break;
            case 0:
                OLog.v(TAG, "AM-DISPATCH-HangTime-O-1");
                break;
        }

        return 0;
    }

    /**
     * Accepts only 0 or 1, storing the value and reapplying the speaker. Any other value returns
     * -1 and leaves the state unchanged.
     */
    public int setAudioEnv(int envMode) {
        OLog.v(TAG, "enter setAudioEnv() with envMode = " + envMode);
        int code = 0;
        switch (envMode) {
            case 0:
            case 1:
                mAudioEnvMode = envMode;
                updateSpeaker();
                break;
            default:
                code = -1;
                OLog.e(TAG, "Invalid envMode: " + envMode);
        }

        return code;
    }

    public int getAudioEnv() {
        return mAudioEnvMode;
    }

    public int setAudioQueue(AudioQueue audio_queue) {
        mAudioQueue = audio_queue;
        return 0;
    }

    public int setAudioRecorder(AudioRecorder audio_recorder) {
        mAudioRecorder = audio_recorder;
        return 0;
    }

    /**
     * Silent ringer maps to SILENCE. Vibrate mode, or normal mode that should vibrate, gives
     * VIBE_AND_TONE when ring volume is above 0 and VIBE_ONLY otherwise. For example, normal mode
     * with vibration and ring volume 0 gives VIBE_ONLY. Any other ringer value falls back to
     * TONE_ONLY.
     */
    public int getVibeMode() {
        int ret = 0;
        switch (mAudioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                ret = SILENCE;
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                ret = mAudioManager.getStreamVolume(AudioManager.STREAM_RING) > 0 ? VIBE_AND_TONE
                        : VIBE_ONLY;
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                if (mAudioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER)) {
                    ret = mAudioManager.getStreamVolume(AudioManager.STREAM_RING) > 0 ? VIBE_AND_TONE
                            : VIBE_ONLY;
                } else {
                    ret = TONE_ONLY;
                }
                break;
        }

        return ret;

    }

    /**
     * Returns playTone's result, or 0 when only vibration or nothing happens. For example,
     * VIBE_ONLY with tone 15 runs the long pattern and plays no tone. In SILENCE, tones 5, 6 and
     * 12 to 23 produce nothing.
     */
    public int startTone(int tone) {
        OLog.v(TAG, "startTone, tone = " + tone);

        int res = 0;
        switch (getVibeMode()) {
            case TONE_ONLY:
                res = playTone(tone);
                break;
            case VIBE_ONLY:
                // Tones 5 and 6 get the short pattern, tones 12 to 23 the long one; other tones are played.
                if (tone == 5
                        || tone == 6) {
                    mCurrentVibePattern = mVibePatternShort;
                    startVibrator();
                } else if (tone >= 12
                        && tone < 24) {
                    mCurrentVibePattern = mVibePatternLong;
                    startVibrator();
                } else
                    res = playTone(tone);
                break;
            case VIBE_AND_TONE:
                // Unlike VIBE_ONLY, every tone is also played here, vibrating or not.
                if (tone >= 12
                        && tone < 24) {
                    mCurrentVibePattern = mVibePatternLong;
                    startVibrator();
                } else if (tone == 5
                        || tone == 6) {
                    mCurrentVibePattern = mVibePatternShort;
                    startVibrator();
                }
                res = playTone(tone);
                break;
            case SILENCE:
                if ((tone >= 0 && tone < 5)
                        || (tone > 6 && tone <= 11)
                        || tone == 24
                        || tone == 25)
                    res = playTone(tone);
                break;
            default:
                OLog.e(TAG, "invalid vibe mode");
                break;
        }
        return res;
    }

    /**
     * Maps 0–11 to type 0, 12–24 to type 1 and 25 to type 2; any other id returns -1 before any
     * state changes.
     */
    public int playTone(int tone) {
        int toneType;
        if (tone >= 0 && tone <= 11) {
            toneType = 0;
        } else if (tone >= 12 && tone <= 24) {
            toneType = 1;
        } else if (tone >= 25 && tone <= 25) {
            toneType = 2;
        } else {
            OLog.e(TAG, "Unsupport tone playing! id = " + tone);
            return -1;
        }

        if (mTonePlayer == null) {
            OLog.e(TAG, "TonePlayer is null!");
            return -1;
        }

        OLog.v(TAG, "calling TonePlayer to play tone " + tone);
        // The flag must be set before updateSpeaker so that it takes the tone branch. Queue
        // playback is muted until onToneComplete.
        mIsTonePlaying = true;
        if (mAudioQueue != null) {
            mAudioQueue.enablePlaying(false);
        }

        // Set before updateSpeaker so that the forced-speaker check for tones 5 and 6 sees it.
        mOngoingTone = tone;
        updateSpeaker();
        mTonePlayer.play(mContext, tone, toneType);
        return 0;
    }

    /**
     * Each thread issues the current pattern once, with no repeat, then sleeps PAUSE_LENGTH and
     * exits.
     */
    private class VibratorThread extends Thread
    {
        public void run()
        {
            mVibrator.vibrate(mCurrentVibePattern, -1);
            SystemClock.sleep(PAUSE_LENGTH);
        }
    }

    /**
     * Only the first call looks up the Vibrator service, which stopVibrator and its callers then
     * rely on.
     */
    private void startVibrator()
    {
        if (mVibratorThread == null) {
            // This should only be done once
            mVibratorThread = new VibratorThread();
            mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
            mVibratorThread.start();
        }
        else
        {
            //start a new thread object, since a thread can only be started once.
            mVibratorThread = new VibratorThread();
            mVibratorThread.start();
        }
    }

    /**
     * Drops the thread reference without interrupting the thread, then cancels any vibration. The
     * callers check mVibrator for null first.
     */
    private void stopVibrator()
    {
        if (mVibratorThread != null)
        {
            mVibratorThread = null;
        }
        mVibrator.cancel();
    }

    /**
     * Runs onToneComplete directly, so the queue is re-enabled and any pending dispatch mode is
     * applied without waiting for a status callback. It returns -1 only when there is no player.
     */
    public int stopTone() {
        int tmp = -1;
        OLog.v(TAG, "stopTone()");
        if(mTonePlayer != null)
        {
            mTonePlayer.stop();
            if (mVibrator != null) {
                stopVibrator();
            }

            mOngoingTone = -1;
            onToneComplete();
            tmp = 0;
        }
        return tmp;

    }

    /**
     * A headset wins with path 2. A2DP or env mode 1 give path 1, and anything else gives 0; for
     * example, no accessories with env mode 0 returns 0.
     */
    public int getActivePath() {
        int path = 0;
        if (mIsHeadsetPlugged) {
            path = 2;
        } else if (mIsBTA2dpPlugged) {
            path = 1;
        } else if (mAudioEnvMode == 1) {
            path = 1;
        }
        OLog.v(TAG, "Active path = " + path);
        return path;
    }

    /**
     * From idle, this takes transient voice-call focus and sets up playback and a recorder in
     * message mode. From listen, it waits for jitter packets to drain; from hangtime or talk, it
     * does nothing extra. Every valid start then disables recording and playback. An unknown
     * current mode returns without moving.
     */
    private void handleDispatchHangtime() {
        boolean bUpdateSpk = false;

        switch (mDispatchMode) {
            case 0:
            case 2:
                break;
            case 3:
                OLog.v(TAG, "requestAudioFocus() called in HANGTIME!");
                mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_VOICE_CALL,
                                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                // Read before this method may switch the mode itself, so talkAllowed reflects only
                // a communication mode that was already set.
                if (mAudioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) talkAllowed = false;
                else talkAllowed = true;
                // Devices passing this manufacturer and model check switch to communication mode
                // with voip on instead of creating a queue here.
                if (DeviceProfile.getManufacturer().equalsIgnoreCase("samsung") &&
                    !DeviceProfile.getModel().equalsIgnoreCase("samsung-sgh-i727")) {
                    mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    mAudioManager.setParameters("voip=on");
                } else {
                    audioQueueCreate();
                }
                audioRecordCreate(true);
                bUpdateSpk = true;
                break;
            case 1:
                MDTAudioSystem is = MDTAudioSystem.getInstance();
                is.waitJitterPacketsOut();
                break;
            default:
                OLog.e(TAG, "Error DispatchMode: " + mDispatchMode);
                return;
        }

        if (mAudioRecorder != null) {
            mAudioRecorder.enableRecording(false);
        }
        if (mAudioQueue != null) {
            mAudioQueue.enablePlaying(false);
        }

        mDispatchMode = 0;
        OLog.v(TAG, "DispatchMode transit to DISPATCH_HANGTIME");

        if (bUpdateSpk) {
            updateSpeaker();
        }
    }

    /**
     * Moves only from hangtime, applying the stored volume and enabling playback. Any other state
     * is logged and left unchanged.
     */
    private void handleDispatchListen() {
        switch (mDispatchMode) {
            case 0:
                mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                getCurrentVolumeLevel(), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                if (mAudioQueue != null) {
                    mAudioQueue.enablePlaying(true);
                }
                mDispatchMode = 1;
                mIsPttStarted = true;
                OLog.v(TAG, "DispatchMode transit to DISPATCH_LISTEN");
                break;
            default:
                OLog.e(TAG, "Error DispatchMode: " + mDispatchMode);
        }
    }

    /**
     * Moves only from hangtime, applying the stored volume and enabling recording. Any other state
     * is logged and left unchanged.
     */
    private void handleDispatchTalk() {
        switch (mDispatchMode) {
            case 0:
                mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                        getCurrentVolumeLevel(), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                if (mAudioRecorder != null) {
                    mAudioRecorder.enableRecording(true);
                }
                mDispatchMode = 2;
                mIsPttStarted = true;
                OLog.v(TAG, "DispatchMode transit to DISPATCH_TALK");
                break;
            default:
                OLog.e(TAG, "Error DispatchMode: " + mDispatchMode);
        }
    }

    /**
     * The recorder, queue and vibration are torn down and the state becomes idle whatever the
     * current mode. Focus is abandoned only when coming from hangtime.
     */
    private void handleDispatchIdle() {
        if (mAudioRecorder != null) {
            mAudioRecorder.release();
            mAudioRecorder = null;
        }
        OLog.v(TAG, "Destroy Audio Queue");
        if (mVibrator != null) {
            stopVibrator();
        }
        if (mAudioQueue != null) {
            mAudioQueue.release();
            mAudioQueue = null;
        }

        switch (mDispatchMode) {
            case 0:
                OLog.v(TAG, "abandonAudioFocus() called in IDLE!");
                mAudioManager.abandonAudioFocus(mAudioFocusListener);
                break;
            default:
                OLog.e(TAG, "Error DispatchMode: " + mDispatchMode);
        }
        // this is for samsung
        if (DeviceProfile.getManufacturer().equalsIgnoreCase("samsung") &&
            !DeviceProfile.getModel().equalsIgnoreCase("samsung-sgh-i727") &&
            mAudioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
            // Restore to NORMAL, after Audio Queue/Recording status change.
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            // Only runs when the mode is still communication, undoing the switch made in
            // handleDispatchHangtime for the same device check.
            mAudioManager.setParameters("voip=off");
        }
        // Clearing talkAllowed makes isMicAvailable reject communication mode again.
        mDispatchMode = 3;
        mIsPttStarted = false;
        talkAllowed = false;

        OLog.v(TAG, "DispatchMode transit to IDLE");
        updateSpeaker();
    }

    @Override
    public void setOnToneStatusListener(MDTAudioSystem.OnToneStatusListener listener) {
        mOnToneStatusListener = listener;

    }

    @Override
    public void onToneStatus(int status, int type) {
        switch (status) {
            case 0:
                OLog.v(TAG, "Tone (tone: " + type + ") Completed!");
                if (mOngoingTone == type) {
                    mOngoingTone = -1;
                    onToneComplete();
                }
                break;
            default:
                break;
        }

        if (mOnToneStatusListener != null) {
            mOnToneStatusListener.onToneStatus(status, type);
        }
    }

    /**
     * Playback resumes only in listen. A pending mode is replayed through setDispatchMode, which
     * now runs at once because the tone flag is already false.
     */
    protected void onToneComplete() {
        mIsTonePlaying = false;

        if (mAudioQueue != null && mDispatchMode == 1) {
            mAudioQueue.enablePlaying(true);
        }

        updateSpeaker();
        if (mPendingDispatchMode >= 0) {
            OLog.v(TAG, "onToneComplete(), set pending mode= " + mPendingDispatchMode);
            setDispatchMode(mPendingDispatchMode);
        }
    }

    public void loadToneTuningData() {
        if (mTonePlayer != null) {
            mTonePlayer.loadToneTuningData();
        }
    }

    public void loadEQValues() {
        if (mAudioEqData != null) {
            mAudioEqData.loadEQValues();
        }

    }

    /**
     * Becomes true on entering listen or talk and false on idle; hangtime leaves it unchanged.
     */
    public boolean isPTTOngoing() {
        return mIsPttStarted;
    }

    /*
     * Omega specific interfaces
     */
    public void audioQueueCreate() {
        // Creates a queue only when none exists, so repeated calls keep the current one.
        OLog.v(TAG, "audioQueueCreate");
        if (mAudioQueue == null) {
            mAudioQueue = new AudioQueue(mContext);
        }
    }

    public void audioQueueDestroy() {
    }

    public void audioQueueStart() {
        // This and the two queue methods below only delegate, and do nothing while no queue
        // exists.
        OLog.v(TAG, "audioQueueStart");
        if (mAudioQueue != null) {
            mAudioQueue.play();
        }
    }

    public void audioQueueStop() {
        OLog.v(TAG, "audioQueueStop");
        if (mAudioQueue != null) {
            mAudioQueue.stop();
        }
    }

    public void audioQueueWrite(short[] buffer, int lenght) {
        if (mAudioQueue != null) {
            mAudioQueue.write(buffer, lenght);
        }
    }

    /**
     * Builds the recorder once. If construction throws IllegalStateException, the field stays
     * null, later recorder calls do nothing, and the next create call retries.
     */
    synchronized private void audioRecordCreate(boolean ismsgAudio) {
        if (mAudioRecorder == null) {
            try {
                mAudioRecorder = new AudioRecorder(mContext, MDTAudioSystem.getInstance(), ismsgAudio);
            } catch (IllegalStateException e) {
                OLog.e(TAG, "mAudioRecorder failed to be intialized.");
            }
        }
    }

    public void audioRecordCreate() {
        // The public variant always passes false; hangtime passes true.
        audioRecordCreate(false); //normal PTT call, this should be false
    }

    public void audioRecordDestroy() {
    }

    /**
     * Synchronized on the instance, like audioRecordCreate.
     */
    synchronized public void audioRecordStart(int samplesPerFrame) {
        if (mAudioRecorder != null) {
            mAudioRecorder.startRecording(samplesPerFrame);
        }
    }

    public void audioRecordStop() {
        if (mAudioRecorder != null) {
            mAudioRecorder.stopRecording();
        }
    }

    /**
     * Does nothing unless the server is enabled. One result listener is built lazily and reused.
     * Result 4 reloads the audio system EQ values and the tone tuning; ids 1, 2, 3 and 6 are
     * logged, and others are ignored. The server URL is built from a string resource.
     */
    public void checkConfigurationUpdate() {
        if (MainApp.isOmegaServerEnabled()) {
            if (mResultListener == null) {
                mResultListener = new ConfigurationUpdateClient.ResultListener() {
                    public void onResult(ConfigurationUpdateClient configClient, int resultId) {
                        switch (resultId) {
                            case 1:
                            case 2:
                            case 3:
                            case 6:
                                OLog.v(TAG, "onResult, resultId = " + resultId);
                                break;
                            case 4:
                                OLog.v(TAG, "Apply downloaded audio tuning data...");
                                MDTAudioSystem audioSystem = MDTAudioSystem.getInstance();
                                // Loading downloaded audio tuning data
                                audioSystem.loadEQValues();
                                loadToneTuningData();
                                break;
                        }
                    }
                };
            }
            ConfigurationUpdateClient configClient = ConfigurationUpdateClient.getInstance();
            String url = "http://" + mContext.getResources().getString(R.string.omega_server_address)
                    + "/audio_tuning/update_tuning";
            configClient.setContext(mContext);
            configClient.setServerUrl(url);
            configClient.addResultListener(mResultListener);
            configClient.startUpdate();
        }
    }

    /**
     * Returns the flag the broadcast receiver keeps.
     */
    public boolean istHeadsetPlugged() {
        return mIsHeadsetPlugged;
    }

    /**
     * False in call mode. Communication mode counts as available only when talkAllowed is set; for
     * example, communication mode set by hangtime from normal mode returns true.
     */
    public boolean isMicAvailable() {
        int clMode = mAudioManager.getMode();
        return (clMode != AudioManager.MODE_IN_CALL
                && (clMode != AudioManager.MODE_IN_COMMUNICATION || talkAllowed));
    }

    /**
     * Saves synchronously with commit. The level reaches the voice-call stream only on the next
     * move into listen or talk.
     */
    public void setCurrentVolumeLevel(int vol) {
        mCurrentVolumeLevel = vol;

        //Save volume level
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(KEY_PTT_VOLUME, vol);
        editor.commit();
    }

    public int getCurrentVolumeLevel() {
        return mCurrentVolumeLevel;
    }

    /**
     * Static read of the shared dispatch state, available before any instance exists.
     */
    public static int getDispatchMode() {
        return mDispatchMode;
    }

}
