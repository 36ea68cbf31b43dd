package com.obnelix.topofmind;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

public class WidgetProvider_res extends BaseWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Assigned after super returns, so the inherited handling of this call sees the field's
        // previous value.
        widgetClassName = WidgetProvider_res.class.getName();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Assigned after super returns, so the inherited update of this call sees the field's
        // previous value.
        widgetClassName = WidgetProvider_res.class.getName();
    }
}
