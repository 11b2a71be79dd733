/*
 * Launches a fresh install, which has no account, then sends it a contact share. The share must be
 * refused with the service-not-available toast while the welcome screen stays on top.
 */
package com.motorola.ptt.ptx.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;

import com.motorola.ptt.R;
import com.motorola.ptt.WelcomeActivity;
import com.motorola.ptt.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Before the service is up (no account yet) there is no PTX: a share is refused. */
@RunWith(RobolectricTestRunner.class)
public class PtxNotReadyTest {

    @Test
    public void withoutTheServiceAShareIsRefused() {
        Host host = new Host().launch();
        // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application context.
        // The contact URI is never read back by this test.
        host.app.startActivity(new Intent(Intent.ACTION_SEND).setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.android.contacts/contacts/1")));
        host.settle();

        // Only the latest toast is compared, so a later toast would hide this one and fail the
        // check.
        assertEquals(host.app.getString(R.string.service_not_available), ShadowToast.getTextOfLatestToast());
        assertEquals(WelcomeActivity.class, host.top().getClass());
    }
}
