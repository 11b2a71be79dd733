/*
 * Holds the shared int codes for dispatch call state, technology, call type, detailed call state,
 * call status and Mototalk service state. The value classes in this package use these codes as
 * field defaults and in their toString switches, and some of those switches match on the literal
 * numbers. Changing a value here therefore changes what those classes store and print.
 */
package com.motorola.ptt.frameworks.dispatch;

/**
 * DispatchManager defines constants for talk groups, calls and services
 * in the dispatch domain.
 */
public class DispatchManager {
  /**
   * Dispatch call states.
   */
  public static final int DISPATCH_CALL_STATE_IDLE = 0;
  public static final int DISPATCH_CALL_STATE_IN_DISPATCH = 1;

  /**
   * Dispatch technologies.
   */
  public static final int DISPATCH_TECHNOLOGY_UNKNOWN = 0;
  public static final int DISPATCH_TECHNOLOGY_IDEN = 1;
  public static final int DISPATCH_TECHNOLOGY_POC = 2;
  public static final int DISPATCH_TECHNOLOGY_NDM = 3;
  /**
   * DetailedDispatchCallState.toString labels all five technology codes, 0 to 4.
   * DispatchServiceState.toString names only IDEN, POC and NDM and prints the rest as "unknown
   * tech".
   */
  public static final int DISPATCH_TECHNOLOGY_QCHAT = 4;

  /**
   * Dispatch call types.
   */
  public static final int DISPATCH_CALL_TYPE_NONE = 0;
  public static final int DISPATCH_CALL_TYPE_PRIVATE_CALL = 1;
  public static final int DISPATCH_CALL_TYPE_TALK_GROUP = 2;
  public static final int DISPATCH_CALL_TYPE_CALL_ALERT = 3;
  public static final int DISPATCH_CALL_TYPE_SDG_CALL = 4;
  public static final int DISPATCH_CALL_TYPE_MOTOTALK_PRIVATE_CALL = 5;
  /**
   * DetailedDispatchCallState.toString decodes codes 0 to 6 by literal number in this order, so a
   * new call type also needs a case there.
   */
  public static final int DISPATCH_CALL_TYPE_MOTOTALK_GROUP_CALL = 6;

  /**
   * Detailed call states.
   */
  public static final int DETAILED_DISPATCH_CALL_STATE_IDLE = 0;
  public static final int DETAILED_DISPATCH_CALL_STATE_CONNECTING = 1;
  public static final int DETAILED_DISPATCH_CALL_STATE_TALKING = 2;
  public static final int DETAILED_DISPATCH_CALL_STATE_LISTENING = 3;
  public static final int DETAILED_DISPATCH_CALL_STATE_LISTEN_INHIBIT = 4;
  public static final int DETAILED_DISPATCH_CALL_STATE_TALK_INHIBIT = 5;
  /**
   * DetailedDispatchCallState.toString likewise decodes detailed states 0 to 6 by literal number,
   * and anything else prints as "INVALID STATE".
   */
  public static final int DETAILED_DISPATCH_CALL_STATE_DISCONNECTED = 6;

  /**
   * Call status types: failure reasons and extra information about a call.
   */
  public static final int DISPATCH_CALL_STATUS_TYPE_NONE = 0;
  public static final int DISPATCH_CALL_STATUS_TYPE_GROUP_CALL_TALKER_ID = 1;
  public static final int DISPATCH_CALL_STATUS_TYPE_SDGC_DATA = 2;
  public static final int DISPATCH_CALL_STATUS_TYPE_DISPATCH_BUSY = 3;
  public static final int DISPATCH_CALL_STATUS_TYPE_DISPATCH_FLOOR_REQUEST_FAILED = 4;
  public static final int DISPATCH_CALL_STATUS_TYPE_MOTOTALK_BUSY = 5;
  public static final int DISPATCH_CALL_STATUS_TYPE_MOTOTALK_CONNECT_NOACK = 6;
  public static final int DISPATCH_CALL_STATUS_TYPE_MOTOTALK_CONNECT_SIFCLEAR = 7;

  /**
   * Mototalk SERVICE STATE
   */
  public static final int MOTOTALK_SERVICE_STATE_IN_SERVICE = 0;
  /**
   * These values equal MototalkServiceState.STATE_IN_SERVICE and STATE_POWER_OFF, and also
   * DispatchServiceState's in-service and power-off codes. There is no code 1 here, whereas
   * DispatchServiceState uses 1 for out of service.
   */
  public static final int MOTOTALK_SERVICE_STATE_POWER_OFF = 2;
}
