/*
 * Shows every stored note with a checkbox so the user can choose which notes a widget (identified
 * by the "appWidgetId" extra) displays, then returns the chosen ids as an int array under
 * "THE_NOTE". onCreate wires the views, reads the intent extras, registers onNotesLoaded as the
 * app listener and only then starts billing. onNotesLoaded sets the plus state, loads all notes
 * and the widget's config, applies any preselected ids and attaches a NoteAdapter. Row and
 * checkbox taps edit widgetConfig.noteIds and refresh the header count. The Apply button, or Save
 * in the exit prompt, runs saveSelection. Search swaps the adapter's map through SearchFilter and
 * restores the full noteMap when it closes.
 */
package com.obnelix.topofmind;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obnelix.topofmind.billing.BillingHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class LoadActivity extends BaseActivity
		implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * True while the search bar is shown and searchWatcher is attached; onBackPressed uses it to
	 * close search before offering to leave.
	 */
	boolean searchActive;
	int widgetId;
	/**
	 * Full note set from the database, keyed by id. The adapter's own map may be narrowed while
	 * searching, and this one is used to restore it.
	 */
	LinkedHashMap<Integer, MyApp.Note> noteMap;
	/**
	 * Ids from the "LIST_KEY" extra; when non-empty they replace the widget's stored ids in
	 * onNotesLoaded.
	 */
	List<Integer> preselectedIds;
	String searchQuery, widgetKey;
	ListView notesList;
	NoteAdapter adapter;

	// layout views
	RelativeLayout searchLayout;
	TextView searchText;
	/**
	 * Kept so toggleSearch can detach the same watcher when search closes; a new one is added on
	 * each open.
	 */
	TextWatcher searchWatcher;
	ImageView clearSearchButton;
	TextView titleView;
	TextView cancelButton;
	ImageView applyButton;
	ImageView listNewButton;
	ImageView listBackButton;
	Toolbar toolbar;
	TextView headerCountView;
	TextView titleIndicator;

	/**
	 * Save runs saveSelection, which stays on screen if the limit check fails. Exit finishes
	 * without setting a result, so the caller gets RESULT_CANCELED. Dismissing the dialog does
	 * nothing.
	 */
	private void confirmExit() {
		if (unsavedChanges) {
			super.onCreateDialog(4);
			DialogInterface.OnClickListener confirmExitDialog = (dialog, which) -> {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							saveSelection();
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							finish();
							break;
						default:
							break;
					}
				};

			new AlertDialog.Builder(this).setMessage("Exit without saving changes?").setPositiveButton("Save", confirmExitDialog)
				.setNegativeButton("Exit", confirmExitDialog).show();
		} else {
			finish();
		}
	}

	private void saveSelection() {
		// Nothing is returned or finished unless checkNoteLimit accepts the count. The ids are
		// passed back in the order noteIds yields them.
		if (checkNoteLimit(widgetConfig.noteIds.size())) {
			int[] selectedNoteIds = new int[widgetConfig.noteIds.size()];
			int i = 0;

			for (Integer id : widgetConfig.noteIds) {
				selectedNoteIds[i++] = id;
			}

			Intent data = new Intent();
			data.putExtra("THE_NOTE", selectedNoteIds);
			setResult(RESULT_OK, data);
			MyApp.showToast("Changes Saved.");
			finish();
		}
	}

	/**
	 * For a user without plus, counts above four are shown in red. For example, five selected
	 * notes show "5" in red, while a plus user sees black at any count.
	 */
	private void updateCountText() {

		// lastIndex starts as the widget's "NumberOfNotesInWidget" extra. After any toggle it
		// equals noteIds.size().
		headerCountView.setText(String.valueOf(lastIndex));
		boolean countOver = false;

		if (!isPlus && lastIndex > 4) {
			countOver = true;
		}

		if (countOver) {
			headerCountView.setTextColor(getResources().getColor(R.color.RED));
		} else {
			headerCountView.setTextColor(getResources().getColor(R.color.BLACK));
		}
	}

	/*
	 * Toggles search mode. While it is active, every text change runs a new filter
	 * over the adapter so that only matching notes are listed.
	 */
	void toggleSearch() {
		// Closing search gives the adapter back the full map and recomputes its keys. The filter
		// may have replaced both, and getView indexes keys by position.
		if (searchActive) {
			titleView.setVisibility(View.VISIBLE);
			searchLayout.setVisibility(View.GONE);
			searchText.removeTextChangedListener(searchWatcher);
			app.hideKeyboard(searchText);
			adapter.noteMap = noteMap;
			adapter.keys = (adapter.noteMap.keySet().toArray());
			adapter.notifyDataSetChanged();
			searchActive = false;
		} else {
			titleView.setVisibility(View.GONE);
			searchLayout.setVisibility(View.VISIBLE);

			// The text is cleared before the watcher is attached so it does not fire. The explicit
			// filter with the empty string below then lists every note.
			searchText.setText(null);
			searchText.setHint(getResources().getString(R.string.menuItemSearch) + " " + getResources().getString(R.string.notes).toLowerCase());
			app.openSoftKeyboard(this, searchText);

			new SearchFilter(adapter).filter(searchText.getText().toString());
			searchText.addTextChangedListener(searchWatcher = new TextWatcher() {
					@Override
					public void afterTextChanged(Editable arg0) {
					}

					@Override
					public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// The adapter is filtered on every change using the raw text. searchQuery
						// keeps a lowercased copy.
						new SearchFilter(adapter).filter(s);

						searchQuery = s.toString().toLowerCase();

						// The clear button is visible only while there is text to clear.
						if (searchText.getText().toString().isEmpty()) {
							clearSearchButton.setVisibility(View.INVISIBLE);
						} else {
							clearSearchButton.setVisibility(View.VISIBLE);
						}
					}
				});
			searchActive = true;
		}
	}

	/*
	 * If the search filter is active, turns it off. Otherwise leaves the activity,
	 * asking first whether unsaved changes should be saved.
	 */
	@Override
	public void onBackPressed() {
		if (searchActive) {
			toggleSearch();
		} else {
			confirmExit();
		}
		return;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.buttonCancel:
				confirmExit();
				break;
			// Clearing the text fires the watcher, which refilters to all notes and hides this
			// button.
			case R.id.searchX:
				searchText.setText(null);
				break;
			case R.id.buttonApply:
				saveSelection();
				break;
			case R.id.removeAdsX:
				sendAnalyticsEvent("User Interface", screenName, "Button - Remove Ads X");
				openStore();
				break;
		}
	}

	//**********LIFECYCLE METHODS***********

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.loadactivity_layout);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		searchLayout = (RelativeLayout) toolbar.findViewById(R.id.searchView);
		searchText = (EditText) toolbar.findViewById(R.id.searchText);
		clearSearchButton = (ImageView) toolbar.findViewById(R.id.searchX);
		clearSearchButton.setOnClickListener(this);

		actionBar = getSupportActionBar();

		titleView = (TextView) toolbar.findViewById(R.id.title);
		titleView.setText(getString(R.string.chooseNotesText));

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		// The toolbar is padded by the status bar height so its contents start below the status
		// bar.
		if (isLollipopOrLater) {
			toolbar.setPadding(0, app.getStatusBarHeight(), 0, 0);
		}
		
		// The navigation icon goes through onBackPressed, so a first tap closes search rather than
		// leaving.
		toolbar.setNavigationOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		
		notesList = (ListView) findViewById(R.id.listNotes);
		
		cancelButton = (TextView)findViewById(R.id.buttonCancel);
		cancelButton.setOnClickListener(this);
		cancelButton.setBackgroundDrawable(MyApp.getDefaultClickDrawable());
		
		listBackButton = (ImageView)findViewById(R.id.buttonListBack);
		// The back and new list buttons are hidden; this screen offers only Cancel and Apply.
		listBackButton.setVisibility(View.GONE);
		
		listNewButton = (ImageView)findViewById(R.id.buttonListNew);
		listNewButton.setVisibility(View.GONE);

		applyButton = (ImageView)findViewById(R.id.buttonApply);
		applyButton.setOnClickListener(this);
		applyButton.setBackgroundDrawable(MyApp.createClickDrawable(R.color.BOTTOM_NAV));
		
		titleIndicator = (TextView)findViewById(R.id.titleIndicator);
		titleIndicator.setText(getResources().getString(R.string.titleIndicatorLoad));
		
		headerCountView = (TextView)findViewById(R.id.headerInt);
		headerCountView.setVisibility(View.VISIBLE);

		preselectedIds = new ArrayList<Integer>();

		// read the widget's settings from the intent
		Intent intent = getIntent();
		widgetId = intent.getExtras().getInt("appWidgetId");
		widgetKey = String.valueOf(widgetId);
		// Gives the header an initial count before any toggle. updateCountText shows this value
		// until a tap replaces it with noteIds.size().
		lastIndex = intent.getExtras().getInt("NumberOfNotesInWidget");
		intent.getExtras().getString("THE_NOTE");
		preselectedIds = intent.getExtras().getIntegerArrayList("LIST_KEY");

		getSharedPreferences("NoteIds-WidgetInstance-" + widgetKey, Context.MODE_PRIVATE);

		noteMap = new LinkedHashMap<Integer, MyApp.Note>();

		getSharedPreferences("TempNoteIdList", Context.MODE_PRIVATE);
		
		notesList.setOnItemClickListener(LoadActivity.this);
		registerForContextMenu(notesList);

		// onResume sets limitReached back to false every time.
		if (savedInstanceState != null) {
			limitReached = savedInstanceState.getBoolean("stayAlive");
		}

		// The list, adapter and widgetConfig are only set in onNotesLoaded. The listener is
		// therefore registered before billing starts, so it is in place when the results arrive.
		app.listener = this::onNotesLoaded;

		app.initBilling();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.global_menu, menu);

		// These items of the shared global menu are removed here. onPrepareOptionsMenu forces
		// Search to be visible.
		menu.removeItem(R.id.itemGoHome);
		menu.removeItem(R.id.itemCycleColors);
		menu.removeItem(R.id.itemColors);
		menu.removeItem(R.id.itemTop);
		menu.removeItem(R.id.itemShow);
		menu.removeItem(R.id.sendSettings);
		menu.removeItem(R.id.showDebug);

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled cases that break rather than return fall through to return false; unknown items
		// also return false.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.itemHelp:
				sendAnalyticsEvent("User Interface", screenName, "Menu - Help");
				Intent instructionsIntent = new Intent(LoadActivity.this, InstructionsActivity.class);
				instructionsIntent.putExtra("STRING_KEY", "MainActivity");
				startActivity(instructionsIntent);
				return true;
			case R.id.itemMoreApps:
				sendAnalyticsEvent("User Interface", screenName, "Menu - More Apps");
				openUrl("https://play.google.com/store/apps/dev?id=5096340574103036603");
				break;
			case R.id.itemPreferences:
				sendAnalyticsEvent("User Interface", screenName, "Menu - Settings");
				startActivity(new Intent(this, SettingActivity.class));
				return true;
			case R.id.itemRate:
				sendAnalyticsEvent("User Interface", screenName, "Menu - Rate");
				openUrl("http://play.google.com/store/apps/details?id=com.obnelix.topofmind");
				break;
			case R.id.itemRemoveAds:
				sendAnalyticsEvent("User Interface", screenName, "Menu - Remove Ads");
				openStore();
				return true;
			case R.id.itemSearch:
				sendAnalyticsEvent("User Interface", screenName, "Menu - Search");
				toggleSearch();
				break;
			case R.id.itemStore:
				sendAnalyticsEvent("User Interface", screenName, "Menu - Store");
				openStore();
				return true;
			case R.id.refreshFonts:
				new MyApp.FontCatalog();
				DatabaseHelper db = DatabaseHelper.getInstance(MyApp.appContext);
				db.refreshFonts();
				MyApp.showToast("Refreshing fonts...");
				break;
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		app.hideKeyboard(searchText);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.itemSearch);
		menuItem.setVisible(true);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		// Set before super.onResume, and used as the screen label in every analytics event this
		// class sends.
		screenName = LoadActivity.class.getSimpleName();
		super.onResume();
		setTitle(getString(R.string.chooseNotesText));
		limitReached = false;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putBoolean("stayAlive", limitReached);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	//--------------CALLBACKS---------------

	@Override
	public void onItemClick(AdapterView<?> p1, View p2, int p3, long p4) {
	}

	/**
	 * Runs once billing results arrive, through app.listener set in onCreate. Everything that
	 * needs widgetConfig or the adapter exists only after this point, so list taps and saves
	 * depend on it having run.
	 */
	public void onNotesLoaded(LinkedHashMap loadedProducts, BillingHelper billingClient) {

		products = loadedProducts;
		this.billingClient = billingClient;

		// isPlus decides the action bar icon here and the red-count rule in updateCountText.
		isPlus = app.updateProductStates(loadedProducts);

		if (!isPlus) {
			getResources().getString(R.string.app_name);
			actionBar.setIcon(getResources().getDrawable(R.drawable.icon));
		} else {
			getResources().getString(R.string.app_name_plus);
			actionBar.setIcon(getResources().getDrawable(R.drawable.icon_plus));
		}

		noteMap = database.getAllNotes();

		cachedItems = noteMap.keySet().toArray();

		notesList.setVisibility(View.VISIBLE);

		widgetConfig = database.getWidgetConfig(widgetId);

		// Preselected ids from the intent replace, rather than merge with, the ids stored for this
		// widget.
		if (!preselectedIds.isEmpty()) {
			widgetConfig.noteIds.clear();
			widgetConfig.noteIds.addAll(preselectedIds);
		}
		
		adapter = new NoteAdapter(noteMap);
		notesList.setAdapter(adapter);

		// The count shown here is still the intent's "NumberOfNotesInWidget" value, not
		// noteIds.size().
		updateCountText();
	}

	//------------ADAPTERS----------------

	public class NoteAdapter extends BaseAdapter implements View.OnCreateContextMenuListener, View.OnClickListener {
		final LoadActivity outer = LoadActivity.this;
		LinkedHashMap<Integer, MyApp.Note> noteMap;
		String noteText;
		/**
		 * Snapshot of the map's keys; position n shows the note under keys[n]. It must be
		 * recomputed whenever noteMap is replaced, as toggleSearch does, or positions point at the
		 * wrong notes.
		 */
		Object[] keys;

		public NoteAdapter(LinkedHashMap notes) {
			noteMap = notes;
			keys = noteMap.keySet().toArray();
		}
		@Override
		public int getCount() {
			return noteMap.size();
		}

		@Override
		public long getItemId(int position) {
			// The position is used as the id, so ids change when the list is filtered.
			return position;
		}

		@Override
		public String getItem(int position) {
			return noteMap.get(keys[position]).content;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder viewHolder;
			noteText = getItem(position);
			final String noteTextSpanned = getItem(position).toString();

			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.row, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.rowView = view.findViewById(R.id.rowView);
				viewHolder.textView = (TextView) view.findViewById(R.id.textNote);
				viewHolder.statusImage = (ImageView) view.findViewById(R.id.statusImage);
				viewHolder.checkBox = (CheckBox) view.findViewById(R.id.checkBox);
				view.setTag(viewHolder);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			final ViewHolder finalViewHolder = viewHolder;
			final int id = noteMap.get(keys[position]).numericId;
			String style = noteMap.get(keys[position]).style.toString();
			
			// For HTML notes, line breaks become <br /> because Html.fromHtml collapses raw
			// newlines. The other styles wrap the text in the matching tags, and any other style
			// shows plain text.
			if ("HTML".equals(style)) {
				String temp = noteText.replaceAll("\\r?\\n", "<br />");
				finalViewHolder.textView.setText(Html.fromHtml(temp));
			} else if ("Italic".equals(style)) {
				finalViewHolder.textView.setText(Html.fromHtml("<i>" + noteTextSpanned + "</i>"));
			} else if ("Bold".equals(style)) {
				finalViewHolder.textView.setText(Html.fromHtml("<b>" + noteTextSpanned + "</b>"));
			} else if ("Bold Italic".equals(style)) {
				finalViewHolder.textView.setText(Html.fromHtml("<b><i>" + noteTextSpanned + "</i></b>"));
			} else {
				finalViewHolder.textView.setText(noteTextSpanned);
			}

			// Rows are recycled, so the status image is hidden on every bind.
			finalViewHolder.statusImage.setVisibility(View.GONE);

			//check the row if it was selected
			if (widgetConfig.noteIds.contains(id)) {
				finalViewHolder.checkBox.setChecked(true);
				finalViewHolder.rowView.setBackgroundDrawable(MyApp.createClickDrawable(R.color.IN_USE));
			} else {
				finalViewHolder.checkBox.setChecked(false);
				finalViewHolder.rowView.setBackgroundDrawable(MyApp.createClickDrawable(R.color.NOT_IN_USE));
			}

			// A tap on the row flips the checkbox by hand and adds or removes the id to match.
			// unsavedChanges makes back or Cancel show the save prompt.
			finalViewHolder.rowView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View p1) {
						unsavedChanges = true;

						if (finalViewHolder.checkBox.isChecked()) {
							finalViewHolder.checkBox.setChecked(false);
							// Boxing the id makes remove() act on the value rather than on an
							// index if noteIds is a List.
							widgetConfig.noteIds.remove(Integer.valueOf(id));
							finalViewHolder.rowView.setBackgroundDrawable(MyApp.createClickDrawable(R.color.LIGHT_GRAY));
						} else {
							finalViewHolder.checkBox.setChecked(true);
							widgetConfig.noteIds.add(Integer.valueOf(id));
							finalViewHolder.rowView.setBackgroundDrawable(MyApp.createClickDrawable(R.color.BACKGROUND_COLOR));
						}
						// The header follows the selection size. With four ids selected, adding
						// one gives 5, which shows in red for a user without plus.
						lastIndex = widgetConfig.noteIds.size();
						updateCountText();
					}
				});

			// The checkbox has already flipped itself when this runs, so isChecked gives the new
			// state. An unchecked box that is tapped reads true and adds the id.
			finalViewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View p1) {
						unsavedChanges = true;
						if (finalViewHolder.checkBox.isChecked()) {
							widgetConfig.noteIds.add(Integer.valueOf(id));
							finalViewHolder.rowView.setBackgroundDrawable(MyApp.createClickDrawable(R.color.BACKGROUND_COLOR));
						} else {
							widgetConfig.noteIds.remove(Integer.valueOf(id));
							finalViewHolder.rowView.setBackgroundDrawable(MyApp.createClickDrawable(R.color.LIGHT_GRAY));
						}
						lastIndex = widgetConfig.noteIds.size();
						updateCountText();
					}
				});
			// Only recolours the row while pressed. Returning false lets the checkbox still
			// process the touch and fire its click listener.
			finalViewHolder.checkBox.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {

						switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN:
								finalViewHolder.rowView.setBackgroundColor(clickColor); 
								break;
							case MotionEvent.ACTION_CANCEL:
							case MotionEvent.ACTION_UP:
								if (finalViewHolder.checkBox.isChecked()) {
									finalViewHolder.rowView.setBackgroundColor(clickColor);
								} else {
									finalViewHolder.rowView.setBackgroundColor(getResources().getColor(R.color.LIGHT_GRAY));
								}
								break;
						}
						return false;
					}
				});
			
			return view;
		}

		// Context menu and click callbacks, both no-ops
		@Override
		public void onCreateContextMenu(ContextMenu p1, View p2, ContextMenu.ContextMenuInfo p3) {

		}

		@Override
		public void onClick(View p1) {
		}

		/**
		 * Caches the row's child views in the view's tag so recycled rows skip the findViewById
		 * lookups.
		 */
		class ViewHolder {
			public View rowView;
			public TextView textView;
			public ImageView statusImage;
			public CheckBox checkBox;
		}
	}
}
