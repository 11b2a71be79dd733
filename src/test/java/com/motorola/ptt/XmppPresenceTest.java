/*
 * Signs dave in and watches the resulting client session from the XMPP server's side, by running
 * prosodyctl's admin shell and counting the JID in its output. After the app's session appears, a
 * second Smack connection logs in to the same account under another resource. Five simulated
 * seconds later that connection must still be authenticated while the JID appears exactly once.
 */
package com.motorola.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount;
import com.motorola.ptt.host.Host;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The presence connection that activation sets up, seen from the XMPP server's side. */
@RunWith(RobolectricTestRunner.class)
public class XmppPresenceTest extends NetworkTest {

    /**
     * count() matches this JID as a literal substring of the shell output.
     */
    private static final String JID = "100*200*304@service.example";

    /** The server's own list of client sessions (prosody's admin shell). */
    public static String sessions() throws Exception {
        // stderr is merged into stdout, so an error from the shell comes back as the returned text
        // instead of being lost.
        ProcessBuilder pb = new ProcessBuilder("prosodyctl", "--config", "stubs/xmpp/prosody.cfg.lua",
                "shell", "c2s:show(nil, \"jid\")").redirectErrorStream(true);
        pb.environment().put("PROSODY_DIR", new File("target/stubs/prosody").getAbsolutePath());
        Process p = pb.start();
        try (InputStream in = p.getInputStream()) {
            // The output is read to the end before waitFor, so the child process cannot block on a
            // full pipe while the test waits for it to exit.
            String out = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor();
            return out;
        }
    }

    /**
     * Splitting with limit -1 keeps trailing empty pieces, so text ending in the part is still
     * counted: "a|b|" split on "|" gives three pieces, which is two matches.
     */
    static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void activationLogsInAndASecondLoginElsewhereEndsItForGood() throws Exception {
        Host host = SignInTest.signIn("dave", "secret4");
        // Polls the server up to 100 times, passing 100 ms of app time between polls, until the
        // JID is listed.
        for (int i = 0; i < 100 && !sessions().contains(JID); i++) {
            host.passTime(100);
        }
        assertEquals(1, count(sessions(), JID));

        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 15222, "service.example");
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection other = new XMPPConnection(config);
        other.connect();
        try {
            // The local part of the app's stored username and its password are reused, so the
            // server sees the same account with the resource "omega".
            other.login(StringUtils.parseName(XmppAccount.getUsername()), XmppAccount.getPassword(), "omega");
            host.passTime(5000);
            String now = sessions();
            assertTrue(now, other.isAuthenticated());
            // The server's list is passed as the message, so a failing count shows what the server
            // actually held.
            assertEquals(now, 1, count(now, JID));
        } finally {
            other.disconnect();
        }
    }
}
