/*
 * Places a SwitchWidget in Robolectric's widget manager, with the HostAppWidgetManager shadow
 * installed through Config, and reads the widget's state from its rendered view. shown() turns the
 * first child of that view into a word, so every check goes through it. The first test turns the
 * service off and on again after sign-in, waiting on both the attach state and the shown word. The
 * second taps the widget before any account exists, and the third opens the widget's
 * not-configured dialog directly.
 */
package com.motorola.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.authenticator.AuthenticatorActivity;
import com.motorola.ptt.host.Host;
import com.motorola.ptt.host.HostAppWidgetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

/** The home-screen switch placed on the home screen, tapped as the launcher does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAppWidgetManager.class)
public class SwitchWidgetTest extends NetworkTest {

    /** What the placed switch shows: "on", "off" or "wait". */
    private static String shown(ShadowAppWidgetManager widgets, int id) {
        // Any first child that is not an ImageView is reported as "wait", so this helper does not
        // tell a waiting layout from any other non-image child.
        View icon = ((ViewGroup) widgets.getViewFor(id)).getChildAt(0);
        if (!(icon instanceof ImageView)) {
            return "wait";
        }
        // The shadow drawable keeps the resource id it was created from. An id that is neither
        // indicator yields "?", which no assertion accepts, so an unexpected icon fails the test.
        int res = shadowOf(((ImageView) icon).getDrawable()).getCreatedFromResId();
        return res == R.drawable.service_online_indicator ? "on"
                : res == R.drawable.service_offline_indicator ? "off" : "?";
    }

    /**
     * Clicks the root view the widget manager built for this id, then settles the host before the
     * caller reads the widget again.
     */
    private static void tapWidget(Host host, ShadowAppWidgetManager widgets, int id) {
        widgets.getViewFor(id).performClick();
        host.settle();
    }

    @Test
    public void switchTurnsTheServiceOffAndOnAndShowsIt() {
        Host host = Hank.signIn();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(host.app));
        // The widget is created from the off layout yet must read "on" after sign-in, so the shown
        // state comes from the app's update of the widget, not from the initial layout.
        int id = widgets.createWidget(SwitchWidget.class, R.layout.switch_widget_layout_off);
        assertEquals("on", shown(widgets, id));

        tapWidget(host, widgets, id);
        // Turning off is checked on both sides: the service is detached and the icon reads off.
        // Then service_enabled must be false; its default of true makes a missing key fail.
        assertTrue(Hank.waitFor(host, () -> !Hank.attached() && "off".equals(shown(widgets, id))));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("service_enabled", true));

        tapWidget(host, widgets, id);
        // Straight after the second tap, before any time passes, the widget shows the waiting
        // state, and it shows "on" only once attach is back.
        assertEquals("wait", shown(widgets, id));
        assertTrue(Hank.waitFor(host, () -> Hank.attached() && "on".equals(shown(widgets, id))));
    }

    @Test
    public void switchBeforeSetupOpensTheApp() {
        Host host = new Host();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(host.app));
        int id = widgets.createWidget(SwitchWidget.class, R.layout.switch_widget_layout_off);
        // With no account the widget already reads off, and after the tap it is still off and no
        // account exists.
        assertEquals("off", shown(widgets, id));

        tapWidget(host, widgets, id);
        // the app routes a fresh install to its welcome screen
        assertEquals(WelcomeActivity.class, host.top().getClass());
        assertEquals("off", shown(widgets, id));
        assertNull(AccountHelper.getCurrentAccount(host.app));
    }

    /**
     * Nothing in the app starts this screen; it is opened here as its intent would open it, after
     * the legal text was accepted.
     */
    @Test
    public void unconfiguredAccountDialogLeadsToSignIn() {
        Host host = new Host().launch();
        host.tap(host.app.getString(R.string.shell_welcome_start));
        host.tap("check_box");
        host.tap("right_button");
        // Back is pressed on the sign-in form before the dialog activity is started.
        host.key(android.view.KeyEvent.KEYCODE_BACK, true, true);
        // The stack size is taken here so the last assertion can show that, after yes, the stack
        // holds exactly one more activity than now, with the sign-in form on top.
        int below = host.stack.size();
        // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context,
        // not from an activity.
        host.app.startActivity(new Intent(host.app, SwitchWidgetAlertDialog.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.settle();
        assertEquals(host.app.getString(R.string.account_not_configured_title),
                shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        host.tap(host.app.getString(R.string.yes_label));
        assertEquals(AuthenticatorActivity.class, host.top().getClass());
        assertEquals(below + 1, host.stack.size());
    }
}
