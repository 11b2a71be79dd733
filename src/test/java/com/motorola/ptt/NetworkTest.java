package com.motorola.ptt;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppAccount;

import org.junit.After;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/** A test class whose tests sign in to the network's stand-ins: each test leaves the network as it ends. */
public abstract class NetworkTest {

    @After
    public void leaveTheNetwork() throws Exception {
        signOut();
    }

    /**
     * The app of this test detaches from the network, and its XMPP session is waited out, so that the
     * next test of this JVM signs in as the same user alone. PtxSession calls this as it closes.
     */
    public static void signOut() throws Exception {
        if (MainApp.getInstance() == null || MainApp.getInstance().getIpDispatch() == null) {
            return;
        }
        MainApp.getInstance().detach();
        // until the session is gone and the app's threads have told the main thread all they had
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int i = 0, quiet = 0; i < 100 && quiet < 5; i++) {
            boolean gone = !XmppAccount.isXmppConfigured()
                    || !XmppPresenceTest.sessions().contains(XmppAccount.getUsername());
            quiet = gone && main.isIdle() ? quiet + 1 : 0;
            main.idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
