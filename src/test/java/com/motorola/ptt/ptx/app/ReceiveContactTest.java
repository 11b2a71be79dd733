/*
 * Erin takes the floor with a private call, then sends a vCard for Carol as item type 9. The app
 * must post the attachments notification naming erin by her contact name and write one PTX contact
 * row to the call log. The notification must open ContactAttachmentActivity and be cleared once
 * that screen shows. Menu item 1 must then hand the contacts app an insert-or-edit intent with
 * Carol's name and PTT number.
 */
package com.motorola.ptt.ptx.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;

/** A contact erin sends in a call: notification, call-log row, the attachment screen, adding it. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveContactTest {

    @Test
    public void receivedContactIsNotifiedLoggedShownAndCanBeAdded() throws Exception {
        try (PtxSession s = new PtxSession()) {
            s.erinCalls();
            s.sayItem(9, "BEGIN:VCARD\r\nVERSION:2.1\r\nFN:Carol\r\nTEL;1:100*200*303\r\nEND:VCARD\r\n"
                    .getBytes(StandardCharsets.UTF_8));
            s.waitUntil(() -> s.attachments() != null);
            assertEquals("Contact from Erin",
                    s.attachments().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            // ptxRows also asserts that each row's number is erin's, so a single
            // SUBTYPE_PTX_CONTACT means exactly one row, and it is from her.
            assertEquals(List.of(ContactUtils.SUBTYPE_PTX_CONTACT), s.ptxRows());

            s.attachments().contentIntent.send();
            s.host.settle();
            assertEquals(ContactAttachmentActivity.class, s.host.top().getClass());
            s.host.find("Carol");
            s.host.find("100*200*303");
            assertNull(s.attachments());

            shadowOf(s.host.top()).clickMenuItem(1);
            s.host.settle();
            Intent add = s.host.foreignIntents.get(s.host.foreignIntents.size() - 1);
            assertEquals(Intent.ACTION_INSERT_OR_EDIT, add.getAction());
            assertEquals("Carol", add.getStringExtra(ContactsContract.Intents.Insert.NAME));
            assertEquals("100*200*303", add.getStringExtra("PTT"));
        }
    }
}
