/*
 * Shares a contact card through the PTX target selector and checks what reaches erin. Erin's
 * earlier call fills the recent-calls tab, the share opens the selector, tapping erin's number
 * there opens the send screen, and one PTT press sends Frank's card as item type 9, which the
 * manager answers with a matching fingerprint.
 */
package com.motorola.ptt.ptx.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.TextView;

import com.motorola.ptt.R;
import com.motorola.ptt.ptx.PTXRspData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/**
 * A contact shared from the contacts app goes to the target picked on the target selector: the
 * contacts tab lists the PTT contacts, the recent tab the latest calls (erin called before).
 */
@RunWith(RobolectricTestRunner.class)
public class PushContactTest {

    @Test
    public void contactGoesToTheTargetPickedOnTheTargetSelector() throws Exception {
        try (PtxSession s = new PtxSession()) {
            s.erinCalls();
            // Ending erin's call leaves a finished call from her, which is what the recent tab
            // later lists by her number.
            s.say("end");
            Uri frank = s.addContact("Frank", PtxSession.FRANK);
            s.start(new Intent(Intent.ACTION_SEND).setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE)
                    .putExtra(Intent.EXTRA_STREAM, frank));
            assertEquals(TargetSelector.class, s.host.top().getClass());
            s.host.find("Erin");
            String recent = s.host.app.getString(R.string.ptx_targetselector_tab_rctcall_title);
            s.host.tap(recent);
            // The tab tag is the tab's title string, so comparing it with the tapped label shows
            // the recent tab is current.
            assertEquals(recent, ((TargetSelector) s.host.top()).getTabHost().getCurrentTabTag());
            s.host.tap(PtxSession.ERIN);
            assertEquals(PushToSend.class, s.host.top().getClass());
            assertEquals("Erin", ((TextView) s.host.find("ptx_name")).getText().toString());

            s.talk();

            VContacts card = VContacts.getVcontactFromByteArray(null, s.hear(9), null);
            assertEquals("Frank", card.getName());
            assertEquals(Map.of(VContacts.TYPE_PRIVATE, PtxSession.FRANK), card.toArrayList().get(0));
            PTXRspData rsp = s.response(9);
            assertEquals(1, rsp.getResult());
            // The fingerprint must equal the one the push screen recorded last, which ties this
            // answer to this send.
            assertEquals(PushToSend.getLastFingerPrint(), rsp.getFingerPrint());
        }
    }
}
