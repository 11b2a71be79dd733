/*
 * Holds Mototalk service status: an in-service or power-off state, plus a channel, a code and a
 * hop count. A value of -1 (INVALID_VALUE) marks the channel, code or hop count as not set. Like
 * the other dispatch state classes, it travels as a Parcel via CREATOR or as a Bundle via
 * fillInNotifierBundle and newFromBundle, and each pair relies on the same field order or keys.
 * setStateOff returns every field to its initial value in one step.
 */
package com.motorola.ptt.frameworks.dispatch;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class MototalkServiceState implements Parcelable {

  public static final Creator<MototalkServiceState> CREATOR = new Creator<MototalkServiceState>() {
    @Override
    public MototalkServiceState createFromParcel(Parcel in) {
      return new MototalkServiceState(in);
    }

    @Override public MototalkServiceState[] newArray(int size) {
      return new MototalkServiceState[size];
    }
  };

  public static final int STATE_IN_SERVICE = 0;
  public static final int STATE_POWER_OFF = 2;

  /**
   * The setters can store these two presets or any other int through setCode; nothing restricts
   * the code to 0 or 255.
   */
  public static final int CODE_RECEIVE_ALL = 0;
  public static final int CODE_PRIVATE_ONLY = 255;

  public static final int INVALID_VALUE = -1;

  /**
   * The initial values equal what setStateOff produces, so a new object and a switched-off one
   * compare equal.
   */
  private int mState = STATE_POWER_OFF;
  private int mChannel = INVALID_VALUE;
  private int mCode = INVALID_VALUE;
  private int mNumHops = INVALID_VALUE;


  public MototalkServiceState() {
  }

  public MototalkServiceState(Parcel in) {
    mState = in.readInt();
    mChannel = in.readInt();
    mCode = in.readInt();
    mNumHops = in.readInt();
  }

  public MototalkServiceState(MototalkServiceState dispState) {
    copyFrom(dispState);
  }

  /**
   * Missing Bundle keys read as 0, not INVALID_VALUE. An empty Bundle therefore yields state
   * IN_SERVICE, channel 0, code CODE_RECEIVE_ALL and 0 hops.
   */
  public static MototalkServiceState newFromBundle(Bundle b) {
    MototalkServiceState mtss = new MototalkServiceState();
    mtss.setFromNotifierBundle(b);
    return mtss;
  }

  protected void copyFrom(MototalkServiceState serviceState) {
    mState = serviceState.mState;
    mChannel = serviceState.mChannel;
    mCode = serviceState.mCode;
    mNumHops = serviceState.mNumHops;
  }

  public void writeToParcel(Parcel out, int arg1) {
    out.writeInt(mState);
    out.writeInt(mChannel);
    out.writeInt(mCode);
    out.writeInt(mNumHops);
  }

  public int describeContents() {
    return 0;
  }

  public int getState() {
    return mState;
  }

  public int getChannel() {
    return mChannel;
  }

  public int getCode() {
    return mCode;
  }

  public int getNumHops() {
    return mNumHops;
  }

  @Override
  public int hashCode() {
    // Every field shares the multiplier, so the hash is (state + channel + code + hops) * 0x1234.
    // A powered-off default gives (2 - 1 - 1 - 1) * 0x1234 = -0x1234.
    return mState * 0x1234 + mChannel * 0x1234 + mCode * 0x1234 + mNumHops * 0x1234;
  }

  @Override
  public boolean equals(Object o) {
    MototalkServiceState dispState;
    try {
      dispState = (MototalkServiceState) o;
    } catch (ClassCastException e) {
      return false;
    }

    return (o != null && mState == dispState.mState && mChannel == dispState.mChannel
        && mCode == dispState.mCode && mNumHops == dispState.mNumHops);
  }

  /**
   * A new object prints "POWER_OFF: chan=-1 code=-1 numHops=-1". Any state other than 0 or 2 shows
   * "STATE UNKNOWN!".
   */
  public String toString() {
    final String stateTranslation;

    switch (mState) {
      case STATE_IN_SERVICE:
        stateTranslation = "IN_SERVICE";
        break;

      case STATE_POWER_OFF:
        stateTranslation = "POWER_OFF";
        break;

      default:
        stateTranslation = "STATE UNKNOWN!";
        break;
    }
    return stateTranslation + ": chan=" + mChannel + " code=" + mCode + " numHops=" + mNumHops;
  }

  public void setStateOff() {
    mState = STATE_POWER_OFF;
    mChannel = INVALID_VALUE;
    mCode = INVALID_VALUE;
    mNumHops = INVALID_VALUE;
  }

  public void setState(int state) {
    mState = state;
  }

  public void setChannel(int chan) {
    mChannel = chan;
  }

  public void setCodeReceiveAll() {
    mCode = CODE_RECEIVE_ALL;
  }

  public void setCodePrivateOnly() {
    mCode = CODE_PRIVATE_ONLY;
  }

  public void setCode(int code) {
    mCode = code;
  }

  public void setNumHops(int numHops) {
    mNumHops = numHops;
  }

  private static boolean equalsHandlesNulls(Object a, Object b) {
    return (a == null) ? (b == null) : a.equals(b);
  }

  private void setFromNotifierBundle(Bundle b) {
    mState = b.getInt("state");
    mChannel = b.getInt("channel");
    mCode = b.getInt("code");
    mNumHops = b.getInt("numHops");
  }

  /**
   * Writes under the same four keys that setFromNotifierBundle reads. Values of -1 are stored as
   * they are and survive the round trip.
   */
  public void fillInNotifierBundle(Bundle b) {
    b.putInt("state", mState);
    b.putInt("channel", mChannel);
    b.putInt("code", mCode);
    b.putInt("numHops", mNumHops);
  }
}
