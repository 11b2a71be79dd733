/*
 * Implements the dispatch phone by handing work to helpers: dial requests go to an
 * IdenCallTracker, and attach, detach, affiliation and service-state queries go to an
 * IdenServiceStateTracker. Ping requests go to a SandPinger, and radio-level settings go straight
 * to the optional IP dispatch command interface. Every overload without a technology argument
 * forwards with mPrimaryDispatchTech, so setPrimaryDispatchTechnology changes where later calls
 * go. The package-private notify methods carry events back the other way: the trackers call them,
 * and they pass each event on to the base class's registrants. When the phone was built without a
 * command interface, the methods that use it or the mask tracker do nothing, and getDispatchId
 * returns an empty string.
 */
package com.motorola.ptt.frameworks.dispatch.internal.iden;

import android.content.Context;
import android.os.Message;

import com.motorola.ptt.frameworks.dispatch.DispatchCallMissedEvent;
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;
import com.motorola.ptt.frameworks.dispatch.internal.AttachInfo;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchAffilInfo;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStateException;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStatusData;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCommandsInterface;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchPhoneBase;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmRil;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings;
import com.motorola.ptt.frameworks.dispatch.internal.xmpp.XmppRil;
import com.motorola.ptt.frameworks.logger.OLog;

import java.util.ArrayList;
import java.util.List;

/**
 * A dispatch phone that hands calls to an {@link IdenCallTracker} and service
 * state, attach and affiliation requests to an {@link IdenServiceStateTracker},
 * using the primary dispatch technology unless another one is given.
 */
public class IdenDispatchPhone extends DispatchPhoneBase {

   /**
    * Package-visible log tag used by this class's attach, attach-status and primary-technology log
    * calls.
    */
   static final String LOG_TAG = "Omega";

   private static final boolean LOCAL_DEBUG = false;
   
   /**
    * Created only when a command interface is supplied; both maskServices overloads check it for
    * null and otherwise do nothing.
    */
   ServiceMaskTracker mIpDispatchServiceMaskTracker;
   /**
    * Optional IP dispatch command interface, may be null; getDispatchCommandsInterface returns it
    * for every technology.
    */
   DispatchCommandsInterface mIpDispatchCm;
   SandPinger mSandPinger;
   XmppRil mXmppRil;

   /**
    * Call tracker; getDispatchState and getForegroundDispatchCall read its fields directly rather
    * than calling methods on it.
    */
   IdenCallTracker mCT;
   IdenServiceStateTracker mSST;

   /**
    * Technology used by every overload that takes none; starts as NDM and changes only through
    * setPrimaryDispatchTechnology.
    */
   Dispatch.Technology mPrimaryDispatchTech = Dispatch.Technology.NDM;
   public static final String PRIMARY_DISPATCH_TECH =
      "primary_dispatch_tech_key";
   
   
   @Override
   protected void finalize() {
   }

   void notifyDispatchStateChanged() {
   }

   /**
    * Entry points the trackers call; each one hands the event to the base class, either through
    * its matching helper or, for disconnects and unknown connections, straight to the registrant
    * list.
    */
   void notifyNewIncomingDispatchConnection(DispatchConnection c) {
      super.notifyNewIncomingDispatchConnectionP(c);
   }

   void notifyDispatchCallStatus(DispatchCallStatusData data) {
      super.notifyDispatchCallStatusP(data);
   }

   void notifyDispatchDisconnect(DispatchConnection cn) {
      mDispatchDisconnectRegistrants.notifyResult(cn);
   }

   void notifyUnknownDispatchConnection(DispatchConnection cn) {
      mUnknownDispatchConnectionRegistrants.notifyResult(cn);
   }

   void notifyDispatchServiceStateChanged(DispatchServiceState dss) {
      super.notifyDispatchServiceStateChangedP(dss);
   }

   void notifyAttachStatusChanged(AttachInfo attachInfo) {
      OLog.d(LOG_TAG, "notifyAttachStatusChanged(" + attachInfo + ")");
      super.notifyAttachStatusChangedP(attachInfo);
   }
   
   void notifyAffiliationChanged(DispatchAffilInfo dispatchAffilInfo) {
      super.notifyAffiliationChangedP(dispatchAffilInfo);
   }

   void notifyNewPrivateId(String privateid) {
      super.notifyNewPrivateIdP(privateid);
   }

   void notifyMissedCall(DispatchCallMissedEvent dcme) {
      super.notifyMissedCallP(dcme);
   }
   
   void notifyDispatchCallStateChanged(DispatchCall.State state) {
      super.notifyDispatchCallStateChangedP(state);
   }

   public IdenDispatchPhone(Context context, DispatchCommandsInterface ci, XmppRil xmppRil) {
      super(context);

      /* Note: ci may be null */
      mIpDispatchCm = ci;
      // SandPinger copies mXmppRil in its own constructor, so this assignment must stay ahead of
      // building the pinger or the pinger would hold a null XMPP link.
      mXmppRil = xmppRil;
      mSandPinger = new SandPinger(this);

      mCT = new IdenCallTracker(this);
      mSST = new IdenServiceStateTracker(this);

      // The mask tracker is bound to the interface's own reported technology, not to
      // mPrimaryDispatchTech.
      if (mIpDispatchCm != null) {
         mIpDispatchServiceMaskTracker = new ServiceMaskTracker(mIpDispatchCm, mIpDispatchCm.getDispatchTechnology());
      }
   }

   @Override
   public void clearDispatchDisconnected() {
      mCT.clearDispatchDisconnected();
   }

   // begin Dispatch interface
   @Override
   public DispatchConnection dialPrivate(String dialString)
         throws DispatchCallStateException {
      // Example: with the default primary technology, dialPrivate(s) becomes mCT.dialPrivate(s,
      // NDM); the other dial methods follow the same pattern.
      return dialPrivate(dialString, mPrimaryDispatchTech);
   }

   @Override
   public DispatchConnection dialPrivate(String dialString,
         Dispatch.Technology dispatchTech)
         throws DispatchCallStateException {
      return mCT.dialPrivate(dialString, dispatchTech);
   }

   @Override
   public DispatchConnection dialSdgc(String[] participants, String alias)
         throws DispatchCallStateException {
      return dialSdgc(participants, alias, mPrimaryDispatchTech);
   }

   @Override
   public DispatchConnection dialSdgc(String[] participants, String alias,
         Dispatch.Technology dispatchTech)
         throws DispatchCallStateException {
      return mCT.dialSdgc(participants, alias, dispatchTech);
   }

   @Override
   public DispatchConnection dialGroup(int areaType, int talkgroup)
         throws DispatchCallStateException {
      return dialGroup(areaType, talkgroup, mPrimaryDispatchTech);
   }

   @Override
   public DispatchConnection dialGroup(int areaType, int talkgroup,
         Dispatch.Technology dispatchTech)
         throws DispatchCallStateException {
      return mCT.dialGroup(areaType, talkgroup, dispatchTech);
   }

   @Override
   public DispatchConnection dialCallAlert(String dialString)
         throws DispatchCallStateException {
      return dialCallAlert(dialString, mPrimaryDispatchTech);
   }

   @Override
   public DispatchConnection dialCallAlert(String dialString,
         Dispatch.Technology dispatchTech)
         throws DispatchCallStateException {
      return mCT.dialCallAlert(dialString, dispatchTech);
   }
   
   @Override
   public void affiliateGroup(String address) {
       affiliateGroup(address, mPrimaryDispatchTech);
   }
   
   @Override
   public void affiliateGroup(String address, Dispatch.Technology dispatchTech) {
      mSST.affiliateGroup(address, dispatchTech);
   }

   @Override
   public DispatchServiceState getDispatchServiceState() {
      // Reports state for whichever technology is primary at the moment of the call.
      return mSST.getDispatchServiceState(mPrimaryDispatchTech);
   }

   @Override
   public DispatchServiceState getDispatchServiceState(Dispatch.Technology dispatchTech) {
      return mSST.getDispatchServiceState(dispatchTech);
   }

   @Override
   public Dispatch.DispatchState getDispatchState() {
      return mCT.dispatchState;
   }

   @Override
   public DispatchCall getForegroundDispatchCall() {
      return mCT.foregroundDispatchCall;
   }

   @Override
   public String getOwnUrbanId() {
      // urbanId is not known
      return null;
   }

   @Override
   public String getOwnFleetId() {
      // fleetId is not known
      return null;
   }

   @Override
   public String getOwnMemberId() {
      // memberId is not known
      return null;
   }

   @Override
   public void setCrossFleetID(String urbanID, String fleetID, String memberID, Message onComplete) {
      // not supported
   }
   
	@Override
	public int getLastSelectTalkgroupID() {
		// Read from the NdmSettings store for this context on every call, not kept on the phone.
		return NdmSettings.getInstance(getContext()).getInt(5);
	}

	@Override
	public void setLastSelectTalkgroupID(int talkgroup, Message onComplete) {
	}

	@Override
	public String getOwnRadioID() {
		return null;
	}

	@Override
	public void setOwnRadioId(String radioId, Message onComplete) {
	}


	@Override
	public int getDefaultAreaType() {
		return -1;
	}

	@Override
	public int getCurrentAreaType() {
		return -1;
	}

	@Override
	public void setCurrentAreaType(int areaTypeId, Message onComplete) {
	}

	@Override
	public int getLastSelectedAreaNumber() {
		return -1;
	}

	@Override
	public void setLastSelectedAreaNumber(int areaNumber, Message onComplete) {
	}

	@Override
	public boolean getTalkgroupSilentSetting() {
		return NdmSettings.getInstance(getContext()).getBoolean(6);
	}

	@Override
	public void setTalkgroupSilentSetting(boolean isSilent, Message onComplete) {
		if (mIpDispatchCm != null)
		{
			// Sent without a completion message, so the caller's onComplete is not passed on; with
			// no interface nothing happens.
			mIpDispatchCm.setTalkgroupSilent(isSilent, null);
		}
	}

   @Override
   // Masks the list of dispatch services, as specified by serviceMask.
   public void maskServices(ArrayList<ServiceMask> serviceMask, ServiceMask.Source source) {
      if (mIpDispatchServiceMaskTracker != null)
      {
      	mIpDispatchServiceMaskTracker.maskServices(serviceMask, source);
      }
   }
   
   /** {@inheritDoc} */
   @Override
   public void maskServices(List serviceMaskList, int sourceId, boolean sourceProtectWithGuardTimer, boolean kickGuardTimer) {
       // Forwards only when a mask tracker exists, which needs a non-null command interface at
       // construction time.
       if (mIpDispatchServiceMaskTracker != null) {
           mIpDispatchServiceMaskTracker.maskServices(serviceMaskList, sourceId, sourceProtectWithGuardTimer, kickGuardTimer);
       }
   }
   
   @Override
   public boolean isSdgcSimCard()
   {
	   return true;
   }

public void powerOff()
{
}

public void getGroupAreaList(Message dcm)
{
}

@Override
public void attach(Message response)
{
    attach(mPrimaryDispatchTech, response);
}

@Override
public void attach(Dispatch.Technology tech, Message response)
{
    OLog.v(LOG_TAG, "attach");
    // This path always passes true as the third argument to the service state tracker.
    mSST.attach(tech, response, true);
}

@Override
public void detach(boolean notifyServer)
{
    detach(mPrimaryDispatchTech, notifyServer);
}

@Override
public void detach(Dispatch.Technology tech, boolean notifyServer)
{
    mSST.detach(tech, notifyServer);  
}

@Override
public String getDispatchId()
{
    return getDispatchId(mPrimaryDispatchTech);
}

@Override
public String getDispatchId(Dispatch.Technology tech)
{
    // Only NDM is handled: it returns the interface's dispatch id, or an empty string when there
    // is no command interface; any other technology throws UnsupportedOperationException.
    if (tech == Dispatch.Technology.NDM)
    {
        String dispatchId = "";
        
        DispatchCommandsInterface dcm = getDispatchCommandsInterface(tech);
        if (dcm != null)
        {
            // The cast expects the IP dispatch interface to be an NdmRil; any other implementation
            // raises ClassCastException here.
            dispatchId = ((NdmRil)dcm).getDispatchId();         
        }
        
        return dispatchId;
    }
    else
    {
        throw new UnsupportedOperationException("API is currently unsupported for non-NDM technologies!");   
    }
}

@Override
public Dispatch.Technology getPrimaryDispatchTechnology()
{
    return mPrimaryDispatchTech;
}

@Override
public void setPrimaryDispatchTechnology(Dispatch.Technology tech)
{
    OLog.d(LOG_TAG, "setPrimaryDispatchTechnology: " + tech);
    // Only the field changes; overloads called afterwards pick up the new technology.
    mPrimaryDispatchTech = tech;
}

DispatchCommandsInterface getDispatchCommandsInterface(Dispatch.Technology tech)
{
    // The tech argument is ignored: every technology maps to the single IP dispatch interface,
    // which may be null.
    return mIpDispatchCm;      
}

@Override
public String getIpDispatchNetworkDescription()
{
	return mSST.getAttemptedIpDispatchNetworkDescription();
}

@Override
public int getIpDispatchNetworkType()
{
	// Reports the network type the service state tracker last attempted; SandPinger reads this
	// value to decide whether to send each ping.
	return mSST.getAttemptedIpDispatchNetworkType();
}

@Override
public void startSandPing(int src, int max_duration) {
    // The pinger keeps a flag for each source and sends from its own handler thread, so this
    // returns without waiting for any send.
    mSandPinger.startPing(src, max_duration);
}

@Override
public void startSandPing(int src, String target, int max_duration) {
    mSandPinger.startPing(src, target, max_duration);
}

@Override
public void stopSandPing(int src) {
    mSandPinger.stopPing(src);
}

@Override
public void stopAllSandPings() {
    mSandPinger.stopAllPings();
}

@Override
public void setNativeLogLevel(int logLevel)
{
   if (mIpDispatchCm != null)
   {
      mIpDispatchCm.setNativeLogLevel(logLevel);
   }
}

@Override
public void setRadioDormant()
{
    if (mIpDispatchCm != null)
    {
        // Only a vote is passed to the interface; with no interface the request is dropped.
        mIpDispatchCm.voteToGoDormant();
    }
}

@Override
public void foregroundStateChanged(boolean state)
{
    mSST.foregroundStateChanged(state);
}

@Override
public boolean getBackgroundDataState()
{
    return mSST.getBackgroundDataState();
}

}
