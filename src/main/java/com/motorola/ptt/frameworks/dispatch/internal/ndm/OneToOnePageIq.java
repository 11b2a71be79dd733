/*
 * Builds and parses a "one-to-one-page" IQ in the Omega namespace that carries a sid and an
 * originator as attributes of a single empty element. getChildElementXML writes both attributes
 * with XML escaping, and the nested Provider reads them back off the start tag, then advances the
 * parser until the matching end tag.
 */
package com.motorola.ptt.frameworks.dispatch.internal.ndm;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class OneToOnePageIq extends IQ {
    public static final String ELEMENT_NAME = "one-to-one-page";
    public static final String NAMESPACE =  "http://dispatch-service.example/omega";

    public String sid;
    public String originator;

    public OneToOnePageIq()
    {
        super();
    }

    @Override
    public String getChildElementXML()
    {
        StringBuilder buf = new StringBuilder();
        // The namespace is written with single quotes and the attributes follow, so the escaped
        // values must not break out of their quoted attribute.
        buf.append("<"+ELEMENT_NAME+" xmlns='" + NAMESPACE + "'");
        buf.append(" sid='" + StringUtils.escapeForXML(sid) + "'");
        buf.append(" originator='" + StringUtils.escapeForXML(originator) + "'");
        buf.append(" />");
        return buf.toString();
    }

    public static class Provider implements IQProvider
    {

        @Override
        public IQ parseIQ(XmlPullParser xpp) throws Exception
        {
            boolean done = false;

            // The parser is positioned on the element's start tag here; a packet in any other
            // namespace is rejected before an object is created.
            if (!xpp.getNamespace().equals(NAMESPACE))
                throw new Exception("Not an Omega packet");

            OneToOnePageIq oneToOnePageIq = new OneToOnePageIq();

            // Attributes are read before calling next(), because after the parser moves past the
            // start tag they are no longer available; an absent attribute yields null.
            oneToOnePageIq.sid = xpp.getAttributeValue("", "sid");
            oneToOnePageIq.originator = xpp.getAttributeValue("", "originator");

            while (!done)
            {
                int eventType = xpp.next();

                String elementName = xpp.getName();
                String namespace = xpp.getNamespace();

                // For the empty element the writer produces, XmlPullParser reports END_TAG right
                // after START_TAG, so this loop normally ends on its first iteration.
                if (eventType == XmlPullParser.END_TAG && xpp.getName().equals(ELEMENT_NAME))
                    done = true;
            }

            return oneToOnePageIq;
        }
    }
}
