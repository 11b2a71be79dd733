/*
 * Robolectric tests that drive PTT calls end to end. Each test starts with signIn, waits until the
 * dispatch service is attached with the account's talkgroup joined, then acts through taps, typed
 * numbers, the PTT key or PttUtils calls. The other side is played by SignInTest.page, which sends
 * a page such as private, group, alert, idle or end with a number. Checks poll with waitFor, which
 * advances simulated time, and look at the top activity, widget texts, the dispatch call state,
 * toasts, played tones, notifications and the call log.
 */
package com.motorola.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.CallLog;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.calls.provider.IdenCallLogContract;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.host.Host;
import com.motorola.ptt.util.PttUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Calls from the app's screens and keys through the dispatch layers to the engine stand-in, signed in
 * as erin (100*200*305); other users' actions arrive as pages on the engine's UDP port.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest extends NetworkTest {

    /**
     * Set by signIn; every helper below reads it, so signIn must run first.
     */
    private Host host;

    /** Signed in and attached, on the main screen. */
    private void signIn() {
        host = SignInTest.signIn("erin", "secret5");
        // the first activation of an account offers a password change; not this job
        if (host.top() instanceof LoggedOutActivity) {
            host.tap(host.app.getString(R.string.cancel_label));
        }
        // attached, and the account's own talkgroup joined
        waitFor(() -> MainApp.getInstance().getIpDispatch().getDispatchServiceState().getState() == 0
                && PttUtils.getCurrentJoinedTgId()
                        == Integer.parseInt(NdmAccount.getCurrentNdmAccount().getTalkgroup()));
        // The main screen is expected on top only after the attach and join checked just above.
        assertEquals(MainActivity.class, host.top().getClass());
    }

    private void waitFor(BooleanSupplier condition) {
        // Allows at most 50 steps of 100 ms, giving a condition 5 seconds of simulated time; the
        // loop stops as soon as the condition holds.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            host.passTime(100);
        }
        // Checked once more, so a timeout fails with the current screen as its message.
        assertTrue(host.screen(), condition.getAsBoolean());
    }

    private void pttKey(boolean down) {
        int code = Integer.parseInt(PttUtils.getPreferredPttKeyCode(host.app));
        host.key(code, down, !down);
    }

    private String text(String id) {
        return String.valueOf(((TextView) host.find(id)).getText());
    }

    private boolean onCallScreen(String target, int pttState) {
        // Holds only when a call screen is on top, shows the target's name, and the PTT button
        // reads the given string resource. The button text thus doubles as a check on who holds
        // the floor.
        return host.top() instanceof PrivateCallActivity && text("name").equals(target)
                && text("ptt_button").equals(host.app.getString(pttState));
    }

    private DispatchCall.State callState() {
        return MainApp.getInstance().getIpDispatch().getForegroundDispatchCall().getState();
    }

    private boolean toast(String text) {
        return text.equals(String.valueOf(ShadowToast.getTextOfLatestToast()));
    }

    private boolean played(int rawId) {
        // A tone counts as played when the host's recorded sounds include a data source built from
        // the same raw resource's file descriptor, offset and length.
        try (AssetFileDescriptor fd = host.app.getResources().openRawResourceFd(rawId)) {
            return host.sounds.contains(
                    DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Whether the call log holds a row of the type for the number, written since the given time. */
    private boolean logged(String number, int type, long since) {
        // Only rows dated at or after since count, so rows logged before the test began are
        // ignored.
        try (Cursor c = host.app.getContentResolver().query(IdenCallLogContract.IdenCalls.CONTENT_URI, null,
                "number = ? AND type = ? AND date >= ?",
                new String[] {number, String.valueOf(type), String.valueOf(since)}, null)) {
            return c.getCount() > 0;
        }
    }

    private boolean notified(String text) {
        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            CharSequence shown = n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
            if (String.valueOf(shown).contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void privateCallFromTheDialerTakesAndGivesTheFloor() {
        signIn();
        long start = System.currentTimeMillis();
        // From the main screen the end call button opens the dialer; on the dialer, the same
        // button places the call.
        host.tap("end_call_button");
        assertEquals(DialerActivity.class, host.top().getClass());
        host.type("dialer_number", "100*200*304");
        host.tap("end_call_button");
        assertEquals("100*200*304", text("name"));

        pttKey(true);
        // Holding the key takes the floor: the button shows talking, and the talk permit tone
        // plays.
        waitFor(() -> onCallScreen("100*200*304", R.string.ptt_status_talking));
        waitFor(() -> played(R.raw.tone_talk_permit));
        pttKey(false);
        // Releasing the key gives the floor back while the call stays up in TALK_INHIBIT.
        waitFor(() -> callState() == DispatchCall.State.TALK_INHIBIT);
        assertEquals(host.app.getString(R.string.ptt_push_to_talk_btn), text("ptt_button"));

        host.tap("end_call_button");
        waitFor(() -> host.top() instanceof DialerActivity);
        assertEquals(Dispatch.DispatchState.IDLE, MainApp.getInstance().getIpDispatch().getDispatchState());
        waitFor(() -> logged("100*200*304", CallLog.Calls.OUTGOING_TYPE, start));
    }

    @Test
    public void incomingPrivateCallListensThenTalksBack() throws Exception {
        signIn();
        long start = System.currentTimeMillis();
        SignInTest.page("private 100*200*306");
        // An incoming private page opens the call screen in the listening state.
        waitFor(() -> onCallScreen("100*200*306", R.string.ptt_status_listening));

        // An idle page ends the other side's talk, so the call waits in LISTEN_INHIBIT and the
        // local key can take the floor.
        SignInTest.page("idle");
        waitFor(() -> callState() == DispatchCall.State.LISTEN_INHIBIT);
        pttKey(true);
        waitFor(() -> onCallScreen("100*200*306", R.string.ptt_status_talking));
        pttKey(false);

        // An end page closes the call screen, and the call is logged as incoming.
        SignInTest.page("end");
        waitFor(() -> !(host.top() instanceof PrivateCallActivity));
        waitFor(() -> logged("100*200*306", CallLog.Calls.INCOMING_TYPE, start));
    }

    @Test
    public void missedCallIsNotifiedAndLogged() throws Exception {
        signIn();
        long start = System.currentTimeMillis();
        // A missed page must produce both a notification containing the number and a missed row in
        // the log.
        SignInTest.page("missed 100*200*307");
        waitFor(() -> notified("100*200*307"));
        waitFor(() -> logged("100*200*307", CallLog.Calls.MISSED_TYPE, start));
    }

    @Test
    public void joinTalkgroupBroadcastAffiliates() {
        signIn();
        // The address #7 names talkgroup 7; the success toast, the stored joined id and the
        // dispatch service state must all show it.
        host.app.sendBroadcast(new Intent("com.motorola.ptt.JOIN_TALKGROUP").putExtra("address", "#7"));
        waitFor(() -> toast(host.app.getString(R.string.msg_successfully_joined)));
        assertEquals(7, PttUtils.getCurrentJoinedTgId());
        assertEquals(7, MainApp.getInstance().getIpDispatch().getDispatchServiceState().getTalkgroupId());
    }

    @Test
    public void groupCallJoinsTheTalkgroupAndTakesTheFloor() {
        signIn();
        long start = System.currentTimeMillis();
        PttUtils.dialGroup(host.top(), "5");
        host.settle();
        assertEquals("Talkgroup 5", text("name"));

        // the talkgroup is joined first; the call then comes up on a new call screen
        pttKey(true);
        pttKey(false);
        // After the join, the new call screen waits with the push to talk label in TALK_INHIBIT,
        // and talkgroup 5 is now the joined one.
        waitFor(() -> onCallScreen("Talkgroup 5", R.string.ptt_push_to_talk_btn)
                && callState() == DispatchCall.State.TALK_INHIBIT);
        assertEquals(5, PttUtils.getCurrentJoinedTgId());
        pttKey(true);
        waitFor(() -> onCallScreen("Talkgroup 5", R.string.ptt_status_talking));
        pttKey(false);

        host.tap("end_call_button");
        waitFor(() -> host.top() instanceof MainActivity);
        // A group call is logged under the talkgroup number alone.
        waitFor(() -> logged("5", CallLog.Calls.OUTGOING_TYPE, start));
    }

    @Test
    public void incomingGroupCallCarriesTheTalker() throws Exception {
        signIn();
        PttUtils.joinGroup(host.top(), "7");
        host.settle();
        // The join is awaited, so the group page below lands on the joined talkgroup.
        waitFor(() -> PttUtils.getCurrentJoinedTgId() == 7);

        SignInTest.page("group 100*200*307");
        waitFor(() -> onCallScreen("Talkgroup 7", R.string.ptt_status_listening));
        List<DispatchConnection> connections =
                MainApp.getInstance().getIpDispatch().getForegroundDispatchCall().getConnections();
        // The talker named in the group page is the last connection of the foreground call.
        assertEquals("100*200*307", connections.get(connections.size() - 1).getAddress());
        SignInTest.page("end");
        waitFor(() -> !(host.top() instanceof PrivateCallActivity));
    }

    @Test
    public void callAlertSentEndsWithTheAcknowledgement() {
        signIn();
        PttUtils.dialCallAlert(host.top(), "100*200*304");
        host.settle();
        assertEquals(CallInterfaceActivity.class, host.top().getClass());
        assertEquals("100*200*304", text("ca_mt_name"));
        host.tap(host.app.getString(R.string.mo_ca_push_btn));
        // The success toast is the string resource followed directly by the number; after it, the
        // acknowledgement tone plays.
        waitFor(() -> toast(host.app.getString(R.string.alert_successful_toast) + "100*200*304"));
        waitFor(() -> played(R.raw.tone_ca_ack_rcvd));
    }

    @Test
    public void receivedCallAlertIsAnsweredWithAPrivateCall() throws Exception {
        signIn();
        SignInTest.page("alert 100*200*306");
        // find throws IllegalArgumentException while the alert screen is not shown, so that case
        // counts as not yet.
        waitFor(() -> {
            try {
                return text("ca_mt_name").equals("100*200*306");
            } catch (IllegalArgumentException notShown) {
                return false;
            }
        });
        // find fails when a label is missing, so these two calls check that both later and dismiss
        // are offered.
        host.find(host.app.getString(R.string.later_label));
        host.find(host.app.getString(R.string.dismiss_label));
        // the network ends the alert page itself; the user answers after that
        waitFor(() -> !PttUtils.isDispatchCallActive());
        host.tap(host.app.getString(R.string.make_dc));
        waitFor(() -> host.top() instanceof PrivateCallActivity && text("name").equals("100*200*306"));
    }

    @Test
    public void malformedNumberIsRefused() {
        signIn();
        host.tap("end_call_button");
        // The empty middle field makes the number invalid, so it is refused with a toast and the
        // dialer stays on top.
        host.type("dialer_number", "100**301");
        host.tap("end_call_button");
        assertTrue(toast(host.app.getString(R.string.msg_dispatch_invalid_number)));
        assertEquals(DialerActivity.class, host.top().getClass());
    }

    @Test
    public void callOutOfServiceGivesTheNotInServiceMessage() {
        signIn();
        // the device loses its data network
        NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
        // No active network plus a DISCONNECTED broadcast makes the dispatch service leave state
        // 0.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, lost));
        waitFor(() -> MainApp.getInstance().getIpDispatch().getDispatchServiceState().getState() != 0);

        PttUtils.dialPrivate(host.top(), "100*200*304");
        host.settle();
        pttKey(true);
        pttKey(false);
        // Without service, a PTT press gives the restricted message and opens no call screen.
        assertTrue(toast(host.app.getString(R.string.msg_service_restricted)));
        assertFalse(host.top() instanceof PrivateCallActivity);
    }

    @Test
    public void unreachableTargetEndsWithThatCause() {
        signIn();
        // This target is expected to be reported unreachable while the key is still held, after
        // which the call screen closes.
        PttUtils.dialPrivate(host.top(), "100*200*399");
        host.settle();
        pttKey(true);
        waitFor(() -> toast(host.app.getString(R.string.error_target_not_reachable)));
        pttKey(false);
        waitFor(() -> !(host.top() instanceof PrivateCallActivity));
    }
}
