package com.motorola.ptt.ptx.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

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
 * contacts tab lists the PTT contacts, the recent tab the latest calls (alice called before).
 */
@RunWith(RobolectricTestRunner.class)
public class PushContactTest {

    @Test
    public void contactGoesToTheTargetPickedOnTheTargetSelector() throws Exception {
        try (PtxSession s = new PtxSession()) {
            s.aliceCalls();
            s.say("end");
            Uri bob = s.addContact("Bob", PtxSession.BOB);
            s.start(new Intent(Intent.ACTION_SEND).setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE)
                    .setClass(s.host.app, PTContactActivity.class).putExtra(Intent.EXTRA_STREAM, bob));
            assertEquals(TargetSelector.class, s.host.top().getClass());
            s.host.find("Alice");
            s.host.find(PtxSession.BOB);
            s.host.tap(s.host.app.getString(R.string.ptx_targetselector_tab_rctcall_title));
            assertFalse(s.host.screen().contains(PtxSession.BOB));
            s.host.tap(PtxSession.ALICE);
            assertEquals(PushToSend.class, s.host.top().getClass());
            assertEquals("Alice", ((TextView) s.host.find("ptx_name")).getText().toString());

            s.talk();

            VContacts card = VContacts.getVcontactFromByteArray(null, s.hear(9), null);
            assertEquals("Bob", card.getName());
            assertEquals(Map.of(VContacts.TYPE_PRIVATE, PtxSession.BOB), card.toArrayList().get(0));
            PTXRspData rsp = s.response(9);
            assertEquals(1, rsp.getResult());
            assertEquals(PushToSend.getLastFingerPrint(), rsp.getFingerPrint());
        }
    }
}
