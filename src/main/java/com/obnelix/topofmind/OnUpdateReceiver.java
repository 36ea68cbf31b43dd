/*
 * For each widget stored in the database, advances its note and background and asks
 * UpdateWidgetService to redraw it. It also restarts the widget's cycle alarm through
 * SetAlarmService, using that widget's own frequency. It then sets PostRunUpgradeFlagKey in the
 * VersionPerference preferences.
 */
package com.obnelix.topofmind;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.LinkedHashMap;

public class OnUpdateReceiver extends android.content.BroadcastReceiver {

    DatabaseHelper db;

    @Override
    public void onReceive(Context context, Intent intent) {
        db = DatabaseHelper.getInstance(context);
        LinkedHashMap<Integer, MyApp.WidgetConfig> widgetConfigMap = db.getWidgetConfigMap();

        // Reset the note id for each widget and process the change
        Object keyArray[] = widgetConfigMap.keySet().toArray();
        // Both intents are built once and reused; each pass overwrites the action and widget id
        // before starting a service.
        Intent serviceIntent = new Intent(context, UpdateWidgetService.class);
        Intent alarmIntent = new Intent(context, SetAlarmService.class);
        // The key array follows the map's insertion order, so index i picks the same entry that
        // the loop counter reaches.
        for (int i=0; i<(widgetConfigMap.size()); i++) {
            MyApp.WidgetConfig widgetConfig = widgetConfigMap.get(keyArray[i]);
            widgetConfig.cycleNoteId();
            widgetConfig.cycleBackgroundId();
            serviceIntent.setAction("BUTTON_UPDATE");
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetConfig.widgetId);
            MyApp.startServiceCompat(context, serviceIntent);

            // Reset the alarms.
            alarmIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetConfig.widgetId);
            // The cycle frequency goes in as "STRING_KEY", which SetAlarmService parses as minutes.
            // A non-numeric value gives a random interval.
            alarmIntent.putExtra("STRING_KEY", widgetConfig.cycleFrequency);
            // From Android O on, the service must be started in the foreground form, and
            // SetAlarmService calls startForeground when it starts.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(alarmIntent);
            }
            else {
                context.startService(alarmIntent);
            }
        }

        SharedPreferences versionPreferences = context.getSharedPreferences("VersionPerference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = versionPreferences.edit();
        editor.putBoolean("PostRunUpgradeFlagKey", true);
        editor.apply();
	}
}
