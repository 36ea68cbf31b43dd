package com.obnelix.topofmind;

import android.widget.Filter;

import java.util.LinkedHashMap;

// Filters the notes of the adapter's activity by their text.
class FilterAdapterBridge extends Filter {

    final EditWidgetActivity.NoteListAdapter adapter;

    FilterAdapterBridge(EditWidgetActivity.NoteListAdapter adapter) {
        super();
        this.adapter = adapter;
    }

    // Hand the filtered notes to the adapter and refresh it.
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // The filtered map replaces the adapter's map and key array, and the activity's cached
        // items share that same array.
        adapter.noteKeys = (adapter.notesById = (LinkedHashMap<Integer, MyApp.Note>) results.values).keySet().toArray();
        adapter.activity.cachedItems = adapter.noteKeys;
        adapter.notifyDataSetChanged();
    }

    // Keeps every note whose text contains the constraint, ignoring case.
    @Override
    protected FilterResults performFiltering(CharSequence charSequence) {
        FilterResults filterResults = new FilterResults();
        LinkedHashMap<Integer, MyApp.Note> filteredList = new LinkedHashMap<>();
        // This always searches the activity's full note map, not the current filtered set.
        Object[] keys = adapter.activity.notesById.keySet().toArray();

        String lowercaseCharSequence = charSequence.toString().toLowerCase();
        for (int i=0; i<adapter.activity.notesById.size(); i++) {
            MyApp.Note note = adapter.activity.notesById.get(keys[i]);
            if (note.content.toLowerCase().contains(lowercaseCharSequence)) {
                // The map is keyed by note id in the activity's order, so a repeated id keeps only
                // the last note.
                filteredList.put(note.numericId, note);
            }
        }
        filterResults.count = filteredList.size();
        filterResults.values = filteredList;
        return filterResults;
    }
}
