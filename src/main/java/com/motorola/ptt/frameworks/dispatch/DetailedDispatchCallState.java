/*
 * Holds one snapshot of a dispatch call as three int codes: the detailed call state, the call type
 * and the technology. The snapshot moves between processes either as a Parcel through CREATOR or
 * as a Bundle through fillInNotifierBundle and newFromBundle. The values are the
 * DETAILED_DISPATCH_CALL_STATE_*, DISPATCH_CALL_TYPE_* and DISPATCH_TECHNOLOGY_* codes from
 * DispatchManager, but no setter or reader checks their range. Out-of-range codes only surface in
 * toString, as INVALID labels. The Parcel writer and reader must handle the fields in the same
 * order, and the Bundle writer and reader must use the same keys.
 */
package com.motorola.ptt.frameworks.dispatch;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class DetailedDispatchCallState implements Parcelable {

    /**
     * Android calls this to rebuild instances on the receiving side. createFromParcel depends on
     * the Parcel constructor reading the ints in exactly the order writeToParcel wrote them.
     */
    public static final Creator<DetailedDispatchCallState> CREATOR = new Creator<DetailedDispatchCallState>() {
        @Override
        public DetailedDispatchCallState createFromParcel(Parcel in) {
            return new DetailedDispatchCallState(in);
        }

        @Override
        public DetailedDispatchCallState[] newArray(int size) {
            return new DetailedDispatchCallState[size];
        }
    };

    /**
     * Every default is code 0 (idle, no call type, unknown technology). This also matches what a
     * Bundle with missing keys yields in setFromNotifierBundle.
     */
    private int mState = DispatchManager.DETAILED_DISPATCH_CALL_STATE_IDLE;

    private int mDispatchCallType = DispatchManager.DISPATCH_CALL_TYPE_NONE;

    private int mTechnology = DispatchManager.DISPATCH_TECHNOLOGY_UNKNOWN;

    public DetailedDispatchCallState() {
    }

    public DetailedDispatchCallState(int state, int calltype, int tech) {
        this.mState = state;
        this.mDispatchCallType = calltype;
        this.mTechnology = tech;
    }

    /**
     * Reads state, then call type, then technology. A new field must be added here and in
     * writeToParcel together, or every later field shifts.
     */
    public DetailedDispatchCallState(Parcel in) {
        mState = in.readInt();
        mDispatchCallType = in.readInt();
        mTechnology = in.readInt();
    }

    /**
     * Copy constructor; a null argument throws NullPointerException from copyFrom.
     */
    public DetailedDispatchCallState(DetailedDispatchCallState dispState) {
        copyFrom(dispState);
    }

    /**
     * Keys missing from the Bundle read as 0 under Bundle.getInt, which here equals the field
     * defaults.
     */
    public static DetailedDispatchCallState newFromBundle(Bundle b) {
        DetailedDispatchCallState nds = new DetailedDispatchCallState();
        nds.setFromNotifierBundle(b);
        return nds;
    }

    protected void copyFrom(DetailedDispatchCallState dispState) {
        mState = dispState.mState;
        mDispatchCallType = dispState.mDispatchCallType;
        mTechnology = dispState.mTechnology;
    }

    @Override
    public void writeToParcel(Parcel out, int arg1) {
        out.writeInt(mState);
        out.writeInt(mDispatchCallType);
        out.writeInt(mTechnology);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getState() {
        return mState;
    }

    public int getDispatchCallType() {
        return mDispatchCallType;
    }

    public int getTechnology() {
        return mTechnology;
    }

    /**
     * All three fields share one multiplier, so the hash equals (state + type + tech) * 0x1234 and
     * swapped values collide. For example, state 2 with type 1 and state 1 with type 2 both give 3
     * * 0x1234. Equal objects still hash equally, and large products wrap as normal int overflow.
     */
    @Override
    public int hashCode() {
        return mState * 0x1234 + mDispatchCallType * 0x1234 + mTechnology * 0x1234;
    }

    @Override
    public boolean equals(Object o) {
        DetailedDispatchCallState dispState;
        try {
            dispState = (DetailedDispatchCallState) o;
        } catch (ClassCastException e) {
            return false;
        }

        return (o != null && mState == dispState.mState
                && mDispatchCallType == dispState.mDispatchCallType && mTechnology == dispState.mTechnology);
    }

    public void setState(int state) {
        mState = state;
    }

    public void setDispatchCallType(int calltype) {
        mDispatchCallType = calltype;
    }

    public void setTechnlogy(int tech) {
        mTechnology = tech;
    }

    private static boolean equalsHandlesNulls(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    private void setFromNotifierBundle(Bundle b) {
        mState = b.getInt("state");
        mDispatchCallType = b.getInt("calltype");
        mTechnology = b.getInt("tech");
    }

    /**
     * Writes under the same keys that setFromNotifierBundle reads. Renaming a key on one side
     * breaks round trips silently, because absent keys just read as 0.
     */
    public void fillInNotifierBundle(Bundle b) {
        b.putInt("state", mState);
        b.putInt("calltype", mDispatchCallType);
        b.putInt("tech", mTechnology);
    }

    /**
     * Codes 2, 1, 2 produce "TALKING, PRIVATE_CALL, TECH_POC". The case numbers mirror the
     * DispatchManager constants by value rather than by name, so renumbering those constants
     * leaves these labels stale.
     */
    @Override
    public String toString() {
        final String result;
        final String calltype;
        final String state;
        final String tech;

        switch (mState) {
            case 0:
                state = "IDLE";
                break;
            case 1:
                state = "CONNECTING";
                break;
            case 2:
                state = "TALKING";
                break;
            case 3:
                state = "LISTENING";
                break;
            case 4:
                state = "LISTEN_INHIBIT";
                break;
            case 5:
                state = "TALK_INHIBIT";
                break;
            case 6:
                state = "DISCONNECTED";
                break;
            default:
                state = "INVALID STATE";
                break;
        }

        switch (mDispatchCallType) {
            case 0:
                calltype = "CALL_TYPE_NONE";
                break;
            case 1:
                calltype = "PRIVATE_CALL";
                break;
            case 2:
                calltype = "TALK_GROUP";
                break;
            case 3:
                calltype = "CALL_ALERT";
                break;
            case 4:
                calltype = "SDG_CALL";
                break;
            case 5:
                calltype = "MOTOTALK_PRIVATE_CALL";
                break;
            case 6:
                calltype = "MOTOTALK_GROUP_CALL";
                break;
            default:
                calltype = "INVALID_CALL_TYPE";
                break;
        }

        switch (mTechnology) {
            case 0:
                tech = "TECH_UNKNOWN";
                break;
            case 1:
                tech = "TECH_IDEN";
                break;
            case 2:
                tech = "TECH_POC";
                break;
            case 3:
                tech = "TECH_NDM";
                break;
            case 4:
                tech = "TECH_QCHAT";
                break;
            default:
                tech = "INVALID_TECH";
                break;
        }

        result = state + ", " + calltype + ", " + tech;
        return result;
    }
}
