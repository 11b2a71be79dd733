/*
 * Base class for custom IQ packets that share one namespace and the address-record element name.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import org.jivesoftware.smack.packet.IQ;

public abstract class OmegaIq extends IQ {
    protected static final String NAMESPACE = "http://namespace.example/omega";

    protected final static String ELEMENT_NAME_ADDRESS_RECORD = "address-record";
}
