/*
 * Robolectric test that picks a call alert tone and duration through the settings screens and
 * checks the stored preference values. It then fires an incoming call alert broadcast and follows
 * the alarm that stops its tone. The h1400dp qualifier gives it a tall screen.
 */
package com.motorola.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.motorola.ptt.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** The call alert tone and duration chosen in Settings, Call alert, and an incoming alert. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class CallAlertSettingsTest extends NetworkTest {

    @Test
    public void chosenToneAndDurationAreStoredAndRungWith() throws Exception {
        Host host = Hank.signIn();
        host.menu("settingsItem");
        host.tap(host.app.getString(R.string.preferences_call_alert_title));
        assertEquals(CallAlertSettingsActivity.class, host.top().getClass());

        host.tap(host.app.getString(R.string.call_alert_tone_picker_title));
        assertEquals(CallAlertRingtoneActivity.class, host.top().getClass());
        // Each picker returns to the settings screen only after OK is tapped.
        host.tap("Style 3");
        host.tap(host.app.getString(R.string.ok_label));
        assertEquals(CallAlertSettingsActivity.class, host.top().getClass());

        host.tap(host.app.getString(R.string.call_alert_timeout_title));
        assertEquals(CallAlertTimeoutActivity.class, host.top().getClass());
        host.tap("2 minutes");
        host.tap(host.app.getString(R.string.ok_label));
        assertEquals(CallAlertSettingsActivity.class, host.top().getClass());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        // Style 3 is stored as 2, and 2 minutes is stored as 120000 milliseconds.
        assertEquals(2, prefs.getInt("alerttoneId", -1));
        assertEquals(120000, prefs.getInt("alertdurationId", -1));

        // an incoming alert, as the call-alert interface announces it, rings for the chosen time
        long now = SystemClock.elapsedRealtime();
        // setPackage limits the broadcast to the app's own receivers.
        host.app.sendBroadcast(new Intent("com.motorola.ptt.SHOW_IN_CALL_ALERT")
                .putExtra("address", "100*200*301").setPackage(host.app.getPackageName()));
        host.settle();
        Dialog alert = ShadowDialog.getLatestDialog();
        AlarmManager am = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        long stopAt = -1;
        PendingIntent stop = null;
        // Keeps the last scheduled alarm whose intent stops the alert tone. If there is none,
        // stopAt stays -1 and the assertion below fails before stop is used.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if ("com.motorola.ptt.STOP_INCALL_ALERT_TONE".equals(i.getAction())) {
                stopAt = a.triggerAtTime;
                stop = a.operation;
            }
        }
        // The stop time must be the chosen duration plus 500 ms, allowed up to one second late.
        // With now = 1000, it must fall in [121500, 122500).
        assertTrue(stopAt >= now + 120000 + 500 && stopAt < now + 120000 + 500 + 1000);

        // when the chosen time is up the tone stops, and the alert stays on screen
        stop.send();
        host.settle();
        assertTrue(alert.isShowing());
    }
}
