package com.obnelix.topofmind;

import android.widget.Filter;

import java.util.LinkedHashMap;

/**
 * Keeps notes whose content contains the constraint, ignoring case, in the original map order.
 */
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
		String sFilter = constraint.toString().toLowerCase();
		for (int nCount = 0; nCount < adapter.outer.noteMap.size(); nCount++)
		{
			// Every entry must be a MyApp.Note, or this cast throws.
			MyApp.Note note = (MyApp.Note) adapter.outer.noteMap.get(keys[nCount]);
			if (note.content.toLowerCase().contains(sFilter.toString()))
			{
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
		// Map and key snapshot are swapped together so positions stay aligned.
		adapter.noteMap = (LinkedHashMap<Integer, MyApp.Note>)results.values;
		adapter.keys = adapter.noteMap.keySet().toArray();
		adapter.notifyDataSetChanged();
	}
}
