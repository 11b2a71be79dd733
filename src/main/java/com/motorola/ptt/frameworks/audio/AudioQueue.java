/*
 * Plays 16-bit mono PCM on the voice-call stream through a single AudioTrack sized for at least
 * two 180 ms packets. The constructor builds the track and blocks until a helper thread has
 * started and stopped it once. write has no effect until enablePlaying(true) is called; after that
 * it starts the track on demand. stop waits for buffered audio to drain, and release stops the
 * track and then frees it. Every track operation locks the track object itself.
 */
package com.motorola.ptt.frameworks.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.util.DeviceProfile;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioQueue {
    private static final String TAG = "AudioQueue";
    private static boolean DEBUG = false;
    private static final int BUFFER_FACTOR = 3;

    private int minBufferSize;
    private int bufferSizeInBytes;
    private int nativeOutputSampleRate;
    private AudioTrack mAudioTrack = null;

    private FileOutputStream out;
    private Context context;
    /**
     * Gates write; play only logs when it is false.
     */
    private boolean enable_flag = false;

    private static final int MSG_PACKETS_COMING = 1;
    private static final int MSG_DEVICE_PREFRESH = 2;

    public AudioQueue(Context context) {

        if (DEBUG) {
            OLog.v(TAG, "AudioQueue");
        }

        minBufferSize = AudioTrack
                .getMinBufferSize(AudioSettings.getInstance(context).querySystemSamplingRate(),
                        AudioFormat.CHANNEL_CONFIGURATION_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
        bufferSizeInBytes = minBufferSize;
        nativeOutputSampleRate = AudioTrack.getNativeOutputSampleRate(0);

        // size of one incoming 180 ms packet
        int packetLength = AudioSettings.getInstance(context).querySystemSamplingRate()
                * 180 / 1000;

        // The buffer holds at least two packets. At 16000 Hz, packetLength is 2880, so a smaller
        // minimum buffer is raised to 5760.
        if (minBufferSize < (packetLength * 2)) {
            bufferSizeInBytes = (packetLength * 2);
        }

        OLog.v(TAG,
                "miniBufferSize = " + minBufferSize + " packets length is " + packetLength);

        mAudioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
                AudioSettings.getInstance(context).querySystemSamplingRate(),
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                bufferSizeInBytes,
                AudioTrack.MODE_STREAM);

        this.context = context;

        out = null;

        enable_flag = false;

        try {

            // The constructor takes the lock before starting the thread, and wait() releases it,
            // so the thread's notify cannot come before the wait. The constructor cannot resume
            // until the thread leaves its block, so play and stop have finished by then.
            synchronized (mAudioTrack) {
                new Thread() {

                    public void run() {
                        synchronized (mAudioTrack) {
                            mAudioTrack.notify();

                            OLog.v(TAG, "starting prefresing device...");
                            try {
                                mAudioTrack.play();
                                mAudioTrack.stop();
                            } catch (IllegalStateException e1) {
                                e1.printStackTrace();
                            }
                            OLog.v(TAG, "starting prefresing device DONE");

                            return;
                        }
                    }
                }.start();

                // If interrupted, the constructor returns without waiting for the device
                // start-stop to finish.
                mAudioTrack.wait();
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    protected void finalize() throws Throwable {
        if (DEBUG) {
            OLog.v(TAG, "finalize");
        }
        super.finalize();
    }

    /**
     * Only logs; playback actually begins in write.
     */
    public void play() {
        if (DEBUG) {
            OLog.v(TAG, "play");
        }

        if (!enable_flag) {
            OLog.v(TAG, "AudioQueue is not enabled yet");
        }
    }

    public void stop() {
        if (DEBUG) {
            OLog.v(TAG, "stop");
        }

        // Does nothing unless the track is playing, so repeated calls are harmless.
        if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {

            try {
                // Dividing bytes by 2 gives 16-bit samples, converted to milliseconds at the
                // track's sample rate so queued audio can drain before stop. For example, (1024 +
                // 2880) * 1000 / 8000 / 2 = 244 ms.
                Thread.sleep((minBufferSize + bufferSizeInBytes) * 1000
                        / mAudioTrack.getSampleRate() / 2);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Locking here means a stop never interleaves with a write in progress.
            synchronized (mAudioTrack) {
                mAudioTrack.stop();
            }

            if (DEBUG) {
                if (out != null) {
                    try {
                        out.close();
                        OLog.v(TAG, "OutputStream closed");
                    } catch (IOException ex) {
                        OLog.e(TAG, "ERROR", ex);
                    }
                    out = null;
                }
            }
        }
    }

    public void release() {
        if (DEBUG) {
            OLog.v(TAG, "release");
        }
        // Stops first so queued audio can drain before the track is freed; the track must not be
        // used afterwards.
        stop();
        synchronized (mAudioTrack) {
            mAudioTrack.release();
        }
    }

    public void write(short[] audioData, int sizeInShorts) {

        if (!enable_flag) {
            OLog.e(TAG, "Quit write due to AudioQueue is not enabled");
            return;
        }

        synchronized (mAudioTrack) {
            // Restarts the track lazily, so a write after stop resumes playback.
            if (mAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                mAudioTrack.play();
            }

            // In MODE_STREAM this write blocks until the data is queued, and the lock is held the
            // whole time.
            mAudioTrack.write(audioData, 0, sizeInShorts);
        }

        if (DEBUG) {
            try {
                if (out == null) {
                    String filename = "audioqueue.wav";
                    out = context.openFileOutput(filename,
                            Context.MODE_PRIVATE);

                    OLog.v(TAG, "Created file: " + filename + ". OutputStream opened");
                }

                // The debug copy is raw big-endian samples with no header, 2 bytes per sample.
                ByteBuffer byteBuf = ByteBuffer
                        .allocate(sizeInShorts * 2);
                byteBuf.order(ByteOrder.BIG_ENDIAN);
                for (int i = 0; i < sizeInShorts; i++) {
                    byteBuf.putShort(audioData[i]);
                }
                out.write(byteBuf.array(), 0, sizeInShorts * 2);

                OLog.v(TAG, "Written: " + sizeInShorts);

            } catch (IOException ex) {
                OLog.e(TAG, "ERROR", ex);
            }
        }
    }

    public void enablePlaying(boolean enable) {
        OLog.v(TAG, "enablePlaying = " + enable);
        enable_flag = enable;

        // Disabling stops the track on every manufacturer except "samsung", where the track is
        // left in its current state.
        if (!enable_flag
                && !DeviceProfile.getManufacturer()
                        .equalsIgnoreCase("samsung")) {
            stop();
        }
    }
}
