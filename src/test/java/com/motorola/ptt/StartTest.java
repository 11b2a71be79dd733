/*
 * Launches a fresh install and checks that it opens on the welcome screen with no accepted legal
 * version stored. It then taps through the legal text and lands on the sign-in form.
 */
package com.motorola.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.preference.PreferenceManager;

import com.motorola.ptt.authenticator.AuthenticatorActivity;
import com.motorola.ptt.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start on a fresh install, as a tap on its icon gives it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstLaunchGoesThroughTheLegalTextToSignIn() {
        Host host = new Host().launch();
        assertEquals(WelcomeActivity.class, host.top().getClass());
        assertNull(PreferenceManager.getDefaultSharedPreferences(host.app)
                .getString(EulaActivity.VERSION_LEGAL_INFO_ACCEPTED, null));

        host.tap(host.app.getString(R.string.shell_welcome_start));
        assertEquals(EulaActivity.class, host.top().getClass());
        // The check box is ticked and then the right button tapped to accept the legal text.
        host.tap("check_box");
        host.tap("right_button");

        // Acceptance is stored as the version string, so null before and "1.0" after shows this
        // step wrote it.
        assertEquals("1.0", PreferenceManager.getDefaultSharedPreferences(host.app)
                .getString(EulaActivity.VERSION_LEGAL_INFO_ACCEPTED, null));
        assertEquals(AuthenticatorActivity.class, host.top().getClass());
    }
}
