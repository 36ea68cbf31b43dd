package com.obnelix.topofmind;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

public class WidgetProvider_res extends BaseWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Assigned before super, so the inherited handling of this call sees this provider's name.
        widgetClassName = WidgetProvider_res.class.getName();
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Assigned before super, so the inherited update of this call sees this provider's name.
        widgetClassName = WidgetProvider_res.class.getName();
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
