package com.motorola.ptt.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Stand-in for the platform's TabHost where Robolectric's shadow only records the tabs: here the real
 * widget and its tab specs run, with the indicators in the TabWidget and the current tab's content shown.
 */
@Implements(TabHost.class)
public class HostTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
