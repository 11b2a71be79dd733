package com.motorola.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.motorola.ptt.call.CallInfo;
import com.motorola.ptt.calls.provider.IdenCallLogContract.IdenCalls;
import com.motorola.ptt.host.Host;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.PttUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


/**
 * The recents tab of the main screen on calls the app logged itself: missed calls paged by the
 * engine's stand-in, ended calls through ContactUtils.addCallLog as the call code logs them.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentsTest extends NetworkTest {

    /**
     * Only some tests give the first number a contact, so its rows show either "Bob" or the raw
     * number; the second number never has a contact.
     */
    private static final String BOB = "100*200*308";
    private static final String CAROL = "100*200*309";

    /** The call log's database is one per process, here shared by all tests: each test starts and ends with it empty. */
    @Before
    @After
    public void emptyCallLog() {
        // A null selection deletes every row.
        RuntimeEnvironment.getApplication().getContentResolver().delete(IdenCalls.CONTENT_URI, null, null);
    }

    /** Gina on the main screen; a first sign-in since the network started asks for a new password: not now. */
    private static Host signedIn() {
        Host host = SignInTest.signIn("gina", "secret7");
        // Cancel keeps the current password and leads on to the main screen, which the assertion
        // below checks.
        if (host.top() instanceof LoggedOutActivity) {
            host.tap(host.app.getString(R.string.cancel_label));
        }
        assertEquals(MainActivity.class, host.top().getClass());
        return host;
    }

    /** A private call from this number missed, as the network pages it to the engine's stand-in. */
    private static void missed(Host host, String number) throws Exception {
        SignInTest.page("missed " + number);
        // Waits until the newest row, since logged sorts by date descending, is this number
        // followed by a space; up to 40 steps of 50 ms, returning quietly on timeout.
        for (int i = 0; i < 40 && !logged(host).startsWith(number + " "); i++) {
            host.passTime(50);
        }
    }

    /** A private call that ended, logged as the call code does. */
    private static void logCall(Host host, int type, String number, long start, long stop) {
        CallInfo info = new CallInfo();
        // Tests pass a CallLog.Calls type constant here, and it decides the row's type icon and
        // the detail's type text.
        info.callLogType = type;
        info.ndmAdress = number;
        info.createTime = start;
        info.callStopTime = stop;
        CallerInfoAsyncQuery.CallerInfo ci = new CallerInfoAsyncQuery.CallerInfo();
        ci.numberType = 1001;
        // The snapshot is taken before the write so the loop below sees any change, including a
        // first row appearing in an empty table.
        String before = logged(host);
        ContactUtils.addCallLog(ci, host.app, info);
        // Up to 40 steps of 50 ms of simulated time.
        for (int i = 0; i < 40 && logged(host).equals(before); i++) {
            host.passTime(50);
        }
    }

    /** A contact on the device with this number. */
    private static long contact(Host host, String name, String number) {
        ContentResolver cr = host.app.getContentResolver();
        ContentValues v = new ContentValues();
        v.put(ContactsContract.RawContacts.DISPLAY_NAME_PRIMARY, name);
        // The raw contact id is returned so a test can compare it with the id in the
        // contact-detail intent.
        long raw = ContentUris.parseId(cr.insert(ContactsContract.RawContacts.CONTENT_URI, v));
        v = new ContentValues();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        v.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        // For the phone MIME type, DATA1 holds the number.
        v.put(ContactsContract.Data.DATA1, number);
        cr.insert(ContactsContract.Data.CONTENT_URI, v);
        return raw;
    }

    /** The call log, newest first, as "number new;" a row. */
    private static String logged(Host host) {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = host.app.getContentResolver().query(IdenCalls.CONTENT_URI,
                new String[] {"number", "new"}, null, null, "date DESC")) {
            while (c.moveToNext()) {
                sb.append(c.getString(0)).append(' ').append(c.getInt(1)).append(';');
            }
        }
        return sb.toString();
    }

    private static void showRecents(Host host, String waitFor) {
        host.tap(host.app.getString(R.string.ptx_targetselector_tab_rctcall_title));
        // The screen dump quotes each text, so matching the quoted label finds a whole label and
        // not part of a longer one.
        for (int i = 0; i < 60 && !host.screen().contains('"' + waitFor + '"'); i++) {
            host.passTime(100);
        }
    }

    /** The recents list's row at this position, as its adapter makes it. */
    private static View row(Host host, int position) {
        ListView list = (ListView) host.find("list");
        // Asking the adapter with a null convertView builds a fresh row for any position,
        // including rows the ListView has not laid out.
        return list.getAdapter().getView(position, null, list);
    }

    /** The rows of the recents list, each as "line1 groupSize;". */
    private static String listed(Host host) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ((ListView) host.find("list")).getCount(); i++) {
            View row = row(host, i);
            // Rows without a groupSize view add no suffix. A grouped row reads like "Bob (2);",
            // and an expanded member row reads "Bob;".
            TextView size = row.findViewById(R.id.groupSize);
            sb.append(((TextView) row.findViewById(R.id.line1)).getText())
                    .append(size == null ? "" : " " + size.getText()).append(';');
        }
        return sb.toString();
    }

    private static int typeIcon(Host host, int position) {
        ImageView icon = row(host, position).findViewById(R.id.call_type_icon);
        // Compares icons by the drawable resource they were created from, not by the drawable
        // instance.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** Whether the missed calls' notice (NotificationBoss's notification 5) is up. */
    private static boolean missedNotice(Host host) {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification n : nm.getActiveNotifications()) {
            if (n.getId() == 5) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void listGroupsCallsByNumberNewestFirstWithNamesAndTypeIcons() throws Exception {
        Host host = signedIn();
        contact(host, "Bob", BOB);
        long now = System.currentTimeMillis();
        // Two calls from the same contact, the outgoing one newer; the missed call paged next is
        // newer than both.
        logCall(host, CallLog.Calls.INCOMING_TYPE, BOB, now - 600000, now - 590000);
        logCall(host, CallLog.Calls.OUTGOING_TYPE, BOB, now - 300000, now - 295000);
        missed(host, CAROL);

        showRecents(host, "Bob");
        // Newest first: the missed call, then the contact's two calls collapsed into one row with
        // count 2. That row's icon comes from its newest call, the outgoing one.
        assertEquals(CAROL + ";Bob (2);", listed(host));
        assertEquals(R.drawable.ic_call_log_list_missed_call, typeIcon(host, 0));
        assertEquals(R.drawable.ic_call_log_list_outgoing_call, typeIcon(host, 1));

        // Tapping a group expands it: the group row stays and one row follows per call, newest
        // first, so row 3 is the older, incoming call.
        host.tap("Bob");
        assertEquals(CAROL + ";Bob (2);Bob;Bob;", listed(host));
        assertEquals(R.drawable.ic_call_log_list_incoming_call, typeIcon(host, 3));
    }

    @Test
    public void rowOpensDetailWithTypeTimeAndActions() throws Exception {
        Host host = signedIn();
        long person = contact(host, "Bob", BOB);
        long start = System.currentTimeMillis() - 300000;
        logCall(host, CallLog.Calls.INCOMING_TYPE, BOB, start, start + 5000);
        showRecents(host, "Bob");

        host.tap("Bob");
        assertEquals(RecentDetailActivity.class, host.top().getClass());
        assertEquals(host.app.getString(R.string.type_incoming_private),
                ((TextView) host.find("type")).getText().toString());
        // The expected text is built with the same formatter and flags, so the check does not
        // depend on locale or time zone.
        assertEquals(DateUtils.formatDateRange(host.top(), start, start, DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR),
                ((TextView) host.find("time")).getText().toString());

        host.tap(host.app.getString(R.string.menu_view_contact));
        assertEquals(ContactsDetailActivity.class, host.top().getClass());
        assertEquals(person, ContentUris.parseId(host.top().getIntent().getData()));
        // Back from the contact screen returns to the call detail for the next tap.
        host.key(android.view.KeyEvent.KEYCODE_BACK, true, true);

        // The detail's secondary icon starts a call to the logged number, which opens the call
        // screen with that address.
        host.tap("secondary_icon");
        assertEquals(CallInterfaceActivity.class, host.top().getClass());
        assertEquals(BOB, host.top().getIntent().getStringExtra("address"));
        assertTrue(host.screen().contains('"' + host.app.getString(R.string.Omage_Alert) + '"'));
    }

    @Test
    public void detailOfUnknownCallerCallsBackAndOffersToAddContact() throws Exception {
        Host host = signedIn();
        missed(host, CAROL);
        showRecents(host, CAROL);

        // With no contact, the row and the detail show the raw number.
        host.tap(CAROL);
        assertEquals(host.app.getString(R.string.type_missed_private),
                ((TextView) host.find("type")).getText().toString());
        host.tap(host.app.getString(R.string.recentCalls_addToContact));
        assertEquals(AddContactActivity.class, host.top().getClass());
        assertTrue(host.screen().contains(host.app.getString(R.string.addToContactsDialog, CAROL)));
        host.tap(host.app.getString(R.string.existingContact));
        // Back leaves the add-contact screen and returns to the detail, whose PTT action is tapped
        // next.
        host.key(android.view.KeyEvent.KEYCODE_BACK, true, true);

        host.tap(host.app.getString(R.string.Omega_PTT));
        assertEquals(PrivateCallActivity.class, host.top().getClass());
        assertEquals(CAROL, ((TextView) host.find("name")).getText().toString());
    }

    @Test
    public void contextMenuRemovesOneEntryThenAGroup() throws Exception {
        Host host = signedIn();
        long now = System.currentTimeMillis();
        logCall(host, CallLog.Calls.INCOMING_TYPE, BOB, now - 600000, now - 590000);
        logCall(host, CallLog.Calls.INCOMING_TYPE, BOB, now - 300000, now - 295000);
        missed(host, CAROL);
        showRecents(host, CAROL);
        // With no contact, the two calls group under the raw number.
        assertEquals(CAROL + ";" + BOB + " (2);", listed(host));

        String remove = host.app.getString(R.string.recentCalls_removeFromRecentList);
        // A long press opens the context menu. Removing the single row deletes one entry; removing
        // the group row deletes both of its calls, which the empty table below confirms.
        host.hold(CAROL);
        host.tap(remove);
        host.passTime(200);
        assertEquals(BOB + " (2);", listed(host));

        host.hold(BOB);
        host.tap(remove);
        host.passTime(200);
        assertEquals("", listed(host));
        assertEquals("", logged(host));
    }

    @Test
    public void menuClearsAllAfterConfirming() throws Exception {
        Host host = signedIn();
        long now = System.currentTimeMillis();
        logCall(host, CallLog.Calls.OUTGOING_TYPE, BOB, now - 300000, now - 295000);
        missed(host, CAROL);
        showRecents(host, CAROL);

        // Clear asks for confirmation first; nothing is deleted until OK.
        host.menu("clearItem");
        assertTrue(host.screen().contains(host.app.getString(R.string.recent_items_delete_confirm)));
        host.tap(host.app.getString(android.R.string.ok));
        host.passTime(200);
        assertEquals("", listed(host));
        assertEquals("", logged(host));
    }

    @Test
    public void showingTheRecentTabMarksMissedCallsSeenAndClearsTheirNotice() throws Exception {
        Host host = signedIn();
        missed(host, CAROL);
        assertTrue(missedNotice(host));
        assertEquals(CAROL + " 1;", logged(host));

        showRecents(host, CAROL);
        host.passTime(200);
        // Showing the tab turns the row's new flag from 1 to 0 and cancels the missed-call notice.
        assertEquals(CAROL + " 0;", logged(host));
        assertFalse(missedNotice(host));

        // on the contacts tab a new missed call stays unseen, also when the main screen is back after a call
        host.tap(host.app.getString(R.string.ptx_targetselector_tab_contact_title));
        missed(host, BOB);
        // A private call to a third number, ended at once, brings the main screen back while the
        // contacts tab is still selected.
        PttUtils.dialPrivate(host.top(), "100*200*306");
        host.settle();
        host.tap("end_call_button");
        assertEquals(MainActivity.class, host.top().getClass());
        host.passTime(500);
        // The missed call from the contact's number stays unseen and its notice stays up, because
        // the recents tab was not shown.
        assertEquals(BOB + " 1;" + CAROL + " 0;", logged(host));
        assertTrue(missedNotice(host));

        showRecents(host, BOB);
        host.passTime(200);
        assertEquals(BOB + " 0;" + CAROL + " 0;", logged(host));
        assertFalse(missedNotice(host));
    }

    @Test
    public void detailOfARemovedRowSaysSoAndCloses() throws Exception {
        Host host = signedIn();
        contact(host, "Bob", BOB);
        long now = System.currentTimeMillis();
        logCall(host, CallLog.Calls.INCOMING_TYPE, BOB, now - 300000, now - 295000);
        showRecents(host, "Bob");
        host.tap("Bob");
        host.tap(host.app.getString(R.string.menu_view_contact));

        // the entry goes while the contact is shown (another screen cleared the list)
        host.app.getContentResolver().delete(IdenCalls.CONTENT_URI, null, null);
        host.key(android.view.KeyEvent.KEYCODE_BACK, true, true);

        // Returning to that detail shows an error toast and closes it. The main screen's list no
        // longer has the row.
        assertEquals(host.app.getString(R.string.toast_call_detail_error), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class, host.top().getClass());
        assertFalse(host.screen().contains("\"Bob\""));
    }
}
