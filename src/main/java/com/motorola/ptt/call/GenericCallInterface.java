/*
 * Subscribes a Handler to a Dispatch object for call-state changes, disconnects, new incoming
 * connections and service-state changes, and turns each event into an overridable hook. The time
 * of the CONNECTING state is kept so that a disconnect can write a call log entry with a start and
 * a duration, after showing any disconnect error and possibly reopening MainActivity. Every
 * disconnect also schedules SILENT_JOIN_TALK_GROUP after six seconds, and any later non-IDLE state
 * cancels it; subclasses handle that message, since the base switch has no case for it. onDestroy
 * must be called to drop the four registrations.
 */
package com.motorola.ptt.call;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.motorola.ptt.CallerInfoAsyncQuery;
import com.motorola.ptt.MainActivity;
import com.motorola.ptt.MainService;
import com.motorola.ptt.PttErrorMsg;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.iden.CallAlertConnection;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.util.ContactUtils;

import java.util.concurrent.ExecutionException;

public abstract class GenericCallInterface extends Handler {

  private static final String TAG = "GenericCallInterface";

  protected static final Boolean DBG = Boolean.valueOf(false);

  protected Context mContext;

  protected Dispatch mIpDispatch;

  /**
   * Reset to 0 on every disconnect before onDispatchDisconnect runs; subclasses set other values,
   * such as 2 for group calls.
   */
  protected int mCurrentCallType;

  protected MainService.MainServiceBinder mBinder;

  /**
   * Set only when the state becomes CONNECTING, and read at disconnect as both the log start time
   * and the base of the duration; it stays 0 until the first CONNECTING.
   */
  private long mStartTime;

  /**
   * When true, onDispatchDisconnect writes no call log and opens no activity; nothing in this
   * class assigns it.
   */
  protected boolean mIsMissedCall;

  protected MainServiceMaskHandler mMainServiceMaskHandler;

  /**
   * Message code for the delayed silent talkgroup join; the next constant is its delay in
   * milliseconds.
   */
  protected static final int SILENT_JOIN_TALK_GROUP = 100;

  protected static final int SILENT_JOIN_TALK_GROUP_DURATION = 6000;

  protected static final int PROCESS_GROUP_CALL_CMD = 101;

  /**
   * The four codes passed at registration are the msg.what values switched on in handleMessage;
   * the implicit Handler constructor binds to the calling thread's Looper.
   */
  GenericCallInterface(Context context, Dispatch ipDispatch, MainService.MainServiceBinder binder) {
    mContext = context;
    mBinder = binder;

    mIpDispatch = ipDispatch;
    mIpDispatch.registerForDispatchDisconnect(this, 2, null);
    mIpDispatch.registerForIncomingDispatchConnection(this, 3, null);
    mIpDispatch.registerForDispatchStateChanged(this, 1, null);
    mIpDispatch.registerForDispatchServiceStateChanged(this, 4, null);
  }

  public void handleMessage(Message msg) {
    switch (msg.what) {
      case 1:
        OLog.v(TAG, "handleMessage, DISPATCH_STATE_CHANGED");
        onDispatchStateChanged((AsyncResult) msg.obj);
        break;
      case 2:
        OLog.v(TAG, "handleMessage, DISPATCH_DISCONNECT");
        // Cleared before the hook runs, so overrides already see no active call type.
        mCurrentCallType = 0;
        onDispatchDisconnect((AsyncResult) msg.obj);
        break;
      case 3:
        OLog.v(TAG, "handleMessage, DISPATCH_NEW_INCOMING");
        AsyncResult ar = (AsyncResult) msg.obj;
        DispatchConnection c = (DispatchConnection) ar.result;
        onDispatchNewIncoming(c);
        break;
      case 4:
        AsyncResult son_ar = (AsyncResult) msg.obj;
        onServiceStateChanged(son_ar);
    }
  }

  /**
   * Mirrors the four registrations made in the constructor; overriding classes must call this to
   * stop receiving events.
   */
  public void onDestroy() {
    mIpDispatch.unregisterForDispatchDisconnect(this);
    mIpDispatch.unregisterForIncomingDispatchConnection(this);
    mIpDispatch.unregisterForDispatchStateChanged(this);
    mIpDispatch.unregisterForDispatchServiceStateChanged(this);
  }

  public void setServiceMaskHander(MainServiceMaskHandler handler) {
    mMainServiceMaskHandler = handler;
  }

  public int getCurrentConnection() {
    return mCurrentCallType;
  }

  /**
   * Initiates a call to the address given. By default, an error message indicating a call can't be
   * made will be shown if a telephony call is in progress, and false is returned in that case.
   */
  public boolean dialCall(String address) {
    boolean ret = true;

    if (mBinder.isTelephonyCallActive()) {
      PttErrorMsg.showErrorMsgFromApp(mContext, 11);
      ret = false;
    }

    return ret;
  }

  protected void onDispatchNewIncoming(DispatchConnection c) {
    if (c != null) {
      processIncomingCall(c);
    }
  }

  protected Dispatch.DispatchState getDispatchState() {
    return mIpDispatch.getDispatchState();
  }

  protected void onDispatchStateChanged(AsyncResult r) {
    DispatchCall.State state = (DispatchCall.State) r.result;
    if (state == DispatchCall.State.CONNECTING) {
      mStartTime = System.currentTimeMillis();
    }
    // Any active state cancels a pending silent join so it cannot fire during a call; only IDLE
    // leaves it queued.
    if (state != DispatchCall.State.IDLE) {
      removeMessages(SILENT_JOIN_TALK_GROUP);
    }
  }

  protected void onDispatchDisconnect(AsyncResult r) {
    DispatchConnection c = (DispatchConnection) r.result;

    DispatchConnection.DisconnectCause cause = DispatchConnection.DisconnectCause.NORMAL_COMPLETE;
    // r.result must be a non-null connection; its cause picks the error message and whether the
    // activity is launched.
    DispatchConnection.DisconnectCause cause1 = c.getDisconnectCause();
    int detailCause = c.getDetailedDisconnectCause();
    int duration_in_secs;
    
    // Errors are shown for every connection except an outgoing call alert; only GENERAL_ERROR also
    // passes the detailed cause.
    if (!(c instanceof CallAlertConnection) || c.isIncoming()) {
      if (cause1 == DispatchConnection.DisconnectCause.GENERAL_ERROR) {
        PttErrorMsg.showErrorMsgFromService(mContext, cause1, detailCause, true);
      } else {
        PttErrorMsg.showErrorMsgFromService(mContext, cause1, true);
      }
    }
    
    if (!mIsMissedCall) {
      CallerInfoAsyncQuery.CallerInfo callerInfo = mBinder.getCurrentCallerInfo();
      if (callerInfo == null) {
        callerInfo = new CallerInfoAsyncQuery.CallerInfo();
      }
      // Integer division truncates: a start at 10000 ms and a disconnect at 75500 ms give 65500 /
      // 1000 = 65 seconds.
      duration_in_secs = (int) ((System.currentTimeMillis() - mStartTime) / 1000);
      ContactUtils.addCallLog(callerInfo, mContext, c, mStartTime, duration_in_secs);
      
      // MainActivity is reopened only when the cause is not LOCAL, the app is in the foreground,
      // and the connection is not an incoming call alert.
      if ((cause1 != DispatchConnection.DisconnectCause.LOCAL) &&
          (ForegroundCheckTask.isAppOnForeground(mContext, true)) &&
          (!(c instanceof CallAlertConnection) || !c.isIncoming())) {

        Intent intent = new Intent(mContext, com.motorola.ptt.MainActivity.class);
        intent.setType("vnd.android.cursor.dir/iden_calls");
        intent.setFlags(0x10000000);
        mContext.startActivity(intent);
      }
    }

    // Re-armed after every disconnect, missed or not; removing first keeps a single pending
    // message when disconnects come close together.
    removeMessages(SILENT_JOIN_TALK_GROUP);
    Message msg = obtainMessage(SILENT_JOIN_TALK_GROUP);
    sendMessageDelayed(msg, SILENT_JOIN_TALK_GROUP_DURATION);
  }
  
  protected void onServiceStateChanged(AsyncResult son_ar) {
    // optionally overridden
  }

  protected void processIncomingCall(DispatchConnection c) {
      // optionally overridden
  }

  /**
   * True when the keyguard restricts input or the foreground check reports the app in front; get()
   * blocks until that check ends, and on interruption or failure the keyguard result alone is
   * returned.
   */
  protected boolean needShowInCallScreen() {
    KeyguardManager kgMgr = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
    boolean showInCallScreen = kgMgr.inKeyguardRestrictedInputMode();

    ForegroundCheckTask checkForegroundTask = new ForegroundCheckTask();
    try {
      boolean isForeground = checkForegroundTask.execute(mContext).get().booleanValue();
      showInCallScreen = (showInCallScreen) || (isForeground);
    } catch (InterruptedException e) {
      e.printStackTrace();
    } catch (ExecutionException e) {
      e.printStackTrace();
    }

    return showInCallScreen;
  }
}
