/*
 * Checks MainActivity through Robolectric. Each test starts from TestSupport.reset() with a stored
 * version string that matches the app, builds the activity with start(), and reads back the
 * SharedPreferences files the activity writes. Helpers pick tabs, find the "mydialog" fragment and
 * click menu items, idling the main looper after each so that queued work has run.
 */
package com.obnelix.topofmind;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity's jobs: tabs, hints, menu, back with the rating dialog, the remove-ads badge. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // Not a first run: no welcome dialog in the way
        Context c = RuntimeEnvironment.getApplication();
        c.getSharedPreferences("VersionPerference", 0).edit()
                .putString("ThisVersionKey", c.getString(R.string.versionString)).commit();
    }

    private static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        return main;
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    private static void select(MainActivity main, int tab) {
        TabLayout tabs = main.findViewById(R.id.pager);
        tabs.getTabAt(tab).select();
        // Choosing a tab may add a hint fragment; idling lets it be added before dialog() looks
        // for it.
        TestSupport.idle();
    }

    private static AppDialogFragment dialog(MainActivity main) {
        return (AppDialogFragment) main.getSupportFragmentManager().findFragmentByTag("mydialog");
    }

    private static Intent menu(MainActivity main, int id) {
        shadowOf(main).clickMenuItem(id);
        TestSupport.idle();
        // Returns null when the item starts no activity.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void chosenTabIsSavedAndReopened() {
        MainActivity main = start();
        TabLayout tabs = main.findViewById(R.id.pager);
        assertEquals(main.getString(R.string.widgetsTabTitle), tabs.getTabAt(2).getText().toString());
        // Nothing is stored before a tab is chosen.
        assertEquals(0, prefs("com.obnelix.topofmind_preferences").getInt("Tab_Position", 0));
        select(main, 2);
        assertEquals(2, main.viewPager.getCurrentItem());
        assertEquals(2, prefs("com.obnelix.topofmind_preferences").getInt("Tab_Position", -1));
        // A second activity opens on the saved tab 2.
        assertEquals(2, start().viewPager.getCurrentItem());
    }

    @Test
    public void hintShowsOnceAndDontShowAgainSticks() {
        MainActivity main = start();
        select(main, 1);
        AppDialogFragment hint = dialog(main);
        // The hint's key travels in the alignment field of the WidgetOptions stored under "d", and
        // the same key is the preference read back below.
        assertEquals("ShowColorGroupHint", ((MyApp.WidgetOptions) hint.getArguments().getSerializable("d")).alignment);
        hint.dontShowAgain.setChecked(true);
        ((AlertDialog) hint.getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // Ticking the box before OK stores false under that key.
        assertFalse(prefs("com.obnelix.topofmind_preferences").getBoolean("ShowColorGroupHint", true));
        // Widgets hint: dismissed without ticking, shown once per screen, then again on the next start
        select(main, 2);
        dialog(main).dismiss();
        TestSupport.idle();
        select(main, 0);
        select(main, 2);
        // Within one activity, a dismissed hint stays away when its tab is chosen again.
        assertNull(dialog(main));
        main = start();
        select(main, 1);
        // In a new activity the colour-groups hint stays off because of the stored false, while
        // the widgets hint, never ticked, comes back.
        assertNull(dialog(main));
        select(main, 2);
        assertNotNull(dialog(main));
    }

    @Test
    public void menuItemsReachTheirScreens() {
        MainActivity main = start();
        Menu options = main.toolbar.getMenu();
        List<Integer> shown = new ArrayList<>();
        // Collects the visible item ids in menu order, so the list below checks their order too.
        for (int i = 0; i < options.size(); i++) if (options.getItem(i).isVisible()) shown.add(options.getItem(i).getItemId());
        // each of these is acted on below; no other item shows
        assertEquals(Arrays.asList(R.id.itemSearch, R.id.refreshFonts, R.id.itemPreferences, R.id.itemStore,
                R.id.itemRemoveAds, R.id.itemRate, R.id.itemMoreApps, R.id.itemHelp), shown);
        View searchBar = main.toolbar.findViewById(R.id.searchView);
        assertEquals(View.GONE, searchBar.getVisibility());
        menu(main, R.id.itemSearch);
        assertEquals(View.VISIBLE, searchBar.getVisibility());
        menu(main, R.id.refreshFonts);
        // Refreshing fonts shows up only through its toast.
        assertEquals("Refreshing fonts...", ShadowToast.getTextOfLatestToast());
        assertEquals(SettingActivity.class.getName(), menu(main, R.id.itemPreferences).getComponent().getClassName());
        assertEquals(StoreActivity.class.getName(), menu(main, R.id.itemStore).getComponent().getClassName());
        assertEquals(StoreActivity.class.getName(), menu(main, R.id.itemRemoveAds).getComponent().getClassName());
        Intent help = menu(main, R.id.itemHelp);
        assertEquals(InstructionsActivity.class.getName(), help.getComponent().getClassName());
        // Help passes the calling screen's name in STRING_KEY.
        assertEquals("MainActivity", help.getStringExtra("STRING_KEY"));
        // Rate and More apps open web store pages as data URIs, whereas the rating dialog below
        // uses a market: URI.
        assertEquals("https://play.google.com/store/apps/details?id=com.obnelix.topofmind", menu(main, R.id.itemRate).getDataString());
        assertTrue(menu(main, R.id.itemMoreApps).getDataString().startsWith("https://play.google.com/store/apps/dev"));
    }

    @Test
    public void backClosesSearchThenCountsOnceAndFinishes() {
        MainActivity main = start();
        menu(main, R.id.itemSearch);
        // The first back press only closes the open search bar.
        main.onBackPressed();
        TestSupport.idle();
        assertEquals(View.GONE, main.toolbar.findViewById(R.id.searchView).getVisibility());
        assertFalse(main.isFinishing());
        // On the colour-groups tab both neighbours hear the back press: it counts once
        select(main, 1);
        dialog(main).dismiss();
        main.onBackPressed();
        TestSupport.idle();
        assertTrue(main.isFinishing());
        assertEquals(2, prefs("UsageCounter").getInt("UsageCounterKey", -1));
        // A zero counter never asks again and stays zero
        prefs("UsageCounter").edit().putInt("UsageCounterKey", 0).commit();
        main = start();
        main.onBackPressed();
        TestSupport.idle();
        assertTrue(main.isFinishing());
        assertEquals(0, prefs("UsageCounter").getInt("UsageCounterKey", -1));
    }

    private static MainActivity rate(int button) {
        // A counter of 100 makes the next back press show dialog 6 instead of finishing at once.
        prefs("UsageCounter").edit().putInt("UsageCounterKey", 100).commit();
        MainActivity main = start();
        main.onBackPressed();
        TestSupport.idle();
        assertFalse(main.isFinishing());
        // Robolectric's showDialog reaches only onCreateDialog(int): build dialog 6 as Android would
        assertEquals(6, (int) shadowOf(main).getLastShownDialogId());
        main.onCreateDialog(6, null).findViewById(button).performClick();
        // Whichever value it stores, every button of the dialog finishes the activity.
        assertTrue(main.isFinishing());
        return main;
    }

    @Test
    public void ratingDialogButtonsSetTheCounter() {
        rate(R.id.laterButton);
        // Later stores 1; Never stores 0.
        assertEquals(1, prefs("UsageCounter").getInt("UsageCounterKey", -1));
        rate(R.id.neverButton);
        assertEquals(0, prefs("UsageCounter").getInt("UsageCounterKey", -1));
        MainActivity main = rate(R.id.rateButton);
        // Rate also stores 0, opens the market page and shows the thank-you toast.
        assertEquals(0, prefs("UsageCounter").getInt("UsageCounterKey", -1));
        assertEquals("market://details?id=com.obnelix.topofmind", shadowOf(main).getNextStartedActivity().getDataString());
        assertEquals(main.getString(R.string.thankYouText), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removeAdsBadgeOpensStore() {
        MainActivity main = start();
        // The remove-ads badge opens the store, just as the menu item does.
        main.findViewById(R.id.removeAdsX).performClick();
        assertEquals(StoreActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
