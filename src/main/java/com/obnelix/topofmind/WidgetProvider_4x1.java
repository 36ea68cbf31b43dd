/*
 * Sets the inherited widgetClassName to this class's full name on every onReceive and onUpdate
 * before delegating to BaseWidgetProvider, so the shared handling there works with this provider's
 * class name.
 */
package com.obnelix.topofmind;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

public class WidgetProvider_4x1 extends BaseWidgetProvider {
    @Override
    public void onReceive(Context context, Intent intent) {
        widgetClassName = WidgetProvider_4x1.class.getName();
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        widgetClassName = WidgetProvider_4x1.class.getName();
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
