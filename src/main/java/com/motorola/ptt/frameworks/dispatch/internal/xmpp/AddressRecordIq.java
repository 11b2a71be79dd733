/*
 * Builds an outgoing "address-record" IQ listing one or more lookup items, each an address with
 * its address type. The constructor seeds the list with one item, addItem appends more, and
 * getChildElementXML writes them in insertion order as empty "item" elements, all under a lock on
 * the item list.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

public class AddressRecordIq extends OmegaIq {
    private static final String ELEMENT_NAME_ADDRESS_TYPE = "type";
    private static final String ELEMENT_NAME_ADDRESS = "addr";
    private static final String ELEMENT_NAME_ITEM = "item";

    /**
     * Both addItem and getChildElementXML lock on this list, so an item added from another thread
     * cannot change it mid-serialization.
     */
    private List<AddressRecordRequestItem> mItems;

    public static class AddressRecordRequestItem {
        public OmegaAddressRecord.AddressType addressType;
        public String address;

        public AddressRecordRequestItem(OmegaAddressRecord.AddressType addressType,
                String address) {
            this.addressType = addressType;
            this.address = address;
        }
    }

    /**
     * The list is never empty after construction, because the first item is added here.
     */
    public AddressRecordIq(OmegaAddressRecord.AddressType type, String address) {
        super();

        this.mItems = new ArrayList<AddressRecordRequestItem>();

        this.addItem(type, address);
    }

    public void addItem(OmegaAddressRecord.AddressType addressType, String address) {
        synchronized (this.mItems) {
            this.mItems.add(new AddressRecordRequestItem(addressType, address));
        }
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<address-record");
        buf.append(" xmlns='http://dispatch-service.example/omega'>");

        synchronized (this.mItems) {
            Iterator<AddressRecordRequestItem> iter = this.mItems.iterator();

            while (iter.hasNext()) {
                AddressRecordRequestItem item = iter.next();

                buf.append("<" + ELEMENT_NAME_ITEM);
                // The address is escaped inside double quotes, while the type is written through
                // its string form without escaping.
                buf.append(" " + ELEMENT_NAME_ADDRESS + "=\"" + StringUtils.escapeForXML(item.address) + "\"");
                buf.append(" " + ELEMENT_NAME_ADDRESS_TYPE + "=\"" + item.addressType + "\"");
                buf.append(" />");
            }
        }
        buf.append("</address-record>");

        return buf.toString();
    }
}
