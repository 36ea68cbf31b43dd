/*
 * Shows the stored notes in a ListView, marks those that any widget configuration references, and
 * offers search, edit, duplicate, share and delete on them. onResume registers a local broadcast
 * receiver and calls reloadNotes, which reads the notes and the in-use note ids from the
 * repository and builds a fresh NoteAdapter over the full map. Broadcasts either toggle search or
 * route a back press. While search is open, NoteFilter swaps a filtered map into the adapter, but
 * the fragment's own map keeps every note. onPause saves the scroll position and unregisters the
 * receiver.
 */
package com.obnelix.topofmind;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.SparseIntArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Fragment containing a list of notes, managing widget configurations
 */
public class NoteListFragment extends ListStateFragment implements View.OnClickListener {
	
	/**
	 * Set in onAttach and cast to MainActivity in onCreateView and toggleSearch.
	 */
	Activity host;
	View rootView;
	/**
	 * Snapshot of the keys of notes in insertion order, rebuilt in reloadNotes whenever the map is
	 * replaced.
	 */
	Object[] noteKeys;
	ListView noteList;
	/**
	 * Full note map keyed by numeric id; NoteFilter always filters from this map, never from the
	 * adapter's copy.
	 */
	LinkedHashMap<Integer,MyApp.Note> notes = new LinkedHashMap<Integer, MyApp.Note>();
	/**
	 * Ids of notes named by any widget_conf row, each stored as key and value equal to itself so
	 * isInUse can test for a nonzero value.
	 */
	SparseIntArray inUseIds;
	/**
	 * Together with the ShowHintsKey preference, decides whether the empty-list hint appears.
	 */
	boolean showHints = true;
	
	NoteAdapter adapter;
	MyApp.FontCatalog fontProvider;
	/**
	 * Changed only by toggleSearch; getView uses it to choose highlighting, and the receiver uses
	 * it to decide what a back press does.
	 */
	boolean searchActive;
	/**
	 * Lowercased search text, matched against each note's lowercased plain text in getView.
	 */
	String searchQuery;
	
	Toolbar toolbar;
	RelativeLayout titleLayout;
	TextView titleView;

	ImageView backArrow;
	RelativeLayout searchBar;
	TextView searchText;
	/**
	 * Kept so the close path can remove exactly the watcher that the last opening added.
	 */
	TextWatcher searchWatcher;
	ImageView clearSearch;
	
	TextView messageView;
	FloatingActionButton addButton;
	ImageView newButton;
	LinearLayout emptyHint;
	TextView gotItButton, cancelButton, listBackButton, applyButton;

	/** Receives search and back-press notifications */
   	private BroadcastReceiver receiver = new BroadcastReceiver() {
      	@Override
      	public void onReceive(Context context, Intent intent) {
      		// Drops broadcasts that arrive when the fragment has no host or is no longer added.
      		if(host != null && isAdded()) {
      			Bundle extras = intent.getExtras();
      			String message = extras.getString("BroadActionIntentKey");

      			if("SearchOptionChosen".equals(message)) {
      				toggleSearch();
	      		} else if("BackPressed".equals(message)) {
	      			// A back press closes an open search first and reaches the activity only when
	      			// no search is active.
	      			if(searchActive)
	      				toggleSearch();
	      			else {
	      				MainActivity act = (MainActivity) getActivity();
	      				act.handleBackPress();
	      			}
	      		}
      		}
      	}
	};
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			this.host = activity;
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Flips the toolbar between title mode and search mode. Closing points the adapter back at the
	 * full map, clears the query and rebuilds through reloadNotes. Opening clears the text, shows
	 * the keyboard, runs an empty filter and attaches a watcher that filters on each keystroke.
	 */
	void toggleSearch() {
		if(searchActive) {
			titleView.setVisibility(View.VISIBLE);
			backArrow.setVisibility(View.GONE);
			searchBar.setVisibility(View.GONE);
			// Removing the watcher first keeps later text changes from starting new filter runs
			// after search is closed.
			searchText.removeTextChangedListener(searchWatcher);
			((MainActivity)getActivity()).hideKeyboard(searchText);
			adapter.notes = notes;
			adapter.noteKeys = adapter.notes.keySet().toArray();
			adapter.notifyDataSetChanged();
			
			searchQuery = "";
			searchActive = false;
			// reloadNotes then replaces the adapter again, so the list ends up showing the freshly
			// loaded notes.
			reloadNotes();
		} else {
			titleView.setVisibility(View.GONE);
			backArrow.setVisibility(View.VISIBLE);
			searchBar.setVisibility(View.VISIBLE);
			// The text is cleared before the new watcher is attached, so this clearing does not
			// trigger filtering.
			searchText.setText(null);
			searchText.setHint(this.getResources().getString(R.string.menuItemSearch) + " " + 
			                   this.getResources().getString(R.string.notes).toLowerCase());
			((MainActivity)host).showKeyboard(searchText);
			// An empty constraint is contained in every content string, so the adapter receives a
			// filtered copy that holds all notes.
			adapter.getFilter().filter(searchText.getText().toString());
			
			searchText.addTextChangedListener(searchWatcher = new TextWatcher() {
			    @Override
			    public void afterTextChanged(Editable s) { }

			    @Override
			    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			    @Override
			    public void onTextChanged(CharSequence s, int start, int before, int count) {
			    	// The filter result arrives later through publishResults, and by then
			    	// searchQuery already holds the new text used for highlighting.
			    	adapter.getFilter().filter(s);
					searchQuery = s.toString().toLowerCase();
			    	// INVISIBLE rather than GONE keeps the clear button's space in the layout
			    	// while the field is empty.
			    	if(searchText.getText().toString().isEmpty())
			    		clearSearch.setVisibility(View.INVISIBLE);
			    	else 
			    		clearSearch.setVisibility(View.VISIBLE);
			    }
			});
			searchActive = true;
		}
	}
	
	/**
	 * Fills a custom adapter with data and sets it as the source for the list of notes. 
	 */
	@SuppressLint({ "InflateParams", "ClickableViewAccessibility" })
	public class NoteAdapter extends BaseAdapter implements View.OnClickListener, View.OnCreateContextMenuListener, Filterable {
		
		// Either the fragment's full map or a filtered map that NoteFilter publishes.
		LinkedHashMap<Integer, MyApp.Note> notes;
		// Maps list positions to map keys. It must be rebuilt whenever notes is replaced, or
		// getView and getItem would index stale keys.
		Object[] noteKeys;
		// Scratch fields overwritten for each row in getView: raw content and its plain-text form.
		String currentText, displayText;
		
		public NoteAdapter(LinkedHashMap<Integer,MyApp.Note> notes, ListView listView) {
			this.notes = notes;
			noteKeys = notes.keySet().toArray();
			
			// A new adapter is built on every reload, so this check keeps the same ListView from
			// gaining a second footer.
			if(listView.getFooterViewsCount() == 0) {
				// Create a blank listview footer
				View footerView = getActivity().getLayoutInflater().inflate(R.layout.listview_goals_footer, listView, false );
				TextView textView = (TextView) footerView.findViewById(R.id.textView);
				textView.setBackgroundColor(getResources().getColor(R.color.WHITE));
				
				// Add the view to the list
				listView.addFooterView(footerView);
			}
		}
		
		@Override
		public Filter getFilter() {
			return new NoteFilter();
		}
		
		// Turns a list position into a note id through the key array, e.g. position 0 gives the id
		// of the first note in map order.
		public int getNoteId(int i) {
			return notes.get(noteKeys[i]).numericId;
		}
			
		@Override
		public int getCount() {
			// Matches noteKeys.length only as long as both are updated together.
			return notes.size();
		}
	
		@Override
		public Object getItem(int i) {
			return notes.get(noteKeys[i]).content;
		}
		
		@Override
		public long getItemId(int i) {
			// Returns the position itself, so ids are not stable across reloads or filtering.
			return i;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			
			// A ViewHolder keeps references to children views to avoid repeated findViewById lookups
			class RowHolder {				
				public ImageView iconView;
		  		public ImageView statusView;
		  		public CheckBox checkBox;
		  		public TextView textView;
		  		public View rowView;
			}
									
			// Inflate the view and attach a holder
		 	RowHolder holder;
		 	// Rows are inflated only when no recycled view is offered; recycled rows reuse the
		 	// holder stored in their tag.
		 	if(convertView == null) { 
		 		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.row, null, true);

				holder = new RowHolder();		    		    
		    	holder.rowView = convertView.findViewById(R.id.rowView);
		    	holder.iconView = (ImageView) convertView.findViewById(R.id.imageView);
		    	holder.textView = (TextView)  convertView.findViewById(R.id.textNote);
		    	holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
		    	holder.statusView = (ImageView) convertView.findViewById(R.id.statusImage);
		    	convertView.setTag(holder);
		    	
		    } else {		
		    	holder = (RowHolder) convertView.getTag();
		    }	
		 	// Every row gets the note icon and a hidden checkbox, whichever row layout state was
		 	// recycled.
		 	holder.iconView.setImageResource(R.drawable.ic_note_black_24dp);
		 	holder.checkBox.setVisibility(View.GONE);

			currentText = notes.get(noteKeys[index]).content;	
			displayText = notes.get(noteKeys[index]).getPlainText();
			
			String myStyle = notes.get(noteKeys[index]).style;
			// A missing or empty style becomes "Normal", which falls through to the plain setText
			// branch.
			if(myStyle == null || myStyle.length() <= 0)
				myStyle = "Normal";
			
			// While a query is present, highlighting takes precedence over styling. Example: query
			// "milk" with plain text "Buy Milk now" gives start 4 and end 8, so "Milk" gets a
			// yellow background.
			if(searchActive && searchQuery != null && !searchQuery.isEmpty()) {
				
				int start = displayText.toLowerCase().indexOf(searchQuery);		
				int end = start + searchQuery.length();
				
				// Without a match in the plain text, the raw content is shown with no highlight
				// and no style.
				if(start < 0 || end > displayText.length()) {
					holder.textView.setText(currentText);
				} else {
					int hilite = Color.YELLOW;  
					Spannable span = new SpannableString(displayText);
					span.setSpan(new BackgroundColorSpan(hilite), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					holder.textView.setText(span);					
				}
				
			} else if("HTML".equals(myStyle)) {
				// Html.fromHtml treats newlines as whitespace, so line breaks are turned into <br
				// /> tags to keep them.
				currentText = currentText.replaceAll("\\r?\\n", "<br />");
				holder.textView.setText(Html.fromHtml(currentText));
			} else if("Italic".equals(myStyle)) {
				// The remaining styles wrap the content in tags and parse it, so any markup inside
				// the content is also applied.
				holder.textView.setText(Html.fromHtml("<i>" + currentText + "</i>"));
			} else if("Bold".equals(myStyle)) {
				holder.textView.setText(Html.fromHtml("<b>" + currentText + "</b>"));
			} else if("Bold Italic".equals(myStyle)) {				 
				holder.textView.setText(Html.fromHtml("<b><i>" + currentText + "</i></b>"));
			} else {
				holder.textView.setText(currentText);
			}

			// fontIndex selects the row's typeface from the shared font catalog.
			Typeface myFont = fontProvider.getTypeface(notes.get(noteKeys[index]).fontIndex);
			holder.textView.setTypeface(myFont);

			// Set a different color for rows that are in use by at least one widget
		  	if(isInUse(getNoteId(index))) {
		  		holder.statusView.setImageResource(R.drawable.btn_radio_on);
		  		holder.rowView.setBackgroundDrawable(MyApp.createClickDrawable(R.color.IN_USE));
			} else {
		  		holder.statusView.setImageResource(R.drawable.btn_radio_off);
		  		holder.rowView.setBackgroundDrawable(MyApp.createClickDrawable(R.color.NOT_IN_USE));
			}
		  	
			// React to row taps and long taps
		  	holder.rowView.setOnClickListener((view) -> {
		  		if(editOnClick)
		  			openEditor(getNoteId(index));
		  		else
		  			getActivity().openContextMenu(view);
		  	});

		  	// Returning false leaves the long press unconsumed.
		  	holder.rowView.setOnLongClickListener((view) -> false);
		
		 	return convertView;				
		}

		@Override
		public void onCreateContextMenu(ContextMenu arg0, View arg1, ContextMenu.ContextMenuInfo arg2) {}
		@Override
		public void onClick(View v) {}

		/** Filters the fragment's notes by their content */
		class NoteFilter extends Filter {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				final FilterResults results = new FilterResults();
				// LinkedHashMap keeps the matches in the original note order.
				LinkedHashMap<Integer, MyApp.Note> newList = new LinkedHashMap<Integer, MyApp.Note>();
				Object[] origKeys = NoteListFragment.this.notes.keySet().toArray();

				final String filterString = constraint.toString().toLowerCase();

				for(int i = 0; i < NoteListFragment.this.notes.size(); i++) {
					
					MyApp.Note note = NoteListFragment.this.notes.get(origKeys[i]);
					if(note.content.toLowerCase().contains(filterString))
						newList.put(note.numericId, note);
				}

				results.count = newList.size();
				results.values = newList;

				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Inform the adapter about the filtered list
				NoteAdapter.this.notes = (LinkedHashMap<Integer, MyApp.Note>) results.values;
				NoteAdapter.this.noteKeys = NoteAdapter.this.notes.keySet().toArray();
				NoteAdapter.this.notifyDataSetChanged();
			}
		}
	}
	
	/** 
	 * Delete a note from the database and removes its id from all widget rows, 
	 * cycling the layout of any widget that was using it.
	 * @param id   the note ID
	 */
	private void deleteNote(int id) {
		// Names of the widgets that lost this note, listed in the dialog.
		ArrayList<String> foundWidgets = new ArrayList<String>();
		
		repository.getWritableDatabase().delete("note", "_id = " + id, null);
		
		// Uses inUseIds from the last reload, taken before the row was deleted.
		if(isInUse(id)) {
			LinkedHashMap<Integer, MyApp.WidgetConfig> widgetConfigs = repository.getWidgetConfigMap();
			final Object[] configIds = widgetConfigs.keySet().toArray();
			
			for(int i = 0; i < widgetConfigs.size(); i++) {     
				if(widgetConfigs.get(configIds[i]).noteIds.contains(id)) {
					// The boxed id makes the call remove by value; with a List, an int argument
					// would be read as an index.
					widgetConfigs.get(configIds[i]).noteIds.remove(Integer.valueOf(id));
					
					widgetConfigs.get(configIds[i]).cycleNoteId();     
					// Each changed configuration is saved after its note id is cycled.
					repository.saveWidget((widgetConfigs.get(configIds[i])));
					foundWidgets.add(widgetConfigs.get(configIds[i]).name);
				}
			}
			
			// The names appear in ArrayList form, e.g. "[Home, Work]", on a new line after the
			// message.
			String msg = getString(R.string.noteRemovedWidgetText) + "\n" + foundWidgets;
			DialogInterface.OnClickListener cancelListener = (dialog, which) -> {};
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(msg)
				.setNeutralButton("OK", cancelListener).show();
		}
		
		// Reloading refreshes both the list and the in-use colours after the deletion.
		reloadNotes();
	}

	/**
	 * Open an existing note in the note editor
	 * @param id   the note ID
	 */
	private void openEditor(int id) {
		Activity act = (MainActivity) getActivity();
		Intent intent = new Intent(act, EditNoteActivity.class);
		intent.putExtra("NOTE_EDIT_ACTION", "MAIN_EXISTING");
		// The id is passed as a String extra together with the "MAIN_EXISTING" action.
		intent.putExtra("THE_ID", "" + id);
		act.startActivity(intent);
	}

	/** 
	 * Loads notes from the database and creates an Adapter to populate the ListView with them.
	 * Also loads the ids of notes used by widgets so rows that are already being used by a 
	 * widget can be colored differently and controlled appropriately when deleting.
	 */
	private void reloadNotes() {
	
		// Clearing the old map also empties any adapter that still holds it; a new adapter is set
		// below in every case.
		notes.clear();
		// The repository's map replaces the field, so the map cleared above is no longer the one
		// used.
		notes = repository.getAllNotes();		
		noteKeys = notes.keySet().toArray();		

		SparseIntArray ids = new SparseIntArray();
		Cursor cursor = repository.getReadableDatabase()
				.query("widget_conf", null, "param = 'Note_Id'", null, null, null, null);
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			while(!cursor.isAfterLast()) {
				// Each row holds a comma-separated list of note ids
				String value = cursor.getString(cursor.getColumnIndex("value"));
				if(value != null && !value.isEmpty()) {
					// For example "3,7,12" yields ids 3, 7 and 12. A part such as " 7" with a
					// space does not parse and throws NumberFormatException.
					String[] parts = value.split(",");
					for(int i = 0; i < parts.length; i++) {
						int noteId = Integer.valueOf(parts[i]);
						// An id used by several widgets collapses into one entry.
						ids.put(noteId, noteId);
					}
				}
				cursor.moveToNext();
			}
		}
		cursor.close();
		// The new set replaces the old one in a single assignment once every row has been read.
		inUseIds = ids;
		
		// With no notes and hints switched on, the empty-list hint shows above the empty list.
		if(notes.size() <= 0 && showHints == true) {
			SharedPreferences config = context.getSharedPreferences("com.obnelix.topofmind_preferences", Context.MODE_PRIVATE);			
			if(config.getBoolean("ShowHintsKey", true) == true) {
				MainActivity act = (MainActivity) getActivity();
				act.showDialog(20);
				emptyHint.setVisibility(View.VISIBLE);
				// Tapping the hint goes through onClick and opens the editor for a new note.
				emptyHint.setOnClickListener(this);
			}

		} else {
			// Also taken when hints are switched off, so the list stays visible and the hint
			// hidden.
			noteList.setVisibility(View.VISIBLE);
			emptyHint.setVisibility(View.GONE);
		}
		// The new adapter always starts on the full map, so any earlier filtered view is dropped.
		adapter = new NoteAdapter(notes, noteList);
		noteList.setAdapter(adapter); 
		// Restores the scroll position kept in resumeIndex and resumeTop.
		noteList.setSelectionFromTop(resumeIndex, resumeTop); 
		
	}
	
	private boolean isInUse(int id) {
		// SparseIntArray.get returns 0 for a missing key, so any stored id reads as in use.
		return inUseIds.get(id) != 0;
	}

   	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getActivity().getMenuInflater();
		menu.setHeaderTitle(R.string.contextMenuTitle);
	    inflater.inflate(R.menu.note_list_context, menu);
	}
   	
   	@Override
   	public boolean onContextItemSelected(MenuItem item) {
		// The list supplies adapter menu info for its rows; its position is used to find the note
		// below.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int index = info.position;
		int currentSelection = item.getItemId();
		// Every added fragment is offered each context item: only this menu's items on a note row
		// are handled here. The row's note comes from the adapter, which holds the search results.
		if(currentSelection != R.id.itemEdit && currentSelection != R.id.itemCopy && currentSelection != R.id.itemShare
				&& currentSelection != R.id.itemDelete || index >= adapter.getCount())
			return false;
		MyApp.Note note = adapter.notes.get(adapter.noteKeys[index]);
		int id = note.numericId;
		String content = note.content;

		if(currentSelection == R.id.itemEdit) {
			((MainActivity) getActivity()).sendAnalyticsEvent("User Interface", screenName, "Context Menu - Edit");
			openEditor(id);
			return true;
		} else if(currentSelection == R.id.itemCopy) {
			((MainActivity) getActivity()).sendAnalyticsEvent("User Interface", screenName, "Context Menu - Duplicate");
			// The list is reloaded so the copy appears at once.
			repository.duplicateNote(note);

			reloadNotes();
			return true;
		} else if(currentSelection == R.id.itemShare) {
			((MainActivity) getActivity()).sendAnalyticsEvent("User Interface", screenName, "Context Menu - Share");
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			// Shares the note's plain text, so the recipient receives no markup.
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, note.getPlainText());
			startActivity(Intent.createChooser(shareIntent, getString(R.string.textShareItem)));
			
			return true;
		} else if(currentSelection == R.id.itemDelete) {
			((MainActivity) getActivity()).sendAnalyticsEvent("User Interface", screenName, "Context Menu - Delete");
			String msg;
			if(!isInUse(id)) {
				// Html.fromHtml strips the markup, and the result is joined into the message as
				// plain text.
				msg = "'" + Html.fromHtml(content) + "'" + "\n\n" + 
					  getString(R.string.msgDeleteNote);
			} else {
				msg = "'" + Html.fromHtml(content) + "'" + "\n\n" + 
					  getString(R.string.msgDeleteNoteStillInUse);				
			}
			
			// Both buttons share this listener, but only the positive button deletes; the id is
			// captured from the selected row.
			DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					deleteNote(id);
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(msg)
				.setPositiveButton("Yes", dialogClickListener)
				.setNegativeButton("No", dialogClickListener).show();
			
			return true;
		}
		return false;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Starting with an empty map and an empty id set gives reloadNotes and isInUse non-null
		// objects before the first load.
		notes = new LinkedHashMap<Integer, MyApp.Note>();
		inUseIds = new SparseIntArray();
		fontProvider = MyApp.FontCatalog.getInstance();
	}
	
	
    /** 
     * Inflates the fragment's view, looks up its views and sets up button listeners.
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
							 Bundle savedInstanceState) {
				
		rootView = inflater.inflate(R.layout.mainfragment_layout,
									container, false );
	
		// Search and title views come from the activity's toolbar, not from this fragment's
		// layout.
		MainActivity act = (MainActivity) host;
		toolbar = act.toolbar;
		titleLayout = (RelativeLayout) toolbar.findViewById(R.id.titleLayout);
		titleView = (TextView) toolbar.findViewById(R.id.title);
		backArrow = (ImageView) toolbar.findViewById(R.id.backArrow);
		backArrow.setOnClickListener(this);
		searchBar = (RelativeLayout) toolbar.findViewById(R.id.searchView);
		searchText = (EditText) toolbar.findViewById(R.id.searchText);
		clearSearch = (ImageView) toolbar.findViewById(R.id.searchX);	
		clearSearch.setOnClickListener(this);
		
		messageView = (TextView) rootView.findViewById(R.id.messageView);
		messageView.setOnClickListener(this);
		
		noteList = (ListView) rootView.findViewById(R.id.listNotes);
		noteList.setOnCreateContextMenuListener(this);
		emptyHint = (LinearLayout) rootView.findViewById(R.id.emptyListHint);
		gotItButton = (TextView) rootView.findViewById(R.id.gotItButton);
		gotItButton.setOnClickListener(this);
		gotItButton.setBackgroundDrawable(MyApp.createClickDrawable(R.drawable.widget_shape_black));
		
		cancelButton = (TextView) rootView.findViewById(R.id.buttonCancel);
   		cancelButton.setOnClickListener(this);
		cancelButton.setBackgroundDrawable(MyApp.getDefaultClickDrawable());
		cancelButton.setText(getString(R.string.buttonExit));
   		listBackButton = (TextView) rootView.findViewById(R.id.buttonListBack);
   		// The list-back button, the apply button and the message view are hidden in this fragment.
   		listBackButton.setVisibility(View.GONE);
		newButton = (ImageView) rootView.findViewById(R.id.buttonListNew);
		newButton.setOnClickListener(this);
		newButton.setBackgroundDrawable(MyApp.createClickDrawable(R.color.WHITE));
		addButton = (FloatingActionButton) rootView.findViewById(R.id.addActionFab);
		addButton.setOnClickListener(this);
   		applyButton = (TextView) rootView.findViewById(R.id.buttonApply);
   		applyButton.setVisibility(View.GONE);
		messageView.setVisibility(View.GONE);
				
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll position that reloadNotes restores and undoes the registration made in
		// onResume.
		saveScrollPosition(1, noteList);
		LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		// screenName labels the analytics events sent from the context menu and the add buttons.
		screenName = NoteListFragment.class.getSimpleName();
		// Registered before reloading, so back presses and search choices are handled as soon as
		// the fragment resumes.
		LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("NotesBroadcastIntentKey"));

		// Load notes and populate the listview
		reloadNotes();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onSaveInstanceState(Bundle saveState) {
		// Captures the current scroll position before both values are written to the bundle.
		saveScrollPosition(1, noteList);
		saveState.putInt("resumeTop", resumeTop);
		saveState.putInt("resumeIndex", resumeIndex);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}		

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.backArrow:
				toggleSearch();
				break;
			// The empty-list hint, the floating button and the new button all open the editor in
			// create mode.
			case R.id.emptyListHint:
			case R.id.addActionFab:
			case R.id.buttonListNew: {
				((MainActivity) getActivity()).sendAnalyticsEvent("User Interface", screenName, "Button - Add New Item");
				Activity act = (MainActivity) getActivity();
				Intent intent = new Intent(act, EditNoteActivity.class);
				intent.putExtra("NOTE_EDIT_ACTION", "MAIN_CREATE");
				act.startActivity(intent);
				break;
			}
			case R.id.buttonCancel:
				((MainActivity) getActivity()).handleBackPress();
				break;
			case R.id.searchX:
				// Clearing the text fires the watcher with an empty query, which brings back all
				// notes.
				searchText.setText(null);
				break;			
		}
	}


}
