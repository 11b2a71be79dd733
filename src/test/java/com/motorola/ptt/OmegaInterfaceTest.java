package com.motorola.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.motorola.ptt.frameworks.common.IOmegaInterface;
import com.motorola.ptt.frameworks.common.IOmegaListener;
import com.motorola.ptt.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The PTT service as another app binds it (IOmegaInterface), with pages through the engine. */
@RunWith(RobolectricTestRunner.class)
public class OmegaInterfaceTest extends NetworkTest {

    /**
     * Caller address appended to each "private " page, so the paged call arrives from this number.
     */
    private static final String CALLER = "100*200*301";

    /**
     * Synchronized because binder callbacks need not arrive on the test thread; states are
     * appended in arrival order and compared as a whole list.
     */
    private final List<Integer> heard = Collections.synchronizedList(new ArrayList<Integer>());

    /**
     * A Stub, so listen receives a real binder that the service can call back through.
     */
    private final IOmegaListener listener = new IOmegaListener.Stub() {
        @Override
        public void onOmegaCallStateChanged(int state) {
            heard.add(state);
        }
    };

    /** Binds with the interface's action, as another app does; its calls arrive as parcels. */
    static IOmegaInterface bind(Host host) {
        // A one-element array lets the anonymous connection hand back the binder; it stays null if
        // onServiceConnected never runs.
        IBinder[] bound = new IBinder[1];
        Intent intent = new Intent(IOmegaInterface.class.getName()).setPackage(host.app.getPackageName());
        host.app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Lets the bind complete and onServiceConnected run before the assertion below.
        host.settle();
        assertNotNull(bound[0]);
        // The wrapper Binder carries no local interface, so asInterface returns a proxy that
        // marshals every call into parcels and forwards them to the service's binder through
        // onTransact, as a call from another process would go.
        IBinder remote = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return bound[0].transact(code, data, reply, flags);
            }
        };
        return IOmegaInterface.Stub.asInterface(remote);
    }

    /**
     * Up to 60 steps of 100 ms, about 6 seconds of simulated time; returns quietly on timeout, so
     * the caller's assertion reports the failure.
     */
    private static void waitForCallState(Host host, IOmegaInterface omega, int state) throws RemoteException {
        for (int i = 0; i < 60 && omega.getOmegaPttCallState() != state; i++) {
            host.passTime(100);
        }
    }

    @Test
    public void listenerHearsAnIncomingCallStartAndEnd() throws Exception {
        Host host = SignInTest.signIn("jack", "secret10");
        IOmegaInterface omega = bind(host);
        // The expected list later starts with 0 before the call's 1, so registering is expected to
        // report the idle state once.
        omega.listen(listener, 2);
        assertEquals(0, omega.getOmegaPttCallState());

        SignInTest.page("private " + CALLER);
        waitForCallState(host, omega, 1);
        assertEquals(1, omega.getOmegaPttCallState());

        SignInTest.page("end");
        waitForCallState(host, omega, 0);
        assertEquals(0, omega.getOmegaPttCallState());
        assertEquals(List.of(0, 1, 0), heard);
    }

    @Test
    public void maskedIncomingPrivateCallsDoNotReachThePhone() throws Exception {
        Host host = SignInTest.signIn("jack", "secret10");
        IOmegaInterface omega = bind(host);
        omega.listen(listener, 2);
        // {service, direction, status} indexes: private call, incoming, mask; source OMEGA_APP
        List<Object[]> mask = new ArrayList<>();
        mask.add(new Object[] {2, 1, 1});
        omega.maskServices(mask, 9, false, true);
        // Gives the mask time to take effect before the page arrives.
        host.passTime(200);

        SignInTest.page("private " + CALLER);
        // A fixed wait rather than waitForCallState, because the expected state 0 is already
        // current and polling for it would return at once.
        host.passTime(1500);
        assertEquals(0, omega.getOmegaPttCallState());

        // Same service and direction, but with status 0 instead of the masking status, so the next
        // page should get through.
        mask.set(0, new Object[] {2, 1, 0});
        omega.maskServices(mask, 9, false, true);
        host.passTime(200);
        SignInTest.page("private " + CALLER);
        waitForCallState(host, omega, 1);
        // The masked page adds nothing: there is only the registration's 0 and the later call's 1.
        assertEquals(List.of(0, 1), heard);
    }
}
