/*
 * Plain holder for a call reported as sent: the number, its service and number type, its state, a
 * call id and a list of sub-records. The int fields are meant to carry the SERVICE_ and STATE_
 * codes declared below, but nothing here checks them, so any int can be stored.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import java.util.ArrayList;

/**
 * {@hide}
 */
public class CallSentData {
    public String number;

    public int service;

    public int numberType;

    public int state;

    public int callId;

    /**
     * Nothing in this class creates the list, so it stays null until a caller assigns one.
     */
    public ArrayList<CallSentSubdata> subdata;

    public static final int SERVICE_INTERCONNECT_LINE_1 = 0;

    public static final int SERVICE_PRIVATE = 1;

    public static final int SERVICE_CALL_ALERT = 2;

    public static final int SERVICE_GROUP = 3;

    public static final int SERVICE_GROUP_AFFILIATION = 4;

    public static final int SERVICE_INTERCONNECT_EMERGENCY = 5;

    public static final int SERVICE_GROUP_EMERGENCY = 6;

    public static final int SERVICE_INTERCONNECT_LINE_2 = 7;

    public static final int SERVICE_MODIFIED_GROUP = 8;

    public static final int SERVICE_CIRCUIT_DATA = 9;

    /**
     * The service codes run without gaps from 0 to 0xE; the hex literals continue the same
     * sequence.
     */
    public static final int SERVICE_SDGC_ASCII = 0xA;

    public static final int SERVICE_SDGC_UNICODE = 0xB;

    public static final int SERVICE_MOTOTALK_CODE = 0xC;

    public static final int SERVICE_MOTOTALK_PRIVATE = 0xD;

    public static final int SERVICE_RESERVED_WVMCN_SMS = 0xE;

    public static final int STATE_ACTIVE_CONNECTED = 0;

    /**
     * The state codes leave 1 and 4 through 8 as reserved placeholders between the named states.
     */
    public static final int STATE_RESERVED_1 = 1;

    public static final int STATE_DIALING = 2;

    public static final int STATE_ALERTING_TARGET_RINGING = 3;

    public static final int STATE_RESERVED_4 = 4;

    public static final int STATE_RESERVED_5 = 5;

    public static final int STATE_RESERVED_6 = 6;

    public static final int STATE_RESERVED_7 = 7;

    public static final int STATE_RESERVED_8 = 8;

    public static final int STATE_ALERTING_INBAND_SIGNALING = 9;

    /**
     * 0xFF lies well outside the 0 to 9 range of the other states, so it cannot collide with them.
     */
    public static final int STATE_UNKNOWN = 0xFF;
}
