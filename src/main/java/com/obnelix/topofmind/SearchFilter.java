/*
 * Filters the activity's notes by a case-insensitive substring match on their content and hands
 * the matches to the adapter. performFiltering builds a new map keyed by numericId, in the source
 * map's order. publishResults swaps that map into the adapter, rebuilds the adapter's key array
 * from it and triggers a redraw.
 */
package com.obnelix.topofmind;

import android.widget.Filter;

import java.util.LinkedHashMap;

class SearchFilter extends Filter
{
	final LoadActivity.NoteAdapter adapter;

	SearchFilter(LoadActivity.NoteAdapter adapter) 
	{
		super();
		this.adapter = adapter;
	}

	@Override
	protected FilterResults performFiltering(CharSequence constraint)
	{
		FilterResults results = new FilterResults();

		LinkedHashMap<Integer, MyApp.Note> noteMap = new LinkedHashMap<>();
		Object[] keys = adapter.outer.noteMap.keySet().toArray();
		String filterString = constraint.toString().toLowerCase();
		for (int i = 0; i < adapter.outer.noteMap.size(); i++)
		{
			MyApp.Note note = adapter.outer.noteMap.get(keys[i]);
			if (note.content.toLowerCase().contains(filterString))
			{
				// Notes are keyed by numericId, so two matches that share an id collapse into the
				// later one.
				noteMap.put(note.numericId, note);
			}
		}

		results.count = noteMap.size();
		results.values = noteMap;

		return(results);
	}

	@Override
	protected void publishResults(CharSequence constraint, FilterResults results)
	{
		adapter.noteMap = (LinkedHashMap<Integer, MyApp.Note>)results.values;
		adapter.keys = adapter.noteMap.keySet().toArray();
		adapter.notifyDataSetChanged();
	}
}
