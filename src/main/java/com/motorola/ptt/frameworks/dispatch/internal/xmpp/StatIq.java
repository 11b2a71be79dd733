/*
 * IQ packet whose body is the call report, fetched from the StatisticsLogger singleton each time
 * the XML is built.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import com.motorola.ptt.StatisticsLogger;

import org.jivesoftware.smack.packet.IQ;

public class StatIq extends IQ {

    public StatIq() {
        super();
    }

    @Override
    public String getChildElementXML() {
    	return StatisticsLogger.getInstance().getCallReport();
    }

}
