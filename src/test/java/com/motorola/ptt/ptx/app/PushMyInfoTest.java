/*
 * Dials erin privately from whatever screen is on top and presses PTT once. It expects item type
 * 8, a card carrying 100*200*309 under TYPE_PRIVATE, and a successful response.
 */
package com.motorola.ptt.ptx.app;

import static org.junit.Assert.assertEquals;

import com.motorola.ptt.util.PttUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** My Info goes out by itself with the first talk burst of a private call. */
@RunWith(RobolectricTestRunner.class)
public class PushMyInfoTest {

    @Test
    public void myInfoGoesWithAPrivateCall() throws Exception {
        try (PtxSession s = new PtxSession()) {
            // Nothing is queued before this call, so what erin hears comes from the call itself.
            PttUtils.dialPrivate(s.host.top(), PtxSession.ERIN);
            s.host.settle();
            s.talk();

            VContacts card = VContacts.getVcontactFromByteArray(null, s.hear(8), null);
            assertEquals(Map.of(VContacts.TYPE_PRIVATE, "100*200*309"), card.toArrayList().get(0));
            assertEquals(1, s.response(8).getResult());
        }
    }
}
