/*
 * Receives the UPDATE_WIDGET alarm broadcasts armed per widget and hands the widget id and action
 * to MyApp.updateWidget.
 */
package com.obnelix.topofmind;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

public class BroadcastReceiver extends android.content.BroadcastReceiver {
    private static final String logTag = BroadcastReceiver.class.getSimpleName();

    /**
     * Passes the received action on to the widget named in the intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        MyApp.logDebug(context, logTag, "In the broadcast receiver");
        // A missing id arrives as 0 and is still passed on unchanged.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        MyApp.updateWidget(context, appWidgetId, intent.getAction());
    }
}
