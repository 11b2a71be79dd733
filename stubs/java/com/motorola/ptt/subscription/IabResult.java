/*
 * A stand-in for Google Play billing (in-app billing helper), which is not part of this build.
 * Its answers are always "unpaid".
 */
package com.motorola.ptt.subscription;

/**
 * The outcome of a billing operation: a billing response code, 0 meaning success.
 */
public class IabResult {
    private final int mResponse;

    IabResult(int response) {
        mResponse = response;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
