/*
 * Turns dispatch disconnect causes and app message IDs into user feedback: a toast, a
 * DialogActivity screen, or an error tone played through PttTonePlayer. getResIdByDisconnectCause
 * and getResIdByAppMsgId act as lookup tables in which -1 means no entry. The public show methods
 * use them to build the text and to decide whether a tone plays. mPreToast is shared static state:
 * showErrorMsgFromService and showErrorMsgFromApp cancel the toast it holds before showing and
 * storing a new one, so their messages replace each other instead of queueing. showErrorMsgForCA
 * does not use it.
 */
package com.motorola.ptt;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.Toast;

import com.motorola.ptt.frameworks.dispatch.internal.DispatchConnection;

public class PttErrorMsg {

	/**
	 * Separators for composed toast text: the comma follows the call-alert failure prefix, and the
	 * space comes before an appended hex code.
	 */
	private static final String INTERVAL_COMMA = ", ";
	private static final String INTERVAL_SPACE = " ";

    /**
     * IDs accepted by showErrorMsgFromApp. MSG_DISPATCH_ID and any unlisted value have no string
     * in getResIdByAppMsgId, which returns -1 for them.
     */
    public static final int MSG_DISPATCH_ID = 0;
    public static final int MSG_DISPATCH_INVALID_NUMBER = 1;
    public static final int MSG_AIRPLANE_MODE = 2;
    public static final int MSG_PHONE_ONLY_MODE = 3;
    public static final int MSG_GROUP_NUMBER_NOT_MATCHED = 4;
    public static final int MSG_SERVICE_RESTRICTED = 5;
    public static final int MSG_MOTOTALK_RECEIVE_ALL = 6;
    public static final int MSG_MOTOTALK_PRIVATE_ONLY = 7;
    public static final int MSG_MOTOTALK_FEATURE_NOT_AVAILABLE = 8;
    public static final int MSG_MOTOTALK_NOT_IN_MOTOTALK_MODE = 9;
    public static final int MSG_DISPATCH_IS_FORCED_DISCONNECTED = 10;
    public static final int MSG_ALREADY_IN_VOICE_CALL = 11;
    public static final int MSG_MIC_IS_BEING_USED = 12;

    public static final int INVALID_ERROR_ID = -1;

    /**
     * Last toast shown by the service and app paths, kept so the next one can cancel it.
     */
    private static Toast        mPreToast     = null;

    /**
     * Returns a two-element array with the string resource first and the tone type second; causes
     * without a case fall to default and yield {-1, -1}. Network trouble, native timeout,
     * out-of-order and system-busy causes map to the system-busy tone, and every other listed
     * cause uses the reject tone.
     */
    private static int[] getResIdByDisconnectCause(DispatchConnection.DisconnectCause cause){
        int err_str_resid = -1;
        int err_tone_resid = -1;

		switch (cause) {

        case INVALID_ENTRY:
            err_str_resid = R.string.error_invalid_entry;
            err_tone_resid = PttTonePlayer.TONE_REJECT;
            break;

        case UNKNOWN_USER:
            err_str_resid = R.string.error_unknown_user;
            err_tone_resid = PttTonePlayer.TONE_REJECT;
            break;

        // Both causes share one message and one tone.
        case NET_TROUBLE:
        case OMEGA_NATIVE_TIMEOUT:
            err_str_resid = R.string.error_net_trouble;
            err_tone_resid = PttTonePlayer.TONE_DISPATCH_SYSTEM_BUSY;
            break;

        case OUT_OF_ORDER:
            err_str_resid = R.string.error_out_of_order;
            err_tone_resid = PttTonePlayer.TONE_DISPATCH_SYSTEM_BUSY;
            break;

        case SVC_RESTRICTED:
            err_str_resid = R.string.order_svc_restricted;
            err_tone_resid = PttTonePlayer.TONE_REJECT;
            break;

        case NOT_AVAILABLE:
            err_str_resid = R.string.error_not_available;
            err_tone_resid = PttTonePlayer.TONE_REJECT;
            break;

        case SYSTEM_BUSY:
            err_str_resid = R.string.error_system_busy;
            err_tone_resid = PttTonePlayer.TONE_DISPATCH_SYSTEM_BUSY;
            break;

        case SVC_CONFLICT:
            err_str_resid = R.string.error_svc_conflict;
            err_tone_resid = PttTonePlayer.TONE_REJECT;
            break;

        case TARGET_UNAVAIL:
            err_str_resid = R.string.error_target_unavail;
            err_tone_resid = PttTonePlayer.TONE_REJECT;
            break;

        case TARGET_UNAUTHRZD:
            err_str_resid = R.string.error_target_unauthrzd;
            err_tone_resid = PttTonePlayer.TONE_REJECT;
            break;

        case GENERAL_ERROR:
            err_str_resid = R.string.error_general_error;
            err_tone_resid = PttTonePlayer.TONE_REJECT;
            break;

        case OUT_OF_SERVICE:
            err_str_resid = R.string.error_out_of_service;
            err_tone_resid = PttTonePlayer.TONE_REJECT;
            break;

        case TARGET_NOT_REACHABLE:
            err_str_resid = R.string.error_target_not_reachable;
            err_tone_resid = PttTonePlayer.TONE_REJECT;
            break;

        case UNDEFINED:
            err_str_resid = R.string.error_undefined;
            err_tone_resid = PttTonePlayer.TONE_REJECT;
            break;

        case BUSY_IN_DISPATCH:
            err_str_resid = R.string.error_busy_in_dispatch;
            err_tone_resid = PttTonePlayer.TONE_REJECT;
            break;

        case BUSY_IN_SDGC:
            err_str_resid = R.string.error_busy_in_sdgc;
            err_tone_resid = PttTonePlayer.TONE_REJECT;
            break;

        case BUSY_IN_DATA:
            err_str_resid = R.string.error_busy_in_data;
            err_tone_resid = PttTonePlayer.TONE_REJECT;
            break;

        case MOTOTALK_TX_START_REJECT:
            err_str_resid = R.string.error_mototalk_reject;
            err_tone_resid = PttTonePlayer.TONE_REJECT;
            break;

        case MOTOTALK_RX_NO_ACK:
            err_str_resid = R.string.error_mototalk_no_ack;
            err_tone_resid = PttTonePlayer.TONE_REJECT;
            break;

        case MOTOTALK_RX_SIF_CLEAR:
            err_str_resid = R.string.error_mototalk_sif_clear;
            err_tone_resid = PttTonePlayer.TONE_REJECT;
            break;

        default:
            break;
        }

        int[] result = {err_str_resid, err_tone_resid};

		return (result);
	}

	/**
	 * Maps an app message ID to its string resource, or to -1 for MSG_DISPATCH_ID and unknown IDs.
	 * No tone is tied to these messages.
	 */
	private static int getResIdByAppMsgId(int msgId) {
        int msg_str_resid = -1;

        switch (msgId) {

        case MSG_DISPATCH_INVALID_NUMBER:
            msg_str_resid = R.string.msg_dispatch_invalid_number;
            break;

        case MSG_AIRPLANE_MODE:
            msg_str_resid = R.string.msg_airplane_mode;
            break;

        case MSG_PHONE_ONLY_MODE:
            msg_str_resid = R.string.msg_phone_only_mode;
            break;

        case MSG_GROUP_NUMBER_NOT_MATCHED:
            msg_str_resid = R.string.msg_group_number_not_matched;
            break;

        case MSG_SERVICE_RESTRICTED:
            msg_str_resid = R.string.msg_service_restricted;
            break;

        case MSG_MOTOTALK_RECEIVE_ALL:
            msg_str_resid = R.string.msg_mt_code_receive_all;
            break;

        case MSG_MOTOTALK_PRIVATE_ONLY:
            msg_str_resid = R.string.msg_mt_code_private_only;
            break;

        case MSG_MOTOTALK_FEATURE_NOT_AVAILABLE:
            msg_str_resid = R.string.feature_na_in_mt;
            break;

        case MSG_MOTOTALK_NOT_IN_MOTOTALK_MODE:
            msg_str_resid = R.string.not_in_mt_mode;
            break;

        case MSG_DISPATCH_IS_FORCED_DISCONNECTED:
            msg_str_resid = R.string.msg_ptt_is_force_disconnect;
            break;

        case MSG_ALREADY_IN_VOICE_CALL:
            msg_str_resid = R.string.msg_already_in_voice_call;
            break;

        case MSG_MIC_IS_BEING_USED:
            msg_str_resid = R.string.error_mic_is_being_used;
            break;

        default:
            break;
        }

		return (msg_str_resid);
	}

    /**
     * Example: a mapped cause with reason 255 shows "<message> FF", with the reason in uppercase
     * hex after a space. The tone is decided separately from the text: a mapped tone plays
     * whenever needPlayErrorTone is true, even when the toast is held back.
     */
    public static void showErrorMsgFromService(Context context,
                                               DispatchConnection.DisconnectCause cause,
                                               int reason,
                                               boolean needPlayErrorTone) {
        int msg_str_resid = getResIdByDisconnectCause(cause)[0];
        int err_tone_resid = getResIdByDisconnectCause(cause)[1];

        if (msg_str_resid != -1) {
            // Cancel previous showed toast
            if (mPreToast != null) {
                mPreToast.cancel();
            }

            // If airplane mode is on, we don't show the toast
            if (Settings.System.getInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) <= 0) {
                // Reached only with airplane mode off; the previous toast has been cancelled
                // either way.
                String toast = context.getString(msg_str_resid)
                        + INTERVAL_SPACE
                        + Integer.toHexString(reason).toUpperCase();

                mPreToast = Toast.makeText(context, toast,
                        Toast.LENGTH_LONG);
                mPreToast.show();
            }
        }

        if (err_tone_resid != -1 && needPlayErrorTone) {
            PttTonePlayer.startTone(context, err_tone_resid);
        }
    }

	/**
	 * Same as the overload above but with no reason code and no airplane-mode check, so the toast
	 * shows whatever that setting is.
	 */
	public static void showErrorMsgFromService(Context context,
			DispatchConnection.DisconnectCause cause,
			boolean needPlayErrorTone) {
		int msg_str_resid = getResIdByDisconnectCause(cause)[0];
		int err_tone_resid = getResIdByDisconnectCause(cause)[1];

		if (msg_str_resid != -1) {
            // Cancel previous showed toast
            if (mPreToast != null) {
                mPreToast.cancel();
            }

			mPreToast = Toast.makeText(context,
                    context.getString(msg_str_resid), Toast.LENGTH_LONG);
            mPreToast.show();
		}

		if (err_tone_resid != -1 && needPlayErrorTone) {
			PttTonePlayer.startTone(context, err_tone_resid);
		}
	}

	/**
	 * Call-alert variant. It shows a short toast that neither cancels nor is cancelled through
	 * mPreToast, and it plays the tone with no flag to suppress it. Example: an outgoing alert
	 * (isMTAlert false) failing with GENERAL_ERROR and detailCause 26 shows "<caFailed text>,
	 * <general error text> 1A".
	 */
	public static void showErrorMsgForCA(Context context,
			DispatchConnection.DisconnectCause cause,
			int detailCause,
			boolean isMTAlert){
		int msg_str_resid = getResIdByDisconnectCause(cause)[0];
		int err_tone_resid = getResIdByDisconnectCause(cause)[1];

		if (msg_str_resid != -1) {
			String errorString = null;
			if (!isMTAlert) {
				errorString = context.getString(R.string.caFailed) + INTERVAL_COMMA + context.getString(msg_str_resid);
				if (DispatchConnection.DisconnectCause.GENERAL_ERROR == cause) {
					errorString += INTERVAL_SPACE + Integer.toHexString(detailCause).toUpperCase();
				}

				// Outgoing alert failures use the no-ack tone in place of the mapped one. This
				// override happens only for causes that have a string, so an unmapped cause still
				// plays nothing.
				err_tone_resid = PttTonePlayer.TONE_CA_NO_ACK_RCVD;
			} else {
				// Incoming alerts (isMTAlert true) show the plain message, still with the hex code
				// for GENERAL_ERROR, and keep the mapped tone.
				errorString = context.getString(msg_str_resid);
				if (DispatchConnection.DisconnectCause.GENERAL_ERROR == cause) {
					errorString += INTERVAL_SPACE + Integer.toHexString(detailCause).toUpperCase();
				}
			}
			Toast.makeText(context,	errorString, Toast.LENGTH_SHORT).show();
		}

		if (err_tone_resid != -1) {
			PttTonePlayer.startTone(context, err_tone_resid);
		}
	}

    /**
     * Checks the service_enabled preference (default true) first and the airplane-mode setting
     * second, and shows the toast only when both allow it. A disabled service opens DialogActivity
     * with dlg_type 0, and an airplane-mode value of exactly 1 opens it with dlg_type 1. msgId is
     * not used on either dialog path.
     */
    public static void showErrorMsgFromApp(Context context, int msgId) {
        boolean isServiceEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                "service_enabled", true);

        int airplane_mode_setting = Settings.System.getInt(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0);

        if (!isServiceEnabled) {
            Intent dialogIntent = new Intent(context, DialogActivity.class);
            dialogIntent.putExtra("dlg_type", 0);
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity, such
            // as a service or the application context.
            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(dialogIntent);
        } else if (airplane_mode_setting == 1) {
            Intent dialogIntent = new Intent(context, DialogActivity.class);
            dialogIntent.putExtra("dlg_type", 1);
            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(dialogIntent);
        } else {
            if (mPreToast != null) {
                mPreToast.cancel();
            }

            mPreToast = Toast.makeText(context, getResIdByAppMsgId(msgId),
                    Toast.LENGTH_LONG);
            // App messages are centred on screen, unlike the service toasts, which keep the
            // default position.
            mPreToast.setGravity(Gravity.CENTER, 0, 0);
            mPreToast.show();
        }
    }
}
