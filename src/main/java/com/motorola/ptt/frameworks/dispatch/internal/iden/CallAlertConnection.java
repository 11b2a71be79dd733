/*
 * A dispatch connection that stores one identifier string, taken from the dial string at
 * construction, and reports it as its address. The base constructor attaches it to the tracker's
 * foreground call.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.content.Context;

import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;

/**
 * {@hide}
 */
public class CallAlertConnection extends IdenDispatchConnection {
    String ufmi;

    public String getUfmi() {
        return ufmi;
    }

    public void setUfmi(String ufmi) {
        this.ufmi = ufmi;
    }

    CallAlertConnection(Context context, String dialString, IdenCallTracker ct, int index,
            boolean isIncoming, Dispatch.Technology technology) {
        super(context, ct, index, isIncoming, technology);
        ufmi = dialString;
    }


    @Override
    public String getAddress() {
        // Returns the current field, so a later setUfmi changes the reported address.
        return ufmi;
    }
}
