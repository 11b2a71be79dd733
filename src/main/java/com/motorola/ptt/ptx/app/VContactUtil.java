package com.motorola.ptt.ptx.app;

import android.content.Intent;

import com.motorola.ptt.ptx.PTXIndData;

/**
 * Card kinds of a received PTX item.
 */
public class VContactUtil {
    /** The item holds no card that can be read. */
    public static final int VCARD_TYPE_NONE = 1000;
    public static final int VCARD_TYPE_CONTACT = 1001;
    public static final int VCARD_TYPE_TALK_GROUP = 1002;

    /**
     * The kind of card in an ACTION_PTX_*_IND broadcast.
     */
    public static int GetVCardType(Intent intent) {
        VContacts card = VContacts.getVcontactFromByteArray(null,
                new PTXIndData(intent).getIndData(), intent.getAction());
        if (card == null) {
            return VCARD_TYPE_NONE;
        }
        return card instanceof VTalkGroup ? VCARD_TYPE_TALK_GROUP : VCARD_TYPE_CONTACT;
    }
}
