/*
 * Lets the user choose which color schemes belong to a color group, either when editing a group
 * directly or when picking a group for a home-screen widget. onCreate wires the views and reads
 * the launch extras, and the billing listener it installs calls startLoading once product lock
 * states are known. On the first load LoadColorsTask reads color values, groups and widget configs
 * off the main thread, and its onPostExecute calls loadColors to order colorItems and refreshGrid
 * to rebuild the grid adapter. Selection lives in the selected flag of each ColorScheme in
 * colorItems, while tempColorItems caches that map across store visits and saved instance state.
 * saveChanges writes the group, updates widgets in the same group, starts UpdateWidgetService and
 * returns the saved group id as the activity result.
 */
package com.obnelix.topofmind;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * All button clicks go through the single onClick switch on view id, and spinner picks go through
 * onItemSelected.
 */
public class ColorActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	
	DatabaseHelper dbHelper;
	MyApp app2;
	Toolbar toolbar;
	RelativeLayout rootLayout;
	TextView selectedCountView, groupNameView, cancelButton, sortButton;
	Spinner groupSpinner;
	ImageView newGroupButton, allButton, noneButton, applyButton;
	ColorGridAdapter colorAdapter;
	GridView gridView;
	/**
	 * Both maps are keyed by schemeId; after loadColors, colorItems holds selected schemes first
	 * and the adapter shows them in that order. A non-empty tempColorItems makes loadColors reuse
	 * it instead of reading the color_scheme table.
	 */
	LinkedHashMap<Integer, MyApp.ColorScheme> colorItems, tempColorItems;
	/**
	 * Maps a color name to its int color value; getView uses it to set the text color of each
	 * cell.
	 */
	Hashtable<String, Integer> colorValues;
	/**
	 * Maps the app name taken from a scheme label to the layout resource that getView inflates as
	 * the preview.
	 */
	Hashtable<String, Integer> noteIds;
	Drawable wallpaper;
	SharedPreferences prefs;
	MyApp.WidgetConfig widgetSettings;
	LinkedHashMap<Integer, MyApp.GroupInfo> colorGroups;
	/**
	 * Key snapshot of colorGroups taken after loading; onItemSelected indexes it by spinner
	 * position.
	 */
	Object[] groupKeys;
	/**
	 * In widget mode this is made the same list object as currentGroup.styleIds, so clearing it
	 * also clears that group's member list.
	 */
	List<Integer> selectedColorIds;
	LinkedHashMap<Integer, MyApp.WidgetConfig> widgetConfigs;
	/**
	 * Key snapshot of widgetConfigs that saveChanges walks by index.
	 */
	Object[] widgetKeys;
	int selectedCount = 0;
    /**
     * True orders schemes by id, false by their textColor string; the sort button flips it and
     * reloads.
     */
    boolean sortByBackground = true;
	boolean isWidget = false;
	String widgetNote;
	/**
	 * Passed to refreshGrid as mayScroll after a group is loaded in widget mode.
	 */
	boolean smoothScroll = false;
	/**
	 * Position of the widget's current background within the selected block, set by loadColors for
	 * smooth scrolling.
	 */
	int scrollTarget = 0;
	int currentColorId = 0;
	int widgetId;
	boolean useGridView = true;
	/**
	 * Group name and id from the launch extras; a groupId of 0 stands for a group that has no
	 * stored row yet.
	 */
	String groupName = "";
	int groupId = 0;
	/**
	 * Number of loaded groups, checked by checkGroupLimit before a new group is started.
	 */
	int groupCount = 0;

	/**
	 * Sets up the toolbar, views and click handlers, reads the mode from the extras and defers all
	 * data loading to the billing listener.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.colorlayout);
		dbHelper = new DatabaseHelper(this);
		app2 = new MyApp(this);
		
		colorItems = new LinkedHashMap<Integer, MyApp.ColorScheme>();
		tempColorItems = new LinkedHashMap<Integer, MyApp.ColorScheme>();
		widgetSettings = new MyApp.WidgetConfig();
		// Starts with an empty styleIds list so saveChanges and loadColors can use currentGroup
		// before any group has been read.
		currentGroup = new MyApp.GroupInfo();
		currentGroup.styleIds = new ArrayList<Integer>();
		colorGroups = new LinkedHashMap<Integer, MyApp.GroupInfo>();
		selectedColorIds = new ArrayList<Integer>();
		widgetConfigs = new LinkedHashMap<Integer, MyApp.WidgetConfig>();
		getResources().getIntArray(R.array.primeFlags);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        TextView titleView = (TextView) toolbar.findViewById(R.id.title);
        titleView.setText(getString(R.string.colorGroupTitleText));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        //--- Offset the toolbar below the status bar ---
        if(isLollipopOrLater) {
        	toolbar.setPadding(0, app2.getStatusBarHeight(), 0, 0);
        }
	    //--- Initialize the UI ---
	    rootLayout = (RelativeLayout) findViewById(R.id.colorLayout);
	    groupNameView = (TextView) findViewById(R.id.groupName);
	    groupNameView.setOnClickListener(this);
		groupNameView.setBackground(MyApp.createClickDrawable(R.drawable.roundedd_corners_feathergray));
	    groupSpinner = (Spinner) findViewById(R.id.groupNameSpinner);
	    groupSpinner.setOnItemSelectedListener(this);
	    newGroupButton = (ImageView) findViewById(R.id.newGroup);
	    newGroupButton.setOnClickListener(this);
		newGroupButton.setBackgroundDrawable(MyApp.createClickDrawable(R.color.INPUT_BACKGROUND));
	    selectedCountView = (TextView) findViewById(R.id.selectedCount);
	    selectedCountView.setOnClickListener(this);
	    gridView = (GridView) findViewById(R.id.gridColors);
		sortButton = (TextView) findViewById(R.id.sortButton);
	    sortButton.setOnClickListener(this);
		sortButton.setBackgroundDrawable(MyApp.createClickDrawable(R.color.WHITE));
	    cancelButton = (TextView) findViewById(R.id.buttonCancel);
		cancelButton.setText(R.string.buttonCancel);
	    cancelButton.setOnClickListener(this);
		cancelButton.setBackgroundDrawable(MyApp.createClickDrawable(R.color.WHITE));
	    allButton = (ImageView) findViewById(R.id.buttonAll);
	    allButton.setOnClickListener(this);
		allButton.setBackgroundDrawable(MyApp.createClickDrawable(R.color.BOTTOM_NAV));
	    noneButton = (ImageView) findViewById(R.id.buttonNone);
	    noneButton.setOnClickListener(this);
		noneButton.setBackgroundDrawable(MyApp.createClickDrawable(R.color.BOTTOM_NAV));
	    applyButton = (ImageView) findViewById(R.id.buttonApply);
	    applyButton.setOnClickListener(this);
		applyButton.setBackgroundDrawable(MyApp.createClickDrawable(R.color.BOTTOM_NAV));
		adImageView = (ImageView)findViewById(R.id.removeAdsX);
		adImageView.setOnClickListener(this);
		adImageView.setBackgroundDrawable(MyApp.createClickDrawable(R.drawable.remove_ads_background));
		List<String> colorNames = new ArrayList<String>();
		prefs = getSharedPreferences("com.obnelix.topofmind_preferences", MODE_PRIVATE); 
		// The stored Grid_View preference overrides the default only if present.
		useGridView = prefs.getBoolean("Grid_View", useGridView);

		//--- get the data passed in ---
		Bundle extras = getIntent().getExtras();
		// TypeKey selects the mode: "Widget" edits a widget's group, "ColorGroup" edits a group
		// directly; any other value, or no extras, leaves isWidget false and groupId 0.
		if (extras != null) {
			String typeKey = extras.getString("TypeKey");
			if ("Widget".equals(typeKey)) {
				isWidget = true;
				widgetId = extras.getInt("appWidgetId");
				String.valueOf(widgetId);
				groupName = extras.getString("STRING_KEY");
				groupId = extras.getInt("INTEGER_KEY");
				widgetNote = extras.getString("THE_NOTE");
				// In widget mode the spinner, new-group button and name label start hidden;
				// refreshGrid shows the name label again.
				groupSpinner.setVisibility(View.GONE);
				newGroupButton.setVisibility(View.GONE);
				groupNameView.setVisibility(View.GONE);
				actionBar.setTitle(getString(R.string.widgetColorGroupTitleText));
			} else if ("ColorGroup".equals(typeKey)) {
				isWidget = false;
				groupName = extras.getString("STRING_KEY");
				groupId = extras.getInt("INTEGER_KEY");
				groupSpinner.setVisibility(View.GONE);
				newGroupButton.setVisibility(View.GONE);
				groupNameView.setVisibility(View.GONE);
				actionBar.setTitle(getString(R.string.colorGroupTitleText));
				// A group without an id has no name yet, so the naming dialog is opened at once.
				if (groupId == 0) {
					showDialog(2);
				}
			}
		}
		getResources().getString(R.string.colorSchemeJoinText);
		wallpaper = MyApp.getWallpaper(this);
		// After a restart the saved map replaces the cache, so loadColors reuses it and earlier
		// picks survive.
		if (savedInstanceState != null) {
			resumeTop = savedInstanceState.getInt("resumeTop");
			resumeIndex = savedInstanceState.getInt("resumeIndex");
			tempColorItems = (LinkedHashMap<Integer, MyApp.ColorScheme>) savedInstanceState.getSerializable("tempColorMap");
		}
		
	    // Loading waits for the product list because loadColors reads each scheme's lock state
	    // from products; each delivery also sets the plus or normal icon before loading.
	    app2.listener = (products1, billing) -> {
            products = products1;
            billingClient = billing;
            isPlus = app2.updateProductStates(products1);
            if(isPlus) {
                getResources().getString(R.string.app_name_plus);
                actionBar.setIcon(getResources().getDrawable(R.drawable.icon_plus));
            } else {
                getResources().getString(R.string.app_name);
                actionBar.setIcon(getResources().getDrawable(R.drawable.icon));
            }
            startLoading();
            super.loadAd();
        };
        // Lets the naming dialog push the entered name into the label.
        nameCallback = name -> groupNameView.setText(name);
	} // End of onCreate method...

	/**
	 * Recounts from the selected flags rather than trusting selectedCount, which other handlers
	 * set approximately.
	 */
	private void updateSelectedCount() {
		int count = 0;
		for (int id : colorItems.keySet()) {
			if (colorItems.get(id).selected) {
				count ++;
			}
		}
		selectedCount = count;
		selectedCountView.setText(String.valueOf(selectedCount));
	}

	/**
	 * The first call runs LoadColorsTask; later calls (such as a sort change) reuse the items in
	 * memory.
	 */
	public void startLoading() {
	    //--- Load colors and groups ---
	    // Once loaded (back from another screen, or sorted), the items, name and picks stay; only
	    // the locks and the order are set again.
	    if (colorItems.isEmpty()) {
	        new LoadColorsTask().execute();
	    } else {
	        List<Integer> picked = new ArrayList<Integer>();
	        for (MyApp.ColorScheme col : colorItems.values()) if (col.selected) picked.add(col.schemeId);
	        // Filling the cache makes loadColors take its cached branch, so the selected flags and
	        // any text edits stay on the same objects.
	        tempColorItems.putAll(colorItems);
	        loadColors(picked);
	        refreshGrid(false);
	    }
	}
	
	/**
	 * Builds a new adapter each time because the adapter copies the key order when constructed, so
	 * a reordered colorItems only shows through a fresh one.
	 */
	public void refreshGrid(boolean mayScroll) {
		colorAdapter = new ColorGridAdapter(colorItems);
		gridView.setVisibility(View.VISIBLE);
		registerForContextMenu(gridView);
		rootLayout.setBackground(wallpaper);
		gridView.setAdapter(colorAdapter);
		if (mayScroll) {
			// Scrolls so the widget's current background is at the top; otherwise the position
			// saved in onPause is restored.
			gridView.smoothScrollToPositionFromTop(scrollTarget, 0);
		} else {
			gridView.setSelection(resumeIndex);
		}
		colorAdapter.notifyDataSetChanged();
		updateSelectedCount();
		if (isWidget) {
			groupNameView.setText(widgetSettings.colorGroupName);
		} else {
			groupNameView.setText(currentGroup.groupName);
		}
		groupNameView.setVisibility(View.VISIBLE);
		// An empty group name gets a yellow outline so the user sees a name is still needed.
		if (groupNameView.getText().toString().matches("")) {
			groupNameView.setBackground(MyApp.createClickDrawable(R.drawable.roundedd_corners_yellow));
		} else {
			groupNameView.setBackground(MyApp.createClickDrawable(R.drawable.roundedd_corners_feathergray));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.global_menu, menu);
		if (!isWidget) {
			menu.removeItem(R.id.itemShow);
		}
		menu.removeItem(R.id.itemGoHome);
		menu.removeItem(R.id.itemCycleColors);
		menu.removeItem(R.id.itemColors);
		menu.removeItem(R.id.refreshFonts);
		menu.removeItem(R.id.itemMoreApps);
		menu.removeItem(R.id.sendSettings);
		menu.removeItem(R.id.showDebug);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true only for handled entries; the home and rate entries act but still return
		// false.
		super.onOptionsItemSelected(item);
		boolean found = false;
		Intent intent = null;
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				confirmExit();
				break;
				
			case R.id.itemTop:
				sendAnalyticsEvent("User Interface", screenName, "Menu - Top");
				gridView.setSelection(0);
				found = true;
				break;
			case R.id.itemShow:
				sendAnalyticsEvent("User Interface", screenName, "Menu - Show");
				refreshGrid(true);
				found = true;
				break;
			case R.id.itemPreferences:
				sendAnalyticsEvent("User Interface", screenName, "Menu - Settings");
				intent = new Intent(this, SettingActivity.class);
				startActivity(intent);
				found = true;
				break;
			case R.id.itemStore:
				sendAnalyticsEvent("User Interface", screenName, "Menu - Store");
				openStore();
				found = true;
				break;
			case R.id.itemRate:
				sendAnalyticsEvent("User Interface", screenName, "Menu - Rate");
				openUrl("http://play.google.com/store/apps/details?id=com.obnelix.topofmind");
				break;
			case R.id.itemRemoveAds:
				sendAnalyticsEvent("User Interface", screenName, "Menu - Remove Ads");
				openStore();
				found = true;
				break;
			case R.id.itemHelp:
				sendAnalyticsEvent("User Interface", screenName, "Menu - Help");
				intent = new Intent(this, InstructionsActivity.class);
				intent.putExtra("STRING_KEY","ColorActivity");
				startActivity(intent);
				found = true;
				break;
		}
		return found;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 3000 is passed to the billing client, and billingClient must already
		// be set by the billing listener.
		if (requestCode == 3000) {
			billingClient.handleActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Unsaved edits go through the confirmation dialog; otherwise the activity closes at once.
	 */
	private void confirmExit() {
		if(unsavedChanges) {
			createDialog(4);
		} else {
			finish();
		}
	}

	@Override 
	public void onBackPressed() {
		confirmExit();
	}

	@Override
	public void onClick(View v) {
	    switch (v.getId()) {
	        case R.id.removeAdsX:
	            sendAnalyticsEvent("User Interface", screenName, "Button - Remove Ads X");
	            openStore();
	            break;
	        case R.id.groupName:
	        	sendAnalyticsEvent("User Interface", screenName, "groupName");
	        	// The group named "Default" cannot be renamed, so its label shows a message
	        	// instead of the naming dialog.
	        	if (!"Default".equals(currentGroup.groupName)) {
	        		showDialog(2);
	        	} else {
					MyApp.showToastResource(R.string.cannotChangeName);
				}
	        	break;
	        case R.id.newGroup:
	            sendAnalyticsEvent("User Interface", screenName, "Button - Add New Item");
	        	// Starting a new group clears every pick and the current group id, so saveChanges
	        	// writes a new row; the grid is reordered with nothing selected and the naming
	        	// dialog is opened.
	        	if (checkGroupLimit(groupCount)) {
	        		for ( int id : colorItems.keySet()) {
		        		colorItems.get(id).selected = false;
		        	}
	        		selectedCount = 0;
	        		groupSpinner.setVisibility(View.GONE);
	        		groupNameView.setVisibility(View.VISIBLE);
	        		newGroupButton.setVisibility(View.GONE);
	        		groupNameView.setText("");
	        		currentGroup.groupName = "";
	        		currentGroup.groupId = 0;
	        		selectedColorIds.clear();
	        		loadColors(selectedColorIds);
	        	    showDialog(2);
 	            	refreshGrid(false);
	        	}
	        	break;
	        case R.id.buttonCancel:
	        	confirmExit();
	        	break;
	        // Locked schemes (applied) are skipped, so they stay unselected; the count shown is
	        // recomputed by refreshGrid through updateSelectedCount.
	        case R.id.buttonAll:
	            sendAnalyticsEvent("User Interface", screenName, "Button - Add New Item");
				for ( int id : colorItems.keySet()) {
					if (!colorItems.get(id).applied) {
						colorItems.get(id).selected = true;
					}
	    		}
	    		selectedCount = colorItems.size();
	    		unsavedChanges = true;
				refreshGrid(false);
	    		break;
	        case R.id.buttonNone:
	    		for ( int id : colorItems.keySet()) {
	    			colorItems.get(id).selected = false;
	    		}
	    		selectedCount = 0;
				// Clearing the list and reloading puts every scheme back in plain sort order.
				selectedColorIds.clear();
	    		loadColors(selectedColorIds);
	    		unsavedChanges = true;
				refreshGrid(false);
	    		break;
	        case R.id.buttonApply:
	            sendAnalyticsEvent("User Interface", screenName, "Button - Apply");
				saveChanges();
				break;
			// Flips the order and relabels the button with the other choice; startLoading then
			// re-sorts the loaded items.
			case R.id.sortButton:
				if(sortByBackground) {
					sortByBackground = false;
					sortButton.setText(getResources().getString(R.string.backgroundSortText));
				} else {
					sortByBackground = true;
					sortButton.setText(getResources().getString(R.string.textSortText));
				}
				startLoading();
				break;
		}
	}
	
	/**
	 * Nothing is written unless at least one color is selected and the group has a name. Each
	 * failure shows a message and leaves unsavedChanges as it was.
	 */
	private void saveChanges() {
		if (selectedCount == 0) {
			MyApp.showToastResource(R.string.msgNoColorsChoosen);
		} else {
			if (currentGroup.groupName == null || currentGroup.groupName.isEmpty()) {
				MyApp.showToast(getString(R.string.missingGroupNameText));
			} else {
				// Ids are collected in the grid's order, so the stored group keeps selected
				// schemes in display order.
				currentGroup.styleIds.clear();
				for (int id : colorItems.keySet()) {
					if (colorItems.get(id).selected) {
						currentGroup.styleIds.add(colorItems.get(id).schemeId);
					}
				}
				ArrayList<Integer> newIds = new ArrayList<Integer>(currentGroup.styleIds);
				// The group is saved first because the widget configs below take their colorGroupId
				// from the id it returns.
				boolean lIsCurrentBackground = false;
				//----- save group ------
				int groupId = dbHelper.saveColorGroup(currentGroup);
				currentGroup.groupId = groupId;
				if (isWidget) {
					widgetSettings.backgroundIds.clear();
					widgetSettings.colorGroupName = currentGroup.groupName;
					widgetSettings.colorGroupId = currentGroup.groupId;
					widgetSettings.backgroundIds.addAll(newIds);
					// If the widget's shown background is no longer in its group, the widget moves
					// on to another one before the config is saved.
					if (!widgetSettings.backgroundIds.contains(widgetSettings.currentBackgroundId)) {
						//---move to the next background id
						widgetSettings.cycleBackgroundId();
					}
					dbHelper.saveWidget(widgetSettings);
					// Decides below whether the widget is told to apply the current color or a new
					// one.
					lIsCurrentBackground = widgetSettings.backgroundIds.contains(currentColorId);
				}
				//----- save associated widgets ---
				Intent intent = new Intent(this, UpdateWidgetService.class);
				// Every other stored widget in this group gets the new group name and
				// backgrounds. Only in-use widgets whose current background was dropped are
				// cycled and signalled. The config is saved before the service is started so that
				// the service reads the new state.
				for (int i=0; i<widgetConfigs.size(); i++) {
					// The widget being edited is skipped because its config was saved above.
					if (widgetConfigs.get(widgetKeys[i]).colorGroupId == currentGroup.groupId && widgetConfigs.get(widgetKeys[i]).widgetId != widgetId) {
						widgetConfigs.get(widgetKeys[i]).colorGroupName = currentGroup.groupName;
						widgetConfigs.get(widgetKeys[i]).backgroundIds.clear();
						widgetConfigs.get(widgetKeys[i]).backgroundIds.addAll(currentGroup.styleIds);
						if ((!currentGroup.styleIds.contains(widgetConfigs.get(widgetKeys[i]).nextBackgroundId)) && (widgetConfigs.get(widgetKeys[i]).inUse)) {
							//---move to the next background id
							widgetConfigs.get(widgetKeys[i]).cycleBackgroundId();
							//----save first -----
							dbHelper.saveWidget(widgetConfigs.get(widgetKeys[i]));
							//---signal and update---
							intent.setAction("BUTTON_UPDATE");
							// One intent object is reused, so each pass overwrites appWidgetId
							// before starting the service.
							intent.putExtra("appWidgetId",widgetConfigs.get(widgetKeys[i]).widgetId);
							MyApp.startServiceCompat(this, intent);
						} else {
							dbHelper.saveWidget(widgetConfigs.get(widgetKeys[i]));
						}
					}
				}
				//----- update current widget -----
				if (isWidget) {
					intent = new Intent(this, UpdateWidgetService.class);
					if (lIsCurrentBackground) {
						// The action string differs depending on whether currentColorId is still
						// among the widget's backgrounds.
						intent.setAction(" BUTTON_APPLY_COLOR_CURRENT");
					} else {
						intent.setAction(" BUTTON_APPLY_COLOR");
					}
					intent.putExtra("appWidgetId", widgetId);
					intent.putExtra("THE_NOTE", widgetNote);
					MyApp.startServiceCompat(this, intent);
				}
				// A fresh intent carries only the saved group id back to the caller.
				intent = new Intent();
				//------ Return the id of the saved group ------
				intent.putExtra("ProfileTag", groupId);
				setResult(RESULT_OK, intent);
	    		unsavedChanges = false;
				// unsavedChanges is cleared first so confirmExit finishes instead of asking again.
				confirmExit();
			}
    	}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
		if (isWidget) {
			groupName = colorGroups.get(groupKeys[position]).groupName;
			currentGroup = colorGroups.get(groupKeys[position]);
			groupNameView.setText(currentGroup.groupName);
			selectedColorIds = currentGroup.styleIds;
			widgetSettings.backgroundIds = selectedColorIds;
			widgetSettings.colorGroupName = currentGroup.groupName;
			loadColors(selectedColorIds);
			refreshGrid(smoothScroll);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

    /**
     * Only id 4 shows a dialog, and the method always returns null after showing it; Save runs
     * saveChanges and Exit discards the edits.
     */
    protected Dialog createDialog(int id) {
        super.onCreateDialog(id);

        if (id == 4) { //---confirm exit without saving---
        	DialogInterface.OnClickListener myClickListener
            	= (dialog, whichButton) -> {
                switch (whichButton) {
                	case DialogInterface.BUTTON_POSITIVE:
                	    //save changes
                        saveChanges();
                        // saveChanges finishes only when it passes its checks, so the toast
                        // appears only after a real save.
                        if (isFinishing()) MyApp.showToast("Changes Saved.");
                    	break;

                	case DialogInterface.BUTTON_NEGATIVE:
                       	finish();
                    	break;
                }
        	};
            new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog)
	            .setMessage("Exit without saving changes?")
	            .setPositiveButton("Save", myClickListener)
	            .setNegativeButton("Exit", myClickListener)
	            .show();
        }
        return null;
    } //--- End of createDialog method...
        
	/**
	 * Load the color values, groups and widget configurations in the background
	 */
	private class LoadColorsTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Shown indeterminate and not cancelable, so the user waits until onPostExecute dismisses
		 * it.
		 */
		ProgressDialog progressDialog;

		@Override
		protected Void doInBackground(Void... params) {
			String[] colorNames;
			int[] colorValuesInt;
			String colorName;
			int colorValue;
			colorNames = getResources().getStringArray(R.array.colorNames);
			colorValuesInt = getResources().getIntArray(R.array.colorValuesInt);
			colorValues = new Hashtable<String, Integer>();
			for (int i=0; i<colorNames.length; i++) {
	        	colorName = colorNames[i];
	        	colorValue = colorValuesInt[i];
	        	// Names of one character or less and zero color values are left out of
	        	// colorValues.
	        	if (colorName.length() > 1 && colorValue != 0 ){
	        		colorValues.put(colorName, colorValue);
	        	}
			}
			noteIds = app2.getBackgroundLayoutMap();
			//--- load the groups ---
			if (isWidget) {
				colorGroups = dbHelper.getColorGroups();
				// Group key 1 is treated as the default group; if it is missing, the defaults are
				// rebuilt and the groups read again.
				if (colorGroups.isEmpty() || !colorGroups.containsKey(1)) {
					dbHelper.resetDefaultColorGroup();
					colorGroups = dbHelper.getColorGroups();
				}
				groupKeys = colorGroups.keySet().toArray();
				//--- load the widget configuration ---
				widgetSettings = dbHelper.getWidgetConfig(widgetId);
				// In widget mode the widget takes the passed group id. It falls back to 1 when no
				// group id was passed in, and the group name falls back to "Default".
				if (groupId != 0) {
					widgetSettings.colorGroupId = groupId;
				} else {
					widgetSettings.colorGroupId = 1;
				}
				if (groupName == null || groupName.isEmpty()) {
					widgetSettings.colorGroupName = "Default";
				} else {
					widgetSettings.colorGroupName = groupName;
				}
				//-and its members ---
				widgetSettings.backgroundIds.clear();
				// If the chosen id has no stored group, the widget falls back to the default
				// group's members and id, so onPostExecute always finds a group for colorGroupId
				// after a reset.
				if (colorGroups.containsKey(widgetSettings.colorGroupId)) {
					widgetSettings.backgroundIds.addAll(colorGroups.get(widgetSettings.colorGroupId).styleIds);
				} else {
					MyApp.GroupInfo defaultGroup = dbHelper.defaultColorGroup();
					widgetSettings.backgroundIds.addAll(defaultGroup.styleIds);
					widgetSettings.colorGroupId = defaultGroup.groupId;
				}
			} else {
				// In group mode a stored group comes straight from the database and its members become
				// the initial selection; a new group keeps the name already typed in dialog 2.
				if (groupId != 0) currentGroup = dbHelper.getColorGroup(groupId);
				// A copy of the stored members becomes the initial selection that loadColors moves
				// to the front.
				selectedColorIds.addAll(new ArrayList<Integer>(currentGroup.styleIds));
			}
			//--- load all the widget configs ---
			widgetConfigs = dbHelper.getWidgetConfigMap();
			widgetKeys = widgetConfigs.keySet().toArray();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the main thread, so the fields set in doInBackground are read only after the
			// background work ends.
			groupCount = colorGroups.size();
			loadColors(selectedColorIds);
			if (isWidget) {
				// Widget mode then replaces the selection with the members of the widget's group
				// and orders the grid again.
				currentGroup = colorGroups.get(widgetSettings.colorGroupId);
				groupNameView.setText(currentGroup.groupName);
				selectedColorIds = currentGroup.styleIds;
				widgetSettings.backgroundIds = selectedColorIds;
				widgetSettings.colorGroupName = currentGroup.groupName;
				loadColors(selectedColorIds);
				refreshGrid(smoothScroll);
			}
			progressDialog.dismiss();
			// The grid is built after the dialog closes; in widget mode this second refresh also
			// resets the scroll to resumeIndex.
			refreshGrid(false);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(ColorActivity.this, getString(R.string.colorWaitText), getString(R.string.pleaseWaitText), true, false); 
		}
	}

	/**
	 * Rebuilds colorItems so the colors whose ids are in selectedIds come first, in the sort button's
	 * order, followed by all the rest. For example, ids 1..5 with selectedIds [2, 4] end up in the
	 * order 2, 4, 1, 3, 5. When tempColorItems holds a cached map, that map is reused instead of
	 * querying the database, so selections made before leaving the screen are kept.
	 */
	public void loadColors(final List<Integer> selectedIds) {
		Object[] keys;
		LinkedHashMap<Integer, MyApp.ColorScheme> selected = new LinkedHashMap<Integer, MyApp.ColorScheme>();
		LinkedHashMap<Integer, MyApp.ColorScheme> unselected = new LinkedHashMap<Integer, MyApp.ColorScheme>();
		int count = 0;
		// Lock states come from the billing product list, so this needs the billing listener to
		// have run first.
		LinkedHashMap<String, MyApp.InAppProduct> productList = products;
		if (tempColorItems.size() > 0) {
			colorItems.putAll(tempColorItems);
		} else {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			LinkedHashMap<Integer, MyApp.ColorScheme> items = new LinkedHashMap<Integer, MyApp.ColorScheme>();
			Cursor cursor = db.query("color_scheme", null, null, null, null, null, null);
			if (cursor.getCount() >0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					MyApp.ColorScheme col = new MyApp.ColorScheme(cursor); 
					col.selected = false;
					items.put(col.schemeId, col);
					cursor.moveToNext();
				}
			}
			cursor.close();
			colorItems = items;
		}
		keys = colorItems.keySet().toArray();
		// Example: with sortByBackground false, text colors "Blue", "Red" and "Green" sort as
		// Blue, Green, Red by string comparison; with it true, ids simply ascend.
		Arrays.sort(keys, (k1, k2) -> sortByBackground ? (Integer) k1 - (Integer) k2 : colorItems.get(k1).textColor.compareTo(colorItems.get(k2).textColor));
		selectedCount = 0;
		for (int i=0; i<colorItems.size(); i++) {
			// A scheme without a matching product keeps its earlier applied value.
			MyApp.InAppProduct lProduct = productList.get(colorItems.get(keys[i]).backgroundKey);
			if (lProduct != null) {
				colorItems.get(keys[i]).applied = lProduct.locked;
			}
			if (selectedIds.contains(colorItems.get(keys[i]).schemeId)) {
				// A locked scheme listed in selectedIds is still placed in the front block but
				// stays unchecked and is not counted.
				if (colorItems.get(keys[i]).applied) {
					colorItems.get(keys[i]).selected = false;
				} else {
					colorItems.get(keys[i]).selected = true;
					selectedCount ++;
				}
				selected.put(colorItems.get(keys[i]).schemeId, colorItems.get(keys[i]));
				// count is the index inside the selected block, so scrollTarget matches the grid
				// position of the widget's current background.
				if (colorItems.get(keys[i]).schemeId == widgetSettings.currentBackgroundId){
                    scrollTarget = count;
                }
				count++;
			} else {
				unselected.put(colorItems.get(keys[i]).schemeId, colorItems.get(keys[i]));
			}
		}
		// Refilling in two passes puts selected schemes first, each block in sorted order.
		colorItems.clear();
		colorItems.putAll(selected);
		colorItems.putAll(unselected);
	}
	
	/**
	 * Shows each scheme as a preview cell with a checkbox, writing picks straight into the shared
	 * ColorScheme objects.
	 */
	private class ColorGridAdapter extends BaseAdapter {

		private Object[] keys;
		LinkedHashMap<Integer, MyApp.ColorScheme> items;
		String colorName, appName;
		
		public ColorGridAdapter(LinkedHashMap<Integer, MyApp.ColorScheme> items) {
			this.items = items;
			// The key order is fixed here, so position n always maps to the nth key of the map as
			// it was at construction.
			this.keys = items.keySet().toArray();
		}

		public int getColorId(int position) {
			return items.get(keys[position]).schemeId;
		}
		
		/**
		 * A long press sets every scheme sharing this cell's groupNumber to the opposite of this
		 * checkbox; for example, if the pressed cell is checked, all cells with its groupNumber
		 * become unchecked. Locked cells open the store page and the press is not consumed.
		 */
		public boolean toggleCell(int position, CheckBox colorCheckbox, String backgroundKey, View v) {
			boolean found = false;
			if (!isPrimeLocked(position)) {
				if (colorCheckbox.isChecked()){
					setGroupChecked(items.get(keys[position]).groupNumber, false);
				} else {
					setGroupChecked(items.get(keys[position]).groupNumber, true);
				}
				updateSelectedCount();
				notifyDataSetChanged();
				unsavedChanges = true;
				found = true;
			} else {
				openStoreDetail(ColorActivity.this, backgroundKey);
			}
			return found;
		}
		
		public boolean isPrimeLocked(int position) {
			return items.get(keys[position]).applied;
		}
		
		/**
		 * Matches by groupNumber across all items, not just the visible ones.
		 */
		public void setGroupChecked(int groupNumber, boolean state) {
			for (int i=0; i<items.size(); i++) {
				if (items.get(keys[i]).groupNumber == groupNumber) {
					items.get(keys[i]).selected = state;
				}
			}
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(keys[position]).label;
		}

		@Override
		public long getItemId(int position) {
			// The id is the position, since schemes have no stable row id here.
			return position;
		}

		@SuppressWarnings("deprecation")
        @SuppressLint("ResourceType")
		@Override
		public View getView(final int position, View convertView,	ViewGroup parent) {
			String label = items.get(keys[position]).label;
			final String backgroundKey = items.get(keys[position]).backgroundKey;
			// The label is expected to read "<color> on <app>". For example, "Red on Notes" gives
			// colorName "Red" and appName "Notes". colorName must be a key of colorValues and
			// appName a key of noteIds, or the lookups below fail.
			colorName = label.split(" ")[0];
			appName = label.split(" on ")[1];
			// The product title replaces the app part of the label when billing knows the scheme's
			// background key.
			String colorText = colorName + " on " + (products.containsKey(items.get(keys[position]).backgroundKey) ? products.get(items.get(keys[position]).backgroundKey).title : appName);
			LayoutInflater inflater = getLayoutInflater();
			final View row = inflater.inflate(R.layout.color_grid_cell, parent, false);
			View widgetView = inflater.inflate(noteIds.get(appName), parent, false);
			final CheckBox colorCheckbox = (CheckBox) row.findViewById(R.id.colorCheckbox);
			TextView textWidgetField = (TextView) widgetView.findViewById(R.id.TextWidgetView);
			ImageView primeLock = (ImageView) row.findViewById(R.id.primeLock);
			ImageView optionsMenu = (ImageView) row.findViewById(R.id.optionsMenu);
			textWidgetField.setText(colorText);
			textWidgetField.setTextColor(colorValues.get(colorName));
			// Locked cells show a lock icon.
			if (isPrimeLocked(position)) {
				primeLock.setVisibility(View.VISIBLE);
				colorCheckbox.setChecked(false);
			} else {
				primeLock.setVisibility(View.GONE);
			}
			optionsMenu.setVisibility(View.GONE);
			textWidgetField.setTextSize(19.0f);
			textWidgetField.setGravity(Gravity.CENTER);
			textWidgetField.setPadding(2, 2, 2, 2);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				      RelativeLayout.LayoutParams.MATCH_PARENT,
				      RelativeLayout.LayoutParams.MATCH_PARENT);
			layoutParams.addRule(RelativeLayout.ABOVE, R.id.colorCheckbox);
			widgetView.setPadding(5,5,5,5);
			((ViewGroup)row).addView(widgetView, layoutParams);
			//---- set state of checkbox and corresponding backgrounds ---
			colorCheckbox.setChecked(items.get(keys[position]).selected);
            if (colorCheckbox.isChecked()) {
            	if (getColorId(position) == widgetSettings.currentBackgroundId) {
            		row.setBackgroundDrawable(MyApp.createClickDrawable(R.drawable.outline_current));
				} else {
					row.setBackgroundDrawable(MyApp.createClickDrawable(R.drawable.outline_selected));
				}
				colorCheckbox.setBackgroundDrawable(getResources().getDrawable(R.drawable.checkbox_backing_shape));
			} else {
				if (getColorId(position) == widgetSettings.currentBackgroundId) {
					row.setBackgroundDrawable(MyApp.createClickDrawable(R.drawable.outline_current));
				} else {
					row.setBackgroundDrawable(MyApp.createClickDrawable(R.drawable.outline_unselected));
				}
				colorCheckbox.setBackgroundColor(getResources().getColor(R.color.TRANSPARENT));
			}
            //------------ The Grid view onClick ------------
			row.setOnClickListener(v -> {
				if (!isPrimeLocked(position)) {
					unsavedChanges = true;
					if (colorCheckbox.isChecked()) {
						colorCheckbox.setChecked(false);
						items.get(keys[position]).selected = colorCheckbox.isChecked();
						if (getColorId(position) == widgetSettings.currentBackgroundId) {
							row.setBackgroundDrawable(MyApp.createClickDrawable(R.drawable.outline_current));
						} else {
							row.setBackgroundDrawable(MyApp.createClickDrawable(R.drawable.outline_unselected));
						}
						colorCheckbox.setBackgroundColor(getResources().getColor(R.color.TRANSPARENT));
					} else {
						colorCheckbox.setChecked(true);
						items.get(keys[position]).selected = colorCheckbox.isChecked();
						if (getColorId(position) == widgetSettings.currentBackgroundId) {
							row.setBackgroundDrawable(MyApp.createClickDrawable(R.drawable.outline_current));
						} else {
							row.setBackgroundDrawable(MyApp.createClickDrawable(R.drawable.outline_selected));
						}
						colorCheckbox.setBackgroundDrawable(getResources().getDrawable(R.drawable.checkbox_backing_shape));
					}
					updateSelectedCount();
				} else {
					openStoreDetail(ColorActivity.this, backgroundKey);
				}
			});
			// The framework has already toggled the checkbox, so isChecked is the new state;
			// notifyDataSetChanged then redraws all outlines.
			colorCheckbox.setOnClickListener(v -> {
				if (!isPrimeLocked(position)) {
					unsavedChanges = true;
					items.get(keys[position]).selected = colorCheckbox.isChecked();
					updateSelectedCount();
					notifyDataSetChanged();
				} else {
					openStoreDetail(ColorActivity.this, backgroundKey);
				}
			});
			// Returns whether the long press toggled a group, so a locked cell's long press also
			// allows a normal click.
			row.setOnLongClickListener(v -> toggleCell(position, colorCheckbox, backgroundKey, v));
			// The options icon is hidden above, but it would open the grid's context menu.
			optionsMenu.setOnClickListener(v -> openContextMenu(v));

			return row;

		} // End of getView method...

	} //--- End of ColorGridAdapter class...

	/**
	 * Caches the current picks before opening the store so that loadColors reuses them when the
	 * screen reloads.
	 */
	static void openStoreDetail(ColorActivity act, String key) {
		act.tempColorItems.putAll(act.colorItems);
	    Intent intent = new Intent(act, StoreDetailActivity.class);
	    intent.putExtra("STRING_KEY", key);
		act.startActivity(intent);
	}

	@Override
	protected void onPause() {
		resumeIndex = gridView.getFirstVisiblePosition();
	    View v = gridView.getChildAt(0);
	    resumeTop = (v == null) ? 0 : v.getTop();
		super.onPause();
	}

	@Override
	protected void onResume() {
		screenName = ColorActivity.class.getSimpleName();
		super.onResume();
		app2.initBilling();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
        bundle.putInt("resumeTop", resumeTop);
        bundle.putInt("resumeIndex", resumeIndex);
		tempColorItems.putAll(colorItems);
        bundle.putSerializable("tempColorMap", tempColorItems);
		super.onSaveInstanceState(bundle);
	}
	
}
