/*
 * Checks changing hank's password from Settings, then Account, against the provisioning server.
 * openForm signs in and opens the form. fill types the three fields and clears recorded toasts, so
 * waitForToast sees only the form's own answer. The success test changes the password on the
 * server, which keeps it for later tests. Its finally block therefore posts straight to the
 * server's change-password endpoint to put Hank.PASSWORD back. The other tests check that the
 * submit button waits for all three fields, that a mismatch is refused on the device, and that a
 * wrong old password is refused by the server.
 */
package com.motorola.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;

import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Changing the account's password from Settings, Account, on the provisioning stand-in.
 * The stand-in keeps the new password in memory; the test sets hank's back at its end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class ChangePasswordTest extends NetworkTest {

    /**
     * Differs from Hank.PASSWORD ("secret8" here becomes "secret8new"), so the assertions can tell
     * which password was stored.
     */
    private static final String NEW_PASSWORD = "secret8new";

    /**
     * Every test starts here; the final assert fails early if the account screen's button did not
     * open ChangePasswordActivity.
     */
    private static Host openForm() {
        Host host = Hank.signIn();
        host.menu("settingsItem");
        host.tap(host.app.getString(R.string.preferences_account_title));
        host.tap(host.app.getString(R.string.login_activity_change_password_button));
        assertEquals(ChangePasswordActivity.class, host.top().getClass());
        return host;
    }

    private static void fill(Host host, String old, String password, String confirm) {
        host.type("old_password_edit", old);
        host.type("new_password_edit", password);
        host.type("confirm_password_edit", confirm);
        // Reset after typing, so getTextOfLatestToast stays null until the request answers;
        // waitForToast polls for exactly that change.
        ShadowToast.reset();
    }

    /** Waits for the form's request to come back with a toast. */
    private static void waitForToast(Host host) {
        // The result is ignored: if no toast arrives within Hank.waitFor's ten seconds, the
        // caller's assertEquals fails on null instead.
        Hank.waitFor(host, () -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void changedPasswordIsStoredAndTheAccountAttachesAgain() throws Exception {
        Host host = openForm();
        // The finally runs even when an assertion fails, so later tests that sign in with
        // Hank.PASSWORD still find the server's old password.
        try {
            fill(host, Hank.PASSWORD, NEW_PASSWORD, NEW_PASSWORD);
            host.tap("ok_button");
            waitForToast(host);
            assertEquals(host.app.getString(R.string.password_changed), ShadowToast.getTextOfLatestToast());
            // On success the form closes itself, so another activity is on top.
            assertFalse(host.top() instanceof ChangePasswordActivity);
            assertEquals(NEW_PASSWORD, NdmAccount.getCurrentNdmAccount().getPassword());
            // The new password must reach both the in-memory account and the system AccountManager
            // entry.
            assertEquals(NEW_PASSWORD, AccountManager.get(host.app)
                    .getPassword(AccountHelper.getCurrentAccount(host.app)));
            // the account attaches again, downloading the service configuration with the new password
            assertTrue(Hank.waitFor(host, () -> !Hank.attached()));
            // The order matters: waiting for "attached" alone would pass at once on the old
            // attachment, so the test first waits for the detach.
            assertTrue(Hank.waitFor(host, Hank::attached));
        } finally {
            assertEquals("100", changeOnServer(NEW_PASSWORD, Hank.PASSWORD));
        }
    }

    /** Sets hank's password on the stand-in back, through its change-password endpoint. */
    private static String changeOnServer(String old, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://ptt.example.test/chgpwd/chgpwd").openConnection();
        // setDoOutput makes the connection send a request body, which HttpURLConnection posts.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The body is semicolon-separated: user, old password, a fixed field, then the new
            // password.
            out.write(("hank;" + old + ";1001;" + password).getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream sends the request and reads the reply body; the caller expects it to be
        // "100".
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void submitWaitsForEveryField() {
        Host host = openForm();
        // Disabled while every field is empty; one empty field (the confirmation here) still keeps
        // it disabled.
        assertFalse(host.find("ok_button").isEnabled());
        fill(host, Hank.PASSWORD, NEW_PASSWORD, "");
        assertFalse(host.find("ok_button").isEnabled());
        host.type("confirm_password_edit", NEW_PASSWORD);
        assertTrue(host.find("ok_button").isEnabled());
    }

    @Test
    public void mismatchedNewPasswordsAreRefused() {
        Host host = openForm();
        // The confirmation is "secret8newx", one character off, so the form refuses it locally
        // with a dialog and sends no request.
        fill(host, Hank.PASSWORD, NEW_PASSWORD, NEW_PASSWORD + "x");
        host.tap("ok_button");
        assertEquals(host.app.getString(R.string.password_not_match_title),
                shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        assertEquals(ChangePasswordActivity.class, host.top().getClass());
        // The stored password is unchanged after the refusal.
        assertEquals(Hank.PASSWORD, NdmAccount.getCurrentNdmAccount().getPassword());
    }

    @Test
    public void wrongOldPasswordIsRefusedByTheServer() {
        Host host = openForm();
        // The fields match, so the request goes out and the server's refusal of "notmypassword"
        // comes back as a toast.
        fill(host, "notmypassword", NEW_PASSWORD, NEW_PASSWORD);
        host.tap("ok_button");
        waitForToast(host);
        assertEquals(host.app.getString(R.string.wrong_old_password), ShadowToast.getTextOfLatestToast());
        assertEquals(ChangePasswordActivity.class, host.top().getClass());
        assertEquals(Hank.PASSWORD, NdmAccount.getCurrentNdmAccount().getPassword());
    }
}
