package com.motorola.ptt.host;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the platform's tab activity where Robolectric's shadow hands out a TabHost of its own,
 * outside the window: here the activity's real code runs, so getTabHost is the TabHost of its content.
 */
@Implements(TabActivity.class)
public class HostTabActivity extends ShadowActivity {
}
