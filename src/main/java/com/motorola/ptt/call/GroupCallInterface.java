/*
 * Adds talkgroup affiliation and group calling to the generic dispatch handler. Join requests are
 * queued in mCmdList and run one at a time: a PROCESS_GROUP_CALL_CMD message issues the head
 * command, which is then either dropped at once when no affiliation request is sent, or kept until
 * the affiliation event (code 6) arrives, whose handler removes it and posts the next PROCESS
 * message. mTalkGroupId holds the current affiliation, taken from affiliation events and
 * service-state changes. dialCall dials at once when already on the requested group; otherwise it
 * sets mPlaceGroupCall and queues a join, and the affiliation handler later dials and opens the
 * call screen. A service-state change empties the queue and queues a fresh silent join.
 */
package com.motorola.ptt.call;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.motorola.ptt.MainService;
import com.motorola.ptt.NotificationBoss;
import com.motorola.ptt.PrivateCallActivity;
import com.motorola.ptt.PttErrorMsg;
import com.motorola.ptt.R;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchAffilInfo;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCallStateException;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;
import com.motorola.ptt.frameworks.dispatch.internal.ServiceMask;
import com.motorola.ptt.frameworks.dispatch.internal.iden.GroupCallConnection;
import com.motorola.ptt.frameworks.dispatch.internal.ndm.NdmSettings;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.util.PttUtils;

import java.util.LinkedList;

public class GroupCallInterface extends GenericCallInterface {
	private static final String TAG = "GroupCallInterface";

	/**
	 * Set when a normal join is requested during a group call: that call is hung up, and its
	 * disconnect queues joinGroup(mJoinTGNumber) and clears this flag.
	 */
	private boolean mWaitForTalkGroupDisconnect = false;
	private int mJoinTGNumber = 0;

	/**
	 * Set by dialCall for a group other than the current one; either affiliation handler clears it
	 * and, for a non-zero group, dials that group.
	 */
	private boolean mPlaceGroupCall = false;

	private AlertDialog mJoinTGProgressDialog = null;

	private int mTalkGroupId;
	/**
	 * FIFO of pending joins; only the head is ever in progress, and it is marked affiliating once
	 * issued so repeated PROCESS messages do not resend it.
	 */
	private LinkedList<AffilicateCommand> mCmdList = new LinkedList<AffilicateCommand>();

	private static final int BLOCK_TALK_GROUP_NOTIFICATIONS_DURATION = 6000;
	private static final int BLOCK_TALK_GROUP_NOTIFICATIONS = 0xdead;

	/**
	 * Static, so the block covers every instance; set true for 6000 ms after a group call ends
	 * with cause LOCAL.
	 */
	public static boolean mBlockTGNotifications = false;

	public GroupCallInterface(Context context, Dispatch ipDispatch,
			MainService.MainServiceBinder binderService) {
		super(context, ipDispatch, binderService);
		// Code 6 is handled only here; the base switch has no case for it.
		mIpDispatch.registerForAffiliationChanged(this, 6, null);
	}

	@Override
	public void handleMessage(Message msg) {
		// The base runs first so codes 1 to 4 reach its hooks; none of the codes below are matched
		// there.
		super.handleMessage(msg);
		OLog.v(TAG, "handleMessage, msg.what = " + msg.what);
		switch (msg.what) {
		case 6:
			AsyncResult ar = (AsyncResult) msg.obj;
			DispatchAffilInfo affilInfo = (DispatchAffilInfo) ar.result;
			if (affilInfo == null) {
				OLog.e(TAG, "onAffiliationChanged: NULL AsyncResult");
				return;
			}
			if (DBG.booleanValue())
				OLog.d(TAG, "handleMessage, original affiliation = "
						+ mTalkGroupId);
			if (DBG.booleanValue())
				OLog.d(TAG, "handleMessage, new      affiliation = "
						+ affilInfo.talkgroupId);
			// The event is tied to the queue head, whatever group it reports; with an empty queue,
			// for example just after onServiceStateChanged cleared it, the event is ignored.
			AffilicateCommand ac = (AffilicateCommand) mCmdList.peekFirst();
			if (ac == null)
				return;
			if (ac.getCmdtype() == 0)
				onAffiliationChanged((AsyncResult) msg.obj);
			else {
				onSilentAffiliationChanged((AsyncResult) msg.obj);
			}

			// Removing the head and reposting a single PROCESS message starts the next queued
			// join.
			mCmdList.removeFirst();
			removeMessages(101);
			sendMessage(obtainMessage(101));
			break;
		case SILENT_JOIN_TALK_GROUP:
			// The timed silent join to group 0 only happens when the silent talkgroup preference
			// is on.
			if (getTalkgroupSilentSetting()) {
				silentJoinGroup(0);
			}
			break;
		case BLOCK_TALK_GROUP_NOTIFICATIONS:
			mBlockTGNotifications = false;
			break;
		case PROCESS_GROUP_CALL_CMD:
			if (mCmdList.size() > 0) {
				ac = (AffilicateCommand) mCmdList.peekFirst();
				// A head already marked affiliating is waiting for its event, so it is not sent
				// again.
				if ((ac != null) && (!ac.getAffilicateStatus())) {
					ac.setAffilicateStatus(true);
					if (ac.getCmdtype() == 0)
						affilicateGroup(ac.getGroupId());
					else {
						silentAfflicateGroup(ac.getGroupId());
					}
					// A head dropped at once gets no event, so the next command is started here.
					if (mCmdList.peekFirst() != ac)
						sendMessage(obtainMessage(PROCESS_GROUP_CALL_CMD));
				}
				for (int i = 0; i < mCmdList.size(); i++)
					if (DBG.booleanValue())
						OLog.d(TAG, "handleMessage, affiliating = "
								+ ((AffilicateCommand) mCmdList.get(i))
										.toString());
			}
			break;
		}
	}

	/**
	 * The address is a prefix character and a group number: "#12" parses to 12. Returns true only
	 * when the call is dialed now; for another group a join is queued, false is returned, and the
	 * dial happens once affiliation completes.
	 */
	public boolean dialCall(String address) {
		boolean ret = super.dialCall(address);

		// Proceeds only if there is no telephony call active
		if (ret == true) {
			try {
				int dialGroupId = Integer.parseInt(address.substring(1));
				if (dialGroupId == mTalkGroupId) {
					mCurrentCallType = 2;
					mIpDispatch.dialGroup(-1, -1);
					ret = true;
				} else {
					mPlaceGroupCall = true;
					// A silent join is used only when the preference is on and the dialed group
					// equals the account's talkgroup; otherwise the join shows a progress dialog.
					if (getTalkgroupSilentSetting()
							&& dialGroupId == Integer
									.parseInt(getNdmAccountTgId())) {
						silentJoinGroup(dialGroupId);
					} else {
						joinGroup(dialGroupId);
					}
					ret = false;
				}
			} catch (NumberFormatException e) {
				PttErrorMsg.showErrorMsgFromApp(mContext, 1);
			} catch (DispatchCallStateException e2) {
				e2.printStackTrace();
				ret = false;
			}
		}

		return ret;
	}

	public void onDestroy() {
		super.onDestroy();
		mIpDispatch.unregisterForAffiliationChanged(this);
		// Queued joins are discarded and any open progress dialog is closed, so nothing runs after
		// teardown.
		mCmdList.clear();
		if (mJoinTGProgressDialog != null) {
			mJoinTGProgressDialog.dismiss();
			mJoinTGProgressDialog = null;
		}
	}

	public void joinGroup(int groupId) {
		// Normal joins accept 1 to 255; silentJoinGroup also accepts 0, which the timer and the
		// service-state handler use. Removing first keeps a single PROCESS message pending.
		if ((groupId > 0) && (groupId <= 255)) {
			mCmdList.add(new AffilicateCommand(0, groupId));
			removeMessages(PROCESS_GROUP_CALL_CMD);
			Message msg = obtainMessage(PROCESS_GROUP_CALL_CMD);
			sendMessage(msg);
		} else {
			PttErrorMsg.showErrorMsgFromApp(mContext, 1);
		}
	}

	public void silentJoinGroup(int groupId) {
		if ((groupId >= 0) && (groupId <= 255)) {
			mCmdList.add(new AffilicateCommand(1, groupId));
			removeMessages(PROCESS_GROUP_CALL_CMD);
			Message msg = obtainMessage(PROCESS_GROUP_CALL_CMD);
			sendMessage(msg);
		}
	}

	/**
	 * Sends a request only when dispatch is idle, service state is 0 and the group differs from
	 * mTalkGroupId; in every other case the head is dropped at once because no event will come for
	 * it.
	 */
	private void silentAfflicateGroup(int groupId) {
		if (getDispatchState() == Dispatch.DispatchState.IDLE) {
			if (mIpDispatch.getDispatchServiceState().getState() == 0) {
				mIpDispatch.setLastSelectTalkgroupID(groupId, null);
				if (mTalkGroupId != groupId) {
					PttUtils.doServiceMask(mIpDispatch,
							ServiceMask.Source.PHONE_APP, 4);
					mIpDispatch.affiliateGroup(String.valueOf(groupId));
				} else
					mCmdList.removeFirst();
			} else {
				mCmdList.removeFirst();
			}
		} else
			mCmdList.removeFirst();
	}

	/**
	 * In service, a busy dispatch drops the head: during a group call that call is hung up and the
	 * join is replayed on its disconnect. When idle, the selection is saved and, for a new group,
	 * the dialog is shown and the request sent, leaving the head for the event.
	 */
	private void affilicateGroup(int groupId) {
		OLog.v(TAG, "affiliateGroup, group = " + groupId);

		// check if in service
		if (mIpDispatch.getDispatchServiceState().getState() == 0) {
			if (getDispatchState() != Dispatch.DispatchState.IDLE) {
				if (mCurrentCallType == 2) {
					mBinder.hangup();
					mJoinTGNumber = groupId;
					mWaitForTalkGroupDisconnect = true;
				} else {
					NotificationBoss.getInstance().showJoiningTalkgroupMessage(0);
				}
				mCmdList.removeFirst();
			} else {
				mIpDispatch.setLastSelectTalkgroupID(groupId, null);
				NdmAccount.setTalkgroupId(String.valueOf(groupId));
				if (mTalkGroupId != groupId) {
					joiningGroupStarted();
					PttUtils.doServiceMask(mIpDispatch,
							ServiceMask.Source.PHONE_APP, 4);
					mIpDispatch.affiliateGroup(String.valueOf(groupId));
				} else {
					// already affiliated
					if (!mPlaceGroupCall) {
						NotificationBoss.getInstance()
								.showJoiningTalkgroupMessage(1);
						mCmdList.removeFirst();
					}
				}
			}
		} else {
			OLog.w(TAG, "affiliateGroup, service restricted so bailing");
			PttErrorMsg.showErrorMsgFromApp(mContext, 5);
			mCmdList.removeFirst();
		}
	}

	/**
	 * Each call builds a new dialog and overwrites the previous reference.
	 */
	public void joiningGroupStarted() {
		mJoinTGProgressDialog = createJoinTalkgroupProgressDialog();
		if (mJoinTGProgressDialog != null) {
			mJoinTGProgressDialog.show();
		}
	}

	/**
	 * The dialog is dismissed only if it is showing, but the finish broadcast is always sent.
	 */
	public void joinGroupFinished() {
		if ((mJoinTGProgressDialog != null) && mJoinTGProgressDialog.isShowing()) {
			mJoinTGProgressDialog.dismiss();
			mJoinTGProgressDialog = null;
		}

		Intent intent = new Intent("com.motorola.ptt.JOIN_TALKGROUP_FINISH");
		mContext.sendBroadcast(intent);
	}

	/**
	 * Shown as a system alert window; the key listener consumes every key, so the dialog cannot be
	 * dismissed by keys and stays until joinGroupFinished.
	 */
	public ProgressDialog createJoinTalkgroupProgressDialog() {
		ProgressDialog dialog = new ProgressDialog(mContext);
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.setMessage(mContext.getResources().getString(R.string.join_group_dlg_msg));
		dialog.setIndeterminate(true);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				return true;
			}
		});
		return dialog;
	}

	@Override
	protected void onDispatchDisconnect(AsyncResult r) {
		DispatchConnection c = (DispatchConnection) r.result;

		DispatchConnection.DisconnectCause cause = DispatchConnection.DisconnectCause.NORMAL_COMPLETE;
		DispatchConnection.DisconnectCause cause1 = c.getDisconnectCause();

		if (c instanceof GroupCallConnection) {
			super.onDispatchDisconnect(r);

			if (mWaitForTalkGroupDisconnect) {
				joinGroup(mJoinTGNumber);
				mWaitForTalkGroupDisconnect = false;
			}

			if (cause1 == DispatchConnection.DisconnectCause.LOCAL) {
				PttUtils.doServiceMask(mIpDispatch,
						ServiceMask.Source.PHONE_APP, 4);
				mMainServiceMaskHandler.removeMessages(5);
				Message msg = mMainServiceMaskHandler.obtainMessage(5);
				mMainServiceMaskHandler.sendMessageDelayed(msg, 6000L);

				// blocks talkgroup notifications for a short while
				mBlockTGNotifications = true;
				Message blockMsg = obtainMessage();
				blockMsg.what = BLOCK_TALK_GROUP_NOTIFICATIONS;
				sendMessageDelayed(blockMsg, BLOCK_TALK_GROUP_NOTIFICATIONS_DURATION);
			}
		}
	}

	@Override
	protected void onServiceStateChanged(AsyncResult ar) {
		
		if(ar == null) {
			OLog.e(TAG, "onServiceStateChanged, AsynResult was null");
			return;
		}
		
		AffilicateCommand head = mCmdList.peekFirst();
		if ((head != null) && (head.getCmdtype() == 0) && head.getAffilicateStatus())
			joinGroupFinished();
		mCmdList.clear();
		DispatchServiceState dss = (DispatchServiceState) ar.result;
		if (dss.getState() == 0) {
			boolean silent = PreferenceManager.getDefaultSharedPreferences(
					mContext).getBoolean("preferences_talkgroup", false);
			mIpDispatch.setTalkgroupSilentSetting(silent, null);
			if (silent)
				silentJoinGroup(0);
			else
				silentJoinGroup(Integer.parseInt(getNdmAccountTgId()));
		}
		mTalkGroupId = dss.getTalkgroupId();
	}

	@Override
  protected void processIncomingCall(DispatchConnection c) {
      super.processIncomingCall(c);

      if (c.isAlive()) {
        if (c instanceof GroupCallConnection) {
          mCurrentCallType = 2;
          String number = "#" + NdmSettings.getInstance(mContext).getInt(5);

          showCallScreen(number);
        }
      }

      mContext.sendBroadcast(new Intent("com.motorola.ptt.ACTION_CALL_ALERT_LATER"));
  }

	/**
	 * Group "0" stores that id, shows message 0 and drops a pending dial. Any other group becomes
	 * mTalkGroupId and is either dialed with the call screen opened or announced. The silent-join
	 * timer is re-armed for six seconds in both cases, but not after the null-result return.
	 */
	private void onAffiliationChanged(AsyncResult r) {
		PttUtils.doServiceMask(mIpDispatch, ServiceMask.Source.PHONE_APP, 5);

		DispatchAffilInfo affilInfo = (DispatchAffilInfo) r.result;
		if (affilInfo == null) {
			OLog.e(TAG, "onAffiliationChanged, AsynResult was null");
			return;
		}
		String groupID = affilInfo.talkgroupId;
		joinGroupFinished();

		if ("0".equals(groupID)) {
			NdmAccount.setTalkgroupId(String.valueOf(groupID));
			NotificationBoss.getInstance().showJoiningTalkgroupMessage(0);
			if (mPlaceGroupCall) {
				mPlaceGroupCall = false;
			}
		} else {
			mTalkGroupId = Integer.parseInt(groupID);
			if (mPlaceGroupCall) {
				mPlaceGroupCall = false;
				if ("0".equals(groupID)) {
					groupID = String.valueOf(mJoinTGNumber);
				}
				try {
					mBinder.dialGroup("#" + groupID);
					showCallScreen("#" + groupID);
				} catch (DispatchCallStateException e) {
					e.printStackTrace();
				}
			} else {
				NotificationBoss.getInstance().showJoiningTalkgroupMessage(1);
			}
		}

		removeMessages(SILENT_JOIN_TALK_GROUP);
		Message msg = obtainMessage(SILENT_JOIN_TALK_GROUP);
		sendMessageDelayed(msg, 6000L);
	}

	/**
	 * Like onAffiliationChanged but with no dialog, message or timer: only mTalkGroupId and a
	 * pending dial are handled.
	 */
	private void onSilentAffiliationChanged(AsyncResult r) {
		PttUtils.doServiceMask(mIpDispatch, ServiceMask.Source.PHONE_APP, 5);

		DispatchAffilInfo affilInfo = (DispatchAffilInfo) r.result;
		if (affilInfo == null) {
			OLog.e(TAG, "onAffiliationChanged, AsyncResult was null");
			return;
		}
		String groupID = affilInfo.talkgroupId;

		if ("0".equals(groupID)) {
			if (mPlaceGroupCall) {
				mPlaceGroupCall = false;
			}
		} else {
			mTalkGroupId = Integer.parseInt(groupID);
			if (mPlaceGroupCall) {
				mPlaceGroupCall = false;
				if ("0".equals(groupID)) {
					groupID = String.valueOf(mJoinTGNumber);
				}
				try {
					mBinder.dialGroup("#" + groupID);
					showCallScreen("#" + groupID);
				} catch (DispatchCallStateException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void showCallScreen(String address) {
		Intent screen_intent = new Intent(mContext, PrivateCallActivity.class);
		screen_intent.setFlags(277151744);
		screen_intent.putExtra("address", address);
		mContext.startActivity(screen_intent);
	}

	private boolean getTalkgroupSilentSetting() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		return prefs.getBoolean("preferences_talkgroup", false);
	}

	/**
	 * Returns "0" when there is no current account.
	 */
	private String getNdmAccountTgId() {
		String ret = "0";

		NdmAccount account = NdmAccount.getCurrentNdmAccount();
		if (account != null) {
			ret = account.getTalkgroup();
		}
		return ret;
	}

	public int getCurrentTgId() {
		return mTalkGroupId;
	}

	/**
	 * A queued join: type 0 is a normal join and type 1 a silent one, matching the constants
	 * below; the flag stays false until PROCESS_GROUP_CALL_CMD issues it.
	 */
	private class AffilicateCommand {
		public static final int JION_GROUP = 0;
		public static final int SILENT_JION_GROUP = 1;
		private int mCmdType;
		private int mAddress;
		private boolean mIsAffiliating;

		AffilicateCommand(int type, int groupId) {
			mCmdType = type;
			mAddress = groupId;
		}

		public int getCmdtype() {
			return mCmdType;
		}

		public int getGroupId() {
			return mAddress;
		}

		public void setAffilicateStatus(boolean status) {
			mIsAffiliating = status;
		}

		public boolean getAffilicateStatus() {
			return mIsAffiliating;
		}

		public String toString() {
			return "JoinCmd: " + mCmdType + ", Address:" + mAddress
					+ ", affiliate status:" + mIsAffiliating;
		}
	}
}
