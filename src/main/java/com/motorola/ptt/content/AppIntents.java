/*
 * Holds string constants for actions and extras, in four value namespaces:
 * "com.motorola.contacts", "com.android.contacts", "com.motorola.ptt" and
 * "motorola.intent.action". Android matches intent actions and extra keys as exact, case-sensitive
 * strings. A sender and a receiver connect only if both use the same literal. Every field is a
 * compile-time constant, so classes that use it need recompiling to pick up a changed value.
 */
package com.motorola.ptt.content;

public class AppIntents {
    
    public static final String LIST_CONTACT_ACTION = "com.motorola.contacts.action.LIST_CONTACT";
    
    /**
     * The value sits under "com.android.contacts" while the constants beside it use
     * "com.motorola.contacts". A change here must keep that exact prefix to stay matched.
     */
    public static final String LIST_TALK_GROUP_ACTION = "com.android.contacts.action.LIST_TALK_GROUP";
    
    public static final String ACTION_VIEW_TALK_GROUP = "com.motorola.contacts.VIEW_TALK_GROUP";

    public static final String ACTION_EDIT_TALK_GROUP = "com.motorola.contacts.EDIT_TALK_GROUP";
    
    public static final String ACTION_SEARCH_CONTACTS = "com.motorola.ptt.ACTION_SEARCH_CONTACTS";
    
    public static final String ACTION_SHOW_IN_CALL_ALERT = "com.motorola.ptt.SHOW_IN_CALL_ALERT";

    public static final String ACTION_STOP_INCALL_ALERT_TONE = "com.motorola.ptt.STOP_INCALL_ALERT_TONE";

    public static final String ACTION_REPEAT_INCALL_ALERT_TONE = "com.motorola.ptt.REPEAT_INCALL_ALERT_TONE";
    
    public static final String ACTION_DISMISS_INCALL_ALERT = "com.motorola.ptt.DISMISS_INCALL_ALERT";
    
    /**
     * The INTENT_ACTION_ prefix and the ACTION_ prefix lead to the same value namespace. The
     * prefix says nothing about the value.
     */
    public static final String INTENT_ACTION_CALL_ALERT_QUEUE = "com.motorola.ptt.ACTION_CALL_ALERT_QUEUE";
    
    public static final String INTENT_ACTION_CALL_ALERT_DISMISS = "com.motorola.ptt.ACTION_CALL_ALERT_DISMISS";
    
    public static final String INTENT_ACTION_CALL_ALERT_CLEAR = "com.motorola.ptt.ACTION_CALL_ALERT_CLEAR";
    
    public static final String INTENT_ACTION_CALL_ALERT_LATER = "com.motorola.ptt.ACTION_CALL_ALERT_LATER";
    
    public static final String INTENT_ACTION_ENABLE_CUSTOMER_LOGGING = "com.motorola.ptt.ACTION_ENABLE_CUSTOMER_LOGGING";
    
    public static final String INTENT_ACTION_REFRESH_TUNING_VALUES = "com.motorola.ptt.ACTION_REFRESH_TUNING_VALUES";
    
    public static final String INTENT_ACTION_MISSED_CALL_EVENT = "com.motorola.ptt.ACTION_MISSED_CALL_EVENT";

    public static final String INTENT_ACTION_LAUNCH_INCALLSCREEN = "com.motorola.ptt.ACTION_LAUNCH_INCALLSCREEN";
    
    public static final String INTENT_ACTION_CLEAR_NOTIFICATIONS_FOR_CALL_LOG = "com.motorola.ptt.ACTION_CLEAR_NOTIFICATIONS_FOR_CALL_LOG";
    
    public static final String ACTION_START_SW_UPGRADE_CHECK = "com.motorola.ptt.ACTION_START_SW_UPGRADE_CHECK";
    
    public static final String ACTION_START_SUB_EXPIRY_CHECK = "com.motorola.ptt.ACTION_START_SUB_EXPIRY_CHECK";
    
    public static final String ACTION_JOIN_TALKGROUP = "com.motorola.ptt.JOIN_TALKGROUP";
    
    public static final String ACTION_JOIN_TALKGROUP_FINISH = "com.motorola.ptt.JOIN_TALKGROUP_FINISH";
    
    /**
     * The extras here are bare words with no package qualifier, unlike the EXTRA_PTX_ keys further
     * down.
     */
    public static final String EXTRA_SW_UPGRADE_ACTION = "sw_upgrade_action";
    
    public static final String EXTRA_SW_UPGRADE_INSTRUCTION = "sw_upgrade_instruction";
    
    public static final String EXTRA_NAME = "name";
    
    public static final String EXTRA_ADDRESS = "address";
    
    /**
     * These values begin with "motorola.intent.action" instead of the "com.motorola.ptt" used
     * above.
     */
    public static final String ACTION_PTX_VCARD = "motorola.intent.action.PTX_VCARD";
    
    public static final String ACTION_PTX_MYINFO = "motorola.intent.action.PTX_MYINFO";
    
    public static final String ACTION_PTX_VCAL = "motorola.intent.action.PTX_VCAL";
    
    public static final String ACTION_PTX_LOCATION = "motorola.intent.action.PTX_LOCATION";
    
    public static final String ACTION_PTX_LOCATION_READY = "motorola.intent.action.PTX_LOCATION_READY";

    /**
     * This value mixes upper and lower case ("MyInfo_Ready"), unlike the upper-case PTX_ actions.
     * Because matching is case-sensitive, it has to be copied exactly.
     */
    public static final String ACTION_MYINFO_READY_IND = "motorola.intent.action.MyInfo_Ready";
    
    /**
     * Extra keys in the "motorola.intent.extra" namespace, alongside the PTX actions above.
     */
    public static final String EXTRA_PTX_TARGET = "motorola.intent.extra.PTX_TARGET";
    
    public static final String EXTRA_PTX_DATA = "motorola.intent.extra.PTX_DATA";
    
    public static final String EXTRA_PTX_URI = "motorola.intent.extra.PTX_URI";
}
