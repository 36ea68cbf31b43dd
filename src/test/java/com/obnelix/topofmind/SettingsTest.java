/*
 * Exercises SettingActivity and the screens it opens (the debug log viewer, the HTML page dialog
 * and the help screen) under Robolectric, checking stored preferences, started intents, toasts and
 * files written to external storage. setUp resets shared state and marks external storage as
 * mounted so the backup, restore and debug-file jobs can use it; each test then opens a fresh
 * activity through open(). Dialogs are reached two ways: platform AlertDialogs through
 * ShadowAlertDialog, and AppCompat dialogs hosted in DialogFragments through shownDialog. press
 * and choose click a dialog's positive button or a list row.
 */
package com.obnelix.topofmind;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.obnelix.topofmind.billing.BillingHelper;
import com.obnelix.topofmind.billing.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen's jobs: options, backup and restore, colours, debug files, info pages and help. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The storage permission the backup flow requests; tests deny it or grant it on the
     * application shadow.
     */
    static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // Reports external storage as mounted so the jobs that write backups and debug files find
        // it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    SettingActivity open() {
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TestSupport.idle();
        return s;
    }

    static String text(SettingActivity s, int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    /**
     * Handles both dialog classes because the screen shows both kinds. It idles afterwards so the
     * click's work has run.
     */
    static void press(android.app.Dialog d) {
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        TestSupport.idle();
    }

    static void choose(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /**
     * Idles first so a pending fragment transaction has committed. It takes the last fragment as
     * the newest dialog and throws ClassCastException if that fragment is not a DialogFragment.
     */
    static androidx.appcompat.app.AlertDialog shownDialog(SettingActivity s) {
        TestSupport.idle();
        java.util.List<Fragment> shown = s.getSupportFragmentManager().getFragments();
        return (androidx.appcompat.app.AlertDialog) ((DialogFragment) shown.get(shown.size() - 1)).getDialog();
    }

    @Test
    public void optionsStoreTheChoiceAndLabelIt() {
        SettingActivity s = open();
        String[] edit = s.getResources().getStringArray(R.array.editOptionValues);
        s.findViewById(R.id.editOption).performClick();
        // Row 1 of the edit option stores EDIT_ON_CLICK as false, and the label ends with the
        // matching editOptionValues entry.
        choose(1);
        assertFalse(MyApp.getBooleanPref(s, "EDIT_ON_CLICK", true));
        assertTrue(text(s, R.id.editOption).endsWith(edit[1]));

        s.findViewById(R.id.touchWidgetOption).performClick();   // unpaid: the store
        assertEquals(StoreActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());

        s.findViewById(R.id.textSizeButton).performClick();
        ((SeekBar) ((LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(1)).setProgress(40);
        press(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(40, MyApp.getIntPref(s, "DefaultTextSize", 24));
        assertTrue(text(s, R.id.textSizeButton).endsWith("40"));
        assertEquals(40, Robolectric.buildActivity(EditNoteActivity.class,
                new Intent().putExtra("NOTE_EDIT_ACTION", "MAIN_CREATE")).create().get().editingNote.textSize);   // a new note
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A freshly built MainActivity gives every list tab editOnClick false, read from the
        // stored option.
        for (Fragment tab : main.getSupportFragmentManager().getFragments())
            if (tab instanceof ListStateFragment) assertFalse(((ListStateFragment) tab).editOnClick);
    }

    @Test
    public void paidTouchOptionIsStoredAndRedrawsTheWidgets() {
        // An owned purchase makes isPlus true, so the touch option opens its choice dialog instead
        // of the store.
        BillingHelper.setOwnedForTest(new Purchase("plusbasic", "", "order", 0));
        ContentValues widget = new ContentValues();
        widget.put("widget_id", 7);
        widget.put("param", "Widget_Id");
        widget.put("value", "7");
        // The widget_conf row is written directly so the activity finds widget 7 when it redraws
        // widgets after the option changes.
        DatabaseHelper.getInstance(app).getWritableDatabase().insert("widget_conf", null, widget);
        SettingActivity s = open();
        assertTrue(s.isPlus);
        s.findViewById(R.id.touchWidgetOption).performClick();
        assertEquals(0, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());   // nothing stored: row 0
        // Row 1 stores ACTION_ON_CLICK as false and starts TOUCH_OPTION for widget 7.
        choose(1);
        assertFalse(MyApp.getBooleanPref(s, "ACTION_ON_CLICK", true));
        assertTrue(text(s, R.id.touchWidgetOption).endsWith(s.getResources().getStringArray(R.array.widgetOptionValues)[1]));
        Intent redraw = shadowOf(app).getNextStartedService();
        assertEquals("TOUCH_OPTION", redraw.getAction());
        assertEquals(7, redraw.getIntExtra("appWidgetId", 0));
    }

    @Test
    public void backupAsksForStorageUntilGrantedThenCopiesTheDatabase() {
        SettingActivity s = open();
        s.findViewById(R.id.backupDatabaseButton).performClick();
        assertEquals(WRITE, shadowOf(s).getLastRequestedPermission().requestedPermissions[0]);
        // Clears earlier starts so the next getNextStartedActivity returns only what the denial
        // dialog launches.
        shadowOf(s).clearNextStartedActivities();
        s.onRequestPermissionsResult(245, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_DENIED});
        // The denial dialog is shown only after a delay, so the looper is advanced 300 ms before
        // looking for it.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        press(shownDialog(s));   // 14: denied for good
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(s).getNextStartedActivity().getAction());

        // With a rationale due, the click shows the explanation first, and a second denial ends
        // with the cannot-back-up message.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        s.findViewById(R.id.backupDatabaseButton).performClick();
        assertEquals(s.getString(R.string.storagePermissionExplaination), ((TextView) shownDialog(s).findViewById(android.R.id.message)).getText().toString());
        press(shownDialog(s));   // 12: OK asks again
        assertEquals(WRITE, shadowOf(s).getLastRequestedPermission().requestedPermissions[0]);
        s.onRequestPermissionsResult(245, new String[] {WRITE}, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(s.getString(R.string.backupCannotBePerformed), ((TextView) shownDialog(s).findViewById(android.R.id.message)).getText().toString());

        // Once granted, the click goes straight to a confirmation. Its positive button writes
        // exactly one file named backup-dd.dd.dd-dddddd.db and toasts success.
        shadowOf(app).grantPermissions(WRITE);
        s.findViewById(R.id.backupDatabaseButton).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(s.getString(R.string.dbBackupSuccessfulMsg)));
        String[] backups = new File(Environment.getExternalStorageDirectory(), "AttentionGrabber").list();
        assertEquals(1, backups.length);
        assertTrue(backups[0].matches("backup-\\d\\d\\.\\d\\d\\.\\d\\d-\\d{6}\\.db"));
    }

    @Test
    public void restoreBringsBackTheNotesOfAnOlderBackup() {
        shadowOf(app).grantPermissions(WRITE);
        SettingActivity s = open();
        DatabaseHelper db = DatabaseHelper.getInstance(s);
        // Contents are compared as sorted text, so ids and row order do not affect the restore
        // check.
        ArrayList<String> saved = notes(db);
        assertFalse(saved.isEmpty());
        assertTrue(db.backup());
        File backup = new File(Environment.getExternalStorageDirectory(), "AttentionGrabber").listFiles()[0];
        SQLiteDatabase old = SQLiteDatabase.openDatabase(backup.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Marking the backup as version 40 makes the restore upgrade it; afterwards the version is
        // 41 and the font table holds one row per FontCatalog name.
        old.setVersion(40);
        old.close();
        db.getWritableDatabase().delete("note", null, null);
        assertTrue(notes(db).isEmpty());

        s.findViewById(R.id.restoreDatabaseButton).performClick();
        // The restore dialog lists backup file names, with this backup as item 0.
        assertEquals(backup.getName(), ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));
        choose(0);
        assertEquals(s.getString(R.string.dbRestoreSuccessfulMsg), ShadowToast.getTextOfLatestToast());
        assertEquals(saved, notes(DatabaseHelper.getInstance(s)));
        assertEquals(41, DatabaseHelper.getInstance(s).getVersion());
        assertEquals(MyApp.FontCatalog.getFontNameMap().size(), db.countRows(DatabaseHelper.getInstance(s).getReadableDatabase(), "font"));

        old = SQLiteDatabase.openDatabase(backup.getPath(), null, SQLiteDatabase.OPEN_READWRITE);   // an install before the note table
        // Rebuilds the backup with the older notes table and version 12, copying each note's
        // columns across; restoring it must still bring back the same note texts.
        old.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY, tomnow_note TEXT, tomnow_text_size INTEGER, tomenow_text_align TEXT, tomnow_text_style TEXT, tomnow_widget_id INTEGER)");
        old.execSQL("INSERT INTO notes SELECT _id, note, size, align, style, 5 FROM note");
        old.execSQL("DROP TABLE note");
        old.setVersion(12);
        old.close();
        s.findViewById(R.id.restoreDatabaseButton).performClick();
        choose(0);
        assertEquals(saved, notes(DatabaseHelper.getInstance(s)));
    }

    static ArrayList<String> notes(DatabaseHelper db) {
        ArrayList<String> notes = new ArrayList<>();
        for (MyApp.Note n : db.getAllNotes().values()) notes.add(n.content);
        java.util.Collections.sort(notes);
        return notes;
    }

    @Test
    public void refreshColoursRebuildsTheSchemes() {
        SettingActivity s = open();
        SQLiteDatabase db = DatabaseHelper.getInstance(s).getWritableDatabase();
        // The row count is taken before deleting so the refresh can be shown to rebuild exactly as
        // many schemes.
        int schemes = DatabaseHelper.getInstance(s).countRows(db, "color_scheme");
        db.delete("color_scheme", null, null);
        s.findViewById(R.id.refreshColorsButton).performClick();
        assertEquals(schemes, DatabaseHelper.getInstance(s).countRows(db, "color_scheme"));
        assertEquals("Color Schemes have been re-populated", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void debugLogShowsAndShares() {
        MyApp.appendDebugLog(app, "hello log");
        ViewDebugLogActivity v = Robolectric.buildActivity(ViewDebugLogActivity.class).setup().get();
        String log = ((TextView) v.findViewById(R.id.debugTextView)).getText().toString();
        // The viewer shows the log with each entry after "> ", and sharing sends the whole shown
        // text through a chooser.
        assertTrue(log.endsWith("> hello log\n"));
        v.findViewById(R.id.shareButton).performClick();
        Intent chooser = shadowOf(v).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(log, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sendDebugFilesAttachesTheTickedFilesWithASortedSettingsDump() throws Exception {
        MyApp.appendDebugLog(app, "hello log");
        SettingActivity s = open();
        MyApp.putBooleanPref(s, "EDIT_ON_CLICK", false);
        s.findViewById(R.id.sendConfigButton).performClick();
        androidx.appcompat.app.AlertDialog d = shownDialog(s);
        // Ticks the first three rows, so three files are attached, in the order debug log,
        // settings dump, database copy.
        for (int i = 0; i < 3; i++) d.getListView().performItemClick(null, i, i);
        press(d);
        Intent mail = shadowOf(s).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, files.size());
        File dir = new File(Environment.getExternalStorageDirectory(), "AttentionGrabber");
        for (int i = 0; i < 3; i++) {
            // Each attachment is a content URI from the app's provider, not a raw file path.
            assertEquals("content://com.obnelix.topofmind.provider/AttentionGrabber/" + new String[] {"debug.txt", "settings.txt", "backup-send-tomnow.db"}[i], files.get(i).toString());
        }
        assertTrue(read(new File(dir, "debug.txt")).contains("> hello log\n"));
        String dump = read(new File(dir, "settings.txt"));
        // The dump writes each key, then "\n=> value\n\n". DebugStringPref coming before
        // EDIT_ON_CLICK shows the keys are sorted.
        assertTrue(dump.indexOf("DebugStringPref\n=> ") < dump.indexOf("EDIT_ON_CLICK\n=> false\n\n"));
        assertTrue(new File(dir, "backup-send-tomnow.db").length() > 0);
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void infoRowsOpenTheirPages() throws Exception {
        SettingActivity s = open();
        s.findViewById(R.id.aboutButton).performClick();
        shownDialog(s);
        java.util.List<Fragment> shown = s.getSupportFragmentManager().getFragments();
        // The About dialog fragment carries its content in argument "d"; backgroundName must hold
        // the version string with the placeholder replaced.
        MyApp.WidgetOptions about = (MyApp.WidgetOptions) shown.get(shown.size() - 1).getArguments().getSerializable("d");
        assertTrue(about.backgroundName.contains(s.getString(R.string.versionString)));
        assertFalse(about.backgroundName.contains("$VERSION_STRING"));

        s.findViewById(R.id.changeLogButton).performClick();
        Intent page = shadowOf(s).getNextStartedActivity();
        assertEquals("changelog.html", page.getStringExtra("htmlDialogAssetKey"));
        DisplayHtmlDialogActivity html = Robolectric.buildActivity(DisplayHtmlDialogActivity.class, page).setup().get();
        assertEquals("file:///android_asset/changelog.html", shadowOf(html.webView).getLastLoadedUrl());
        assertEquals(s.getString(R.string.textWhatsNew), html.getTitle());
        assertEquals(View.GONE, html.positiveButton.getVisibility());
        html.neutralButton.performClick();
        // Neutral closes the page with result code 0 and finishes it; the positive button is
        // hidden.
        assertEquals(0, shadowOf(html).getResultCode());
        assertTrue(html.isFinishing());
        s.findViewById(R.id.instsButton).performClick();
        assertEquals("addwidget.html", shadowOf(s).getNextStartedActivity().getStringExtra("htmlDialogAssetKey"));

        s.findViewById(R.id.contactButton).performClick();
        Intent mail = shadowOf(s).getNextStartedActivity();
        assertEquals(s.getString(R.string.emailAddress), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Application: Top of Mind\nVersion: "));

        // Each row starts an activity whose data string begins with the matching prefix, checked
        // pairwise by index.
        int[] rows = {R.id.websiteButton, R.id.privacyButton, R.id.marketButton, R.id.moreAppsButton, R.id.appInfoButton};
        String[] urls = {"http://www.obnelix.example/?page_id=1344", "http://www.obnelix.example/?page_id=1472",
                "http://play.google.com/store/apps/details?id=com.obnelix.topofmind", "https://play.google.com/store/apps/dev?id=", "package:com.obnelix.topofmind"};
        for (int i = 0; i < rows.length; i++) {
            s.findViewById(rows[i]).performClick();
            assertTrue(urls[i], shadowOf(s).getNextStartedActivity().getDataString().startsWith(urls[i]));
        }
        s.findViewById(R.id.buttonDone).performClick();
        assertTrue(s.isFinishing());
    }

    @Test
    public void helpShowsEachScreensPageOnlineOrBundled() throws Exception {
        String[] screens = {"MainActivity", "EditNoteActivity", "EditWidgetActivity", "ColorActivity"};
        for (String screen : screens) {
            // For each screen the help title mirrors the activity title, the web view loads a page
            // ending in that screen's name, and the offline notice stays hidden.
            InstructionsActivity h = Robolectric.buildActivity(InstructionsActivity.class,
                    new Intent(app, InstructionsActivity.class).putExtra("STRING_KEY", screen)).setup().get();
            assertEquals(h.getTitle().toString(), ((TextView) h.findViewById(R.id.title)).getText().toString());
            assertTrue(shadowOf(h.helpWebView).getLastLoadedUrl().endsWith("/" + screen + ".html"));
            assertEquals(View.GONE, h.offlineView.getVisibility());
            // open throws if no bundled page exists, so each screen must also ship an asset
            // fallback.
            h.getAssets().open(screen + ".html").close();
        }
        // With no active network the bundled asset is loaded instead, the offline notice is shown,
        // and the title ends with the screen's group title.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        InstructionsActivity h = Robolectric.buildActivity(InstructionsActivity.class, new Intent().putExtra("STRING_KEY", "ColorActivity")).setup().get();
        assertEquals("file:///android_asset/ColorActivity.html", shadowOf(h.helpWebView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, h.offlineView.getVisibility());
        assertTrue(((TextView) h.findViewById(R.id.title)).getText().toString().endsWith(app.getString(R.string.colorGroupTitleText)));
    }
}
