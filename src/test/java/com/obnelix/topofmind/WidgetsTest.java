/*
 * Exercises the home-screen widget flows end to end under Robolectric: the profiles tab, the
 * widget editor, the note picker, placing and configuring, redraws, timed cycling, taps, deletion,
 * boot and package update, plus the WidgetConfig rules. Widgets are placed in the shadow
 * AppWidgetManager. Services the app starts stay queued until drain runs them, and only then can
 * shown and alarmFor inspect what was drawn and armed. setUp stores two notes, n1 and n2, which
 * most tests put into profiles built by profile. Editor tests feed activity results back through
 * answer.
 */
package com.obnelix.topofmind;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.viewpager.widget.ViewPager;

import com.obnelix.topofmind.billing.BillingHelper;
import com.obnelix.topofmind.billing.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6: the widget jobs, with Robolectric's AppWidgetManager as the launcher's widget host. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    Application app;
    DatabaseHelper db;
    AppWidgetManager awm;
    AlarmManager alarms;
    /**
     * Ids of the two notes saved in setUp.
     */
    int n1, n2;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        db = DatabaseHelper.getInstance(app);
        awm = AppWidgetManager.getInstance(app);
        // The shadow of this AlarmManager lists the alarms the app sets.
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        n1 = note("First note");
        n2 = note("Second note");
    }

    static int note(String text) {
        MyApp.Note note = new MyApp.Note();
        note.content = text;
        // Returns the id saveAndGetId gives the new note.
        return note.saveAndGetId();
    }

    /** A stored profile: two schemes, a 30-minute cycle, showing its first note next. */
    MyApp.WidgetConfig profile(int id, String name, boolean inUse, int... notes) {
        MyApp.WidgetConfig c = new MyApp.WidgetConfig(id);
        c.name = name;
        c.inUse = inUse;
        c.cycleFrequency = "30";
        for (int n : notes) c.noteIds.add(n);
        // Current and next note both start at the first id given, so at least one note is needed
        // or notes[0] throws.
        c.currentNoteId = c.nextNoteId = notes[0];
        // Style ids 1 and 2 become the schemes the profile rotates.
        c.backgroundIds = new ArrayList<>(Arrays.asList(1, 2));
        // Stored under the given id; the tests use negative ids for profiles tied to no placed
        // widget.
        c.saveToDatabase();
        return c;
    }

    int place() {
        // Adds a 2x2-provider widget with the master layout to the shadow host and returns its new
        // id; services started on placement wait for drain.
        return shadowOf(awm).createWidget(WidgetProvider_2x2.class, R.layout.widgetlayout_master);
    }

    /** Runs the services the app started, as the system would; returns the class names of all of them. */
    @SuppressWarnings("unchecked")
    List<String> drain() throws Exception {
        List<String> started = new ArrayList<>();
        Intent i;
        // Loops until the queue is empty, so services started by a service run here are run too.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            Class<?> c = Class.forName(i.getComponent().getClassName());
            // An entry is the simple class name plus a space and the action when there is one,
            // e.g. "UpdateWidgetService BUTTON_UPDATE".
            started.add(c.getSimpleName() + (i.getAction() == null ? "" : " " + i.getAction()));
            // Only these two services are run; others are recorded by name only.
            if (c == UpdateWidgetService.class || c == SetAlarmService.class) {
                // Each is created fresh and given the intent with start id 1, then the looper is
                // idled so posted work lands.
                Robolectric.buildService((Class<Service>) c, i).create().startCommand(0, 1);
                TestSupport.idle();
            }
        }
        return started;
    }

    /** The bitmap the widget shows now, or null: the shown child of its flipper. */
    BitmapDrawable shown(int id) {
        ViewFlipper flipper = shadowOf(awm).getViewFor(id).findViewById(R.id.viewFlipper);
        // The displayed child of the flipper is the image in view; its drawable is null before any
        // draw.
        return (BitmapDrawable) ((ImageView) flipper.getChildAt(flipper.getDisplayedChild())).getDrawable();
    }

    ScheduledAlarm alarmFor(int id) {
        for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms())
            if (shadowOf(a.operation).getRequestCode() == id) return a;
        return null;
    }

    static MenuItem contextItem(int itemId, int position) {
        // A fake menu item whose menu info points at the given row, as a long press on that row
        // would give onContextItemSelected.
        return new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // No target view; the position serves as both position and row id.
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    ActivityController<EditWidgetActivity> editor(Intent intent) {
        // Builds EditWidgetActivity through resume with this intent and idles so its loading
        // finishes.
        ActivityController<EditWidgetActivity> c = Robolectric.buildActivity(EditWidgetActivity.class, intent).setup();
        TestSupport.idle();
        return c;
    }

    Intent configure(int id) {
        // The intent a launcher sends to configure the widget with this id.
        return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
    }

    /** Returns an activity result to the editor, which then resumes as after any started screen. */
    void answer(ActivityController<EditWidgetActivity> c, Intent data) {
        // Takes the next queued startActivityForResult, so the result goes back with that
        // request's code; with none pending this throws a NullPointerException.
        Intent sent = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        shadowOf(c.get()).receiveResult(sent, Activity.RESULT_OK, data);
        c.pause().resume();
        TestSupport.idle();
    }

    // Job 1
    @Test
    public void profilesTabListsMarksAndOffersNotInUseEditDeleteAndNew() throws Exception {
        int placed = place();
        // The placed widget gets Alpha, in use; Beta has id -1 and is not in use.
        profile(placed, "Alpha", true, n1, n2);
        profile(-1, "Beta", false, n2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(2);
        TestSupport.idle();
        ListView list = TestSupport.list(main, WidgetListFragment.class);
        assertEquals(Arrays.asList("Alpha", "Beta"), Arrays.asList(TestSupport.rows(list)));
        ImageView mark = list.getAdapter().getView(0, null, list).findViewById(R.id.statusImage);
        // The in-use profile shows the checked radio drawable.
        assertEquals(R.drawable.btn_radio_on, shadowOf(mark.getDrawable()).getCreatedFromResId());
        WidgetListFragment tab = null;
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof WidgetListFragment) tab = (WidgetListFragment) f;

        // Not in use on row 0 clears inUse in the database; Edit opens the editor in WidgetList
        // mode with that profile's id.
        tab.onContextItemSelected(contextItem(R.id.widgetNotInUse, 0));
        assertFalse(db.getWidgetConfig(placed).inUse);
        tab.onContextItemSelected(contextItem(R.id.widgetEdit, 0));
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals("WidgetList", edit.getStringExtra("TypeKey"));
        assertEquals(placed, edit.getIntExtra("INTEGER_KEY", 0));
        // Delete on row 1 asks first; after confirming, getWidgetConfig(-1) returns a config with
        // a null name and the list shows only Alpha.
        tab.onContextItemSelected(contextItem(R.id.widgetDelete, 1));
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertNull(db.getWidgetConfig(-1).name);
        assertEquals(Arrays.asList("Alpha"), Arrays.asList(TestSupport.rows(list)));

        tab.getView().findViewById(R.id.addActionFab).performClick();
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals("NewWidget", add.getStringExtra("TypeKey"));
        // The default 9 proves the 0 is really sent as INTEGER_KEY.
        assertEquals(0, add.getIntExtra("INTEGER_KEY", 9));

        View footer = list.getChildAt(list.getChildCount() - 1); // the blank footer: no menu on a long press
        long t = SystemClock.uptimeMillis();
        // Only a down event is sent and the looper is moved two seconds on, past the long-press
        // timeout, so any menu would have opened by now.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, footer.getWidth() / 2f, footer.getTop() + 1, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(ShadowListPopupWindow.getLatestListPopupWindow());
    }

    // Job 2
    @Test
    public void editorAddsNotesSetsCycleWarnsAndSaves() throws Exception {
        profile(-1, "Alpha", false, n1);
        profile(-2, "Beta", false, n2);
        // Opens the editor in WidgetList mode on the unplaced profile -1, whose name shows Alpha.
        ActivityController<EditWidgetActivity> c = editor(new Intent().putExtra("TypeKey", "WidgetList").putExtra("INTEGER_KEY", -1));
        EditWidgetActivity ew = c.get();
        assertEquals("Alpha", ((TextView) ew.findViewById(R.id.widgetName)).getText().toString());

        ew.findViewById(R.id.buttonAddNew).performClick();
        assertEquals("WIDGET_CREATE", shadowOf(ew).peekNextStartedActivityForResult().intent.getStringExtra("NOTE_EDIT_ACTION"));
        int n3 = note("Third note");
        // Add new asks the note editor in WIDGET_CREATE mode; the result hands back n3, created
        // here, as THE_NOTE.
        answer(c, new Intent().putExtra("THE_NOTE", n3));
        ew.findViewById(R.id.buttonAddExisting).performClick();
        Intent load = shadowOf(ew).peekNextStartedActivityForResult().intent;
        // Add existing passes the notes so far, n1 and n3, as LIST_KEY; the picker's answer of n1,
        // n2 and n3 gives three rows.
        assertEquals(Arrays.asList(n1, n3), load.getIntegerArrayListExtra("LIST_KEY"));
        answer(c, new Intent().putExtra("THE_NOTE", new int[]{n1, n2, n3}));
        assertEquals(3, ((ListView) ew.findViewById(R.id.listNotes)).getAdapter().getCount());

        ew.onContextItemSelected(contextItem(R.id.itemRemove, 1));
        // Removing row 1 takes out n2, and the change is already in the database before any save.
        assertEquals(Arrays.asList(n1, n3), db.getWidgetConfig(-1).noteIds);

        ((Spinner) ew.findViewById(R.id.cycleSpinner)).setSelection(9);
        TestSupport.idle();
        assertNotNull(ew.getSupportFragmentManager().findFragmentByTag("mydialog"));

        ew.findViewById(R.id.widgetName).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.name)).setText("");
        ShadowDialog.getLatestDialog().findViewById(R.id.saveButton).performClick();
        ew.findViewById(R.id.buttonSave).performClick();
        assertEquals(ew.getString(R.string.enterWidgetNameText), ShadowToast.getTextOfLatestToast());
        assertFalse(ew.isFinishing());

        int locked = 0;
        while (MyApp.FontCatalog.fontsById.get(locked).fontType == 0) locked++;
        ((Spinner) ew.findViewById(R.id.fontSpinner)).setSelection(locked);
        TestSupport.idle();
        assertEquals(StoreActivity.class.getName(), shadowOf(ew).getNextStartedActivity().getComponent().getClassName());
        ew.findViewById(R.id.useFontCheckbox).performClick();
        ew.findViewById(R.id.addGroupButton).performClick(); // ColorActivity returns a group; edits so far stay
        // The group button's result hands back group 1 as ProfileTag.
        answer(c, new Intent().putExtra("ProfileTag", 1));

        ew.findViewById(R.id.widgetName).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.name)).setText("Gamma");
        ShadowDialog.getLatestDialog().findViewById(R.id.saveButton).performClick();
        ew.onBackPressed(); // unsaved changes: Save / Exit
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // The saved profile holds the name, the font flag with index 0, group 1's name with its
        // style ids as the rotation, and the cycle value at index 9.
        MyApp.WidgetConfig saved = db.getWidgetConfig(-1);
        assertEquals("Gamma", saved.name);
        assertTrue(saved.useFont);
        assertEquals(0, saved.fontIndex);
        assertEquals(db.getColorGroup(1).groupName, saved.colorGroupName);
        assertEquals(db.getColorGroup(1).styleIds, saved.backgroundIds);
        assertEquals(ew.getResources().getStringArray(R.array.refreshTimeValues)[9], saved.cycleFrequency);
        assertTrue(ew.isFinishing());
    }

    // Job 3, and the note-limit boundary it rests on
    @Test
    public void pickerTogglesFiltersAndReturnsUpToFourNotesUnpaid() throws Exception {
        int n3 = note("Third note"), n4 = note("Fourth note"), n5 = note("Fifth note");
        // The picker gets widget id 5 and the three notes already chosen, n1 to n3, as LIST_KEY.
        Intent in = new Intent().putExtra("appWidgetId", 5).putIntegerArrayListExtra("LIST_KEY", new ArrayList<>(Arrays.asList(n1, n2, n3)));
        LoadActivity load = Robolectric.buildActivity(LoadActivity.class, in).setup().get();
        TestSupport.idle();
        ListView list = load.findViewById(R.id.listNotes);
        assertEquals(db.getAllNotes().size(), list.getAdapter().getCount());
        // Tapping Fourth and Fifth makes five chosen notes; unpaid, Apply then shows the limit
        // dialog and does not finish.
        tap(list, "Fourth note");
        tap(list, "Fifth note");
        load.findViewById(R.id.buttonApply).performClick();
        assertNotNull(load.getSupportFragmentManager().findFragmentByTag("mydialog"));
        assertFalse(load.isFinishing());

        // Tapping Fifth again deselects it; the search for FIRST leaves one row, yet Apply still
        // returns all four chosen notes, n1 to n4.
        tap(list, "Fifth note");
        load.onOptionsItemSelected(new RoboMenuItem(R.id.itemSearch));
        ((EditText) load.findViewById(R.id.searchText)).setText("FIRST");
        assertEquals(1, list.getAdapter().getCount());
        load.findViewById(R.id.buttonApply).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(load).getResultCode());
        int[] chosen = shadowOf(load).getResultIntent().getIntArrayExtra("THE_NOTE");
        assertEquals(Arrays.asList(n1, n2, n3, n4), Arrays.asList(chosen[0], chosen[1], chosen[2], chosen[3]));
        assertEquals(4, chosen.length);
    }

    static void tap(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Clicks the rowView of each row whose textNote matches exactly; an unknown text
            // clicks nothing.
            if (((TextView) row.findViewById(R.id.textNote)).getText().toString().equals(text))
                row.findViewById(R.id.rowView).performClick();
        }
    }

    // Job 4
    @Test
    public void placingConfiguresStoresDrawsAndArms() throws Exception {
        int first = place(), second = place();
        // Runs the services placement started, so later drains see only the configure flow.
        drain();
        db.resetDefaultColorGroup(); // as the first start does, so Sunny gets an id of its own
        MyApp.GroupInfo sunny = new MyApp.GroupInfo();
        sunny.groupName = "Sunny";
        sunny.styleIds = new ArrayList<>(Arrays.asList(7, 8, 9));
        // Sunny, with style ids 7 to 9, is saved as a colour group the editor can offer.
        db.saveColorGroup(sunny);
        ActivityController<EditWidgetActivity> c = editor(configure(first));
        // The existing-notes hint starts the picker, which is answered with n1 and n2.
        c.get().findViewById(R.id.existingHintTextView).performClick();
        answer(c, new Intent().putExtra("THE_NOTE", new int[]{n1, n2}));
        Spinner groups = c.get().findViewById(R.id.colorSpinner);
        // Selects Sunny by its position in the spinner's adapter.
        groups.setSelection(((android.widget.ArrayAdapter<String>) groups.getAdapter()).getPosition("Sunny"));
        TestSupport.idle();
        c.get().findViewById(R.id.buttonSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        // Save returns RESULT_OK with the widget id, as a configure screen must, and the drained
        // services include SetAlarmService.
        assertEquals(first, shadowOf(c.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        List<String> started = drain();
        assertTrue(started.toString(), started.contains("SetAlarmService"));
        MyApp.WidgetConfig stored = db.getWidgetConfig(first);
        assertTrue(stored.inUse);
        assertEquals(Arrays.asList(n1, n2), stored.noteIds);
        // The drawn background must be one of Sunny's styles, and the flipper must show a bitmap.
        assertTrue(stored.currentBackgroundId + " drawn", sunny.styleIds.contains(stored.currentBackgroundId));
        assertNotNull(shown(first));
        ScheduledAlarm alarm = alarmFor(first);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // Integer division rounds down and time passes during the test, so a 240-minute delay may
        // read as 239.
        long minutes = (alarm.triggerAtTime - System.currentTimeMillis()) / 60000;
        assertTrue(minutes + "", minutes >= 239 && minutes < 1440); // cycle "0": random 4..24 h

        profile(-1, "Beta", false, n2); // unplaced, so the picker is offered
        c = editor(configure(second));
        // Recover opens the profile picker; answering with the first widget's id copies it and
        // opens the name dialog with copyOfText plus the original name.
        c.get().findViewById(R.id.recoverHintTextView).performClick();
        answer(c, new Intent().putExtra("ProfileTag", first)); // a copy of the placed profile
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.name);
        assertEquals(c.get().getString(R.string.copyOfText) + " " + stored.name, name.getText().toString());
        // Beta is taken by the unplaced profile, so the dialog refuses it with a toast; Delta is
        // accepted.
        name.setText("Beta");
        ShadowDialog.getLatestDialog().findViewById(R.id.saveButton).performClick();
        assertEquals(c.get().getString(R.string.widgetNameInUseText), ShadowToast.getTextOfLatestToast());
        name.setText("Delta");
        ShadowDialog.getLatestDialog().findViewById(R.id.saveButton).performClick();
        c.get().findViewById(R.id.buttonSave).performClick();
        drain();
        // The second widget stores Delta with the copied notes and is drawn and armed.
        assertEquals("Delta", db.getWidgetConfig(second).name);
        assertEquals(Arrays.asList(n1, n2), db.getWidgetConfig(second).noteIds);
        assertNotNull(shown(second));
        assertNotNull(alarmFor(second));
    }

    // Job 5
    @Test
    public void updateRedrawsStoredProfilesAndLeavesOthersAlone() throws Exception {
        int stored = place(), bare = place();
        drain();
        // Only the first widget gets a profile; bare has none.
        profile(stored, "Alpha", true, n1, n2);
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{stored, bare});
        // An update for both ids draws the stored widget, leaves bare blank with no alarm, and
        // keeps n1 current.
        new WidgetProvider_2x2().onReceive(app, update);
        drain();
        assertNotNull(shown(stored));
        assertNull(shown(bare));
        assertNull(alarmFor(bare));
        assertEquals(n1, db.getWidgetConfig(stored).currentNoteId); // no advance

        // Sizes are in dp; after options change the bitmap is drawn at the minimum width times the
        // density, e.g. 100 dp at density 1.5 gives 150 pixels.
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 100);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 150);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 50);
        awm.updateAppWidgetOptions(stored, size);
        new WidgetProvider_2x2().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, stored).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, size));
        drain();
        float density = app.getResources().getDisplayMetrics().density;
        assertEquals((int) (100 * density), shown(stored).getBitmap().getWidth());
    }

    // Job 6
    @Test
    public void cycleAlarmAdvancesNoteAndSchemeRedrawsAndRearms() throws Exception {
        int first = place(), second = place();
        drain();
        profile(first, "Alpha", true, n1, n2);
        MyApp.WidgetConfig beta = profile(second, "Beta", true, n2, n1);
        // Beta's rotation gets every scheme id in color_scheme on top of 1 and 2, so some belong
        // to locked products.
        android.database.Cursor all = db.getReadableDatabase().rawQuery("select scheme_id from color_scheme", null);
        while (all.moveToNext()) beta.backgroundIds.add(all.getInt(0));
        all.close();
        beta.saveToDatabase();
        // A save draws the first widget and arms its alarm, whose saved intent carries
        // UPDATE_WIDGET.
        MyApp.updateWidget(app, first, "BUTTON_SAVE");
        drain();
        BitmapDrawable before = shown(first);
        ScheduledAlarm alarm = alarmFor(first);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("UPDATE_WIDGET", fired.getAction());
        // Delivering that intent to the app's BroadcastReceiver acts as the alarm firing: next
        // note n1 becomes current, n2 becomes next, a new bitmap is shown and the alarm is
        // replaced, one in all.
        new BroadcastReceiver().onReceive(app, fired);
        drain();
        MyApp.WidgetConfig after = db.getWidgetConfig(first);
        assertEquals(n1, after.currentNoteId);
        assertEquals(n2, after.nextNoteId);
        assertNotSame(before, shown(first));
        assertNotSame(alarm, alarmFor(first));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        MyApp.WidgetConfig alpha = db.getWidgetConfig(first);
        // With the cycle changed to 60 and saved again, the new alarm's intent carries 60 as
        // STRING_KEY.
        alpha.cycleFrequency = "60";
        alpha.saveToDatabase();
        MyApp.updateWidget(app, first, "BUTTON_SAVE");
        drain();
        assertEquals("60", shadowOf(alarmFor(first).operation).getSavedIntent().getStringExtra("STRING_KEY"));
        MyApp.updateWidget(app, second, "UPDATE_WIDGET"); // schemes of locked products leave the rotation
        drain();
        List<Integer> kept = db.getWidgetConfig(second).backgroundIds;
        // More than one scheme must stay and fewer than all.
        assertTrue(kept.size() + " of " + beta.backgroundIds.size(), kept.size() > 1 && kept.size() < beta.backgroundIds.size());
    }

    // Job 7
    @Test
    public void tappingOpensEditorUnpaidAndPopupWithPlus() throws Exception {
        int id = place();
        drain();
        profile(id, "Alpha", true, n1, n2);
        MyApp.updateWidget(app, id, "BUTTON_SAVE");
        drain();
        // Unpaid, a tap on the widget text opens EditWidgetActivity for this widget id.
        shadowOf(awm).getViewFor(id).findViewById(R.id.TextWidgetView).performClick();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(EditWidgetActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(id, tap.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));

        // With plusbasic owned, a TOUCH_OPTION redraw makes the same tap open WidgetPopUpActivity.
        BillingHelper.setOwnedForTest(new Purchase("plusbasic", "", "1", 0));
        MyApp.updateWidget(app, id, "TOUCH_OPTION");
        drain();
        shadowOf(awm).getViewFor(id).findViewById(R.id.TextWidgetView).performClick();
        tap = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetPopUpActivity.class.getName(), tap.getComponent().getClassName());

        WidgetPopUpActivity popup = Robolectric.buildActivity(WidgetPopUpActivity.class, tap).setup().get();
        // Cycle starts one BUTTON_UPDATE update and one alarm service, in that order, and n2
        // becomes next.
        popup.findViewById(R.id.buttonCycle).performClick();
        assertEquals(Arrays.asList("UpdateWidgetService BUTTON_UPDATE", "SetAlarmService"), drain());
        assertEquals(n2, db.getWidgetConfig(id).nextNoteId);
        popup.findViewById(R.id.buttonHome).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(popup).getNextStartedActivity().getComponent().getClassName());
        // Edit note opens the note editor in WIDGET_EXISTING mode with the current note's id as a
        // string, and closes the popup.
        popup.findViewById(R.id.buttonEditNote).performClick();
        Intent editNote = shadowOf(popup).getNextStartedActivity();
        assertEquals("WIDGET_EXISTING", editNote.getStringExtra("NOTE_EDIT_ACTION"));
        assertEquals(String.valueOf(n1), editNote.getStringExtra("THE_ID"));
        assertTrue(popup.isFinishing());
        // For a newly placed widget with no profile, Edit note passes NumberOfNotesInWidget 0, and
        // Edit widget opens the editor.
        popup = Robolectric.buildActivity(WidgetPopUpActivity.class, configure(place())).setup().get();
        popup.findViewById(R.id.buttonEditNote).performClick(); // a widget with no notes yet
        assertEquals(0, shadowOf(popup).getNextStartedActivity().getIntExtra("NumberOfNotesInWidget", 9));
        popup.findViewById(R.id.buttonEditWidget).performClick();
        assertEquals(EditWidgetActivity.class.getName(), shadowOf(popup).getNextStartedActivity().getComponent().getClassName());
    }

    // Job 8
    @Test
    public void deletingRemovesProfileAndCancelsItsAlarm() throws Exception {
        int first = place(), second = place();
        drain();
        profile(first, "Alpha", true, n1, n2);
        profile(second, "Beta", true, n2);
        MyApp.updateWidget(app, first, "BUTTON_SAVE");
        MyApp.updateWidget(app, second, "BUTTON_SAVE");
        drain();
        assertNotNull(alarmFor(first));
        // The deleted broadcast for the first widget removes its profile and alarm and leaves the
        // second widget's.
        new WidgetProvider_2x2().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, first));
        drain();
        assertNull(db.getWidgetConfig(first).name);
        assertNull(alarmFor(first));
        assertNotNull(alarmFor(second));
        assertEquals("Beta", db.getWidgetConfig(second).name);
    }

    // Job 9
    @Test
    public void bootRedrawsEveryWidgetAndUpdateCyclesAndRearms() throws Exception {
        int first = place(), second = place();
        drain();
        profile(first, "Alpha", true, n1, n2);
        profile(second, "Beta", true, n2, n1);
        new OnBootShutdownReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Boot schedules job 1 for OnBootService, whose work is run directly here: it starts the
        // message alarm service, then one update and one alarm per widget.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1);
        assertEquals(OnBootService.class.getName(), job.getService().getClassName());
        Robolectric.buildService(OnBootService.class).create().get().onHandleWork(new Intent());
        // Robolectric keeps the one intent the service reuses, so both starts carry the last id.
        assertEquals(Arrays.asList("SetMessageAlarmService", "UpdateWidgetService BUTTON_UPDATE",
                "UpdateWidgetService BUTTON_UPDATE", "SetAlarmService", "SetAlarmService"), drain());
        assertNotNull(shown(second));
        assertNotNull(alarmFor(second));

        // A package-replaced broadcast starts one update per widget, leaves n1 current and sets
        // PostRunUpgradeFlagKey in the version preferences.
        new OnUpdateReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        List<String> started = drain();
        assertEquals(2, Collections.frequency(started, "UpdateWidgetService BUTTON_UPDATE"));
        assertEquals(n1, db.getWidgetConfig(first).currentNoteId);
        assertTrue(app.getSharedPreferences("VersionPerference", Context.MODE_PRIVATE).getBoolean("PostRunUpgradeFlagKey", false));
    }

    // Rules
    @Test
    public void cyclingMovesNextToCurrentAndDrawsADifferentNext() {
        MyApp.WidgetConfig c = new MyApp.WidgetConfig();
        c.noteIds = new ArrayList<>(Arrays.asList(5, 7, 9));
        c.nextNoteId = 5;
        // With next 5 among 5, 7 and 9, cycling makes 5 current and draws a different next from
        // the rest.
        c.cycleNoteId();
        assertEquals(5, c.currentNoteId);
        assertTrue(c.nextNoteId == 7 || c.nextNoteId == 9);
        c.noteIds = new ArrayList<>(Arrays.asList(4));
        // A single note fills both slots, and an empty list gives 0 for both.
        c.cycleNoteId();
        assertEquals(Arrays.asList(4, 4), Arrays.asList(c.currentNoteId, c.nextNoteId));
        c.noteIds.clear();
        c.cycleNoteId();
        assertEquals(Arrays.asList(0, 0), Arrays.asList(c.currentNoteId, c.nextNoteId));

        c.backgroundIds = new ArrayList<>(Arrays.asList(3, 8));
        c.nextBackgroundId = 3;
        // Backgrounds cycle the same way, from 3 and 8 to 8 as next; an empty or null list falls
        // back to 1 for both.
        c.cycleBackgroundId();
        assertEquals(Arrays.asList(3, 8), Arrays.asList(c.currentBackgroundId, c.nextBackgroundId));
        c.backgroundIds.clear();
        c.cycleBackgroundId();
        assertEquals(Arrays.asList(1, 1), Arrays.asList(c.currentBackgroundId, c.nextBackgroundId));
        c.backgroundIds = null;
        c.cycleBackgroundId();
        assertEquals(Arrays.asList(1, 1), Arrays.asList(c.currentBackgroundId, c.nextBackgroundId));
    }

    @Test
    public void profileSavesAndLoadsEveryParam() {
        MyApp.WidgetConfig c = profile(7, "Alpha", true, n1, n2);
        c.currentNoteId = n2;
        c.currentBackgroundId = 2;
        c.nextBackgroundId = 1;
        c.colorGroupName = "Group";
        c.colorGroupId = 3;
        c.fontIndex = 4;
        c.useFont = true;
        c.saveToDatabase();
        // The constructor taking an id loads the saved profile back.
        MyApp.WidgetConfig l = new MyApp.WidgetConfig(7);
        // text holds the current note id as a string.
        assertEquals(Arrays.asList("Alpha", "30", "Group", String.valueOf(n2)), Arrays.asList(l.name, l.cycleFrequency, l.colorGroupName, l.text));
        assertEquals(Arrays.asList(7, n2, n1, 2, 1, 3, 4), Arrays.asList(l.widgetId, l.currentNoteId, l.nextNoteId,
                l.currentBackgroundId, l.nextBackgroundId, l.colorGroupId, l.fontIndex));
        assertEquals(Arrays.asList(n1, n2), l.noteIds);
        assertEquals(Arrays.asList(1, 2), l.backgroundIds);
        assertTrue(l.useFont && l.inUse);
        // Cleared flags round-trip too, and 7 is the only widget id stored.
        c.inUse = c.useFont = false;
        c.saveToDatabase();
        l = new MyApp.WidgetConfig(7);
        assertFalse(l.useFont || l.inUse);
        assertEquals(Arrays.asList(7), db.getWidgetIds());
    }
}
