/*
 * Starts MainActivity twice through Robolectric against a freshly reset database and billing
 * state. The first launch must fill the store with the sample notes, list them in the same order
 * and show the welcome dialog. The second launch must neither seed again nor show the dialog. The
 * print helper writes the toolbar title, the tabs, the rows and the dialog title to standard
 * output so they appear in the test log.
 */
package com.obnelix.topofmind;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static org.junit.Assert.*;

/** The start: MainActivity as the launcher opens it, on a first run and on the next. Prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        // Clears the singletons so the first launch really sees an empty database; otherwise a
        // note store kept from an earlier test would make it look like a second run.
        TestSupport.reset();
    }

    @Test
    public void firstRunSeedsSampleNotesAndWelcomesOnceOnly() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the queued main-looper work, so the seeding and the dialog's show are done before
        // anything is read.
        TestSupport.idle();
        MainActivity main = first.get();
        String[] samples = main.getResources().getStringArray(R.array.sampleNotes);
        String[] rows = TestSupport.rows(TestSupport.list(main, NoteListFragment.class));
        // The welcome dialog is looked up by the tag the app adds its dialogs under.
        DialogFragment welcome = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("mydialog");
        print(main, rows, welcome);

        assertEquals(samples.length, DatabaseHelper.getInstance(main).getAllNotes().size());
        assertEquals(Arrays.asList(samples), Arrays.asList(rows));
        assertNotNull(welcome);
        assertTrue(welcome.getDialog().isShowing());
        // Tearing the first activity down keeps the database, so the second launch finds the
        // seeded notes and must not add them again.
        first.pause().stop().destroy();

        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idle();
        assertEquals(samples.length, DatabaseHelper.getInstance(second.get()).getAllNotes().size());
        // No fragment under the dialog tag means the welcome was shown once only.
        assertNull(second.get().getSupportFragmentManager().findFragmentByTag("mydialog"));
    }

    private static void print(MainActivity main, String[] rows, DialogFragment dialog) {
        System.out.println("Toolbar: " + ((TextView) main.findViewById(R.id.title)).getText());
        TabLayout tabs = main.findViewById(R.id.pager);
        // getSelectedTabPosition marks which of the tabs is on screen.
        for (int i = 0; i < tabs.getTabCount(); i++)
            System.out.println("Tab " + i + (tabs.getSelectedTabPosition() == i ? " (shown): " : ": ") + tabs.getTabAt(i).getText());
        for (String row : rows) System.out.println("  row: " + row);
        if (dialog != null) {
            Dialog d = dialog.getDialog();
            // The title is read from AppCompat's alertTitle view inside the shown dialog.
            System.out.println("Dialog: " + ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText());
        }
    }
}
