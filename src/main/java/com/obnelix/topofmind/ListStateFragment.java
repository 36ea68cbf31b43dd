/*
 * Base for the list fragments: onAttach stores the context and the shared DatabaseHelper, onCreate
 * brings back a saved scroll position, and onResume rereads the row tap option. onResume reads
 * through the context field, so it relies on onAttach having run first, which the fragment
 * lifecycle guarantees. Subclasses call saveScrollPosition and later use resumeIndex and resumeTop
 * to put the list back where it was.
 */
package com.obnelix.topofmind;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

/*
 * Base of the list fragments (notes, colour groups, widget profiles): 
 * keeps the list's scroll position, the row tap option and the database.
 */
public abstract class ListStateFragment extends Fragment {

    // Screen label sent with analytics events, set by each fragment on resume
    static String screenName = "NONE";
    // First visible row of the list and the pixel offset of its top edge
    int resumeIndex, resumeTop;
    // Whether a row tap opens the editor (true) or the row's context menu (false)
    boolean editOnClick = true;
    Context context;
    // Helper for doing CRUD tasks on the data
    DatabaseHelper repository;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        repository = DatabaseHelper.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restore the scroll position that onSaveInstanceState kept
        if (savedInstanceState != null) {
            // The keys must match the ones written on save; with no saved state both fields stay
            // 0, the top of the list.
            resumeIndex = savedInstanceState.getInt("resumeIndex");
            resumeTop = savedInstanceState.getInt("resumeTop");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read the row tap option, which may have changed in the settings screen
        editOnClick = MyApp.getBooleanPref(context, "EDIT_ON_CLICK", true);
    }

    // Saves the list's scroll position for setSelectionFromTop; every caller passes mode 1
    void saveScrollPosition(int mode, ListView list) {
        // Example: row 5 partly scrolled off by 12 px gives resumeIndex 5 and resumeTop -12.
        resumeIndex = list.getFirstVisiblePosition();
        // An empty list has no child, so the offset falls back to 0
        View firstRow = list.getChildAt(0);
        resumeTop = (firstRow == null) ? 0 : firstRow.getTop();
    }
}
