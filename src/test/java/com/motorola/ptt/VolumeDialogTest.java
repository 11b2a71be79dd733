/*
 * Signs in, opens the footer's volume dialog and drives it with a volume-up key press. The seek
 * bar, the voice-call stream volume and the stored volume preference must then all hold the same
 * raised level. After time passes with no input, the dialog must have dismissed itself.
 */
package com.motorola.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.SeekBar;

import com.motorola.ptt.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The volume dialog of the main screen's footer. The audio manager it stores the level
 * through lives as long as the process, so this class has one test.
 */
@RunWith(RobolectricTestRunner.class)
public class VolumeDialogTest extends NetworkTest {

    @Test
    public void volumeDialogSetsTheCallVolumeAndClosesByItself() {
        Host host = Hank.signIn();
        host.tap("volume_button");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(host.app.getString(R.string.volume_dialog_desc), shadowOf(dialog).getTitle().toString());
        SeekBar seek = (SeekBar) host.find("volume_seek");
        int before = seek.getProgress();

        // The key goes straight to the dialog as a down event followed by an up event, the pair a
        // real press delivers.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        host.settle();
        int level = seek.getProgress();
        assertTrue(level > before);
        AudioManager am = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(level, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        // The default of -1 matches no volume level, so a missing preference fails instead of
        // matching by chance.
        assertEquals(level, PreferenceManager.getDefaultSharedPreferences(host.app)
                .getInt("preference_ptt_volume", -1));

        // 2500 ms of simulated time with no further input must be enough for the dialog to close
        // on its own.
        host.passTime(2500);
        assertFalse(dialog.isShowing());
    }
}
