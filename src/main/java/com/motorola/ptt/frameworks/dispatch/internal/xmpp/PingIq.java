/*
 * IQ packet whose child element is an XMPP ping in the urn:xmpp:ping namespace.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import org.jivesoftware.smack.packet.IQ;

public class PingIq extends IQ {

    public PingIq() {
        super();
    }

    @Override
    public String getChildElementXML() {
        return "<ping xmlns='urn:xmpp:ping'/>";
    }

}
