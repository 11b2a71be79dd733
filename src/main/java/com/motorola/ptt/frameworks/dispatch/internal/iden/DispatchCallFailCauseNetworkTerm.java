/*
 * Network cause values that setRemoteDisconnectCause compares with the low byte of a packed cause
 * code when the cause type nibble is 4. Example: causeCode 0x84A2 has a top nibble of 8, a type of
 * 4 and a reason of 0xA2, which maps to BUSY_IN_DISPATCH with detailedCause (3 << 8) | 0xA2 = 930.
 * Each value must fit in one byte, because the reason is taken as causeCode & 0xff. Values that
 * the switch does not list, such as CALL_ALREADY_CLEARED, map to GENERAL_ERROR.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

/**
 * {@hide}
 */
public class DispatchCallFailCauseNetworkTerm {
    public static final int NORMAL_RELEASE = 0x00;

    public static final int ABNORMAL_RELEASE_UNSPECIFIED = 0x01;

    public static final int ABNORMAL_RELEASE_CHANNEL_UNACCEPTABLE = 0x02;

    public static final int ABNORMAL_RELEASE_TIMER_EXPIRY = 0x03;

    public static final int ABNORMAL_RELEASE_NO_ACTIVITY_ON_THE_RADIO_PATH = 0x04;

    public static final int PREEMPTIVE_RELEASE = 0x05;

    /**
     * These values are matched only against a byte, so they must stay distinct among the switch
     * cases; a duplicate case label would not compile.
     */
    public static final int INVALID_MESSAGE_UNSPECIFIED = 0x5F;

    public static final int MESSAGE_TYPE_NON_EXISTENT_OR_NOT_IMPLEMENTED = 0x61;

    public static final int MESSAGE_TYPE_NOT_COMPATIBLE_WITH_STATE_OR_NOT_IMPLEMENTED = 0x62;

    public static final int INVALID_INFORMATION_ELEMENT = 0x64;

    public static final int NOT_USED = 0x65;

    public static final int PROTOCOL_ERROR_UNSPECIFIED = 0x6F;

    public static final int CALL_ALREADY_CLEARED = 0x41; // 65

    /**
     * The switch matches this value as the literal 0x80 together with 0x00, and both give
     * NORMAL_COMPLETE.
     */
    public static final int NORMAL_END_OF_CALL = 0x80; // 128

    public static final int CALL_ABORTED_AT_USER_REQUEST = 0x82;

    public static final int NOT_AUTHORIZED_TO_INITIATE_CALL = 0x84; // 132

    public static final int REQUESTED_SERVICE_NOT_AVAILABLE = 0x85;

    /**
     * 0xFF maps to OUT_OF_ORDER, the same as REQUESTED_SERVICE_NOT_AVAILABLE.
     */
    public static final int REQUESTED_SERVICE_NOT_AVAILABLE_2 = 0xFF;

    public static final int REGISTRATION_REQUIRED = 0x89; // 137

    public static final int UNRECOGNIZED_INDIVIDUAL_ID = 0x88; // 136

    public static final int INCORRECT_GROUP_ID = 0x90; // 144

    public static final int GROUP_NON_EXISTENT = 0x91; // 145

    public static final int CALL_TARGET_NON_EXISTENT = 0xA0;

    public static final int INSUFFICIENT_NUMBER_OF_CALL_TARGETS = 0xA1; // 161

    public static final int CALL_TARGET_BUSY_IN_DISPATCH_CALL = 0xA2; // 162

    public static final int CALL_TARGET_BUSY_IN_PACKET_DATA = 0xA3; // 163

    public static final int CALL_TARGET_NOT_AUTHORIZED_TO_RECEIVE_CALL = 0xA4; // 164

    public static final int CALL_TARGET_NOT_REACHABLE = 0xA5; // 165

    public static final int CALL_TARGET_BUSY_IN_SELECTIVE_DYNAMIC_GROUP_CALL = 0xA6; // 166

    public static final int TOO_MANY_CALL_TARGETS = 0xA7; // 167

    /**
     * The constants are not in numeric order; 0xE2 sits between 0xA7 and 0xC0.
     */
    public static final int CALL_CONFLICT = 0xE2; // 226

    public static final int CALL_TARGET_NOT_RESPONDING = 0xC0; // 192

    public static final int REQUIRED_RESOURCES_NOT_AVAILABLE = 0xC1; // 193

    public static final int TEMPORARY_CALL_FAILURE = 0xC2; // 194

    public static final int NETWORK_OUT_OF_ORDER = 0xC4; // 196
}
