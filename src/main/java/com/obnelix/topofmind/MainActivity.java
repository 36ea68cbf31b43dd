/*
 * Hosts the app's three tabs (notes, color groups and widgets) in a ViewPager linked to a
 * TabLayout, and sets up the toolbar, options menu and remove-ads button. The selected tab is
 * written to the Tab_Position preference on every page change and read back in onCreate, so the
 * app reopens on the last tab used. Selecting the color or widget tab can show a one-time hint
 * dialog. Each hint is gated by a preference and by a per-instance flag that is kept across
 * recreation in the saved state. Back presses go out as a broadcast and return through
 * handleBackPress, which lets only the first one through.
 */
package com.obnelix.topofmind;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class MainActivity extends BaseActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
	Toolbar toolbar;
	ViewPager viewPager;
	TabPagerAdapter pagerAdapter;

	/**
	 * Falls back to the first tab when no Tab_Position has been saved.
	 */
	int tabPosition = 0;
	/**
	 * Defaults used only when the hint preferences are unset; each read during page selection
	 * overwrites them with the stored value.
	 */
	boolean showWidgetListHint = true;
	boolean showColorGroupHint = true;
	/**
	 * These stop a hint from showing twice in one activity instance, and they are saved with the
	 * instance state so a rotation does not bring the hint back.
	 */
	boolean widgetListHintShownOnce = false;
	boolean colorGroupHintShownOnce = false;

	/**
	 * Becomes true only at the end of onCreate, so page-selection callbacks that fire while the
	 * pager is being set up show no hint.
	 */
	boolean created = false;

	void saveTabPosition(int pos) {
		// commit writes synchronously, under the same key that onCreate reads.
		editor = preferences.edit();
		editor.putInt("Tab_Position", pos);
		editor.commit();
	}

	public void hideKeyboard(final View v) {
		// A null view is ignored; otherwise the keyboard is hidden for the window that holds the
		// view.
		if (v == null) return;
		InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputManager != null) {
			inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// The title array is indexed by page position, so it needs an entry for each of the
		// adapter's three pages.
		String[] tabTitleArray = resources.getStringArray(R.array.tabTitleArray);
		sendAnalyticsEvent("User Interface", screenName, "Tab - " + tabTitleArray[position]);
		if (created) {
			MyApp.WidgetOptions widgetOptions = new MyApp.WidgetOptions();
			// Position 2 is the widget tab and position 1 the color tab; the notes tab at 0 has no
			// hint.
			if (position == 2) {
				// The hint's preference key goes in alignment, and its title, text and dismiss
				// label go in name, backgroundName and fontName, before the options are passed to
				// showWelcomeDialog.
				widgetOptions.alignment = "ShowWidgetListHint";
				showWidgetListHint = preferences.getBoolean("ShowWidgetListHint", showWidgetListHint);
				if (!showWidgetListHint || widgetListHintShownOnce) {
					// Do not allow this dialog to be shown more than once
				}
				else {
					// Set before the dialog is shown, so selecting this tab again in the same
					// instance skips the hint, even while the dialog is still open.
					widgetListHintShownOnce = true;
					widgetOptions.name = getString(R.string.widgetListHintTitle);
					widgetOptions.backgroundName = getString(R.string.widgetListHintText);
					widgetOptions.fontName = getString(R.string.textDismiss);
					widgetOptions.isDefault = true;
					showWelcomeDialog(widgetOptions);
				}
			}
			else if (position == 1) {
				widgetOptions.alignment = "ShowColorGroupHint";
				showColorGroupHint = preferences.getBoolean("ShowColorGroupHint", showColorGroupHint);
				if (!showColorGroupHint || colorGroupHintShownOnce) {
					// Do not allow this dialog to be shown more than once
				}
				else {
					colorGroupHintShownOnce = true;
					widgetOptions.name = getString(R.string.colorGroupHintTitle);
					widgetOptions.backgroundName = getString(R.string.colorGroupHintText);
					widgetOptions.fontName = getString(R.string.textDismiss);
					widgetOptions.isDefault = true;
					showWelcomeDialog(widgetOptions);
				}
			}
		}
		// Saved on every selection, including any selection made while onCreate restores the tab.
		editor = preferences.edit();
		editor.putInt("Tab_Position", position);
		editor.commit();
		// Rebuilds the menu so that onPrepareOptionsMenu can show search only on the notes tab.
		invalidateOptionsMenu();
	}

	public void openEditWidget(int widgetId) {
		// EditWidgetActivity receives the widget id under INTEGER_KEY, with TypeKey set to
		// WidgetList.
		Intent iw = new Intent(MainActivity.this, EditWidgetActivity.class);
		iw.putExtra("TypeKey", "WidgetList");
		iw.putExtra("INTEGER_KEY", widgetId);
		startActivity(iw);
	}

	// Neighbouring pages are resumed too, so one back press can reach this from two of them.
	@Override
	public void handleBackPress() {
		// Only the first call in this activity instance reaches the superclass; later calls, such
		// as a second page answering the same back press, are dropped.
		if (!backHandled) {
			backHandled = true;
			super.handleBackPress();
		}
	}
	boolean backHandled = false;

	@Override
	public void onBackPressed() {
		// Back is sent out as a broadcast instead of being passed to the superclass, so the
		// default handling runs only when handleBackPress is reached.
		MyApp.broadcastBackPressed();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Only the remove-ads button is registered with this listener.
		if (id == R.id.removeAdsX) {
			sendAnalyticsEvent("User Interface", screenName, "Button - Remove Ads X");
			openStore();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainactivity_layout);

		viewPager = findViewById(R.id.viewPager);

		preferences = getSharedPreferences("com.obnelix.topofmind_preferences", Context.MODE_PRIVATE);
		tabPosition = preferences.getInt("Tab_Position", tabPosition);

		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		actionBar = getSupportActionBar();

		TextView tv = toolbar.findViewById(R.id.title);
		tv.setText(getString(R.string.app_name));
		// From Lollipop on, the toolbar is padded down by the status bar height so that its
		// content sits below the status bar.
		if (isLollipopOrLater) {
			int statusBarHeight = app.getStatusBarHeight();
			toolbar.setPadding(0, statusBarHeight, 0, 0);
		}
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		TabLayout tabLayout = findViewById(R.id.pager);

		TabPagerAdapter tpa = new TabPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(tpa);
		tabLayout.setupWithViewPager(viewPager);
		// The listener is registered on the pager itself, so it keeps receiving events after the
		// adapter below is set.
		viewPager.addOnPageChangeListener(this);

		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);

		// Restores the saved tab; if this changes the page, the callback arrives while created is
		// still false, so no hint appears on launch.
		viewPager.setCurrentItem(tabPosition);
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.WHITE));
		tabLayout.setTabTextColors(getResources().getColor(R.color.WHITE), getResources().getColor(R.color.WHITE));

		adImageView = findViewById(R.id.removeAdsX);
		adImageView.setOnClickListener(this);
		Drawable clickDrawable = MyApp.createClickDrawable(R.drawable.remove_ads_background);
		adImageView.setBackgroundDrawable(clickDrawable);

        // Billing starts only on a fresh launch, not when the activity is recreated from saved
        // state.
        if (savedInstanceState == null) {
			app.initBilling();
		}

		// Restores the per-instance hint flags so that a rotation does not show a hint again.
		if (savedInstanceState != null) {
			widgetListHintShownOnce = savedInstanceState.getBoolean("widgetListHintShownOnce");
			colorGroupHintShownOnce = savedInstanceState.getBoolean("colorGroupHintShownOnce");
		}
		created = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.global_menu, menu);
		// The shared global menu is trimmed to the items this screen handles.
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
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		Intent intent;
		switch (menuItem.getItemId()) {
		// Cases that return true consume the item. Cases that break reach return false, which
		// leaves the item for other handlers such as fragments.
		case R.id.itemSearch:
			sendAnalyticsEvent("User Interface", screenName, "Menu - Search");
			MyApp.broadcastSearchOptionChosen();
			break;

		case R.id.refreshFonts:
			// A new font catalog is built before the database's font records are refreshed.
			new MyApp.FontCatalog();
			DatabaseHelper.getInstance(MyApp.appContext).refreshFonts();
			MyApp.showToast("Refreshing fonts...");
			break;

		case R.id.itemPreferences:
			sendAnalyticsEvent("User Interface", screenName, "Menu - Settings");
			startActivity(new android.content.Intent(this, SettingActivity.class));
			return true;

		case R.id.itemMoreApps:
			sendAnalyticsEvent("User Interface", screenName, "Menu - More Apps");
			openUrl("https://play.google.com/store/apps/dev?id=DEVELOPER_ID");
			break;

		case R.id.itemRemoveAds:
			sendAnalyticsEvent("User Interface", screenName, "Menu - Remove Ads");
			openStore();
			return true;

		case R.id.itemStore:
			sendAnalyticsEvent("User Interface", screenName, "Menu - Store");
			openStore();
			return true;

		case R.id.itemRate:
			sendAnalyticsEvent("User Interface", screenName, "Menu - Rate");
			openUrl("https://play.google.com/store/apps/details?id=com.obnelix.topofmind");
			break;

		case R.id.itemHelp:
			sendAnalyticsEvent("User Interface", screenName, "Menu - Help");
			intent = new Intent(MainActivity.this, InstructionsActivity.class);
			intent.putExtra("STRING_KEY", "MainActivity");
			startActivity(intent);
			return true;

		default:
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
		int position = viewPager.getCurrentItem();
		// Search is offered only on the notes tab at position 0.
		menu.findItem(R.id.itemSearch).setVisible(position == 0);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
	    // Set before super.onResume, so the name is in place for anything the base class does on
	    // resume.
	    screenName = MainActivity.class.getSimpleName();
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the hint flags that onCreate reads back.
		outState.putBoolean("widgetListHintShownOnce", widgetListHintShownOnce);
		outState.putBoolean("colorGroupHintShownOnce", colorGroupHintShownOnce);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public void showKeyboard(final View v) {
		InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputManager != null) {
			// toggleSoftInput toggles, so a keyboard that is already showing may be hidden instead
			// of shown; focus moves to the view either way.
			inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
		v.requestFocus();
	}

	/**
	 * Supplies three fixed pages; FragmentPagerAdapter calls getItem only for a page whose
	 * fragment it does not already hold.
	 */
	public class TabPagerAdapter extends FragmentPagerAdapter {
		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Positions outside 0 to 2 give a null title.
			String tabTitle = null;
			switch (position) {
			case 0:
				tabTitle = getString(R.string.notesTabTitle);
				break;

			case 1:
				tabTitle = getString(R.string.colorsTabTitle);
				break;

			case 2:
				tabTitle = getString(R.string.widgetsTabTitle);
				break;
			}
			return tabTitle;
		}

		@Override
		public int getCount() {
			// Must match the cases in getPageTitle and getItem and the length of tabTitleArray.
			return 3;
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case 0:
				return new NoteListFragment();

			case 1:
				return new ColorGroupListFragment();

			case 2:
				return new WidgetListFragment();
			}
			return null;
		}
	}
}
