/*
 * Drives the colour-group tab of MainActivity and the ColorActivity editor through Robolectric,
 * seeding groups and widgets straight into DatabaseHelper and then checking what the screens show
 * and what they write back. Each test starts from TestSupport.reset() and a freshly set-up
 * MainActivity. Helpers open the editor for a group or for a widget, and TestSupport.idle()
 * follows every step that queues work, so assertions see its result. The field ed holds the
 * controller of the latest editor() call, so lifecycle moves through it reach that editor.
 */
package com.obnelix.topofmind;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5: the colour-groups tab and the colour editor, driven as a user does. */
@RunWith(RobolectricTestRunner.class)
public class ColorGroupsTest {
    ActivityController<MainActivity> controller;
    MainActivity main;
    DatabaseHelper db;
    /**
     * Set only by editor(); widgetEditor and the editors built inline leave it alone, so
     * ed.pause().resume() acts on the last editor() result.
     */
    ActivityController<ColorActivity> ed;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Without this the background part would run on another thread, and the grid could still
        // be empty when assertions read it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the editor's LoadColorsTask, done by idle()
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idle();
        main = controller.get();
        db = DatabaseHelper.getInstance(main);
    }

    @Test
    public void listsGroupsMarksThoseInUseAndRestoresDefault() {
        // Desk uses Work and no widget uses Home; Default already exists.
        widget(7, "Desk", group("Work", 1, 2), 1, 2);
        group("Home", 3);
        reload();
        assertEquals(asList("Default", "Home", "Work"), asList(TestSupport.rows(list())));
        // Row 1 is Home, with its radio off since no widget uses it; row 2 is Work, whose radio is
        // on because Desk refers to it.
        assertEquals(R.drawable.btn_radio_off, status(1));
        assertEquals(R.drawable.btn_radio_on, status(2));
        // Removing every group, Default too, checks that resuming the tab rebuilds Default with
        // 421 style ids and shows the restored toast.
        db.getWritableDatabase().delete("color_group", null, null);
        reload();
        assertEquals(asList("Default"), asList(TestSupport.rows(list())));
        assertEquals(main.getString(R.string.groupRestoredText), ShadowToast.getTextOfLatestToast());
        assertEquals(421, db.getColorGroup(1).styleIds.size());
    }

    @Test
    public void newGroupIsNamedPickedAndApplied() {
        tab(R.id.addActionFab).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Only create() runs here, which leaves start, postCreate and resume for after the name is
        // entered.
        ActivityController<ColorActivity> editor = Robolectric.buildActivity(ColorActivity.class, intent).create();
        ColorActivity a = editor.get();
        name(a, "Work"); // typed before billing answers and the colours load
        editor.start().postCreate(null).resume().visible();
        TestSupport.idle();
        assertEquals(420, grid(a).getAdapter().getCount());
        click(a, R.id.buttonApply);
        // Apply with no cell ticked only toasts, and the activity carries on.
        assertEquals(main.getString(R.string.msgNoColorsChoosen), ShadowToast.getTextOfLatestToast());
        cell(a, 0).performClick();
        assertEquals("1", count(a));
        click(a, R.id.sortButton); // by text colour; the tick stays
        TestSupport.idle();
        assertEquals("Black on Blue 1", grid(a).getAdapter().getItem(1) + " " + count(a));
        click(a, R.id.sortButton);
        // Scrolling down and then pausing and resuming sets up the itemTop check: the top item
        // must bring the grid back to position 0.
        grid(a).setSelection(200);
        TestSupport.idle();
        editor.pause().resume(); // e.g. to Settings and back
        TestSupport.idle();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.itemTop));
        TestSupport.idle();
        assertEquals(0, grid(a).getFirstVisiblePosition());
        cell(a, 0).performClick();
        cell(a, 12).performLongClick(); // every scheme on Black
        assertEquals("9", count(a));
        click(a, R.id.buttonNone);
        assertEquals("0", count(a));
        // buttonNone clears the count to 0; buttonAll then ticks 100 rather than 420, because
        // locked schemes are left out (420 − 320, see lockedProductsHideTheirSchemes).
        click(a, R.id.buttonAll);
        assertEquals("100", count(a));
        cell(a, 0).performLongClick(); // drops the Transparent ones
        // Ticking stores nothing: only Default exists until Apply.
        assertEquals(1, db.getColorGroups().size());
        click(a, R.id.buttonApply);
        assertTrue(a.isFinishing());
        // Apply finishes and returns the new group's id under "ProfileTag". The 100 ticked ids
        // less those dropped by the long press leave 90, and id 10 is among the dropped ones.
        int id = shadowOf(a).getResultIntent().getIntExtra("ProfileTag", 0);
        MyApp.GroupInfo work = db.getColorGroup(id);
        assertEquals("Work", work.groupName);
        assertEquals(90, work.styleIds.size());
        assertFalse(work.styleIds.contains(10));

        // A groupId of 0 opens a new group. A blank name is refused with a toast, and the group
        // count stays at 2, Default and Work.
        a = editor(0);
        name(a, "");
        click(a, R.id.buttonAll);
        click(a, R.id.buttonApply);
        assertEquals(main.getString(R.string.missingGroupNameText), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertEquals(2, db.getColorGroups().size());
    }

    @Test
    public void editingAGroupUpdatesTheWidgetsUsingIt() {
        // Desk shows all three of Work's ids, so unticking one must also reach the widget.
        int work = group("Work", 1, 2, 3);
        widget(7, "Desk", work, 1, 2, 3);
        reload();
        row(1).performClick();
        ColorActivity a = Robolectric.buildActivity(ColorActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        TestSupport.idle();
        assertEquals("3", count(a));
        // A cell's position is its scheme id less one: cell 2 is id 3, so [1, 2] is left.
        cell(a, 2).performClick();
        click(a, R.id.buttonApply);
        assertEquals(asList(1, 2), db.getColorGroup(work).styleIds);
        MyApp.WidgetConfig desk = db.getWidgetConfig(7);
        assertEquals(asList(1, 2), desk.backgroundIds);
        // Desk's next id was 3, which is now gone, so this checks that it points back into the
        // list.
        assertTrue(desk.backgroundIds.contains(desk.nextBackgroundId));
        // The widget is refreshed by starting a service with the BUTTON_UPDATE action and its
        // appWidgetId.
        Intent update = shadowOf(a.getApplication()).getNextStartedService();
        assertEquals("BUTTON_UPDATE", update.getAction());
        assertEquals(7, update.getIntExtra("appWidgetId", 0));
    }

    @Test
    public void renameAndDefaultRefuses() {
        int work = group("Work", 1, 2);
        ColorActivity a = editor(work);
        // Tapping the name opens the rename dialog that name() then fills in.
        click(a, R.id.groupName);
        name(a, "Home");
        assertEquals("Home", ((TextView) a.findViewById(R.id.groupName)).getText().toString());
        cell(a, 1).performClick(); // drops 2
        cell(a, 100).performClick(); // locked: to its store page, bought there, and back
        // Marks the product as owned; the pause and resume of ed make the editor read ownership
        // again, so the badge on cell 100 goes.
        BillingHelper.setOwnedForTest(new Purchase("greenandpink", "", "1", 0));
        ed.pause().resume();
        TestSupport.idle();
        assertEquals(View.GONE, cell(a, 100).findViewById(R.id.primeLock).getVisibility());
        click(a, R.id.buttonApply);
        assertEquals("Home", db.getColorGroup(work).groupName);
        // Only id 1 is left: cell 1 dropped 2, and the tap on locked cell 100 went to the store
        // without ticking it.
        assertEquals(asList(1), db.getColorGroup(work).styleIds);

        a = editor(1);
        Dialog before = ShadowDialog.getLatestDialog();
        // Default (id 1) refuses a rename with a toast and opens no dialog, so the latest dialog
        // is still the one seen before.
        click(a, R.id.groupName);
        assertEquals(main.getString(R.string.cannotChangeName), ShadowToast.getTextOfLatestToast());
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void deleteMovesItsWidgetsToTheStoredDefault() {
        // Default gets ids 4, 5 and 6, none of them in Work, so the widget's new background list
        // can only come from the stored Default.
        MyApp.GroupInfo def = db.getColorGroup(1);
        def.styleIds = new ArrayList<>(asList(4, 5, 6));
        db.saveColorGroup(def);
        widget(7, "Desk", group("Work", 1, 2), 1, 2);
        group("Home", 3);
        reload();
        Dialog none = ShadowDialog.getLatestDialog();
        list().getChildAt(3).performLongClick(); // the footer is no group: no menu
        assertSame(none, ShadowDialog.getLatestDialog());
        AlertDialog m = menu(0);
        assertEquals(1, m.getListView().getAdapter().getCount()); // Default: Edit only
        shadowOf(m).clickOnItem(0);
        // Edit on Default opens the editor for group id 1.
        assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra("INTEGER_KEY", 0));
        m = menu(2);
        // Row 2 is Work, with Edit and Delete; item 1 is Delete.
        assertEquals(2, m.getListView().getAdapter().getCount());
        shadowOf(m).clickOnItem(1);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirm message ends with the still-in-use text because Desk uses Work.
        assertTrue(shadowOf(ask).getMessage().toString().endsWith(main.getString(R.string.msgDeleteGroupStillInUse)));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // After the delete, a dialog names the widgets that were moved, printed as a bracketed
        // list.
        assertEquals(main.getString(R.string.affectedWidgetsText) + "\n[Desk]",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals(asList("Default", "Home"), asList(TestSupport.rows(list())));
        MyApp.WidgetConfig desk = db.getWidgetConfig(7);
        assertEquals(1, desk.colorGroupId);
        assertEquals("Default", desk.colorGroupName);
        // Desk now points at Default by id and by name and carries Default's stored ids.
        assertEquals(asList(4, 5, 6), desk.backgroundIds);
    }

    @Test
    public void lockedSchemesOpenTheirStorePage() {
        ColorActivity a = editor(1);
        View locked = cell(a, 100); // Black on Green and Pink, the first paid background
        // Cell 100 is scheme id 101, which is in the hidden list, so it shows the lock; cell 99,
        // id 100, does not.
        assertEquals(View.VISIBLE, locked.findViewById(R.id.primeLock).getVisibility());
        assertEquals(View.GONE, cell(a, 99).findViewById(R.id.primeLock).getVisibility());
        locked.performClick();
        // The tap leaves the count at 100 and opens StoreDetailActivity for the product's sku
        // instead of ticking the cell.
        assertEquals("100", count(a));
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(StoreDetailActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("greenandpink", store.getStringExtra("STRING_KEY"));
    }

    @Test
    public void freeLimitShowsTheUpgradeDialog() {
        // With Default, A and B the add button still opens the editor; once C is added the next
        // tap opens no activity and shows the "mydialog" fragment instead.
        group("A", 1);
        group("B", 2);
        reload();
        tab(R.id.addActionFab).performClick();
        assertEquals(ColorActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        group("C", 3);
        reload();
        tab(R.id.addActionFab).performClick();
        TestSupport.idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        DialogFragment limit = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("mydialog");
        assertEquals(10, limit.getArguments().getInt("DialogTypeKey"));
        ((androidx.appcompat.app.AlertDialog) limit.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // The dialog's positive button leads to StoreActivity.
        assertEquals(StoreActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingWithChangesOffersSaveOrExit() {
        int work = group("Work", 1, 2);
        ColorActivity a = editor(work);
        // With nothing changed, Cancel finishes at once without asking.
        click(a, R.id.buttonCancel);
        assertTrue(a.isFinishing());
        a = editor(work);
        cell(a, 0).performClick();
        // Back after a change asks first; the negative button leaves without saving, so Work keeps
        // [1, 2].
        a.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertTrue(a.isFinishing());
        assertEquals(asList(1, 2), db.getColorGroup(work).styleIds);
        a = editor(work);
        cell(a, 0).performClick();
        // The Up item asks the same question; the positive button saves, so unticking cell 0 (id
        // 1) leaves [2].
        a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(a.isFinishing());
        assertEquals(asList(2), db.getColorGroup(work).styleIds);
    }

    @Test
    public void widgetModeKeepsTheStoredDefaultAndFallsBackToIt() {
        MyApp.GroupInfo def = db.getColorGroup(1);
        def.styleIds = new ArrayList<>(asList(1, 2, 3));
        db.saveColorGroup(def);
        // Desk refers to group 9, which doesn't exist, so the editor must fall back to Default.
        widget(7, "Desk", 9, 1); // group 9 is gone
        ColorActivity a = widgetEditor(7, 9);
        // The fallback shows Default's three stored ids and its name, and the stored Default is
        // left as it was.
        assertEquals("3", count(a));
        assertEquals("Default", ((TextView) a.findViewById(R.id.groupName)).getText().toString());
        assertEquals(asList(1, 2, 3), db.getColorGroup(1).styleIds);
        widget(8, "Wall", 1, 1, 2, 3);
        MyApp.WidgetConfig wall = db.getWidgetConfig(8);
        wall.nextBackgroundId = 2; // shows 3, 2 is next
        db.saveWidget(wall);
        a = widgetEditor(8, 1);
        cell(a, 2).performClick(); // drops 3
        cell(a, 3).performClick(); // adds 4
        click(a, R.id.buttonApply);
        wall = db.getWidgetConfig(8);
        // Dropping 3 and adding 4 gives [1, 2, 4]; current was 3, so this checks that it now
        // points at a kept id.
        assertEquals(asList(1, 2, 4), wall.backgroundIds);
        assertTrue(wall.backgroundIds.contains(wall.currentBackgroundId));
    }

    @Test
    public void schemesAreSeededFromTheColourArrays() {
        // Emptying the scheme table and reseeding must give back the same 420 schemes; a few ids
        // are checked by text colour, background name and group number.
        db.getWritableDatabase().delete("color_scheme", null, null);
        db.resetColorSchemes();
        assertEquals(420, grid(editor(1)).getAdapter().getCount());
        String[] scheme = {"Black Transparent 0", "Yellow Transparent 0", "Blue Black 1", "Yellow Pink Stripes 42"};
        int[] ids = {1, 10, 11, 420};
        for (int i = 0; i < ids.length; i++) {
            MyApp.ColorScheme s = db.getColorScheme(ids[i]);
            assertEquals(scheme[i], s.textColor + " " + s.backgroundName + " " + s.groupNumber);
        }
    }

    @Test
    public void lockedProductsHideTheirSchemes() {
        List<Integer> hidden = db.getSchemeIdsForGroups(editor(1).products);
        // With nothing owned, 320 of the 420 ids are hidden, leaving the 100 that buttonAll ticks;
        // 101 (cell 100) is hidden and 100 is not.
        assertEquals(320, hidden.size());
        assertTrue(hidden.contains(101));
        assertFalse(hidden.contains(100));
        BillingHelper.setOwnedForTest(new Purchase("greenandpink", "", "1", 0));
        ColorActivity a = editor(1);
        click(a, R.id.buttonAll);
        // Owning greenandpink brings 10 back: 420 − 310 = 110 ticked.
        assertEquals("110", count(a));
        hidden = db.getSchemeIdsForGroups(a.products);
        assertEquals(310, hidden.size());
        assertFalse(hidden.contains(101));
        BillingHelper.setOwnedForTest(new Purchase("plusultimate", "", "2", 0));
        a = editor(1);
        click(a, R.id.buttonAll);
        assertEquals("420", count(a));
        // Owning plusultimate unhides every scheme, so all 420 are ticked.
        assertTrue(db.getSchemeIdsForGroups(a.products).isEmpty());
    }

    private int group(String name, Integer... ids) {
        MyApp.GroupInfo g = new MyApp.GroupInfo();
        g.groupName = name;
        g.styleIds = new ArrayList<>(asList(ids));
        // Returns the value saveColorGroup gives back, which the tests use as the group id.
        return db.saveColorGroup(g);
    }

    private void widget(int id, String name, int groupId, Integer... ids) {
        MyApp.WidgetConfig w = new MyApp.WidgetConfig();
        w.widgetId = id;
        w.name = name;
        w.colorGroupId = groupId;
        w.noteIds = new ArrayList<>();
        w.backgroundIds = new ArrayList<>(asList(ids));
        // At least one id is needed, since the last one becomes both the current and the next
        // background.
        w.nextBackgroundId = w.currentBackgroundId = ids[ids.length - 1];
        w.inUse = true;
        db.saveWidget(w);
    }

    private void reload() {
        // Pausing and resuming MainActivity makes the list tab read the database again.
        controller.pause().resume();
        TestSupport.idle();
    }

    private ListView list() {
        return TestSupport.list(main, ColorGroupListFragment.class);
    }

    private View tab(int id) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof ColorGroupListFragment) return f.getView().findViewById(id);
        return null;
    }

    private View row(int i) {
        // Indexes child views, so only rows laid out on screen count, and a footer with no group
        // follows the group rows.
        return list().getChildAt(i).findViewById(R.id.rowView);
    }

    private int status(int i) {
        // Reads the resource id that the status drawable was created from.
        return shadowOf(((ImageView) list().getChildAt(i).findViewById(R.id.statusImage)).getDrawable()).getCreatedFromResId();
    }

    private AlertDialog menu(int i) {
        row(i).performLongClick();
        TestSupport.idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private ColorActivity editor(int groupId) {
        Intent intent = new Intent(main, ColorActivity.class).putExtra("TypeKey", "ColorGroup");
        // Without INTEGER_KEY the editor starts a new group.
        if (groupId != 0) intent.putExtra("INTEGER_KEY", groupId);
        ColorActivity a = (ed = Robolectric.buildActivity(ColorActivity.class, intent).setup()).get();
        TestSupport.idle();
        return a;
    }

    private static ColorActivity widgetEditor(int widgetId, int groupId) {
        ColorActivity a = Robolectric.buildActivity(ColorActivity.class, new Intent().putExtra("TypeKey", "Widget")
                .putExtra("appWidgetId", widgetId).putExtra("INTEGER_KEY", groupId)).setup().get();
        TestSupport.idle();
        return a;
    }

    private static void name(ColorActivity a, String name) {
        assertEquals(Integer.valueOf(2), shadowOf(a).getLastShownDialogId());
        // Robolectric's showDialog calls only onCreateDialog(int); a device calls this one.
        Dialog d = a.onCreateDialog(2, null);
        ((EditText) d.findViewById(R.id.name)).setText(name);
        d.findViewById(R.id.saveButton).performClick();
    }

    private static GridView grid(ColorActivity a) {
        return a.findViewById(R.id.gridColors);
    }

    private static View cell(ColorActivity a, int position) {
        // Builds a fresh view for the position straight from the adapter, so cells beyond the
        // visible ones can be reached; clicks go through the listeners the adapter sets.
        return grid(a).getAdapter().getView(position, null, grid(a));
    }

    private static void click(ColorActivity a, int id) {
        a.findViewById(id).performClick();
    }

    private static String count(ColorActivity a) {
        return ((TextView) a.findViewById(R.id.selectedCount)).getText().toString();
    }
}
