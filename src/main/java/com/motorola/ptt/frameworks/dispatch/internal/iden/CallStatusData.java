/*
 * Holds one call status record as a type code and a string payload. The STATUS_TYPE_ codes run
 * from 0 to 0xB and the STATUS_SUBTYPE_ codes from 0 to 0xA. Because the two ranges overlap, a
 * number only has meaning once you know which set it belongs to. The class itself has no field for
 * a subtype.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

/**
 * {@hide}
 */
public class CallStatusData {
    /**
     * Expected to hold one of the STATUS_TYPE_ codes; no check enforces that.
     */
    public int type;

    /**
     * The meaning of the payload depends on type. It is null until assigned, because nothing in
     * this class sets it.
     */
    public String data;

    public static final int STATUS_TYPE_UFMI = 0x00;

    public static final int STATUS_TYPE_TALK_GROUP_ID = 0x01;

    public static final int STATUS_TYPE_GROUP_CALL_EMERGENCY = 0x02;

    public static final int STATUS_TYPE_INTERCONNECT_EMERGENCY = 0x03;

    public static final int STATUS_TYPE_INTERCONNECT_LINE_1 = 0x04;

    public static final int STATUS_TYPE_INTERCONNECT_LINE_2 = 0x05;

    public static final int STATUS_TYPE_DATA = 0x06;

    public static final int STATUS_TYPE_SDGC_ALIAS_ASCII = 0x07;

    public static final int STATUS_TYPE_SDGC_ALIAS_UNICODE = 0x08;

    public static final int STATUS_TYPE_MOTOTALK_CODE_CALL = 0x09;

    public static final int STATUS_TYPE_MOTOTALK_PRIVATE_CALL = 0xA;

    public static final int STATUS_TYPE_RESERVED_FOR_WVMCM_SMS = 0xB;

    public static final int STATUS_SUBTYPE_CALL_ALERT_STATUS = 0x00;

    public static final int STATUS_SUBTYPE_TALKER_ID_UFMI_FORMAT = 0x01;

    public static final int STATUS_SUBTYPE_TALKER_ID_FMI_FORMAT = 0x02;

    public static final int STATUS_SUBTYPE_INITIATOR_ID_UFMI_FORMAT = 0x03;

    public static final int STATUS_SUBTYPE_INITIATOR_ID_FMI_FORMAT = 0x04;

    public static final int STATUS_SUBTYPE_GROUP_DIAL_MODIFIER = 0x05;

    public static final int STATUS_SUBTYPE_SDGC_MEMBER_AND_STATUS = 0x06;

    public static final int STATUS_SUBTYPE_MOTOTALK_PRIVATE_ID = 0x07;

    public static final int STATUS_SUBTYPE_OWN_PHONE_NUMBER = 0x08;

    public static final int STATUS_SUBTYPE_CALL_IDENTIFIER = 0x09;

    public static final int STATUS_SUBTYPE_NUMBERING_PLAN = 0x0A;
}
