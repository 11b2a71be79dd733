package com.motorola.ptt.ptx;

import android.content.Intent;

/**
 * An item the PTX manager received from the peer, read from its ACTION_PTX_*_IND broadcast: the
 * item's bytes (null when the broadcast carries none).
 */
public class PTXIndData {
    public static final String EXTRA_DATA = "motorola.intent.extra.PTX_DATA";

    private final byte[] mIndData;

    public PTXIndData(Intent intent) {
        mIndData = intent.getByteArrayExtra(EXTRA_DATA);
    }

    public byte[] getIndData() {
        return mIndData;
    }
}
