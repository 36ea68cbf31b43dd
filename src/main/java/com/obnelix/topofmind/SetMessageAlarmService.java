/*
 * Schedules the next broadcast to AlarmBroadcastReceiver one day ahead, replacing any earlier one,
 * then stops itself. MessageService starts it after each message check. On Android O and later it
 * moves to the foreground first.
 */
package com.obnelix.topofmind;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import java.util.Calendar;

public class SetMessageAlarmService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(android.content.Intent intent, int startId) {
        super.onStart(intent, startId);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(MyApp.createNotificationChannel(this, "BackgroundChannel_1"));
            }
            Notification notification = MyApp.createBackgroundNotification(this, "BackgroundChannel_1");
            startForeground(1, notification);
        }

        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        Intent myIntent = new Intent(this, AlarmBroadcastReceiver.class);
        // Request code 0 and no extras keep this PendingIntent identical across runs, so the
        // cancel below finds the earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, myIntent, 0);

        // 1440 minutes is 24 hours.
        int alarmIntervalMinutes = 1440;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.MINUTE, alarmIntervalMinutes);
        alarmManager.cancel(pendingIntent);
        // A one-shot wakeup alarm; from API 19 on, set() is inexact, so it may fire somewhat
        // later.
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
        stopSelf();
    }
}
