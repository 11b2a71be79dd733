/*
 * Shows a short-lived voice-call volume slider that closes itself two seconds after input stops.
 * show() builds the dialog, seeds the seek bar from the stream maximum and the level stored in
 * NDMAudioManager, and starts the timer. Volume keys and touch tracking share mHandler and
 * mRunnable: they cancel the timer while input is active and post it again when input ends. Each
 * progress change writes the voice-call stream volume and may switch the audio mode or the
 * speakerphone, and both the runnable and dismiss() undo those changes.
 */
package com.motorola.ptt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.util.PttUtils;

public class VolumeSettingDialog implements SeekBar.OnSeekBarChangeListener {
    private Context mContext;

    private Runnable mRunnable;

    private Handler mHandler;

    private AlertDialog mAlertDialog;

    private AudioManager mAudioManager;

    /**
     * The grace period in milliseconds before the dialog closes itself.
     */
    private final int TIMEOUT_DURATION = 2000;

    /**
     * The mode captured at construction; dismiss() restores it, and onProgressChanged switches
     * modes only when it is MODE_NORMAL.
     */
    private int previousAudioMode;

    /**
     * Set once onProgressChanged has switched the mode to MODE_IN_COMMUNICATION.
     */
    private boolean audioModeChanged = false;

    /**
     * True while this dialog has turned the speakerphone on; it stops the switch from repeating
     * and tells both closing paths to turn it off.
     */
    private boolean adjustVolInIdle;

    public VolumeSettingDialog(Context context) {
        mContext = context;
        mHandler = new Handler();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        previousAudioMode = mAudioManager.getMode();

        mRunnable = new Runnable() {

            @Override
            public void run() {
                // This path resets to MODE_NORMAL, which matches previousAudioMode, because
                // audioModeChanged is only set when previousAudioMode was MODE_NORMAL.
                if (audioModeChanged) {
                    mAudioManager.setMode(AudioManager.MODE_NORMAL);
                }
                if (adjustVolInIdle) {
                    mAudioManager.setSpeakerphoneOn(false);
                    adjustVolInIdle = false;
                }
                mAlertDialog.dismiss();
            }
        };
    }

    public void show() {
        LinearLayout layout = (LinearLayout) ((LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.volume_preference, null, false);

        final SeekBar seek = (SeekBar) layout.findViewById(R.id.volume_seek);

        // The slider range matches the voice-call stream, so progress values map directly to
        // stream volume indices.
        seek.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL));
        seek.setProgress(NDMAudioManager.getInstance().getCurrentVolumeLevel());
        seek.setOnSeekBarChangeListener(this);

        // Reset so that a reused dialog starts with no speakerphone change on record.
        adjustVolInIdle = false;

        mAlertDialog = new AlertDialog.Builder(mContext)
                .setIcon(R.drawable.ic_action_volume)
                .setTitle(R.string.volume_dialog_desc)
                .setView(layout)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent) {
                        // Key presses move the slider by its key increment, and setProgress then
                        // triggers onProgressChanged, which applies the volume.
                        int progess = seek.getProgress();
                        int increment = seek.getKeyProgressIncrement();
                        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                                && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                            // to adjust the volume, no need to close the
                            // dialog.
                            mHandler.removeCallbacks(mRunnable);
                            // At 0 a further press does nothing, but the key is still consumed.
                            if (progess > 0) {
                                seek.setProgress(progess - increment);
                            }
                            return true;
                        }
                        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
                                && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                            // to adjust the volume, no need to close the
                            // dialog.
                            mHandler.removeCallbacks(mRunnable);
                            if (progess < seek.getMax()) {
                                seek.setProgress(progess + increment);
                            }
                            return true;
                        } else if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
                                && 1 == keyEvent.getAction()) {
                            // setup timer for a grace period
                            mHandler.postDelayed(mRunnable, TIMEOUT_DURATION);
                            // Releasing either volume key (action 1, ACTION_UP) restarts the
                            // timer, and returning false leaves the release unconsumed.
                            return false;
                        } else if (keyCode == KeyEvent.KEYCODE_CAMERA
                                && keyEvent.getAction() == KeyEvent.ACTION_DOWN
                                && PttUtils.isPttKeycode(keyCode, mContext)) {
                            // no need to close the dialog.
                            return true;
                        }
                        // Other keys fall through unhandled; the camera branch consumes a key-down
                        // only when PttUtils reports it as a PTT keycode.
                        return false;
                    }
                }).show();

        WindowManager.LayoutParams lp = mAlertDialog.getWindow().getAttributes();
        // Half-dims whatever is behind the dialog, whose window exists only after show().
        lp.dimAmount = 0.5f;
        mAlertDialog.getWindow().setAttributes(lp);

        // Starts the first countdown, so with no input the dialog closes after two seconds.
        mHandler.postDelayed(mRunnable, TIMEOUT_DURATION);
    }

    public void dismiss() {
        if (mAlertDialog != null) {
            // Unlike the timer, this path restores the mode seen at construction.
            if (audioModeChanged) {
                mAudioManager.setMode(previousAudioMode);
            }
            if (adjustVolInIdle) {
                mAudioManager.setSpeakerphoneOn(false);
                adjustVolInIdle = false;
            }
            mAlertDialog.dismiss();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Example: if the dispatch mode is MODE_IN_COMMUNICATION and the phone was in MODE_NORMAL
        // at construction, the first move switches the mode and sets audioModeChanged. If
        // getAudioEnv() also returns 1, the speakerphone is turned on, and adjustVolInIdle skips
        // this block on later moves.
        if (AudioManager.MODE_IN_COMMUNICATION == NDMAudioManager.getDispatchMode()) {
            if (!adjustVolInIdle) {
                if (previousAudioMode == AudioManager.MODE_NORMAL) {
                    mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    audioModeChanged = true;
                }
                if (MDTAudioSystem.getInstance().getAudioEnv() == 1) {
                    mAudioManager.setSpeakerphoneOn(true);
                    adjustVolInIdle = true;
                }
            }
        }
        // The level is applied to the stream with a feedback sound and also stored in
        // NDMAudioManager, which show() reads the next time.
        mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, progress,
                AudioManager.FLAG_PLAY_SOUND);
        NDMAudioManager.getInstance().setCurrentVolumeLevel(progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Dragging holds the dialog open, and onStopTrackingTouch posts the timer again.
        mHandler.removeCallbacks(mRunnable);

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mHandler.postDelayed(mRunnable, TIMEOUT_DURATION);

    }

}
