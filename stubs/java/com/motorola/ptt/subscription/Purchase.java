/*
 * A stand-in for Google Play billing (in-app billing helper), which is not part of this build.
 * Its answers are always "unpaid", so no Purchase is ever made.
 */
package com.motorola.ptt.subscription;

/**
 * One bought item as billing reports it.
 */
public class Purchase {
    String mPackageName;
    String mSku;
    String mToken;
    String mOrderId;
    long mPurchaseTime;
    String mDeveloperPayload;

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
}
