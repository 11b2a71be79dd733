/*
 * Erin takes the floor, then sends a link item with the same layout PushLinkTest checks: three
 * ints and then the UTF-8 bytes.
 */
package com.motorola.ptt.ptx.app;

import static org.junit.Assert.assertEquals;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** A link erin sends in a call: notification and call-log row. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveLinkTest {

    @Test
    public void receivedLinkIsNotifiedAndLogged() throws Exception {
        try (PtxSession s = new PtxSession()) {
            s.erinCalls();
            byte[] link = "http://example.com/from-erin".getBytes(StandardCharsets.UTF_8);
            // For this 28-byte link the buffer is 40 bytes and the second int is 32, the 4-byte
            // third int plus the link.
            s.sayItem(12, ByteBuffer.allocate(12 + link.length).putInt(0x04010300)
                    .putInt(link.length + 4).putInt(0x03E9).put(link).array());
            // waitUntil polls for up to 50 steps of 100 ms of host time, about 5 s.
            s.waitUntil(() -> s.attachments() != null);
            assertEquals("Link from Erin",
                    s.attachments().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(List.of(ContactUtils.SUBTYPE_PTX_LINK), s.ptxRows());
        }
    }
}
