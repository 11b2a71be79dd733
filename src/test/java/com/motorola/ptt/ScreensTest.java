/*
 * Tests several screens reached from the main screen. Each test signs in through the shared
 * sign-in helper, then either acts on the UI or sends the broadcasts and intents the app reacts
 * to. The cases are: the speaker toggle checked against the audio manager, the help page URL,
 * turning the service off through the widget broadcast and back on through the dialog, and the
 * invite screen fed with contacts inserted in one batch. Outgoing intents are read from
 * host.foreignIntents. The tall screen qualifier lets the invite list lay out every row as a
 * child, which getChildAt and the child-count wait rely on.
 */
package com.motorola.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderOperation;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;

import com.motorola.ptt.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

/** The speaker toggle, help, the service dialog and the invite screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp")
public class ScreensTest extends NetworkTest {

    @Test
    public void speakerButtonTogglesTheSpeaker() {
        Host host = Hank.signIn();
        // State is read from the audio manager itself, so the test checks the effect as well as
        // the button's icon.
        AudioModeManager audio = MainApp.getInstance().mAudioModeManager;
        boolean before = audio.isSpeakerOn();
        ImageButton speaker = (ImageButton) host.find("speaker_button");
        // The resource id the icon was created from, kept to check that it changes on the first
        // tap and returns on the second.
        int icon = shadowOf(speaker.getDrawable()).getCreatedFromResId();

        host.tap("speaker_button");
        assertEquals(!before, audio.isSpeakerOn());
        assertNotEquals(icon, shadowOf(speaker.getDrawable()).getCreatedFromResId());

        host.tap("speaker_button");
        assertEquals(before, audio.isSpeakerOn());
        assertEquals(icon, shadowOf(speaker.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void helpShowsTheHelpPageForThisApp() {
        Host host = Hank.signIn();
        host.menu("helpItem");
        assertEquals(HelpActivity.class, host.top().getClass());
        String url = shadowOf((WebView) host.find("help")).getLastLoadedUrl();
        // Only the start and end are fixed; the query value after "m=" is not checked.
        assertTrue(url, url.startsWith("https://www.help.example/hc/help.aspx?m="));
        assertTrue(url, url.endsWith("&client=com.motorola.ptt&app-version=1.0"));
    }

    /** A call tried while the service is off (switched off from the widget) offers to turn it on. */
    @Test
    public void callWithTheServiceOffOffersToTurnItOn() {
        Host host = Hank.signIn();
        // From the main screen this button opens the dialer, as asserted next.
        host.tap("end_call_button");
        assertEquals(DialerActivity.class, host.top().getClass());
        // The same broadcast as a tap on the switch widget; it switches the service off, and the
        // wait below confirms the detach.
        host.app.sendBroadcast(new Intent(SwitchWidget.SWITCHWIDGET_ACTION_CLICK).setPackage(host.app.getPackageName()));
        assertTrue(Hank.waitFor(host, () -> !Hank.attached()));

        host.tap("end_call_button");
        assertEquals(DialogActivity.class, host.top().getClass());
        // The dialog is found by its title text, which is formatted with the app's name.
        host.find(host.app.getString(R.string.app_not_enabled_dialog_title, host.app.getString(R.string.app_name)));
        // Yes turns the service back on and closes the dialog, back to the dialer.
        host.tap(host.app.getString(android.R.string.yes));
        assertEquals(DialerActivity.class, host.top().getClass());
        assertTrue(Hank.waitFor(host, Hank::attached));
    }

    /** Contacts with an e-mail address and a mobile number each. */
    private static void addContacts(Host host, int count) throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // back is the index of this contact's raw-contact insert, so its three data rows take
            // the id that insert gets when the batch is applied.
            int back = ops.size();
            ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                    .withValue(RawContacts.ACCOUNT_TYPE, null).build());
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, back)
                    .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.DISPLAY_NAME, String.format("Friend %02d", i)).build());
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, back)
                    .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                    .withValue(Email.DATA, String.format("friend%02d@mail.example", i)).build());
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, back)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
                    .withValue(Phone.NUMBER, String.format("55501%02d", i)).build());
        }
        // All inserts go through one applyBatch call, so back-references resolve within the batch.
        host.app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    /** The invite menu entry is off in this build; its screen opens as the entry would open it. */
    private static Host openInvite(int contacts, int mode) throws Exception {
        Host host = Hank.signIn();
        addContacts(host, contacts);
        // Opens the invite screen directly through the static method.
        MainActivity.createInviteFriendDialog(host.top());
        host.settle();
        assertEquals(InviteActivity.class, host.top().getClass());
        // mode is the string resource of the email or messaging choice, and it is tapped by its
        // label.
        host.tap(host.app.getString(mode));
        // Waits until the list has one child per contact; the result is not asserted here.
        Hank.waitFor(host, () -> ((ListView) host.find("invite_list")).getChildCount() == contacts);
        return host;
    }

    /**
     * Clicks the row's checkbox as a user would, which toggles it.
     */
    private static void checkRow(ListView list, int row) {
        ((CheckBox) ((ViewGroup) list.getChildAt(row)).findViewById(R.id.invite_checkBox)).performClick();
    }

    @Test
    public void emailInvitationGoesToAtMost25Contacts() throws Exception {
        Host host = openInvite(26, R.string.email);
        ListView list = (ListView) host.find("invite_list");
        // Tries to check all 26 rows; the assertions below show that the first 25 take and the
        // 26th is refused.
        for (int i = 0; i < 26; i++) {
            checkRow(list, i);
        }
        assertTrue(((CheckBox) list.getChildAt(24).findViewById(R.id.invite_checkBox)).isChecked());
        assertFalse(((CheckBox) list.getChildAt(25).findViewById(R.id.invite_checkBox)).isChecked());
        host.tap("invite_send");

        // The latest outgoing intent is a chooser wrapping the ACTION_SEND intent.
        Intent chooser = host.foreignIntents.get(host.foreignIntents.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String[] to = send.getStringArrayExtra(Intent.EXTRA_EMAIL);
        // One recipient per checked row, in list order, so the first is contact 00.
        assertEquals(25, to.length);
        assertEquals("friend00@mail.example", to[0]);
        String body = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("https://activation.example/Download/Omega.apk"));
        assertTrue(body, body.contains(Hank.UFMI));
    }

    @Test
    public void textInvitationGoesToTheCheckedMobileNumbers() throws Exception {
        Host host = openInvite(3, R.string.messaging);
        ListView list = (ListView) host.find("invite_list");
        checkRow(list, 0);
        checkRow(list, 2);
        host.tap("invite_send");

        Intent sms = host.foreignIntents.get(host.foreignIntents.size() - 1);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // Rows 0 and 2 give 5550100 and 5550102, joined by ";" after "smsto:".
        assertEquals("smsto:5550100;5550102", sms.getDataString());
        String body = sms.getStringExtra("sms_body");
        assertTrue(body, body.contains("https://activation.example/Download/Omega.apk"));
        assertTrue(body, body.contains(Hank.UFMI));
    }
}
