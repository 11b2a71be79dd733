/*
 * Shares a link twice with the same extras. The image/png share leaves the main screen on top and
 * shows up as the last of the host's foreign intents. The text/plain share is sent to erin on the
 * next PTT press.
 */
package com.motorola.ptt.ptx.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.motorola.ptt.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** A link shared by another app goes to the target it names; a share of a type no screen takes goes nowhere. */
@RunWith(RobolectricTestRunner.class)
public class PushLinkTest {

    @Test
    public void linkGoesToTheGivenTarget() throws Exception {
        try (PtxSession s = new PtxSession()) {
            String link = "http://example.com/ptt";
            s.start(new Intent(Intent.ACTION_SEND).setType("image/png")
                    .putExtra("motorola.intent.extra.PTX_URI", link)
                    .putExtra("motorola.intent.extra.PTX_TARGET", PtxSession.ERIN));
            assertEquals(MainActivity.class, s.host.top().getClass());
            assertEquals("image/png", s.host.foreignIntents.get(s.host.foreignIntents.size() - 1).getType());
            s.start(new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra("motorola.intent.extra.PTX_URI", link)
                    .putExtra("motorola.intent.extra.PTX_TARGET", PtxSession.ERIN));
            s.talk();

            // The item is three big-endian ints followed by the link's UTF-8 bytes. For this
            // 22-character link the second int is 26 (the 4-byte third int plus the link), and the
            // whole item is 34 bytes.
            ByteBuffer item = ByteBuffer.wrap(s.hear(12));
            assertEquals(0x04010300, item.getInt());
            assertEquals(link.length() + 4, item.getInt());
            assertEquals(0x03E9, item.getInt());
            assertEquals(link, StandardCharsets.UTF_8.decode(item).toString());
            assertEquals(1, s.response(12).getResult());
        }
    }
}
