/*
 * Checks a message server for a new in-app message each time the service is started. On Android O
 * and later it first moves to the foreground, then fetchMessage runs on a new thread. fetchMessage
 * reads an id file and compares the id with the one stored in the message_read table. If the id
 * differs, it downloads the matching HTML page and records it in the database and in the
 * MessagePerference preferences. It then starts SetMessageAlarmService to schedule the next check
 * and stops itself.
 */
package com.obnelix.topofmind;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.IBinder;

public class MessageService extends Service {
	MyApp app;
	DatabaseHelper dbHelper;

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
		dbHelper = new DatabaseHelper(this);
		app = new MyApp(this);
		// Network and database work runs off the main thread; the service stops itself when done.
		new Thread(this::fetchMessage).start();
	}

	void fetchMessage() {
		// The server's base URL is a setting, so a run can point it at another host.
		String baseUrl = MyApp.getStringPref(this, "MessageServerUrl", "https://www.maker.example");
		String messageFile = baseUrl + "/mobile/apps/AGNW/messages/MessageIdFile.txt";
		String messageFileStr = app.fetchUrlText(messageFile);
		// The id file holds either id or id:title. For 42:Hello the id is 42 and the title Hello,
		// while 42 alone or a:b:c leaves the title null.
		String[] tokens = messageFileStr.split(":");
		String messageId = tokens[0];
		String title = null;
		if (tokens.length == 2) {
			title = tokens[1];
		}

		// Stays empty when the table has no row, so any fetched id counts as new; only the first
		// row is read.
		String lastReadId = "";
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query("message_read", null, null, null, null, null, null);
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			lastReadId = cursor.getString(cursor.getColumnIndex("last_read_id"));
		}
		cursor.close();

		// A failed read of the id file is skipped here too, and an id equal to the last one read
		// means that message was already handled.
		if (!messageId.equals(lastReadId) && !messageFileStr.equals("EMPTY")) {
			messageFile = baseUrl + "/mobile/apps/AGNW/messages/" + messageId + ".html";
			messageFileStr = app.fetchUrlText(messageFile);

			// A page that cannot be read is neither stored nor announced, so the next run fetches it again.
			if (!messageFileStr.equals("EMPTY")) {
				// Keep only the id of the last message read
				ContentValues values = new ContentValues();
				values.put("last_read_id", messageId);
				SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();
				writableDatabase.delete("message_read", null, null);
				writableDatabase.insert("message_read", null, values);

				// The id, title and HTML body are stored with MessageFlag set to true; apply
				// writes them in the background.
				SharedPreferences preferences = getSharedPreferences("MessagePerference", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("IdKey", messageId);
				editor.putBoolean("MessageFlag", true);
				editor.putString("TitleKey", title);
				editor.putString("MessageKey", messageFileStr);
				editor.apply();
			}
		}
		dbHelper.close();

		// Started whether or not a message was found, so the next check is always scheduled.
		Intent intentMessageAlarm = new Intent(this, SetMessageAlarmService.class);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(intentMessageAlarm);
		}
		else {
			startService(intentMessageAlarm);
		}
		stopSelf();
	}
}
