/*
 * Holds the reply to an address-record lookup as a list of OmegaAddressRecord entries. The nested
 * Provider walks the "address-record" element, hands each "item" start tag to parseItem, and
 * stores the record it builds; getChildElementXML writes the list back out through each record's
 * toXML. addAddressRecord and getChildElementXML both lock on the list.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class AddressRecordResultIq extends OmegaIq {
    private static final String ELEMENT_NAME_UFMI = "ufmi";
    private static final String ELEMENT_NAME_JID = "jid";
    private static final String ELEMENT_NAME_EMAIL = "email";
    private static final String ELEMENT_NAME_EXPIRE_AFTER = "expire_after";
    private static final String ELEMENT_NAME_ITEM = "item";

    private List<OmegaAddressRecord> mAddressRecords;

    public AddressRecordResultIq() {
        super();

        this.mAddressRecords = new ArrayList<OmegaAddressRecord>();
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<address-record");
        buf.append(" xmlns='http://dispatch-service.example/omega'>");

        // Holding the list's lock while iterating keeps a concurrent addAddressRecord from
        // changing the size between the size check and get.
        synchronized (this.mAddressRecords) {
            for (int i = 0; i < this.mAddressRecords.size(); i++) {
                OmegaAddressRecord item = this.mAddressRecords.get(i);
                buf.append(item.toXML());
            }
        }
        buf.append("</address-record>");

        return buf.toString();
    }

    /**
     * Adds a new address record.
     */
    public void addAddressRecord(OmegaAddressRecord addressRecord) {
        synchronized (this.mAddressRecords) {
            this.mAddressRecords.add(addressRecord);
        }
    }

    /**
     * Returns the address records in this packet.
     */
    public List<OmegaAddressRecord> getAddressRecords() {
        // Returns the internal list itself, so a caller's changes show up in later output and
        // reads from this reference are not covered by the lock.
        return this.mAddressRecords;
    }

    public static class Provider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            // The parser starts on the "address-record" start tag; anything in another namespace
            // is rejected before parsing begins.
            if (!parser.getNamespace().equals("http://dispatch-service.example/omega"))
                throw new Exception("Not an Omega packet");

            boolean done = false;

            AddressRecordResultIq addressIq = new AddressRecordResultIq();

            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.START_TAG) {
                    // parseItem consumes everything up to and including the item's END_TAG, so
                    // this loop resumes after that item.
                    if (parser.getName().equals(ELEMENT_NAME_ITEM)) {
                        addressIq.addAddressRecord(this.parseItem(parser));
                    }
                }

                // Only the closing "address-record" tag ends the loop; the END_TAG of each "item"
                // is consumed inside parseItem and never seen here.
                if (eventType == XmlPullParser.END_TAG
                        && parser.getName().equals("address-record"))
                    done = true;
            }

            return addressIq;
        }

        /*
         * Parsers through the XML and extracts the different elements of the
         * XML and fills the AddressRecord object with them.
         */
        private OmegaAddressRecord parseItem(XmlPullParser parser) throws Exception {
            // Called with the parser on an "item" start tag; reads its known children until the
            // matching "item" end tag, leaving any missing field at the record's default.
            boolean done = false;

            OmegaAddressRecord addressRecord = new OmegaAddressRecord();

            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.START_TAG) {
                    // These are separate ifs rather than else-ifs; after nextText the parser sits
                    // on that child's END_TAG, so getName still returns the same name and the
                    // later checks simply fail.
                    if (parser.getName().equals(ELEMENT_NAME_UFMI))
                        addressRecord.ufmi = parser.nextText();
                    if (parser.getName().equals(ELEMENT_NAME_JID))
                        addressRecord.jid = parser.nextText();
                    if (parser.getName().equals(ELEMENT_NAME_EMAIL))
                        addressRecord.email = parser.nextText();
                    if (parser.getName().equals(ELEMENT_NAME_EXPIRE_AFTER))
                        addressRecord.expireAfter = Long.parseLong(parser.nextText());
                }

                if (eventType == XmlPullParser.END_TAG && parser.getName().equals(ELEMENT_NAME_ITEM)) {
                    done = true;
                }

            }

            return addressRecord;
        }
    }
}
