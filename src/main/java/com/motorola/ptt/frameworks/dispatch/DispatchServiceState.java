/*
 * Describes the device's dispatch service: a service state code, a talk group id, a roaming flag,
 * the technology and an out-of-service reason. It crosses process boundaries as a Parcel through
 * CREATOR or as a Bundle through fillInNotifierBundle and newFromBundle. Each pair must list the
 * fields in the same order or under the same keys. setStateOutOfService and setStateOff reset
 * every field except technology in one call, and hasGroupCallService combines state and talk group
 * to decide whether group calls are possible.
 */
package com.motorola.ptt.frameworks.dispatch;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class DispatchServiceState implements Parcelable {

  public static final int STATE_IN_SERVICE = 0;
  public static final int STATE_OUT_OF_SERVICE = 1;
  public static final int STATE_POWER_OFF = 2;
  public static final int STATE_OUT_OF_SERVICE_BACKGROUND_LIMITED = 3;

  public static final int REASON_NONE = 0;
  public static final int REASON_NOT_AUTHORIZED = 1;
  public static final int REASON_KILLED_BY_SERVER = 2;

  public static final Creator<DispatchServiceState> CREATOR = new Creator<DispatchServiceState>() {
    @Override
    public DispatchServiceState createFromParcel(Parcel in) {
      return new DispatchServiceState(in);
    }

    @Override public DispatchServiceState[] newArray(int size) {
      return new DispatchServiceState[size];
    }
  };

  /**
   * A fresh object starts out of service on IDEN with talk group 0, which hasGroupCallService
   * reads as no group.
   */
  private int mState = STATE_OUT_OF_SERVICE;
  private int mTalkgroupId = 0;
  private boolean mRoaming;
  private int mDispatchTechnology = DispatchManager.DISPATCH_TECHNOLOGY_IDEN;
  private int mOutOfServiceReason = REASON_NONE;

  public DispatchServiceState() {
  }

  public DispatchServiceState(int technology) {
    this.mDispatchTechnology = technology;
  }

  /**
   * The roaming boolean travels as an int, 1 for true and 0 for false, matching writeToParcel. Any
   * nonzero value reads back as true.
   */
  public DispatchServiceState(Parcel in) {
    mState = in.readInt();
    mTalkgroupId = in.readInt();
    mRoaming = in.readInt() != 0;
    mDispatchTechnology = in.readInt();
    mOutOfServiceReason = in.readInt();
  }

  public DispatchServiceState(DispatchServiceState dispState) {
    copyFrom(dispState);
  }

  /**
   * Bundle.getInt and getBoolean return 0 and false for missing keys. An empty Bundle therefore
   * gives STATE_IN_SERVICE and DISPATCH_TECHNOLOGY_UNKNOWN, not the constructor defaults of out of
   * service and IDEN.
   */
  public static DispatchServiceState newFromBundle(Bundle b) {
    DispatchServiceState nds = new DispatchServiceState();
    nds.setFromNotifierBundle(b);
    return nds;
  }

  protected void copyFrom(DispatchServiceState dispState) {
    mState = dispState.mState;
    mTalkgroupId = dispState.mTalkgroupId;
    mRoaming = dispState.mRoaming;
    mDispatchTechnology = dispState.mDispatchTechnology;
    mOutOfServiceReason = dispState.mOutOfServiceReason;
  }

  public void writeToParcel(Parcel out, int flags) {
    out.writeInt(mState);
    out.writeInt(mTalkgroupId);
    out.writeInt(mRoaming ? 1 : 0);
    out.writeInt(mDispatchTechnology);
    out.writeInt(mOutOfServiceReason);
  }

  public int describeContents() {
    return 0;
  }

  public int getState() {
    return mState;
  }

  public int getTalkgroupId() {
    return mTalkgroupId;
  }

  public boolean getRoaming() {
    return mRoaming;
  }

  public int getDispatchTechnology() {
    return mDispatchTechnology;
  }

  public int getOutOfServiceReason() {
    return mOutOfServiceReason;
  }

  @Override
  public int hashCode() {
    return mState * 0x1234 + mTalkgroupId * 0x1234 + mDispatchTechnology * 0x1234
        + mOutOfServiceReason * 0x1234;
  }

  @Override
  public boolean equals(Object o) {
    DispatchServiceState dispState;
    try {
      dispState = (DispatchServiceState) o;
    } catch (ClassCastException e) {
      return false;
    }

    return (o != null && mState == dispState.mState && mTalkgroupId == dispState.mTalkgroupId
        && mRoaming == dispState.mRoaming && mDispatchTechnology == dispState.mDispatchTechnology
        && mOutOfServiceReason == dispState.mOutOfServiceReason);
  }

  /**
   * Gives output such as "NDM: IN_SERVICE, tgid=5, isRoaming=false, reason=0".
   * STATE_OUT_OF_SERVICE_BACKGROUND_LIMITED has no case and prints "invalid state", and UNKNOWN or
   * QCHAT technology prints "unknown tech". The reason appears as its raw number.
   */
  public String toString() {
    final String result;
    final String state;
    final String tech;
    switch (mState) {
      case STATE_IN_SERVICE:
        state = "IN_SERVICE";
        break;
      case STATE_OUT_OF_SERVICE:
        state = "OUT_OF_SERVICE";
        break;
      case STATE_POWER_OFF:
        state = "POWER_OFF";
        break;
      default:
        state = "invalid state";
        break;
    }

    switch (mDispatchTechnology) {
      case DispatchManager.DISPATCH_TECHNOLOGY_IDEN:
        tech = "IDEN";
        break;
      case DispatchManager.DISPATCH_TECHNOLOGY_POC:
        tech = "POC";
        break;
      case DispatchManager.DISPATCH_TECHNOLOGY_NDM:
        tech = "NDM";
        break;
      default:
        tech = "unknown tech";
        break;
    }

    result = tech +  ": " + state  + ", tgid=" + mTalkgroupId
        + ", isRoaming=" + mRoaming
        + ", reason=" + mOutOfServiceReason;
    return result;
  }

  /**
   * Keeps mDispatchTechnology but clears the talk group, roaming and reason, so
   * hasGroupCallService then returns false.
   */
  public void setStateOutOfService() {
    mState = STATE_OUT_OF_SERVICE;
    mTalkgroupId = 0;
    mRoaming = false;
    mOutOfServiceReason = 0;
  }

  public void setStateOff() {
    mState = STATE_POWER_OFF;
    mTalkgroupId = 0;
    mRoaming = false;
    mOutOfServiceReason = 0;
  }

  public void setState(int state) {
    mState = state;
  }

  public void setTalkgroupId(int tgid) {
    mTalkgroupId = tgid;
  }

  public void setRoaming(boolean roaming) {
    mRoaming = roaming;
  }

  public void setDispatchTechnlogy(int tech) {
    mDispatchTechnology = tech;
  }

  public void setOutOfServiceReason(int reason) {
    mOutOfServiceReason = reason;
  }

  private static boolean equalsHandlesNulls(Object a, Object b) {
    return (a == null) ? (b == null) : a.equals(b);
  }

  private void setFromNotifierBundle(Bundle b) {
    mState = b.getInt("state");
    mTalkgroupId = b.getInt("tgid");
    mRoaming = b.getBoolean("roaming");
    mDispatchTechnology = b.getInt("disptech");
    mOutOfServiceReason = b.getInt("reason");
  }

  /**
   * Keys must match setFromNotifierBundle exactly, including "disptech" for the technology.
   * Roaming is stored here as a boolean, not as the int used in the Parcel.
   */
  public void fillInNotifierBundle(Bundle b) {
    b.putInt("state", mState);
    b.putInt("tgid", mTalkgroupId);
    b.putBoolean("roaming", mRoaming);
    b.putInt("disptech", mDispatchTechnology);
    b.putInt("reason", mOutOfServiceReason);
  }

  /**
   * Both conditions are required. Being in service with talk group 0 yields false, and a nonzero
   * talk group kept while not in service also yields false.
   */
  public boolean hasGroupCallService() {
    return (mState == STATE_IN_SERVICE && mTalkgroupId != 0);
  }
}
