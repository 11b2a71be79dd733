/*
 * Uses PtxSession to add a contact and share it with ACTION_SEND, then backs out of the target
 * selector. The main screen must then be on top, no PushToSend current and s.hear(9) must return
 * null.
 */
package com.motorola.ptt.ptx.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.KeyEvent;

import com.motorola.ptt.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Leaving the target selector without a target ends the share: nothing is sent. */
@RunWith(RobolectricTestRunner.class)
public class NoTargetTest {

    @Test
    public void leavingTheTargetSelectorSendsNothing() throws Exception {
        // Try-with-resources closes the session whether or not an assertion fails.
        try (PtxSession s = new PtxSession()) {
            Uri frank = s.addContact("Frank", PtxSession.FRANK);
            // The contact's URI goes in EXTRA_STREAM with the contact item MIME type, which is
            // what sends the share to the target selector.
            s.start(new Intent(Intent.ACTION_SEND).setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE)
                    .putExtra(Intent.EXTRA_STREAM, frank));
            assertEquals(TargetSelector.class, s.host.top().getClass());
            s.host.key(KeyEvent.KEYCODE_BACK, true, true);

            assertEquals(MainActivity.class, s.host.top().getClass());
            assertNull(PushToSend.getCurrent());
            assertNull(s.hear(9));
        }
    }
}
