/*
 * Posts, updates and cancels the app's status-bar notifications and toasts: service state, the
 * current call, call alerts sent and received, missed events, software-update and credential
 * prompts. It also schedules periodic software-update and subscription-expiry checks. A broadcast
 * receiver registered in the constructor routes app intents to the alert, missed-event and check
 * handlers, and repeating alarms re-broadcast the check actions to that same receiver. Caller
 * names come first from a cached MyInfo lookup and then from an asynchronous contact query; the
 * query's Cookie carries the notification to re-post once a name arrives. mCurrentCi, mAlertCount
 * and mCallStatusCookie are shared across these paths, and destroy() must be called to unregister
 * the receiver and the preference listener.
 */
package com.motorola.ptt;

import android.accounts.Account;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.call.MissedEventRecord;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.subscription.SubscriptionLoginRetrieval;
import com.motorola.ptt.update.SoftwareUpdateCheck;
import com.motorola.ptt.util.ContactUtils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;

/**
 * The NotificationBoss class is dedicated to support various notifications
 * shared among every activity and service.
 */
public class NotificationBoss implements CallerInfoAsyncQuery.OnQueryCompleteListener, MyInfo.OnMyInfoChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {
    protected static final String TAG = "NotificationBoss";

    /**
     * Status codes for notifyIncallAlertStatus, sent by the receiver when alert broadcasts arrive.
     * Only QUEUE, DISMISS and CLEAR are handled; any other value is ignored.
     */
    public static final int PTT_INCALL_ALERT_STAT_CLEAR = 5;
    public static final int PTT_INCALL_ALERT_STAT_DISMISS = 4;
    public static final int PTT_INCALL_ALERT_STAT_QUEUE = 3;
    /**
     * Status codes for notifySendCallAlertStatus. Any other value leaves the send-alert
     * notification untouched.
     */
    public static final int PTT_SEND_CALL_ALERT_STAT_CLEAR = 7;
    public static final int PTT_SEND_CALL_ALERT_STAT_SHOW = 6;
    /**
     * Used as the notification id of the service status notification, both when posted directly
     * and when handed to setMainServiceToFg.
     */
    public static final int SERVICE_ONLINE_NOTIFICATION = 1;
    /**
     * Status codes for notifyServiceStatus. Any value other than ONLINE or OFFLINE takes the CLEAR
     * path.
     */
    public static final int SERVICE_STAT_CLEAR = 2;
    public static final int SERVICE_STAT_OFFLINE = 0;
    public static final int SERVICE_STAT_ONLINE = 1;

    /**
     * Argument values for showJoiningTalkgroupMessage; other values show no toast.
     */
    public static final int JOINING_FAILED = 0;
    public static final int JOINING_SUCCESSFUL = 1;

    /**
     * Notification ids passed to NotificationManager. A repeated notify with the same id replaces
     * the previous notification instead of adding a second one.
     */
    private static final int PTT_MISSED_CALL_NOTIFICATION = 5;
    private static final int PTT_SEND_CALL_ALERT_NOTIFICATION = 4;
    private static final int PTT_INCALL_ALERT_NOTIFICATION = 3;
    private static final int PTT_INCALL_NOTIFICATION = 2;
    /**
     * Number of incoming call alerts currently queued. QUEUE raises it, DISMISS lowers it without
     * going below zero, and CLEAR resets it to zero. Its value decides whether the alert
     * notification shows a name or a count.
     */
    private Integer mAlertCount = Integer.valueOf(0);
    /**
     * Address of the alert queued while the count was exactly one. A later re-post with a null
     * address falls back to it when no name is known.
     */
    private String mAlertAddress = "";

    /**
     * Singular and plural labels indexed by missed-item type, 0 to 2. Both are loaded in the
     * constructor and read by addMissedCallNotification.
     */
    private static String[] mMissedItemNotificationStrings = null;
    private static String[] mMissedItemsNotificationStrings = null;

    /**
     * Most recently constructed instance, returned by getInstance; it is null until the
     * constructor has run.
     */
    private static NotificationBoss self;

    /**
     * Mode values for updatePttLedStatus.
     */
    public static final int FLAG_PTT_LED_OFF = 0;
    public static final int FLAG_PTT_LED_ALWAYS_ON = 1;
    public static final int FLAG_PTT_LED_FAST_BLINK = 2;
    public static final int FLAG_PTT_LED_SLOW_BLINK = 3;

    /**
     * Notification id cancelled when the service status is cleared.
     */
    private static final int SERVICE_OFFLINE_NOTIFICATION = 0;

    /**
     * Holds a posted notification together with its content intent, title and id. An asynchronous
     * caller-info result can then rebuild the text with the resolved name and re-post it under the
     * same id. The fields are typed Object and are cast back where they are used.
     */
    private static class Cookie {
        Cookie(Object pi, Object ci, Object cm, Notification no) {
            this.contentIntent = pi;
            this.title = ci;
            id = cm;
            notify = no;
        }

        Object contentIntent;
        Object title;
        Object id;
        Notification notify;
    }

    /**
     * Notification kinds for notify and cancel. Each value doubles as the notification id, which
     * keeps these ids (200 to 203) apart from the small ids used by the call notifications.
     */
    public enum NotificationType {
        SW_UPDATE_INFO(200), SW_UPDATE_WARN(201), SW_UPDATE_FORCE_UPGRADE(202), REVALIDATE_CREDS(203);
        private NotificationType(int value) {
            this.value = value;
        }

        private int value;

        public int getValue() {
            return value;
        }
    }

    /**
     * Cookie of the current in-call notification, or null when no call is shown. The handler uses
     * it to re-post the notification with a name from MyInfo.
     */
    private Cookie mCallStatusCookie = null;
    private Context mContext;
    /**
     * Address of the current call, registered with MyInfo for change callbacks. It is null when no
     * call notification is active.
     */
    private String mPrivateCallAddress = null;
    private NotificationManager mNotificationMgr;
    /**
     * Caller info last resolved for an in-call, send-alert or incoming-alert notification. Because
     * these paths share it, each one resets it to null before its own lookup so a name from an
     * earlier caller is not reused.
     */
    private CallerInfoAsyncQuery.CallerInfo mCurrentCi = null;

    /**
     * Whether the main service already runs in the foreground with the status notification. The
     * first status post goes through setMainServiceToFg; later ones only replace the notification
     * with the same id.
     */
    private boolean isMainServiceRunFg = false;

    /**
     * Guards that make the init methods schedule their alarm once. A preference change clears them
     * so the alarm is rebuilt with the new value.
     */
    private boolean mSwUpdateInitialized = false;
    private boolean mSubExpiryCheckInitialized = false;

    /**
     * Handles the app's alert, missed-event and check broadcasts on the thread that delivers them.
     * The filter built in the constructor lists the same eight actions.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Opening the call log clears the alert count and its notification, empties the
            // missed-event recorder, then removes the missed-events notification. This path
            // requires the main service binder to exist.
            if ("com.motorola.ptt.ACTION_CLEAR_NOTIFICATIONS_FOR_CALL_LOG".equals(action)) {
                OLog.v(TAG, "onReceive, INTENT_ACTION_CLEAR_NOTIFICATIONS_FOR_CALL_LOG");
                notifyIncallAlertStatus(PTT_INCALL_ALERT_STAT_CLEAR, null);
                MainApp.getInstance().getMainServiceBinder().getMissedRecorder().clearMissedItems();
                if (mNotificationMgr != null) {
                    mNotificationMgr.cancel(PTT_MISSED_CALL_NOTIFICATION);
                }
            } else if ("com.motorola.ptt.ACTION_CALL_ALERT_QUEUE".equals(action)) {
                OLog.v(TAG, "onReceive, INTENT_ACTION_CALL_ALERT_QUEUE");
                String address = intent.getStringExtra("address");
                notifyIncallAlertStatus(PTT_INCALL_ALERT_STAT_QUEUE, address);
            } else if ("com.motorola.ptt.ACTION_CALL_ALERT_DISMISS".equals(action)) {
                OLog.v(TAG, "onReceive, INTENT_ACTION_CALL_ALERT_DISMISS");
                notifyIncallAlertStatus(PTT_INCALL_ALERT_STAT_DISMISS, null);
            } else if ("com.motorola.ptt.ACTION_CALL_ALERT_CLEAR".equals(action)) {
                OLog.v(TAG, "onReceive, INTENT_ACTION_CALL_ALERT_CLEAR");
                notifyIncallAlertStatus(PTT_INCALL_ALERT_STAT_CLEAR, null);
            } else if ("com.motorola.ptt.ACTION_MISSED_CALL_EVENT".equals(action)) {
                OLog.v(TAG, "onReceive, INTENT_ACTION_MISSED_CALL_EVENT");
                MissedEventRecord m = MainApp.getInstance().getMainServiceBinder().getMissedRecorder();
                addMissedCallNotification(m);
            } else if ("motorola.intent.OMEGA_APP_READY".equals(action)) {
                initSwUpdateCheck();
            } else if ("com.motorola.ptt.ACTION_START_SW_UPGRADE_CHECK".equals(action)) {
                // The alarm can fire more often than a check is due. The actual check runs only
                // once the stored next-check time has passed.
                if (doSwUpdateCheckToday())
                    onSoftwareUpdateCheck();
            } else if ("com.motorola.ptt.ACTION_START_SUB_EXPIRY_CHECK".equals(action)) {
                OLog.v(TAG, "onReceive ACTION_START_SUB_EXPIRY_CHECK");
                // Fetches subscription state only in subscription mode, and only with a stored
                // order id, a current account and an expiry time that has already passed.
                if (MainApp.isSubscriptionModeOn()) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                    Account mAccount = AccountHelper.getCurrentAccount(mContext);
                    String subOrderId = prefs.getString("preference_order_id", null);
                    if (subOrderId != null && isSubscriptionExpired() && mAccount != null) {
                        onSubscriptionExpiryCheck();
                    }
                }
            }
        }
    };

    /**
     * Receives message 2 from onMyInfoChange and re-posts the in-call notification with the new
     * name. It does so only while dispatch is not idle and a call Cookie exists, so a call that
     * has already ended is not shown again.
     */
    private Handler mUpdateViewHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case 2: { // MyInfo of the current caller changed
                String ptt = (String) msg.obj;
                if (mCurrentCi != null && !TextUtils.isEmpty(mCurrentCi.name) && ptt == mPrivateCallAddress) {
                    Dispatch mIpDispatch = MainApp.getInstance().ipDispatch;
                    if (mIpDispatch != null) {
                        if (mIpDispatch.getDispatchState() != Dispatch.DispatchState.IDLE && mCallStatusCookie != null) {
                            Cookie c = mCallStatusCookie;
                            c.notify.setLatestEventInfo(mContext, (CharSequence) c.title, mCurrentCi.name,
                                    (PendingIntent) c.contentIntent);
                            if (mNotificationMgr != null) {
                                mNotificationMgr.notify((Integer) c.id, c.notify);
                            }
                        }
                    }
                }
                break;
            }
            default:
                break;
            }
        }
    };

    /**
     * Registers the receiver for the eight handled actions, loads the missed-item label arrays and
     * subscribes to preference changes. destroy() reverses both registrations.
     */
    NotificationBoss(Context context) {

        self = this; // cowboy style singleton
        mContext = context;
        // Kept for posting and cancelling the call, alert and missed notifications; the
        // NotificationType methods fetch the manager again themselves.
        mNotificationMgr = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.motorola.ptt.ACTION_CALL_ALERT_CLEAR");
        filter.addAction("com.motorola.ptt.ACTION_CALL_ALERT_QUEUE");
        filter.addAction("com.motorola.ptt.ACTION_CALL_ALERT_DISMISS");
        filter.addAction("com.motorola.ptt.ACTION_MISSED_CALL_EVENT");
        filter.addAction("com.motorola.ptt.ACTION_CLEAR_NOTIFICATIONS_FOR_CALL_LOG");
        filter.addAction("com.motorola.ptt.ACTION_START_SW_UPGRADE_CHECK");
        filter.addAction("com.motorola.ptt.ACTION_START_SUB_EXPIRY_CHECK");
        filter.addAction("motorola.intent.OMEGA_APP_READY");
        mContext.registerReceiver(mReceiver, filter);

        // Initialize missed call item strings for notifications
        Resources acres = mContext.getResources();
        mMissedItemNotificationStrings = acres.getStringArray(R.array.missed_call_notif_item);
        mMissedItemsNotificationStrings = acres.getStringArray(R.array.missed_call_notif_items);

        // Listening here lets changes to the update frequency or the subscription expiry key
        // rebuild their alarms.
        PreferenceManager.getDefaultSharedPreferences(mContext).registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Clearing the matching init flag before the init call forces it to cancel the old alarm and
     * schedule a new one. For example, changing the frequency from one day to one hour reschedules
     * the repeating alarm at one hour.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Listen for a change to the software upgrade check frequency
        // Change to the software upgrade check frequency requires restarting the alarm manger
        if (key.equals("preference_sw_update_check_frequency")) {
            mSwUpdateInitialized = false; // Reset sw initialization
            initSwUpdateCheck();
        } else if (key.equals("preference_sub_expiry")) {
            OLog.v(TAG, "subscription date updated");
            mSubExpiryCheckInitialized = false; // Reset subscription check initialization
            initSubscriptionExpiryCheck();
        }
    }

    /**
     * Must be invoked when hosting activity or service is destroyed.
     */
    public void destroy() {
        // Both registrations made in the constructor are undone here. Calling destroy() twice
        // would unregister an already-removed receiver.
        mContext.unregisterReceiver(mReceiver);
        PreferenceManager.getDefaultSharedPreferences(mContext).unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Same as the two-argument form but with no content intent, so tapping the notification opens
     * nothing.
     */
    public void notify(NotificationType type) {
        notify(type, null);
    }

    /**
     * Adds a notification that waits for user interaction.
     */
    public void notify(NotificationType type, PendingIntent intent) {
        CharSequence title;
        CharSequence text;
        int iconid;
        int id;
        boolean ongoing = true;

        // Picks the title, text, icon and id for the type. SW_UPDATE_WARN and
        // SW_UPDATE_FORCE_UPGRADE share the same strings and icon but keep separate ids, so each
        // can be cancelled on its own.
        switch (type) {
        case SW_UPDATE_INFO:
            title = mContext.getString(R.string.notif_sw_update_info_title);
            text = mContext.getString(R.string.notif_sw_update_info_desc);
            iconid = R.drawable.stat_sys_information;
            id = NotificationType.SW_UPDATE_INFO.getValue();
            break;
        case SW_UPDATE_WARN:
            title = mContext.getString(R.string.notif_sw_update_warn_title);
            text = mContext.getString(R.string.notif_sw_update_warn_desc);
            iconid = R.drawable.stat_sys_download_app;
            id = NotificationType.SW_UPDATE_WARN.getValue();
            break;
        case SW_UPDATE_FORCE_UPGRADE:
            title = mContext.getString(R.string.notif_sw_update_warn_title);
            text = mContext.getString(R.string.notif_sw_update_warn_desc);
            iconid = R.drawable.stat_sys_download_app;
            id = NotificationType.SW_UPDATE_FORCE_UPGRADE.getValue();
            break;
        // The title embeds the current account's name, so a current account must exist here. This
        // type is the only one posted as not ongoing, which lets the user dismiss it.
        case REVALIDATE_CREDS:
            title = mContext.getString(R.string.invalidated_account,
                    AccountHelper.getCurrentAccount(mContext).name);
            text = mContext.getText(R.string.invalidated_account_subtext);
            iconid = R.drawable.stat_sys_warning;
            id = NotificationType.REVALIDATE_CREDS.getValue();
            ongoing = false;
            break;
        default:
            OLog.e(TAG, "notify, unknown notification type = " + type);
            return;
        }

        // Builds the notification through the support-library builder. Posting again under the
        // same id replaces the earlier notification of that type.
        Notification notification = new NotificationCompat.Builder(mContext)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(iconid)
                .setContentIntent(intent)
                .setOngoing(ongoing)
                .getNotification();

        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, notification);
    }

    /**
     * Cancels an already existing notification
     */
    public void cancel(NotificationType type) {
        // Maps the type to the same id notify() used, so cancel removes exactly the notification
        // that notify posted for that type.
        int id;

        switch (type) {
        case SW_UPDATE_INFO:
            id = NotificationType.SW_UPDATE_INFO.getValue();
            break;
        case SW_UPDATE_WARN:
            id = NotificationType.SW_UPDATE_WARN.getValue();
            break;
        case SW_UPDATE_FORCE_UPGRADE:
            id = NotificationType.SW_UPDATE_FORCE_UPGRADE.getValue();
            break;
        case REVALIDATE_CREDS:
            id = NotificationType.REVALIDATE_CREDS.getValue();
            break;
        default:
            OLog.e(TAG, "cancel, unknown notification type = " + type);
            return;
        }

        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
    }

    /**
     * Callback for components that need every status passed to notifyServiceStatus.
     */
    public interface ServiceStatusListener {
        public void onServiceStatusChanged(int status);
    }

    /**
     * Guarded by synchronizing on the list itself in register, unregister and notifyServiceStatus,
     * so callers on different threads can add or remove listeners while a status is being
     * dispatched.
     */
    private ArrayList<ServiceStatusListener> mListeners = new ArrayList<ServiceStatusListener>();

    /*
     * Shows or clears the service status notification. The content text could
     * be diferent depending on the network state (Service On/Offline and
     * Background/Foreground data)
     */
    public void notifyServiceStatus(int status) {
        CharSequence reason;
        int iconid;

        Dispatch mIpDispatch = MainApp.getInstance().getIpDispatch();

        if ((status == SERVICE_ONLINE_NOTIFICATION) || (status == SERVICE_OFFLINE_NOTIFICATION) || (mIpDispatch == null)
                || (mIpDispatch.getDispatchServiceState().getState() != 0)) {
        }

        // Listeners are told of every status, including CLEAR, before any notification work is
        // done.
        synchronized (mListeners) {
            for (ServiceStatusListener ssl : mListeners) {
                ssl.onServiceStatusChanged(status);
            }
        }

        switch (status) {
        case SERVICE_STAT_ONLINE:
            iconid = R.drawable.stat_sys_mlink_online;
            reason = mContext.getText(R.string.service_online);
            break;
        case SERVICE_STAT_OFFLINE:
            iconid = R.drawable.stat_sys_mlink_offline;
            reason = mContext.getText(R.string.service_offline);

            // Going offline also removes the in-call and send-call-alert notifications.
            notifyIncallStatus(null);
            notifySendCallAlertStatus(PTT_SEND_CALL_ALERT_STAT_CLEAR, null);
            break;
        case SERVICE_STAT_CLEAR:
        default:
            // CLEAR, and any unknown status, takes the service out of the foreground and cancels
            // the notification. The method then returns without building anything, and the next
            // ONLINE or OFFLINE status will go through setMainServiceToFg again.
            MainApp.getInstance().getMainServiceBinder().setMainServiceToBg(1);
            isMainServiceRunFg = false;
            if (mNotificationMgr != null) {
                mNotificationMgr.cancel(SERVICE_OFFLINE_NOTIFICATION);
            }
            return;
        }

        // No ticker text, so status changes update the bar silently.
        Notification n = new Notification(iconid, null, System.currentTimeMillis());
        // Show that is "on-going" (i.e. Subject to user interaction)
        n.flags |= Notification.FLAG_ONGOING_EVENT;

        // Prepares the activity that will be invoked by the notification
        Intent intent = new Intent();
        intent.setClass(mContext, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this intent. The
        // alert and missed intents set a MIME type, so they resolve to a different PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext,
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        n.contentIntent = contentIntent;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Chooses the content text by priority: the wifi-only preference wins. Next comes offline
        // with background-data state true, and everything else gets the generic tips. For example,
        // with wifi-only off and status OFFLINE, the text depends on getBackgroundDataState.
        boolean wifiOnly = prefs.getBoolean("preferences_wifi_only", false);
        /*
         * Depending on whether we switch between Online/Offline or, of if we
         * have network data limited, we have to adjust the notification
         * content.
         */
        if (wifiOnly) {
            n.setLatestEventInfo(mContext, reason,
                    mContext.getText(R.string.preferences_wifi_only_title), contentIntent);
        } else if (mIpDispatch != null && mIpDispatch.getBackgroundDataState() && (status == SERVICE_STAT_OFFLINE)) {
            // Service Offline with no background data
            n.setLatestEventInfo(mContext, reason, mContext.getText(R.string.service_tips_bgdata_limited), contentIntent);
        } else {
            n.setLatestEventInfo(mContext, reason, mContext.getText(R.string.service_tips), contentIntent);
        }

        // After the first foreground start, later statuses only replace the notification under the
        // same id.
        if (isMainServiceRunFg) {
            if (mNotificationMgr != null) {
                mNotificationMgr.notify(SERVICE_ONLINE_NOTIFICATION, n);
            }
        } else if (MainApp.getInstance().getMainServiceBinder() != null) {
            MainApp.getInstance().getMainServiceBinder().setMainServiceToFg(SERVICE_ONLINE_NOTIFICATION, n);
            isMainServiceRunFg = true;
        }
    }

    /*
     * Create a incoming call notification or cancel intent(NULL)
     */
    public void notifyIncallStatus(Intent intent) {
        // A null intent ends the call display: the Cookie and the MyInfo registration are dropped
        // and the notification is cancelled. Any pending caller-info result then finds dispatch
        // idle or a stale Cookie.
        if (intent == null) {
            mCallStatusCookie = null;
            MyInfo.unregisterListenerForMyInfo(mPrivateCallAddress, this);
            mPrivateCallAddress = null;
            mNotificationMgr.cancel(PTT_INCALL_NOTIFICATION);
            return;
        }

        CharSequence title;
        String number = intent.getStringExtra("address");
        // The group flag selects the group-call title and icon; otherwise the private-call title
        // and icon are used.
        Boolean isgroup = intent.getBooleanExtra("isgroup", false);
        int iconid;

        // Registering before posting lets onMyInfoChange rename the notification for this address
        // while the call lasts.
        MyInfo.registerListenerForMyInfo(number, this);
        mPrivateCallAddress = number;

        if (isgroup) {
            title = mContext.getText(R.string.current_group_call);
            iconid = R.drawable.stat_sys_notify_mlink_group;
        } else {
            title = mContext.getText(R.string.current_ptt_call);
            iconid = R.drawable.stat_sys_notify_mlink;
        }
        Notification n = new Notification(iconid, null, System.currentTimeMillis());
        n.flags |= Notification.FLAG_ONGOING_EVENT;

        // set up green ledcontrol flag
        n.flags |= Notification.FLAG_SHOW_LIGHTS;
        // Green LED, one second on and two seconds off.
        n.ledARGB = 0xFF00ff00; // green LED
        n.ledOnMS = 1000;
        n.ledOffMS = 2000;

        // The caller's intent is changed in place and becomes the content intent, so tapping the
        // notification reopens the activity it names.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(mContext,
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        n.contentIntent = contentIntent;

        // Resets the shared caller info, then fills it from the MyInfo cache if an entry exists.
        // Without a name the raw address is shown.
        mCurrentCi = null;
        loadMyInfoCache(mContext, number);
        if (mCurrentCi != null && !TextUtils.isEmpty(mCurrentCi.name)) {
            n.setLatestEventInfo(mContext, title, mCurrentCi.name, contentIntent);
        } else {
            n.setLatestEventInfo(mContext, title, number, contentIntent);
        }

        if (mNotificationMgr != null) {
            mNotificationMgr.notify(PTT_INCALL_NOTIFICATION, n);
        }

        // Stored so the MyInfo handler can re-post this notification, and also passed to the
        // contact query so onQueryComplete can replace the address with a contact name.
        Cookie c = new Cookie(contentIntent, title, PTT_INCALL_NOTIFICATION, n);
        mCallStatusCookie = c;

        ContactUtils.startGetCallerInfo(mContext, number, this, c);
    }

    /*
     * Create a Send Call Alert notification
     */
    public void notifySendCallAlertStatus(int status, String address) {
        // SHOW posts an ongoing notification with the resolved name or the address, then starts a
        // contact lookup. CLEAR cancels it.
        CharSequence title;
        int iconid = 0;
        Notification n;

        switch (status) {
        case PTT_SEND_CALL_ALERT_STAT_SHOW: {
            iconid = R.drawable.stat_sys_notify_mlink_alert;
            n = new Notification(iconid, null, System.currentTimeMillis());
            n.flags |= Notification.FLAG_ONGOING_EVENT;

            Intent intent = new Intent();
            intent.setClass(mContext, MainActivity.class);
            // Setting a MIME type makes this intent differ from the plain main-activity intent, so
            // it gets its own PendingIntent. The incoming-alert and missed notifications build the
            // same intent and share it.
            intent.setType("vnd.android.cursor.dir/iden_calls");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            PendingIntent contentIntent = PendingIntent.getActivity(mContext,
                    0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            n.contentIntent = contentIntent;

            title = mContext.getText(R.string.current_call_alert);

            mCurrentCi = null;
            loadMyInfoCache(mContext, address);
            if (mCurrentCi != null && !TextUtils.isEmpty(mCurrentCi.name)) {
                n.setLatestEventInfo(mContext, title, mCurrentCi.name, contentIntent);
            } else {
                n.setLatestEventInfo(mContext, title, address, contentIntent);
            }

            if (mNotificationMgr != null) {
                mNotificationMgr.notify(PTT_SEND_CALL_ALERT_NOTIFICATION, n);
            }

            // This Cookie is given only to the contact query and not stored in mCallStatusCookie,
            // so MyInfo changes do not update the send-alert notification.
            Cookie c = new Cookie(contentIntent, title, PTT_SEND_CALL_ALERT_NOTIFICATION, n);

            ContactUtils.startGetCallerInfo(mContext, address, this, c);
            break;
        }
        // Cancels by id without touching mCurrentCi.
        case PTT_SEND_CALL_ALERT_STAT_CLEAR:
            mNotificationMgr.cancel(PTT_SEND_CALL_ALERT_NOTIFICATION);
            break;

        default: // unknown status
            break;
        }
    }

    /*
     * Queues, dismisses or clears the incoming Call Alert notification and
     * keeps count of the queued alerts.
     */
    private void notifyIncallAlertStatus(int status, String address) {
        // Keeps mAlertCount in step with the alert broadcasts and re-posts or cancels the single
        // alert notification to match.
        switch (status) {
        case PTT_INCALL_ALERT_STAT_QUEUE:
            // The count is raised before posting, so the first queued alert shows a name and the
            // second shows a count. For example, two QUEUE calls in a row give 1 and then 2.
            mAlertCount++;

            addInCallAlertNotification(address);
            break;
        case PTT_INCALL_ALERT_STAT_DISMISS:
            // DISMISS never takes the count below zero. Reaching zero cancels the notification; a
            // count still above zero re-posts it with a null address, which reuses the stored name
            // or address when one alert remains.
            if (mAlertCount > 0) mAlertCount--;
            if (mAlertCount <= 0) {
                // cancel the notification
                mNotificationMgr.cancel(PTT_INCALL_ALERT_NOTIFICATION);
            } else {
                // update last message
                addInCallAlertNotification(null);
            }
            break;
        case PTT_INCALL_ALERT_STAT_CLEAR:
            // Used for call-log viewing and the explicit clear broadcast; resets the count
            // whatever its value.
            mAlertCount = Integer.valueOf(0);
            mNotificationMgr.cancel(PTT_INCALL_ALERT_NOTIFICATION);
            break;
        default:
            break;
        }
    }

    /*
     * Add a notification to indicate missed user's Send Call Alert, it waits
     * for user interaction.
     */
    private void addInCallAlertNotification(String address) {
        // Builds the incoming-alert notification from mAlertCount. The name and address are
        // resolved only when a new address is given.
        Notification n = new Notification(R.drawable.stat_sys_notify_mlink_alert, null,
                System.currentTimeMillis());

        // Auto-cancel removes the notification when it is tapped, but it does not reset
        // mAlertCount.
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        // set up ledcontrol flag
        n.flags |= Notification.FLAG_SHOW_LIGHTS;
        n.ledARGB = 0xFF00ff00; // green LED
        n.ledOnMS = 1000;
        n.ledOffMS = 2000;

        Intent intent = new Intent();
        intent.setClass(mContext, MainActivity.class);
        intent.setType("vnd.android.cursor.dir/iden_calls");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        PendingIntent contentIntent = PendingIntent.getActivity(mContext,
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        n.contentIntent = contentIntent;

        CharSequence title = mContext.getText(R.string.current_call_alert);

        OLog.v(TAG, "addInCallAlertNotification, mAlertCount = " + mAlertCount);
        // With a count of zero or less nothing is posted, so an earlier alert notification stays
        // as it was.
        if (mAlertCount >= 1) {
            if (mAlertCount == 1) {
                // Only a new alert replaces the stored address and caller info. A null address
                // keeps what the last single alert resolved.
                if (address != null) {
                    mAlertAddress = address;
                    mCurrentCi = null;
                    loadMyInfoCache(mContext, address);
                }
                if (mCurrentCi != null && !TextUtils.isEmpty(mCurrentCi.name)) {
                    n.setLatestEventInfo(mContext, title, mCurrentCi.name, contentIntent);
                } else {
                    n.setLatestEventInfo(mContext, title, mAlertAddress, contentIntent);
                }
            } else {  // mAlertCount > 1
                // With several alerts the text is the queued label followed by the count, for
                // example the label then "3" when three are queued.
                n.setLatestEventInfo(mContext, title, mContext.getText(R.string.queued_call_alert) +
                        mAlertCount.toString(), contentIntent);
            }

            // A contact lookup starts only for a newly queued alert. onQueryComplete applies its
            // name only while exactly one alert is still queued.
            if (address != null) {
                Cookie c = new Cookie(contentIntent, title, PTT_INCALL_ALERT_NOTIFICATION, n);
                ContactUtils.startGetCallerInfo(mContext, address, this, c);
            }

            if (mNotificationMgr != null) {
                mNotificationMgr.notify(PTT_INCALL_ALERT_NOTIFICATION, n);
            }
        }
    }

    /**
     * Summarises the missed events held by the recorder in one auto-cancelling notification.
     * Because it always uses the same id, each call replaces the previous summary.
     */
    private void addMissedCallNotification(MissedEventRecord m) {
        Notification n = new Notification(
                R.drawable.stat_sys_notify_ptt_alert_missed, null,
                System.currentTimeMillis());

        // Dismiss the notification once the user selects it
        n.flags |= Notification.FLAG_AUTO_CANCEL;

        // set up leds
        n.flags |= Notification.FLAG_SHOW_LIGHTS;
        n.ledARGB = 0xFF00ff00; // green LED
        n.ledOnMS = 1000;
        n.ledOffMS = 2000;

        Intent intent = new Intent();
        intent.setClass(mContext, MainActivity.class);
        intent.setType("vnd.android.cursor.dir/iden_calls");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        PendingIntent contentIntent = PendingIntent.getActivity(mContext,
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        n.contentIntent = contentIntent;

        CharSequence title = mContext.getText(R.string.missed_items);

        StringBuilder sb = new StringBuilder();
        int tMissed = m.getTotalMissedEventCount();
        // With no missed events the method returns early and leaves any earlier missed
        // notification in place.
        if (tMissed <= 0) {
            OLog.w(TAG, "addMissedCallNotification, getTotalMissedEventCount <=0 so what's up?");
            return;
        }

        // Just display a single item if that's all we handled thus far...
        if (tMissed == 1) {
            // A single event reads as "1", the singular label for its type, then the from-text
            // with the name, or the address when the name is empty.
            MissedEventRecord.MissedItems mi = m.getMissedItem();
            sb.append(String.format("%d %s %s", 1, mMissedItemNotificationStrings[mi.getType()],
                    mContext.getString(R.string.missed_from,
                            (TextUtils.isEmpty(mi.getName())? mi.getAddress() : mi.getName()))));
        } else {
            boolean hasHead = false;
            // Several events are summarised per type, 0 to 2, joined by commas, using the singular
            // label for a count of one and the plural otherwise. For example, counts 2, 0 and 1
            // give the type-0 plural with 2, then the type-2 singular with 1.
            for (int i = 0; i <= 2; i++) {
                int count = m.getMissedEventCount(i);
                if (count > 0) {
                    if (hasHead)
                        sb.append(", ");
                    else
                        hasHead = true;
                    sb.append(String.format("%d %s",
                            count, count == 1 ? mMissedItemNotificationStrings[i] : mMissedItemsNotificationStrings[i]));
                }
            }
        }
        n.setLatestEventInfo(mContext, title, sb, contentIntent);

        if (mNotificationMgr != null) {
            mNotificationMgr.notify(PTT_MISSED_CALL_NOTIFICATION, n);
        }
    }

    /**
     * Runs only while its flag is clear. Cancelling before scheduling makes sure a single
     * repeating alarm exists even when a preference change calls it again.
     */
    private void initSwUpdateCheck() {
        if (!mSwUpdateInitialized) {
            mSwUpdateInitialized = true;
            Intent intent = new Intent("com.motorola.ptt.ACTION_START_SW_UPGRADE_CHECK");
            // The same action, request code and flags give back a matching PendingIntent, which
            // lets am.cancel remove the alarm set earlier.
            PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, 0);
            AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pi);
            // An interval of zero or less leaves the alarm cancelled and disables the periodic
            // check.
            if (getSwUpdateCheckInterval() > 0) {
                // ELAPSED_REALTIME does not wake the device, so a check due while the device
                // sleeps runs after it wakes.
                am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime(),
                        getSwUpdateCheckInterval(),
                        pi);
                // Triggers one check right away; the receiver still applies doSwUpdateCheckToday.
                mContext.sendBroadcast(intent);
            }
        }
    }

    /**
     * The frequency is stored as a decimal string of milliseconds and defaults to one day. A
     * non-numeric value makes Long.parseLong throw NumberFormatException.
     */
    public long getSwUpdateCheckInterval() {
        String value = PreferenceManager.getDefaultSharedPreferences(mContext).getString("preference_sw_update_check_frequency", String.valueOf(AlarmManager.INTERVAL_DAY));
        return Long.parseLong(value);
    }

    /**
     * Saves the new frequency and the time of the next allowed check, now plus the interval. For
     * example, "3600000" allows the next check one hour from now. When the stored frequency
     * changes, the preference listener reschedules the alarm.
     */
    public void setSwUpdateCheckInterval(String interval) {
        Long nextUpdateDate = System.currentTimeMillis() + Long.parseLong(interval);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putString("preference_sw_update_check_frequency", interval);
        editor.putString("preference_last_sw_update_check_date", Long.toString(nextUpdateDate));
        editor.commit();
    }

    /**
     * Returns true when no next-check time is stored or the current time is after it. For example,
     * with the next check stored at now plus one hour, an alarm fired thirty minutes later returns
     * false.
     */
    boolean doSwUpdateCheckToday() {
        boolean doCheckToday = true;

        String strDate = PreferenceManager.getDefaultSharedPreferences(mContext).getString("preference_last_sw_update_check_date", null);
        if (strDate != null) {
            Date today = new Date(System.currentTimeMillis());
            Date sw_update_date = new Date(Long.parseLong(strDate));

            doCheckToday = today.after(sw_update_date);
        }
        return doCheckToday;
    }

    /**
     * Clears all three update notifications first, then runs the server check on a new thread. The
     * subscription test below runs at the same time on the calling thread.
     */
    private void onSoftwareUpdateCheck() {
        // Clear Software Upgrade Notifications
        cancel(NotificationType.SW_UPDATE_INFO);
        cancel(NotificationType.SW_UPDATE_WARN);
        cancel(NotificationType.SW_UPDATE_FORCE_UPGRADE);

        new Thread(new Runnable() {
            public void run() {
                NotificationBoss noteMgr = NotificationBoss.this;
                SoftwareUpdateCheck check = new SoftwareUpdateCheck();
                try {
                    SoftwareUpdateCheck.SoftwareUpdateResult status = check.check(mContext);

                    // Set update check frequency
                    final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                    // The server's retry interval in minutes becomes the new frequency in
                    // milliseconds. For example, 1440 minutes gives 86400000, one day.
                    setSwUpdateCheckInterval(Long.toString(((long) status.retryInterval)*60*1000));

                    // NOACTION ends a forced upgrade that was recorded earlier: the stored
                    // instruction is removed and NdmAccount is enabled again.
                    if (status.action.equals("NOACTION")) {
                        // Check to see if were going from force upgrade to no action...
                        final String instruction = PreferenceManager.getDefaultSharedPreferences(mContext).getString("preference_sw_update_force_instruction", null);
                        if (instruction != null) {
                            // Remove Instruction
                            editor.remove("preference_sw_update_force_instruction");
                            editor.commit();
                            // Turn ndm on if disabled
                            if (!NdmAccount.getNdmEnabled()) {
                                NdmAccount.setNdmEnabled(true);
                            }
                        }
                    } else if (status.action.equals("INFO")
                            || status.action.equals("WARN")
                            || status.action.equals("FORCE_UPGRADE")) {

                        // Tapping any of the three update notifications opens UpgradeActivity with
                        // the server's action and instructions.
                        final Intent intent = new Intent(mContext, UpgradeActivity.class)
                                                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                                    .putExtra("sw_upgrade_action", status.action)
                                                                    .putExtra("sw_upgrade_instruction", status.instructions);

                        final PendingIntent pintent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                        // INFO and WARN both clear a recorded forced upgrade, like NOACTION, and
                        // then keep exactly one update notification visible.
                        if (status.action.equals("INFO")) {
                            final String instruction = PreferenceManager.getDefaultSharedPreferences(mContext).getString("preference_sw_update_force_instruction", null);
                            if (instruction != null) {
                                // Remove Instruction
                                editor.remove("preference_sw_update_force_instruction");
                                editor.commit();
                                // Turn ndm on if disabled
                                if (!NdmAccount.getNdmEnabled()) {
                                    NdmAccount.setNdmEnabled(true);
                                }
                            }
                            noteMgr.cancel(NotificationType.SW_UPDATE_WARN);
                            noteMgr.cancel(NotificationType.SW_UPDATE_FORCE_UPGRADE);
                            noteMgr.notify(NotificationType.SW_UPDATE_INFO, pintent);
                        } else if (status.action.equals("WARN")) {
                            final String instruction = PreferenceManager.getDefaultSharedPreferences(mContext).getString("preference_sw_update_force_instruction", null);
                            if (instruction != null) {
                                // Remove Instruction
                                editor.remove("preference_sw_update_force_instruction");
                                editor.commit();
                                // Turn ndm on if disabled
                                if (!NdmAccount.getNdmEnabled()) {
                                    NdmAccount.setNdmEnabled(true);
                                }
                            }
                            noteMgr.cancel(NotificationType.SW_UPDATE_INFO);
                            noteMgr.cancel(NotificationType.SW_UPDATE_FORCE_UPGRADE);
                            noteMgr.notify(NotificationType.SW_UPDATE_WARN, pintent);
                        } else if (status.action.equals("FORCE_UPGRADE")) {
                            // The instruction key marks that an upgrade is forced. A single space
                            // is stored when the server sends none, so the marker still exists and
                            // later INFO, WARN or NOACTION results can find it and clear it.
                            if (status.instructions == null) {
                                editor.putString("preference_sw_update_force_instruction", " ");
                            } else {
                                // Store the force upgrade instructions
                                editor.putString("preference_sw_update_force_instruction", status.instructions);
                            }
                            editor.commit();
                            noteMgr.cancel(NotificationType.SW_UPDATE_INFO);
                            noteMgr.cancel(NotificationType.SW_UPDATE_WARN);
                            noteMgr.notify(NotificationType.SW_UPDATE_FORCE_UPGRADE, pintent);

                            // Disable ndm while an upgrade is forced
                            NdmAccount.setNdmEnabled(false);

                            // Bring up the settings screen
                            Intent settingsActivityIntent = new Intent(mContext, SettingsActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Opening settings needs FLAG_ACTIVITY_NEW_TASK because the context
                            // here is not an activity.
                            mContext.startActivity(settingsActivityIntent);
                        }
                    }
                } catch (IOException exception) {
                    // On a network failure the update notifications stay cancelled and the stored
                    // frequency is unchanged, so the next alarm retries.
                    OLog.w(TAG, "onSoftwareUpdateCheck, update check failed", exception);
                }
            }
        }).start();
        if (MainApp.isSubscriptionModeOn()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            Account mAccount = AccountHelper.getCurrentAccount(mContext);
            String subOrderId = prefs.getString("preference_order_id", null);
            if (subOrderId != null && isSubscriptionExpired() && mAccount != null) {
                onSubscriptionExpiryCheck();
            }
        }
    }

    /**
     * Only a result with a name is used, and it becomes the shared caller info even when there is
     * no Cookie.
     */
    public void onQueryComplete(int token, Object cookie, CallerInfoAsyncQuery.CallerInfo ci) {
        if (ci != null && !TextUtils.isEmpty(ci.name)) {
            mCurrentCi = ci;
            Cookie c = (Cookie) cookie;
            if (c != null) {
                // Call and send-alert notifications are updated only while dispatch is active. An
                // incoming-alert notification is updated only while exactly one alert is queued,
                // since with more the text shows a count rather than a name.
                if ((Integer) c.id != PTT_INCALL_ALERT_NOTIFICATION) {
                    Dispatch mIpDispatch = MainApp.getInstance().ipDispatch;
                    if (mIpDispatch == null || mIpDispatch.getDispatchState() == Dispatch.DispatchState.IDLE) {
                        return;
                    }
                } else if (mAlertCount != 1) {
                    return;
                }
                OLog.v(TAG, "onQueryComplete, name = " + ci.name);
                c.notify.setLatestEventInfo(mContext, (CharSequence) c.title, ci.name,
                        (PendingIntent) c.contentIntent);
                if (mNotificationMgr != null) {
                    mNotificationMgr.notify((Integer) c.id, c.notify);
                }
            }
        }
    }

    /**
     * Applies a MyInfo name only for the current call, and only when no name is known or the known
     * one came from MyInfo, so a contact name from the query takes precedence.
     */
    public void onMyInfoChange(String ptt, MyInfo me) {

        OLog.v(TAG, "onMyInfoChange, ptt = " + ptt + " MyInfo = " + me);

        // we may want to update this even if we have a name from the address
        // book.
        // However this case is extremely rare and we should (and prefer to) display what is in
        // the other party's caller id
        if (me != null && ptt == mPrivateCallAddress) {
            if (mCurrentCi == null || TextUtils.isEmpty(mCurrentCi.name) || mCurrentCi.isMyInfo) {
                if (!TextUtils.isEmpty(me.mName)) {
                    mCurrentCi = new CallerInfoAsyncQuery.CallerInfo();
                    mCurrentCi.name = me.mName;
                    mCurrentCi.isMyInfo = true;
                    // Passes the address as message 2 so the handler can re-post the in-call
                    // notification on the handler's own thread.
                    Message.obtain(mUpdateViewHandler, 2, 0, 0, ptt).sendToTarget();
                }
            }
        }
    }

    /**
     * Returns the shared caller info, which may be null or belong to whichever notification
     * resolved it last.
     */
    public CallerInfoAsyncQuery.CallerInfo getCurrentCallerInfo() {
        return mCurrentCi;
    }

    public void setCurrentCallerInfo(CallerInfoAsyncQuery.CallerInfo ci) {
        mCurrentCi = ci;
    }

    /**
     * Returns null if no instance has been constructed yet.
     */
    public static NotificationBoss getInstance() {
        return self;
    }

    /**
     * Shows a short toast for JOINING_FAILED or JOINING_SUCCESSFUL; other values show nothing.
     */
    public void showJoiningTalkgroupMessage(int type) {

        switch (type) {
        case JOINING_FAILED:
            Toast.makeText(mContext, mContext.getString(R.string.msg_unable_to_join), Toast.LENGTH_SHORT).show();
            break;

        case JOINING_SUCCESSFUL:
            Toast.makeText(mContext, mContext.getString(R.string.msg_successfully_joined), Toast.LENGTH_SHORT).show();
            break;

        default:
        }
    }

    /**
     * Calls updatePttLightMode on the NotificationManager through reflection with one of the
     * FLAG_PTT_LED_* modes.
     */
    public void updatePttLedStatus(int mode) {
        try {
            Class<?> clsNM = Class.forName(NotificationManager.class.getName());
            Method mthTmp = clsNM.getMethod("updatePttLightMode", int.class);
            NotificationManager noteMan = (NotificationManager) (mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE));
            mthTmp.invoke(noteMan, mode);

            OLog.v(TAG, "updatePttLedStatus, mode = " + mode);
            return;

        } catch (Exception e) {
            // Any exception, including a missing method or a failed invoke, is logged and ignored,
            // so devices without this light just skip the update.
            OLog.i(TAG, "updatePttLedStatus, PTT led backlight not available on this device");
            return;
        }
    }

    /**
     * Registered listeners receive every status from notifyServiceStatus until they are
     * unregistered; adding the same listener twice delivers each status twice.
     */
    public void registerListener(ServiceStatusListener ssl) {
        synchronized (mListeners) {
            mListeners.add(ssl);
        }
    }

    public void unregisterListener(ServiceStatusListener ssl) {
        synchronized (mListeners) {
            mListeners.remove(ssl);
        }
    }

    /**
     * Sets mCurrentCi only when a cached MyInfo exists and leaves it unchanged otherwise, so
     * callers set it to null first. The cached name may be empty, which callers check.
     */
    private void loadMyInfoCache(Context ctx, String address) {
        MyInfo info = MyInfo.loadMyInfo(ctx, address);

        if (info != null) {
            mCurrentCi = new CallerInfoAsyncQuery.CallerInfo();
            mCurrentCi.name = info.mName;
            mCurrentCi.isMyInfo = true;
        }
    }

    /**
     * Stores the expiry time as a decimal string. When the stored value changes, the preference
     * listener reschedules the expiry alarm.
     */
    public void setSubscriptionExpiryInterval(long expiryDate) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putString("preference_sub_expiry", Long.toString(expiryDate)).commit();
    }

    /**
     * Reads the same key as setSubscriptionExpiryInterval and defaults to the length of one day.
     * This value serves both as the repeat interval in initSubscriptionExpiryCheck and as the
     * expiry time in isSubscriptionExpired.
     */
    private long getSubscriptionExpiryInterval() {
        String value = PreferenceManager.getDefaultSharedPreferences(mContext).getString("preference_sub_expiry", String.valueOf(AlarmManager.INTERVAL_DAY));
        return Long.parseLong(value);
    }

    /**
     * Schedules the expiry alarm once per flag reset, cancelling any earlier one first. No alarm
     * is set when the stored value is not positive or the subscription has already expired.
     */
    private void initSubscriptionExpiryCheck() {
        if (!mSubExpiryCheckInitialized) {
            mSubExpiryCheckInitialized = true;
            Intent intent = new Intent("com.motorola.ptt.ACTION_START_SUB_EXPIRY_CHECK");
            PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, 0);
            AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pi);
            if (getSubscriptionExpiryInterval() > 0 && !isSubscriptionExpired()) {
                am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime(),
                        getSubscriptionExpiryInterval(),
                        pi);
                // Triggers one check right away, gated in the receiver like the alarm broadcasts.
                mContext.sendBroadcast(intent);
            }
        }
    }

    /**
     * Returns true only when the current time is strictly after the stored expiry value; an
     * exactly equal time counts as not expired.
     */
    private boolean isSubscriptionExpired() {
        Date today = new Date(System.currentTimeMillis());
        OLog.v(TAG, "today: " + today.toString());
        Date subscription_exp = new Date(getSubscriptionExpiryInterval());
        OLog.v(TAG, "expiryDay: " + subscription_exp.toString());
        boolean expired = false;

        if (today.after(subscription_exp)) {
            OLog.v(TAG, "Subscription expired");
            expired = true;
        } else OLog.v(TAG, "Subscription NOT expired");

        return expired;
    }

    /**
     * Queries the subscription account on a new thread. VALID stores the returned value as the new
     * expiry and shows the expired dialog only if that time has already passed. INVALID shows the
     * dialog at once, and any other status does nothing.
     */
    public void onSubscriptionExpiryCheck() {
        new Thread(new Runnable() {
            public void run() {
                SubscriptionLoginRetrieval check = new SubscriptionLoginRetrieval();
                OLog.v(TAG, "calling SubscriptionLoginRetrieval");
                try {
                    SubscriptionLoginRetrieval.SubscriptionLoginResult status = check.getSubAccount(mContext, null, false);
                    // Storing the new expiry changes the preference key, which re-runs
                    // initSubscriptionExpiryCheck through the preference listener.
                    if (status.Status.equals("VALID")) {
                        Date subscription_exp = new Date(status.retryInterval);
                        OLog.v(TAG, "expiryDay: " + subscription_exp.toString());
                        setSubscriptionExpiryInterval(status.retryInterval);
                        if (isSubscriptionExpired()) {
                            MainApp.showSubExpiredDialog(mContext);
                        }
                    } else if (status.Status.equals("INVALID")) MainApp.showSubExpiredDialog(mContext);
                } catch (IOException exception) {
                    OLog.w(TAG, "SubscriptionLoginRetrieval failed", exception);
                }
            }
        }).start();
    }
}
