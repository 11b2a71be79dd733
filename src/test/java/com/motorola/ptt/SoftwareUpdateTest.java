/*
 * Signs Hank in and checks what the software update check leaves behind: the last-check
 * preference, the check-frequency preference, the three update notifications and the alarms in the
 * shadow alarm manager. The notification helper finds an active notification by the id each
 * NotificationBoss type carries, so a null result means no notification of that type is posted.
 * The second test lowers the installed versionName before signing in, so the check that follows
 * sign-in sends 0.9. It then follows the info notification to UpgradeActivity and its dialog.
 */
package com.motorola.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import com.motorola.ptt.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/**
 * The software update check the app runs once it is ready, against the provisioning stand-in's
 * status endpoint (latest version 1.0, no version below it warned or forced), which answers from
 * the version the app sends.
 */
@RunWith(RobolectricTestRunner.class)
public class SoftwareUpdateTest extends NetworkTest {

    /**
     * Scans the active notifications and returns the first whose id equals the type's value; it
     * returns null when none matches, including when nothing is posted at all.
     */
    private static Notification notification(Host host, NotificationBoss.NotificationType type) {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            if (n.getId() == type.getValue()) {
                return n.getNotification();
            }
        }
        return null;
    }

    /**
     * The stored date is only tested for presence: any non-null string counts as a finished check,
     * whatever it holds.
     */
    private static boolean checked(Host host) {
        return PreferenceManager.getDefaultSharedPreferences(host.app)
                .getString("preference_last_sw_update_check_date", null) != null;
    }

    @Test
    public void latestVersionNeedsNoAction() {
        Host host = Hank.signIn();
        // The check runs after sign-in, so the test waits for its date to appear before reading
        // any of its results.
        assertTrue(Hank.waitFor(host, () -> checked(host)));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        // the server's retry interval of 1440 minutes sets the next check a day later
        assertEquals("86400000", prefs.getString("preference_sw_update_check_frequency", null));
        // With the latest version installed, none of the three update notifications may be posted
        // and no force-upgrade instruction may be stored.
        assertNull(notification(host, NotificationBoss.NotificationType.SW_UPDATE_INFO));
        assertNull(notification(host, NotificationBoss.NotificationType.SW_UPDATE_WARN));
        assertNull(notification(host, NotificationBoss.NotificationType.SW_UPDATE_FORCE_UPGRADE));
        assertNull(prefs.getString("preference_sw_update_force_instruction", null));

        // Every scheduled alarm is scanned for one whose saved intent has the update-check action
        // and whose interval is a day. The flag is OR-ed, so a single match is enough and other
        // alarms are ignored.
        AlarmManager am = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        boolean repeating = false;
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            repeating |= "com.motorola.ptt.ACTION_START_SW_UPGRADE_CHECK".equals(i.getAction())
                    && a.interval == AlarmManager.INTERVAL_DAY;
        }
        assertTrue(repeating);
    }

    /** An older installed version (0.9) is told that 1.0 is available. */
    @Test
    public void olderVersionIsToldOfTheUpdate() throws Exception {
        // The version is changed on the package info Robolectric keeps for the app, before
        // sign-in.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.motorola.ptt").versionName = "0.9";
        Host host = Hank.signIn();
        assertTrue(Hank.waitFor(host,
                () -> notification(host, NotificationBoss.NotificationType.SW_UPDATE_INFO) != null));
        Notification n = notification(host, NotificationBoss.NotificationType.SW_UPDATE_INFO);
        assertEquals(host.app.getString(R.string.notif_sw_update_info_title),
                n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // A tap on the notification is played by sending its content intent directly; settle runs
        // before the top activity is read.
        n.contentIntent.send();
        host.settle();
        assertEquals(UpgradeActivity.class, host.top().getClass());
        assertEquals("Version 1.0 is available.", host.top().getIntent().getStringExtra("sw_upgrade_instruction"));
        assertEquals(host.app.getString(R.string.notif_sw_update_info_title),
                shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        // Opening the upgrade screen must also have removed the info notification.
        assertNull(notification(host, NotificationBoss.NotificationType.SW_UPDATE_INFO));
        // After OK on the dialog the upgrade screen must no longer be on top, whichever activity
        // replaces it.
        host.tap(host.app.getString(R.string.ok_label));
        assertTrue(!(host.top() instanceof UpgradeActivity));
    }
}
