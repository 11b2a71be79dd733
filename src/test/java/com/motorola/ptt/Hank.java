package com.motorola.ptt;

import com.motorola.ptt.host.Host;

import java.util.function.BooleanSupplier;

/** The account of the settings tests, hank, signed in against the network's stand-ins. */
class Hank {

    static final String PASSWORD = "secret8";
    static final String UFMI = "100*200*308";

    /** Signs in; the server's one prompt to change a new account's password is declined. */
    static Host signIn() {
        Host host = SignInTest.signIn("hank", PASSWORD);
        if (host.top() instanceof LoggedOutActivity) {
            host.tap(host.app.getString(R.string.cancel_label));
        }
        waitFor(host, Hank::attached);
        return host;
    }

    static boolean attached() {
        return MainApp.getInstance().getIpDispatch().getDispatchServiceState().getState() == 0;
    }

    static int talkgroup() {
        return MainApp.getInstance().getIpDispatch().getDispatchServiceState().getTalkgroupId();
    }

    /** Lets time pass in small steps until the condition holds, for at most ten seconds. */
    static boolean waitFor(Host host, BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            host.passTime(100);
        }
        return condition.getAsBoolean();
    }
}
