/*
 * Captures 8000 Hz mono 16-bit PCM from the default audio source on a background thread and passes
 * fixed-size blocks to MDTAudioSystem.recordedDataReady. The constructor builds and checks the
 * AudioRecord, and with needRefresh it starts and stops capture once. startRecording starts
 * capture, replaces any earlier reader thread and blocks until the new thread signals on the
 * mRecord monitor. A mute counter, guarded by mMuteLock together with enable_flag, zeroes or drops
 * the first samples after each start, stop or enable. release calls stopRecording and then frees
 * the AudioRecord, leaving mRecord null.
 */
package com.motorola.ptt.frameworks.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.motorola.ptt.frameworks.logger.OLog;

import java.util.Arrays;

public class AudioRecorder {

    private static final String TAG = "AudioRecorder";
    private AudioRecord mRecord;
    private MDTAudioSystem mMDTAudioSystem;
    private RecordingThread mRecordingThread;
    /**
     * Measured in samples, not buffers: run compares it with buffer.length and lowers it by
     * samplesPerBuffer for each dropped block.
     */
    private static final int MUTE_BUFFER_COUNT = 1400;
    /**
     * Samples still to mute; changed under mMuteLock in run and enableRecording, and set directly
     * by startRecording and stopRecording.
     */
    private volatile int muteCount = 0;
    /**
     * While false, the mute countdown in run is frozen, so after any reset of muteCount no block
     * is delivered until enableRecording(true). It also decides whether a partial block is
     * dropped.
     */
    private volatile boolean enable_flag = false;
    private final Object mMuteLock = new Object();
    private static boolean DEBUG = true;
    private static boolean AUDIO_DEBUG = true;

	/**
	 * Reader thread: fills a buffer of samplesPerBuffer samples from mRecord, applies the mute
	 * rules and forwards the block, repeating until isRecording is cleared.
	 */
	class RecordingThread extends Thread {
        /**
         * volatile so that setRecording(false) from another thread is seen by both loops in run.
         */
        private volatile boolean isRecording = false;
        private int samplesPerBuffer;

        public RecordingThread(int samplesPerBuffer) {
            this.samplesPerBuffer = samplesPerBuffer;
        }

        public boolean isRecording() {
            return isRecording;
        }

        public void setRecording(boolean isRecording) {
            this.isRecording = isRecording;
        }

        @Override
        public void run() {
            if (DEBUG) {
                OLog.v(TAG, "RecordingThread-before");
            }
            // One array is reused for every block, so each delivery passes the same array, which
            // the next read overwrites.
            short[] buffer = new short[samplesPerBuffer];
            // Samples filled so far in the current block, from 0 up to samplesPerBuffer.
            int READ_BLOCK_SIZE = 0;
            // Wakes startRecording, which is waiting on mRecord; this block can enter only after
            // that wait has released the monitor, so the notify cannot be lost.
            synchronized (mRecord) {
                mRecord.notify();
            }

            while (isRecording) {
                // Reads until the block is full, asking each time only for the room left: with
                // samplesPerBuffer 160 and a first read of 100, the next read asks for 60 at
                // offset 100.
                while(mRecord != null
                        && isRecording && READ_BLOCK_SIZE != samplesPerBuffer) {
                    long time = System.currentTimeMillis();
                    int read = mRecord.read(buffer, READ_BLOCK_SIZE,
                            samplesPerBuffer - READ_BLOCK_SIZE);
                    // A negative result adds nothing, so a failed read leaves the fill count
                    // unchanged.
                    READ_BLOCK_SIZE += Math.max(read, 0);
                    if (AUDIO_DEBUG) {
                        OLog.v("CATCHUP_LOGS", "Recorder = " + READ_BLOCK_SIZE);
                    }
                    // A negative result means read failed, so capture is stopped and restarted
                    // without leaving the loop.
                    if (read < 0) {
                    	OLog.e(TAG, "Something wrong with read, restart the audio recorder!");
                    	mRecord.stop();
                    	mRecord.startRecording();
                        continue;
                    } else if (READ_BLOCK_SIZE != samplesPerBuffer) {
                    	OLog.v("Recorder", "Read " + READ_BLOCK_SIZE +" cost time: " + (System.currentTimeMillis() - time));
                    	try {
                            // Short pause before reading the rest of a partial block.
                            sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // A partial block is still delivered while recording is disabled
                if (READ_BLOCK_SIZE != samplesPerBuffer
                        && (READ_BLOCK_SIZE <= 0 || enable_flag)) {
                    // Reached only when the inner loop ended before the block filled. continue
                    // skips both delivery and the reset of READ_BLOCK_SIZE, and the outer loop
                    // ends if isRecording was cleared.
                    OLog.e(TAG, "audioRecord.read-error: "
                                  + READ_BLOCK_SIZE);
                    continue;
                }

                boolean deliver = false;
                synchronized (mMuteLock) {
                    // Worked example with muteCount 1400, samplesPerBuffer 160 and recording
                    // enabled: eight blocks are dropped (1400 to 120), then the ninth has its
                    // first 120 samples zeroed, muteCount becomes 0 and the block is delivered.
                    if (enable_flag || muteCount == 0) {
                        if (muteCount > 0) {
                            OLog.v(TAG,
                                    "buffer cleared due to muteCount = "
                                            + muteCount + " sample = "
                                            + samplesPerBuffer);
                            if (muteCount <= buffer.length) {
                                Arrays.fill(buffer, 0, muteCount, (short) 0);
                                muteCount = 0;
                            } else {
                                muteCount -= samplesPerBuffer;
                                if (muteCount < 0) {
                                    muteCount = 0;
                                    OLog.v(TAG, "muteCount cleared!!");
                                }
                            }
                        }
                        if (muteCount == 0) {
                            deliver = true;
                        }
                    }
                }
                // The native call runs after leaving mMuteLock, so enableRecording is not blocked
                // while it runs.
                if (deliver) {
                    mMDTAudioSystem.recordedDataReady(buffer,
                            READ_BLOCK_SIZE);
                }
                // Reset even when the block was muted, so a dropped block is discarded rather than
                // held back.
                READ_BLOCK_SIZE = 0;
            }
            if (DEBUG) {
                OLog.v(TAG, "RecordingThread-after");
            }
        }
    }

    /**
     * Uses AudioRecord.getMinBufferSize for the platform buffer and throws IllegalStateException
     * if the record did not reach STATE_INITIALIZED. With needRefresh, a helper thread can only
     * enter its synchronized block after mRecord.wait releases the monitor. The wait cannot return
     * until the helper leaves that block, so the start/stop cycle is finished before the
     * constructor goes on.
     */
    public AudioRecorder(Context context, MDTAudioSystem dmtAudioSystem,
			boolean needRefresh) throws IllegalStateException {
		int bufferSizeInBytes = AudioRecord.getMinBufferSize(
				8000, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);

        mRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT,
                8000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes);

        if ((mRecord.getState() != AudioRecord.STATE_INITIALIZED)) {
            OLog.v(TAG, "NOT STATE_INITIALIZED");
            throw new IllegalStateException("AudioRecord is in STATE_UNINITIALIZED");
        }
        OLog.v(TAG, "STATE_INITIALIZED");
        if ( needRefresh ) {
            try {
                synchronized (mRecord) {
                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            synchronized (mRecord) {
                                mRecord.notify();
                                OLog.v(TAG, "starting prefresing device...");
                                try {
                                    mRecord.startRecording();
                                    mRecord.stop();
                                } catch (IllegalStateException e) {
                                    e.printStackTrace();
                                }
                                OLog.v(TAG, "starting prefresing device DONE");
                            }
                        }
                    };
                    t.start();
                    mRecord.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        mMDTAudioSystem = dmtAudioSystem;
        mRecordingThread = null;
        muteCount = 0;
        enable_flag = false;
        
    }

    /**
     * Rearms the mute and starts capture. While holding mRecord, it stops and joins any earlier
     * reader thread, then starts a new one and waits on mRecord until that thread's first notify.
     * samplesPerBuffer becomes the block size for every delivery.
     */
    public synchronized void startRecording(int samplesPerBuffer) {
        if (DEBUG) {
            OLog.v(TAG, "startRecording");
        }

        muteCount = MUTE_BUFFER_COUNT;
        try {
            synchronized (mRecord) {
                mRecord.startRecording();
                if (mRecordingThread != null) {
                    try {
                        mRecordingThread.setRecording(false);
                        mRecordingThread.join();// wait for recording thread to
                        // end
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                mRecordingThread = new RecordingThread(samplesPerBuffer);
                mRecordingThread.setRecording(true);
                mRecordingThread.start();
                mRecord.wait();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        OLog.v(TAG, "startRecording DONE!");
    }

    /**
     * First stops capture under the mRecord lock if it is still recording, then clears the thread
     * flag and joins the thread, then rearms the mute counter.
     */
    public void stopRecording() {
        if (DEBUG) {
            OLog.v(TAG, "stopRecording-before");
        }

        if (mRecord != null) {
            synchronized (mRecord) {
                if (mRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    OLog.v(TAG, "before mRecord stop");
                    mRecord.stop();
                    OLog.v(TAG, "after mRecord stop");
                } else {
                    OLog.v(TAG, "mRecord has already stopped");
                }
            }
        }

        if (mRecordingThread != null) {
            try {
                mRecordingThread.setRecording(false);
                mRecordingThread.join();// wait for recording thread to end
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mRecordingThread = null;
        }

        // startRecording sets the counter to the same value again, so each session begins muted
        // either way.
        muteCount = MUTE_BUFFER_COUNT;
        if (DEBUG) {
            OLog.v(TAG, "stopRecording-after  mutecound = " + muteCount);
        }
    }

    /**
     * After this the object cannot be restarted, because startRecording synchronizes on mRecord,
     * which is left null here.
     */
    public void release() {
        if (DEBUG) {
            OLog.v(TAG, "release");
        }

        stopRecording();

        if (mRecord != null) {
            synchronized (mRecord) {
                mRecord.release();
            }
            mRecord = null;
        }
    }
    
    /**
     * Only a change from false to true rearms muteCount, so repeated true calls leave a running
     * countdown alone and false freezes it. Both fields change under mMuteLock, so run sees them
     * change together.
     */
    public void enableRecording(boolean enable) {
        OLog.v(TAG, "enableRecording = " + enable + " mutecound = " + muteCount);
        synchronized (mMuteLock) {
            if( enable && !enable_flag) {
                muteCount = MUTE_BUFFER_COUNT;
                enable_flag = enable;
            }
            enable_flag = enable;
        }
    }

}
