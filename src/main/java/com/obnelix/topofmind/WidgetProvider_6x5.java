/*
 * Widget provider that stores its own class name in the inherited widgetClassName before passing
 * each broadcast and update to BaseWidgetProvider, so the shared handling runs under this
 * provider's name.
 */
package com.obnelix.topofmind;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

public class WidgetProvider_6x5 extends BaseWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent)
    {
        widgetClassName = WidgetProvider_6x5.class.getName();
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        widgetClassName = WidgetProvider_6x5.class.getName();
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
