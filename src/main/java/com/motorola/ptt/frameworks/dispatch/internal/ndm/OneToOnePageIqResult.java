/*
 * Builds the RESULT reply to a OneToOnePageIq, echoing its sid and stating whether the page was
 * accepted in an empty "one-to-one-page" element.
 */
package com.motorola.ptt.frameworks.dispatch.internal.ndm;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class OneToOnePageIqResult extends IQ {
    public static final String ELEMENT_NAME = "one-to-one-page";
    public static final String NAMESPACE =  "http://dispatch-service.example/omega";

    public String sid;
    public boolean accept;

    public OneToOnePageIqResult(OneToOnePageIq request, boolean accept)
    {
        super();

        setType(Type.RESULT);
        // Copying the request's packet ID and swapping from and to lets the requester match this
        // reply to its request and routes it back to the sender.
        setPacketID(request.getPacketID());
        setFrom(request.getTo());
        setTo(request.getFrom());

        sid = request.sid;
        this.accept = accept;
    }

    @Override
    public String getChildElementXML()
    {
        StringBuilder buf = new StringBuilder();
        buf.append("<"+ELEMENT_NAME+" xmlns='" + NAMESPACE + "'");
        buf.append(" sid='" + StringUtils.escapeForXML(sid) + "'");
        // Boolean.toString yields exactly "true" or "false", so this attribute needs no escaping.
        buf.append(" accept='" + Boolean.toString(accept) + "'");
        buf.append(" />");
        return buf.toString();
    }
}
