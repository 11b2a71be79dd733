/*
 * Checks the main screen's contact and talkgroup lists, signed in as frank. mainScreen signs in
 * and polls until the list shows the expected number of rows. The helpers read state back out:
 * names walks the list's cursor rows, section asks the adapter's SectionIndexer, and pttNumbers
 * and contactId query the contacts provider. saveInContactsApp and answer imitate another app by
 * writing a contact with a batch and then delivering the result of the last outgoing intent. Each
 * test starts from a fresh sign-in and drives the UI through Host.
 */
package com.motorola.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.motorola.ptt.host.Host;
import com.motorola.ptt.sync.ContactManager;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.PttUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The contacts and talkgroups of the main screen, signed in as frank (talkgroup 5 in the network's
 * table): the bundled preload or the phonebook of the provisioning stand-in fills the list.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest extends NetworkTest {

    /**
     * The three bundled contacts in display-name order, which is the order the list shows them.
     */
    private static final List<String> PRELOAD = Arrays.asList("Dispatch", "Field Team 1", "Field Team 2");

    /** Signs in (through the network's activation) and waits for the contacts the sign-in's sync brings. */
    static Host mainScreen(int contacts) {
        // host.screen() is the failure message, so a timeout prints what was on screen.
        Host host = SignInTest.signIn("frank", "secret6");
        assertTrue(host.screen(), waitFor(host, () -> names(host).size() == contacts));
        return host;
    }

    /**
     * Polls up to 100 times, 100 ms of simulated time each, then returns the final check so
     * callers can assert on it.
     */
    static boolean waitFor(Host host, BooleanSupplier done) {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            host.passTime(100);
        }
        return done.getAsBoolean();
    }

    static boolean shows(Host host, String text) {
        // host.find throws IllegalArgumentException when nothing matches; this turns that into
        // false.
        try {
            host.find(text);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** The display names of the rows of the top activity's list. */
    static List<String> names(Host host) {
        List<String> names = new ArrayList<>();
        // Returns an empty list while another activity is on top or the list is not yet shown, so
        // polling callers keep waiting instead of failing mid-transition.
        if (!(host.top() instanceof MainActivity) || !shows(host, "list")) {
            return names;
        }
        ListView list = (ListView) host.find("list");
        for (int i = 0; i < list.getCount(); i++) {
            // The list is cursor-backed: each item is the adapter's Cursor moved to that row, so
            // the name is read by column.
            Cursor c = (Cursor) list.getItemAtPosition(i);
            names.add(c.getString(c.getColumnIndex(Contacts.DISPLAY_NAME)));
        }
        return names;
    }

    static String section(Host host, int position) {
        SectionIndexer indexer = (SectionIndexer) ((ListView) host.find("list")).getAdapter();
        // Maps the row to its section index and then to that section's label; for the preload,
        // position 1 is "Field Team 1" and gives "F".
        return indexer.getSections()[indexer.getSectionForPosition(position)].toString();
    }

    /** The PTT numbers (data1) of a contact's PTT and call alert rows. */
    static List<String> pttNumbers(Host host, long contactId) {
        List<String> numbers = new ArrayList<>();
        // Matches every mimetype with the PTT profile prefix and orders by row id, so the PTT row
        // and the call alert row come in insert order. The tests expect two equal numbers.
        try (Cursor c = host.app.getContentResolver().query(Data.CONTENT_URI, new String[] {Data.DATA1},
                Data.CONTACT_ID + "=? AND " + Data.MIMETYPE + " LIKE 'vnd.android.cursor.item/vnd.iden20.profile%'",
                new String[] {String.valueOf(contactId)}, Data._ID)) {
            while (c.moveToNext()) {
                numbers.add(c.getString(0));
            }
        }
        return numbers;
    }

    static long contactId(Host host, String name) {
        try (Cursor c = host.app.getContentResolver().query(Contacts.CONTENT_URI, new String[] {Contacts._ID},
                Contacts.DISPLAY_NAME + "=?", new String[] {name}, null)) {
            // Gives -1 when no contact has that display name; the delete test relies on this.
            return c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    /** What the contacts app does when the user saves a new contact there: the contact's URI. */
    static Uri saveInContactsApp(Host host, String name, String phone) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Operation 0 creates the raw contact under another account's type, like a contact saved
        // outside this app.
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, "com.google").build());
        // The back reference to index 0 fills in the raw contact id that the first operation
        // produced, so all three inserts must run in one batch.
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, name).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, phone).build());
        host.app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        // The contact is found again by display name, so the name must be unique among contacts.
        return ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId(host, name));
    }

    /** The other app answers the last intent it got with RESULT_OK and the contact. */
    static void answer(Host host, Uri contact) {
        // foreignIntents records intents sent to other apps; the newest one is the request this
        // reply answers.
        Intent asked = host.foreignIntents.get(host.foreignIntents.size() - 1);
        // Delivers the reply to the top activity's onActivityResult as if the other app had
        // finished; settle then runs what that triggers.
        shadowOf(host.top()).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(contact));
        host.settle();
    }

    @Test
    public void preloadListsPttContactsByNameWithSections() {
        Host host = mainScreen(3);
        assertEquals(PRELOAD, names(host));
        assertEquals("D", section(host, 0));
        assertEquals("F", section(host, 1));
        // The "F" header is drawn once, above "Field Team 1".
        assertTrue(host.screen().contains("#header_text \"F\""));
        // Talkgroups are not mixed into the contact list.
        assertFalse(shows(host, "Talkgroup 5"));
    }

    @Test
    public void phonebookSyncListsTheOtherAccountsOfTheFleet() {
        // A new install starts a new process, which has no ids in the sync's static cache of PTT
        // contacts; Robolectric keeps static fields from the tests before.
        ReflectionHelpers.setStaticField(ContactManager.class, "mContactsPttCache", new HashMap<Long, Long>());
        // what the hidden setting "account_contacts_sync_enabled" stores
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("account_contacts_sync_enabled", true).commit();
        // Nine accounts arrive from the phonebook, and frank, the signed-in account, is not among
        // them.
        Host host = mainScreen(9);
        assertEquals(Arrays.asList("alice", "bob", "carol", "dave", "erin", "gina", "hank", "ivy", "jack"),
                names(host));
        // Row 8 is "jack", the last row, so its section is "J".
        assertEquals("J", section(host, 8));
        // Both of carol's PTT rows carry her fleet number.
        assertEquals(Arrays.asList("100*200*303", "100*200*303"), pttNumbers(host, contactId(host, "carol")));
    }

    @Test
    public void searchFindsByNameAndByNumber() {
        Host host = mainScreen(3);
        host.tap("searchItem");
        // The name search ignores case: "team" matches both Field Team rows.
        host.type("searchItem", "team");
        assertTrue(waitFor(host, () -> names(host).equals(Arrays.asList("Field Team 1", "Field Team 2"))));
        assertTrue(shows(host, "2 found"));

        // A PTT number also matches, and only the one contact that holds it.
        host.type("searchItem", "100*200*303");
        assertTrue(waitFor(host, () -> names(host).equals(Arrays.asList("Field Team 2"))));
        assertTrue(shows(host, "1 found"));
    }

    @Test
    public void searchThatFindsNothingShowsNoRows() {
        Host host = mainScreen(3);
        host.tap("searchItem");
        host.type("searchItem", "zzz");
        assertTrue(waitFor(host, () -> shows(host, "0 found")));
        assertTrue(names(host).isEmpty());
        // An empty result shows only the "0 found" count, not the help text for an empty
        // phonebook.
        assertFalse(shows(host, host.app.getString(R.string.noContactsHelpText)));
    }

    @Test
    public void talkgroupsListAndOpenTheirDetail() {
        Host host = mainScreen(3);
        // The mode item switches the list from contacts to talkgroups.
        host.menu("modeItem");
        assertTrue(waitFor(host, () -> names(host).equals(Arrays.asList("Talkgroup 5", "Talkgroup 7"))));
        assertTrue(shows(host, "Talkgroups"));

        host.tap("Talkgroup 5");
        // The detail screen loads asynchronously; "#5" shows once it has loaded.
        assertTrue(waitFor(host, () -> host.top() instanceof TalkGroupDetailActivity && shows(host, "#5")));
        assertEquals("Talkgroup 5", ((TextView) host.find("group_header_text_primary")).getText().toString());
        assertTrue(shows(host, host.app.getString(R.string.Omega_Talk_Group)));
    }

    @Test
    public void joinATalkgroupFromItsDetail() {
        Host host = mainScreen(3);
        host.menu("modeItem");
        assertTrue(waitFor(host, () -> names(host).contains("Talkgroup 7")));
        host.tap("Talkgroup 7");
        assertTrue(waitFor(host, () -> shows(host, "Join talkgroup")));

        host.tap("Join talkgroup");
        // After joining, the button is replaced by the "Joined talkgroup" label and the joined id
        // becomes 7.
        assertTrue(waitFor(host, () -> shows(host, "Joined talkgroup")));
        assertEquals(7, PttUtils.getCurrentJoinedTgId());
        assertEquals("Talkgroup joined", ShadowToast.getTextOfLatestToast());
        assertFalse(shows(host, "Join talkgroup"));
    }

    @Test
    public void silencedTalkgroupCallsAreNotHeard() throws Exception {
        Host host = mainScreen(3);
        host.menu("modeItem");
        assertTrue(waitFor(host, () -> names(host).contains("Talkgroup 5")));
        // A long press opens the row's context menu, which offers "Join talkgroup".
        host.hold("Talkgroup 5");
        host.tap("Join talkgroup");
        assertTrue(waitFor(host, () -> PttUtils.getCurrentJoinedTgId() == 5));

        host.menu("settingsItem");
        host.tap("Silence talkgroups");
        // Silencing leaves the joined talkgroup (id 0 afterwards) and stores the preference as
        // true.
        assertTrue(waitFor(host, () -> PttUtils.getCurrentJoinedTgId() == 0));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("preferences_talkgroup", false));
        SignInTest.page("group 100*200*301");
        host.passTime(2000);
        // A group page arrives two seconds before this check, yet SettingsActivity stays on top
        // because no call screen opened.
        assertEquals(SettingsActivity.class, host.top().getClass());
    }

    @Test
    public void addContactAsksTheContactsAppAndListsWhatItSaved() throws Exception {
        Host host = mainScreen(3);
        host.menu("addItem");
        assertEquals(AddContactActivity.class, host.top().getClass());
        // AddContactActivity hands the work to the contacts app with ACTION_INSERT on the contacts
        // URI.
        Intent insert = host.foreignIntents.get(host.foreignIntents.size() - 1);
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(Contacts.CONTENT_URI, insert.getData());

        answer(host, saveInContactsApp(host, "gina", "100*200*307"));
        // gina's number has the PTT form, so she joins the list, sorted after the preload.
        assertTrue(waitFor(host, () -> names(host).equals(Arrays.asList("Dispatch", "Field Team 1", "Field Team 2", "gina"))));
    }

    @Test
    public void contactSavedWithoutPttNumberIsReported() throws Exception {
        Host host = mainScreen(3);
        host.menu("addItem");
        // "555 0100" has no PTT form: a toast reports it and the list stays the preload.
        answer(host, saveInContactsApp(host, "Plumber", "555 0100"));
        assertEquals(host.app.getString(R.string.contactSavedWithoutPttToast), ShadowToast.getTextOfLatestToast());
        assertTrue(waitFor(host, () -> PRELOAD.equals(names(host))));
    }

    @Test
    public void numberAddedToAnExistingContact() throws Exception {
        Host host = mainScreen(3);
        // what the recent calls' "Add to contacts" does for a number
        ContactUtils.addContact(host.top(), "insert contact", "100*200*307");
        host.settle();
        assertTrue(shows(host, "Add 100*200*307 to contacts?"));
        // Choosing an existing contact sends ACTION_PICK, which answer then replies to.
        host.tap("Existing contact");
        assertEquals(Intent.ACTION_PICK, host.foreignIntents.get(host.foreignIntents.size() - 1).getAction());

        long id = contactId(host, "Field Team 1");
        answer(host, ContentUris.withAppendedId(Contacts.CONTENT_URI, id));
        // The picked contact opens in the editor with the new number already filled in.
        assertEquals(ContactsEditActivity.class, host.top().getClass());
        assertTrue(shows(host, "100*200*307"));
        host.tap("btn_save");
        assertTrue(waitFor(host, () -> host.top() instanceof MainActivity));
        // Saving writes the number into both of the contact's PTT rows.
        assertEquals(Arrays.asList("100*200*307", "100*200*307"), pttNumbers(host, id));
    }

    @Test
    public void editSavesNameAndPttNumber() {
        Host host = mainScreen(3);
        long id = contactId(host, "Field Team 1");
        host.hold("Field Team 1");
        host.tap("Edit contact");
        assertEquals(ContactsEditActivity.class, host.top().getClass());
        assertTrue(shows(host, "100*200*302"));

        // name1 is the family name and name2 the given name, so the display name becomes "Anna
        // Smith", which sorts first.
        host.type("name1", "Smith");
        host.type("name2", "Anna");
        host.type("number", "100*200*309");
        host.tap("btn_save");
        assertEquals(host.app.getString(R.string.contact_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(waitFor(host, () -> names(host).equals(Arrays.asList("Anna Smith", "Dispatch", "Field Team 2"))));
        assertEquals(Arrays.asList("100*200*309", "100*200*309"), pttNumbers(host, id));
    }

    @Test
    public void deleteAContactFromTheList() {
        Host host = mainScreen(3);
        host.hold("Field Team 1");
        // Deleting asks for confirmation, so "OK" must be tapped before the row goes.
        host.tap("Delete contact");
        host.tap("OK");
        assertTrue(waitFor(host, () -> names(host).equals(Arrays.asList("Dispatch", "Field Team 2"))));
        assertEquals(-1, contactId(host, "Field Team 1"));
    }

    @Test
    public void quickContactCardCallsTheContact() {
        Host host = mainScreen(3);
        // Tapping the first row's photo opens the quick contact card for "Dispatch".
        host.tap("photo");
        assertTrue(waitFor(host, () -> host.top() instanceof QuickContactActivity && shows(host, "Call alert")));
        assertTrue(shows(host, "Dispatch"));
        assertTrue(shows(host, "100*200*301"));

        host.tap("Private call");
        assertTrue(waitFor(host, () -> host.top() instanceof PrivateCallActivity));
        assertTrue(shows(host, "Dispatch"));
        assertTrue(shows(host, "100*200*301"));
    }

    @Test
    public void contactDetailSendsACallAlert() {
        Host host = mainScreen(3);
        host.tap("Field Team 2");
        assertTrue(waitFor(host, () -> host.top() instanceof ContactsDetailActivity && shows(host, "100*200*303")));
        assertTrue(shows(host, "Private call"));

        // The secondary icon opens the call alert screen with the contact's name and number filled
        // in.
        host.tap("secondary_icon");
        assertTrue(waitFor(host, () -> host.top() instanceof CallInterfaceActivity && shows(host, "Send")));
        assertTrue(shows(host, "Field Team 2"));
        assertTrue(shows(host, "100*200*303"));
    }
}
