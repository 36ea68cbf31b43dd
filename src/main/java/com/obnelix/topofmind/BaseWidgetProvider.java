/*
 * Acts as the home-screen widget provider, passing system update and option-change events to
 * UpdateWidgetService through MyApp.startServiceCompat. Those service starts carry either all
 * widget ids at once or, through startWidgetUpdate, one id with the triggering action. After the
 * superclass dispatches the standard widget actions, any broadcast that still carries a nonzero
 * single widget id is handled as a per-widget request. On deletion, each widget's alarm is
 * cancelled, its stored configuration removed and its id released through an AppWidgetHost.
 */
package com.obnelix.topofmind;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.HashMap;

public class BaseWidgetProvider extends AppWidgetProvider {
    /**
     * Static, so every provider instance shares it; putWidgetUri replaces any Uri already stored
     * for the same widget id.
     */
    private static HashMap<Integer, Uri> widgetUris = new HashMap<Integer, Uri>();
    /**
     * Combined with the package name in onDeleted to look up this provider's widget ids; holds
     * "NONE" until some code assigns it.
     */
    public static String widgetClassName = "NONE";

    public static void putWidgetUri(int appWidgetId, Uri uri) {
        widgetUris.put(appWidgetId, uri);
    }

    /**
     * Starts UpdateWidgetService for one widget, sending its id as an extra and the caller's
     * action as the intent action.
     */
    public void startWidgetUpdate(Context context, int appWidgetId, String action) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.widgetlayout_transparent);
        Intent updateIntent = new Intent(context.getApplicationContext(),
                UpdateWidgetService.class);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        updateIntent.setAction(action);
        // Using the widget id as request code keeps each widget's PendingIntent distinct, and
        // FLAG_UPDATE_CURRENT overwrites the extras of an existing one with that code.
        PendingIntent penIntent = PendingIntent.getService(context.getApplicationContext(), appWidgetId,
                updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.TextWidgetView, penIntent);
        MyApp.startServiceCompat(context, updateIntent);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context,
                                          AppWidgetManager appWidgetManager, int appWidgetId,
                                          Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // Re-renders only the changed widget, for example after a resize, by reusing the normal
        // update path with a one-element id array.
        onUpdate(context, appWidgetManager, new int[]{appWidgetId});
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        for (int widgetId : appWidgetIds) {

            // Delete associated Alarm

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // The alarm SetAlarmService armed: same receiver, action and data "/<id>".
            Intent intent = new Intent(context, BroadcastReceiver.class).setAction("UPDATE_WIDGET")
                    .setData(new Uri.Builder().appendPath("" + widgetId).build());
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

            // cancel matches on request code and Intent equality, which compares the component,
            // action and data but ignores extras. So the widget id must be the request code.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, widgetId, intent,
                    0);

            alarmManager.cancel(pendingIntent);

            // Removes the widget's saved settings after its alarm has been cancelled.
            helper.deleteWidgetConfig(
                    widgetId);
            AppWidgetHost appWidgetHost = new AppWidgetHost(context, 1);
            ComponentName componentName = new ComponentName(context.getPackageName(), widgetClassName);
            AppWidgetManager appWidgetManager1 = AppWidgetManager.getInstance(context);
            int[] appWidgetIdsBefore = appWidgetManager1.getAppWidgetIds(componentName);
            ArrayList<Integer> updatedAppWidgetIds = new ArrayList<Integer>();
            for (int appWidgetId : appWidgetIdsBefore) {
                updatedAppWidgetIds.add(appWidgetId);
            }
            // Releases the deleted widget id through an AppWidgetHost created with host id 1.
            appWidgetHost.deleteAppWidgetId(widgetId);
            int[] appWidgetIdsAfter = appWidgetManager1.getAppWidgetIds(componentName);
            ArrayList<Integer> updatedDeletedAppWidgetIds = new ArrayList<Integer>();
            for (int appWidgetId : appWidgetIdsAfter) {
                updatedDeletedAppWidgetIds.add(appWidgetId);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        super.onReceive(context, intent);
        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        // Needs both extras and a single nonzero EXTRA_APPWIDGET_ID; 0 is the default when the
        // extra is absent and is treated as no widget, so nothing is forwarded.
        if (extras != null) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            if (appWidgetId != 0) startWidgetUpdate(context, appWidgetId, action);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // All ids go to the service in one intent under EXTRA_APPWIDGET_IDS, unlike
        // startWidgetUpdate, which sends one id per start.
        Intent intent = new Intent(context, UpdateWidgetService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        MyApp.startServiceCompat(context, intent);
    }
}
