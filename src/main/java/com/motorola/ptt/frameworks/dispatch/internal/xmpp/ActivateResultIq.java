/*
 * Carries the reply to an activation request: five string fields (username, password, buid,
 * server, lease), written as child elements of "activate" and read back by the nested Provider.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

public class ActivateResultIq extends OmegaIq {
    public static final String ELEMENT_NAME = "activate";

    public String username;
    public String password;
    public String buid;
    public String server;
    public String lease;

    public ActivateResultIq() {
        super();
    }

    @Override
    public String getChildElementXML() {
        // Each value is escaped and wrapped in its own child element; the five children are joined
        // in a fixed order.
        String usernameStr = "<username>" + StringUtils.escapeForXML(username) + "</username>";
        String passwordStr = "<password>" + StringUtils.escapeForXML(password) + "</password>";
        String buidStr = "<buid>" + StringUtils.escapeForXML(buid) + "</buid>";
        String serverStr = "<server>" + StringUtils.escapeForXML(server) + "</server>";
        String leaseStr = "<lease>" + StringUtils.escapeForXML(lease) + "</lease>";

        return "<" + ELEMENT_NAME + " xmlns='http://dispatch-service.example/omega'>" + usernameStr + passwordStr +
                buidStr + serverStr + leaseStr + "</" + ELEMENT_NAME + ">";
    }

    public static class Provider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            ActivateResultIq activateResultIq = new ActivateResultIq();

            boolean done = false;

            // Loops over parser events until the closing "activate" tag; child elements with other
            // names are skipped, and any of the five fields not present stays null.
            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("username")) {
                        // nextText leaves the parser on the child's END_TAG, so the check below
                        // sees "username" rather than "activate" and the loop keeps going.
                        activateResultIq.username = parser.nextText();
                    } else if (parser.getName().equals("password")) {
                        activateResultIq.password = parser.nextText();
                    } else if (parser.getName().equals("buid")) {
                        activateResultIq.buid = parser.nextText();
                    } else if (parser.getName().equals("server")) {
                        activateResultIq.server = parser.nextText();
                    } else if (parser.getName().equals("lease")) {
                        activateResultIq.lease = parser.nextText();
                    }
                }

                // Only the end tag named "activate" stops the loop, so nested end tags of the five
                // children never end parsing early.
                if (eventType == XmlPullParser.END_TAG && parser.getName().equals(ELEMENT_NAME)) {
                    done = true;
                }
            }

            return activateResultIq;
        }

    }

    @Override
    public String toString() {
        return "username=" + username + ", password=" + password + ", buid=" + buid +
            ", server=" + server + ", lease=" + lease;
    }
}
