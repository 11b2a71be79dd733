/*
 * Reaches the sign-in form, then calls AuthenticatorActivity's handleSubscription by reflection to
 * build the subscription screen. With billing answering unpaid, no dialog shows at first. Tapping
 * subscribe then shows the generic error, leaves the login button gone and creates no account.
 */
package com.motorola.ptt.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.motorola.ptt.R;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;

/**
 * The subscription screen's purchase path with billing answering unpaid. This package runs with
 * subscription mode off, so the screen is built as onResume builds it in subscription mode.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionPurchaseTest {

    @Test
    public void unpaidPurchaseEndsWithoutAnAccount() throws Exception {
        Host host = new Host().launch();
        host.tap(host.app.getString(R.string.shell_welcome_start));
        host.tap("check_box");
        host.tap("right_button");
        AuthenticatorActivity a = (AuthenticatorActivity) host.top();
        // Reflection with setAccessible is used because the method cannot be called directly from
        // here; a renamed method makes this throw NoSuchMethodException and fail the test.
        Method handleSubscription = AuthenticatorActivity.class.getDeclaredMethod("handleSubscription");
        handleSubscription.setAccessible(true);
        handleSubscription.invoke(a);
        host.settle();
        // Before subscribe is tapped, no subscription is recorded and no alert is shown.
        assertFalse(a.mSubscribedToInfiniteOmega);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        host.tap("subscribe_button");
        assertEquals(host.app.getString(R.string.sub_generic_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(a.mSubscribedToInfiniteOmega);
        // After the failed purchase the login button is still GONE, and no account exists.
        assertEquals(View.GONE, a.findViewById(R.id.login_button).getVisibility());
        assertNull(AccountHelper.getCurrentAccount(host.app));
    }
}
