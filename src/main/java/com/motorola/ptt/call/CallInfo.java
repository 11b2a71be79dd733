package com.motorola.ptt.call;

/**
 * What ContactUtils.addCallLog needs of a call: times in milliseconds and a
 * CallLog.Calls type.
 */
public class CallInfo {
    public int callLogType;

    public boolean localEndCall;

    public String ndmAdress;

    public long createTime;

    public long callStopTime;
}
