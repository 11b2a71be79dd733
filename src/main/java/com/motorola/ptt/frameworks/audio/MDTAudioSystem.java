/*
 * Acts as a process-wide singleton that routes audio control to an IAudioManager back end and to
 * native methods. setup must run first: it assigns the back end only for DISPATCH_OVER_NDM, and
 * most methods forward without a null check. setAudioEnv and getAudioEnv fall back to
 * NDMAudioManager on their own. Recorded blocks and iExchange traffic go through native methods,
 * and notifyiExMsgRcv passes incoming iExchange messages to the registered listener.
 * getExtStoragePath finds a usable SD card by parsing the output of the mount command.
 */
package com.motorola.ptt.frameworks.audio;

import android.content.Context;
import android.os.Environment;

import com.motorola.ptt.frameworks.logger.OLog;

import java.io.File;
import java.io.InputStream;

public final class MDTAudioSystem {

    public static final int DISPATCH_OVER_RF = 0;
    public static final int DISPATCH_OVER_OMAPOC = 1;
    public static final int DISPATCH_OVER_NDM = 2;
    public static final int DISPATCH_OVER_QCHAT = 3;

    public static final int MODE_DISPATCH_HANGTIME = 0;
    public static final int MODE_DISPATCH_LISTEN = 1;
    public static final int MODE_DISPATCH_TALK = 2;
    public static final int MODE_DISPATCH_IDLE = 3;

    public static final int STATUS_TONE_PLAYING_SUCCESS = 0;
    public static final int STATUS_TONE_PLAYING_FAIL = -1;

    public static final int AUDIO_ENV_LOW = 0;
    public static final int AUDIO_ENV_HIGH = 1;
    public static final int AUDIO_ENV_DEFAULT = -1;

    /**
     * Tone IDs form three contiguous ranges: 0–11 momentary, 12–24 repeating, and 25 alone
     * continuous. startTone accepts any ID from 0 to 25.
     */
    public static final int START_OF_MOMENTARY_TONE = 0;
    public static final int END_OF_MOMENTARY_TONE = 11;
    public static final int START_OF_REPEATING_TONE = 12;
    public static final int END_OF_REPEATING_TONE = 24;
    public static final int START_OF_CONTINUOUS_TONE = 25;
    public static final int END_OF_CONTINUOUS_TONE = 25;
    public static final int END_OF_PATH = 4;

    public static final int TONE_CA_ACK_RCVD = 0;
    public static final int TONE_CA_NO_ACK_RCVD = 1;
    public static final int TONE_CA_SENT = 2;
    public static final int TONE_CLEAR_TO_SEND = 3;
    public static final int TONE_DISPATCH_SYSTEM_BUSY = 4;
    public static final int TONE_GC_RCVD = 5;
    public static final int TONE_PC_RCVD = 6;
    public static final int TONE_PROP_NACK = 7;
    public static final int TONE_REJECT = 8;
    public static final int TONE_TALK_PERMIT = 9;
    public static final int TONE_PTT_CONNECTING = 10;
    public static final int TONE_MOMENTARY_TALK_PROHIBIT = 11;
    public static final int TONE_CA_STYLE_1 = 12;
    public static final int TONE_CA_STYLE_2 = 13;
    public static final int TONE_CA_STYLE_3 = 14;
    public static final int TONE_CA_STYLE_4 = 15;
    public static final int TONE_CA_STYLE_5 = 16;
    public static final int TONE_CA_STYLE_6 = 17;
    public static final int TONE_CA_STYLE_7 = 18;
    public static final int TONE_CA_STYLE_8 = 19;
    public static final int TONE_CA_STYLE_9 = 20;
    public static final int TONE_CA_STYLE_10 = 21;
    public static final int TONE_CA_STYLE_11 = 22;
    public static final int TONE_CA_STYLE_12 = 23;
    public static final int TONE_CALL_WAITING = 24;
    public static final int TONE_TALK_PROHIBIT = 25;
    /**
     * Shares the value 21 with TONE_CA_STYLE_10.
     */
    public static final int TONE_CA_RCVD = TONE_CA_STYLE_10;

    public static final int TYPE_TONE_MOMENTARY = 0;
    public static final int TYPE_TONE_REPEATING = 1;
    public static final int TYPE_TONE_CONTINUOUS = 2;

    public static final int DEVICE_OUT_EARPIECE = 0;
    public static final int DEVICE_OUT_SPEAKER = 1;
    public static final int DEVICE_OUT_WIRED_HEADSET = 2;
    public static final int DEVICE_OUT_BLUETOOTH_SCO = 3;
    public static final int DEVICE_OUT_BLUETOOTH_A2DP = 4;

    /**
     * Null until setup is called with DISPATCH_OVER_NDM, or until setAudioEnv or getAudioEnv fills
     * it in.
     */
    private IAudioManager mAudioManager;

    /**
     * Stored on every call, but handed to the back end only when the tech is DISPATCH_OVER_QCHAT.
     */
    private OnToneStatusListener mOnToneStatusListener;

    private iExchange.iExchangeListener miExchangeListener = null;

    private static final String TAG = MDTAudioSystem.class.getSimpleName();

    private static final boolean DEBUG = true;

    /**
     * volatile so that a thread that sees a non-null value in getInstance also sees a fully
     * constructed instance.
     */
    private static volatile MDTAudioSystem mInstance;

    private int mDispatchTech;

    /**
     * Double-checked locking: the class lock is taken only while mInstance is null, so the
     * constructor and its native init run once.
     */
    public static MDTAudioSystem getInstance() {
        if (mInstance == null) {
            synchronized (MDTAudioSystem.class) {
                if (mInstance == null) {
                    mInstance = new MDTAudioSystem();
                }
            }
        }
        return mInstance;
    }

    /**
     * Getting AudioSettings loads the config file and runs its native init on first use. For any
     * tech other than DISPATCH_OVER_NDM, mAudioManager keeps its previous value.
     */
    public void setup(int dispatchTech, Context context) {
        AudioSettings audioSettings = AudioSettings.getInstance(context);
        OLog.v(TAG, "Begin to setup MDTAudioSystem. setting sampling reate to "
                + audioSettings.querySystemSamplingRate());
        mDispatchTech = dispatchTech;

        /*
         * adjust accordingly only one right now
         */
        if (mDispatchTech == DISPATCH_OVER_NDM) {
            mAudioManager = NDMAudioManager.getInstance();
        }
    }

    public void setDispatchTech(int dispatchTech) {
        // not used
    }

    /**
     * Takes one of the MODE_DISPATCH_* values and returns the back end's result.
     */
    public int setDispatchMode(int type) {
        OLog.v(TAG, "setDispatchMode, mode = " + type);
        return mAudioManager.setDispatchMode(type);
    }

    private MDTAudioSystem() {
        init();
    }

    public int setAudioEnv(int audioEnv) {
        if (mAudioManager == null)
            mAudioManager = NDMAudioManager.getInstance();
        return mAudioManager.setAudioEnv(audioEnv);
    }

    public int getAudioEnv() {
        if (mAudioManager == null)
            mAudioManager = NDMAudioManager.getInstance();
        return mAudioManager.getAudioEnv();
    }

    /**
     * IDs outside 0..25, such as -1 or 26, return STATUS_TONE_PLAYING_FAIL without reaching the
     * back end. Any other ID returns the back end's status.
     */
    public int startTone(int toneId) {
        int status;
        if (toneId >= START_OF_MOMENTARY_TONE && toneId <= END_OF_CONTINUOUS_TONE) {
            OLog.v(TAG, "Playing tone " + toneId);
            status = mAudioManager.startTone(toneId);
        } else {
            OLog.e(TAG, "Illegal tone ID: " + toneId);
            status = STATUS_TONE_PLAYING_FAIL;
        }
        return status;
    }

    public int stopTone() {
        return mAudioManager.stopTone();
    }

    public void setOnToneStatusListener(OnToneStatusListener listener) {
        mOnToneStatusListener = listener;
        if (DISPATCH_OVER_QCHAT == mDispatchTech) {
            mAudioManager.setOnToneStatusListener(listener);
        }
    }

    public void loadToneTuningData() {
        mAudioManager.loadToneTuningData();
    }

    public void loadEQValues() {
        mAudioManager.loadEQValues();
    }

    public void audioQueueCreate() {
        mAudioManager.audioQueueCreate();
    }

    public void audioQueueDestroy() {
        mAudioManager.audioQueueDestroy();
    }

    public void audioQueueStart() {
        mAudioManager.audioQueueStart();
    }

    public void audioQueueStop() {
        mAudioManager.audioQueueStop();
    }

    public void audioQueueWrite(short[] audioData, int frameNumber) {
        mAudioManager.audioQueueWrite(audioData, frameNumber);
    }

    public void audioRecordCreate() {
        mAudioManager.audioRecordCreate();
    }

    public void audioRecordDestroy() {
        mAudioManager.audioRecordDestroy();
    }

    public void audioRecordStart(int samplesPerBuffer) {
        mAudioManager.audioRecordStart(samplesPerBuffer);
    }

    public void audioRecordStop() {
        mAudioManager.audioRecordStop();
    }

    public boolean isHeadSetPlugged() {
        return mAudioManager.istHeadsetPlugged();
    }

    public boolean isMicAvailable() {
        return mAudioManager.isMicAvailable();
    }

    public static interface OnToneStatusListener {
        void onToneStatus(int toneId, int redirectDirection);
    }

    /**
     * Called once, from the private constructor.
     */
    private native void init();

    public native int getInitialTxSlot();

    public native int getInitialRxSlot();

    /**
     * AudioRecorder's reader thread calls this with each delivered block and its sample count.
     */
    public native int recordedDataReady(short[] audioData, int frameNumber);

    public native int waitJitterPacketsOut();

    public native int iExSendCommand(int command);

    public native int iExSendData(byte[] buffer);

    public void setiExchangeListener(iExchange.iExchangeListener listener) {
        miExchangeListener = listener;
    }

    /**
     * Does nothing when no listener is set. Command 9 logs the bytes and passes them to
     * onOBDataReceive; any other value is passed to onIBDataSentConfirm as the command.
     */
    private void notifyiExMsgRcv(int command, byte[] bufferOB) {
        if (DEBUG) {
            OLog.v(TAG, "notifyiExMsgRcv: got command " + command);
        }
        if (miExchangeListener == null) {
            return;
        }

        if (DEBUG) {
            OLog.v(TAG, "trying to callback onOBDataReceive()");
        }
        // command 9 carries outbound data; anything else confirms a send
        if (command == 9) {
            // Builds a space-separated log string, so bytes {1, -2} give "1 -2 ".
            String str = "";
            for (byte b: bufferOB) {
                str += b + " ";
            }
            OLog.v(TAG, "onOBDataReceive():" + str);
            miExchangeListener.onOBDataReceive(bufferOB);
        } else {
            if (DEBUG) {
                OLog.v(TAG, "trying to callback onIBDataSendConfirm()");
            }
            miExchangeListener.onIBDataSentConfirm(command);
        }
    }

    /**
     * Runs mount, waits for it to exit and reads all of its output; a failure leaves the text
     * empty, so null is returned. In lines containing "vold", it looks for a field containing
     * "vfat" followed by one containing "rw" and treats the field before them as the mount point.
     * Example: "/dev/block/vold/x /mnt/sdcard1 vfat rw" gives "/mnt/sdcard1" if that directory
     * lists any entries. The first match is returned, else null.
     */
    public String getExtStoragePath() {
        String[] fields;
        byte[] buffer = new byte[1024];
        String result = "";

        try {
            Process proc = new ProcessBuilder().command("mount")
                    .redirectErrorStream(true).start();
            proc.waitFor();

            InputStream in = proc.getInputStream();

            int count;
            // Output is read in chunks of up to 1024 bytes, and each chunk is decoded on its own
            // with the default charset.
            while ((count = in.read(buffer)) != -1) {
                result += new String(buffer, 0, count);
            }

            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String[] lines = result.split("\n");

        for (int x = 0; x < lines.length; x++) {
            if (-1 != lines[x].indexOf("vold")) {
                // Splits on each single whitespace character.
                fields = lines[x].split("\\s");

                // Starting at 1 and stopping before the last index keeps fields[y - 1] and
                // fields[y + 1] in bounds.
                for (int y = 1; (y < fields.length - 1); y++) {
                    if ((-1 != fields[y].indexOf("vfat"))
                            && (-1 != fields[y + 1].indexOf("rw"))) {
                        /*
                         * mount point must name an external or secondary
                         * SD card
                         */
                        if (fields[y - 1].toLowerCase().contains("ext")
                                || fields[y - 1].toLowerCase().contains(
                                        "sdcard1")) {
                            File sdCardPath = new File(fields[y - 1]);
                            OLog.v(TAG, "getExtStoragePath processing SD Card path "+sdCardPath);
                            // Accepts the mount point only if listFiles returns at least one
                            // entry; null or an empty array moves on to the next field.
                            File[] files = sdCardPath.listFiles();
                            if (files != null && files.length > 0) {
                                OLog.v(TAG, "SD Card path " + sdCardPath);
                                return fields[y - 1];
                            }
                            else
                                OLog.v(TAG, "SD Card path is not writable  " + sdCardPath);
                        }
                    }

                }
            }
        }

        OLog.v(TAG, "getExtStoragePath did not find any paths that match sd card conditions ");
        return null;
    }

    public String getIntStoragePath() {
        // Path of the platform's primary external storage directory.
        String sIntStoragePath=Environment.getExternalStorageDirectory().getAbsolutePath();
        OLog.v(TAG, "getIntStoragePath returns "+sIntStoragePath);
        return sIntStoragePath;
    }

}
