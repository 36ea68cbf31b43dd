/*
 * Handles work queued at boot under job id 1. It starts SetMessageAlarmService to reschedule the
 * message check, then asks UpdateWidgetService to redraw each widget id stored in the database.
 */
package com.obnelix.topofmind;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.JobIntentService;

import java.util.List;

public class OnBootService extends JobIntentService {

    public static void enqueue(Context context, Intent intent) {
        enqueueWork(context, OnBootService.class, 1, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Intent intentAlarm = new Intent(this, SetMessageAlarmService.class);
        MyApp.startServiceCompat(this, intentAlarm);

        DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
        List<Integer> widgetIds = dbHelper.getWidgetIds();
        Intent intentWidget = new Intent(this, UpdateWidgetService.class);
        // One Intent is reused; each pass overwrites its widget id before the service is started,
        // using the foreground form from Android O on.
        for (int tmpWidgetId : widgetIds){
            intentWidget.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, tmpWidgetId);
            intentWidget.setAction("BUTTON_UPDATE");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intentWidget);
            }
            else {
                startService(intentWidget);
            }
        }
    }
}
