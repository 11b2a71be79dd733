/*
 * Tests the settings screen opened from the main screen's menu. Each test taps entries by their
 * label text and checks the effect on the default shared preferences, the service's attach state,
 * the status notification, dialogs and the screens the entries open. Service changes happen
 * asynchronously, so attach state and talkgroup are polled through Hank.waitFor. Two cases start
 * elsewhere: the talkgroup is joined by broadcast before settings open, and the log-level screen
 * is started directly.
 */
package com.motorola.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.motorola.ptt.authenticator.AuthenticatorActivity;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.logger.OLogSettingsActivity;
import com.motorola.ptt.host.Host;
import com.motorola.ptt.util.PttUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen and the screens it leads to, opened from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class SettingsTest extends NetworkTest {

    private static Host openSettings() {
        Host host = Hank.signIn();
        host.menu("settingsItem");
        assertEquals(SettingsActivity.class, host.top().getClass());
        return host;
    }

    private static String text(Host host, int id) {
        return host.app.getString(id);
    }

    private static SharedPreferences prefs(Host host) {
        return PreferenceManager.getDefaultSharedPreferences(host.app);
    }

    /** The title of the latest dialog. */
    private static String dialogTitle(Host host) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when the latest dialog has been dismissed, so a test can tell that a dialog
        // closed; at least one dialog must have been shown before this is called.
        return d.isShowing() ? String.valueOf(shadowOf(d).getTitle()) : null;
    }

    private static StatusBarNotification statusNotification(Host host) {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            // Returns the first active notification whose id is the service-online id or 0, or
            // null when neither is up.
            if (n.getId() == NotificationBoss.SERVICE_ONLINE_NOTIFICATION || n.getId() == 0) {
                return n;
            }
        }
        return null;
    }

    @Test
    public void serviceSwitchDetachesAndAttaches() {
        Host host = openSettings();
        host.tap(text(host, R.string.preferences_service_title));
        // Switching the service off detaches it, stores false, removes the status notification and
        // shows the disabled summary; switching it back on reverses each of these.
        assertTrue(Hank.waitFor(host, () -> !Hank.attached()));
        assertFalse(prefs(host).getBoolean("service_enabled", true));
        assertEquals(null, statusNotification(host));
        host.find(text(host, R.string.preferences_disabled_summary));

        host.tap(text(host, R.string.preferences_service_title));
        assertTrue(Hank.waitFor(host, Hank::attached));
        assertTrue(prefs(host).getBoolean("service_enabled", false));
        assertEquals(NotificationBoss.SERVICE_ONLINE_NOTIFICATION, statusNotification(host).getId());
    }

    @Test
    public void wifiOnlyWarnsOfSleepPolicyAndMobileNetwork() {
        Host host = openSettings();
        // Turning Wi-Fi only on stores true and asks about the sleep policy.
        host.tap(text(host, R.string.preferences_wifi_only_title));
        assertTrue(prefs(host).getBoolean("preferences_wifi_only", false));
        assertEquals(text(host, R.string.wifi_sleep_policy_dialog_title), dialogTitle(host));
        // without Wi-Fi the service goes offline
        assertTrue(Hank.waitFor(host, () -> !Hank.attached()));
        host.tap(text(host, android.R.string.yes));
        // Yes opens the platform's Wi-Fi IP settings, the first intent sent outside the app in
        // this test.
        assertEquals("android.settings.WIFI_IP_SETTINGS", host.foreignIntents.get(0).getAction());

        // Turning it off asks a different confirmation; Yes clears the preference and the service
        // attaches again.
        host.tap(text(host, R.string.preferences_wifi_only_title));
        assertEquals(text(host, R.string.wifi_change_dialog_title), dialogTitle(host));
        host.tap(text(host, android.R.string.yes));
        assertFalse(prefs(host).getBoolean("preferences_wifi_only", true));
        assertTrue(Hank.waitFor(host, Hank::attached));
    }

    @Test
    public void onScreenPttButtonIsChosenWithAWarning() {
        Host host = openSettings();
        host.tap(text(host, R.string.preferences_ptt_key_title));
        // Choosing the on-screen button shows a warning first. After OK the key preference holds
        // "-100", which isSoftPttKey recognizes, and the entry's summary shows the choice.
        host.tap("On-screen button");
        assertEquals(text(host, R.string.ptt_touch_button_warning_title), dialogTitle(host));
        host.tap(text(host, R.string.ok_label));
        assertEquals("-100", prefs(host).getString("preferences_ptt_key", null));
        assertTrue(PttUtils.isSoftPttKey(host.app));
        host.find("On-screen button");
    }

    /** The account's talkgroup is joined as a talkgroup entry joins it, then silenced and back. */
    @Test
    public void silentTalkgroupLeavesTheGroupAndComesBack() {
        Host host = Hank.signIn();
        // A broadcast with address "#5" joins talkgroup 5, as a talkgroup entry does.
        host.app.sendBroadcast(new Intent("com.motorola.ptt.JOIN_TALKGROUP").putExtra("address", "#5")
                .setPackage(host.app.getPackageName()));
        assertTrue(Hank.waitFor(host, () -> Hank.talkgroup() == 5));
        host.menu("settingsItem");
        host.tap(text(host, R.string.preferences_talkgroup_title));
        // Tapping the talkgroup preference leaves the group (talkgroup 0) and sets the stored flag
        // read at index 6; a second tap rejoins 5 and clears the flag.
        assertTrue(Hank.waitFor(host, () -> Hank.talkgroup() == 0));
        assertTrue(NdmSettings.getInstance(host.app).getBoolean(6));

        host.tap(text(host, R.string.preferences_talkgroup_title));
        assertTrue(Hank.waitFor(host, () -> Hank.talkgroup() == 5));
        assertFalse(NdmSettings.getInstance(host.app).getBoolean(6));
    }

    @Test
    public void legalTextAndAboutBox() {
        Host host = openSettings();
        host.tap(text(host, R.string.menu_legal));
        assertEquals(text(host, R.string.menu_legal), dialogTitle(host));
        WebView eula = (WebView) host.find("eula");
        // Only the topic parameter at the end of the loaded URL is checked.
        assertTrue(shadowOf(eula).getLastLoadedUrl().endsWith("&topic=EULA"));
        host.tap(text(host, R.string.ok_label));

        host.tap(text(host, R.string.preferences_about_title));
        assertEquals(text(host, R.string.app_about_title), dialogTitle(host));
        // The about text is the message format filled with version "1.0".
        assertEquals(String.format(text(host, R.string.app_about_msg), "1.0"),
                ((TextView) host.find("version")).getText().toString());
    }

    @Test
    public void accountEntryOpensTheSignedInAccount() {
        Host host = openSettings();
        host.tap(text(host, R.string.preferences_account_title));
        assertEquals(AuthenticatorActivity.class, host.top().getClass());
        // The account screen opens for the signed-in user with the username filled in, and it
        // offers the change-password button.
        assertEquals("hank", ((TextView) host.find("username_edit")).getText().toString());
        host.find(text(host, R.string.login_activity_change_password_button));
    }

    @Test
    public void hiddenSettingsCodeAsksForThePasswordAndRefusesAWrongOne() {
        Host host = Hank.signIn();
        host.tap("end_call_button");
        assertEquals(DialerActivity.class, host.top().getClass());
        ViewGroup keypad = (ViewGroup) host.find("dialer_keypad");
        // For each character, every keypad child whose label starts with it is clicked; settle
        // after each key lets the dialer handle it before the next one.
        for (char key : "##6564#".toCharArray()) {
            for (int i = 0; i < keypad.getChildCount(); i++) {
                if (((TextView) keypad.getChildAt(i)).getText().charAt(0) == key) {
                    keypad.getChildAt(i).performClick();
                }
            }
            host.settle();
        }
        assertEquals(HiddenSettingsActivity.class, host.top().getClass());
        Dialog gate = ShadowDialog.getLatestDialog();
        // A wrong password goes into the gate dialog's first text field. OK then returns to the
        // dialer with the number field emptied.
        firstEditText(gate.getWindow().getDecorView()).setText("guess");
        host.tap("OK");
        assertEquals(DialerActivity.class, host.top().getClass());
        assertEquals("", ((TextView) host.find("dialer_number")).getText().toString());
    }

    /**
     * Depth-first search over the view tree that returns the first EditText found, or null if
     * there is none.
     */
    private static EditText firstEditText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = firstEditText(((ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    /** Its only entry is behind the hidden settings' password, so it is started directly here. */
    @Test
    public void logLevelIsStoredAndApplied() {
        Host host = Hank.signIn();
        host.app.startActivity(new Intent(host.app, OLogSettingsActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle();
        Spinner level = (Spinner) host.find("olog_level");
        // Selecting position 3 sets both the live log level and the stored preference to 3, so
        // spinner positions map directly to levels here.
        level.setSelection(3);
        host.settle();
        assertEquals(3, OLog.getLogLevel());
        assertEquals(3, prefs(host).getInt("preference_olog_dbg_level", -1));
    }
}
