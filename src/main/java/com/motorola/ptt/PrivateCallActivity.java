/*
 * Runs the full-screen screen for a one-to-one push-to-talk call with a single target address.
 * onCreate wires the views, takes the service binder and dispatch object from the app singleton,
 * and registers a Handler for dispatch state and disconnect events. initScreen then resolves the
 * target from the intent, normalizes it and starts an async caller-info lookup. That lookup, and
 * later MyInfo changes, fill the name and address views. PTT presses from the on-screen button or
 * a hardware key go through onPttDown and onPttUp to the binder, and proximity events toggle a
 * touch-lock overlay. Dispatch events drive the floor text, the overlays and the volume controls,
 * and a disconnect finishes or backgrounds the activity.
 */
package com.motorola.ptt;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.motorola.ptt.frameworks.audio.MDTAudioSystem;
import com.motorola.ptt.frameworks.audio.NDMAudioManager;
import com.motorola.ptt.frameworks.dispatch.iden.DispatchNumberUtils;
import com.motorola.ptt.frameworks.dispatch.internal.Dispatch;
import com.motorola.ptt.frameworks.dispatch.internal.DispatchCall;
import com.motorola.ptt.frameworks.logger.OLog;
import com.motorola.ptt.frameworks.os.AsyncResult;
import com.motorola.ptt.ui.PttActionFragment;
import com.motorola.ptt.util.ContactUtils;
import com.motorola.ptt.util.DeviceProfile;
import com.motorola.ptt.util.PttPhotoLoader;
import com.motorola.ptt.util.PttUtils;

import java.lang.reflect.Method;

public class PrivateCallActivity extends FragmentActivity implements PrivateCallListener,
        CallerInfoAsyncQuery.OnQueryCompleteListener, View.OnTouchListener, MyInfo.OnMyInfoChangeListener, ProximityListener.ProximitySensorListener {

    private static final String TAG = "PrivateCallActivity";

    private TextView mName;
    private TextView mAddress;
    private PttActionFragment mPttActionFragment;

    private Dispatch ipDispatch;
    private MainService.MainServiceBinder mMainServiceBinder;
    /**
     * Caller info for the current target. initScreen resets it to null for each new target, and
     * onQueryComplete or onMyInfoChange replaces it. Being static, getCallerInfo can read it
     * without an instance, and any live instances share it.
     */
    private static CallerInfoAsyncQuery.CallerInfo mCallerInfo;

    private AudioManager mAudioManager;

    private ImageView mPhotoView;
    private PttPhotoLoader mPhotoLoader;
    private Button mPttButton;
    private PopupWindow mVolumePopup;
    /**
     * Fallback drawable passed to the photo loader, chosen again per target in initScreen: the
     * group image for numbers starting with "#", the contact image otherwise.
     */
    private int mDefaultPhotoId;
    private LinearLayout mCallEndOverlay;
    private LinearLayout mTouchLockOverlay;
    private LinearLayout mCallInitOverlay;
    /**
     * Normalized target address. initScreen finishes the activity when it resolves to null, and it
     * keys the MyInfo registration, early wakeup, alert dial and PTT press.
     */
    private String mNumber;
    /**
     * Re-armed to true by every initScreen, and cleared when the user ends the call via the alert
     * button or endCall. After that, BACK during a non-idle dispatch takes the default path
     * instead of showing the talkback warning dialog.
     */
    private boolean mNeedToShowLaunchDlg = true;
    /**
     * Set only by the alert-button release. onDispatchDisconnect dials the alert to mNumber once
     * while it is set, then clears it, so a later disconnect does not dial again.
     */
    private boolean mWaitForPttCallDisconnect = false;

    private TextView mFloorIndicator;

    private static final int MENU_ITEM_CONVERT_CALL = 2;
    private MenuItem mConvertCallMenuItem;

    private static final int DISPATCH_STATE_CHANGED = 1;
    private static final int DISPATCH_DISCONNECT = 2;

    private static final int UPDATE_VIEW_MSG = 0;

    /**
     * True only while the proximity sensor reports near and a dispatch call is active (see
     * onFaceplant). While set, onTouch swallows touches on every view and PTT-button presses.
     */
    private boolean mFaceplant = false;

    /**
     * Updated by onWindowFocusChanged; onResume collapses the status bar only while this is false.
     */
    private boolean mWindowIsFocused = false;

    /**
     * True while the activity is paused.
     */
    private boolean mOnPaused = true;

    /**
     * Created during construction without an explicit Looper, so it binds to that thread's looper.
     * Events registered in onCreate are delivered there and may touch views; msg.obj must be an
     * AsyncResult, and other codes are ignored.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case DISPATCH_STATE_CHANGED:
                    OLog.v(TAG, "handleMessage, DISPATCH_STATE_CHANGED");
                    onDispatchStateChanged((AsyncResult) msg.obj);
                    break;
                case DISPATCH_DISCONNECT:
                    OLog.v(TAG, "handleMessage, DISPATCH_DISCONNECT");
                    onDispatchDisconnect((AsyncResult) msg.obj);
                    break;
            }
        }
    };

    public static interface CustomViewObserver {
        public void endCall();
    }

    /**
     * Unwraps a state event; the AsyncResult's result must hold a non-null DispatchCall.State or
     * the cast or switch throws.
     */
    private void onDispatchStateChanged(AsyncResult ar) {

        DispatchCall.State state = (DispatchCall.State) ar.result;
        OLog.v(TAG, "onDispatchStateChanged, state = " + state);
        onDispatchStateChanged(state);
    }

    /**
     * Maps a detailed call state onto the UI. Every handled state from CONNECTING onward hides the
     * call-init overlay and sets the floor text. Volume control stays enabled in every handled
     * state except TALKING. DISCONNECTED leaves the UI unchanged, and an unlisted state is only
     * logged.
     */
    private void onDispatchStateChanged(DispatchCall.State state) {
        switch (state) {
            case IDLE:
                /*
                 * Allow volume controls when there's no call active.
                 */
                if (mPttActionFragment != null) {
                    mPttActionFragment.enableVolumeControl(true);
                }
                break;
            case CONNECTING:
                /*
                 * Volume controls stay enabled while connecting.
                 */
                mFloorIndicator.setText(R.string.ptt_status_connecting);
                // Overlay shown by initScreen while dispatch is idle; any live state removes it.
                mCallInitOverlay.setVisibility(View.GONE);
                if (mPttActionFragment != null) {
                    mPttActionFragment.enableVolumeControl(true);
                }
                break;
            case TALKING:
                mFloorIndicator.setText(R.string.ptt_status_talking);
                mCallInitOverlay.setVisibility(View.GONE);
                if (mPttActionFragment != null) {

                    /*
                     * Disable volume controls while talking.
                     */
                    mPttActionFragment.enableVolumeControl(false);
                }
                break;
            case LISTENING:
                mFloorIndicator.setText(R.string.ptt_status_listening);
                mCallInitOverlay.setVisibility(View.GONE);
                if (mPttActionFragment != null) {
                    mPttActionFragment.enableVolumeControl(true);
                }
                break;
            case TALK_INHIBIT:
            case LISTEN_INHIBIT:
                mFloorIndicator.setText(R.string.ptt_push_to_talk_btn);
                mCallInitOverlay.setVisibility(View.GONE);
                if (mPttActionFragment != null) {
                    mPttActionFragment.enableVolumeControl(true);
                }
                break;
            case DISCONNECTED:
                break;
            default:
                OLog.e(TAG, "onDispatchStateChanged, foreground CallState = UNKNOWN");
                break;
        }
    }

    /**
     * Also called directly with null by the alert button and endCall when dispatch is already
     * idle; the argument is not read. finish goes through the override below, so the activity may
     * only move to the back. The in-call status is cleared with null in either case.
     */
    private void onDispatchDisconnect(AsyncResult r) {
        finish();
        /* Clear the in-call status */
        if (mMainServiceBinder != null) {
            mMainServiceBinder.notifyIncallStatus(null);
        }
        if (mWaitForPttCallDisconnect) {
            // Dials the alert queued by the alert-button release. Clearing the flag right after
            // keeps a second disconnect from repeating it.
            PttUtils.dialCallAlert(this, mNumber);
            mWaitForPttCallDisconnect = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OLog.v(TAG, "onCreate");

        setContentView(R.layout.private_call);
        // initScreen may later clear FLAG_SHOW_WHEN_LOCKED or re-add it together with
        // FLAG_TURN_SCREEN_ON, depending on the PTT key setup.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        mName = (TextView) findViewById(R.id.name);
        mAddress = (TextView) findViewById(R.id.address);

        mPttButton = (Button) findViewById(R.id.ptt_button);
        mPttButton.setOnTouchListener(this);
        // The floor indicator is the PTT button itself, so state text such as talking or listening
        // appears as the button label.
        mFloorIndicator = mPttButton;

        mCallEndOverlay = (LinearLayout) findViewById(R.id.call_end_overlay);
        mCallInitOverlay = (LinearLayout) findViewById(R.id.call_init_overlay);
        mTouchLockOverlay = (LinearLayout) findViewById(R.id.touch_lock_overlay);

        mPhotoView = (ImageView) findViewById(R.id.photo);

        // Must follow findViewById for the photo view, since it resizes that view's layout params.
        dynamicAdjustLayout();

        mMainServiceBinder = MainApp.getInstance().getMainServiceBinder();

        ipDispatch = MainApp.getInstance().getIpDispatch();

        if ((mMainServiceBinder == null) || (ipDispatch == null)) {
            // Calls super.finish directly, bypassing the override that might only move the task
            // back; the activity closes with no dispatch registrations made.
            super.finish();
        }
        else {
            // Paired with the unregistration in onDestroy; events arrive as messages on handler
            // with these codes.
            ipDispatch.registerForDispatchStateChanged(handler, DISPATCH_STATE_CHANGED, null);
            ipDispatch.registerForDispatchDisconnect(handler, DISPATCH_DISCONNECT, null);
    
            // Must run after ipDispatch is set, because initScreen reads the dispatch state.
            initScreen(getIntent());
    
            // Runs before mPttActionFragment is looked up, so on this first pass the null checks
            // skip the volume-control step. Only the floor text and overlay are synced.
            onDispatchStateChanged(mMainServiceBinder.getDispatchDetailState());
            mPttActionFragment = (PttActionFragment) getSupportFragmentManager().findFragmentById(
                    R.id.private_call_action_bar);
    
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        OLog.v(TAG, "onNewIntent");

        initScreen(intent);
    }

    /**
     * When the app's home activity task is present, the whole task goes to the back and this
     * activity is not destroyed. Its registrations stay active. Every finish call in this class
     * takes this path except the one in onCreate.
     */
    @Override
    public void finish() {
        if (MainApp.getInstance().isHomeActivityTaskPresent(this)) {
            moveTaskToBack(true);
        } else {
            super.finish();
        }
    }

    /**
     * Returns false on most paths so the button still shows its pressed state. While faceplanted
     * it returns true, consuming touches on other views and PTT ACTION_DOWN. Release and cancel
     * always reach onPttUp, so the floor is released even mid-faceplant.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = true;

        /*
         * check whether faceplant is active and ignore all key events from on-screen buttons
         */
        if ((true == mFaceplant) && (R.id.ptt_button != v.getId())) {
            OLog.i(TAG, "onTouch, ignoring touch event " + event.getAction() + " because of faceplant");
            return handled;
        }
        // check for main ptt button
        if (R.id.ptt_button == v.getId()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    /*
                     * Button down input is ignored if the proximity sensor indicates an object is near to the screen.
                     */
                    if (!mFaceplant) {
                        onPttDown();
                    } else {
                        return handled;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    onPttUp();
                    break;

                default:
                    break;
            }
        } else if (R.id.alert_button == v.getId()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    // With a target, marks the alert pending and suppresses the BACK dialog. A
                    // non-idle dispatch is hung up and the alert is dialed when the disconnect
                    // event arrives; otherwise onDispatchDisconnect dials it at once. With a null
                    // binder only the flags change.
                    if (!TextUtils.isEmpty(mNumber)) {
                        mWaitForPttCallDisconnect = true;
                        mNeedToShowLaunchDlg = false;
                        if (mMainServiceBinder != null) {
                            if ((ipDispatch != null) && (ipDispatch.getDispatchState() != Dispatch.DispatchState.IDLE)) {
                                mMainServiceBinder.hangup();
                            } else {
                                onDispatchDisconnect(null);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // let the view process the event as well
        handled = false;
        return handled;
    }

    /**
     * A PTT key is always consumed. It starts a press only while resumed and only if the binder
     * reports no press in progress, so auto-repeat does not resend it. Other keys are swallowed
     * while talking; otherwise the volume-setting dialog gets the first chance, then default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;

        // Logs only the first press of a held key, not each auto-repeat.
        if (event.getRepeatCount() < 1) {
            OLog.v(TAG, "onKeyDown, keyCode = " + keyCode);
        }
        if (PttUtils.isPttKeycode(keyCode, this)) {
            if (!mOnPaused && !mMainServiceBinder.getIsPttPressed()){
                onPttDown();

                /*
                 * Reflect the hardware press on the on-screen button
                 */
                mPttButton.setPressed(true);
                mPttButton.setClickable(false);
            }
        } else if (!isPttTalking() && !MainApp.showVolumeSettingDialog(this, keyCode, event)) {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = true;

        OLog.v(TAG, "onKeyUp, keyCode = " + keyCode);
        // A PTT key-up with repeat count 0 releases the floor and is consumed; a repeated key-up
        // falls through to super.onKeyUp.
        if (PttUtils.isPttKeycode(keyCode, this)) {
            /*
             * Repeats are passed on to the default handling.
             */
            if (event.getRepeatCount() <= 0) {
                onPttUp();

                /*
                 * Reflect the hardware release on the on-screen button
                 */
                mPttButton.setPressed(false);
                mPttButton.setClickable(true);
                return handled;
            }
        } else if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() <= 0) && (ipDispatch != null)
                && (ipDispatch.getDispatchState() != Dispatch.DispatchState.IDLE) && mNeedToShowLaunchDlg) {
            /*
             * Give up PTT floor if BACK key press is received while a call is active.
             */
            onPttUp();

            // The target rides in the same "address" extra that getAddressFromMimeIntent reads, so
            // an activity started from this intent resolves the same target.
            Intent intent = getLaunchIntent(getApplicationContext()).putExtra("address", mNumber);
            TalkbackWarningDialog dialog = TalkbackWarningDialog.getInstance(getApplicationContext(), intent);
            dialog.show();
            finish();
            return handled;
        }
        handled = super.onKeyUp(keyCode, event);
        return handled;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK allows starting it from a non-activity context such as the
     * application context used for the BACK dialog. The other flags keep it out of recents, skip
     * the user-leave hint and suppress the transition animation.
     */
    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, PrivateCallActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_USER_ACTION
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
    }

    /**
     * Utility function for extracting the POC address field from an Intent - either populated via a mimetyped intent,
     * or via the address/name extras. Will finish() if no address can be found.
     */
    private String getAddressFromMimeIntent(Intent intent) {
        // Order of sources: the data URI's first row (only data3 is projected), then the "address"
        // extra, then a lookup by the "name" extra. An empty result from any of them counts as
        // missing.
        String address = null;

        if (intent == null) {
            // A null intent also returns null via the final return after finish.
            finish();
        }
        else {
            Uri uri = intent.getData();
            // The resolved MIME type is not kept; only the data URI is queried.
            intent.resolveType(this);
    
            if (uri != null) {
                OLog.v(TAG, "getAddressFromMimeIntent, data uri = " + uri.toString());
    
                Cursor c = getContentResolver().query(uri, new String[] {"data3"}, null, null, null);
    
                try {
                    if (c != null && c.getCount() != 0) {
                        c.moveToFirst();
    
                        /*
                         * If the intent is a mimetyped intent, the field with the address will be in data3.
                         */
                        address = c.getString(0);
                        OLog.v(TAG, "getAddressFromMimeIntent, got address from db = " + address);
                    } else {
                        OLog.e(TAG, "getAddressFromMimeIntent, cursor was null or empty");
                    }
                } catch (Exception ex) {
                    OLog.e(TAG, "", ex);
                    address = null;
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
    
            /*
             * Either we got the mimetype intent and are able to extract the address, or the address is provided via an
             * extra. If both fail, finish and return null.
             */
            if (TextUtils.isEmpty(address)) {
                if (intent.hasExtra("address")) {
                    address = intent.getStringExtra("address");
                } else if (intent.hasExtra("name")) {
                    String name = intent.getStringExtra("name");
                    address = ContactUtils.startGetCallerInfoByName(this, name);
                } else {
                    OLog.e(TAG, "getAddressFromMimeIntent, no address extras found");
                    finish();
                    return null;
                }
    
                if (TextUtils.isEmpty(address)) {
                    finish();
                    return null;
                }
            }
        }

        return address;
    }

    @Override
    public void onDestroy() {
        OLog.v(TAG, "onDestroy");

        // Stops dispatch from posting to this instance's handler once the activity is gone.
        if (ipDispatch != null) {
            ipDispatch.unregisterForDispatchStateChanged(handler);
            ipDispatch.unregisterForDispatchDisconnect(handler);
        }

        if (mVolumePopup != null) {
            // Dismisses any volume popup so no window stays attached to the destroyed activity.
            mVolumePopup.dismiss();
        }

        super.onDestroy();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared first so hardware PTT keys are accepted from here until onPause.
        mOnPaused = false;

        OLog.v(TAG, "onResume");

        /*
         * When the activity is resumed, clear any delayed alert dialog message because the user is coming back to
         * this activity.
         */
        if ((ipDispatch != null) && (ipDispatch.getDispatchState() != Dispatch.DispatchState.IDLE)) {
            TalkbackWarningDialog dialog = TalkbackWarningDialog.getInstance(getApplicationContext(), null);
            dialog.dismiss();
        }

        /*
         * When the activity is resumed, make sure all the UI elements are in sync with the current state. This is
         * necessary because the Dispatch Call state could have changed while we were paused.
         */
        onDispatchStateChanged(mMainServiceBinder.getDispatchDetailState());
        /*
         * Start early wakeup of the target while no call is active
         */
        if ((mMainServiceBinder != null) && !mMainServiceBinder.getDispatchDetailState().isAlive()) {
            OLog.v(TAG, "onResume, call not active, starting early wakeup");
            MainApp.getInstance().startEarlyWakeupOfTarget(mNumber);
        }
        MainApp.getInstance().getProximityListener().startProximitySensor(this);

        /*
         * Clearing faceplant state since we are resuming the activity
         */
        mFaceplant = false;

        /*
         * Registering for MyInfo change
         */
        MyInfo.registerListenerForMyInfo(mNumber, this);

        /*
         * Collapse status bar since activity is becoming a foreground one
         */
        if (!mWindowIsFocused) {
            collapseStatusBar();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mOnPaused = true;

        OLog.v(TAG, "onPause");
        /*
         * When the activity pauses for some reason, drop any pending PTT call.
         */
        if (mPttButton.isPressed()) {
            onPttUp();
        }

        MainApp.getInstance().getProximityListener().stopProximitySensor(this);
        // Forces faceplant off so the touch-lock overlay and fullscreen flag do not persist after
        // the sensor stops.
        onFaceplant(false);
        MyInfo.unregisterListenerForMyInfo(mNumber, this);
        MainApp.getInstance().stopEarlyWakeupOfTarget();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mConvertCallMenuItem = menu.add(Menu.NONE, MENU_ITEM_CONVERT_CALL,
                Menu.NONE, R.string.ptt_convert_call);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The convert-call item is hidden every time the menu is prepared.
        mConvertCallMenuItem.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case MENU_ITEM_CONVERT_CALL:
                // Uses the phone number stored by onQueryComplete for contacts with person_id >=
                // 0.
                PttUtils.dialPhoneCall(this, mCallerInfo.phoneNumber);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Without a telephony call, when the dispatch mode is not 1 and the microphone is unavailable,
     * it shows error 12 and finishes. Otherwise the press goes to the binder as event 0 with the
     * target. A false result finishes the activity, and a null binder is only logged.
     */
    @Override
    public void onPttDown() {
        if (mMainServiceBinder != null) {
            OLog.v(TAG, "onPttDown, mNumber=" + mNumber);

            /*
             * Without a telephony call, show an error if the microphone is unavailable.
             */
            if (!mMainServiceBinder.isTelephonyCallActive() && NDMAudioManager.getDispatchMode() != 1
                    && !MDTAudioSystem.getInstance().isMicAvailable()) {
                PttErrorMsg.showErrorMsgFromApp(this, 12);
                finish();
            } else {
                if (!mMainServiceBinder.processPttKeyEvent(0, mNumber)) {
                    finish();
                }
            }
        } else {
            OLog.e(TAG, "onPttDown, ignoring ptt down: mMainServiceBinder = "
                    + mMainServiceBinder + " isFinishing = " + isFinishing());
        }
    }

    /**
     * Sends the release as event 1 with no target; a false result from the binder finishes the
     * activity.
     */
    @Override
    public void onPttUp() {
        OLog.v(TAG, "onPttUp");

        if (mMainServiceBinder != null) {
            if (!mMainServiceBinder.processPttKeyEvent(1, null)) {
                finish();
            }
        } else {
            OLog.e(TAG, "onPttUp, cannot release floor because mMainServiceBinder is null!");
        }
    }

    /**
     * Completion callback for the lookup started in initScreen. A contact name shows as the main
     * line with the number under it. With an empty name, a MyInfo record, loaded synchronously,
     * replaces mCallerInfo with a MyInfo-flagged entry. A non-negative person_id loads the contact
     * photo and the phone number for convert-call.
     */
    @Override
    public void onQueryComplete(int token, Object cookie, CallerInfoAsyncQuery.CallerInfo ci) {
        if (ci != null) {
            OLog.v(TAG, "onQueryComplete, name = " + ci.name + ", person_id = " + ci.person_id
                    + ci.phoneNumber);
            mCallerInfo = ci;

            if (!TextUtils.isEmpty(ci.name)) {
                mName.setText(ci.name);

                mAddress.setText(mNumber);

                mAddress.setVisibility(View.VISIBLE);

            } else {
                /*
                 * If we don't get any contact info then attempt to look up MyInfo.
                 */
                MyInfo myInfo = MyInfo.loadMyInfo(this, mNumber);
                if (myInfo != null) {
                    mCallerInfo = new CallerInfoAsyncQuery.CallerInfo();
                    mCallerInfo.name = myInfo.mName;
                    mCallerInfo.isMyInfo = true;

                    mName.setText(mCallerInfo.name);

                    mAddress.setText(mNumber);

                    mAddress.setVisibility(View.VISIBLE);
                }
            }

            if (ci.person_id >= 0) {
                mPhotoLoader.loadPhoto(mPhotoView, ci.person_id, mDefaultPhotoId);

                /*
                 * Also retrieve the phone number for use with a convert call.
                 */
                mCallerInfo.phoneNumber = ContactUtils.getPhoneNumber(this, ci.person_id);
            }
        }
    }

    /**
     * The lock applies only during an active dispatch call. A near event without one leaves
     * mFaceplant false and the window untouched. A far event always hides the overlay and clears
     * the fullscreen flag, whatever the call state.
     */
    @Override
    public void onFaceplant(boolean state) {
        OLog.i(TAG, "onFaceplant, state = " + state);
        if (PttUtils.isDispatchCallActive()) {
            mFaceplant = state;
        } else {
            mFaceplant = false;
        }

        if (!state) {
            setTouchLock(state);

            /*
             * Clear the FLAG_FULLSCREEN
             */
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (state && PttUtils.isDispatchCallActive()) {
            setTouchLock(state);

            /*
             * Set the FLAG_FULLSCREEN while the touch lock screen is shown
             */
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private void setTouchLock(boolean state) {
        int visible = state ? View.VISIBLE : View.GONE;
        mTouchLockOverlay.setVisibility(visible);
    }

    /**
     * Makes the photo square, with a side equal to display width times the fraction. If the
     * fraction were 0.5 on a 720-pixel display, the photo becomes 360 by 360; the int cast
     * truncates.
     */
    private void dynamicAdjustLayout() {
        final float scale = getResources().getFraction(R.dimen.caller_id_scaling_factor, 1, 1);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int size = (int) (display.getWidth() * scale);
        ViewGroup.LayoutParams lp = mPhotoView.getLayoutParams();
        lp.width = size;
        lp.height = size;
        mPhotoView.setLayoutParams(lp);
    }

    /**
     * Returns null from initScreen until a lookup or MyInfo event fills it.
     */
    public static CallerInfoAsyncQuery.CallerInfo getCallerInfo() {
        return mCallerInfo;
    }

    /**
     * Runs on create and on every new intent. It hides the end overlay, re-arms the BACK dialog
     * and resolves the target, which may finish the activity and yield null. The init overlay
     * shows only while dispatch is idle.
     */
    private void initScreen(Intent intent) {

        OLog.v(TAG, "initScreen, DispatchState = idle? : " + (ipDispatch.getDispatchState() == Dispatch.DispatchState.IDLE));

        mCallEndOverlay.setVisibility(View.GONE);
        mNeedToShowLaunchDlg = true;
        mNumber = getAddressFromMimeIntent(intent);
        if (ipDispatch.getDispatchState() == Dispatch.DispatchState.IDLE) {
            mCallInitOverlay.setVisibility(View.VISIBLE);
        } else {
            mCallInitOverlay.setVisibility(View.GONE);
        }
        if (mNumber != null) {
            /*
             * Amend non-group numbers to the dispatch number format
             */
            if (!mNumber.startsWith("#")) {
                mNumber = DispatchNumberUtils.amendNumberToDispatchNumber(mNumber);
            }
            mName.setText(mNumber);
            // clear the address field
            mAddress.setVisibility(View.INVISIBLE);

            /*
             * Load the default photo again for every new target.
             */
            mDefaultPhotoId = R.drawable.ic_thb_contact_photo;
            if (mNumber != null && mNumber.startsWith("#")) {
                mDefaultPhotoId = R.drawable.ic_thb_ctact_grp_id;
            }
            // Reloads the placeholder for every new target, so no earlier target's photo stays
            // shown.
            if (mPhotoLoader == null) {
                mPhotoLoader = MainApp.getInstance().getPhotoLoader();
            }
            // The loader is fetched once and reused; id -1 means no contact, so the fallback
            // drawable is shown.
            mPhotoLoader.loadPhoto(mPhotoView, -1, mDefaultPhotoId);

            /*
             * Reset the floor indicator.
             */
            mFloorIndicator.setText(R.string.ptt_push_to_talk_btn);

            /*
             * Reset caller info.
             */
            mCallerInfo = null;

            /*
             * Start the caller info lookup.
             */
            ContactUtils.startGetCallerInfo(this, mNumber, this, null);

            boolean onScreenTouchBtnSupport = false;
            // A single manufacturer and model pair counts as having on-screen touch button
            // support.
            if (DeviceProfile.getManufacturer().equalsIgnoreCase("motorola") && DeviceProfile.getModel().equalsIgnoreCase("MB886")) {
                onScreenTouchBtnSupport = true;
            }
            // The on-screen button is made visible only when the preferred PTT key code setting is
            // "-100" and the device is not that pair. Otherwise the keyguard and screen-on flags
            // are re-added.
            if (PttUtils.getPreferredPttKeyCode(this).equals("-100")
                    && !onScreenTouchBtnSupport) {

                /*
                 * Enable on screen PTT button if no hardware button is available
                 */
                mPttButton.setVisibility(View.VISIBLE);

                /*
                 * Clear flag that allows this view to be displayed over the keyguard
                 */
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            } else {

                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

                /*
                 * Turn the screen on
                 */
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            }
        } else {
            OLog.e(TAG, "initScreen, mNumber is null!");
            finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Only records focus, which onResume checks before collapsing the status bar.
        mWindowIsFocused = hasFocus;
    }

    /**
     * Looks up StatusBarManager.collapse by reflection and invokes it on the status bar service. A
     * missing class or method, or a failed call, is logged and the status bar is left as is.
     */
    private void collapseStatusBar() {
        try {
            Object statusBarService = getSystemService("statusbar");
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            Method collapse = statusbarManager.getMethod("collapse");
            collapse.setAccessible(true);
            collapse.invoke(statusBarService);
        } catch (Exception e) {
            OLog.w(TAG, "Cannot collapse status bar", e);
        }
    }

    /**
     * The end overlay appears immediately and the BACK dialog is disarmed. A non-idle dispatch is
     * hung up and the activity finishes when the disconnect event arrives; an idle one finishes
     * now via onDispatchDisconnect. mWaitForPttCallDisconnect is untouched, so an alert dial
     * happens only if already queued.
     */
    public void endCall() {
        mCallEndOverlay.setVisibility(View.VISIBLE);

        if (mMainServiceBinder != null) {
            mNeedToShowLaunchDlg = false;
            /*
             * If we have a FG call then drop it. Otherwise finish the activity.
             */
            if ((ipDispatch != null) && (ipDispatch.getDispatchState() != Dispatch.DispatchState.IDLE)) {
                mMainServiceBinder.hangup();
            } else {
                onDispatchDisconnect(null);
            }
        } else {
            OLog.e(TAG, "onAnimationEnd, cannot hangup because mMainServiceBinder is null!");
        }
    }

    /**
     * Returns the current faceplant state, i.e. if the proximity sensor thinks the object is near.
     *
     * @return True if faceplanted, false otherwise.
     */
    public boolean getFaceplant() {
        return mFaceplant;
    }

    /**
     * A contact name from the lookup takes priority, and an empty MyInfo name leaves the display
     * as is. The new name is posted to mUpdateViewHandler rather than set inline, so the views
     * change on that handler's thread.
     */
    @Override
    public void onMyInfoChange(String address, MyInfo info) {
        OLog.v(TAG, "onMyInfoChange, ptt = " + address + " MyInfo = " + info);

        /*
         * Use MyInfo only if there is no contact name or the current name already came from MyInfo.
         */
        if (info != null && (mCallerInfo == null || TextUtils.isEmpty(mCallerInfo.name) || mCallerInfo.isMyInfo)) {
            OLog.v(TAG, "onMyInfoChange, me.mName = " + info.mName);

            if (TextUtils.isEmpty(info.mName))
                return;

            mCallerInfo = new CallerInfoAsyncQuery.CallerInfo();
            mCallerInfo.name = info.mName;
            mCallerInfo.isMyInfo = true;

            Message.obtain(mUpdateViewHandler, UPDATE_VIEW_MSG, 0, 0, null).sendToTarget();
        }
    }

    /**
     * Redraws the name area from mCallerInfo: with a name, name plus number; without one, the
     * number alone with the address line GONE.
     */
    private Handler mUpdateViewHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case UPDATE_VIEW_MSG:
                    // update cached caller name in UI View
                    if (mCallerInfo != null && !TextUtils.isEmpty(mCallerInfo.name)) {
                        mName.setText(mCallerInfo.name);
                        mAddress.setText(mNumber);
                        mAddress.setVisibility(View.VISIBLE);
                    } else {
                        mName.setText(mNumber);
                        mAddress.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reads the foreground call from the app singleton each time rather than the cached
     * ipDispatch. It returns true only in TALKING, and onKeyDown then swallows non-PTT keys.
     */
    public boolean isPttTalking() {
        DispatchCall callFg = MainApp.getInstance().getIpDispatch().getForegroundDispatchCall();
        return callFg != null && callFg.getState() == DispatchCall.State.TALKING;
    }
}
