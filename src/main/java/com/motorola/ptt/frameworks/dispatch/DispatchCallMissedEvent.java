/*
 * Records a dispatch call that was missed: its technology, reason, call type, address and address
 * type. Setters fill it in, and getters, equals and toString read it. It has no Parcel or Bundle
 * conversion, so it is only passed as an object or duplicated by the copy constructor. Its
 * call-type and address-type codes are its own constants, not DispatchManager's call types.
 */
package com.motorola.ptt.frameworks.dispatch;

public class DispatchCallMissedEvent {
    /**
     * Value 3 marks a group call here, while DispatchManager uses 3 for
     * DISPATCH_CALL_TYPE_CALL_ALERT. Codes from the two sets must not be mixed.
     */
    public static final int CALL_TYPE_PRIVATE_CALL = 1;

    public static final int CALL_TYPE_GROUP_CALL = 3;

    public static final int ADDRESS_TYPE_UFMI = 0;

    public static final int ADDRESS_TYPE_TG_ID = 1;

    public static final int REASON_NONE = 0;

    public static final int REASON_MASKED = 1;

    /**
     * A new event defaults to an NDM, masked, private call with a UFMI address type and a null
     * address string.
     */
    private int mTechnology = DispatchManager.DISPATCH_TECHNOLOGY_NDM;

    private int mReason = REASON_MASKED;

    private int mCallType = CALL_TYPE_PRIVATE_CALL;

    private int mAddressType = ADDRESS_TYPE_UFMI;

    private String mAddress;

    public DispatchCallMissedEvent() {
    }

    public DispatchCallMissedEvent(DispatchCallMissedEvent source) {
        copyFrom(source);
    }

    /**
     * Copies every field, including the address String reference; a null source throws
     * NullPointerException.
     */
    protected void copyFrom(DispatchCallMissedEvent source) {
        mTechnology = source.mTechnology;
        mReason = source.mReason;
        mCallType = source.mCallType;
        mAddress = source.mAddress;
        mAddressType = source.mAddressType;
    }

    public int describeContents() {
        return 0;
    }

    public int getTechnology() {
        return mTechnology;
    }

    public int getReason() {
        return mReason;
    }

    public int getCallType() {
        return mCallType;
    }

    public String getAddress() {
        return mAddress;
    }

    public int getAddressType() {
        return mAddressType;
    }

    @Override
    public int hashCode() {
        // The four int codes share one multiplier, so the hash is (tech + reason + type +
        // addrType) * 0x1234, plus the address hash or 0 when the address is null. For example,
        // NDM (3), masked (1), private (1) and UFMI (0) with a null address give 5 * 0x1234.
        int hash = mTechnology * 0x1234 + mReason * 0x1234 + mCallType * 0x1234 + mAddressType
                * 0x1234;
        hash += (mAddress == null) ? 0 : mAddress.hashCode();
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        // Null is checked first here, so the cast below can only fail for an object of a different
        // class.
        if (o == null) {
            return false;
        }
        DispatchCallMissedEvent callMissed;
        try {
            callMissed = (DispatchCallMissedEvent) o;
        } catch (ClassCastException e) {
            return false;
        }

        // The address test treats two null addresses as equal, and a null address against a
        // non-null one as unequal.
        return (mTechnology == callMissed.mTechnology && mReason == callMissed.mReason
                && mCallType == callMissed.mCallType
                && (mAddress == null ? callMissed.mAddress == null : mAddress.equals(callMissed.mAddress))
                && mAddressType == callMissed.mAddressType);
    }

    @Override
    public String toString() {
        String tech = "N/A";
        String reason = "N/A";
        String calltype;
        String addresstype;
        switch (this.mTechnology) {
            case DispatchManager.DISPATCH_TECHNOLOGY_NDM:
                tech = "NDM";
                break;
            default:
                break;
        }
        switch (this.mReason) {
            case REASON_MASKED:
                reason = "MASKED";
                break;
            default:
                break;
        }
        switch (this.mCallType) {
            case CALL_TYPE_PRIVATE_CALL:
                calltype = "PC";
                break;
            case CALL_TYPE_GROUP_CALL:
                calltype = "GC";
                break;
            default:
                calltype = String.valueOf(this.mCallType);
                break;
        }
        switch (this.mAddressType) {
            case ADDRESS_TYPE_UFMI:
                addresstype = "UFMI";
                break;
            case ADDRESS_TYPE_TG_ID:
                addresstype = "TGID";
                break;
            default:
                addresstype = String.valueOf(this.mAddressType);
                break;
        }
        return " mTechnology:" + tech + " mReason:" + reason + " mCallType:" + calltype
                + " mAddress:" + mAddress + " mAddressType:" + addresstype;
    }

    public void setTechnology(int tech) {
        mTechnology = tech;
    }

    public void setReason(int reason) {
        mReason = reason;
    }

    public void setCallType(int calltype) {
        mCallType = calltype;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public void setAddressType(int addressType) {
        mAddressType = addressType;
    }

}
