/*
 * Produces an empty "activate" element in the Omega namespace, with no attributes or children, as
 * the body of an activation request IQ.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

public class ActivateIq extends OmegaIq {
    public static final String ELEMENT_NAME = "activate";

    public ActivateIq() {
        super();
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<" + ELEMENT_NAME);
        buf.append(" xmlns='http://dispatch-service.example/omega'");
        buf.append(" />");

        return buf.toString();
    }
}
