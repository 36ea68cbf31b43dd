/*
 * Holds the helpers every test class calls. reset clears the DatabaseHelper and FontCatalog
 * singletons by reflection and drops any owned purchase; tests call it in setUp before building
 * any activity. idle runs the pending main-looper tasks, and list with rows reads a tab's note
 * list as text.
 */
package com.obnelix.topofmind;

import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.obnelix.topofmind.billing.BillingHelper;

import java.lang.reflect.Field;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests: Robolectric keeps static fields between tests, so each test starts clean. */
final class TestSupport {

    static void reset() throws Exception {
        for (Class<?> c : new Class<?>[] {DatabaseHelper.class, MyApp.FontCatalog.class}) {
            // Setting the private static instance field to null makes the next getInstance build a
            // new object; if the field were renamed, getDeclaredField would throw
            // NoSuchFieldException and setUp would fail.
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        BillingHelper.setOwnedForTest(null);
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** The list a tab fragment of this class shows. */
    static ListView list(FragmentActivity activity, Class<? extends Fragment> tab) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (tab.isInstance(f)) return f.getView().findViewById(R.id.listNotes);
        // Null when no fragment of that class is attached, as for a tab the pager has not created
        // yet.
        return null;
    }

    /** The text of each row's textNote view, headers and footers left out. */
    static String[] rows(ListView list) {
        int first = list.getHeaderViewsCount();
        // The adapter count includes header and footer views: with 1 header, 5 notes and 1 footer
        // the count is 7, giving 5 rows read from positions 1 to 5.
        String[] rows = new String[list.getAdapter().getCount() - first - list.getFooterViewsCount()];
        for (int i = 0; i < rows.length; i++)
            rows[i] = ((TextView) list.getAdapter().getView(first + i, null, list).findViewById(R.id.textNote)).getText().toString();
        return rows;
    }
}
