/*
 * Calls SubscriptionLoginRetrieval twice over plain HTTP. The first call passes a purchase built
 * by hand as a new order, and it must create an account that the server writes to
 * stubs/accounts.tsv. The second call passes no purchase, with only the order id in the default
 * preferences. It must find the same account valid and return the first purchase's token.
 */
package com.motorola.ptt.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

/** The account-info requests of subscription mode, against the provisioning stand-in (plain HTTP). */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionLoginRetrievalTest {

    @Test
    public void newOrderGetsAnAccountAndExistingReportsItValid() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // a paid subscription as billing would report it (the billing stand-in never does)
        Purchase paid = new Purchase();
        paid.mPackageName = context.getPackageName();
        paid.mSku = "prip_monthly.5";
        paid.mToken = "token-issue13";
        paid.mOrderId = "order-issue13";
        paid.mPurchaseTime = System.currentTimeMillis();

        SubscriptionLoginRetrieval.SubscriptionLoginResult created =
                new SubscriptionLoginRetrieval().getSubAccount(context, paid, true);
        assertTrue(created.AccountDetail);
        assertEquals("VALID", created.Status);
        assertEquals("1001", created.BUID);
        assertEquals("ptt-server.example", created.Server);
        String row = created.Username + "\t" + created.Password + "\t" + created.BUID + "\t";
        // The file path is relative to the working directory. One row must begin with the returned
        // username, password and BUID, separated by tabs.
        assertTrue(Files.readAllLines(Paths.get("stubs/accounts.tsv")).stream().anyMatch(l -> l.startsWith(row)));

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("preference_order_id", "order-issue13").commit();
        SubscriptionLoginRetrieval.SubscriptionLoginResult existing =
                new SubscriptionLoginRetrieval().getSubAccount(context, null, false);
        assertEquals("VALID", existing.Status);
        assertEquals("token-issue13", existing.Token);
        // retryInterval is compared with the current time, so it holds an absolute time in
        // milliseconds that must lie ahead.
        assertTrue(existing.retryInterval > System.currentTimeMillis());
    }
}
