/*
 * Schedules the next timed update for one widget. It reads the widget id and an interval in
 * minutes from the start intent. It then builds a broadcast with action UPDATE_WIDGET, whose data
 * URI and request code are both derived from the widget id, and replaces any alarm already set for
 * that widget. On Android O and later it runs in the foreground, and it stops itself at the end of
 * every start.
 */
package com.obnelix.topofmind;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.Random;

public class SetAlarmService extends Service {
	private final String tag = SetAlarmService.class.getSimpleName();

	final Random random = new Random();
	/**
	 * Bounds for a random interval: nextInt(1200) + 240 gives 240 to 1439 minutes, from four hours
	 * to just under a day.
	 */
	int minIntervalMinutes = 240;
	int maxIntervalMinutes = 1440;

	/**
	 * Refreshed with the application context on each start.
	 */
	static Context appContext;
	int widgetId;
	int intervalMinutes;
	String intervalText;
	boolean alarmEnabled;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopSelf();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null) {
				notificationManager.createNotificationChannel(MyApp.createNotificationChannel(this, "BackgroundChannel_1"));
			}
			Notification notification = MyApp.createBackgroundNotification(this, "BackgroundChannel_1");
			startForeground(1, notification);
		}

		appContext = getApplicationContext();
        MyApp.logDebug(this, tag, "Starting setAlarm");

		PreferenceManager.getDefaultSharedPreferences(this);
		alarmEnabled = true;

		Bundle extras = intent.getExtras();
		if (extras == null) {
			stopSelf();
		}
		else {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
			intervalText = extras.getString("STRING_KEY");
		}

		AlarmManager alarmManager = (AlarmManager) getSystemService(Service.ALARM_SERVICE);
		Intent intentToFire = new Intent(appContext, BroadcastReceiver.class);
		intentToFire.setAction("UPDATE_WIDGET");
		intentToFire.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

		if (alarmEnabled) {
			try {
				// An empty, null or non-numeric value throws and becomes 0, which is later
				// replaced by a random interval.
				intervalMinutes = Integer.parseInt(intervalText);
			}
			catch (NumberFormatException e) {
				intervalMinutes = 0;
				e.printStackTrace();
			}

			Uri.Builder builder = new Uri.Builder();
			// A path of the widget id, such as /7, together with the request code, keeps each
			// widget's intent distinct, so one widget's alarm does not replace another's.
			builder.appendPath("" + widgetId);
			Uri widgetUri = builder.build();
			intentToFire.setData(widgetUri);
			BaseWidgetProvider.putWidgetUri(widgetId, widgetUri);
			intentToFire.putExtra("STRING_KEY", intervalText);

			// FLAG_UPDATE_CURRENT gives an existing matching PendingIntent this call's extras.
			PendingIntent broadcast = PendingIntent.getBroadcast(this, widgetId, intentToFire, PendingIntent.FLAG_UPDATE_CURRENT);

			// An explicit 0 is also treated as no interval.
			if (intervalMinutes == 0) {
				// No interval given: pick a random one
				intervalMinutes = random.nextInt(maxIntervalMinutes - minIntervalMinutes) + minIntervalMinutes;
			}
			Calendar now = Calendar.getInstance();
			now.setTimeInMillis(System.currentTimeMillis());
			// For STRING_KEY 30 the alarm is due 30 minutes from now.
			now.add(Calendar.MINUTE, intervalMinutes);
            MyApp.logDebug(this, tag, "UpdateTime is " + intervalMinutes + " Alarm set for [" + now.getTime() + "]");
			// Cancelling first drops any pending alarm for this widget before the new time is set.
			alarmManager.cancel(broadcast);
			if (Build.VERSION.SDK_INT >= 23) {
				// This alarm is exact and may fire in Doze idle mode. On API 19 and later the
				// alarm fires once, so this service must run again to schedule the next one.
				alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, now.getTimeInMillis(), broadcast);
			}
			else if (Build.VERSION.SDK_INT >= 19) {
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, now.getTimeInMillis(), broadcast);

			}
			else {
				// Only before API 19 does the alarm repeat, every interval in milliseconds, such
				// as 14,400,000 for 240 minutes.
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, now.getTimeInMillis(), intervalMinutes * 60 * 1000, broadcast);
			}
		}
		else {
			PendingIntent broadcast = PendingIntent.getBroadcast(this, widgetId, intentToFire, 0);
			MyApp.logDebug(this, tag, "... cancelling alarm");
			alarmManager.cancel(broadcast);
		}
		stopSelf();
	}
}
