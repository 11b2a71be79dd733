package com.motorola.ptt.ptx;

import android.content.Intent;

/**
 * The PTX manager's answer to a request, read from its ACTION_PTX_RESPONSE broadcast: the
 * request's type and fingerprint and the result (0 general failure, 1 success, 2..7 the other
 * causes). A missing value reads as -1.
 */
public class PTXRspData {
    public static final String EXTRA_REQ_TYPE = "motorola.intent.extra.PTX_REQ_TYPE";
    public static final String EXTRA_FINGERPRINT = "motorola.intent.extra.PTX_FINGERPRINT";
    public static final String EXTRA_RESULT = "motorola.intent.extra.PTX_RESULT";

    private final byte mReqType;
    private final byte mFingerPrint;
    private final byte mResult;

    public PTXRspData(Intent intent) {
        mReqType = intent.getByteExtra(EXTRA_REQ_TYPE, (byte) -1);
        mFingerPrint = intent.getByteExtra(EXTRA_FINGERPRINT, (byte) -1);
        mResult = intent.getByteExtra(EXTRA_RESULT, (byte) -1);
    }

    public byte getReqType() {
        return mReqType;
    }

    public byte getFingerPrint() {
        return mFingerPrint;
    }

    public byte getResult() {
        return mResult;
    }
}
