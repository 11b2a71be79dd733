/*
 * Gives the shadow location manager a GPS location, then starts the PTX location action naming
 * current_loc and erin, and sends on the next PTT press. The item erin hears is an 8-byte header
 * followed by a body that PTXLocation parses back into a geo URI. The header holds a fixed int and
 * then the length of what follows.
 */
package com.motorola.ptt.ptx.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Arrays;

/** The current location (a fresh fix of the GPS) goes to the target the sharing app names. */
@RunWith(RobolectricTestRunner.class)
public class PushLocationTest {

    @Test
    public void locationGoesToTheGivenTarget() throws Exception {
        try (PtxSession s = new PtxSession()) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(41.88);
            fix.setLongitude(-87.63);
            // Stamped with the current time, as a new reading would be.
            fix.setTime(System.currentTimeMillis());
            shadowOf(s.host.app.getSystemService(LocationManager.class))
                    .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
            s.start(new Intent("motorola.intent.action.PTX_LOCATION")
                    .putExtra("motorola.intent.extra.PTX_URI", "current_loc")
                    .putExtra("motorola.intent.extra.PTX_TARGET", PtxSession.ERIN));
            assertEquals(PushToSend.class, s.host.top().getClass());
            s.talk();

            byte[] item = s.hear(14);
            assertEquals(0x04010200, ByteBuffer.wrap(item).getInt());
            assertEquals(item.length - 8, ByteBuffer.wrap(item).getInt(4));
            PTXLocation sent = new PTXLocation(Arrays.copyOfRange(item, 8, item.length));
            // The coordinates come back unchanged in the geo URI, so the trip through the 8-byte
            // header and PTXLocation keeps both to two decimals.
            assertEquals("geo:41.88,-87.63", sent.toLocationIntent(Intent.ACTION_VIEW).getDataString());
            assertEquals(1, s.response(14).getResult());
        }
    }
}
