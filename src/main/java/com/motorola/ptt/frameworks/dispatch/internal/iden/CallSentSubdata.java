package com.motorola.ptt.frameworks.dispatch.internal.iden;

/**
 * {@hide}
 * One typed entry of CallSentData.subdata; type 0 carries "#"-separated SDGC participants.
 */
public class CallSentSubdata {
    public int type;

    public String data;
}
