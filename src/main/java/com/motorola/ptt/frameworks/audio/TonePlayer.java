/*
 * Plays the push-to-talk alert tones on a single background command thread, so that callers of
 * play() and stop() never block on audio setup. play() and stop() add Command objects to a shared
 * queue guarded by its own monitor, and CmdThread takes them off in order. For each PLAY it stops
 * whatever is sounding and then starts the new tone, through a preloaded SoundPool or through a
 * MediaPlayer built on a short-lived looper thread. Per-tone, per-path attenuations read from an
 * XML tuning file set the volume. Completion is reported to the listener through EventHandler on
 * the creating thread's looper.
 */
package com.motorola.ptt.frameworks.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Xml;

import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.DeviceProfile;

import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

class TonePlayer implements MediaPlayer.OnCompletionListener {

    private static final String TAG = TonePlayer.class.getSimpleName(); //$NON-NLS-1$

    private static final boolean mDebug = true;

    /**
     * PLAY and STOP are used both as Command codes and as values of mState.
     */
    private static final int PLAY = 1;

    private static final int STOP = 2;

    /**
     * Message id for EventHandler call back to deliver tone playback status
     * notification.
     */
    private static final int MSG_TONE_PLAYBACK_COMPLETE = 1;

    /**
     * Message id for EventHandler call back to do nothing.
     */
    private static final int MSG_TONE_NOP = 0;

    /**
     * Delay in milliseconds before the completion message for a type-0 tone, indexed by tone ID 0
     * to 11 and used while isPTTOngoing() is true.
     */
    public static final int[] TONE_MOMENTARY_DURATION_ARRAY = { 320, // TONE_CA_ACK_RCVD
            491, // TONE_CA_NO_ACK_RCVD
            320, // TONE_CA_SENT
            53, // TONE_CLEAR_TO_SEND
            981, // TONE_DISPATCH_SYSTEM_BUSY
            272, // TONE_GC_RCVD
            272, // TONE_PC_RCVD
            64, // TONE_PROP_NACK
            750, // TONE_REJECT
            220, // TONE_TALK_PERMIT
            3000, // TONE_PTT_CONNECTING
            10000, // TONE_MOMENTARY_TALK_PROHIBIT
    };

    /**
     * Same tones as the array above, used when no PTT is ongoing; most entries are 300 ms longer,
     * TONE_REJECT only 100 ms (750 to 850).
     */
    public static final int[] TONE_MOMENTARY_DURATION_ARRAY_IDLE = { 620, // TONE_CA_ACK_RCVD
            791, // TONE_CA_NO_ACK_RCVD
            620, // TONE_CA_SENT
            353, // TONE_CLEAR_TO_SEND
            1281, // TONE_DISPATCH_SYSTEM_BUSY
            572, // TONE_GC_RCVD
            572, // TONE_PC_RCVD
            364, // TONE_PROP_NACK
            850, // TONE_REJECT
            520, // TONE_TALK_PERMIT
            3300, // TONE_PTT_CONNECTING
            10300, // TONE_MOMENTARY_TALK_PROHIBIT
    };

    /**
     * Readable names for logging, indexed by tone ID; indices must match TONE_RESOURCE_ID_ARRAY,
     * and play() compares an entry against "TONE_TALK_PERMIT".
     */
    private static final String[] TONE_NAME_ARRAY = { //
    "TONE_CA_ACK_RCVD", // 0
            "TONE_CA_NO_ACK_RCVD", // 1
            "TONE_CA_SENT", // 2
            "TONE_CLEAR_TO_SEND", // 3
            "TONE_DISPATCH_SYSTEM_BUSY", // 4
            "TONE_GC_RCVD", // 5
            "TONE_PC_RCVD", // 6
            "TONE_PROP_NACK", // 7
            "TONE_REJECT", // 8
            "TONE_TALK_PERMIT", // 9
            "TONE_PTT_CONNECTING", // 10
            "TONE_MOMENTARY_TALK_PROHIBIT", // 11
            "TONE_CA_STYLE_1", // 12
            "TONE_CA_STYLE_2", // 13
            "TONE_CA_STYLE_3", // 14
            "TONE_CA_STYLE_4", // 15
            "TONE_CA_STYLE_5", // 16
            "TONE_CA_STYLE_6", // 17
            "TONE_CA_STYLE_7", // 18
            "TONE_CA_STYLE_8", // 19
            "TONE_CA_STYLE_9", // 20
            "TONE_CA_STYLE_10, TONE_CA_RCVD", // 21
            "TONE_CA_STYLE_11", // 22
            "TONE_CA_STYLE_12", // 23
            "TONE_CALL_WAITING", // 24
            "TONE_TALK_PROHIBIT", // 25
    };

    /**
     * Raw audio resource for each of the 26 tone IDs; tone ID is the index, and IDs 11 and 25
     * share one resource.
     */
    private final int[] TONE_RESOURCE_ID_ARRAY = {
            R.raw.tone_ca_ack_rcvd, // 0
            R.raw.tone_ca_no_ack_rcvd, // 1
            R.raw.tone_ca_sent, // 2
            R.raw.tone_clear_to_send, // 3
            R.raw.tone_dispatch_busy, // 4
            R.raw.tone_gc_rcvd, // 5
            R.raw.tone_pc_rcvd, // 6
            R.raw.tone_dispatch_tot_warning, // 7
            R.raw.tone_reject, // 8
            R.raw.tone_talk_permit, // 9
            R.raw.tone_ptt_connecting, // 10
            R.raw.tone_talk_prohibit, // 11
            R.raw.tone_ca_style_1, // 12
            R.raw.tone_ca_style_2, // 13
            R.raw.tone_ca_style_3, // 14
            R.raw.tone_ca_style_4, // 15
            R.raw.tone_ca_style_5, // 16
            R.raw.tone_ca_style_6, // 17
            R.raw.tone_ca_style_7, // 18
            R.raw.tone_ca_style_8, // 19
            R.raw.tone_ca_style_9, // 20
            R.raw.tone_ca_style_10, // 21
            R.raw.tone_ca_style_11, // 22
            R.raw.tone_ca_style_12, // 23
            R.raw.tone_call_waiting, // 24
            R.raw.tone_talk_prohibit, // 25
    };

    /**
     * Attenuation per [tone][path]; the last dimension holds one value. It is filled by
     * parseXmlFromFile, and any entry not loaded stays 0, which the volume formula turns into
     * roughly 0.0032.
     */
    private int[][][] mToneMap = new int[26][5][1];

    private final NDMAudioManager mMDTAudioManager;

    private Looper mLooper;

    private AudioManager mAudioManager;

    private PowerManager.WakeLock mWakeLock;

    private CmdThread mThread;

    private EventHandler mEventHandler;

    private MDTAudioSystem.OnToneStatusListener mOnToneStatusListener;

    /**
     * Pending commands shared by the callers of play()/stop(), CmdThread and onCompletion; every
     * access holds this list's monitor, which is also used for wait/notifyAll.
     */
    private LinkedList<Command> mCmdQueue = new LinkedList<Command>();

    private Context mContext = null;

    /**
     * The mutex to be held while handling tone playback completion in a separate
     * thread.
     */
    private final Object mCompletionHandlingLock = new Object();

    /**
     * Player for the current MediaPlayer tone; it is created in CreationAndCompletionThread and
     * released and nulled in stopSound or on a playback error.
     */
    private MediaPlayer mPlayer = null;

    /**
     * Tone ID reported in completion messages from onCompletion and stopSound; -1 until a tone has
     * been started.
     */
    private int mPlayingToneID = -1;

    /**
     * SoundPool stream ID of the last SoundPool tone; stopSound acts on it only when it is
     * positive.
     */
    private int mPlayingStreamID = -1;

    /**
     * One queued request; requestTime is taken from uptimeMillis so CmdThread can log how long the
     * request waited.
     */
    private static final class Command {
        int code;

        Context context;

        int toneID;

        boolean looping;

        int stream;

        long requestTime;

        int duration;

        @Override
        public String toString() {
            // toneID must be a valid index into TONE_NAME_ARRAY, or building this string throws.
            return "{ code=" + code + " looping=" + looping + " stream=" + stream + " toneID="
                    + TONE_NAME_ARRAY[toneID] + " duration=" + duration + " }";
        }
    }

    /**
     * Updated under the mCmdQueue lock; stop() enqueues a STOP only when this is not already STOP,
     * so repeated stop() calls without a play() in between collapse into one command.
     */
    private int mState = STOP;

    private CreationAndCompletionThread mCompletionThread;

    private SoundPool mSoundPool;

    private SoundPool mSoundPoolDtmf;

    /**
     * Sample ID of the talk-permit tone in mSoundPoolDtmf; set only on the Samsung models that
     * create that pool.
     */
    private int mSoundIDOfTalkPermitInDtmf;

    /**
     * Maps tone ID 0 to 11 to the SoundPool sample ID returned by load().
     */
    private Map<Integer, Integer> mSoundsMap;

    /**
     * Becomes true only after the SoundPool samples have loaded; startSound checks it before using
     * the SoundPool branch.
     */
    private boolean mSoundPoolReady;

    /** EventHandler/EventListener design pattern constructor **/
    public TonePlayer(Context context, NDMAudioManager mdtAudioManager) {
        mContext = context;
        mMDTAudioManager = mdtAudioManager;

        // Completion messages are handled on the caller's looper if it has one, else on the main
        // looper; with neither, no completion is reported.
        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }

        // Starts loading tuning data and SoundPool samples in the background, so construction does
        // not wait for file or resource I/O.
        new PrepareSoundPoolThread().start();

        mThread = new CmdThread();
        mThread.start();
    }

    /**
     * Loads attenuations from at most one file: the one under DeviceProfile storage if it exists,
     * else the one in app files. If neither exists, mToneMap keeps its current values.
     */
    public void loadToneTuningData() {
        if (null != mContext) {
            File dir = mContext.getFilesDir();
            File dataFileFromServer = new File(dir, "tuning_tone.xml");
            OLog.v(TAG, "Calling NdmGetStoragePath at TonePlayer");
            File dir2 = new File(DeviceProfile.getStoragePath());
            // SD card file takes priority over the server file.
            File dataFileFromSdcard = new File(dir2, "tuning_default_tone.xml");

            if (dataFileFromSdcard.exists()) {
                OLog.d(TAG, "Parse file in SD card at " + dataFileFromSdcard.getAbsolutePath()
                        + "/" + dataFileFromSdcard.getName());
                parseXmlFromFile(dataFileFromSdcard);
            } else if (dataFileFromServer.exists()) {
                OLog.d(TAG, "Parse file from the remote server at "
                        + dataFileFromServer.getAbsolutePath() + "/"
                        + dataFileFromServer.getName());
                parseXmlFromFile(dataFileFromServer);
            }
        }
    }

    /**
     * Reads "preloads" tags in document order into mToneMap, tone-major, five paths per tone. The
     * 7th such tag, for example, lands at tone 1, path 1. Other tags are ignored.
     */
    private void parseXmlFromFile(File dataFile) {
        FileReader fr = null;
        try {
            fr = new FileReader(dataFile);
            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(fr);
            int eventType = xmlPullParser.getEventType();
            OLog.d(TAG, "eventType is " + eventType);
            int tone = 0;
            int path = 0;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // Stops after 130 entries (26 tones × 5 paths); one more "preloads" tag
                        // hits this check and parsing ends, keeping what was read.
                        if (tone == 26) {
                            OLog.e(TAG, "Tone out of range");
                            return;
                        }
                        String name = xmlPullParser.getName();
                        if (null != name && name.equals("preloads")) {
                            // A missing or non-numeric attenuation attribute throws
                            // NumberFormatException, which ends parsing in the catch below;
                            // entries already stored are kept.
                            mToneMap[tone][path][0] = Integer.valueOf(xmlPullParser
                                    .getAttributeValue(null, "attenuation")).intValue();
                            path++;
                            // There are 5 paths per tone.
                            if (path == 5) {
                                tone++; // There are 26 tones.
                                path = 0;
                            }
                        }
                        break;
                    default:
                        break;
                }
                eventType = xmlPullParser.next();
            }
        } catch (Exception ex) {
            OLog.w(TAG, "Fail to load tone tuning data", ex);
        } finally {
            // Runs on every exit, including the early return for too many tones, so the reader is
            // always handed back for closing.
            ConfigurationUpdateClient.releaseClosable(fr);
        }
    }

    /**
     * Builds and starts one MediaPlayer tone, then keeps running a looper until stopSound,
     * onCompletion or the next startSound quits it. startSound waits on this object until run()
     * calls notify().
     */
    private final class CreationAndCompletionThread extends Thread {
        public Command mCmd;

        public CreationAndCompletionThread(Command cmd) {
            mCmd = cmd;
        }

        @Override
        public void run() {
            // A MediaPlayer created on this thread delivers its callbacks through this thread's
            // looper, so the looper is prepared before the player exists and run later by
            // Looper.loop().
            Looper.prepare();
            mLooper = Looper.myLooper();

            // Holding this monitor until notify() means startSound, blocked in wait(), resumes
            // only after the player has started or the attempt has failed.
            synchronized (this) {
                // this is the same context passed to startSound().
                AudioManager audioManager = (AudioManager)mCmd.context.getSystemService(Context.AUDIO_SERVICE);
                try {
                    if (mPlayer == null) {
                        mPlayer = new MediaPlayer();
                    }
                    mPlayer.setAudioStreamType(mCmd.stream);
                    mPlayer.setLooping(mCmd.looping);
                    // Indexes the second dimension of mToneMap, so it must be 0 to 4. Path 0 with
                    // a ring-stream tone is read from the path-1 tuning entry instead.
                    int path = mMDTAudioManager.getActivePath();
                    if (path == 0 && mCmd.stream == AudioManager.STREAM_RING) {
                        path = 1;
                    }
                    int att = mToneMap[mCmd.toneID][path][0];
                    // Maps attenuation to a linear gain of 10^((att−100)/40): att 100 gives 1.0,
                    // att 60 gives 0.1, and att 0 gives about 0.0032.
                    float volume = (float) Math.pow(10.0, (att - 100.0) / 40.0);
                    OLog.d(TAG, "Tone ID is " + mCmd.toneID + " Path is " + path
                            + " Attenuation is " + att + " volume is " + volume);
                    mPlayer.setVolume(volume, volume);
                    AssetFileDescriptor descriptor = mContext.getResources()
                            .openRawResourceFd(TONE_RESOURCE_ID_ARRAY[mCmd.toneID]);
                    if (null != descriptor) {
                        // Play tone from the raw resource,
                        if (descriptor.getDeclaredLength() < 0) {
                            mPlayer.setDataSource(descriptor.getFileDescriptor());
                        } else {
                            mPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor
                                    .getStartOffset(), descriptor.getDeclaredLength());
                        }
                        // setDataSource has already been given the descriptor, so it is closed
                        // before prepare().
                        descriptor.close();
                        // Looping tones ask for permanent focus; one-shot tones ask for transient
                        // focus, which onCompletion or EventHandler gives back.
                        if (mCmd.looping) {
                            audioManager.requestAudioFocus(null, mCmd.stream,
                                    AudioManager.AUDIOFOCUS_GAIN);
                        } else {
                            audioManager.requestAudioFocus(null, mCmd.stream,
                                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                        }

                        // prepare() runs synchronously on this thread, and the completion listener
                        // is set before start() so a short tone cannot finish unobserved.
                        mPlayer.prepare();
                        mPlayer.setOnCompletionListener(TonePlayer.this);
                        mPlayer.start();
                    }
                } catch (Exception e) {
                    // On any failure the player is dropped and a completion message is still sent,
                    // so the listener hears the tone end even though it never played.
                    OLog.w(TAG, "MediaPlayer: error playing sound for " + mCmd.toneID, e);
                    if (mPlayer != null) {
                        mPlayer.release();
                        mPlayer = null;
                    }
                    if (mEventHandler != null) {
                        Message m = mEventHandler.obtainMessage(MSG_TONE_PLAYBACK_COMPLETE);
                        m.arg1 = mCmd.toneID;
                        mEventHandler.sendMessage(m);
                    }
                }
                // These are assigned even after a failure, so the focus and tone ID seen by later
                // stop or completion code belong to this command.
                mAudioManager = audioManager;
                mPlayingToneID = mCmd.toneID;
                notify();
            }
            // Blocks here dispatching MediaPlayer callbacks until mLooper.quit() is called
            // elsewhere, which ends the thread.
            Looper.loop();
        }
    }

    /**
     * Prepares two SoundPools off the caller's thread and sets mSoundPoolReady only once every
     * queued sample reports loaded.
     */
    private final class PrepareSoundPoolThread extends Thread {
        private int mLastSampleId;

        @Override
        public void run() {
            mSoundPoolReady = false;
            // Tuning data is loaded here too, so mToneMap is filled at startup before any
            // SoundPool tone is played.
            loadToneTuningData();
            if (mSoundPool != null) {
                mSoundPool.release();
                mSoundPool = null;
            }
            try {
                // On Samsung devices other than SGH-I727 only, a second single-stream pool on
                // STREAM_DTMF holds tone 9; startSound uses the same model check to pick it.
                if ((DeviceProfile.getManufacturer().equalsIgnoreCase("samsung")) && !(DeviceProfile.getModel().equalsIgnoreCase("samsung-sgh-i727"))) {
                    // Samsung devices other than the SGH-I727 play the talk permit tone on the DTMF stream.
                    mSoundPoolDtmf = new SoundPool(1, AudioManager.STREAM_DTMF, 0);
                    mSoundIDOfTalkPermitInDtmf = mSoundPoolDtmf.load(mContext, TONE_RESOURCE_ID_ARRAY[9], 1);
                }
                // maxStreams of 1 means starting a new sample in this pool cuts off the previous
                // one.
                mSoundPool = new SoundPool(1, AudioManager.STREAM_VOICE_CALL, 0);
                mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                        // This callback needs the pool's monitor, which the loading loop below
                        // holds until wait() releases it. So the notify for the last sample cannot
                        // come before the loader is waiting.
                        synchronized (mSoundPool) {
                            OLog.v(TAG, "Sample " + sampleId + " load status = " + status);
                            // A failed load interrupts the loader; its wait() then throws
                            // InterruptedException and mSoundPoolReady stays false.
                            if (status != 0) {
                                OLog.e(TAG, "Load Sample " + sampleId + " failed!");
                                PrepareSoundPoolThread.this.interrupt();
                            }
                            // Only the final sample ID wakes the loader, assuming samples finish
                            // loading in the order queued.
                            if (sampleId == mLastSampleId) {
                                mSoundPool.notify();
                            }
                        }
                    }
                });

                // Preload the momentary tone resource files into SoundPool.
                mSoundsMap = new HashMap<Integer, Integer>();
                int sampleId = 0;
                int total = 12;
                // Only tones 0 to 11, the ones with entries in the duration arrays, are preloaded.
                synchronized (mSoundPool) {
                    for (int i = 0; i < total; i++) {
                        sampleId = mSoundPool.load(mContext, TONE_RESOURCE_ID_ARRAY[i], 1);
                        mSoundsMap.put(Integer.valueOf(i), Integer.valueOf(sampleId));
                    }
                    mLastSampleId = sampleId;
                    mSoundPool.wait();
                }
                mSoundPoolReady = true;
                OLog.v(TAG, "SoundPool is ready for use!");
            } catch (java.lang.InterruptedException e) {
                // Reached on a failed load; the pool remains but is never marked ready.
                e.printStackTrace();
            }
        }
    }

    /**
     * Single consumer of mCmdQueue; it runs PLAY and STOP commands in arrival order for the whole
     * lifetime of the TonePlayer.
     */
    private final class CmdThread extends Thread {
        CmdThread() {
            super("TonePlayer-" + TAG);
        }

        @Override
        public void run() {
            while (true) {
                synchronized (mCmdQueue) {
                    // Sleeps until play() or stop() calls notifyAll after adding a command.
                    if (mCmdQueue.size() == 0) {
                        try {
                            mCmdQueue.wait();
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                    }
                }
                Command cmd;
                synchronized (mCmdQueue) {
                    OLog.v(TAG, "RemoveFirst");

                    // The lock is released between the wait and this removal; only this thread
                    // removes from the queue.
                    cmd = mCmdQueue.removeFirst();
                }

                switch (cmd.code) {
                    case PLAY:
                        OLog.v(TAG, "PLAY");

                        startSound(cmd);
                        break;

                    case STOP:
                        OLog.v(TAG, "STOP");

                        // false here means no SoundPool stream and no MediaPlayer were active, so
                        // the STOP had nothing to end.
                        boolean doStopped = stopSound(false);
                        if (!doStopped) {
                            OLog.w(TAG, "STOP command, do nothing!");
                        }

                        // Time from stop() to the stop being carried out; over one second is
                        // logged as a warning.
                        long delay = SystemClock.uptimeMillis() - cmd.requestTime;
                        if (delay > 1000) {
                            OLog.w(TAG, "Tone stop delayed by " + delay + "msecs");
                        }
                        break;
                }
            }
        }
    }

    /**
     * This is to handle the end of the playback: abandon audio focus, notify
     * the listener and end the completion thread when no command is pending.
     *
     * @param mp
     *            the MediaPlayer object that has been completed
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Runs on the completion thread's looper. Focus is given back here; EventHandler tries
        // again, but finds mAudioManager already null.
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(null);
            mAudioManager = null;
        }

        // The tone ID sent is whichever was last stored in mPlayingToneID.
        if (mEventHandler != null) {
            Message m = mEventHandler.obtainMessage(MSG_TONE_PLAYBACK_COMPLETE);
            m.arg1 = mPlayingToneID;
            mEventHandler.sendMessage(m);
        }

        // Lock order is mCmdQueue, then mCompletionHandlingLock. The completion thread is ended
        // only when no command is waiting; otherwise the next startSound quits it.
        synchronized (mCmdQueue) {
            if (mCmdQueue.size() == 0) {
                synchronized (mCompletionHandlingLock) {
                    if (mLooper != null) {
                        mLooper.quit();
                    }
                    mCompletionThread = null;
                }
            }
        }
    }

    /**
     * This is to set the listener for tone notification.
     *
     * @param listener
     *            the tone status listener
     */
    public void setOnToneStatusListener(MDTAudioSystem.OnToneStatusListener listener) {
        mOnToneStatusListener = listener;
    }

    /**
     * This is to queue the playback of the given tone. Any sound that is
     * already playing is stopped before the new tone starts.
     */
    public void play(Context context, int toneID, int type) {
        // toneID must index TONE_NAME_ARRAY (0 to 25) or this log line throws before anything is
        // queued.
        OLog.v(TAG, "enter play(): Playing tone:" + TONE_NAME_ARRAY[toneID]);
        boolean looping = false;

        // Left as -1 unless type selects a stream; duration is set only for type 0.
        int stream = -1;
        int duration = -1;

        switch (type) {
            // Type 0 is a one-shot tone on the voice-call stream with a timed completion, and it
            // needs toneID below 12 because both duration arrays have 12 entries.
            case 0:
                looping = false;
                stream = AudioManager.STREAM_VOICE_CALL;

                // On Samsung devices the talk permit tone is played on the DTMF
                // stream with a raised volume.
                if ((DeviceProfile.getManufacturer().equalsIgnoreCase("samsung")) && TONE_NAME_ARRAY[toneID].equalsIgnoreCase("TONE_TALK_PERMIT")) {
                    stream = AudioManager.STREAM_DTMF;
                    AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                    int alarmVol = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                    // The DTMF stream volume is set to three times the current voice-call volume;
                    // for example a voice-call volume of 4 sets DTMF to 12.
                    am.setStreamVolume(stream, alarmVol * 3, 0);
                }

                if (mMDTAudioManager.isPTTOngoing()) {
                    duration = TONE_MOMENTARY_DURATION_ARRAY[toneID];
                } else {
                    duration = TONE_MOMENTARY_DURATION_ARRAY_IDLE[toneID];
                }

                break;
            // Type 1 is a one-shot on the ring stream, except call waiting (ID 24), which stays on
            // the voice-call stream.
            case 1:
                looping = false;
                if (toneID == 24) { // TONE_CALL_WAITING
                    stream = AudioManager.STREAM_VOICE_CALL;
                } else {
                    stream = AudioManager.STREAM_RING;
                }
                break;
            // Type 2 loops on the voice-call stream until stop() or the next play().
            case 2:
                looping = true;
                stream = AudioManager.STREAM_VOICE_CALL;
                break;
            default:
                break;
        }

        Command cmd = new Command();

        cmd.requestTime = SystemClock.uptimeMillis();
        cmd.code = PLAY;
        cmd.context = context;
        cmd.toneID = toneID;
        cmd.looping = looping;
        cmd.stream = stream;
        cmd.duration = duration;

        // Adding, notifying and setting mState happen under one lock, so a concurrent stop()
        // always sees PLAY after the command is queued.
        synchronized (mCmdQueue) {
            mCmdQueue.add(cmd);
            mCmdQueue.notifyAll();
            mState = PLAY;
        }
    }

    /**
     * This is to stop the currently playing sound
     */
    public void stop() {
        Command cmd;

        synchronized (mCmdQueue) {
            if (mState != STOP) {
                cmd = new Command();
                cmd.requestTime = SystemClock.uptimeMillis();
                cmd.code = STOP;
                final AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                // This audio parameter is set on the caller's thread when the STOP is queued, not
                // when CmdThread carries it out.
                am.setParameters("QChatVoiceTonePlaying=false");

                mCmdQueue.add(cmd);
                mCmdQueue.notifyAll();
                mState = STOP;
            }
        }
    }

    /**
     * Ends the active SoundPool stream and MediaPlayer, quits the completion looper and gives back
     * audio focus. Returns true if a stream or player was present.
     */
    private boolean stopSound(boolean sendMessage) {
        OLog.v(TAG, "mPlayingStreamID = " + mPlayingStreamID + ", mPlayingToneID = " + mPlayingToneID);
        boolean isStopped = false;
        // The stream ID is not reset afterwards, so a later stop calls SoundPool.stop on an ID
        // that has already stopped.
        if (mSoundPool != null && mPlayingStreamID > 0) {
            mSoundPool.stop(mPlayingStreamID);
            isStopped = true;
        }

        if (mPlayer != null) {
            // Only startSound passes true, so that a MediaPlayer tone cut short by a new tone
            // still produces a completion for its own ID.
            if (sendMessage && mPlayer.isPlaying()) {
                // The mPlayingToneID may be wrong if the previous tone is async with this tone.
                if (mEventHandler != null) {
                    Message m = mEventHandler.obtainMessage(MSG_TONE_PLAYBACK_COMPLETE);
                    m.arg1 = mPlayingToneID;
                    mEventHandler.sendMessage(m);
                }
                OLog.v(TAG, "Tone "+mPlayingToneID+" playing is interrupted by next tone.");
            }
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
            // Quitting the looper ends CreationAndCompletionThread. The TERMINATED check skips a
            // thread that has already exited.
            if (mLooper != null
                    && mLooper.getThread().getState() != Thread.State.TERMINATED) {
                mLooper.quit();
            }
            isStopped = true;
        }

        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(null);
            mAudioManager = null;
        }

        return isStopped;
    }

    // Plays the tone of the command through SoundPool or MediaPlayer
    private void startSound(Command cmd) {
        // Any exception, including an interrupted wait(), is logged below and the command is
        // dropped, so CmdThread keeps running.
        try {
            // Runs before every new tone, so at most one tone sounds at a time.
            stopSound(true);

            // this is the same context passed to play() method.
            AudioManager audioManager = (AudioManager)cmd.context.getSystemService(Context.AUDIO_SERVICE);
            OLog.v(TAG, "Starting playback");
            if (cmd.stream == AudioManager.STREAM_VOICE_CALL) {
                OLog.v(TAG, "Starting voice tone playback");
            }

            // The SoundPool branch needs both the preloaded samples and isFastPlaying approval;
            // otherwise the MediaPlayer path is used.
            if (mSoundPoolReady && isFastPlaying(cmd.toneID)) {
                OLog.v(TAG, "startSound(), play tone by SoundPool!");
                // Play the sound.
                OLog.v(TAG, "startSound(), before mSoundPool.play()");
                // Unlike CreationAndCompletionThread, this path does not move ring-stream tones
                // from path 0 to path 1.
                int path = mMDTAudioManager.getActivePath();
                int att = mToneMap[cmd.toneID][path][0];
                float volume = (float) Math.pow(10.0, (att - 100.0) / 40.0);
                OLog.d(TAG, "Tone ID is " + cmd.toneID + " Path is " + path
                        + " Attenuation is " + att + " volume is " + volume);
                int streamID;
                // Tone 9 on the Samsung models that built mSoundPoolDtmf plays from that pool,
                // matching the check in PrepareSoundPoolThread.
                if ((DeviceProfile.getManufacturer().equalsIgnoreCase("samsung"))&& !(DeviceProfile.getModel().equalsIgnoreCase("samsung-sgh-i727")) && cmd.toneID == 9) {
                    streamID = mSoundPoolDtmf
                            .play(mSoundIDOfTalkPermitInDtmf, volume, volume, 1, 0, 1f);
                } else {
                    streamID = mSoundPool.play(mSoundsMap
                            .get(Integer.valueOf(cmd.toneID)), volume, volume, 1, 0, 1f);
                }
                OLog.v(TAG, "startSound(), after mSoundPool.play()");
                // SoundPool returns 0 when play fails. No completion is scheduled then.
                if (streamID > 0) {
                    if (mEventHandler != null) {
                        Message m = mEventHandler.obtainMessage(MSG_TONE_PLAYBACK_COMPLETE);
                        m.arg1 = cmd.toneID;
                        OLog.v(TAG, "startSound(), before sendMessageDelayed("+cmd.duration+")");
                        // SoundPool gives no end callback, so completion is faked after the table
                        // duration, for example 220 ms for talk permit during PTT.
                        mEventHandler.sendMessageDelayed(m, cmd.duration);
                    }
                    mAudioManager = audioManager;
                    mPlayingToneID = cmd.toneID;
                    mPlayingStreamID = streamID;

                    // One-shot SoundPool tones ask for duckable transient focus, unlike the plain
                    // transient focus used on the MediaPlayer path.
                    if (cmd.looping) {
                        audioManager.requestAudioFocus(null, cmd.stream,
                                AudioManager.AUDIOFOCUS_GAIN);
                    } else {
                        audioManager.requestAudioFocus(null, cmd.stream,
                                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                    }
                } else {
                    OLog.w(TAG, "SoundPool: error playing sound for " + cmd.toneID);
                }
            } else {
                OLog.v(TAG, "startSound(), play tone by MediaPlayer!");
                // Held so onCompletion cannot clear mCompletionThread or quit mLooper while the
                // new thread is being set up.
                synchronized (mCompletionHandlingLock) {
                    // Quit the previous completion handling thread if it is still running.
                    if (mLooper != null
                            && mLooper.getThread().getState() != Thread.State.TERMINATED) {
                        mLooper.quit();
                    }
                    // Start a separate thread to handle tone playback completion.
                    mCompletionThread = new CreationAndCompletionThread(cmd);
                    // The monitor is taken before start(), so the new thread's notify() can only
                    // follow this wait(). CmdThread sleeps here until the player has started or
                    // failed.
                    synchronized (mCompletionThread) {
                        mCompletionThread.start();
                        mCompletionThread.wait();
                    }
                }
                // Measured after the player has started, so this includes queueing, setup and
                // prepare time.
                long delay = SystemClock.uptimeMillis() - cmd.requestTime;
                if (delay > 1000) {
                    OLog.w(TAG, "Tone sound delayed by " + delay + "msecs");
                }
            }
        } catch (Exception e) {
            OLog.w(TAG, "error loading sound for " + cmd.toneID, e);
        }
    }

    /**
     * This is to handle the tone playback complete notification.
     */
    private class EventHandler extends Handler {
        /**
         * The TonePlayer argument is not stored; handleMessage reads the enclosing instance's
         * fields directly.
         */
        public EventHandler(TonePlayer tonePlayer, Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mDebug == true) {
                OLog.v(TAG, "enter handleMessage(): have msg: "+ msg);
            }

            switch (msg.what) {
                case MSG_TONE_NOP:
                    break;

                case MSG_TONE_PLAYBACK_COMPLETE: // act on the mplayer complete
                {
                    // Status 0 and the tone ID from arg1 go to the listener, whether the tone
                    // ended, was interrupted or failed to start.
                    if (mOnToneStatusListener != null) {
                        if (mDebug == true) {
                            OLog.v(TAG, "onCompletion(): have listner! invoking the call back");
                        }
                        mOnToneStatusListener
                                .onToneStatus(0,
                                        msg.arg1);
                    }

                    // Releases focus still held, for example after a timed SoundPool tone, which
                    // has no MediaPlayer onCompletion to do it.
                    if (mAudioManager != null) {
                        mAudioManager.abandonAudioFocus(null);
                        mAudioManager = null;
                        if (mDebug == true) {
                            OLog.v(TAG, "abandonAudioFocus() called in MSG_TONE_PLAYBACK_COMPLETE!");
                        }
                    }
                }
                break;

            default:
                OLog.e(TAG, "Unknown message type " + msg.what);
                break;
            }
        }
    }

    /*
     * Setup a partial wake lock to be held while a new command thread is
     * started.
     */
    public void setUsesWakeLock(Context context) {
        if (mWakeLock != null || mThread != null) {
            // don't change the wakeLock now (could even throw an exception)
            throw new RuntimeException("assertion failed mWakeLock=" + mWakeLock + " mThread="
                    + mThread);
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
    }

    private void acquireWakeLock() {
        if (mWakeLock != null) {
            mWakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        if (mWakeLock != null) {
            mWakeLock.release();
        }
    }

    private void enqueueLocked(Command cmd) {
        mCmdQueue.add(cmd);
        if (mThread == null) {
            acquireWakeLock();
            mThread = new CmdThread();
            mThread.start();
        }
    }

    /**
     * Decides whether startSound may use the SoundPool branch; for now it returns false for every
     * tone ID.
     */
    private boolean isFastPlaying(int toneID) {
        return false;
    }

}
