package com.motorola.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.authenticator.AuthenticatorActivity;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount;
import com.motorola.ptt.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Sign-in from a fresh install against the network's stand-ins (stubs/start-network.sh): the engine
 * in the app, the provisioning server and the XMPP server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends NetworkTest {

    /** From the first launch to the sign-in form, then the form filled in and saved. */
    public static Host signIn(String user, String password) {
        Host host = new Host().launch();
        host.tap(host.app.getString(R.string.shell_welcome_start));
        host.tap("check_box");
        host.tap("right_button");
        host.type("username_edit", user);
        host.type("password_edit", password);
        host.type("buid_edit", "1001");
        host.type("server_edit", "ptt.example.test");
        host.tap("ok_button");
        for (int i = 0; i < 100 && !(host.top() instanceof MainActivity)
                && !(host.top() instanceof LoggedOutActivity); i++) {
            host.passTime(100);
        }
        // Once attached, the account is activated; the first activation of an account asks the user
        // to change the password, which is declined here.
        for (int i = 0; i < 100 && host.top() instanceof MainActivity && !XmppAccount.isXmppConfigured(); i++) {
            host.passTime(100);
        }
        host.passTime(300);
        if (host.top() instanceof LoggedOutActivity && host.top().getIntent().getIntExtra("dlg_type", 0) == 4) {
            host.tap(host.app.getString(R.string.cancel_label));
        }
        return host;
    }

    /** A page from the network (another user's call), on the engine stand-in's UDP port. */
    public static void page(String line) throws Exception {
        int port = Integer.parseInt(System.getenv().getOrDefault("PTT_ENGINE_PORT", "5070"));
        byte[] b = line.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), port));
        }
    }

    @Test
    public void rightPasswordEndsAttached() {
        Host host = signIn("alice", "secret1");
        assertEquals(MainActivity.class, host.top().getClass());
        assertEquals(0, MainApp.getInstance().getIpDispatch().getDispatchServiceState().getState());
        assertNotNull(AccountHelper.getCurrentAccount(host.app));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("service_enabled", false));
    }

    @Test
    public void wrongPasswordIsRefused() {
        Host host = signIn("alice", "wrong");
        assertEquals(LoggedOutActivity.class, host.top().getClass());
        assertEquals(1, host.top().getIntent().getIntExtra("dlg_type", -1));
        assertNull(AccountHelper.getCurrentAccount(host.app));
    }

    @Test
    public void emptyFieldIsRefusedByTheForm() {
        Host host = new Host().launch();
        host.tap(host.app.getString(R.string.shell_welcome_start));
        host.tap("check_box");
        host.tap("right_button");
        host.type("username_edit", "alice");
        host.type("password_edit", "secret1");
        host.type("server_edit", "ptt.example.test");
        host.tap("ok_button");
        assertEquals(AuthenticatorActivity.class, host.top().getClass());
        assertNull(AccountHelper.getCurrentAccount(host.app));
    }
}
