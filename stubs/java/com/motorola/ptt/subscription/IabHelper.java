/*
 * A stand-in for Google Play billing (in-app billing helper), which is not part of this build.
 * It always answers "unpaid": setup succeeds, the inventory holds no purchase, and a purchase
 * flow ends as cancelled by the user, without a purchase.
 */
package com.motorola.ptt.subscription;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.motorola.ptt.frameworks.logger.OLog;

public class IabHelper {
    private static final String TAG = "IabHelper";

    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    private boolean mDebugLog = false;
    private boolean mSetupDone = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public IabHelper(Context context) {
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        mSetupDone = true;
        logDebug("startSetup, billing set up");
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK));
    }

    public boolean subscriptionsSupported() {
        return mSetupDone;
    }

    /** Answers at once, on the caller's thread, with an empty inventory. */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        logDebug("queryInventoryAsync, no purchases");
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), new Inventory());
    }

    /** No purchase screen exists here: the flow ends at once as cancelled by the user. */
    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        logDebug("launchPurchaseFlow, " + itemType + " " + sku + " cancelled");
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED), null);
    }

    /** No purchase activity is ever started, so no activity result is billing's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Each operation here has ended before it returns, so there is none to end. */
    public void flagEndAsync() {
    }

    public void dispose() {
        mSetupDone = false;
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            OLog.d(TAG, msg);
        }
    }
}
