/*
 * Serves as the shared parent of the app's screens, bundling setup, free-tier limits, ads,
 * billing, rating prompts, analytics and debug mail. onCreate caches colors and the database,
 * compares the stored version with the current one to seed sample notes or show the Plus
 * confirmation, creates the interstitial, and registers app.listener. That listener fires once
 * product states are known, storing billingClient and products, setting isPlus, trimming data when
 * Plus is not active, and then calling loadAd. Dialogs are built through AppDialogFragment with
 * numeric codes, or through the platform's showDialog ids handled in onCreateDialog. Several
 * preference files are shared: UsageCounter drives the rating prompt, the main preferences drive
 * interstitial spacing, and the version preferences drive upgrade handling.
 */
package com.obnelix.topofmind;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.obnelix.topofmind.billing.BillingHelper;
import com.obnelix.topofmind.billing.Purchase;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/*
 * Activity class from which other Activities in the app 
 * extend from.
 */
public class BaseActivity extends AppCompatActivity {

    // Screen name reported to Google Analytics on resume
    public static String screenName = "NONE";
    /**
     * Built fresh in every onCreate and used as the source of trackers, billing setup, the product
     * map, text-file writing and the Plus key check.
     */
    MyApp app;
    /**
     * Stays false until app.listener runs and copies the result of updateProductStates. It gates
     * banner and interstitial ads, the group and note limits, and the Remove Ads menu item.
     */
    boolean isPlus = false;
    /**
     * Only read here: maybeShowInterstitial does nothing while this is false, even when
     * interstitialAd exists.
     */
    boolean interstitialLoaded = false;
    boolean enabledFlag = true;
    /**
     * Read from PostRunUpgradeFlagKey. Only when it is false and no version was ever saved are the
     * sample notes inserted and the welcome dialog shown.
     */
    boolean postRunUpgrade;
    /**
     * The billing listener calls setIcon on this, so it must hold the screen's action bar before
     * that listener fires.
     */
    ActionBar actionBar;
    /**
     * Created in loadAd and added to the layout with id adView.
     */
    private AdView adView;
    // Billing client object for working with in-app purchases through Google Play
    BillingHelper billingClient;
    /**
     * Optional view that is made visible together with the banner once an ad loads; a null value
     * is skipped.
     */
    ImageView adImageView;
    SharedPreferences.Editor editor;
    /**
     * Copied from the loaded flag of the plusbasic product. When it is true while isPlus is false,
     * the listener trims widget lists and groups to the free limits.
     */
    boolean plusBasicUnlocked = false;
    Resources resources;
    // Interstitial ad object for displaying a full-page ad
    InterstitialAd interstitialAd;
    int lastIndex;
    /**
     * Receives the text entered in dialog 2, so it must be set before that dialog's OK button is
     * pressed.
     */
    NameCallback nameCallback;
    // State that is saved and restored with the instance state
    MyApp.WidgetOptions dialogState;
    // Current widget settings
    MyApp.WidgetConfig widgetConfig;
    // Holds the state of whether the limit on a certain number of items is reached
    boolean limitReached = false;
    Object[] cachedItems;
    /**
     * versionPreferences reads the VersionPerference file, which holds the version, post-run
     * upgrade and Plus install keys; preferences reads the main app preferences file.
     */
    SharedPreferences versionPreferences, preferences;
    /**
     * plusInstallFlag holds NoPLUS, NewPLUS or PLUS, as described in onCreate. versionName comes
     * from the versionString resource and is compared against savedVersion.
     */
    String pendingText, versionName, savedVersion, plusInstallFlag;

    // Google Analytics Tracker object
    Tracker tracker;
    /**
     * usageCount holds the last value usageCounter returned inside handleBackPress.
     */
    int usageCount, resumeIndex, currentBackgroundColor;
    int resumeTop;
    // Lollipop check
    boolean isLollipopOrLater;
    /**
     * Shared DatabaseHelper instance, used for groups, widgets, notes, fonts and the backup copy.
     */
    DatabaseHelper database;
    int backgroundColor;
    int clickColor;
    /**
     * Empty after onCreate, then replaced by the map the billing listener delivers. launchPurchase
     * iterates it, and the listener expects a plusbasic key in it.
     */
    LinkedHashMap<String, MyApp.InAppProduct> products;
    /**
     * Taken from the still empty products map in onCreate, so it holds no keys, and replacing
     * products later does not refresh it.
     */
    Object[] productKeys;
    /**
     * Dialog 2 reads and writes groupName on this object, so it must be non-null before
     * showDialog(2) is called.
     */
    MyApp.GroupInfo currentGroup;
    // Set when the user changed something on the screen that is not saved yet
    boolean unsavedChanges = false;

    // Method to read entire input stream
    public static String readStream(InputStream is) throws Exception {
        // Use BufferedReader for improved performance
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        // Set up temporary variable to hold content of line read
        String line;
        // Create object to hold the text that is read until end of the stream
        StringBuilder sb = new StringBuilder();

        // Loop to keep getting content until end of stream is reached
        while ((line = br.readLine()) != null) {
            // readLine strips line terminators, so lines are joined with no separator: a stream
            // holding "a\nb" yields "ab".
            sb.append(line);
        }

        // The caller's stream is closed once the end is reached, so callers must not reuse it
        // afterwards.
        is.close();

        // An empty stream yields an empty string.
        return sb.toString();

    }

    // Sends the gathered data to Google servers for analytics
    private void sendTrackingData(Map<String, String> gatheredData) {

        // The same hit map goes to this activity's tracker, which is the APP_TRACKER fetched in
        // onCreate, and then to both trackers fetched from app on every call.
        tracker.send(gatheredData);
        // Trackers are looked up again on each call instead of being cached.
        Tracker defaultTracker = app
                .getTracker(MyApp.TrackerType.APP_TRACKER);
        Tracker ecomTracker = app
                .getTracker(MyApp.TrackerType.ECOMMERCE_TRACKER);
        defaultTracker.send(gatheredData);
        ecomTracker.send(gatheredData);
    }

    // Removes all groups beyond the first four
    private void trimExtraItems() {
        // Temporary list to hold all groups
        LinkedHashMap<Integer, MyApp.GroupInfo> tempList = database.getColorGroups();
        // Counter variable
        int i;

        // Array holding all map keys in the list
        Object[] cachedGroupIds = tempList.keySet().toArray();
        // If we have less than 4 items, end here
        if (tempList.size() <= 3) {
            // With three or fewer groups there is nothing to delete.
            return;
        }
        // Deletion starts at index 4, so positions 0 to 3 in the map's iteration order are kept.
        // With six groups, indices 4 and 5 are deleted; with exactly four, the loop does not run.
        for (i = 4; i < tempList.size(); i++) {
            // The group object is looked up by key and handed to deleteColorGroup.
            database.deleteColorGroup(tempList.get(cachedGroupIds[i]));
        }
    }

    /* Removes items from TopItem lists that are no longer in use if 
     * user downgrades its account.*/
    private void trimTopItemsLists() {
        LinkedHashMap<Integer, MyApp.WidgetConfig> newLists = new LinkedHashMap<>();
        // List for holding our keys for use in a loop
        Object[] cachedItems;
        // Temporary array to aid in separating out TopItems
        ArrayList<Integer> cutItems;
        // Read in our current lists into temporary map variable
        LinkedHashMap<Integer, MyApp.WidgetConfig> topItemsLists
                = database.getWidgetConfigMap();
        // Grab a set of keys for use in loop
        cachedItems = topItemsLists.keySet().toArray();
        // Create a new array list for holding our cut TopItems
        cutItems = new ArrayList<>();

        // Loop to keep only the first four TopItems of each list
        for (int i = 0; i < topItemsLists.size(); i++) {
            // Only lists with at least four items need trimming
            if (topItemsLists.get(cachedItems[i]).noteIds.size() >= 4) {
                // First clear out past run's cut items
                cutItems.clear();
                // Position counter inside this list's noteIds, restarted for every list.
                int j = 0;

                // Go through the list
                for (Integer item : topItemsLists.get(cachedItems[i]).noteIds) {
                    // Collect all numbers after first four
                    if (j >= 4) {
                        // Positions 4 and later are collected. For noteIds [7, 3, 9, 2, 5, 8],
                        // cutItems becomes [5, 8].
                        cutItems.add(item);
                    }
                    // Counts every id, including the kept ones, so the position stays exact.
                    j++;
                }

                // Remove the ids after the first four from the list
                MyApp.WidgetConfig topItems = topItemsLists.get(cachedItems[i]);
                // Removal happens only after the collecting loop ends, so noteIds is not changed
                // while it is being iterated, which would throw ConcurrentModificationException. A
                // list with exactly four ids cuts nothing but is still saved.
                for (Integer item : cutItems) {
                    // Ids are removed by value through WidgetConfig, not by index.
                    topItems.removeId(item);
                }
                // Update list in the database
                database.saveWidget(topItemsLists.get(cachedItems[i]));
            }
        }

        // Force update on widgets in the database
        updateWidgets();

    }

    /* Called when this application handles pressing of  back button.  */
    public void handleBackPress() {
        // Check settings to see if this is the first use
        usageCount = usageCounter(0);
        // A zero counter means the rating prompt is no longer shown
        if (usageCount == 0) {
            // A stored counter of 0 means the user chose rate or never, so the back press only
            // offers an interstitial and closes.
            maybeShowInterstitial();
            finish();

        } else {
            // Now overriding the back press and prompting user for rating
            usageCount = usageCounter(1);
            // Every back press adds one, and the prompt appears only once the counter passes 100.
            // For example, a stored 100 becomes 101 and opens the dialog, while 99 becomes 100 and
            // the activity just closes.
            if (usageCount > 100) {
                // Opens dialog id 6 from onCreateDialog. The activity is not finished here;
                // handleRatingChoice finishes it after a button is pressed.
                showDialog(6);
            } else {
                // Below the threshold the back press behaves like the zero case.
                maybeShowInterstitial();
                finish();
            }
        }
    }

    // Launch purchase sequence by contacting Google Play
    public void launchPurchase(final String key) {
        // Developer payload used to verify the purchase
        final String payload = "4boZPx53y1JGZlY8HkUaiatxRLlj1HOfngiAk71XJcM6s1lLQ8ACQguQJZHQ";

        /* Create a listener that will fire off after the purchase flow
         * has finished.  */
        BillingHelper.OnPurchaseFinishedListener gotInventoryListener =
                (result, inventory) -> {
                    // Keys are taken when the callback runs, so they reflect the products map
                    // current at that moment.
                    Object[] cachedKeys = products.keySet().toArray();

                    // If the operation failed, exit now
                    if (result.isFailure()) {
                        // A failed purchase leaves products, preferences and widgets untouched.
                        return;
                    } else if (result.isSuccess()) {
                        // Get SKU name of the product and the string identifier
                        // passed in the purchase object
                        String buyProductCode = inventory.getSku(), purchaseKey =
                                inventory.getDeveloperPayload();

                        // Check every in-app product object to see if it matches
                        for (int j = 0; j < products.size(); j++) {
                            // If it matches both the one of the products we are checking against 
                            // and the unique token that we transmitted with the purchase
                            // then we can authorize the unlocking of the item
                            if (products.get(cachedKeys[j]).sku.
                                    equals(buyProductCode)
                                    && payload.equals(purchaseKey)) {
                                // Unlock it locally
                                products.get(cachedKeys[j]).locked = false;
                                // Send analytics data
                                sendPurchaseAnalytics(inventory,
                                        products.get(cachedKeys[j]));
                                // Only the first product whose SKU and payload match is unlocked
                                // and reported to analytics.
                                break;
                            }
                        }

                        /* Check the purchase that was made to see if the customer
                         * purchased a Plus product. If so, flag the widget click
                         * action and refresh the widgets.  */
                        if ((buyProductCode.equals("plusbasic"))
                                || (buyProductCode.equals("plusbundle"))
                                || (buyProductCode.equals("plusbundledis"))
                                || (buyProductCode.equals("plusultimate"))
                                || (buyProductCode.equals("plusultimatedis1"))
                                || (buyProductCode.equals("plusultimatedis2"))) {
                            // Reached for any of the six Plus SKUs, even when no entry in products
                            // matched above.
                            MyApp.showToast("Purchase matches a plus product");
                            // Set the flag for the action on click of the Widget
                            preferences.edit().
                                    putBoolean("ACTION_ON_CLICK", true).apply();
                            // Refresh every widget in the database
                            updateWidgets();
                        }
                        // Query again, so the screen shows the purchase and what its plan covers
                        app.initBilling();
                    }
                };

        // Look up the product to purchase
        MyApp.InAppProduct withKey = (MyApp.InAppProduct) app.buildProductMap().get(key);
        // Call helper method launch the purchase flow from foreground
        billingClient.launchPurchaseFlow(this, withKey.sku, 3000,
                gotInventoryListener, payload);
    }

    // Method for requesting needed permissions from the user
    public void requestPermission(String permission) {
        // Only the storage write permission is requested here
        if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Request the particular permission by calling Android system
            ActivityCompat.requestPermissions(this,
                    new String[]{permission},
                    245);
        }
    }

    // Handles choice from rating dialog
    public void handleRatingChoice(int resultCode) {
        // 0 is later, 1 is rate and 2 is never. Any other code changes no counter but still
        // finishes the activity.
        switch (resultCode) {
            // Restarting at 1 means another 100 back presses are needed before the prompt returns,
            // since the counter must pass 100 again.
            case 0: { // later
                // Restart the rating counter
                usageCounter(2);
                break;
            }
            // Opens the Play Store listing through a market Uri and then stops future prompts.
            case 1: { // rate
                // The thank-you toast is shown before the store page opens.
                MyApp.showToast(getString(R.string.thankYouText));
                // Open up the app store page of this app
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.obnelix.topofmind")));
                // Stop asking for a rating
                usageCounter(3);
                break;
            }
            // Writing 0 makes handleBackPress skip the prompt from now on.
            case 2: { // never
                usageCounter(3);
                break;
            }
        }
        // Runs for every choice, completing the back press that the rating dialog held back.
        finish();
    }

    /**
     * Builds a readable text of every main preference, used as the settings attachment in
     * sendDebugEmail.
     */
    public String getPreferencesDump() {
        // Read all main preferences sorted by key
        SharedPreferences pref =
                getSharedPreferences("com.obnelix.topofmind_preferences",
                        Activity.MODE_PRIVATE);
        // Copying into a TreeMap sorts the entries by key, so the dump has a stable alphabetical
        // order.
        TreeMap<String, Object> prefMap = new TreeMap<>(pref.getAll());

        // Starts empty, so a preferences file with no entries yields an empty string.
        String preferenceDump = "";

        for (Map.Entry<String, Object> entry : prefMap
                .entrySet()) {
            // Entries whose value is null are left out of the dump.
            if (entry.getValue() != null) {
                // Each entry becomes key, a newline, "=> " and the value, then a blank line. For
                // example, DefaultTextSize with 24 gives "DefaultTextSize\n=> 24\n\n".
                preferenceDump += entry.getKey() + "\n=> "
                        + entry.getValue().toString() + "\n\n";
            }
        }

        // Returned as a single string that the caller writes to settings.txt.
        return preferenceDump;
    }

    // Check if number of groups is exceeding the limit
    public boolean checkGroupLimit(int numberOfGroups) {
        // Check if we are not running the Plus version and exceeded 3 groups
        if ((!isPlus) && (numberOfGroups > 3)) {
            // Remember that the limit was reached
            limitReached = true;

            // This local shadows the dialogState field, so the limit dialog's options are not
            // saved with the instance state. With numberOfGroups 4 on the free tier the dialog
            // appears and false is returned; with 3, true is returned.
            MyApp.WidgetOptions dialogState = new MyApp.WidgetOptions();
            // Set title
            dialogState.name = getString(R.string.titleMaxGroups);
            // Set contents
            dialogState.textColor = "removeads.html";
            // Set text on the OK button
            dialogState.fontName =
                    getString(R.string.buttonPlusYes);
            // Set whether is default
            dialogState.isDefault = false;

            // Set the flag on how to behave on button click
            dialogState.sortIndex = 1;

            // Set whether to close activity after action
            dialogState.visible = false;

            // Show up the dialog layout
            showMaxLimitDialog(dialogState);
            // Return from the function with a FALSE
            return false;
        }

        // Return from the function with a TRUE
        return true;

    }

    // Check if number of notes is exceeding the limit
    public boolean checkNoteLimit(int numberOfNotes) {
        // Check if we are running the Plus version or have at most 4 notes
        if ((isPlus) || (numberOfNotes <= 4)) {
            // Return from the function with a TRUE
            return true;
        }

        // Remember that the limit was reached
        limitReached = true;

        // The local again shadows the field. On the free tier 5 notes trigger this dialog and
        // return false, while 4 or fewer return true.
        MyApp.WidgetOptions dialogState = new MyApp.WidgetOptions();
        // Set title
        dialogState.name = getString(R.string.titleMaxNotes);
        // Set contents
        dialogState.textColor = "maxnotes.html";
        // Set text on the OK button
        dialogState.fontName =
                getString(R.string.upgradePlusYes);
        // Set whether is default
        dialogState.isDefault = false;

        // Set the flag on how to behave on button click
        dialogState.sortIndex = 1;

        // Set whether to close activity after action
        dialogState.visible = false;

        // Show up the dialog layout
        showMaxLimitDialog(dialogState);

        // Return from the function with a FALSE
        return false;
    }

    // Open up the passed website in a Custom Tab
    public void openUrl(String url) {
        // Create an intent builder
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();

        // Get the Bitmap for the back arrow
        Bitmap backArrow = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_back_arrow);

        // Initialize and set the back arrow
        builder.setCloseButtonIcon(backArrow);

        // Set toolbar color
        builder.setToolbarColor(getResources()
                .getColor(R.color.PRIMARY_700));

        // Define in and out animations upon launching of the tabs
        builder.setStartAnimations(this, R.anim.fade_in_medium,
                R.anim.fade_out_medium);

        // Define in and out animations upon exiting of the tabs
        builder.setExitAnimations(this, R.anim.fade_in_medium,
                R.anim.fade_out_medium);

        // Builds the intent so that it can be used to launch 
        // Custom Chrome tabs
        CustomTabsIntent tabsIntent = builder.build();

        // The Uri is placed on the intent by hand instead of through launchUrl, so startActivity
        // below can also pass the start animation bundle.
        Uri myUrl = Uri.parse(url);
        // Setting the data Uri is what makes the Custom Tab open this page.
        tabsIntent.intent.setData(myUrl);

        // startAnimationBundle carries the start animations set on the builder; the exit
        // animations travel inside the intent itself.
        ContextCompat.startActivity(this, tabsIntent.intent,
                tabsIntent.startAnimationBundle);

    }

    /**
     * Either explains why storage access is needed through dialog code 12, or asks the system
     * directly.
     */
    public void requestStoragePermission(String permission) {
        // True after the user denied the permission once without choosing not to be asked again.
        // If the permission is then neither storage permission, nothing happens.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
            // Explain to the user why the permission is needed
            if ((permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) ||
                    (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE))) {
                // Handle the scenario where a user denied permission once and try
                // asking again
                String[] dataArray = {getString(
                        R.string.storagePermissionExplaination),
                        permission};
                // The explanation text and the permission name travel to the dialog as a
                // two-element string array.
                Bundle dataBundle = new Bundle();
                // The dialog reads the array under the key StringArrayIntentKey.
                dataBundle.putStringArray("StringArrayIntentKey", dataArray);

                // Code 12 selects the permission rationale dialog inside AppDialogFragment.
                AppDialogFragment dialogFragment =
                        AppDialogFragment.newInstance(12,
                                dataBundle, this);

                // A fragment that is already attached is dismissed instead of being shown a second
                // time.
                if (dialogFragment.isAdded()) {
                    dialogFragment.dismiss();
                } else {
                    dialogFragment.show(getSupportFragmentManager(),
                            "mydialog");
                }
            }

        } else {
            // No explanation needed, we can request the permission.
            requestPermission(permission);

        }
    }

    // A counter for number of times this app was used
    public int usageCounter(int operation) {
        // Stays 0 for operation 3, the only case that does not assign it.
        int result = 0;
        // Retrieve a reference to shared preferences
        SharedPreferences basePrefs = getSharedPreferences(
                "UsageCounter", MODE_PRIVATE);
        SharedPreferences.Editor prefEditor;

        // Decide which operation to do
        switch (operation) {
            case 0: { // Get the current counter contents
                // A missing key reads as 1, so a first run counts as one use.
                result = basePrefs.getInt(
                        "UsageCounterKey", 1);
                break;
            }
            case 1: { // Counter++
                // Reads the current value and adds one, so a stored 41 becomes 42.
                result = basePrefs.getInt(
                        "UsageCounterKey", 1) + 1;
                // clear wipes the whole UsageCounter file before the new value is written, leaving
                // this key as its only entry.
                prefEditor = basePrefs.edit().clear();
                prefEditor.putInt("UsageCounterKey",
                        result);
                // commit writes synchronously, so the next read sees the new value at once.
                prefEditor.commit();
                break;
            }
            case 2: { // Restart the counter from one
                // Clearing and writing 1 restarts the count as if on a first run.
                prefEditor = basePrefs.edit().clear();
                prefEditor.putInt("UsageCounterKey", 1);
                prefEditor.commit();
                // Returns the same value that was just stored.
                result = 1;
                break;
            }
            case 3: { // Set to zero so the rating is never asked again
                // No clear here; only the key is overwritten with 0.
                prefEditor = basePrefs.edit();
                prefEditor.putInt("UsageCounterKey", 0);
                prefEditor.commit();
                // Returns 0, matching the stored value.
                break;
            }
            default: {
                // An unknown operation returns 1 without reading or writing storage.
                result = 1;
                break;
            }

        }

        return result;
    }

    /**
     * fileSwitches must have at least three entries: index 0 attaches the debug log, 1 the
     * settings dump and 2 the database copy.
     */
    public void sendDebugEmail(boolean[] fileSwitches) {

        // Incremented only for enabled switches, so add(counter, ...) always appends at the end of
        // the list.
        int counter = 0;
        // Create array list to hold file URIs
        ArrayList<Uri> debugFileAttachments = new ArrayList<>();
        File logFile;
        String[] recipients = new String[]{"feedback@app-support.example"};

        // SEND_MULTIPLE is used because up to three files can be attached at once.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        // This MIME type steers the chooser toward email clients.
        emailIntent.setType("vnd.android.cursor.dir/email");


        // Create placeholder object to hold system generated metadata
        String appName = "";
        // Get access to resource strings
        Resources res = MyApp.appContext
                .getResources();
        // Get the app name string
        appName = res.getString(R.string.app_name);
        // Check if this is the Plus version
        if (app.isPlusKeyInstalled()) {
            // The app name gets a Plus suffix when the Plus key app is installed.
            appName += " Plus";
        }
        // Get the device name
        String deviceModel = Build.MODEL;
        // Get the manufacturer
        String manufacturer = Build.MANUFACTURER;

        // The body lists the app name, the version resource, manufacturer with model, and the
        // Android release, one per line, followed by a blank line.
        String bodyOfEmail = "Application: " + appName
                + "\n"
                + "Version: "
                + res.getString(R.string.versionString)
                + "\n"
                + "Device: "
                + manufacturer
                + " "
                + deviceModel
                + "\n"
                + "Android Version: "
                + android.os.Build.VERSION.RELEASE
                + "\n\n";
        // Set email body
        emailIntent
                .putExtra(Intent.EXTRA_TEXT, bodyOfEmail);

        // Set email subject
        emailIntent
                .putExtra(Intent.EXTRA_SUBJECT,
                        getString(R.string.sendDebugFiles));
        // Set email recipients
        emailIntent
                .putExtra(Intent.EXTRA_EMAIL, recipients);

        // Exactly three slots are checked, whatever the array's length.
        for (int i = 0; i < 3; i++) {
            // Disabled slots add no attachment and do not advance counter.
            if (fileSwitches[i]) {
                switch (i) {

                    // Writes the log kept in the DebugStringPref preference to debug.txt; an empty
                    // log still produces a file.
                    case 0: {
                        // Read debug information that was accumulated
                        // during this app's runtime
                        String debugString = MyApp.getStringPref(
                                BaseActivity.this,
                                "DebugStringPref", "");
                        // Write it to an external file
                        logFile = app.writeTextFile(
                                debugString, "debug.txt");

                        // Parse the file into its Uri for attaching
                        // as email attachment
                        Uri debugFileUri = FileProvider
                                .getUriForFile(BaseActivity.this,
                                        getApplicationContext().getPackageName()
                                                + ".provider",
                                        logFile);
                        // Shared through FileProvider, since a raw file Uri cannot be handed to
                        // another app.
                        debugFileAttachments.add(counter, debugFileUri);
                        break;
                    }
                    // Writes the sorted preference dump from getPreferencesDump to settings.txt.
                    case 1: {
                        // Dump the settings data to a file
                        String settingsString = getPreferencesDump();
                        // Write it to an external file
                        logFile = app.writeTextFile(
                                settingsString, "settings.txt");

                        // Parse the file into its Uri for attaching
                        // as email attachment
                        Uri debugFileUri = FileProvider
                                .getUriForFile(BaseActivity.this,
                                        getApplicationContext().getPackageName()
                                                + ".provider",
                                        logFile);
                        // Added at the current end of the attachment list.
                        debugFileAttachments.add(counter, debugFileUri);

                        break;
                    }
                    // The Uri below is built from external storage plus the AttentionGrabber
                    // folder, so that path and the file backupToFile writes must agree.
                    case 2: {
                        // Filename for transfer database
                        String tempDBFileName = "backup-send-tomnow.db";
                        // Prepare the local copy of the database file for sharing
                        database.backupToFile(tempDBFileName);

                        // Get the external storage directory holding the copy
                        File exportDir = Environment.getExternalStorageDirectory();
                        // Get a reference to the temporary Database File
                        File myDBFile = new File(exportDir
                                + "/AttentionGrabber/", tempDBFileName);
                        // The authority is the package name plus .provider and has to match a
                        // FileProvider entry; getUriForFile throws IllegalArgumentException for a
                        // file outside its configured paths.
                        Uri dbFileUri = FileProvider
                                .getUriForFile(BaseActivity.this,
                                        getApplicationContext().getPackageName()
                                                + ".provider",
                                        myDBFile);
                        // Added at the current end of the attachment list.
                        debugFileAttachments.add(counter, dbFileUri);
                        break;
                    }
                }
                // Advanced once per enabled slot, keeping the next insertion index at the list's
                // end.
                counter++;
            }
        }

        // Pass the files' Uris with the email Intent
        emailIntent
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, debugFileAttachments);
        // Set URI permission flags
        emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Try launching activity for sending the email
        startActivity(Intent.createChooser(emailIntent,
                getString(R.string.sendEmail)));
    }

    /**
     * Sends every widget id stored in the database to UpdateWidgetService with the TOUCH_OPTION
     * action; an empty id list starts nothing.
     */
    public void updateWidgets() {
        List<Integer> widgetIds = database.getWidgetIds();
        // One Intent is reused for all widgets, and each pass overwrites its widget id extra.
        Intent refreshWidgetIntent = new Intent(this, UpdateWidgetService.class);
        // Loop through all ids of the widgets in the system
        for (int idx : widgetIds) {
            // Update the instance id of the widget for the 
            // update intent
            refreshWidgetIntent.putExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, idx);
            // Set intent action to notify of click option change
            refreshWidgetIntent.setAction("TOUCH_OPTION");
            // One service start per widget, carrying the id set just before it.
            MyApp.startServiceCompat(this,
                    refreshWidgetIntent);
        }
    }

    // Attempts to retrieve the banner ad
    public void loadAd() {
        // If this is not the plus version
        if (!isPlus) {
            // A return code of 0 is ConnectionResult.SUCCESS, meaning Play Services are usable on
            // this device.
            int playServicesReturnCode = com.google.android.gms.common.GooglePlayServicesUtil
                    .isGooglePlayServicesAvailable(this);

            // If Google Play Services has returned a positive result code
            if (playServicesReturnCode == 0) {
                // Create a banner ad
                adView = new AdView(this);
                // Set size of the ad
                adView.setAdSize(AdSize.SMART_BANNER);
                // Set ID for the ad object
                adView.setAdUnitId("YOUR_AD_UNIT_ID");

                // Get access to LinearLayout that contains the ad view
                final LinearLayout adLayout = (LinearLayout) findViewById(R.id.adView);
                // Hide it from view until ad is loaded
                adLayout.setVisibility(View.GONE);

                // Add the newly created AdView to the layout
                adLayout.addView(adView);

                // Finally, begin loading the banner ad
                adView.loadAd(new AdRequest.Builder().build());

                // Set up ad listener to listen for AdMob events
                adView.setAdListener(new AdListener() {

                    // The ad layout stays hidden until an ad actually arrives, so a failed load
                    // leaves no empty banner space.
                    @Override
                    public void onAdLoaded() {

                        // Make the LinearLayout visible
                        adLayout.setVisibility(View.VISIBLE);
                        // Make the Plus Ad visible if there is one
                        if (adImageView != null) {
                            // The optional companion image appears only together with a loaded
                            // banner.
                            adImageView.setVisibility(View.VISIBLE);
                        }

                    }

                });

            }

        }

    }

    // Opens settings
    public void openAppSettings() {
        // Opens the system details screen for this app, where the user can grant permissions by
        // hand.
        Intent settingsIntent = new Intent();
        settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // NO_HISTORY keeps the settings screen from staying in the back stack once the user leaves
        // it.
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // Builds a package: Uri from this app's package name, which is how the details screen
        // knows which app to show.
        settingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(settingsIntent);
    }

    // Shows the storage permission denied dialog
    public void showStorageDeniedDialog() {
        // Placeholder for dialog's data
        Bundle dataBundle = new Bundle();
        // Code 14 selects the storage-denied dialog; it needs no data, so the bundle stays empty.
        AppDialogFragment dialogFragment =
                AppDialogFragment.newInstance(
                        14,
                        dataBundle, this);

        // A fragment that is already attached is dismissed rather than shown twice.
        if (dialogFragment.isAdded()) {
            dialogFragment.dismiss();
        } else {
            dialogFragment.show(getSupportFragmentManager(),
                    "mydialog");
        }
    }

    // Showing the reason of the failed backup dialog box 
    public void showBackupFailedDialog(String failReason) {
        // Placeholder for dialog's data
        Bundle dataBundle = new Bundle();

        // Pass the reason in a Bundle
        dataBundle.putString("STRING_KEY", failReason);

        // Code 13 selects the backup-failure dialog, which reads its reason from STRING_KEY.
        AppDialogFragment dialogFragment =
                AppDialogFragment.newInstance(
                        13,
                        dataBundle, this);

        // Same attached-check pattern as the other dialog helpers.
        if (dialogFragment.isAdded()) {
            dialogFragment.dismiss();
        } else {
            dialogFragment.show(getSupportFragmentManager(),
                    "mydialog");
        }
    }

    // Checks if we need to shows an interstitial ad 
    public void maybeShowInterstitial() {
        // Set to 1 only when the counter passes the stored limit.
        int showCounter = 0;
        // If this is plus version;
        if (isPlus) {
            // Plus users never see interstitials, and their counters are left untouched.
            return;
        }

        // If an interstitial ad is loaded
        if (interstitialLoaded) {

            // Placeholder for Shared Preference
            SharedPreferences sharedPreferences;
            // Placeholder for editor
            SharedPreferences.Editor sharedPrefEditor;

            // Retrieve local preferences
            sharedPreferences = getSharedPreferences(
                    "com.obnelix.topofmind_preferences",
                    MODE_PRIVATE);
            // The same editor is used for both the counter and the new limit, so one commit saves
            // both.
            sharedPrefEditor = sharedPreferences.edit();

            // Retrieve interstitial limit if any
            int interimCount;
            // A missing limit reads as 0, so the first qualifying call shows an ad, since the
            // counter goes from 0 to 1 and 1 > 0.
            int interLimit = sharedPreferences.getInt(
                    "InterShowLimit", 0);

            // Counts calls since the last ad was shown.
            interimCount = sharedPreferences.getInt(
                    "InterCounter", 0);

            // Get a generator ready for random number
            Random gen = new Random();

            // If the counter has surpassed the limit
            if (++interimCount > interLimit) {
                // With a stored limit of 2, calls counting 1 and 2 show nothing and the third
                // call, with 3 > 2, shows the ad. A limit L therefore means the ad appears on call
                // L+1.
                showCounter = 1;
                // Start counting again after showing an ad
                interimCount = 0;
                // nextInt(4) picks a new limit from 0 to 3, so the gap before the next ad varies
                // between one and four calls.
                sharedPrefEditor
                        .putInt("InterShowLimit",
                                gen.nextInt(4));
            } else {
                // Below the limit the counter is only stored, and no ad is shown.
                showCounter = 0;
            }

            // Saved on both branches: the reset 0 after an ad, or the incremented count.
            sharedPrefEditor.putInt(
                    "InterCounter", interimCount);
            // commit makes the counter durable before the activity finishes.
            sharedPrefEditor.commit();

            // If we are supposed to show an interstitial at the moment
            if (showCounter != 0) {
                // Requires interstitialAd, which onCreate creates only on the free tier when Play
                // Services are available.
                interstitialAd.show();
            }
        }

    }

    // Shows an info dialog with the given options
    public void showMaxLimitDialog(MyApp.WidgetOptions options) {

        // Placeholder for dialog's data
        Bundle dataBundle = new Bundle();

        // Pass the options in a Bundle
        dataBundle.putSerializable("d", options);
        // Code 10 selects the info or limit dialog, which reads its options from key d.
        AppDialogFragment dialogFragment =
                AppDialogFragment.newInstance(
                        10,
                        dataBundle, BaseActivity.this);

        // Shown without the attached-check the other helpers use.
        dialogFragment.show(getSupportFragmentManager(), "mydialog");
    }

    // Show the in-app store
    public void openStore() {
        Intent storeIntent = new Intent(this, StoreActivity.class);
        startActivity(storeIntent);
    }

    // Shows the upgrade dialog
    public void showUpgradeDialog(MyApp.WidgetOptions dialogState) {
        // The options travel serialized under key d, the same key the other dialogs use.
        Bundle dataBundle = new Bundle();

        // Pass the options in a Bundle
        dataBundle.putSerializable("d", dialogState);
        // Show upgrade options dialog 
        AppDialogFragment dialogFragment = AppDialogFragment.newInstance(
                11, dataBundle, this);

        // Code 11 selects the upgrade options dialog.
        dialogFragment.show(getSupportFragmentManager(), "mydialog");
    }

    // Shows up the welcome dialog
    public void showWelcomeDialog(MyApp.WidgetOptions dialogState) {
        // Placeholder for dialog's data
        Bundle dataBundle = new Bundle();

        // Pass the options in a Bundle
        dataBundle.putSerializable("d", dialogState);
        // Code 111 selects the welcome dialog.
        AppDialogFragment dialogFragment =
                AppDialogFragment.newInstance(
                        111,
                        dataBundle, BaseActivity.this);

        // Called from onCreate on a fresh install.
        dialogFragment.show(getSupportFragmentManager(), "mydialog");

    }

    // Sends a tracking data
    public void sendAnalyticsEvent(String category, String name,
                                   String label) {
        // Fields are filled by raw Measurement Protocol parameter keys instead of the builder's
        // typed setters.
        com.google.android.gms.analytics.HitBuilders.HitBuilder<com.google.android.gms.analytics.HitBuilders.EventBuilder> eventBuilder =
                new com.google.android.gms.analytics.HitBuilders.EventBuilder();

        /* Category: event category
         * name: event action
         * label: event label
         */
        eventBuilder.set("&ec", category);
        eventBuilder.set("&ea", name);
        eventBuilder.set("&el", label);

        // Sent only to this activity's tracker, unlike purchase data, which goes through
        // sendTrackingData.
        tracker.send(eventBuilder.build());
    }

    // Sends purchase data for tracking financial performance of this application
    public void sendPurchaseAnalytics(
            Purchase purchase, MyApp.InAppProduct product) {
        // Create a builder object for holding transaction data
        com.google.android.gms.analytics.HitBuilders.HitBuilder<com.google.android.gms.analytics.HitBuilders.TransactionBuilder> transactionBuilder =
                new com.google.android.gms.analytics.HitBuilders.TransactionBuilder();

        // Fill in the ecommerce transaction data
        transactionBuilder.set("&ti", purchase.getOrderId());
        transactionBuilder.set("&ti",
                getString(R.string.app_name));
        // Send this data to trackers
        sendTrackingData(transactionBuilder.build());

        // Create the item to track 
        com.google.android.gms.analytics.HitBuilders.HitBuilder itemBuilder = new com.google.android.gms.analytics.HitBuilders.ItemBuilder();

        // The item hit carries the order id under &ti, tying it to its transaction.
        itemBuilder.set("&ti", purchase.getOrderId());
        // Product title, SKU, type and price fill the item's name, code, variation and price
        // fields.
        itemBuilder.set("&in", product.title);
        itemBuilder.set("&ic", purchase.getSku());
        // productType is turned into text by string concatenation.
        itemBuilder.set("&iv", "" + product.productType);
        // The price is sent as the text form of a double, for example "1.99".
        itemBuilder.set("&ip",
                Double.toString(product.price));
        // Quantity is always 1, since each purchase covers one product.
        itemBuilder
                .set("&iq", Long.toString(1L));
        // The currency is always reported as USD, whatever the product's price.
        itemBuilder.set("&cu", "USD");

        // Send this data to trackers
        sendTrackingData(itemBuilder.build());

    }

    /* Handles results from the purchase flow and from the
     * Plus upgrade request. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 3000 is the request code launchPurchase passes to the billing helper; 1 opens the Plus
        // key listing.
        switch (requestCode) {

            // For the case of purchasing via Google Play
            case (3000): {
                // handleActivityResult returns true when the billing helper consumed the result;
                // otherwise the superclass is given it here.
                if (!billingClient.handleActivityResult(requestCode,
                        resultCode, intent)) {
                    super.onActivityResult(requestCode,
                            resultCode, intent);
                }
                break;
            }
            // Open the Plus key page in the Play Store
            case 1: {
                // Opened for request code 1 whatever resultCode is.
                Intent market = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.obnelix.topofmind.pluskey"));
                // A try and catch block is used to prevent crashing if
                // for some reason the Play Store can not be launched
                try {
                    startActivity(market);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        // Runs for every request code, after the switch.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /* Sets up resources, database, preferences, ads and the
     * billing callback.   */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run first so the activity is initialised before resources and preferences are
        // touched.
        super.onCreate(savedInstanceState);

        // Cached for the color, string and drawable lookups here and in the billing listener.
        resources = getResources();

        resources
                .getColor(R.color.TEXT_COLOR);
        // clickColor and the colors below are loaded once and stored for subclasses.
        clickColor = resources
                .getColor(R.color.CLICK_COLOR);

        backgroundColor = resources
                .getColor(R.color.BACKGROUND_COLOR);

        resources
                .getColor(R.color.DISABLED_COLOR);
        resources
                .getColor(R.color.MESSAGE_COLOR);
        currentBackgroundColor = resources
                .getColor(R.color.CURRENT_BACKGROUND);

        // Compared with the stored ThisVersionKey to detect a first run or a new version.
        versionName = resources
                .getString(R.string.versionString);

        // Get information about the runtime environment of our service
        isLollipopOrLater = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;

        // Get access to helper for doing CRUD tasks on the data
        database = DatabaseHelper.getInstance(this);

        // Prepare application object (for globals)
        app = new MyApp(this);

        // Create state bundle data object
        dialogState = new MyApp.WidgetOptions();

        // Create structure for storing widget data
        if (widgetConfig == null) {
            // Created only when nothing has set it yet, so an existing config is kept.
            widgetConfig = new MyApp.WidgetConfig();
        }

        // If the current database has an older version of the font schema
        if (database.countRows(database.getReadableDatabase(),
                "font") < 12) {
            // When the font table holds fewer than 12 rows, the fonts are refreshed through the
            // helper's singleton.
            DatabaseHelper.getInstance(this).refreshFonts();
        }

        // Retrieve a reference to the version preferences
        versionPreferences = getSharedPreferences(
                "VersionPerference",
                Activity.MODE_PRIVATE);

        // Now we can retrieve the preferences editor for modification
        SharedPreferences.Editor shEditor = versionPreferences.edit();

        // Read the required preferences, if they don't exist, use defaults
        plusInstallFlag = versionPreferences.getString(
                "PlusInstallFlagKey",
                "NoPLUS");

        // Create new hash table to hold our collection of products
        products = new LinkedHashMap<>();

        // Snapshot of an empty map, because products was just created.
        productKeys = products.keySet().toArray();

        // Retrieve myVersion preference
        savedVersion = versionPreferences.getString(
                "ThisVersionKey", "none");
        // Retrieve the post run upgrade flag status
        postRunUpgrade = versionPreferences.getBoolean(
                "PostRunUpgradeFlagKey", false);

        /* Retrieve the PLUS installation flag status
         * NoPLUS:  = Application has never been upgraded to plus or was 
         * downgraded from plus to no-ads version
         * NewPLUS: = Application is now upgraded to Plus
         * PLUS: = Application has been previously upgraded to Plus*/
        plusInstallFlag = versionPreferences.getString(
                "PlusInstallFlagKey",
                "NoPLUS");

        // Now check to see if the saved version data matches one in the code
        if (!versionName.equals(savedVersion)) {

            // Run the database updates for the new version
            database.resetDefaultColorGroup();

            // Color groups and schemes are reset on every version change, not only on a fresh
            // install.
            database.resetColorSchemes();

            // On a fresh install, add some example notes
            if (!postRunUpgrade && savedVersion.equals("none")) {
                // Seeding requires that ThisVersionKey was never written (the "none" default) and
                // that no post-run upgrade is pending.
                String[] listofNotes =
                        resources.getStringArray(R.array.sampleNotes);
                // Reused for every note, with a new object created on each pass.
                MyApp.Note tempNote;

                // Now we are committing them so we have an initial list to work with
                for (int i = 0; i < listofNotes.length; i++) {
                    // Create a new object for holding the Note entry
                    tempNote = new MyApp.Note();

                    // Each sample string from the sampleNotes array becomes one note's content.
                    tempNote.content = listofNotes[i];

                    // Every sample note is centered, size 24 and italic.
                    tempNote.alignment = "Center";
                    tempNote.textSize = 24;
                    tempNote.style = "Italic";
                    // Save it in the database
                    database.insertNote(tempNote);
                }

                // This local shadows the field, so the welcome options are not written to the
                // instance state.
                MyApp.WidgetOptions dialogState = new MyApp.WidgetOptions();

                // Title of the welcome dialog; the remaining text goes into backgroundName.
                dialogState.name = getString(
                        R.string.welcomeText);

                // Remaining part of welcome message
                dialogState.backgroundName
                        = getString(R.string.initialWelcomeText);
                // Dismiss button on the welcome dialog
                dialogState.fontName =
                        getString(R.string.textDismiss);
                // Set whether is default
                dialogState.isDefault = false;

                // Set the flag on how to behave on button click
                dialogState.sortIndex = 0;

                // Show welcome dialog
                showWelcomeDialog(dialogState);

            }
            // Update the version preference so we don't re-run on every launch
            shEditor.putString(
                    "ThisVersionKey",
                    versionName);
            // Clearing the flag means a later version change will not skip seeding because of it.
            shEditor.putBoolean(
                    "PostRunUpgradeFlagKey",
                    false);
            // apply writes in the background; together with ThisVersionKey this keeps the block
            // from running on the next launch.
            shEditor.apply();

        }

        // If the new state after update has Plus status
        if (plusInstallFlag.equals("NewPLUS")) {
            // NewPLUS shows the Plus confirmation once, and the flag is then moved to PLUS so it
            // is not shown again.
            MyApp.WidgetOptions dialogState = new MyApp.WidgetOptions();
            // Set title
            dialogState.name = getString(R.string.titlePlusConfirmation);
            // Set contents
            dialogState.textColor = "plusinstalled.html";
            // Set text on the OK button
            dialogState.fontName =
                    getString(R.string.textDismiss);
            // Set whether is default
            dialogState.isDefault = false;

            // Set the flag on how to behave on button click
            dialogState.sortIndex = 0;

            // Show up the dialog layout
            showMaxLimitDialog(dialogState);

            // A fresh editor is taken because the earlier one may already have been applied.
            shEditor = versionPreferences
                    .edit();

            // Re-Initialize and commit
            shEditor.putString("PlusInstallFlagKey",
                    "PLUS");
            // commit saves the PLUS flag synchronously before setup continues.
            shEditor.commit();

        }

        // Create ad object
        // Check if we are not dealing with Plus edition. 
        if (!isPlus) {
            // Check that Google Play Services are available
            int playServicesReturnCode = com.google.android.gms.common.GooglePlayServicesUtil
                    .isGooglePlayServicesAvailable(this);

            // isPlus still holds its initial false here unless set before this point, because the
            // billing listener is only assigned below.
            if ((playServicesReturnCode == 0)) {

                // AdStateListener receives this ad's load and close events.
                interstitialAd = new InterstitialAd(this);
                // Set the ad unit ID
                interstitialAd
                        .setAdUnitId("YOUR_AD_UNIT_ID");

                // Request the ad;
                interstitialAd.loadAd(
                        new AdRequest.Builder().build());

                // Listener that handles the interstitial ad events
                interstitialAd.setAdListener(new AdStateListener(this));
            }

        }

        // Callback fired once the product states are known
        app.listener = (defaults, plusBundle) -> {

            // Save the billing helper
            billingClient = plusBundle;
            // The delivered map replaces the empty one from onCreate, and launchPurchase then
            // iterates it.
            products = defaults;
            // updateProductStates returns the overall Plus state. The defaults map must contain a
            // plusbasic entry, or the next line throws NullPointerException.
            isPlus = app.updateProductStates(defaults);

            // Check the Plus Basic product state
            plusBasicUnlocked =
                    products.get("plusbasic").loaded;

            // Update the UI to reflect that the PLUS version was installed
            if (isPlus) {
                // Read application name
                String appName =
                        resources.getString(R.string.app_name_plus);

                // Set the Custom ActionBar icon
                Drawable icon =
                        resources
                                .getDrawable(R.drawable.icon_plus);

                // Update ActionBar icon
                actionBar.setIcon(icon);

            } else {
                // Trim the lists and groups down to the free limits
                if (plusBasicUnlocked) {
                    // Runs when plusbasic reports loaded while Plus is not active, cutting every
                    // widget list to four notes and then deleting the groups past the first four.
                    trimTopItemsLists();
                    // Called after the widget trim, which has already refreshed the widgets.
                    trimExtraItems();
                }

                // Read application name
                String appName =
                        resources.getString(R.string.app_name);

                // Set the Custom ActionBar icon
                Drawable icon =
                        resources.getDrawable(R.drawable.icon);

                // Update ActionBar icon
                actionBar.setIcon(icon);
            }

            // Runs after isPlus is known, so Plus users get no banner and free users get one.
            loadAd();
        };

        // Read here so the purchase callback can write ACTION_ON_CLICK to it.
        preferences = getSharedPreferences(
                "com.obnelix.topofmind_preferences",
                Activity.MODE_PRIVATE);

        preferences.getInt(
                "DefaultTextSize",
                24);

        /* Second, check if activity was killed off due
         * to low resources and the MyWidgetOptions was saved*/
        if (savedInstanceState != null) {
            // Restores the options saved under key d by onSaveInstanceState, replacing the fresh
            // object made above.
            dialogState = (MyApp.WidgetOptions) savedInstanceState
                    .getSerializable("d");
        }

        // Get tracker
        tracker = app
                .getTracker(MyApp.TrackerType.APP_TRACKER);

    }

    // Creates global dialogs
    @Override
    protected Dialog onCreateDialog(int id, Bundle data) {

        // Handles the platform's managed dialogs opened with showDialog: id 2 edits a group name
        // and id 6 asks for a rating.
        Dialog dialog = null;
        switch (id) {
            // The group-name editor writes into currentGroup and reports the new name to
            // nameCallback.
            case 2: {
                // DialogNoTitle together with the no-title feature removes the default title bar.
                dialog = new Dialog(this, R.style.DialogNoTitle);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.edit_text_dialog_layout);
                // Asks for the keyboard to show as soon as the dialog opens.
                dialog.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

                // The transparent window background lets the layout's own shape show through.
                dialog.getWindow().
                        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Back or an outside tap closes the dialog without saving the name.
                dialog.setCancelable(true);

                // Fetch references to dialog UI elements
                TextView text = (TextView) dialog
                        .findViewById(R.id.titleTextView);
                final EditText textEditor =
                        (EditText) dialog.findViewById(R.id.name);

                // The platform builds each managed dialog id once and reuses it, so these texts
                // are set only the first time dialog 2 is created.
                text.setText(getString(
                        R.string.colorGroupTitleText));

                // Set the text for the user to edit
                textEditor.setText(currentGroup.groupName);

                // Set OK button drawable
                ImageView okButton =
                        (ImageView) dialog.findViewById(R.id.saveButton);
                // MyApp.createClickDrawable supplies the OK button's white background.
                okButton.setBackgroundDrawable(MyApp
                        .createClickDrawable(
                                R.color.WHITE));

                // A final alias so the click lambda can dismiss this dialog.
                final Dialog nameDialog = dialog;
                okButton.setOnClickListener((view) -> {

                    // Text as typed; an empty field becomes an empty group name.
                    String content = textEditor
                            .getText().toString();

                    /* Check and perform appropriate actions to update the
                     * Group name if it was changed by user*/
                    if (!content.equals(currentGroup.groupName)) {
                        // Only ever set to true here; an unchanged name leaves the flag as it was.
                        unsavedChanges = true;
                    }
                    // Assigned even when unchanged, so the callback always receives the current
                    // text.
                    currentGroup.groupName = content;
                    // Notify callback of changed title
                    nameCallback.onNameSet(content);
                    // Dismissed last, after the callback has run.
                    nameDialog.dismiss();

                });
                break;
            }

            // The rating dialog opened by handleBackPress once the counter passes 100.
            case 6: {
                dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.rating_request_dialog_layout);
                dialog.getWindow().
                        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // Not cancelable, so the user must pick one of the three buttons, each of which
                // finishes the activity.
                dialog.setCancelable(false);

                // A final alias for the button lambdas.
                final Dialog ratingDialog = dialog;

                // Instantiate never button's drawable
                Button buttonNeverAskAgain =
                        (Button) dialog
                                .findViewById(R.id.neverButton);

                // Never and later share the feather-gray rounded background; rate uses the primary
                // color.
                buttonNeverAskAgain
                        .setBackgroundDrawable(MyApp
                                .createClickDrawable(
                                        R.drawable.roundedd_corners_feathergray));

                buttonNeverAskAgain
                        .setOnClickListener((view) -> {

                            // handleRatingChoice calls finish before the dialog is dismissed.
                            handleRatingChoice(2);
                            // Close out the dialog
                            ratingDialog.dismiss();
                        });

                // Instantiate later button's drawable
                Button laterButton =
                        (Button) dialog
                                .findViewById(R.id.laterButton);

                // Same background as the never button.
                laterButton
                        .setBackgroundDrawable(MyApp
                                .createClickDrawable(
                                        R.drawable.roundedd_corners_feathergray));

                laterButton
                        .setOnClickListener((view) -> {

                            // Restarts the counter, so the prompt comes back after another 100
                            // back presses.
                            handleRatingChoice(0);
                            ratingDialog.dismiss();
                        });

                // Instantiate rate button's drawable
                Button rateButton =
                        (Button) dialog
                                .findViewById(R.id.rateButton);

                // The rate button is styled apart from the other two.
                rateButton
                        .setBackgroundDrawable(MyApp
                                .createClickDrawable(
                                        R.drawable.roundedd_corners_primary));

                rateButton
                        .setOnClickListener((view) -> {

                            // Opens the store listing and stops future prompts.
                            handleRatingChoice(1);
                            ratingDialog.dismiss();
                        });

                break;
            }
        }

        // Null for any id other than 2 or 6.
        return dialog;
    }

    @Override
    protected void onDestroy() {
        // The superclass teardown runs before the billing helper is released.
        super.onDestroy();

        // Release the billing helper
        if (billingClient != null) {
            // Disposes the helper only if the billing listener ever delivered one.
            billingClient.dispose();
        }
        // Nulling the field keeps a second onDestroy from disposing the helper again.
        billingClient = null;

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Remove Ads option from the ActionBar if Plus is installed
        if (isPlus) {
            // Only removes the item; on the free tier the menu is left unchanged.
            menu.removeItem(R.id.itemRemoveAds);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /* Callback method for the runtime permission requests.*/
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // 245 is the request code used by requestPermission.
        switch (requestCode) {
            // An empty grantResults array means the request was cancelled, and neither branch
            // runs; a grant needs no further action.
            case 245: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // Call system to see if it is ok to request this permission again
                    boolean canAskAgain = ActivityCompat.shouldShowRequestPermissionRationale(
                            this, permissions[0]);

                    // True means the user denied only this time, so the backup-failure reason is
                    // shown. False means never-ask-again was chosen, so the storage-denied dialog
                    // appears instead.
                    if (canAskAgain) {
                        // Show the dialog after a short delay
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // Runs 200 ms later on the thread that created the Handler.
                                showBackupFailedDialog(getString(
                                        R.string.backupCannotBePerformed));
                            }
                        }, 200);

                    } else { // Permission denied and we are asked not to ask again

                        // Show the dialog after a short delay
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                // Delayed by the same 200 ms as the other branch.
                                showStorageDeniedDialog();
                            }
                        }, 200);
                    }

                }
                // Other request codes are ignored.
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        // tracker must already be set by onCreate. screenName is static, so it holds whichever
        // value any activity assigned last.
        super.onResume();
        // Set screen name for Google Analytics
        tracker.set("&cd",
                screenName);
        // Send a screen view
        tracker.send(
                new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());

    }

    /* Saves the options in case the activity is killed
     * in low memory scenarios */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Saved under key d, the same key onCreate reads when restoring.
        outState.putSerializable("d", dialogState);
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

    /* Callback invoked when the user has set a name
     * in the edit dialog.*/
    public interface NameCallback {
        /**
         * Called from dialog 2's OK button with the entered text, even when it matches the old
         * name.
         */
        void onNameSet(String nameSetByUser);
    }

}
