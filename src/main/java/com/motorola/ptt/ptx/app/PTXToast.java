/*
 * Base activity for PTX popups that tracks one current instance in a static field shared by all
 * subclasses. When another popup resumes, the one before it is told through notifyDismiss and
 * finished. showPopup adds an inflated layout at the bottom of the window, with top padding set by
 * orientation. setTimeout sets up a timed dismissal on a handler created in onCreate, so both must
 * be called after onCreate.
 */
package com.motorola.ptt.ptx.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

public abstract class PTXToast extends Activity {
    private static final boolean LOCAL_LOGD = false;

    private static final String TAG = "PTXToast";

    private static final int MESSAGE_TIMEOUT = 2;

    protected static final int BUTTON_VIEW = 0;
    protected static final int BUTTON_LATER = 1;

    /**
     * Set in onResume, and cleared in onDestroy only if it still points at the activity being
     * destroyed.
     */
    private static PTXToast mCurrentToast = null;

    protected LinearLayout mPopupLayout = null;

    private int mResID = 0;

    private myHandler mHandler = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new myHandler();
    }

    protected void showPopup(int resID) {

        mResID = resID;

        LayoutInflater inflater = LayoutInflater.from(this);

        mPopupLayout = (LinearLayout) inflater.inflate(resID, null);

        mPopupLayout.setOnKeyListener(new myOnKeyListner());

        // Showing a popup cancels any pending timeout, so setTimeout has to be called again
        // afterwards for an automatic dismissal.
        mHandler.removeMessages(MESSAGE_TIMEOUT);

        WindowManager.LayoutParams mParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                PixelFormat.OPAQUE);

        mParams.gravity = Gravity.BOTTOM;
        // This replaces the OPAQUE format passed to the constructor.
        mParams.format = PixelFormat.TRANSPARENT;

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        int ori = display.getOrientation();

        // Rotations of 90 and 270 get a top padding of 200 pixels, and any other value gets 280.
        switch (ori) {
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                mPopupLayout.setPadding(0, 200, 0, 0);
                break;
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
            default:
                mPopupLayout.setPadding(0, 280, 0, 0);
                break;
        }

        mParams.dimAmount = 0.0f;

        addContentView(mPopupLayout, mParams);
    }

    /**
     * Removes pending handler messages with this code; passing 2, the timeout code, cancels the
     * automatic dismissal.
     */
    public void setMHandler(int what) {
        mHandler.removeMessages(what);
    }

    public static PTXToast getCurrentToast() {
        return mCurrentToast;
    }

    /**
     * The static field is cleared only later, in the finishing popup's onDestroy.
     */
    public static void dismissRspInd() {
        if (mCurrentToast != null) {
            mCurrentToast.notifyDismiss();
            mCurrentToast.finish();
        }
    }

    protected void setTimeout(long timeout) {

        // Only one timeout is pending at a time, so a new call restarts the countdown. For
        // example, setTimeout(3000) and then setTimeout(3000) again 1000 ms later dismisses the
        // popup 4000 ms after the first call.
        mHandler.removeMessages(MESSAGE_TIMEOUT);

        Message msg = Message.obtain(mHandler, MESSAGE_TIMEOUT, null);
        mHandler.sendMessageDelayed(msg, timeout);
    }

    protected void removePopup() {
        // The pending timeout is always cleared, but the activity finishes only if a popup was
        // shown.
        mHandler.removeMessages(MESSAGE_TIMEOUT);

        if (mPopupLayout != null) {
            finish();
        }
    }

    public class myOnKeyListner implements View.OnKeyListener {

        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean res = false;

            // Back finishes the activity without calling notifyDismiss.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                finish();
                res = true;
            }

            return res;
        }
    }

    abstract void notifyDismiss();

    private final class myHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case MESSAGE_TIMEOUT:

                    // On timeout, the subclass is notified through notifyDismiss before the
                    // activity finishes.
                    removePopup();
                    notifyDismiss();
                    finish();
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A different popup still tracked as current is notified and finished, so only the newest
        // one stays.
        if (mCurrentToast != null && mCurrentToast != this) {
            mCurrentToast.notifyDismiss();
            mCurrentToast.finish();
        }

        mCurrentToast = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mCurrentToast == this) {
            mCurrentToast = null;
        }

        // Clears any pending timeout so the handler does not fire for an activity that has been
        // destroyed.
        removePopup();
    }
}
