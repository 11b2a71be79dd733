package com.motorola.ptt.ptx.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** A link shared by another app goes to the target it names. */
@RunWith(RobolectricTestRunner.class)
public class PushLinkTest {

    @Test
    public void linkGoesToTheGivenTarget() throws Exception {
        try (PtxSession s = new PtxSession()) {
            String link = "http://example.com/ptt";
            s.start(new Intent(Intent.ACTION_SEND).setType("text/plain").setClass(s.host.app, PushToSend.class)
                    .putExtra("motorola.intent.extra.PTX_URI", link)
                    .putExtra("motorola.intent.extra.PTX_TARGET", PtxSession.ERIN));
            s.talk();

            ByteBuffer item = ByteBuffer.wrap(s.hear(12));
            assertEquals(0x04010300, item.getInt());
            assertEquals(link.length() + 4, item.getInt());
            assertEquals(0x03E9, item.getInt());
            assertEquals(link, StandardCharsets.UTF_8.decode(item).toString());
            assertEquals(1, s.response(12).getResult());
        }
    }
}
