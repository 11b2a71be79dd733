/*
 * Holds one cached mapping between a ufmi, a jid and an email, together with its creation time,
 * its validity period and a status code from the STATUS_* set. The field values are stored and
 * read back by OarDatabase. AddressType names which of the three addresses a lookup uses, and
 * toXML renders the present addresses as an item element.
 */
package com.motorola.ptt.frameworks.dispatch.internal.xmpp;

public class OmegaAddressRecord {
    /** 38 hours, in milliseconds */
    public static final long DEFAULT_OAR_VALIDITY_TIME = 38 * 60 * 60 * 1000;

    public static final int STATUS_VALID = 0;
    public static final int STATUS_INVALID = 1;
    public static final int STATUS_PENDING = 2;
    public static final int STATUS_NON_OMEGA_ADDRESS = 3;

    /** UFMI */
    public String ufmi;

    /** JID */
    public String jid;

    /** EMAIL */
    public String email;

    /** CREATION TIME */
    public long creationTime;

    /** EXPIRE-AFTER (milliseconds) */
    public long expireAfter = DEFAULT_OAR_VALIDITY_TIME;

    /** status, one of the STATUS_* values */
    public int status;

    public static enum AddressType {
        /** UFMI */
        UFMI,

        /** JID */
        JID,

        /** EMAIL */
        EMAIL;

        /**
         * Returns the lowercase name that matches the database column for the type. The default
         * branch cannot be reached with the three declared constants.
         */
        @Override
        public String toString() {
            String s = null;

            switch (this) {
            case UFMI:
                s = "ufmi";
                break;

            case JID:
                s = "jid";
                break;

            case EMAIL:
                s = "email";
                break;

            default:
                throw new IllegalArgumentException();
            }
            return s;
        }
    };

    /**
     * Null addresses are left out, so a record with only a ufmi yields
     * <item><ufmi>value</ufmi></item>. Values are appended unchanged.
     */
    public String toXML() {
        final StringBuilder buf = new StringBuilder();

        buf.append("<item>");
        if (null != ufmi) {
            buf.append("<ufmi>").append(ufmi).append("</ufmi>");
        }
        if (null != jid) {
            buf.append("<jid>").append(jid).append("</jid>");
        }
        if (null != email) {
            buf.append("<email>").append(email).append("</email>");
        }
        buf.append("</item>");

        return buf.toString();
    }

    /**
     * Lists the five stored fields; status is not included.
     */
    public String toString() {
        final StringBuilder buf = new StringBuilder();

        buf.append("ufmi=").append(ufmi);
        buf.append(", jid=").append(jid);
        buf.append(", email=").append(email);
        buf.append(", creationTime=").append(creationTime);
        buf.append(", expireAfter=").append(expireAfter);

        return buf.toString();
    }
}
