/*
 * Image view that keeps a checked flag and shows it through the state_checked drawable state, so a
 * state list drawable can draw the checked and unchecked looks.
 */
package com.motorola.ptt.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

/**
 * An ImageView with a checked state, drawn through the state_checked drawable state (the quick
 * contact tab icons).
 */
public class CheckableImageView extends ImageView implements Checkable {
    private static final int[] CHECKED_STATE_SET = {
        android.R.attr.state_checked
    };

    private boolean mChecked;

    public CheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChecked(boolean checked) {
        if (mChecked != checked) {
            mChecked = checked;
            // Only a real change rebuilds the drawable state.
            refreshDrawableState();
        }
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so mergeDrawableStates has room to add state_checked.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) {
            mergeDrawableStates(state, CHECKED_STATE_SET);
        }
        return state;
    }
}
