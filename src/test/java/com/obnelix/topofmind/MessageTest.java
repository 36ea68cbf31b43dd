/*
 * Exercises the daily message path from end to end. SetMessageAlarmService schedules an alarm,
 * AlarmBroadcastReceiver starts MessageService, and MessageService reads an id file and a message
 * page over HTTP from a local server, stores the result in the MessagePerference file and restarts
 * the alarm service. The server serves a temporary copy of stubs/message-server, so the test can
 * rewrite the id file between fetches. SettingActivity is then driven to show the stored message.
 */
package com.obnelix.topofmind;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The maker's daily message, fetched from the stand-in server in stubs/message-server served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
    Application app;
    Path root;
    HttpServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // A copy of the server's folder, so the test can post a new message id in it.
        root = Files.createTempDirectory("message-server");
        Path served = Paths.get("stubs/message-server");
        try (Stream<Path> files = Files.walk(served)) {
            for (Path f : (Iterable<Path>) files::iterator)
                if (!Files.isDirectory(f)) Files.copy(f, Files.createDirectories(root.resolve(served.relativize(f).toString()).getParent()).resolve(f.getFileName()));
        }
        // Port 0 lets the system pick a free loopback port, which is read back through
        // getAddress().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1));
            byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
            // Missing files, and empty ones too, answer 404 with length -1, meaning no body.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The service fetches from the URL stored under this key.
        MyApp.putStringPref(app, "MessageServerUrl", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Runs MessageService as the system would, until it stops itself. */
    void fetch() throws Exception {
        ServiceController<MessageService> c = Robolectric.buildService(MessageService.class).create().startCommand(0, 1);
        // Polls for up to 1200 × 25 ms, that is 30 seconds, for the service to call stopSelf.
        for (int i = 0; i < 1200 && !shadowOf(c.get()).isStoppedBySelf(); i++) Thread.sleep(25);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        // Every fetch, whether it failed or not, ends by starting SetMessageAlarmService again.
        assertEquals(SetMessageAlarmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void dailyAlarmFetchesEachNewMessageOnceAndSettingsShowsIt() throws Exception {
        Robolectric.buildService(SetMessageAlarmService.class).create().startCommand(0, 1);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The alarm is due about 24 × 60 minutes ahead, rounded to whole minutes.
        assertEquals(24 * 60, Math.round((alarm.triggerAtTime - System.currentTimeMillis()) / 60000.0));
        // Fires the alarm by hand with the intent it holds.
        new AlarmBroadcastReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        assertEquals(MessageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        SharedPreferences message = app.getSharedPreferences("MessagePerference", Context.MODE_PRIVATE);
        String served = MyApp.getStringPref(app, "MessageServerUrl", null);
        // Binding and then closing a socket yields a port on which nothing listens, so the
        // connection is refused.
        java.net.ServerSocket closed = new java.net.ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        closed.close();
        MyApp.putStringPref(app, "MessageServerUrl", "http://127.0.0.1:" + closed.getLocalPort());
        fetch();   // nothing listens: nothing stored, nothing announced
        assertEquals(0, android.database.DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance(app).getReadableDatabase(), "message_read"));
        assertFalse(message.getBoolean("MessageFlag", false));
        MyApp.putStringPref(app, "MessageServerUrl", served);
        fetch();   // MessageIdFile.txt: "101:What's new"
        // The id, the title and the page text all land in MessagePerference.
        assertEquals("101", message.getString("IdKey", null));
        assertEquals("What's new", message.getString("TitleKey", null));
        assertTrue(message.getString("MessageKey", "").contains("backed up and restored"));

        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(View.VISIBLE, s.findViewById(R.id.messageView).getVisibility());
        // The row is visible because a message is stored. Tapping it starts MyDialogActivity,
        // whose choice comes back as a result code: item 1 gives 11, which opens the message page.
        s.findViewById(R.id.messageView).performClick();
        Intent ask = shadowOf(s).getNextStartedActivity();
        MyDialogActivity choice = Robolectric.buildActivity(MyDialogActivity.class, ask).setup().get();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(11, shadowOf(choice).getResultCode());
        assertTrue(choice.isFinishing());
        shadowOf(s).receiveResult(ask, 11, null);
        DisplayHtmlDialogActivity html = Robolectric.buildActivity(DisplayHtmlDialogActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
        assertEquals("What's new", html.getTitle());
        // The page shows the stored HTML, and opening it clears MessageFlag.
        assertEquals(message.getString("MessageKey", null), shadowOf(html.webView).getLastLoadDataWithBaseURL().data);
        assertFalse(message.getBoolean("MessageFlag", true));
        // Result 10 starts MessageService at once instead.
        shadowOf(s).receiveResult(ask, 10, null);   // check now
        assertEquals(MessageService.class.getName(), shadowOf(s).getNextStartedService().getComponent().getClassName());

        fetch();   // the same id again: nothing new
        assertFalse(message.getBoolean("MessageFlag", true));
        // A bare id line with no title still counts as new: the flag is set and TitleKey is
        // cleared.
        Files.write(root.resolve("mobile/apps/AGNW/messages/MessageIdFile.txt"), "102\n".getBytes());
        fetch();   // an id without a title
        assertTrue(message.getBoolean("MessageFlag", false));
        assertEquals("102", message.getString("IdKey", null));
        assertNull(message.getString("TitleKey", null));
        assertTrue(message.getString("MessageKey", "").contains("quick menu"));
        message.edit().putBoolean("MessageFlag", false).commit();   // read
        Path messages = root.resolve("mobile/apps/AGNW/messages");
        // The id is taken as the name of its page, tips.html, which is fetched next.
        Files.write(messages.resolve("MessageIdFile.txt"), "tips\n".getBytes());
        fetch();   // its page is not up yet: nothing stored, nothing announced
        assertFalse(message.getBoolean("MessageFlag", true));
        Files.write(messages.resolve("tips.html"), "<p>Tips</p>".getBytes());
        fetch();
        // With the page present, the fetch stores its body as the message.
        assertEquals("<p>Tips</p>", message.getString("MessageKey", null));
        message.edit().putBoolean("MessageFlag", false).commit();   // read
        fetch();   // a text id read before: nothing new
        assertFalse(message.getBoolean("MessageFlag", true));
    }
}
