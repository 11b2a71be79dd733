/*
 * Checks My Info, the user's own card. editMyInfo signs in as hank, switches the card to edit
 * mode, saves a name and a mobile number, and returns the host for the tests to go on from. One
 * test reads the values back from preferences and from the reopened screen. The other opens the
 * sharing settings, where only filled items are listed and each one can be switched off.
 */
package com.motorola.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.motorola.ptt.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** My Info: the user's own card, edited from the main menu, and what of it is shared. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1400dp")
public class MyInfoTest extends NetworkTest {

    private static String field(Host host, String id) {
        return ((TextView) host.find(id)).getText().toString();
    }

    /** Edits name and mobile number and saves them. */
    private static Host editMyInfo() {
        Host host = Hank.signIn();
        host.menu("myinfoItem");
        assertEquals(MyInfoActivity.class, host.top().getClass());
        // The PTT field shows hank's own number from the start.
        assertEquals(Hank.UFMI, field(host, "myinfo_ptt"));
        assertFalse(host.find("myinfo_name").isEnabled());

        // The menu item with id 1 switches the card to edit mode: the fields become enabled,
        // except the PTT number, which stays read-only.
        shadowOf(host.top()).clickMenuItem(1);
        assertTrue(host.find("myinfo_name").isEnabled());
        assertFalse(host.find("myinfo_ptt").isEnabled());
        host.type("myinfo_name", "Hank Hill");
        host.type("myinfo_phone_mobile", "5550108");
        host.tap("action_save");
        // Saving returns the card to read-only mode.
        assertFalse(host.find("myinfo_name").isEnabled());
        return host;
    }

    @Test
    public void editedInfoIsKept() {
        Host host = editMyInfo();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        assertEquals("Hank Hill", prefs.getString("myinfo_name", null));
        // The mobile number is stored under "myinfo_mobile", not under the view's id.
        assertEquals("5550108", prefs.getString("myinfo_mobile", null));

        // Going back and opening the card again shows the values loaded from storage.
        host.key(android.view.KeyEvent.KEYCODE_BACK, true, true);
        host.menu("myinfoItem");
        assertEquals("Hank Hill", field(host, "myinfo_name"));
        assertEquals("5550108", field(host, "myinfo_phone_mobile"));
    }

    @Test
    public void sharingListsTheFilledItems() {
        Host host = editMyInfo();
        host.key(android.view.KeyEvent.KEYCODE_BACK, true, true);
        host.menu("settingsItem");
        host.tap(host.app.getString(R.string.share_my_info));
        assertEquals(MyInfoSettingsActivity.class, host.top().getClass());
        host.find("Hank Hill");
        host.find(Hank.UFMI);
        // Tapping the mobile item turns its sharing off. The default of true in the read means
        // false can only come from a stored value.
        host.tap("5550108");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app)
                .getBoolean(MyInfo.MYINFO_KEY_MOBILE_ENABLE, true));
        // items without a value are not offered
        assertEquals(null, findOrNull(host, host.app.getString(R.string.ICARD_Home)));
    }

    /**
     * Returns null instead of throwing when no view matches, so an absent item can be asserted.
     */
    private static Object findOrNull(Host host, String target) {
        try {
            return host.find(target);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
