package com.motorola.ptt.frameworks.dispatch.iden;

import com.motorola.ptt.MainApp;

/**
 * Dispatch numbers. A private id (UFMI) is written "urban*fleet*member", e.g. "100*200*301";
 * within the own fleet it may be dialled as "member" or "fleet*member". Talkgroups are "#n".
 */
public class DispatchNumberUtils {

    /** Most digits of the urban, fleet and member id. */
    private static final int[] MAX_DIGITS = { 3, 5, 5 };

    /** Urban and fleet id of the own private id, read once until resetParserPrivateIdFlag. */
    private static boolean sPrivateIdParsed = false;
    private static String sOwnUrbanId;
    private static String sOwnFleetId;

    /**
     * Completes a short number with the own urban and fleet ids: with own id "100*200*300",
     * "301" gives "100*200*301" and "7*301" gives "100*7*301". Other numbers, and short ones
     * while the own id is not known, are returned unchanged.
     */
    public static String amendNumberToDispatchNumber(String number) {
        int parts = number.split("\\*", -1).length;
        if (parts >= 3) {
            return number;
        }
        parseOwnPrivateId();
        if (sOwnUrbanId == null) {
            return number;
        }
        return parts == 2 ? sOwnUrbanId + "*" + number
                : sOwnUrbanId + "*" + sOwnFleetId + "*" + number;
    }

    /**
     * The form the dial commands take: a talkgroup "#n" stays as it is, a private number is
     * amended to "urban*fleet*member".
     */
    public static String convertToEncodeableUFMI(String address) {
        if (address.startsWith("#")) {
            return address;
        }
        return amendNumberToDispatchNumber(address);
    }

    /**
     * True for "urban*fleet*member" made of 1 to 3, 5 and 5 decimal digits. Unless fullFormat
     * is set, the short forms "fleet*member" and "member" are valid too.
     */
    public static boolean isValidUFMI(String number, boolean fullFormat) {
        if (number == null) {
            return false;
        }
        String[] parts = number.split("\\*", -1);
        if (parts.length > 3 || (fullFormat && parts.length != 3)) {
            return false;
        }
        for (int i = 0; i < parts.length; i++) {
            int maxDigits = MAX_DIGITS[3 - parts.length + i];
            if (!parts[i].matches("[0-9]{1," + maxDigits + "}")) {
                return false;
            }
        }
        return true;
    }

    /** Makes the next amendment read the own private id again, e.g. after it changed. */
    public static synchronized void resetParserPrivateIdFlag() {
        sPrivateIdParsed = false;
    }

    private static synchronized void parseOwnPrivateId() {
        if (sPrivateIdParsed) {
            return;
        }
        String[] own = MainApp.getInstance().getIpDispatch().getDispatchId().split("\\*");
        if (own.length == 3) {
            sOwnUrbanId = own[0];
            sOwnFleetId = own[1];
        } else {
            sOwnUrbanId = null;
            sOwnFleetId = null;
        }
        sPrivateIdParsed = true;
    }
}
