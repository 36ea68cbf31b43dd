/*
 * Edits one home-screen widget's setup: the notes it shows, its name, cycle interval, color group
 * and font. onResume assigns a billing callback that sets plusLevel and then calls
 * populateWidgetUi and setupSpinners. populateWidgetUi loads widgetConfig from the database only
 * while loadWidgetFromDb is true, then rebuilds the note list or the empty-state hints. Clicks,
 * spinners and results from child screens (request codes 20 to 23) edit the shared widgetConfig,
 * set unsavedChanges, and clear loadWidgetFromDb so later refreshes keep those edits. saveWidget
 * checks the config, fills in defaults, stores it, notifies UpdateWidgetService and exits through
 * handleExit.
 */
package com.obnelix.topofmind;

import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.obnelix.topofmind.MyApp.GroupInfo;
import com.obnelix.topofmind.MyApp.Note;
import com.obnelix.topofmind.MyApp.WidgetConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Fields used here but not declared in this class, such as widgetConfig, database, app and
 * isLollipopOrLater, come from MainActivity.
 */
public class EditWidgetActivity extends MainActivity implements View.OnClickListener,
		AdapterView.OnItemSelectedListener {

	/**
	 * Backs the note list from a map keyed by numeric note id. A list position becomes a key
	 * through the noteKeys array, so notesById and noteKeys must always be replaced together.
	 */
	class NoteListAdapter extends BaseAdapter implements OnClickListener, OnCreateContextMenuListener {

		final EditWidgetActivity activity = EditWidgetActivity.this;
		LinkedHashMap<Integer, Note> notesById;
		/**
		 * Snapshot of the map's keys in insertion order, taken when the adapter is built.
		 * toggleSearch refreshes it after swapping the map. A stale snapshot would send positions
		 * to the wrong notes.
		 */
		Object[]					 noteKeys;

		/**
		 * The map's insertion order sets the row order.
		 */
		public NoteListAdapter(LinkedHashMap useitems) {

			notesById = useitems;
			noteKeys = useitems.keySet().toArray();

		}

		@Override
		public int getCount() {

			// The count comes from the map, but lookups go through noteKeys, so both must have the
			// same size.
			return notesById.size();

		}

		@Override
		public Object getItem(int position) {

			// Returns the note's raw content string, not the Note object.
			return notesById.get(noteKeys[position]).content;

		}

		@Override
		public long getItemId(int position) {

			// The id is the list position, not the note's numericId.
			return position;

		}

		@Override
		public View getView(final int iPosition, View view, ViewGroup parent) {

			// A fresh row is inflated on every call and the recycled view is ignored. Plain text
			// is used for search matching and raw content for styled display.
			String content = notesById.get(noteKeys[iPosition]).getPlainText();
			// Records the position most recently drawn, which is not necessarily the one on
			// screen.
			lastPosition = iPosition;
			String rawContent = notesById.get(noteKeys[iPosition]).content;
			String style = notesById.get(noteKeys[iPosition]).style;
			// A missing or empty style falls through to the final branch, which shows the raw
			// content unstyled.
			if (style == null || style.length() <= 0) {style = "Normal";}
			// Captured as final so the row's click listener can open this note.
			final int noteId = notesById.get(noteKeys[iPosition]).numericId;
			LayoutInflater inflater = getLayoutInflater();
			view = inflater.inflate(R.layout.widgetrow, null);
			LinearLayout row = (LinearLayout) view.findViewById(R.id.rowLayout);

			TextView text1 = (TextView) view.findViewById(R.id.noteText);

			// Only the first match is highlighted. searchQuery is already lower-case, so matching
			// ignores case. Example: plain text "Buy Milk" and query "milk" give startPos 4 and
			// endPos 8, so characters 4 to 7 get a yellow background. A highlighted row shows
			// plain text, so its note style is not applied.
			if (EditWidgetActivity.this.searching && searchQuery != null && !searchQuery.isEmpty()) {

				int startPos = content.toLowerCase().indexOf(searchQuery);
				int endPos = startPos + searchQuery.length();

				// No match gives startPos -1, and the raw content is shown without highlight or
				// style.
				if (startPos < 0 || endPos > content.length()) {

					text1.setText(rawContent);

				} else {

					Spannable spanRange = new SpannableString(content);
					spanRange.setSpan(new BackgroundColorSpan(Color.YELLOW),
							          startPos, endPos,
							          Spannable.SPAN_INCLUSIVE_INCLUSIVE);

					text1.setText(spanRange);

				}

			} else if ("HTML".equals(style)) {

				// Html.fromHtml ignores plain line breaks, so each CRLF or LF becomes a br tag
				// first.
				text1.setText(Html.fromHtml(rawContent.replaceAll("\\r?\\n","<br />")));

			} else if ("Italic".equals(style)) {

				// The raw content goes inside the tags, so any markup it holds is parsed as HTML
				// as well.
				text1.setText(Html.fromHtml("<i>" + rawContent + "</i>"));

			} else if ("Bold".equals(style)) {

				text1.setText(Html.fromHtml("<b>" + rawContent + "</b>"));

			} else if ("Bold Italic".equals(style)) {

				text1.setText(Html.fromHtml("<b><i>" + rawContent + "</i></b>"));

			} else  {

				text1.setText(rawContent);

			}

			// With useFont, every row uses the widget-wide font from widgetConfig.fontIndex, which
			// holds the font spinner position. Otherwise each note uses its own fontIndex.
			if (widgetConfig.useFont) {

				int useIndex = widgetConfig.fontIndex;
				text1.setTypeface(fontManager.getTypeface(useIndex));


			} else {

				int useIndex = notesById.get(noteKeys[iPosition]).fontIndex;
				text1.setTypeface(fontManager.getTypeface(useIndex));

			}

			// A tap opens the note editor when enabledFlag is set, and otherwise opens the row's
			// context menu.
			row.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View view) {

					if (enabledFlag) {

						openNoteEditorAt(EditWidgetActivity.this, noteId);

					} else {

						openContextMenu(view);

					}

				}

			});

			// The adapter is the row's context-menu listener, and its onCreateContextMenu adds no
			// items.
			row.setOnCreateContextMenuListener(this);
			// The row whose numericId equals widgetConfig.currentNoteId gets the current-note
			// background. The drawable set next replaces the plain color.
			if (noteId == widgetConfig.currentNoteId) {

				row.setBackgroundColor(currentBackgroundColor);
				row.setBackgroundDrawable(MyApp.createClickDrawable(R.color.CURRENT_BACKGROUND));

			} else {

				row.setBackgroundColor(backgroundColor);
				row.setBackgroundDrawable(MyApp.createClickDrawable(R.color.BACKGROUND_COLOR));

			}

			return view;

		}

		/**
		 * Opens the context menu of the clicked view. Rows use their own anonymous click listener
		 * instead.
		 */
		@Override
		public void onClick(View view) {

			openContextMenu(view);

		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {

		}

	}

	/**
	 * Feeds the font spinner straight from the static MyApp.FontCatalog.fontsById map. Each row
	 * shows the font's name in that font, plus a lock icon when the font's tier is above
	 * plusLevel.
	 */
	public class FontSpinnerAdapter extends BaseAdapter implements OnClickListener {

		MyApp.FontCatalog fontStore;

		FontSpinnerAdapter(MyApp.FontCatalog font) {

			fontStore = font;

		}

		@Override
		public int getCount() {

			// The count comes from the static catalog. The fontStore instance is used only to
			// build typefaces.
			return MyApp.FontCatalog.fontsById.size();

		}

		@Override
		public View getDropDownView(int position, View view, ViewGroup parent) {

			// BaseAdapter's default drop-down view calls getView, so dropdown rows look like the
			// closed spinner.
			view = super.getDropDownView(position, view, parent);
			return view;

		}

		@Override
		public Object getItem(int position) {

			// Positions are used as map keys, so the catalog's keys must run from 0 to getCount()
			// minus 1.
			return MyApp.FontCatalog.fontsById.get(position);

		}

		@Override
		public long getItemId(int position) {

			return position;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = getLayoutInflater().inflate(R.layout.font_spinner_layout, parent, false);
			TextView text = (TextView) view.findViewById(R.id.fontNameView);
			ImageView image = (ImageView) view.findViewById(R.id.fontTypeView);
			text.setText(MyApp.FontCatalog.fontsById.get(position).fontName);
			// The typeface is looked up by the entry's fontId, not by its position.
			int fontIndex = MyApp.FontCatalog.fontsById.get(position).fontId;
			Typeface typeFace = fontStore.getTypeface(fontIndex);
			text.setTypeface(typeFace);
			// Example: with plusLevel 1, a font of type 1 shows the transparent shape, and a font
			// of type 2 shows the lock.
			image.setImageResource((MyApp.FontCatalog.fontsById.get(position).fontType <= plusLevel)? R.drawable.widget_shape_transparent:R.drawable.ic_lock_lock);
			return view;

		}

		@Override
		public void onClick(View arg0) {

		}

	}

	/**
	 * Builds dialog 0 (rename), 4 (exit confirmation) or 6 (rating request). Dialog 0 is shown
	 * here. Dialog 4 is shown by its builder and null is returned. Dialog 6 is returned without
	 * being shown.
	 */
	protected Dialog createDialogById(int id) {
		// The result of the superclass call is ignored.
		super.onCreateDialog(id);
		Dialog d = null;

		switch(id) {
		case 0:
			d = new Dialog(this, R.style.DialogNoTitle);
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d.setContentView(R.layout.edit_text_dialog_layout);
			d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// Opens the soft keyboard together with the dialog so the name can be typed at once.
			d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			d.setCancelable(true);

			final EditText name = (EditText) d.findViewById(R.id.name);
			final TextView titleTextView = (TextView) d.findViewById(R.id.titleTextView);
			titleTextView.setText(getString(R.string.editWidgetTitleText));
			name.setText(widgetConfig.name);
			final Dialog d2 = d;

			ImageView saveButton = (ImageView) d.findViewById(R.id.saveButton);
			saveButton.setBackgroundDrawable(MyApp.createClickDrawable(R.color.WHITE));
			saveButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {

					// The typed name is stored before the duplicate check. populateWidgetUi
					// therefore reapplies it even when copy mode rejects it.
					pendingWidgetName = name.getText().toString();
					Object[] widgetKeys = widgetsById.keySet().toArray();
					boolean widgetNameExists = false;

					// Compares the name with every stored widget config, exactly and with case. If
					// the map holds this widget's own record, keeping its current name also counts
					// as a match.
					for (int i = 0; i < widgetsById.size(); i++) {

						if (widgetsById.get(widgetKeys[i]).name.equals(pendingWidgetName)) {

							widgetNameExists = true;
							break;

						}

					}

					// There are three outcomes. A clash in copy mode shows a toast and keeps the
					// dialog open. A clash outside copy mode accepts the name and sets
					// widgetNameChanged, which makes saveWidget delete the record at profileTag.
					// No clash accepts the name.
					if (widgetNameExists && copyMode) {

						MyApp.showToast(getString(R.string.widgetNameInUseText));

					} else if (widgetNameExists && !copyMode) {

						widgetConfig.name = pendingWidgetName;
						widgetNameView.setText(widgetConfig.name);
						widgetNameChanged = true;
						d2.dismiss();

					} else {

						widgetConfig.name = pendingWidgetName;
						widgetNameView.setText(widgetConfig.name);
						widgetNameChanged = false;
						d2.dismiss();

					}

					// Marked as changed even when the name was rejected.
					unsavedChanges = true;

				}

			});

			d.show();
			break;
		// Same prompt as handleExit, but "Exit" calls finish directly instead of handleBackPress.
		case 4:
			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog);
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
					case DialogInterface.BUTTON_POSITIVE:
						saveWidget();
						MyApp.showToast("Changes Saved.");
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						finish();
						break;
					}
				}
			};

			builder.setMessage("Exit without saving changes?").setPositiveButton("Save", dialogClickListener)
			.setNegativeButton("Exit", dialogClickListener).show();
			break;

		// The dialog can't be cancelled, so one of its three buttons must close it. They pass 2
		// (never), 0 (later) and 1 (rate) to handleRatingChoice.
		case 6:
			d = new Dialog(this);
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d.setContentView(R.layout.rating_request_dialog_layout);
			d.setCancelable(false);

			Button neverButton = (Button) d.findViewById(R.id.neverButton);
			neverButton.setBackgroundDrawable(MyApp.createClickDrawable(R.drawable.roundedd_corners_feathergray));
			final Dialog d6 = d;
			neverButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {

					handleRatingChoice(2);
					d6.dismiss();

				}

			});

			Button laterButton = (Button) d.findViewById(R.id.laterButton);
			laterButton.setBackgroundDrawable(MyApp.createClickDrawable(R.drawable.roundedd_corners_feathergray));
			laterButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {

					handleRatingChoice(0);
					d6.dismiss();

				}

			});


			Button rateButton = (Button) d.findViewById(R.id.rateButton);
			rateButton.setBackgroundDrawable(MyApp.createClickDrawable(R.drawable.roundedd_corners_primary));
			rateButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {

					handleRatingChoice(1);
					d6.dismiss();

				}

			});

			break;
		}

		return d;

	}

	/**
	 * Handles four request codes: 20 for a widget picked to copy, 21 for a note created or edited,
	 * 22 for the note picker's full selection and 23 for the color-group screen.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode){

		case 20:{
			if (resultCode == RESULT_OK) {
				// The loaded config belongs to another record, so this widget's id is saved first
				// and restored after loading, to bind the copy to this widget.
				int widgetId = widgetConfig.widgetId;
				int profileId = data.getIntExtra("ProfileTag", 0);
				widgetConfig = database.getWidgetConfig(profileId);
				// Remembers the source record's id. saveWidget deletes that record when
				// widgetNameChanged is set.
				profileTag = profileId;
				widgetConfig.widgetId = widgetId;
				// getPosition returns -1 when the copied group name is not in the spinner.
				colorSpinner.setSelection(colorAdapter.getPosition(widgetConfig.colorGroupName), false);

				// Copying a widget in use prefixes "Copy of" and enables copy mode, so the
				// rename dialog opened below refuses names already in use.
				if (widgetConfig.inUse) {

					widgetConfig.name = getString(R.string.copyOfText) + " " + widgetConfig.name;
					copyMode = true;

				}

				// Stops populateWidgetUi from calling widgetConfig.load() over the copied config.
				loadWidgetFromDb = false;
				// Opens the rename dialog so the user can name the copied config.
				createDialogById(0);

			}

			break;

		}

		case 21:{
			if (resultCode == RESULT_OK) {

				// Defaults to 0 when the extra is missing. An id returned twice is appended twice.
				int insertedItemId = data.getIntExtra("THE_NOTE", 0);
				widgetConfig.noteIds.add(insertedItemId);
				loadWidgetFromDb = false;

			}

			break;

		}

		case 22:{
			if (resultCode == RESULT_OK) {

				// Replaces the whole note list with the picker's result, in the order returned.
				int[] insertedItemIds = data.getIntArrayExtra("THE_NOTE");
				widgetConfig.noteIds.clear();

				for (int id: insertedItemIds) {widgetConfig.noteIds.add(id);}

				loadWidgetFromDb = false;

			}

			break;

		}

		case 23:{
			if (resultCode == RESULT_OK) {

				// Defaults to group 1 when the extra is missing.
				int profileId = data.getIntExtra("ProfileTag", 1);
				// A value above 0 makes every later populateWidgetUi reapply this group to
				// widgetConfig.
				selectedProfile = profileId;
				currentGroup = database.getColorGroup(profileId);
				widgetConfig.colorGroupId = currentGroup.groupId;
				widgetConfig.colorGroupName = currentGroup.groupName;
				widgetConfig.backgroundIds.clear();
				widgetConfig.backgroundIds.addAll(currentGroup.styleIds);
				// Reloads the groups and rebuilds the spinner so it lists what the database now
				// holds and selects the new colorGroupId.
				colorGroups = database.getColorGroups();
				colorKeys = colorGroups.keySet().toArray();
				loadColorSpinner();

			}

			break;

		}

		}

	}

	@Override
	public void onBackPressed() {

		// Back goes through handleExit, so an open search closes first and unsaved changes prompt
		// before leaving.
		handleExit();

	}

	@Override
	public void onClick(View view) {

		// Each toolbar button shares its case with the matching empty-state hint, so both trigger
		// the same action.
		switch (view.getId()) {

		case R.id.addGroupButton: {
			sendAnalyticsEvent("User Interface", screenName, "Button - Colors New");

			// The current group count goes to checkGroupLimit. The new-group screen opens only
			// when it returns true.
			if (checkGroupLimit(database.getColorGroups().size())) {

				Intent intent = new Intent(this, ColorActivity.class);
				intent.putExtra("TypeKey", "ColorGroup");
				startActivityForResult(intent, 23);

			}

			break;

		}

		case R.id.buttonAddExisting:
		case R.id.existingHintTextView: {
			sendAnalyticsEvent("User Interface", screenName, "Button - Add Existing Note");
			// Cleared before leaving so the returned selection isn't overwritten by a database
			// reload.
			loadWidgetFromDb = false;
			Intent intent = new Intent(this, LoadActivity.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetConfig.widgetId);
			intent.putExtra("NOTE_EDIT_ACTION", "WIDGET_EXISTING");
			intent.putExtra("NumberOfNotesInWidget", notesById.size());
			intent.putExtra("THE_NOTE", widgetConfig.text);
			// The cast needs noteIds to be an ArrayList at run time.
			intent.putIntegerArrayListExtra("LIST_KEY", (ArrayList) widgetConfig.noteIds);
			startActivityForResult(intent, 22);
			unsavedChanges = true;

			break;

		}

		case R.id.buttonAddNew:
		case R.id.newHintTextView: {
			sendAnalyticsEvent("User Interface", screenName, "Button - Add New Item");

			// The limit is checked against the count after adding. Example: 4 notes checks 5.
			if (checkNoteLimit(widgetConfig.noteIds.size() + 1)) {

				unsavedChanges = true;
				openNoteEditor("NONE");

			}

			break;

		}

		case R.id.buttonCopyWidget:
		case R.id.recoverHintTextView: {
			sendAnalyticsEvent("User Interface", screenName, "Button - Add Existing Widget");
			Intent intent = new Intent(this, ListWidgetsActivity.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetConfig.widgetId);
			// The chosen widget comes back through request code 20.
			startActivityForResult(intent, 20);
			unsavedChanges = true;

			break;

		}

		case R.id.buttonExit: {

			handleExit();

			break;

		}

		case R.id.buttonSave: {
			sendAnalyticsEvent("User Interface", screenName, "Button - Apply");
			saveWidget();

			break;

		}

		case R.id.colorIconButton: {

			// Each icon just opens its spinner, so choices still go through onItemSelected.
			colorSpinner.performClick();

			break;

		}

		case R.id.cycleIcon: {

			cycleSpinner.performClick();

			break;

		}

		case R.id.editGroupButton: {
			sendAnalyticsEvent("User Interface", screenName, "Button - Colors");
			Intent intent = new Intent(this, ColorActivity.class);
			intent.putExtra("TypeKey", "Widget");
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetConfig.widgetId);
			intent.putExtra("INTEGER_KEY", widgetConfig.colorGroupId);
			intent.putExtra("STRING_KEY", widgetConfig.colorGroupName);
			intent.putExtra("THE_NOTE", widgetConfig.text);
			startActivityForResult(intent, 23);

			break;

		}

		case R.id.expander: {

			// Fades the bottom panel in or out and stores the state under the key onCreate reads
			// back.
			expanded = !expanded;

			if (expanded) {

				MyApp.fadeInView(bottomLayout, 1);
				expanderView.setBackground(MyApp.createClickDrawable(R.drawable.expander_ic_maximized));

			} else {

				MyApp.fadeOutView(bottomLayout, 1);
				expanderView.setBackground(MyApp.createClickDrawable(R.drawable.expander_ic_minimized));

			}

			MyApp.putBooleanPref(this, "EditWidgetExpanderKey", expanded);

			break;

		}

		case R.id.fontIcon: {

			fontSpinner.performClick();

			break;

		}

		case R.id.removeAdsX: {
			sendAnalyticsEvent("User Interface", screenName, "Button - Remove Ads X");
			openStore();

			break;

		}

		case R.id.useFontCheckbox: {

			unsavedChanges = true;
			// Redrawing the list makes each row switch between the widget-wide font and its own
			// note font.
			widgetConfig.useFont = useFontCheckbox.isChecked();
			noteAdapter.notifyDataSetChanged();

			break;

		}

		case R.id.widgetName: {
			sendAnalyticsEvent("User Interface", screenName, "Field - Widget Name");
			createDialogById(0);

			break;

		}

		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The position maps to a note through cachedItems, the key snapshot made by
		// populateWidgetUi.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int position = info.position;
		int opt = item.getItemId();
		// Edit uses the string id. Remove and Show use the numeric id.
		String note = notesById.get(cachedItems[position]).id;
		int noteId = notesById.get(cachedItems[position]).numericId;

		// Remove writes the config to the database at once, without waiting for Save, and then
		// rebuilds the list.
		if (opt ==  R.id.itemRemove) {

			widgetConfig.removeId(noteId);
			database.saveWidget(widgetConfig);
			populateWidgetUi();

		}

		// Show stores the chosen note as next, saves, and asks UpdateWidgetService to show it.
		// From API 26 a service started from the background needs startForegroundService.
		// showRequested keeps handleExit from only closing the search.
		if (opt == R.id.itemShow) {

			widgetConfig.nextNoteId = noteId;
			widgetConfig.saveToDatabase();
			Intent intent = new Intent(this, UpdateWidgetService.class);
			intent.setAction("ITEM_SHOW");
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetConfig.widgetId);

			if (Build.VERSION.SDK_INT >= 26) {

				startForegroundService(intent);

			} else {

				startService(intent);

			}

			hideKeyboard(searchText);
			showRequested = true;
			handleExit();

		}

		if (opt == R.id.itemEdit) {openNoteEditor(note);}
		// Every option also returns the superclass's result.
		return super.onContextItemSelected(item);

	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editwidgetlayout);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();
		fontManager = new MyApp.FontCatalog();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		if (isLollipopOrLater) {
			// Leave room for the status bar above the toolbar
			toolbar.setPadding(0, app.getStatusBarHeight(), 0, 0);
		}

		// Every launch starts with no unsaved changes.
		unsavedChanges = false;

		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(getString(R.string.editWidgetText));

		searchLayout = (RelativeLayout) findViewById(R.id.searchView);
		searchText = (EditText) findViewById(R.id.searchText);
		searchClearButton = (ImageView) findViewById(R.id.searchX);
		searchClearButton.setOnClickListener(this);

		notesListView = (ListView) findViewById(R.id.listNotes);

		emptyHintsLayout = (RelativeLayout) findViewById(R.id.emptyWidgetHints);

		newHintView = (TextView) findViewById(R.id.newHintTextView);
		newHintView.setOnClickListener(this);
		newHintView.setBackgroundDrawable(MyApp.createClickDrawable(R.drawable.widget_shape_red));
		existingHintView = (TextView) findViewById(R.id.existingHintTextView);
		existingHintView.setOnClickListener(this);
		existingHintView.setBackgroundDrawable(MyApp.createClickDrawable(R.drawable.hint_backing_shape));

		recoverHintView = (TextView) findViewById(R.id.recoverHintTextView);
		recoverHintView.setOnClickListener(this);
		recoverHintView.setBackgroundDrawable(MyApp.createClickDrawable(R.drawable.widget_shape_purple));

		configLayout = (RelativeLayout) findViewById(R.id.configurationLayout);

		widgetNameView = (TextView) findViewById(R.id.widgetName);
		widgetNameView.setOnClickListener(this);
		widgetNameView.setBackgroundDrawable(MyApp.createClickDrawable(R.color.EDIT_WIDGET_CONFIG_BACKGROUND));

		cycleSpinner = (Spinner) findViewById(R.id.cycleSpinner);
		colorSpinner = (Spinner) findViewById(R.id.colorSpinner);
		fontSpinner = (Spinner) findViewById(R.id.fontSpinner);
		fontSpinner.setBackground(MyApp.createClickDrawable(R.color.WHITE));

		useFontCheckbox = (CheckBox) findViewById(R.id.useFontCheckbox);
		useFontCheckbox.setOnClickListener(this);

		fontIconView = (ImageView) findViewById(R.id.fontIcon);
		fontIconView.setOnClickListener(this);
		fontIconView.setBackgroundDrawable(MyApp.createClickDrawable(R.color.EDIT_WIDGET_CONFIG_BACKGROUND));

		cycleIconView = (ImageView) findViewById(R.id.cycleIcon);
		cycleIconView.setOnClickListener(this);
		cycleIconView.setBackgroundDrawable(MyApp.createClickDrawable(R.color.EDIT_WIDGET_CONFIG_BACKGROUND));

		colorIconView = (ImageView) findViewById(R.id.colorIconButton);
		colorIconView.setOnClickListener(this);
		colorIconView.setBackgroundDrawable(MyApp.createClickDrawable(R.color.EDIT_WIDGET_CONFIG_BACKGROUND));

		editGroupView = (ImageView) findViewById(R.id.editGroupButton);
		editGroupView.setOnClickListener(this);
		editGroupView.setBackgroundDrawable(MyApp.createClickDrawable(R.color.EDIT_WIDGET_CONFIG_BACKGROUND));

		addGroupView = (ImageView) findViewById(R.id.addGroupButton);
		addGroupView.setOnClickListener(this);
		addGroupView.setBackgroundDrawable(MyApp.createClickDrawable(R.color.EDIT_WIDGET_CONFIG_BACKGROUND));

		expanderView = (ImageView) findViewById(R.id.expander);
		expanderView.setOnClickListener(this);
		expanderView.setBackgroundDrawable(MyApp.createClickDrawable(R.color.WHITE));

		bottomLayout = (LinearLayout) findViewById(R.id.bottomLayout);

		// Expanded by default. Writing the value back makes sure the preference exists.
		expanded = MyApp.getBooleanPref(this, "EditWidgetExpanderKey", true);

		if (expanded) {

			bottomLayout.setVisibility(View.VISIBLE);
			expanderView.setBackground(MyApp.createClickDrawable(R.drawable.expander_ic_maximized));

		} else {

			bottomLayout.setVisibility(View.GONE);
			expanderView.setBackground(MyApp.createClickDrawable(R.drawable.expander_ic_minimized));

		}

		MyApp.putBooleanPref(this, "EditWidgetExpanderKey", expanded);

		exitButton = (TextView) findViewById(R.id.buttonExit);
		exitButton.setOnClickListener(this);
		exitButton.setBackgroundDrawable(MyApp.createClickDrawable(R.color.WHITE));

		addNewButton = (ImageView) findViewById(R.id.buttonAddNew);
		addNewButton.setOnClickListener(this);
		addNewButton.setBackgroundDrawable(MyApp.createClickDrawable(R.color.BLACK));

		addExistingButton = (ImageView) findViewById(R.id.buttonAddExisting);
		addExistingButton.setOnClickListener(this);
		addExistingButton.setBackgroundDrawable(MyApp.createClickDrawable(R.color.BLACK));

		copyWidgetButton = (TextView) findViewById(R.id.buttonCopyWidget);
		copyWidgetButton.setOnClickListener(this);
		copyWidgetButton.setBackgroundDrawable(MyApp.createClickDrawable(R.color.BLACK));
		// The copy button stays hidden, and copying is still reachable through the recover hint.
		copyWidgetButton.setVisibility(View.GONE);

		saveButton = (ImageView) findViewById(R.id.buttonSave);
		saveButton.setOnClickListener(this);
		saveButton.setBackgroundDrawable(MyApp.createClickDrawable(R.color.BLACK));

		adImageView = (ImageView) findViewById(R.id.removeAdsX);
		adImageView.setOnClickListener(this);
		adImageView.setBackgroundDrawable(MyApp.createClickDrawable(R.drawable.remove_ads_background));
		currentNoteView = (TextView) findViewById(R.id.testView);
		// Empty maps let size checks and the adapter work before the first populateWidgetUi.
		notesById = new LinkedHashMap<>();
		widgetsById = new LinkedHashMap<>();
		// Parallel arrays: the same index gives a cycle's label and its stored value.
		cycleLabels = getResources().getStringArray(R.array.refreshTimeItems);
		cycleValues = getResources().getStringArray(R.array.refreshTimeValues);

		if (savedInstanceState != null) {
			// On re-creation the saved config is restored. onSaveInstanceState always stores
			// loadWidgetFromDb as false, so populateWidgetUi skips widgetConfig.load() and the
			// restored edits stand.
			loadWidgetFromDb = savedInstanceState.getBoolean("loadWidgetFromDb");
			widgetConfig = (WidgetConfig) savedInstanceState.getSerializable("widgetConfig");
		}

		colorGroups = new LinkedHashMap<>();
		// TypeKey "WidgetList" or "NewWidget" carries the widget id in INTEGER_KEY. Any other
		// launch is treated as coming from the widget host, with EXTRA_APPWIDGET_ID.
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			String typeKey = extras.getString("TypeKey");
			actionBar.setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

			if ("WidgetList".equals(typeKey)) {
				launchedAsWidgetConfig = false;
				int widgetId = extras.getInt("INTEGER_KEY");
				// Writes into the inherited widgetConfig, which must already exist at this point.
				widgetConfig.widgetId = widgetId;

			} else if ("NewWidget".equals(typeKey)) {
				launchedAsWidgetConfig = false;
				int widgetId = extras.getInt("INTEGER_KEY");
				widgetConfig.widgetId = widgetId;

			} else {
				launchedAsWidgetConfig = true;
				Intent resultValue = null;
				int extrasWidgetId =  extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
				widgetConfig.widgetId = extrasWidgetId;
				resultValue = new Intent();
				resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, extrasWidgetId);
				// Setting RESULT_CANCELED first means leaving without saving cancels placement of
				// a host widget. saveWidget replaces it with RESULT_OK.
				setResult(RESULT_CANCELED, resultValue);
			}

		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo extra) {
		MenuInflater inflater = getMenuInflater();
		menu.setHeaderTitle(R.string.contextMenuTitle);
		inflater.inflate(R.menu.widget_context_menu, menu);
		super.onCreateContextMenu(menu, view, extra);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.global_menu, menu);

		// Home and Cycle are offered only when the screen was opened from the widget host. Top,
		// Show and Colors are always removed.
		if (!launchedAsWidgetConfig) {
			menu.removeItem(R.id.itemGoHome);
			menu.removeItem(R.id.itemCycleColors);
		}

		menu.removeItem(R.id.itemTop);
		menu.removeItem(R.id.itemShow);
		menu.removeItem(R.id.itemColors);
		return true;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// Each spinner's change is applied only when it differs from the stored config.
		int parentid = parent.getId();

		if (parentid == R.id.cycleSpinner) {

			// Comparing the stored cycle value first keeps a programmatic re-selection from
			// marking the config as changed.
			if (! widgetConfig.cycleFrequency.equals(cycleValues[pos])) {

				widgetConfig.cycleFrequency = cycleValues[pos];
				sendAnalyticsEvent("User Interface", screenName, "Cycle Time - " + cycleLabels[pos]);

				// Choosing the cycle values at index 9 or 10 shows a caution. showWelcomeDialog
				// gets a WidgetOptions whose name, backgroundName and fontName carry the title,
				// the warning text and the dismiss label.
				if (widgetConfig.cycleFrequency.equals(cycleValues[9]) || widgetConfig.cycleFrequency.equals(cycleValues[10])) {
					MyApp.WidgetOptions options = new MyApp.WidgetOptions();
					options.name = getString(R.string.cautionText);
					options.backgroundName = "\n" + getString(R.string.lowCycleTimeWarning) + "\n";
					options.fontName = getString(R.string.textDismiss);
					options.isDefault = false;
					options.sortIndex = 0;
					showWelcomeDialog(options);

				}

				unsavedChanges = true;

			}

		} else if (parentid == R.id.colorSpinner) {

			// The group's styleIds list itself is assigned here, while code 23 copies its items
			// into the existing list.
			if (widgetConfig.colorGroupId != colorGroups.get(colorKeys[pos]).groupId) {

				widgetConfig.colorGroupId = colorGroups.get(colorKeys[pos]).groupId;
				widgetConfig.colorGroupName = colorGroups.get(colorKeys[pos]).groupName;
				widgetConfig.backgroundIds = colorGroups.get(colorKeys[pos]).styleIds;
				unsavedChanges = true;

			}


		} else if (parentid == R.id.fontSpinner) {

			// A locked font (type above plusLevel) opens the store and restores the last allowed
			// fontSelection. Because fontIndex is restored before setSelection, the callback that
			// follows finds no change and doesn't loop. Either way unsavedChanges is set.
			if (widgetConfig.fontIndex != pos) {

				if (MyApp.FontCatalog.fontsById.get(pos).fontType <= plusLevel) {

					widgetConfig.fontIndex = pos;
					fontSelection = pos;
					noteAdapter.notifyDataSetChanged();

				} else {

					openStore();
					widgetConfig.fontIndex = fontSelection;
					fontSpinner.setSelection(fontSelection);

				}

				unsavedChanges = true;

			}

		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		// Clears the changed flag when a spinner reports no selection.
		unsavedChanges = false;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		Intent intent;

		switch (item.getItemId()){

		case R.id.itemCycleColors: {
			sendAnalyticsEvent("User Interface", screenName, "Menu - Cycle Widget");

			// With unsaved changes, cycling first saves and exits. Without them it asks the
			// service for BUTTON_UPDATE and finishes.
			if (unsavedChanges) {

				saveWidget();
				return false;

			} else {

				intent = new Intent(this, UpdateWidgetService.class);
				intent.setAction("BUTTON_UPDATE");
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetConfig.widgetId);
				MyApp.startServiceCompat(this, intent);
				finish();

			}

			return true;

		}

		case R.id.itemGoHome: {
			sendAnalyticsEvent("User Interface", screenName, "Menu - Home");
			intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);

			return true;

		}

		case R.id.itemHelp: {
			sendAnalyticsEvent("User Interface", screenName, "Menu - Help");
			intent = new Intent(this, InstructionsActivity.class);
			intent.putExtra("STRING_KEY", "EditWidgetActivity");
			startActivity(intent);

			return true;

		}

		// The toolbar's up arrow follows the same exit path as back.
		case android.R.id.home: {

			handleExit();

			break;

		}

		case R.id.itemPreferences: {
			sendAnalyticsEvent("User Interface", screenName, "Menu - Settings");
			new Intent(this, SettingActivity.class);

			return true;

		}

		case R.id.itemRate: {
			sendAnalyticsEvent("User Interface", screenName, "Menu - Rate");
			openUrl("http://play.google.com/store/apps/details?id=com.obnelix.topofmind");

			break;

		}

		case R.id.itemRemoveAds: {
			sendAnalyticsEvent("User Interface", screenName, "Menu - Remove Ads");
			openStore();

			return true;

		}

		case R.id.itemSearch: {
			sendAnalyticsEvent("User Interface", screenName, "Menu - Search");
			toggleSearch();

			break;

		}

		case R.id.itemStore: {
			sendAnalyticsEvent("User Interface", screenName, "Menu - Store");

			return true;

		}

		case R.id.sendSettings:

			// Opens AppDialogFragment with dialog id 6 and empty arguments.
			Bundle arguments = new Bundle();
			AppDialogFragment dialog = AppDialogFragment.newInstance(6, arguments, this);
			FragmentManager fm = getSupportFragmentManager();
			dialog.show(fm, "mydialog");

			break;

		case R.id.showDebug:

			startActivity(new Intent(this, ViewDebugLogActivity.class));
			break;

		}

		return false;

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.itemSearch);
		menuItem.setVisible(true);
		return true;

	}

	@Override
	protected void onResume() {
		// screenName labels every analytics event sent from this screen.
		screenName = EditWidgetActivity.class.getSimpleName();
		super.onResume();

		// Billing callback. It stores the products, sets isPlus and the action-bar icon, works out
		// plusLevel, and only then fills the screen. Nothing loads until it runs.
		app.listener = (productMap, billingHelper) -> {

			products = productMap;
			billingClient = billingHelper;
			isPlus = app.updateProductStates(products);

			if (isPlus) {

				getResources().getString(R.string.app_name_plus);
				actionBar.setIcon(getResources().getDrawable(R.drawable.icon_plus));

			} else {

				getResources().getString(R.string.app_name);
				actionBar.setIcon(getResources().getDrawable(R.drawable.icon));

			}

			// plusLevel is 0 while plusbasic is locked. Otherwise it is 1 while both bundle
			// products are locked, 2 while all three ultimate products are locked, else 3.
			// Example: plusbasic and plusbundledis owned with no ultimate product gives 2.
			if (products.get("plusbasic").locked)  {plusLevel = 0;}
			else if (products.get("plusbundle").locked && products.get("plusbundledis").locked)  {plusLevel = 1;}
			else if (products.get("plusultimate").locked && products.get("plusultimatedis1").locked && products.get("plusultimatedis2").locked)  {plusLevel = 2;}
			else {plusLevel = 3;}

			MyApp.appendDebugLog(EditWidgetActivity.this, "EditWidgetActivity:: isPlus is " + isPlus);
			MyApp.appendDebugLog(EditWidgetActivity.this, "EditWidgetActivity:: plusLevel is " + plusLevel);
			// populateWidgetUi runs first so setupSpinners selects values from the loaded config.
			populateWidgetUi();
			setupSpinners();

		};

		MyApp.appendDebugLog(this, "EditWidgetActivity:: " + "Calling setUpIAB");
		app.initBilling();
		setTitle(getString(R.string.editWidgetText));

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {

		// Always saves false, so a re-created screen keeps the serialized edits instead of
		// reloading from the database.
		loadWidgetFromDb = false;
		savedInstanceState.putBoolean("loadWidgetFromDb", loadWidgetFromDb);
		savedInstanceState.putSerializable("widgetConfig", widgetConfig);
		super.onSaveInstanceState(savedInstanceState);

	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	/**
	 * Lists group names in colorKeys order, so spinner position i matches colorKeys[i] in
	 * onItemSelected.
	 */
	private void loadColorSpinner() {
		List<String> groupList = new ArrayList<>();

		for (int i = 0; i < colorGroups.size(); i++) {
			groupList.add(colorGroups.get(colorKeys[i]).groupName);
		}

		colorAdapter = new ArrayAdapter<>(this, R.layout.custom_spinner_layout, groupList);
		colorSpinner.setAdapter(colorAdapter);

		// Selects the spinner entry of the group whose id matches the widget's colorGroupId.
		for (int i = 0; i < colorGroups.size(); i++) {

			if (colorGroups.get(colorKeys[i]).groupId == widgetConfig.colorGroupId) {
				int spinnerPosition = colorAdapter.getPosition(colorGroups.get(colorKeys[i]).groupName);
				colorSpinner.setSelection(spinnerPosition, true);
				break;

			}

		} if (widgetConfig.colorGroupId == 0) {

			// A colorGroupId of 0 means no group is assigned, so group 1 named "Default" is used. If
			// no group has that name, getPosition returns -1.
			widgetConfig.colorGroupId = 1;
			widgetConfig.colorGroupName = "Default";
			colorSpinner.setSelection(colorAdapter.getPosition("Default"), false);

		}

	}

	/**
	 * Static entry point used by a row's click listener to open that note in the editor.
	 */
	static void openNoteEditorAt(EditWidgetActivity activity, int noteId) {

		activity.openNoteEditor(String.valueOf(noteId));

	}

	/**
	 * "NONE" asks the editor to create a note for this widget. Any other key edits that note and
	 * passes the whole config. Both come back as request code 21.
	 */
	private void openNoteEditor(String editKey) {
		Intent intent = new Intent(this, EditNoteActivity.class);

		if (editKey.equals("NONE")) {

			intent.putExtra("NOTE_EDIT_ACTION", "WIDGET_CREATE");
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetConfig.widgetId);
			intent.putExtra("NumberOfNotesInWidget", notesById.size());

		} else {

			intent.putExtra("NOTE_EDIT_ACTION", "WIDGET_EXISTING");
			intent.putExtra("THE_ID", editKey);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetConfig.widgetId);
			intent.putExtra("NumberOfNotesInWidget", notesById.size());
			intent.putExtra("WidgetConfigIntentKey", widgetConfig);

		}

		startActivityForResult(intent, 21);

	}

	/**
	 * Refreshes the screen from widgetConfig. It loads from the database once, reapplies the
	 * chosen group and pending name, reloads the stored widgets and groups, and then shows the
	 * note list or the empty hints.
	 */
	private void populateWidgetUi() {

		// The flag is cleared after loading, so later calls keep the edits made in memory.
		if (loadWidgetFromDb) {widgetConfig.load(); loadWidgetFromDb = false;}

		if (selectedProfile > 0) {

			GroupInfo profile = database.getColorGroup(selectedProfile);
			widgetConfig.colorGroupId = selectedProfile;
			widgetConfig.colorGroupName = profile.groupName;
			widgetConfig.backgroundIds.clear();
			widgetConfig.backgroundIds.addAll(profile.styleIds);
			widgetConfig.cycleBackgroundId();
			widgetConfig.cycleBackgroundId();

		}

		// Reapplies a name typed in the rename dialog after a reload.
		if (pendingWidgetName != null && !pendingWidgetName.isEmpty()) {

			widgetConfig.name = pendingWidgetName;

		}

		widgetsById = database.getWidgetConfigMap();
		if (widgetConfig.noteIds != null) {lastIndex = widgetConfig.noteIds.size();}
		colorGroups = database.getColorGroups();
		colorKeys = colorGroups.keySet().toArray();
		int numItems = 0;
		// Counts every note in the database. With none, the "add existing" hint is hidden.
		String testQuery = "select count(*) from note";
		Cursor testCursor = database.getReadableDatabase().rawQuery(testQuery, null);
		testCursor.moveToFirst();
		numItems = testCursor.getInt(0);
		testCursor.close();

		if (widgetConfig == null || widgetConfig.noteIds.isEmpty()) {

			emptyHintsLayout.setVisibility(View.VISIBLE);
			notesListView.setVisibility(View.GONE);

			if (numItems < 1) {

				existingHintView.setVisibility(View.GONE);

			} else {

				existingHintView.setVisibility(View.VISIBLE);

			}

			// The recover hint shows only when the database has widget configs that can be
			// recovered.
			ArrayList<WidgetConfig> recoverableWidgets = database.loadRecoverableWidgets();

			if (recoverableWidgets.size() < 1) {

				recoverHintView.setVisibility(View.GONE);

			} else {

				recoverHintView.setVisibility(View.VISIBLE);

			}

		} else if (!widgetConfig.noteIds.isEmpty()) {

			notesListView.setVisibility(View.VISIBLE);
			emptyHintsLayout.setVisibility(View.GONE);
			notesById.clear();
			// The map is replaced from the database, and cachedItems is re-snapshotted for
			// context-menu lookups.
			notesById = database.getNotesForWidget(widgetConfig);
			cachedItems = notesById.keySet().toArray();

		}

		if (widgetConfig.name != null && !widgetConfig.name.isEmpty()) {

			widgetNameView.setText(widgetConfig.name);
			widgetNameView.setBackground(MyApp.createClickDrawable(R.color.EDIT_WIDGET_CONFIG_BACKGROUND));

		} else {

			// Without a name, one is built from the widget-name prefix and the first 10 characters
			// of the first note. Example: "Groceries for Saturday" gives the prefix plus
			// "Groceries ".
			if (notesById.size() > 0) {
				String widgetName = notesById.get(cachedItems[0]).getPlainText();
				widgetName = notesById.get(cachedItems[0]).plainText;
				int endIndex = widgetName.length() <= 10 ? widgetName.length() : 10;
				widgetConfig.name = getString(R.string.widgetNamePrefix) + widgetName.substring(0, endIndex);
				widgetNameView.setText(widgetConfig.name);
				widgetNameView.setBackground(MyApp.createClickDrawable(R.color.EDIT_WIDGET_CONFIG_BACKGROUND));

			} else {

				// No name and no notes: the name field is shown on yellow.
				widgetNameView.setBackground(MyApp.createClickDrawable(R.color.YELLOW));
				widgetNameView.setTextColor(getResources().getColor(R.color.TEXT_COLOR));

			}

		}

		// An empty cycle becomes "0" so the spinner lookup and the equals check in onItemSelected
		// have a value.
		if (widgetConfig.cycleFrequency == null || widgetConfig.cycleFrequency.isEmpty()) {widgetConfig.cycleFrequency = "0";}

		useFontCheckbox.setChecked(widgetConfig.useFont);
		// A new adapter is bound on each refresh. The list is re-registered for context menus and
		// scrolled to the current note.
		noteAdapter = new NoteListAdapter(notesById);
		notesListView.setAdapter(noteAdapter);
		registerForContextMenu(notesListView);
		notesListView.setSelection(widgetConfig.currentNotePosition);
		String message = "Current Note [" + widgetConfig.currentNoteId + "]";
		currentNoteView.setText(message);

	}

	/**
	 * An open search is closed first unless Show was requested. Unsaved changes bring a Save/Exit
	 * prompt. Otherwise the screen leaves through handleBackPress.
	 */
	private void handleExit() {

		if (searching && !showRequested) {

			toggleSearch();

		} else if (unsavedChanges) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog);
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){

					case DialogInterface.BUTTON_POSITIVE:
						// saveWidget ends by calling handleExit with the flag cleared, so saving
						// also leaves the screen.
						saveWidget();
						MyApp.showToast("Changes Saved.");
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						handleBackPress();
						break;

					}

				}

			};

			builder.setMessage("Exit without saving changes?").setPositiveButton("Save", dialogClickListener)
			.setNegativeButton("Exit", dialogClickListener).show();

		} else {

			handleBackPress();

		}

	}

	/**
	 * Order matters. The name is validated first, then defaults fill the note and background
	 * choices. The config is stored, a stale copied record is deleted, the service is asked to
	 * refresh and the host gets its result.
	 */
	private void saveWidget() {
		widgetConfig.name = widgetNameView.getText().toString();
		Intent resultValue;
		// Current and next background ids are taken from a WidgetConfig built for the same widget
		// id, replacing whatever this instance held.
		WidgetConfig tempConfig = new WidgetConfig(widgetConfig.widgetId);
		widgetConfig.currentBackgroundId = tempConfig.currentBackgroundId;
		widgetConfig.nextBackgroundId = tempConfig.nextBackgroundId;

		// An empty name stops the save before anything is written.
		if (widgetConfig.name.isEmpty()) {

			MyApp.showToast(getString(R.string.enterWidgetNameText));
			return;

		}

		// Without a chosen note, the first note in the list becomes nextNoteId.
		if (widgetConfig.nextNoteId == 0 && widgetConfig.noteIds.size() > 0) {

			widgetConfig.nextNoteId = widgetConfig.noteIds.get(0);
			widgetConfig.cycleNoteId();

		} if (widgetConfig.backgroundIds.isEmpty()) {

			// Without colors, the database's default group is applied.
			GroupInfo defaultGroup = database.defaultColorGroup();
			widgetConfig.colorGroupId = defaultGroup.groupId;
			widgetConfig.colorGroupName = defaultGroup.groupName;
			widgetConfig.backgroundIds.addAll(defaultGroup.styleIds);
			widgetConfig.cycleBackgroundId();

		}

		// Schemes outside the chosen group move into it, as the color screen's result does.
		if (!widgetConfig.backgroundIds.contains(widgetConfig.currentBackgroundId) || !widgetConfig.backgroundIds.contains(widgetConfig.nextBackgroundId)) {

			widgetConfig.cycleBackgroundId();
			widgetConfig.cycleBackgroundId();

		}

		// Only a widget placed through the host is marked in use.
		if (launchedAsWidgetConfig) {

			widgetConfig.inUse = true;

		}

		if (widgetConfig.noteIds.size() == 1) {

			widgetConfig.cycleNoteId();

		}

		widgetConfig.saveToDatabase();

		// Set only when a copied config took a name already in use. The source record at
		// profileTag is then removed.
		if (widgetNameChanged && profileTag != 0) {database.deleteWidgetConfig(profileTag);}

		Intent intent = new Intent(this, UpdateWidgetService.class);

		// If the current note is still in the list, the service is told to keep it with
		// BUTTON_SAVE_CURRENT. Otherwise plain BUTTON_SAVE is sent.
		if (notesById.containsKey(widgetConfig.currentNoteId)) {

			intent.setAction("BUTTON_SAVE_CURRENT");
			intent.putExtra("THE_NOTE", widgetConfig.currentNoteId);

		} else {

			intent.setAction("BUTTON_SAVE");

		}

		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetConfig.widgetId);

		// The service is started and RESULT_OK returned only for host launches.
		if (launchedAsWidgetConfig) {

			if (Build.VERSION.SDK_INT >= 26) {

				startForegroundService(intent);

			} else {

				startService(intent);

			}

			resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetConfig.widgetId);
			setResult(RESULT_OK, resultValue);

		}

		// Cleared before handleExit so no prompt appears. If a search is open, handleExit closes
		// it instead of leaving.
		unsavedChanges = false;
		handleExit();

	}

	/**
	 * Adapters and initial selections are set before the listeners. The equality checks in
	 * onItemSelected keep selections that match stored values from marking changes.
	 */
	void setupSpinners() {
		ArrayAdapter<String> cycleAdapter = new ArrayAdapter<>(this, R.layout.custom_spinner_layout, cycleLabels);
		cycleSpinner.setAdapter(cycleAdapter);

		// Finds the label whose value matches the stored cycle. Example: a stored value at index 3
		// selects the label at index 3.
		for (int i = 0; i < cycleValues.length; i++) {

			if (cycleValues[i].equals(widgetConfig.cycleFrequency)) {

				int spinnerPosition = cycleAdapter.getPosition(cycleLabels[i]);
				cycleSpinner.setSelection(spinnerPosition, true);

			}

		}

		loadColorSpinner();
		FontSpinnerAdapter fontSpinnerAdapter = new FontSpinnerAdapter(fontManager);
		fontSpinner.setAdapter(fontSpinnerAdapter);
		fontSpinner.setSelection(widgetConfig.fontIndex, true);
		// Last allowed font, restored when a locked font is picked.
		fontSelection = widgetConfig.fontIndex;
		cycleSpinner.setOnItemSelectedListener(this);
		colorSpinner.setOnItemSelectedListener(this);
		fontSpinner.setOnItemSelectedListener(this);

	}

	void toggleSearch() {

		// Closing restores the full map to the adapter, clears the query and refreshes from
		// widgetConfig.
		if (searching) {

			titleView.setVisibility(View.VISIBLE);

			if (launchedAsWidgetConfig) {actionBar.setDisplayHomeAsUpEnabled(false);}

			searchLayout.setVisibility(View.GONE);
			hideKeyboard(searchText);
			noteAdapter.notesById = notesById;
			noteAdapter.noteKeys = noteAdapter.notesById.keySet().toArray();
			noteAdapter.notifyDataSetChanged();
			searchQuery = "";
			searching = false;
			populateWidgetUi();

		} else {

			titleView.setVisibility(View.GONE);

			if (launchedAsWidgetConfig) {actionBar.setDisplayHomeAsUpEnabled(true);}

			searchLayout.setVisibility(View.VISIBLE);
			searchText.setText(null);
			searchText.setHint(getResources().getString(R.string.menuItemSearch) + " " + getResources().getString(R.string.notes).toLowerCase());
			showKeyboard(searchText);
			// Runs the filter once with empty text before any typing.
			new FilterAdapterBridge(noteAdapter).filter(searchText.getText().toString());

			// The watcher of an earlier search is dropped, so each keystroke filters once.
			searchText.removeTextChangedListener(searchWatcher);
			searchText.addTextChangedListener(searchWatcher = new TextWatcher() {

				@Override
				public void afterTextChanged(Editable arg0) {

				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,

						int arg2, int arg3) {

				}

				@Override
				public void onTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {

					new FilterAdapterBridge(noteAdapter).filter(arg0);
					// Stored in lower case to match getView's lower-cased plain text.
					searchQuery = arg0.toString().toLowerCase();

					// The clear button shows only while there is text to clear.
					if (searchText.getText().toString().isEmpty()) {searchClearButton.setVisibility(View.INVISIBLE);}
					else {searchClearButton.setVisibility(View.VISIBLE);}

				}

			});

			searching = true;

		}

	}

	@Override
	public void showKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Forces the keyboard open, and then gives focus to the view.
		if (imm != null) {imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);}
		view.requestFocus();

	}

	@Override
	public void hideKeyboard(View view) {
		// A null view is ignored.
		if (view == null) {return;}
		InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {imm.hideSoftInputFromWindow(view.getWindowToken(), 0);}

	}

	/**
	 * Written by NoteListAdapter.getView with each row it draws.
	 */
	int lastPosition;

	/**
	 * True until populateWidgetUi loads from the database once. Child-screen results and saved
	 * state set it false to keep in-memory edits.
	 */
	boolean loadWidgetFromDb = true;
	/**
	 * Color group chosen on the color screen. 0 means none, so no group is reapplied.
	 */
	int selectedProfile = 0;

	/**
	 * Id of the record copied through request code 20. 0 means nothing was copied.
	 */
	int profileTag = 0;
	/**
	 * Last font allowed at the current plusLevel.
	 */
	int fontSelection;
	/**
	 * Name typed in the rename dialog, reapplied on each refresh.
	 */
	String pendingWidgetName;
	/**
	 * Set when a name that matched a stored widget was accepted outside copy mode.
	 */
	boolean widgetNameChanged = false;
	/**
	 * Set when a widget in use was copied. The rename dialog then refuses names already taken.
	 */
	boolean copyMode = false;
	/**
	 * Set by the Show context item so handleExit leaves instead of just closing the search.
	 */
	boolean showRequested = false;
	boolean searching;
	/**
	 * Kept so the next search can remove it before adding a new one.
	 */
	TextWatcher searchWatcher;
	/**
	 * Lower-case search text that getView highlights.
	 */
	String searchQuery;
	/**
	 * True when the widget host opened this screen. It controls the result, the inUse flag, the
	 * service start and the Home and Cycle menu items.
	 */
	boolean launchedAsWidgetConfig = false;
	/**
	 * Highest unlocked tier (0 to 3) from the billing callback. Font types above it are locked.
	 */
	int plusLevel;

	RelativeLayout emptyHintsLayout;
	ListView notesListView;
	CheckBox useFontCheckbox;
	ImageView fontIconView, cycleIconView, colorIconView, editGroupView, addGroupView, expanderView;
	LinearLayout bottomLayout;
	RelativeLayout configLayout;
	Spinner fontSpinner, cycleSpinner, colorSpinner;
	ArrayAdapter<String> colorAdapter;
	ImageView addNewButton, addExistingButton, saveButton, searchClearButton;
	TextView newHintView, existingHintView, recoverHintView, widgetNameView, titleView, copyWidgetButton;
	RelativeLayout searchLayout;
	TextView searchText;
	Toolbar toolbar;
	TextView exitButton;
	TextView currentNoteView;
	NoteListAdapter noteAdapter;

	/**
	 * Notes of the widget keyed by numeric id, in display order.
	 */
	LinkedHashMap<Integer, Note> notesById;
	/**
	 * All stored widget configs, used for the duplicate-name check.
	 */
	LinkedHashMap<Integer, WidgetConfig> widgetsById;
	boolean expanded;
	/**
	 * Color groups from the database. colorKeys holds its key order for spinner positions.
	 */
	LinkedHashMap<Integer, GroupInfo> colorGroups;
	Object[] colorKeys;
	MyApp.FontCatalog fontManager;
	String[] cycleLabels;
	String[] cycleValues;

}
