package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable pair of a participant ufmi and one of the STATUS_ codes below, for passing across
 * process boundaries.
 */
public class SelectiveDynamicGroupCallParticipant implements Parcelable {
    /** Dynamic Group Call Participant Status - Non Existent */
    public static final int STATUS_NON_EXISTENT = 0x00;
    /** Dynamic Group Call Participant Status - Not Reachable */
    public static final int STATUS_NOT_REACHABLE = 0x01;
    /** Dynamic Group Call Participant Status - Not Authorized */
    public static final int STATUS_NOT_AUTHORIZED = 0x02;
    /** Dynamic Group Call Participant Status - Persistently Opted Out */
    public static final int STATUS_PERSISTENLY_OPTED_OUT = 0x03;
    /** Dynamic Group Call Participant Status - MS not Capable */
    public static final int STATUS_MS_NOT_CAPABLE = 0x04;
    /** Dynamic Group Call Participant Status - Temporarily Unavailable */
    public static final int STATUS_TEMPORARILY_UNAVAILABLE = 0x20;
    /** Dynamic Group Call Participant Status - Out of Area */
    public static final int STATUS_OUT_OF_AREA = 0x21;
    /** Dynamic Group Call Participant Status - Busy */
    public static final int STATUS_BUSY = 0x22;
    /** Dynamic Group Call Participant Status - Not Responding */
    public static final int STATUS_NOT_RESPONDING = 0x23;
    /** Dynamic Group Call Participant Status - Temporarily Opted Out */
    public static final int STATUS_TEMPORARILY_OPTED_OUT = 0x24;
    /**
     * Dynamic Group Call Participant Status - Unavailable due to Pre-cedence
     * Activity
     */
    public static final int STATUS_UNAVAILABLE_DUE_TO_PRECEDENCE_ACTIVITY = 0x25;
    /** Dynamic Group Call Participant Status - Not Found */
    public static final int STATUS_NOT_FOUND = 0x26;
    /** Dynamic Group Call Participant Status - Pending */
    public static final int STATUS_PENDING = 0x40;
    /** Dynamic Group Call Participant Status - No Resources Available */
    public static final int STATUS_NO_RESOURCES_AVAILABLE = 0x41;
    /** Dynamic Group Call Participant Status - Listener */
    public static final int STATUS_LISTENER = 0x60;
    /** Dynamic Group Call Participant Status - Talker */
    public static final int STATUS_TALKER = 0x61;
    /** Dynamic Group Call Participant Status - Not in call */
    public static final int STATUS_NOT_IN_CALL = 0x80;

    public String ufmi;

    /**
     * Holds one of the STATUS_ codes, but neither constructor checks the value, so any int is kept
     * as given.
     */
    public int status;

    public SelectiveDynamicGroupCallParticipant(String ufmi, int status) {
        this.ufmi = ufmi;
        this.status = status;
    }

    /**
     * Private because only CREATOR builds an instance from a Parcel.
     */
    private SelectiveDynamicGroupCallParticipant(Parcel in) {
        readFromParcel(in);
    }

    public String getUfmi() {
        return ufmi;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // The status is printed in decimal, so a talker shows as ufmi followed by "(97)", since
        // STATUS_TALKER is 0x61.
        return ufmi + "(" + status + ")";
    }

    /** {@inheritDoc} */
    public int describeContents() {
        // No file descriptors are written, so no special contents flags are set.
        return 0;
    }

    /** {@inheritDoc} */
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (status, then ufmi) must match readFromParcel exactly. Swapping either
        // side misreads every field.
        dest.writeInt(status);
        dest.writeString(ufmi);
    }

    private void readFromParcel(Parcel in) {
        // Reads back in the same order writeToParcel wrote.
        status = in.readInt();
        ufmi = in.readString();
    }

    /**
     * Used to unmarshal this type inside a Parcel.
     *
     * @hide
     */
    public static final Parcelable.Creator<SelectiveDynamicGroupCallParticipant> CREATOR 
    = new Creator<SelectiveDynamicGroupCallParticipant>() {

        /** {@inheritDoc} */
        public SelectiveDynamicGroupCallParticipant createFromParcel(Parcel in) {
            return new SelectiveDynamicGroupCallParticipant(in);
        }

        /** {@inheritDoc} */
        public SelectiveDynamicGroupCallParticipant[] newArray(int size) {
            return new SelectiveDynamicGroupCallParticipant[size];
        }

    };
}
