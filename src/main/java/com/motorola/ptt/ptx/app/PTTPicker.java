package com.motorola.ptt.ptx.app;

import android.app.ProgressDialog;
import android.widget.ListView;

import com.motorola.ptt.R;

/**
 * One tab of the TargetSelector: a list of PTT numbers filled by a query. While the query runs,
 * a wait dialog is shown over the tab's list.
 */
public abstract class PTTPicker {

    private final TargetSelector mSelector;

    private ProgressDialog mWait;

    private boolean mLoading = false;

    public PTTPicker(TargetSelector parent) {
        mSelector = parent;
    }

    public abstract void startQuery();

    public abstract void stopQuery();

    public abstract ListView getListView();

    /** Called when the tab is selected: the wait dialog while loading, otherwise the list. */
    public void showList() {
        if (mLoading) {
            showWait();
        } else {
            hideWait();
            getListView().requestFocus();
        }
    }

    /** The query started. */
    protected void loading() {
        mLoading = true;
        if (mSelector.getTabHost().getCurrentView() == getListView()) {
            showWait();
        }
    }

    /** The query ended (show) or was dropped. */
    protected void dismissWait(boolean show) {
        mLoading = false;
        hideWait();
        if (show && mSelector.getTabHost().getCurrentView() == getListView()) {
            showList();
        }
    }

    private void showWait() {
        if (mWait == null && !mSelector.isFinishing()) {
            mWait = ProgressDialog.show(mSelector, null,
                    mSelector.getString(R.string.ptx_picker_loading), true, true);
        }
    }

    private void hideWait() {
        if (mWait != null) {
            mWait.dismiss();
            mWait = null;
        }
    }
}
