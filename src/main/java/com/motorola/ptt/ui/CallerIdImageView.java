/*
 * Shows the caller image and turns a horizontal fling on it into ending the call. A fling starts a
 * slide-out animation in the matching direction. When that animation ends, the observer's endCall
 * runs. Every touch event goes through a GestureDetector and is consumed. setObserver must be
 * called before a swipe's animation finishes.
 */
package com.motorola.ptt.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.motorola.ptt.PrivateCallActivity;
import com.motorola.ptt.R;
import com.motorola.ptt.frameworks.logger.OLog;

public class CallerIdImageView extends ImageView {
    private static final String TAG = "CallerIdImageView";

    private GestureDetector mGestureDetector;
    /**
     * Fling thresholds: coordinates are in pixels and velocity is in pixels per second, as
     * GestureDetector reports them.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    private Context mContext;
    private PrivateCallActivity.CustomViewObserver mObserver;

    private Animation mSlideLeftOut;
    private Animation mSlideRightOut;

    public CallerIdImageView(Context context)
    {
        super(context);
        init(context);
    }
    
    public CallerIdImageView(Context context, AttributeSet attr)
    {
        super(context, attr);
        init(context);
    }
    
    public CallerIdImageView(Context context, AttributeSet attr, int defStyle)
    {
        super(context, attr, defStyle);
        init(context);
    }
    
    private void init(Context context)
    {
        mContext = context;

        mGestureDetector = new GestureDetector(new MyGestureDetector());
        
        mSlideLeftOut = AnimationUtils.loadAnimation(mContext, R.anim.slide_left_out);
        mSlideRightOut = AnimationUtils.loadAnimation(mContext, R.anim.slide_right_out);
    }

    /**
     * The observer is told to end the call once a slide-out animation finishes.
     */
    public void setObserver(PrivateCallActivity.CustomViewObserver observer)
    {
        mObserver = observer;
    }
    
    /**
     * Only the end of the animation matters; the start and repeat callbacks do nothing.
     */
    private class MyAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationEnd(Animation animation) {
            mObserver.endCall();
        }
        @Override
        public void onAnimationRepeat(Animation animation) {
            /* Nothing */
        }
        @Override
        public void onAnimationStart(Animation animation) {
            /* Nothing */
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        OLog.v(TAG, "onTouchEvent");
        
        if (mGestureDetector.onTouchEvent(event)) {
            // If the gestureDetector handles the event, a swipe has been executed
            // and no more needs to be done.
        }
        // Always returns true so the view keeps receiving the down, move and up events that
        // GestureDetector needs to recognise a fling.
        return true;
    }
    
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            boolean result = false;
            try
            {
                // A fling that drifts more than 250 px vertically is rejected as not horizontal.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                {
                    return false;
                }

                // right to left swipe
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
                {
                    OLog.v(TAG, "onFling, right swipe");
                    
                    startAnimation(mSlideLeftOut);
                    // Each swipe attaches a fresh listener, replacing any earlier one on this
                    // shared animation.
                    mSlideLeftOut.setAnimationListener(new MyAnimationListener());
                    
                    result = true;
                }
                // left to right swipe
                else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
                {
                    OLog.v(TAG, "onFling, left swipe");

                    startAnimation(mSlideRightOut);
                    mSlideRightOut.setAnimationListener(new MyAnimationListener());
                    
                    result = true;
                }

            } catch (Exception e)
            {
            }
            // Any exception raised during the checks leaves result false, so the fling counts as
            // unhandled.
            return result;
        }
    }
}
