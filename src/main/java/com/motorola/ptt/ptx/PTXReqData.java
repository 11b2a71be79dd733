/*
 * Holds one request to the PTX manager in a form that can be sent through a Parcel. writeToParcel
 * and the private Parcel constructor must handle the fields in exactly the same order and with the
 * same types. CREATOR is what IPTXService's Stub uses to rebuild a request on the manager's side.
 */
package com.motorola.ptt.ptx;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A request to the PTX manager: its type and data, the request's fingerprint, and the receiver
 * the manager answers with its ACTION_PTX_RESPONSE broadcast. request, advertiseContent and
 * version are for registering an application.
 */
public class PTXReqData implements Parcelable {
    public String reqAppBroadcastReceiverClsName;
    public String reqAppBroadcastReceiverPkgName;
    public int reqType;
    public byte request;
    public byte advertiseContent;
    public byte version;
    public byte transport;
    public byte fingerPrint;
    public byte[] data;

    public PTXReqData() {
    }

    /**
     * Reads the fields in the order that writeToParcel writes them; a mismatch in order or in type
     * would shift every later field.
     */
    private PTXReqData(Parcel in) {
        reqAppBroadcastReceiverClsName = in.readString();
        reqAppBroadcastReceiverPkgName = in.readString();
        reqType = in.readInt();
        request = in.readByte();
        advertiseContent = in.readByte();
        version = in.readByte();
        transport = in.readByte();
        fingerPrint = in.readByte();
        // createByteArray reads the length that writeByteArray wrote first, and returns null when
        // a null array was written.
        data = in.createByteArray();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(reqAppBroadcastReceiverClsName);
        out.writeString(reqAppBroadcastReceiverPkgName);
        // reqType goes as an int, and the five fields after it go as single bytes.
        out.writeInt(reqType);
        out.writeByte(request);
        out.writeByte(advertiseContent);
        out.writeByte(version);
        out.writeByte(transport);
        out.writeByte(fingerPrint);
        out.writeByteArray(data);
    }

    /**
     * The public static field named CREATOR is what Parcel looks for when it rebuilds a
     * Parcelable.
     */
    public static final Parcelable.Creator<PTXReqData> CREATOR = new Parcelable.Creator<PTXReqData>() {
        public PTXReqData createFromParcel(Parcel in) {
            return new PTXReqData(in);
        }

        public PTXReqData[] newArray(int size) {
            return new PTXReqData[size];
        }
    };
}
