/*
 * Drives a home-screen toggle that turns the dispatch service on and off and shows one of three
 * layouts: on, off or waiting. A tap from the off state enables the account, shows waiting, and
 * arms both a 30-second timeout and a service-state listener, which report to one Handler.
 * Whichever message arrives first removes the listener and, if the widget is still waiting, drops
 * it to off; a timeout also disables the account again. Apart from that, the state shown is
 * refreshed from the dispatch service state on widget updates and on status-change broadcasts.
 */
package com.motorola.ptt;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.motorola.ptt.accounts.NdmAccount;
import com.motorola.ptt.frameworks.dispatch.DispatchServiceState;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;

public class SwitchWidget extends AppWidgetProvider{

    
    public static final String TAG = "SwitchWidget";
    
    public static final String SWITCHWIDGET_ACTION_CLICK = "com.motorola.ptt.ACTION_SWITCHWIDGET_CLICK";
    public static final String SWITCHWIDGET_ACTION_STATUSCHANGE = "com.motorola.ptt.ACTION_SWITCHWIDGET_STATUSCHANGE";
    public static final String SWITCHWIDGET_STATUS = "switch_widget_status";
    
    public static final int STATUS_OFF = 0;
    public static final int STATUS_ON = 1;
    public static final int STATUS_WAIT = 2;
    
    /**
     * Static so the state shown persists across provider instances; only onUpdate and the
     * status-change broadcast read the real service state.
     */
    private static int mStatus ;
    
    /**
     * Handler message codes; SERVICE_STATE_CHANGED is the what value passed when registering with
     * the dispatch object.
     */
    private static final int LOGIN_TIMEOUT = 100;
    private static final int SERVICE_STATE_CHANGED = LOGIN_TIMEOUT+1;
    
    /**
     * Every message ends the wait: the listener is removed and a widget still waiting is redrawn
     * as off. After a state change the widget therefore shows off until an update or status-change
     * broadcast reads the service state again.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Dispatch dispatch = MainApp.getInstance().getIpDispatch();
            if (dispatch != null) {
                dispatch.unregisterForDispatchServiceStateChanged(this);
            }
            if (mStatus == STATUS_WAIT) {
                mStatus = STATUS_OFF;
                updateWidget(MainApp.getInstance()) ;
            }
            switch (msg.what) {
            case LOGIN_TIMEOUT:
                Toast.makeText(MainApp.getInstance(),
                        R.string.switch_widget_timeout_info, Toast.LENGTH_SHORT)
                        .show();
                // On timeout the enable request is withdrawn.
                setDisabled(MainApp.getInstance());
                break;

            case SERVICE_STATE_CHANGED:
                // A state change means the dispatch object answered, so the pending timeout is
                // cancelled.
                removeMessages(LOGIN_TIMEOUT);
                AsyncResult ar = (AsyncResult) msg.obj;
                if (ar != null) {
                    DispatchServiceState dss = (DispatchServiceState) ar.result;
                    // out of service because the login failed
                    if (dss.getState() == 1
                            && dss.getOutOfServiceReason() == 1) {
                        // login failed on the password
                        MainApp.getInstance().saveLoginAttemptState(2);
                        Toast.makeText(MainApp.getInstance(), R.string.login_activity_loginfail_text_pwonly, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
         }
    };

   @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
       OLog.v(TAG, "onUpdate");
       mStatus = getMainServiceStatus();
       updateWidget(context);
   }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Lets the base class send standard widget broadcasts, such as updates, on to onUpdate.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (action != null) {                
            if (action.equals(SWITCHWIDGET_ACTION_CLICK)) {
                OLog.v(TAG, "onReceive.Click");
                // Taps while waiting do nothing, so a second login attempt cannot start.
                switch (mStatus) {
                case STATUS_OFF:
                    setEnabled(context);
                    break;
                case STATUS_ON:
                    setDisabled(context);
                    break;
                case STATUS_WAIT:
                    break;
                default:
                    break;
                }
            } else if (action.equals(SWITCHWIDGET_ACTION_STATUSCHANGE)) {
                OLog.v(TAG, "onReceive.change");
                mStatus = getMainServiceStatus();
                updateWidget(context);
            }
        }
    }

    /**
     * Opens MainActivity instead when legal terms are not accepted, no account exists, or the last
     * login failed on the password; otherwise it enables the account and waits for the service.
     */
    private void setEnabled(Context context) {
        if (!MainApp.getInstance().checkLegalAccepted()
                || NdmAccount.getCurrentNdmAccount() == null
                || hasWrongCredential (context)) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return;
        }    
        NdmAccount.setNdmEnabled(true);
        mStatus = STATUS_WAIT ;
        updateWidget(context);
        // The timeout is posted before registering, so it still fires when no dispatch object
        // exists and no state change can arrive.
        mHandler.sendEmptyMessageDelayed(LOGIN_TIMEOUT, 1000 * 30);
        Dispatch dispatch = MainApp.getInstance().getIpDispatch();
        if (dispatch != null) {
            dispatch.registerForDispatchServiceStateChanged(mHandler, SERVICE_STATE_CHANGED, null);
        }
    }

    /**
     * Only clears the enabled flag; mStatus is left as it is until an update or status-change
     * broadcast reads the service state.
     */
    private void setDisabled(Context context){
        NdmAccount.setNdmEnabled(false);
    }

    private boolean hasWrongCredential (Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Matches the value 2 that the handler passes to saveLoginAttemptState; any other value,
        // including the default 0, is not treated as a wrong credential.
        int lastLoginAttemptStatus = pref.getInt("preference_login_attempt_status", 0);
        // 2: the last login attempt failed on the password
        if (lastLoginAttemptStatus == 2) {
            return true;
        }
        return false;
    }
    
    /**
     * Never returns STATUS_WAIT: a missing dispatch object or any state other than 0 maps to off.
     */
    private int getMainServiceStatus() {
        int sts = STATUS_OFF;
        Dispatch ipDispatch = MainApp.getInstance().getIpDispatch();
        if (ipDispatch != null) {
            DispatchServiceState dss = ipDispatch.getDispatchServiceState();
            // 0: in service
            if (dss.getState() == 0) {
                sts = STATUS_ON;
            } else {
                sts = STATUS_OFF;
            }
        }
        return sts;
    }

    private void updateWidget(Context context) {
        OLog.v(TAG, "updateWidget");
        int resIdLayout = R.layout.switch_widget_layout_off ;

        // Unknown status values fall back to the waiting layout.
        switch (mStatus) {
        case STATUS_ON:
            resIdLayout = R.layout.switch_widget_layout_on;
            break;
        case STATUS_OFF:
            resIdLayout = R.layout.switch_widget_layout_off;
            break;
        case STATUS_WAIT:
            resIdLayout = R.layout.switch_widget_layout_wait;
            break;

        default:
            resIdLayout = R.layout.switch_widget_layout_wait;
            break;
        }
        
        RemoteViews views = new RemoteViews(context.getPackageName(),
                resIdLayout);
        Intent intentClick = new Intent(SwitchWidget.SWITCHWIDGET_ACTION_CLICK);
        // Each redraw binds the click broadcast to the widget root again, because the new
        // RemoteViews replace the earlier ones.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentClick, 0);
        views.setOnClickPendingIntent(R.id.widgetly, pendingIntent);
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        // Updates every placed instance of this provider with the same views.
        ComponentName thisWidget = new ComponentName(context, getClass());
        mgr.updateAppWidget(thisWidget, views);
    }

}
