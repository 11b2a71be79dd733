/*
 * Models one request to mask or unmask a single call service in one direction, and translates it
 * into the integer codes sent to the RIL. Each of the Direction, Status and Service enums carries
 * a private index and converts it to its RIL_* value through toRilValue. Static helpers map raw
 * indexes back to enum constants or to readable names. Static lists and the createMask* factories
 * build ready-made batches of ServiceMask entries that share one status and direction.
 * serviceMaskListToString renders a batch for logging.
 */
package com.motorola.ptt.frameworks.dispatch.internal;

import java.util.ArrayList;

public class ServiceMask {
    public static final int RIL_MAX_REQUEST_ELEMENTS = 22;

    /**
     * The RIL status values are the reverse of the private Status indexes: MASK is RIL value 0 but
     * index 1, and UNMASK is RIL value 1 but index 0. Always convert through Status.toRilValue
     * rather than passing an index through.
     */
    public static final int RIL_STATUS_MASK = 0;
    public static final int RIL_STATUS_UNMASK = 1;

    public static final int RIL_DIR_OUTGOING = 0;
    public static final int RIL_DIR_INCOMING = 1;
    public static final int RIL_DIR_BOTH     = 2;

    /**
     * Wire values for service types. Service.toRilValue produces only 1, 2, 3, 4, 6, 7 and 10, so
     * ALL, CIRCUIT_DATA, GROUP_SILENT and DISPATCH have no enum constant that maps to them.
     */
    public static final int RIL_SERVICE_TYPE_ALL           = 0;
    public static final int RIL_SERVICE_TYPE_CALL_ALERT    = 1;
    public static final int RIL_SERVICE_TYPE_GROUP_CALL    = 2;
    public static final int RIL_SERVICE_TYPE_PRIVATE_CALL  = 3;
    public static final int RIL_SERVICE_TYPE_INTERCONNECT  = 4;
    public static final int RIL_SERVICE_TYPE_CIRCUIT_DATA  = 5;
    public static final int RIL_SERVICE_TYPE_SMS           = 6;
    public static final int RIL_SERVICE_TYPE_PACKET_DATA   = 7;
    public static final int RIL_SERVICE_TYPE_GROUP_SILENT  = 8;
    public static final int RIL_SERVICE_TYPE_DISPATCH      = 9;
    public static final int RIL_SERVICE_TYPE_SDGC          = 10;

    /**
     * The direction indexes happen to equal the RIL_DIR_* values. Direction.toRilValue still maps
     * them case by case, so the two sets can change independently.
     */
    private static final int DIRECTION_OUTGOING_INDEX = 0;
    private static final int DIRECTION_INCOMING_INDEX = 1;
    private static final int DIRECTION_BOTH_INDEX     = 2;

    private static final int STATUS_UNMASK_INDEX = 0;
    private static final int STATUS_MASK_INDEX   = 1;

    /**
     * Dense 0..6 indexes for the Service enum. They are not the RIL service type numbers; for
     * example, SMS is index 4 but RIL type 6.
     */
    private static final int SERVICE_CALL_ALERT_INDEX   = 0;
    private static final int SERVICE_GROUP_CALL_INDEX   = 1;
    private static final int SERVICE_PRIVATE_CALL_INDEX = 2;
    private static final int SERVICE_INTERCONNECT_INDEX = 3;
    private static final int SERVICE_SMS_INDEX          = 4;
    private static final int SERVICE_PACKET_DATA_INDEX  = 5;
    private static final int SERVICE_SDGC_INDEX              = 6;

    /**
     * Source ids run 0..10 and then jump to 62 and 63. toSource and toString list each id
     * explicitly, so a new source needs a case in both switches.
     */
    private static final int SOURCE_PHONE_APP_INDEX                      = 0;
    private static final int SOURCE_SDGC_FEATURE_ENABLE_INDEX            = 1;
    private static final int SOURCE_SCREEN_OR_BUTTON_PRESS_INDEX         = 2;
    private static final int SOURCE_CALL_ALERT_QUEUED_INDEX              = 3;
    private static final int SOURCE_BATT_TEMP_MONITOR_INDEX              = 4;
    private static final int SOURCE_PROVISIONING_APP_INDEX               = 5;
    private static final int SOURCE_MULTI_DISPATCH_SERVICE_LAYER_INDEX   = 6;
    private static final int SOURCE_MULTI_DISPATCH_SERVICE_LAYER_GROUP_CALL_INDEX = 7;
    private static final int SOURCE_GC_FEATURE_ENABLE_INDEX              = 8;
    private static final int SOURCE_OMEGA_APP_INDEX                      = 9;
    private static final int SOURCE_NOT_IDEN_PHONE_APP_INDEX             = 10;
    private static final int SOURCE_TELEPHONY_MANAGER_INDEX              = 62;
    private static final int SOURCE_SECONDARY_TELEPHONY_MANAGER_INDEX    = 63;

    public enum Direction {
        OUTGOING(DIRECTION_OUTGOING_INDEX),
        INCOMING(DIRECTION_INCOMING_INDEX),
        BOTH(DIRECTION_BOTH_INDEX);

        /**
         * Private index, not the RIL value. Callers that talk to the RIL should use toRilValue.
         */
        public final int index;

        private Direction(int index) {
            this.index = index;
        }

        public boolean isOutgoing() {
            return isOutgoing(this.index);
        }

        public boolean isIncoming() {
            return isIncoming(this.index);
        }

        /**
         * Returns -1 for an index that has no case. Every declared constant's index is covered by
         * the switch.
         */
        public int toRilValue() {
            switch (this.index) {
                case DIRECTION_OUTGOING_INDEX:
                    return RIL_DIR_OUTGOING;
                case DIRECTION_INCOMING_INDEX:
                    return RIL_DIR_INCOMING;
                case DIRECTION_BOTH_INDEX:
                    return RIL_DIR_BOTH;
            }
            return -1;
        }

        // Any index other than incoming-only counts as outgoing
        public static boolean isOutgoing(int index) {
            // BOTH (index 2) passes this test and also isIncoming. Any unknown index, such as 5,
            // also counts as both outgoing and incoming.
            return index != DIRECTION_INCOMING_INDEX;
        }

        // Any index other than outgoing-only counts as incoming
        public static boolean isIncoming(int index) {
            return index != DIRECTION_OUTGOING_INDEX;
        }

        /**
         * Reverse lookup from an index to a constant. It returns null for an index outside 0..2,
         * so callers must null-check before using the result.
         */
        public static Direction toDirection(int directionIndex) {
            switch (directionIndex) {
                case DIRECTION_OUTGOING_INDEX:
                    return OUTGOING;
                case DIRECTION_INCOMING_INDEX:
                    return INCOMING;
                case DIRECTION_BOTH_INDEX:
                    return BOTH;
            }
            return null;
        }
        /**
         * Gives the constant's name for a known index. Any other index comes back as its decimal
         * text, for example 7 gives "7", so logging never fails on a bad value.
         */
        public static String toString(int directionIndex) {
            switch (directionIndex) {
                case DIRECTION_OUTGOING_INDEX:
                    return "OUTGOING";
                case DIRECTION_INCOMING_INDEX:
                    return "INCOMING";
                case DIRECTION_BOTH_INDEX:
                    return "BOTH";
            }
            return String.valueOf(directionIndex);
        }
    };

    /**
     * Whether the services in a request are to be blocked (MASK) or allowed again (UNMASK).
     */
    public enum Status {
        UNMASK(STATUS_UNMASK_INDEX),
        MASK(STATUS_MASK_INDEX);

        public final int index;

        private Status(int index) {
            this.index = index;
        }

        /**
         * Crosses the inverted mapping: UNMASK (index 0) gives RIL 1, and MASK (index 1) gives RIL
         * 0. An unmatched index yields -1.
         */
        public int toRilValue() {
            switch (this.index) {
                case STATUS_UNMASK_INDEX:
                    return RIL_STATUS_UNMASK;
                case STATUS_MASK_INDEX:
                    return RIL_STATUS_MASK;
            }
            return -1;
        }

        /**
         * Returns null for any index other than 0 or 1.
         */
        public static Status toStatus(int statusIndex) {
            switch (statusIndex) {
                case STATUS_UNMASK_INDEX:
                    return UNMASK;
                case STATUS_MASK_INDEX:
                    return MASK;
            }
            return null;
        }

        /**
         * An unknown index is returned as its number in text instead of a name.
         */
        public static String toString(int statusIndex) {
            switch (statusIndex) {
                case STATUS_UNMASK_INDEX:
                    return "UNMASK";
                case STATUS_MASK_INDEX:
                    return "MASK";
            }
            return String.valueOf(statusIndex);
        }
    };

    /**
     * Services that can be masked individually. The declaration order here is the order
     * createMaskAll uses.
     */
    public enum Service {
        CALL_ALERT(SERVICE_CALL_ALERT_INDEX),
        GROUP_CALL(SERVICE_GROUP_CALL_INDEX),
        PRIVATE_CALL(SERVICE_PRIVATE_CALL_INDEX),
        INTERCONNECT(SERVICE_INTERCONNECT_INDEX),
        SMS(SERVICE_SMS_INDEX),
        PACKET_DATA(SERVICE_PACKET_DATA_INDEX),
        SDGC(SERVICE_SDGC_INDEX);

        public final int index;

        private Service(int index) {
            this.index = index;
        }

        /**
         * Converts the dense index to the RIL service type. For example, PACKET_DATA index 5 gives
         * RIL_SERVICE_TYPE_PACKET_DATA 7, and SDGC index 6 gives 10. Unmatched indexes yield -1.
         */
        public int toRilValue() {
            switch (this.index) {
                case SERVICE_CALL_ALERT_INDEX:
                    return RIL_SERVICE_TYPE_CALL_ALERT;
                case SERVICE_GROUP_CALL_INDEX:
                    return RIL_SERVICE_TYPE_GROUP_CALL;
                case SERVICE_PRIVATE_CALL_INDEX:
                    return RIL_SERVICE_TYPE_PRIVATE_CALL;
                case SERVICE_INTERCONNECT_INDEX:
                    return RIL_SERVICE_TYPE_INTERCONNECT;
                case SERVICE_SMS_INDEX:
                    return RIL_SERVICE_TYPE_SMS;
                case SERVICE_PACKET_DATA_INDEX:
                    return RIL_SERVICE_TYPE_PACKET_DATA;
                case SERVICE_SDGC_INDEX:
                    return RIL_SERVICE_TYPE_SDGC;
            }
            return -1;
        }

        /**
         * Index-to-constant lookup that returns null outside 0..6.
         */
        public static Service toService(int serviceIndex) {
            switch (serviceIndex) {
                case SERVICE_CALL_ALERT_INDEX:
                    return CALL_ALERT;
                case SERVICE_GROUP_CALL_INDEX:
                    return GROUP_CALL;
                case SERVICE_PRIVATE_CALL_INDEX:
                    return PRIVATE_CALL;
                case SERVICE_INTERCONNECT_INDEX:
                    return INTERCONNECT;
                case SERVICE_SMS_INDEX:
                    return SMS;
                case SERVICE_PACKET_DATA_INDEX:
                    return PACKET_DATA;
                case SERVICE_SDGC_INDEX:
                    return SDGC;

            }
            return null;
        }

        /**
         * Falls back to the decimal index for values outside 0..6.
         */
        public static String toString(int serviceIndex) {
            switch (serviceIndex) {
                case SERVICE_CALL_ALERT_INDEX:
                    return "CALL_ALERT";
                case SERVICE_GROUP_CALL_INDEX:
                    return "GROUP_CALL";
                case SERVICE_PRIVATE_CALL_INDEX:
                    return "PRIVATE_CALL";
                case SERVICE_INTERCONNECT_INDEX:
                    return "INTERCONNECT";
                case SERVICE_SMS_INDEX:
                    return "SMS";
                case SERVICE_PACKET_DATA_INDEX:
                    return "PACKET_DATA";
                case SERVICE_SDGC_INDEX:
                    return "SDGC";

            }
            return String.valueOf(serviceIndex);
        }
    }

    /**
     * Identifies who asked for a mask change. Unlike the other enums, its value is called id, and
     * there is no toRilValue in this enum.
     */
    public enum Source {
        PHONE_APP(SOURCE_PHONE_APP_INDEX, true),
        SDGC_FEATURE_ENABLE(SOURCE_SDGC_FEATURE_ENABLE_INDEX, false),
        SCREEN_OR_BUTTON_PRESS(SOURCE_SCREEN_OR_BUTTON_PRESS_INDEX, false),
        CALL_ALERT_QUEUED(SOURCE_CALL_ALERT_QUEUED_INDEX, false),
        BATT_TEMP_MONITOR(SOURCE_BATT_TEMP_MONITOR_INDEX, false),
        PROVISIONING_APP(SOURCE_PROVISIONING_APP_INDEX, false),
        MULTI_DISPATCH_SERVICE_LAYER(SOURCE_MULTI_DISPATCH_SERVICE_LAYER_INDEX, false),

        MULTI_DISPATCH_SERVICE_LAYER_GROUP_CALL(
                SOURCE_MULTI_DISPATCH_SERVICE_LAYER_GROUP_CALL_INDEX, false),
        GC_FEATURE_ENABLE(SOURCE_GC_FEATURE_ENABLE_INDEX, false),
        OMEGA_APP(SOURCE_OMEGA_APP_INDEX, false),
        NOT_IDEN_PHONE_APP(SOURCE_NOT_IDEN_PHONE_APP_INDEX, false),
        TELEPHONY_MANAGER(SOURCE_TELEPHONY_MANAGER_INDEX, false),
        SECONDARY_TELEPHONY_MANAGER(SOURCE_SECONDARY_TELEPHONY_MANAGER_INDEX, false);

        public final int id;
        /**
         * Set to true only for PHONE_APP. Every other source is declared with false.
         */
        public final boolean protectWithGuardTimer;

        private Source(int id, boolean protectWithGuardTimer) {
            this.id = id;
            this.protectWithGuardTimer = protectWithGuardTimer;
        }

        /**
         * Maps an id back to a constant. Ids 11..61 and any other value without a case return
         * null.
         */
        public static Source toSource(int sourceId) {

            switch (sourceId) {
                case SOURCE_PHONE_APP_INDEX:
                    return PHONE_APP;
                case SOURCE_SDGC_FEATURE_ENABLE_INDEX:
                    return SDGC_FEATURE_ENABLE;
                case SOURCE_SCREEN_OR_BUTTON_PRESS_INDEX:
                    return SCREEN_OR_BUTTON_PRESS;
                case SOURCE_CALL_ALERT_QUEUED_INDEX:
                    return CALL_ALERT_QUEUED;
                case SOURCE_BATT_TEMP_MONITOR_INDEX:
                    return BATT_TEMP_MONITOR;
                case SOURCE_PROVISIONING_APP_INDEX:
                    return PROVISIONING_APP;
                case SOURCE_MULTI_DISPATCH_SERVICE_LAYER_INDEX:
                    return MULTI_DISPATCH_SERVICE_LAYER;
                case SOURCE_MULTI_DISPATCH_SERVICE_LAYER_GROUP_CALL_INDEX:
                    return MULTI_DISPATCH_SERVICE_LAYER_GROUP_CALL;
                case SOURCE_GC_FEATURE_ENABLE_INDEX:
                    return GC_FEATURE_ENABLE;
                case SOURCE_OMEGA_APP_INDEX:
                    return OMEGA_APP;
                case SOURCE_NOT_IDEN_PHONE_APP_INDEX:
                    return NOT_IDEN_PHONE_APP;
                case SOURCE_TELEPHONY_MANAGER_INDEX:
                    return TELEPHONY_MANAGER;
                case SOURCE_SECONDARY_TELEPHONY_MANAGER_INDEX:
                    return SECONDARY_TELEPHONY_MANAGER;
            }
            return null;
        }

        /**
         * Same id table as toSource, but unknown ids come back as their decimal text instead of
         * null.
         */
        public static String toString(int sourceId) {
            switch (sourceId) {
                case SOURCE_PHONE_APP_INDEX:
                    return "PHONE_APP";
                case SOURCE_SDGC_FEATURE_ENABLE_INDEX:
                    return "SDGC_FEATURE_ENABLE";
                case SOURCE_SCREEN_OR_BUTTON_PRESS_INDEX:
                    return "SCREEN_OR_BUTTON_PRESS";
                case SOURCE_CALL_ALERT_QUEUED_INDEX:
                    return "CALL_ALERT_QUEUED";
                case SOURCE_BATT_TEMP_MONITOR_INDEX:
                    return "BATT_TEMP_MONITOR";
                case SOURCE_PROVISIONING_APP_INDEX:
                    return "PROVISIONING_APP";
                case SOURCE_MULTI_DISPATCH_SERVICE_LAYER_INDEX:
                    return "MULTI_DISPATCH_SERVICE_LAYER";
                case SOURCE_MULTI_DISPATCH_SERVICE_LAYER_GROUP_CALL_INDEX:
                    return "MULTI_DISPATCH_SERVICE_LAYER_GROUP_CALL";
                case SOURCE_GC_FEATURE_ENABLE_INDEX:
                    return "GC_FEATURE_ENABLE";
                case SOURCE_OMEGA_APP_INDEX:
                    return "OMEGA_APP";
                case SOURCE_NOT_IDEN_PHONE_APP_INDEX:
                    return "NOT_IDEN_PHONE_APP";
                case SOURCE_TELEPHONY_MANAGER_INDEX:
                    return "TELEPHONY_MANAGER";
                case SOURCE_SECONDARY_TELEPHONY_MANAGER_INDEX:
                    return "SECONDARY_TELEPHONY_MANAGER";
            }
            return String.valueOf(sourceId);
        }
    }

    /**
     * Shared public list holding one entry: mask incoming group calls. It is filled by the static
     * block that follows, when the class is initialised.
     */
    public static ArrayList<ServiceMask> MASK_INCOMING_GROUP_CALL = new ArrayList<ServiceMask>(1);
    static {
        MASK_INCOMING_GROUP_CALL.add(new ServiceMask(Service.GROUP_CALL, Direction.INCOMING, Status.MASK));
    }

    /**
     * Counterpart of MASK_INCOMING_GROUP_CALL with the same service and direction, but with status
     * UNMASK.
     */
    public static ArrayList<ServiceMask> UNMASK_INCOMING_GROUP_CALL = new ArrayList<ServiceMask>(1);
    static {
        UNMASK_INCOMING_GROUP_CALL.add(new ServiceMask(Service.GROUP_CALL, Direction.INCOMING, Status.UNMASK));
    }


    /**
     * Five incoming entries, added in this order: group call, private call, SDGC, call alert and
     * interconnect. All are set to MASK. The ArrayList grows past its initial capacity of 4 as
     * needed.
     */
    public static ArrayList<ServiceMask> MASK_INCOMING_DISPATCH_AND_CALL_ALERT_AND_INTERCONNECT = new ArrayList<ServiceMask>(4);
    static {
        MASK_INCOMING_DISPATCH_AND_CALL_ALERT_AND_INTERCONNECT.add(new ServiceMask(Service.GROUP_CALL, Direction.INCOMING, Status.MASK));
        MASK_INCOMING_DISPATCH_AND_CALL_ALERT_AND_INTERCONNECT.add(new ServiceMask(Service.PRIVATE_CALL, Direction.INCOMING, Status.MASK));
        MASK_INCOMING_DISPATCH_AND_CALL_ALERT_AND_INTERCONNECT.add(new ServiceMask(Service.SDGC, Direction.INCOMING, Status.MASK));
        MASK_INCOMING_DISPATCH_AND_CALL_ALERT_AND_INTERCONNECT.add(new ServiceMask(Service.CALL_ALERT, Direction.INCOMING, Status.MASK));
        MASK_INCOMING_DISPATCH_AND_CALL_ALERT_AND_INTERCONNECT.add(new ServiceMask(Service.INTERCONNECT, Direction.INCOMING, Status.MASK));
    }

    /**
     * Mirrors the masking list entry for entry in the same order, with every status set to UNMASK.
     */
    public static ArrayList<ServiceMask> UNMASK_INCOMING_DISPATCH_AND_CALL_ALERT_AND_INTERCONNECT = new ArrayList<ServiceMask>(4);
    static {
        UNMASK_INCOMING_DISPATCH_AND_CALL_ALERT_AND_INTERCONNECT.add(new ServiceMask(Service.GROUP_CALL, Direction.INCOMING, Status.UNMASK));
        UNMASK_INCOMING_DISPATCH_AND_CALL_ALERT_AND_INTERCONNECT.add(new ServiceMask(Service.PRIVATE_CALL, Direction.INCOMING, Status.UNMASK));
        UNMASK_INCOMING_DISPATCH_AND_CALL_ALERT_AND_INTERCONNECT.add(new ServiceMask(Service.SDGC, Direction.INCOMING, Status.UNMASK));
        UNMASK_INCOMING_DISPATCH_AND_CALL_ALERT_AND_INTERCONNECT.add(new ServiceMask(Service.CALL_ALERT, Direction.INCOMING, Status.UNMASK));
        UNMASK_INCOMING_DISPATCH_AND_CALL_ALERT_AND_INTERCONNECT.add(new ServiceMask(Service.INTERCONNECT, Direction.INCOMING, Status.UNMASK));
    }

    /**
     * Stores the three values as given, without any null check. A null field later prints as
     * "null" in toString.
     */
    public ServiceMask(Service service, Direction direction, Status status) {
        this.service = service;
        this.direction = direction;
        this.status = status;
    }

    /**
     * These public fields are mutable, so a caller can change an entry that sits in one of the
     * shared static lists.
     */
    public Service service;
    public Direction direction;
    public Status status;

    /**
     * Builds one entry per Service constant in declaration order, currently seven entries. All
     * entries share the given status and direction. A null argument is stored as is.
     */
    public static ArrayList<ServiceMask> createMaskAll(Status status, Direction direction) {
        Service[] services = Service.values();
        ArrayList<ServiceMask> serviceMaskList = new ArrayList<ServiceMask>(services.length);
        for (Service service : services) {
            ServiceMask serviceMask = new ServiceMask(service, direction, status);
            serviceMaskList.add(serviceMask);
        }
        return serviceMaskList;
    }

    /**
     * Produces three entries, for group call, private call and SDGC in that order. It is the same
     * set as the first three service rows of the incoming dispatch lists above, but without call
     * alert and interconnect.
     */
    public static ArrayList<ServiceMask> createMaskDispatch(Status status, Direction direction) {
        Service[] services = {
                Service.GROUP_CALL,
                Service.PRIVATE_CALL,
                Service.SDGC
        };
        ArrayList<ServiceMask> serviceMaskList = new ArrayList<ServiceMask>(services.length);
        for (Service service : services) {
            ServiceMask serviceMask = new ServiceMask(service, direction, status);
            serviceMaskList.add(serviceMask);
        }
        return serviceMaskList;
    }

    /**
     * Covers every Service constant except PACKET_DATA, which gives six entries. The services are
     * not in declaration order because SDGC is listed last.
     */
    public static ArrayList<ServiceMask> createMaskNonPacketData(Status status, Direction direction) {
        Service[] services = {
                Service.CALL_ALERT,
                Service.GROUP_CALL,
                Service.PRIVATE_CALL,
                Service.INTERCONNECT,
                Service.SMS,
                Service.SDGC
        };
        ArrayList<ServiceMask> serviceMaskList = new ArrayList<ServiceMask>(services.length);
        for (Service service : services) {
            ServiceMask serviceMask = new ServiceMask(service, direction, status);
            serviceMaskList.add(serviceMask);
        }
        return serviceMaskList;
    }

    /**
     * Joins each entry's toString with ", ". An empty list gives an empty string, and a null list
     * throws when size is called.
     */
    public static String serviceMaskListToString(ArrayList<ServiceMask> serviceMaskList) {
        StringBuilder sb = new StringBuilder();
        final int s = serviceMaskList.size();
        for (int i = 0; i < s; i++) {
            ServiceMask serviceMask = serviceMaskList.get(i);
            sb.append(serviceMask);
            // Adding the separator only before a following element means there is no trailing
            // comma. For example, two entries give "[A], [B]".
            if (i < s - 1) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    /**
     * The enum fields print their constant names through the default enum toString. The static
     * toString(int) overloads are not involved here. An example result is "[GROUP_CALL, INCOMING,
     * MASK]".
     */
    @Override
    public String toString() {
        return "[" + service + ", " + direction + ", " + status + "]";
    }
}
