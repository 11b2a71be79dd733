/*
 * Hosts two tabs, contacts and recent calls, each backed by a PTTPicker whose list view becomes
 * the tab content. Tab ids are the localized tab titles, so createTabContent and onTabChanged
 * match against those same strings. Both pickers start querying in onCreate and stop in onDestroy.
 */
package com.motorola.ptt.ptx.app;

import android.app.TabActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.ActionBarSherlock;
import com.motorola.ptt.R;

/**
 * Selects the target for a push to send action
 */
public class TargetSelector extends TabActivity implements
        TabHost.TabContentFactory, TabHost.OnTabChangeListener {

    public int resid;
    private PTTPicker mRctPicker = null;
    private PTTPicker mContactPicker = null;
    private String mRctCallTabTitle = null;
    private String mContactTabTitle = null;
    public static final String EXTRA_DISPATCH_NUMBER = "dispatchNumber";

    private static final boolean ENABLE_ACTION_ICON_OVERLAYS = true;
    /**
     * The layout is set through this wrapper instead of directly on the activity.
     */
    ActionBarSherlock mSherlock = ActionBarSherlock.wrap(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSherlock.setContentView(R.layout.ptx_targetselector_tablayout);

        // Adding the first tab makes it current, which calls createTabContent and reads a picker's
        // list view, so the pickers must exist before the tabs are added.
        mRctPicker = new PTXRctCallPicker(this);
        mContactPicker = new PTXContactPicker(this);

        mContactTabTitle = getResources().getString(R.string.ptx_targetselector_tab_contact_title);
        mRctCallTabTitle = getResources().getString(R.string.ptx_targetselector_tab_rctcall_title);

        TabHost tabHost = getTabHost();
        // The contacts tab is added first, so it is the one shown initially.
        tabHost.addTab(tabHost.newTabSpec(mContactTabTitle).setIndicator(mContactTabTitle)
                .setContent(this));
        tabHost
                .addTab(tabHost.newTabSpec(mRctCallTabTitle).setIndicator(mRctCallTabTitle)
                        .setContent(this));

        // Registered after the tabs are added, so the initial selection of the contacts tab does
        // not reach onTabChanged.
        tabHost.setOnTabChangedListener(this);

        TextView tv = (TextView) findViewById(R.id.center_text);
        tv.setText(R.string.select_ptt_contact);
        mContactPicker.startQuery();
        mRctPicker.startQuery();
    }

    public void onTabChanged(String tabId) {

        // Comparison ignores case; if both titles were equal, the contacts picker would always
        // win.
        if (tabId.equalsIgnoreCase(mContactTabTitle)) {
            mContactPicker.showList();
        } else if (tabId.equalsIgnoreCase(mRctCallTabTitle)) {
            mRctPicker.showList();
        }
    }

    public View createTabContent(String tag) {
        View ret = null;

        // A tag matching neither title returns null.
        if (tag.equalsIgnoreCase(mContactTabTitle)) {
            ret = mContactPicker.getListView();
        } else if (tag.equalsIgnoreCase(mRctCallTabTitle)) {
            ret = mRctPicker.getListView();
        }

        return ret;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Both pickers are stopped after the superclass has finished its own teardown.
        mRctPicker.stopQuery();
        mContactPicker.stopQuery();
    }
}
