/*
 * Checks the app's broadcast receiver by sending broadcasts addressed to the app's own package
 * after hank has signed in. A boot broadcast must start MainService with the boot action passed
 * on, after which the service attaches again. The customer-logging broadcast must set its
 * preference. A SIM-loaded broadcast must store the subscriber id that TelephonyManager reports.
 */
package com.motorola.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.motorola.ptt.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's receiver of system and app broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class MainReceiverTest extends NetworkTest {

    @Test
    public void bootCompletedStartsTheService() {
        Host host = Hank.signIn();
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(host.app.getPackageName()));
        // The receiver runs on the main looper, so it is idled before the started service is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(host.app).peekNextStartedService();
        assertNotNull(started);
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
        // The receiver passes the boot action on to the service.
        assertEquals(Intent.ACTION_BOOT_COMPLETED, started.getAction());
        host.settle();
        assertTrue(Hank.attached());
    }

    @Test
    public void customerLoggingAndSimLoadedAreHandled() {
        Host host = Hank.signIn();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);

        host.app.sendBroadcast(new Intent("com.motorola.ptt.ACTION_ENABLE_CUSTOMER_LOGGING")
                .setPackage(host.app.getPackageName()));
        host.settle();
        assertTrue(prefs.getBoolean("preference_olog_customer_logging_enabled", false));

        TelephonyManager tm = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow sets the subscriber id that the receiver reads when the SIM reports LOADED.
        shadowOf(tm).setSubscriberId("310150123456789");
        host.app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "LOADED")
                .setPackage(host.app.getPackageName()));
        host.settle();
        // The id is stored as the first subscriber id preference.
        assertEquals("310150123456789", prefs.getString("preference_subscriber_id1", null));
        // the first SIM seen sets off a new activation; the service stays attached
        assertTrue(Hank.waitFor(host, Hank::attached));
    }
}
