/*
 * Erin sends her My Info card as item type 8 during her call. The test waits for a PTX call-log
 * row, then reads the card back through MyInfo keyed by her number. It also checks the
 * MyInfo_Ready broadcast for her name and phone.
 */
package com.motorola.ptt.ptx.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.motorola.ptt.MyInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;

/** Erin's My Info, sent in a call: a call-log row, her My Info kept and announced. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveMyInfoTest {

    @Test
    public void receivedMyInfoIsLoggedKeptAndAnnounced() throws Exception {
        try (PtxSession s = new PtxSession()) {
            s.erinCalls();
            s.sayItem(8, ("BEGIN:VCARD\r\nVERSION:2.1\r\nFN:Erin Smith\r\nTEL;1:" + PtxSession.ERIN
                    + "\r\nTEL;4:5551234\r\nEND:VCARD\r\n").getBytes(StandardCharsets.UTF_8));
            s.waitUntil(() -> !s.ptxRows().isEmpty());
            assertEquals(List.of(ContactUtils.SUBTYPE_PTX_MYINFO), s.ptxRows());
            assertEquals("Erin Smith", MyInfo.loadMyInfo(s.host.app, PtxSession.ERIN).mName);

            Intent ready = null;
            // The loop keeps the last matching broadcast, so a later one wins over any earlier
            // one.
            for (Intent b : shadowOf(s.host.app).getBroadcastIntents()) {
                if ("motorola.intent.action.MyInfo_Ready".equals(b.getAction())) {
                    ready = b;
                }
            }
            assertNotNull(ready);
            assertEquals("Erin Smith", ready.getStringExtra("PTX_MyInfo_Name"));
            // The announced phone is 5551234, taken from the TEL;4 entry, not from the TEL;1 entry
            // that holds erin's PTT number.
            assertEquals("5551234", ready.getStringExtra("PTX_MyInfo_Phone_Number"));
        }
    }
}
