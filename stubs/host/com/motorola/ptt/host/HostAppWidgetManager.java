package com.motorola.ptt.host;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Stand-in for the home screen's widget service where Robolectric leaves it undone: views given
 * for a provider (AppWidgetManager.updateAppWidget(ComponentName, RemoteViews)) go to every placed
 * widget of that provider. Tests of a widget name it in @Config(shadows = ...).
 */
@Implements(AppWidgetManager.class)
public class HostAppWidgetManager extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
