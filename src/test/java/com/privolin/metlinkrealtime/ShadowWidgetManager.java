package com.privolin.metlinkrealtime;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * Robolectric 4.18.1 drops AppWidgetManager.updateAppWidget(ComponentName, RemoteViews), the call
 * the widget makes; this applies it to each widget of that provider, as a launcher does. A partial
 * update, which it leaves undone, is merged into the widget's kept views, as the widget service does.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetManager extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        // Sends the full views to every widget of this provider through the id-based overload.
        updateAppWidget(getAppWidgetIds(provider), views);
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        // Reads Robolectric's private fields widgetInfos and lastRemoteViews by name, so renaming
        // either field breaks this.
        Map<Integer, Object> widgets = ReflectionHelpers.getField(this, "widgetInfos");
        for (int appWidgetId : appWidgetIds) {
            RemoteViews kept = ReflectionHelpers.getField(widgets.get(appWidgetId), "lastRemoteViews");
            // A widget never drawn has no kept views, so the partial views are drawn on their own.
            if (kept != null) {
                kept.mergeRemoteViews(views);
            }
            updateAppWidget(appWidgetId, kept != null ? kept : views);
        }
    }
}
