package com.motorola.ptt.frameworks.dispatch.internal;

import android.os.Handler;
import android.os.Message;

import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;

import java.util.ArrayList;
import java.util.List;

/**
 * A dispatch phone: dials and controls dispatch calls, attaches to and affiliates with the
 * dispatch network, and tells registered handlers about calls and service state. Overloads
 * without a {@link Technology} use the primary dispatch technology.
 */
public interface Dispatch {

    enum Technology {
        IDEN,
        POC,
        NDM
    }

    /** IDLE while the foreground dispatch call is idle, IN_DISPATCH otherwise. */
    enum DispatchState {
        IDLE,
        IN_DISPATCH
    }

    /** ar.result is the disconnected {@link DispatchConnection}. */
    void registerForDispatchDisconnect(Handler h, int what, Object obj);

    void unregisterForDispatchDisconnect(Handler h);

    /** ar.result is the new incoming {@link DispatchConnection}. */
    void registerForIncomingDispatchConnection(Handler h, int what, Object obj);

    void unregisterForIncomingDispatchConnection(Handler h);

    /** ar.result is the {@link DispatchCall.State} of the foreground dispatch call. */
    void registerForDispatchStateChanged(Handler h, int what, Object obj);

    void unregisterForDispatchStateChanged(Handler h);

    /** ar.result is the new {@link DispatchServiceState}. */
    void registerForDispatchServiceStateChanged(Handler h, int what, Object obj);

    void unregisterForDispatchServiceStateChanged(Handler h);

    /** ar.result is the DispatchCallMissedEvent. */
    void registerForMissedCallNotification(Handler h, int what, Object obj);

    void unregisterForMissedCallNotification(Handler h);

    /** ar.result is the {@link DispatchAffilInfo}. */
    void registerForAffiliationChanged(Handler h, int what, Object obj);

    void unregisterForAffiliationChanged(Handler h);

    void clearDispatchDisconnected();

    DispatchConnection dialPrivate(String dialString) throws DispatchCallStateException;

    DispatchConnection dialPrivate(String dialString, Technology dispatchTech)
            throws DispatchCallStateException;

    DispatchConnection dialSdgc(String[] participants, String alias)
            throws DispatchCallStateException;

    DispatchConnection dialSdgc(String[] participants, String alias, Technology dispatchTech)
            throws DispatchCallStateException;

    DispatchConnection dialGroup(int areaType, int talkgroup) throws DispatchCallStateException;

    DispatchConnection dialGroup(int areaType, int talkgroup, Technology dispatchTech)
            throws DispatchCallStateException;

    DispatchConnection dialCallAlert(String dialString) throws DispatchCallStateException;

    DispatchConnection dialCallAlert(String dialString, Technology dispatchTech)
            throws DispatchCallStateException;

    void affiliateGroup(String address);

    void affiliateGroup(String address, Technology dispatchTech);

    DispatchServiceState getDispatchServiceState();

    DispatchServiceState getDispatchServiceState(Technology dispatchTech);

    DispatchState getDispatchState();

    DispatchCall getForegroundDispatchCall();

    String getOwnUrbanId();

    String getOwnFleetId();

    String getOwnMemberId();

    void setCrossFleetID(String urbanID, String fleetID, String memberID, Message onComplete);

    int getLastSelectTalkgroupID();

    void setLastSelectTalkgroupID(int talkgroup, Message onComplete);

    String getOwnRadioID();

    void setOwnRadioId(String radioId, Message onComplete);

    int getDefaultAreaType();

    int getCurrentAreaType();

    void setCurrentAreaType(int areaTypeId, Message onComplete);

    int getLastSelectedAreaNumber();

    void setLastSelectedAreaNumber(int areaNumber, Message onComplete);

    boolean getTalkgroupSilentSetting();

    void setTalkgroupSilentSetting(boolean isSilent, Message onComplete);

    void maskServices(ArrayList<ServiceMask> serviceMask, ServiceMask.Source source);

    /** Each list entry is an Object[] {service, direction, status} of Integer indexes. */
    void maskServices(List serviceMaskList, int sourceId, boolean sourceProtectWithGuardTimer,
            boolean kickGuardTimer);

    boolean isSdgcSimCard();

    void attach(Message response);

    void attach(Technology tech, Message response);

    void detach(boolean notifyServer);

    void detach(Technology tech, boolean notifyServer);

    /** The own dispatch id as "urban*fleet*member", empty before the first registration. */
    String getDispatchId();

    String getDispatchId(Technology tech);

    Technology getPrimaryDispatchTechnology();

    void setPrimaryDispatchTechnology(Technology tech);

    String getIpDispatchNetworkDescription();

    /** A ConnectivityManager.TYPE_* value, or -1 when no network was attempted. */
    int getIpDispatchNetworkType();

    void startSandPing(int src, int max_duration);

    void startSandPing(int src, String target, int max_duration);

    void stopSandPing(int src);

    void stopAllSandPings();

    void setNativeLogLevel(int logLevel);

    void setRadioDormant();

    void foregroundStateChanged(boolean state);

    boolean getBackgroundDataState();
}
