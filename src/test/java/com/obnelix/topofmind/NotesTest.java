/*
 * Drives the notes tab of MainActivity and the note editor, EditNoteActivity, under Robolectric,
 * checking both the screens and the database rows and widget configs they leave behind. setUp
 * builds MainActivity and then empties the note table, so each test seeds its own notes through
 * notes(). notes() inserts the rows and then pauses and resumes the activity so the list reloads.
 * The list, row and context helpers read or act on that reloaded list, and every UI step is
 * followed by TestSupport.idle so queued looper work has run before any assertion. The search test
 * polls with await because the filter publishes its result late.
 */
package com.obnelix.topofmind;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The notes jobs: the notes tab of MainActivity and the note editor. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {

    /**
     * Kept so tests can pause and resume MainActivity, which is what makes the notes tab reload
     * from the database after rows change underneath it.
     */
    ActivityController<MainActivity> controller;
    MainActivity main;
    DatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        // Runs before the activity is built, so whatever TestSupport.reset sets up is already in
        // place when MainActivity first loads.
        TestSupport.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idle();
        main = controller.get();
        db = DatabaseHelper.getInstance(main);
        // Empties the table after start-up. The list already on screen is not redrawn until the
        // pause and resume in notes() or a test's own reload.
        db.getWritableDatabase().delete("note", null, null);
    }

    /** Stores notes (content, style), then brings the notes tab back so it reloads. */
    private int[] notes(String... contentAndStyle) {
        // Arguments come in (content, style) pairs. Integer division drops an odd trailing
        // argument: five strings give two notes.
        int[] ids = new int[contentAndStyle.length / 2];
        for (int i = 0; i < ids.length; i++) {
            MyApp.Note note = new MyApp.Note();
            note.content = contentAndStyle[2 * i];
            note.style = contentAndStyle[2 * i + 1];
            // Called for its side effect: plainTextDropsTagsAndStyleIndexFollowsTypeface shows it
            // fills plainText, so the inserted note carries its tag-free text.
            note.getPlainText();
            ids[i] = db.insertNote(note);
        }
        // Pause then resume makes the notes tab reload the table; idle lets that reload finish
        // before the ids are returned.
        controller.pause().resume();
        TestSupport.idle();
        return ids;
    }

    /**
     * Saves widget config widgetId showing noteIds in the given order, with the first id as the
     * current note. At least one id is required, or reading noteIds[0] throws.
     */
    private void widget(int widgetId, String name, int... noteIds) {
        MyApp.WidgetConfig config = new MyApp.WidgetConfig();
        config.widgetId = widgetId;
        config.name = name;
        config.noteIds = new ArrayList<>();
        for (int id : noteIds) config.noteIds.add(id);
        config.currentNoteId = noteIds[0];
        config.backgroundIds = new ArrayList<>(Arrays.asList(1));
        db.saveWidget(config);
    }

    private ListView list() {
        return TestSupport.list(main, NoteListFragment.class);
    }

    private View row(int position) {
        // A null convertView makes the adapter build a fresh row. The result reflects the data
        // bound now, even if the ListView has never been laid out.
        return list().getAdapter().getView(position, null, list()).findViewById(R.id.rowView);
    }

    /** Chooses an item of a row's context menu. */
    private boolean context(int itemId, int position) {
        // The row position doubles as the row id; the activity reads the chosen row from this
        // info.
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row(position), position, position);
        // getMenuInfo is overridden so the handler receives the info built above, as a real
        // context-menu click would supply.
        MenuItem item = new RoboMenuItem(itemId) {
            @Override public android.view.ContextMenu.ContextMenuInfo getMenuInfo() { return info; }
        };
        // FEATURE_CONTEXT_MENU routes the item the way the platform routes a context-menu choice,
        // reaching whichever context-item handler the activity or fragment declares. The result
        // says whether it was handled.
        boolean handled = main.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
        TestSupport.idle();
        return handled;
    }

    private EditNoteActivity editor(Intent intent) {
        EditNoteActivity editor = Robolectric.buildActivity(EditNoteActivity.class, intent).setup().get();
        TestSupport.idle();
        return editor;
    }

    private Object preview(EditNoteActivity editor) {
        // Returns the preview Bitmap itself, so assertNotSame only passes if an edit produced a
        // new bitmap rather than leaving the old one.
        return ((BitmapDrawable) ((ImageView) editor.findViewById(R.id.widgetPreview)).getDrawable()).getBitmap();
    }

    @Test
    public void listShowsEveryNoteStyledAndInUseThenTheHintWhenEmpty() {
        // Inserted as beta, Alpha, gamma but expected as Alpha, beta, gamma, so the list is
        // ordered by text, not insertion, and the HTML note shows with its tags removed.
        int[] ids = notes("beta", "Bold", "<i>Alpha</i>", "HTML", "gamma", "Normal");
        // The widget holds only beta, so beta's status image must be radio_on and gamma's
        // radio_off.
        widget(7, "Home", ids[0]);
        // A second reload, because the widget was saved after notes() had already reloaded the
        // list.
        controller.pause().resume();
        TestSupport.idle();

        assertEquals(Arrays.asList("Alpha", "beta", "gamma"), Arrays.asList(TestSupport.rows(list())));
        View beta = list().getAdapter().getView(1, null, list());
        assertTrue(((TextView) beta.findViewById(R.id.textNote)).getText() instanceof Spanned);
        assertEquals(R.drawable.btn_radio_on, shadowOf(((ImageView) beta.findViewById(R.id.statusImage)).getDrawable()).getCreatedFromResId());
        View gamma = list().getAdapter().getView(2, null, list());
        assertEquals(R.drawable.btn_radio_off, shadowOf(((ImageView) gamma.findViewById(R.id.statusImage)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, main.findViewById(R.id.emptyListHint).getVisibility());

        // With every note gone the list must be empty and the hint shown; tapping the hint opens
        // the editor in create mode.
        db.getWritableDatabase().delete("note", null, null);
        controller.pause().resume();
        TestSupport.idle();
        assertEquals(0, TestSupport.rows(list()).length);
        View hint = main.findViewById(R.id.emptyListHint);
        assertEquals(View.VISIBLE, hint.getVisibility());
        hint.performClick();
        assertEquals("MAIN_CREATE", shadowOf(main).getNextStartedActivity().getStringExtra("NOTE_EDIT_ACTION"));
    }

    @Test
    public void createStylesThePreviewSavesAndRefusesEmptyText() {
        notes("beta", "Normal");
        main.findViewById(R.id.addActionFab).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("MAIN_CREATE", intent.getStringExtra("NOTE_EDIT_ACTION"));
        EditNoteActivity editor = editor(intent);

        // Saving empty text must only toast and keep the editor open.
        editor.findViewById(R.id.buttonSave).performClick();
        assertEquals(editor.getString(R.string.msgFieldEmpty), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        Object before = preview(editor);
        ((EditText) editor.findViewById(R.id.editNote)).setText("alpha");
        assertNotSame(before, preview(editor));
        // Each style toggle must redraw the preview. Bold and Italic together are later saved as
        // "Bold Italic", and the right toggle as alignment "Right".
        for (int id : new int[] {R.id.boldImage, R.id.italicImage, R.id.rightImage}) {
            before = preview(editor);
            editor.findViewById(id).performClick();
            assertNotSame(before, preview(editor));
        }
        ((SeekBar) editor.findViewById(R.id.seekTextSize)).setProgress(30);
        assertTrue(((TextView) editor.findViewById(R.id.textTextSize)).getText().toString().endsWith("(30pt)"));
        RecyclerView fonts = editor.findViewById(R.id.fontChoicesRV);
        // findViewHolderForAdapterPosition only finds bound holders. The RecyclerView is measured
        // and laid out wide enough that font position 3 is bound, and picking it saves fontIndex
        // 3.
        fonts.measure(0, 0);
        fonts.layout(0, 0, 2000, 100);
        fonts.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.fontChoiceBox).performClick();
        editor.findViewById(R.id.buttonSave).performClick();
        assertTrue(editor.isFinishing());

        controller.pause().resume();
        TestSupport.idle();
        assertEquals(Arrays.asList("alpha", "beta"), Arrays.asList(TestSupport.rows(list())));
        // Relies on getAllNotes iterating the new note "alpha" first.
        MyApp.Note saved = db.getAllNotes().values().iterator().next();
        assertEquals(Arrays.asList("alpha", "Bold Italic", "Right", 30, 3),
                Arrays.asList(saved.content, saved.style, saved.alignment, saved.textSize, saved.fontIndex));
    }

    @Test
    public void rowTapEditsTheNoteAndRedrawsTheWidgets() {
        int[] ids = notes("alpha", "Normal", "beta", "Normal");
        widget(7, "Home", ids[1]);
        // Alignment is changed behind the editor's back, so the toggle assertion below checks that
        // the editor's initial toggles follow the stored note.
        MyApp.Note beta = db.getNote(ids[1]);
        beta.alignment = "Right";
        beta.updateInDatabase();
        row(1).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("MAIN_EXISTING", intent.getStringExtra("NOTE_EDIT_ACTION"));
        // The note id travels as a String extra, not an int.
        assertEquals("" + ids[1], intent.getStringExtra("THE_ID"));
        EditNoteActivity editor = editor(intent);
        EditText text = editor.findViewById(R.id.editNote);
        assertEquals("beta", text.getText().toString());
        assertTrue(editor.styleToggles[2].active && !editor.styleToggles[1].active);

        text.setText("beta two");
        editor.findViewById(R.id.buttonSave).performClick();
        assertEquals("beta two", db.getNote(ids[1]).content);
        assertEquals("alpha", db.getNote(ids[0]).content);
        // beta is shown by widget 7, so saving it must start the TOUCH_OPTION service for widget
        // 7. Saving alpha would not name this widget.
        Intent redraw = shadowOf(editor).getNextStartedService();
        assertEquals("TOUCH_OPTION", redraw.getAction());
        assertEquals(7, redraw.getIntExtra("appWidgetId", 0));
        // From the widget, whose scheme is Yellow on Pink Stripes: the preview draws it
        MyApp.WidgetConfig home = db.getWidgetConfig(7);
        home.currentBackgroundId = 420;
        db.saveWidget(home);
        // The WIDGET_EXISTING route builds its preview from the widget's current background, so it
        // must still yield a bitmap for the background stored just above.
        assertNotNull(preview(editor(new Intent().putExtra("NOTE_EDIT_ACTION", "WIDGET_EXISTING").putExtra("appWidgetId", 7).putExtra("THE_ID", "" + ids[1]))));
    }

    @Test
    public void copyStoresASeparateNoteAndLeavesTheOriginal() {
        int[] ids = notes("alpha", "Normal", "beta", "Italic");
        // Row 1 is beta; the copy keeps its text and style but gets its own id.
        assertTrue(context(R.id.itemCopy, 1));
        assertEquals(Arrays.asList("alpha", "beta", "beta"), Arrays.asList(TestSupport.rows(list())));
        ArrayList<MyApp.Note> all = new ArrayList<>(db.getAllNotes().values());
        // Index 2 relies on getAllNotes returning the copy last.
        MyApp.Note copy = all.get(2);
        assertNotEquals(ids[1], copy.numericId);
        assertEquals("Italic", copy.style);
        copy.content = "changed";
        copy.updateInDatabase();
        assertEquals("beta", db.getNote(ids[1]).content);
    }

    @Test
    public void shareSendsThePlainTextThroughAChooser() {
        notes("alpha", "Normal", "<b>beta</b> two", "HTML");
        // Row 1 is the HTML note. Its shared text is the plain form, with "<b>beta</b> two"
        // becoming "beta two".
        assertTrue(context(R.id.itemShare, 1));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("beta two", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void deleteAsksThenRemovesTheNoteFromItsWidgets() {
        int[] ids = notes("alpha", "Normal", "beta", "Normal");
        // The widget shows beta (current) and alpha, so deleting either note hits a note still in
        // use.
        widget(7, "Home", ids[1], ids[0]);
        controller.pause().resume();
        TestSupport.idle();

        // Row 0 is alpha. After confirming, alpha is dropped from widget 7's noteIds, leaving only
        // beta, and a second dialog names the affected widget in brackets.
        context(R.id.itemDelete, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().endsWith(main.getString(R.string.msgDeleteNoteStillInUse)));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals(Arrays.asList("beta"), Arrays.asList(TestSupport.rows(list())));
        assertEquals(Arrays.asList(ids[1]), db.getWidgetConfigMap().get(7).noteIds);
        assertEquals(main.getString(R.string.noteRemovedWidgetText) + "\n[Home]",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Row 0 is now beta, the widget's last note, so the in-use warning appears again.
        context(R.id.itemDelete, 0);
        ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().endsWith(main.getString(R.string.msgDeleteNoteStillInUse)));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        list().layout(0, 0, 480, 800);
        assertEquals(0, TestSupport.rows(list()).length);
        assertTrue(db.getAllNotes().isEmpty());
    }

    @Test
    public void searchFiltersMarksActsOnTheShownNoteClearsAndCloses() throws Exception {
        notes("alpha", "Normal", "Beta one", "Normal", "gamma beta", "Normal");
        main.onOptionsItemSelected(new RoboMenuItem(R.id.itemSearch));
        TestSupport.idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.searchView).getVisibility());
        TextView search = main.findViewById(R.id.searchText);
        // Matching ignores case: "BETA" keeps "Beta one" and "gamma beta" and drops "alpha".
        search.setText("BETA");
        await(2);
        assertEquals(Arrays.asList("Beta one", "gamma beta"), Arrays.asList(TestSupport.rows(list())));
        Spanned marked = (Spanned) ((TextView) list().getAdapter().getView(1, null, list()).findViewById(R.id.textNote)).getText();
        BackgroundColorSpan span = marked.getSpans(0, marked.length(), BackgroundColorSpan.class)[0];
        // In "gamma beta" the highlight starts at 6, the length of "gamma ", where the match
        // begins.
        assertEquals(6, marked.getSpanStart(span));

        // Position 1 refers to the filtered list, so the shared note is "gamma beta", not the
        // unfiltered row 1.
        context(R.id.itemShare, 1);
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("gamma beta", send.getStringExtra(Intent.EXTRA_TEXT));

        // Clearing the search box brings all three notes back; back then hides the search bar.
        main.findViewById(R.id.searchX).performClick();
        await(3);
        assertEquals("", search.getText().toString());
        main.onBackPressed();
        TestSupport.idle();
        assertEquals(View.GONE, main.findViewById(R.id.searchView).getVisibility());
        assertEquals(3, TestSupport.rows(list()).length);
    }

    /** The filter runs on its own thread, then publishes on the main looper. */
    private void await(int rows) throws InterruptedException {
        // Polls up to 200 times at 10 ms, about two seconds. On timeout it returns quietly and the
        // caller's row assertion reports the failure.
        for (int i = 0; i < 200 && TestSupport.rows(list()).length != rows; i++) {
            Thread.sleep(10);
            TestSupport.idle();
        }
    }

    @Test
    public void sharedTextOpensTheEditorAndSavesANewNote() {
        notes("alpha", "Normal");
        // An ACTION_SEND text/plain intent opens the editor prefilled with the shared text; saving
        // adds a second note, found at index 1.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "from another app");
        EditNoteActivity editor = editor(share);
        assertEquals("from another app", ((EditText) editor.findViewById(R.id.editNote)).getText().toString());
        editor.findViewById(R.id.buttonSave).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(2, db.getAllNotes().size());
        assertEquals("from another app", new ArrayList<>(db.getAllNotes().values()).get(1).content);
    }

    @Test
    public void plainTextDropsTagsAndStyleIndexFollowsTypeface() {
        MyApp.Note note = new MyApp.Note();
        note.content = "<b>Hi</b> <i>there</i> &amp; you";
        // Tags are stripped but entities are left as written, so "&amp;" survives.
        assertEquals("Hi there &amp; you", note.getPlainText());
        assertEquals("Hi there &amp; you", note.plainText);
        // HTML and null both map to index 0. The final assertion shows getStyleIndex also replaces
        // a null style with "Normal".
        String[] styles = {"Normal", "Bold", "Italic", "Bold Italic", "HTML", null};
        int[] indexes = {0, 1, 2, 3, 0, 0};
        for (int i = 0; i < styles.length; i++) {
            note.style = styles[i];
            assertEquals(styles[i], indexes[i], note.getStyleIndex());
        }
        assertEquals("Normal", note.style);
    }
}
