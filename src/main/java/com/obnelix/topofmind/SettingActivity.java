/*
 * Runs the settings screen, where one click handler drives every option row. onCreate finds each
 * row, makes this activity its click listener and gives it a press-highlight background, then
 * builds two-line row texts from SharedPreferences and string resources. onClick branches on the
 * clicked view's id: some rows open dialogs through buildDialog, and others start activities, open
 * store or web pages, compose an email, or back up and restore the database. Picks in the
 * single-choice dialogs go through editOptionChanged and widgetOptionChanged, which store the
 * boolean preference and rewrite the row subtitle. The touch-widget row title and the action bar
 * icon depend on the plus state, which the billing listener installed at the end of onCreate
 * computes.
 */
package com.obnelix.topofmind;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("deprecation")
public class SettingActivity extends BaseActivity implements View.OnClickListener {

    TextView editOptionButton;
    TextView touchWidgetButton;
    TextView textSizeButton;
    TextView backupDatabaseButton;
    TextView restoreDatabaseButton;
    TextView disableAdsButton;
    TextView marketButton;
    TextView moreAppsButton;
    TextView appInfoButton;
    TextView contactButton;
    TextView websiteButton;
    TextView instsButton;
    TextView changeLogButton;
    TextView privacyButton;
    TextView aboutButton;
    TextView refreshColorsButton;
    TextView sendConfigButton;

    TextView messageView;
    ImageView doneButton;

    String editOptionText, widgetOptionText;
    String editOptionTitle, widgetOptionTitle;

    /**
     * Folder on the external storage root that the restore row lists; it is created on demand when
     * restore is tapped.
     */
    File backupDir = new File(Environment.getExternalStorageDirectory() + "//AttentionGrabber");

    /**
     * backupFiles is rebuilt on every restore tap and stays null when the folder is missing or
     * cannot be listed, a case that buildDialog(1) checks; the two option arrays come from
     * resources and are indexed by the dialog item number.
     */
    String[] backupFiles, editOptionValues, widgetOptionValues;
    String selectedBackupFile;
    /**
     * Choice index 0 stands for a true preference and 1 for false, matching the order of the
     * option arrays; the previous fields hold the last item picked in each dialog.
     */
    int editOnClickChoice, actionOnClickChoice, previousEditChoice, previousActionChoice;
    boolean editOnClick, actionOnClick;
    /**
     * Default size for new widgets. It is read from "DefaultTextSize", changed live by the seek
     * bar and written back only by the dialog's save button.
     */
    int textSize = 24;
    DatabaseHelper dbHelper;
    SharedPreferences.Editor prefsEditor;
    /**
     * refreshTimeIndex becomes the position of the stored "REFRESH_TIME" value in
     * refreshTimeValues, or the array length if it is not found.
     */
    String refreshTime;
    String[] refreshTimeValues;
    int refreshTimeIndex;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The helper is created before the layout so that the backup, restore and color reset
        // handlers can use it.
        dbHelper = new DatabaseHelper(this);
        setContentView(R.layout.settingslayout);

        //***** set up tool bar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        // The title goes into the toolbar's own TextView because the built-in action bar title is
        // turned off below.
        TextView tv = (TextView) toolbar.findViewById(R.id.title);
        tv.setText(getString(R.string.action_settings));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        // When the Lollipop flag is set, the toolbar is padded at the top by the status bar height
        // so its content sits below the status bar.
        if (isLollipopOrLater)
            toolbar.setPadding(0, app.getStatusBarHeight(), 0, 0);

        messageView = (TextView) findViewById(R.id.messageView);
        messageView.setOnClickListener(this);
        messageView.setBackgroundDrawable(MyApp.createClickDrawable(R.color.BACKGROUND_COLOR));
        // Starts hidden; onResume shows it only while a message is flagged as unread.
        messageView.setVisibility(View.GONE);

        editOptionButton = (TextView) findViewById(R.id.editOption);
        editOptionButton.setOnClickListener(this);
        editOptionButton.setBackgroundDrawable(MyApp.createClickDrawable(R.color.BACKGROUND_COLOR));

        touchWidgetButton = (TextView) findViewById(R.id.touchWidgetOption);
        touchWidgetButton.setOnClickListener(this);
        touchWidgetButton.setBackgroundDrawable(MyApp.createClickDrawable(R.color.BACKGROUND_COLOR));

        textSizeButton = (TextView) findViewById(R.id.textSizeButton);
        textSizeButton.setOnClickListener(this);
        textSizeButton.setBackgroundDrawable(MyApp.createClickDrawable(R.color.BACKGROUND_COLOR));

        backupDatabaseButton = (TextView) findViewById(R.id.backupDatabaseButton);
        backupDatabaseButton.setOnClickListener(this);
        backupDatabaseButton.setBackgroundDrawable(MyApp.createClickDrawable(R.color.BACKGROUND_COLOR));

        restoreDatabaseButton = (TextView) findViewById(R.id.restoreDatabaseButton);
        restoreDatabaseButton.setOnClickListener(this);
        restoreDatabaseButton.setBackgroundDrawable(MyApp.createClickDrawable(R.color.BACKGROUND_COLOR));

        contactButton = (TextView) findViewById(R.id.contactButton);
        contactButton.setOnClickListener(this);
        contactButton.setBackgroundDrawable(MyApp.createClickDrawable(R.color.BACKGROUND_COLOR));

        websiteButton = (TextView) findViewById(R.id.websiteButton);
        websiteButton.setOnClickListener(this);
        websiteButton.setBackgroundDrawable(MyApp.createClickDrawable(R.color.BACKGROUND_COLOR));

        disableAdsButton = (TextView) findViewById(R.id.disableAdsButton);
        disableAdsButton.setOnClickListener(this);
        disableAdsButton.setBackgroundDrawable(MyApp.createClickDrawable(R.color.BACKGROUND_COLOR));

        marketButton = (TextView) findViewById(R.id.marketButton);
        marketButton.setOnClickListener(this);
        marketButton.setBackgroundDrawable(MyApp.createClickDrawable(R.color.BACKGROUND_COLOR));

        moreAppsButton = (TextView) findViewById(R.id.moreAppsButton);
        moreAppsButton.setOnClickListener(this);
        moreAppsButton.setBackgroundDrawable(MyApp.createClickDrawable(R.color.BACKGROUND_COLOR));

        appInfoButton = (TextView) findViewById(R.id.appInfoButton);
        appInfoButton.setOnClickListener(this);
        appInfoButton.setBackgroundDrawable(MyApp.createClickDrawable(R.color.BACKGROUND_COLOR));

        instsButton = (TextView) findViewById(R.id.instsButton);
        instsButton.setOnClickListener(this);
        instsButton.setBackgroundDrawable(MyApp.createClickDrawable(R.color.BACKGROUND_COLOR));

        changeLogButton = (TextView) findViewById(R.id.changeLogButton);
        changeLogButton.setOnClickListener(this);
        changeLogButton.setBackgroundDrawable(MyApp.createClickDrawable(R.color.BACKGROUND_COLOR));

        privacyButton = (TextView) findViewById(R.id.privacyButton);
        privacyButton.setOnClickListener(this);
        privacyButton.setBackgroundDrawable(MyApp.createClickDrawable(R.color.BACKGROUND_COLOR));

        aboutButton = (TextView) findViewById(R.id.aboutButton);
        aboutButton.setOnClickListener(this);
        aboutButton.setBackgroundDrawable(MyApp.createClickDrawable(R.color.BACKGROUND_COLOR));

        doneButton = (ImageView) findViewById(R.id.buttonDone);
        doneButton.setBackgroundDrawable(MyApp.createClickDrawable(R.color.BLACK));
        doneButton.setOnClickListener(this);

        refreshColorsButton = (TextView) findViewById(R.id.refreshColorsButton);
        refreshColorsButton.setBackgroundDrawable(MyApp.createClickDrawable(R.color.BACKGROUND_COLOR));
        refreshColorsButton.setOnClickListener(this);

        sendConfigButton = (TextView) findViewById(R.id.sendConfigButton);
        sendConfigButton.setBackgroundDrawable(MyApp.createClickDrawable(R.color.BACKGROUND_COLOR));
        sendConfigButton.setOnClickListener(this);

        adImageView = (ImageView) findViewById(R.id.removeAdsX);
        adImageView.setOnClickListener(this);
        adImageView.setBackgroundDrawable(MyApp.createClickDrawable(R.drawable.remove_ads_background));

        // Falls back to 24 when no size has been saved yet.
        textSize = preferences.getInt("DefaultTextSize", 24);

        refreshTime = preferences.getString("REFRESH_TIME", "0");
        refreshTimeValues = getResources().getStringArray(R.array.refreshTimeValues);
        refreshTimeIndex = 0;
        // Linear search that stops at the first entry equal to the stored value. For example, with
        // a three-entry array that lacks the value, the loop ends with refreshTimeIndex equal to
        // 3.
        while (refreshTimeIndex < refreshTimeValues.length && !refreshTimeValues[refreshTimeIndex].equals(refreshTime)) {
            refreshTimeIndex++;
        }

        // Each row shows its title on one line and a smaller subtitle below it, written as HTML
        // and parsed with Html.fromHtml.
        textSizeButton.setText(Html.fromHtml(getResources().getString(R.string.prefTextSize) + "<br/><small>" + textSize + "</small>"));
        backupDatabaseButton.setText(Html.fromHtml(getResources().getString(R.string.prefBackupText) + "<br/><small>" + getResources().getString(R.string.prefBackupTextSub) + "</small>"));
        disableAdsButton.setText(Html.fromHtml(getResources().getString(R.string.prefDisableAdsTitle) + "<br/><small>" + getResources().getString(R.string.prefDisableAdsTitleSub) + "</small>"));
        contactButton.setText(Html.fromHtml(getResources().getString(R.string.prefContactTitle) + "<br/><small>" + getResources().getString(R.string.prefContactTitleSub) + "</small>"));
        changeLogButton.setText(Html.fromHtml(getResources().getString(R.string.prefChangeLogTitle) + "<br/><small>" + getResources().getString(R.string.prefChangeLogTitleSub) + "</small>"));

        editOnClick = preferences.getBoolean("EDIT_ON_CLICK", true);
        editOptionValues = getResources().getStringArray(R.array.editOptionValues);
        // A true EDIT_ON_CLICK maps to item 0 and false to item 1, the same mapping
        // editOptionChanged uses when it writes the preference.
        if (editOnClick) {
            editOptionText = editOptionValues[0];
            editOnClickChoice = 0;
        }
        else {
            editOptionText = editOptionValues[1];
            editOnClickChoice = 1;
        }
        editOptionTitle = getResources().getString(R.string.prefEditOption);
        editOptionButton.setText(Html.fromHtml(editOptionTitle + "<br /><small>" + editOptionText + "</small>"));

        actionOnClick = preferences.getBoolean("ACTION_ON_CLICK", true);
        // widgetOptionText is chosen here, but the touch row's text is only set inside the billing
        // listener, because its title depends on the plus state.
        widgetOptionValues = getResources().getStringArray(R.array.widgetOptionValues);
        if (actionOnClick) {
            widgetOptionText = widgetOptionValues[0];
            actionOnClickChoice = 0;
        }
        else {
            widgetOptionText = widgetOptionValues[1];
            actionOnClickChoice = 1;
        }

        String aboutTitle = getResources().getString(R.string.prefAbout);
        // The version comes from a string resource, so the about row and the about page show the
        // same version text.
        String version = "<br /><small>Version " + getResources().getString(R.string.versionString) + "</small>";
        aboutButton.setText(Html.fromHtml(aboutTitle + version));

        // Runs when billing reports product info. It keeps the billing helper and the product
        // list, asks the app to turn them into the plus state, then picks the matching touch-row
        // title and action bar icon and loads the ad. widgetOptionTitle is assigned only here.
        app.listener = (productInfo, helper) -> {
            billingClient = helper;
            products = productInfo;
            isPlus = app.updateProductStates(productInfo);
            if (isPlus) {
                widgetOptionTitle = getResources().getString(R.string.prefWidgetOptionPlus);
                Drawable icon = getResources().getDrawable(R.drawable.icon_plus);
                actionBar.setIcon(icon);
            }
            else {
                widgetOptionTitle = getResources().getString(R.string.prefWidgetOption);
                Drawable icon = getResources().getDrawable(R.drawable.icon);
                actionBar.setIcon(icon);
            }
            touchWidgetButton.setText(Html.fromHtml(widgetOptionTitle + "<br /><small>" + widgetOptionText + "</small>"));
            loadAd();
        };
        // The listener is assigned before billing starts, so any result reported from this call
        // reaches this screen.
        app.initBilling();
    }

    protected Dialog buildDialog(int dialogId) {
        super.onCreateDialog(dialogId);
        // Each case builds and shows its own dialog; onClick does not use the return value.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog);
        AlertDialog alert = null;

        switch (dialogId) {

            case 1:
                // With no listing, only a title-only dialog saying nothing was found is shown.
                if (backupFiles == null) {
                    builder.setTitle("No files found to restore");
                    AlertDialog noFileDialog = builder.create();
                    builder.show();
                    return noFileDialog;
                }

                builder.setTitle(R.string.dbRestoreDialogTitle);
                // The tapped item index picks a bare file name from the listing, and that name is
                // handed to restoreBackup.
                builder.setItems(backupFiles, (dialog, item) -> {
                    selectedBackupFile = backupFiles[item];
                    if (dbHelper.restoreBackup(selectedBackupFile)) {
                        MyApp.showToast(getResources().getString(R.string.dbRestoreSuccessfulMsg));
                        // The version is read after the restore so that it reflects the schema of
                        // the restored file.
                        int version = DatabaseHelper.getInstance(SettingActivity.this).getVersion();
                        // A restored backup can carry an older schema. A version below 41 is
                        // brought forward with migrate starting at that version, and 41 or
                        // above is left as restored.
                        if (version < 41) {
                            DatabaseHelper.getInstance(SettingActivity.this).migrate(version);
                        }
                    } else {
                        MyApp.showToast(getResources().getString(R.string.dbRestoreUnSuccessfulMsg));
                    }
                });

                builder.show();
                break;

            case 3:
                // The stored preference is read again so the preselected item matches what is
                // saved, not the field.
                editOnClick = MyApp.getBooleanPref(this, "EDIT_ON_CLICK", true);
                if (editOnClick) {
                    editOnClickChoice = 0;
                }
                else {
                    editOnClickChoice = 1;
                }

                builder.setTitle(R.string.prefEditOption);
                builder.setPositiveButton(R.string.textDone, (dialog, which) -> {
                });
                // A pick takes effect at once through editOptionChanged; the Done button only
                // closes the dialog.
                builder.setSingleChoiceItems(R.array.editOptionValues, editOnClickChoice, this::editOptionChanged);

                builder.show();
                break;

            case 4:
                builder.setTitle(R.string.prefTextSize);
                builder.setMessage("Choose default text size for new widgets");
                LinearLayout ll = new LinearLayout(this);
                ll.setOrientation(LinearLayout.VERTICAL);

                final TextView sizeText = new TextView(this);
                sizeText.setText("Text Size: " + textSize);
                sizeText.setPadding(10, 10, 10, 10);
                sizeText.setTextSize(18);

                SeekBar seekBar = new SeekBar(this);
                // SeekBar's default maximum is 100, so the chosen size can range from 0 to 100.
                seekBar.setProgress(textSize);

                ll.addView(sizeText);
                ll.addView(seekBar);
                builder.setView(ll);

                // Cancel does not save the preference, but the field keeps any dragged value, so
                // reopening the dialog starts from it.
                builder.setNegativeButton(R.string.buttonCancel, (dialog, which) -> dialog.dismiss());
                // Saving writes the current field value to "DefaultTextSize" and refreshes the row
                // subtitle to match.
                builder.setPositiveButton(R.string.buttonSaveNote, (dialog, which) -> {
                    textSizeButton.setText(Html.fromHtml(getResources().getString(R.string.prefTextSize) + "<br/><small>" + textSize + "</small>"));
                    prefsEditor = preferences.edit();
                    prefsEditor.putInt("DefaultTextSize", textSize);
                    prefsEditor.apply();
                });

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Each drag step updates both the field and the label in the dialog.
                        textSize = progress;
                        sizeText.setText("Text Size: " + textSize);
                    }
                });
                builder.show();
                break;

            case 5:
                // Same flow as case 3, for the ACTION_ON_CLICK preference.
                actionOnClick = MyApp.getBooleanPref(this, "ACTION_ON_CLICK", true);
                if (actionOnClick) {
                    actionOnClickChoice = 0;
                }
                else {
                    actionOnClickChoice = 1;
                }

                // Uses the plus-dependent title that the billing listener set.
                builder.setTitle(widgetOptionTitle);
                builder.setPositiveButton(R.string.textDone, (dialog, which) -> {
                });
                // Picks go to widgetOptionChanged, which also refreshes the placed widgets.
                builder.setSingleChoiceItems(R.array.widgetOptionValues, actionOnClickChoice, this::widgetOptionChanged);

                builder.show();
                break;

        } //END_SWITCH

        return alert;
    }

    public void editOptionChanged(DialogInterface dialog, int item) {
        // Item 0 stores true and item 1 stores false; any other item leaves the preference
        // untouched.
        switch (item) {
            case 0:
                MyApp.putBooleanPref(this, "EDIT_ON_CLICK", true);
                break;
            case 1:
                MyApp.putBooleanPref(this, "EDIT_ON_CLICK", false);
                break;
        }
        // Subtitle and analytics label both use the picked entry's text.
        editOptionButton.setText(Html.fromHtml(editOptionTitle + "<br /><small>" + editOptionValues[item] + "</small>"));
        sendAnalyticsEvent("User Interface", screenName, "Edit Option Choice - " + editOptionValues[item]);
        // editOnClickChoice takes the item picked before this one, and previousEditChoice records
        // this one. For example, picking 1 and then 0 leaves editOnClickChoice at 1 and
        // previousEditChoice at 0. Case 3 re-reads the preference anyway before showing the
        // dialog.
        editOnClickChoice = previousEditChoice;
        previousEditChoice = item;
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {

        // The branch depends on resultCode, not requestCode, because the dialog activities report
        // the user's choice as their result code.
        switch (resultCode) {
            case 1: {
                // Opens the store listing for the plus key package through a market URI.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.obnelix.topofmind.pluskey"));
                try {
                    startActivity(intent);
                }
                catch (Exception e) {
                    // Catches the failure raised when no app on the device can open the market
                    // link, so the screen keeps running.
                    e.printStackTrace();
                }

                break;
            }

            case 10: {
                Intent msgService = new Intent(this, MessageService.class);
                // Result 10 starts MessageService to look for a new message.
                MyApp.startServiceCompat(this, msgService);
                break;
            }

            case 11: {
                Intent displayIntent = new Intent(SettingActivity.this, DisplayHtmlDialogActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                //Pass in the action as well as the arguments.
                displayIntent.putExtra("htmlDialogActionKey", "htmlDialogActionString");
                // The title and message are the ones MessageService keeps in "MessagePerference".
                SharedPreferences messagePrefs = getSharedPreferences("MessagePerference", MODE_PRIVATE);
                // If nothing is stored, the title falls back to the new-message string and the
                // body to "NoMessageFound".
                displayIntent.putExtra("htmlDialogTitleKey", messagePrefs.getString("TitleKey", resources.getString(R.string.msgNewMessageFound)));
                String message = messagePrefs.getString("MessageKey", "NoMessageFound");
                displayIntent.putExtra("htmlDialogStringKey", message);
                displayIntent.putExtra("htmlDialogNeuTitleKey", resources.getString(R.string.buttonExit));
                startActivity(displayIntent);

                // The unread flag is cleared with a synchronous commit after the message is shown,
                // so onResume hides the message row when this screen returns.
                SharedPreferences.Editor editor = messagePrefs.edit();
                editor.putBoolean("MessageFlag", false);
                editor.commit();

                break;
            }
        }
        // The base class still gets every result after the codes above are handled.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();

        if (viewId == R.id.messageView) {
            // Offers to check for a message now (result 10) or to read the stored one (result 11).
            startActivityForResult(new Intent(this, MyDialogActivity.class).putExtra("dialogTypeKey", "multi")
                    .putExtra("dialogTitleKey", getString(R.string.msgNewMessageFound))
                    .putExtra("choicesKey", getResources().getStringArray(R.array.messageChoices)), 0);
        }
        // These id checks are separate ifs and else-ifs, but each view has one id, so only the
        // matching branch runs.
        if (viewId == R.id.editOption) {
            sendAnalyticsEvent("User Interface", screenName, "Button - Edit Option");
            buildDialog(3);
        }
        if (viewId == R.id.touchWidgetOption) {
            sendAnalyticsEvent("User Interface", screenName, "Button - Touch Option");
            // Without plus, the touch option sends the user to the store instead of opening the
            // choice dialog.
            if (!isPlus) {
                openStore();
            }
            else {
                buildDialog(5);
            }
        }
        if (viewId == R.id.textSizeButton) {
            sendAnalyticsEvent("User Interface", screenName, "Button - Default Text Size");
            buildDialog(4);
        }
        if (viewId == R.id.backupDatabaseButton) {
            sendAnalyticsEvent("User Interface", screenName, "Button - Backup Database");
            // Backup writes to external storage, so the write permission is checked first; without
            // it a request is made and no backup happens on this tap.
            int hasPermission = androidx.core.content.ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasPermission == PackageManager.PERMISSION_GRANTED) {
                String message = getResources().getString(R.string.dbBackupQuestion);
                // Only the Yes button acts; No matches no case and simply closes the dialog.
                DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            if (dbHelper.backup()) {
                                MyApp.showToast(getResources().getString(R.string.dbBackupSuccessfulMsg) + "\n/sdcard/AttentionGrabber");
                            } else {
                                MyApp.showToast(getResources().getString(R.string.dbBackupUnSuccessfulMsg));
                            }
                            break;
                    }
                };
                AlertDialog dialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog)
                        .setMessage(message).setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();
            } else {
                requestStoragePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        } else if (viewId == R.id.restoreDatabaseButton) {
            sendAnalyticsEvent("User Interface", screenName, "Button - Backup Database");
            int hasPermission = androidx.core.content.ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasPermission == PackageManager.PERMISSION_GRANTED) {
                // Cleared first so that a listing from an earlier tap is never shown again.
                backupFiles = null;
                try {
                    // Creates the backup folder if it is missing; a SecurityException is ignored
                    // because the exists check below decides what happens next.
                    backupDir.mkdirs();
                } catch (SecurityException e) {
                }
                if (backupDir.exists()) {
                    // Accepts names containing "backup-" and also any subdirectory, so folders
                    // appear in the restore list as well.
                    FilenameFilter backupFilter = (dir, name) -> {
                        File file = new File(dir, name);
                        return (name.contains("backup-") || file.isDirectory());
                    };

                    // list returns bare names, not paths, and returns null if the folder cannot be
                    // read.
                    backupFiles = backupDir.list(backupFilter);
                }

                SettingActivity.this.buildDialog(1);

            } else {
                requestStoragePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        } else if (viewId == R.id.disableAdsButton) {
            sendAnalyticsEvent("User Interface", screenName, "Button - Disable Ads");
            openStore();
        } else if (viewId == R.id.marketButton) {
            sendAnalyticsEvent("User Interface", screenName, "Button - Play Store");
            String url = "http://play.google.com/store/apps/details?id=com.obnelix.topofmind";
            openUrl(url);
        } else if (viewId == R.id.moreAppsButton) {
            sendAnalyticsEvent("User Interface", screenName, "Button - More Apps");
            String url = "https://play.google.com/store/apps/dev?id=DEVELOPER_ID";
            openUrl(url);
        } else if (viewId == R.id.appInfoButton) {
            sendAnalyticsEvent("User Interface", screenName, "Button - Applicaiton Info");
            openAppSettings();
        } else if (viewId == R.id.contactButton) {
            sendAnalyticsEvent("User Interface", screenName, "Button - Contact");
            // EXTRA_EMAIL takes an array of addresses, hence the one-element array.
            final String[] myEmailAddress = {getResources().getString(R.string.emailAddress)};
            String aName = getResources().getString(R.string.app_name);
            // The email body names the plus edition when it is owned.
            if (isPlus) {
                aName = aName + " Plus";
            }
            // The body lists app name, app version, device maker and model, and Android release so
            // that each message carries this device context.
            String aModel = android.os.Build.MODEL;
            String aManufacturer = android.os.Build.MANUFACTURER;
            String appVersion = getResources().getString(R.string.versionString);
            String aVersion = android.os.Build.VERSION.RELEASE;
            String msgBody = "Application: " + aName + "\nVersion: " + appVersion +
                    "\nDevice: " + aManufacturer + " " + aModel + "\nAndroid Version: " + aVersion + "\n\n";

            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, myEmailAddress);
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "User email from " + getTitle());
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, msgBody);
            emailIntent.setType("text/plain");
            startActivity(emailIntent);
        } else if (viewId == R.id.websiteButton) {
            sendAnalyticsEvent("User Interface", screenName, "Button - Web Site");
            openUrl("http://" + getResources().getString(R.string.obnelixWebAddress) + "/?page_id=1344");
        } else if (viewId == R.id.instsButton) {
            sendAnalyticsEvent("User Interface", screenName, "Button - Web Site");
            Intent intent = new Intent(MyApp.appContext, DisplayHtmlDialogActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            //Pass in the action as well as the arguments.
            intent.putExtra("htmlDialogActionKey", "htmlDialogActionAsset");
            intent.putExtra("htmlDialogTitleKey", app.resources.getString(R.string.titleAddWidget));
            intent.putExtra("htmlDialogNeuTitleKey", app.resources.getString(R.string.textDone));
            // started from the application context, so it needs a new task
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("htmlDialogAssetKey", "addwidget.html");
            MyApp.appContext.startActivity(intent);
        } else if (viewId == R.id.changeLogButton) {
            sendAnalyticsEvent("User Interface", screenName, "Button - Change Log");

            // REORDER_TO_FRONT brings an already running page activity forward instead of stacking
            // a second copy.
            Intent intent = new Intent(this, DisplayHtmlDialogActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            //Pass in the action as well as the arguments.
            intent.putExtra("htmlDialogActionKey", "htmlDialogActionAsset");
            intent.putExtra("htmlDialogTitleKey", getResources().getString(R.string.textWhatsNew));
            intent.putExtra("htmlDialogAssetKey", "changelog.html");
            intent.putExtra("htmlDialogNeuTitleKey", getResources().getString(R.string.textDone));
            startActivity(intent);
        } else if (viewId == R.id.privacyButton) {
            sendAnalyticsEvent("User Interface", screenName, "Button - Privacy Policy");
            String url = "http://" + getResources().getString(R.string.obnelixWebAddress) + "/?page_id=1472";
            Intent internet = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(internet);
        } else if (viewId == R.id.aboutButton) {
            sendAnalyticsEvent("User Interface", screenName, "Button - About");
            InputStream inputStream;
            try {
                // Reads the bundled about page and replaces its $VERSION_STRING placeholder with
                // the version resource.
                inputStream = getAssets().open("about.html");
                String inputString = readStream(inputStream);

                inputString = inputString.replace("$VERSION_STRING", getResources().getString(R.string.versionString));

                // The page is packed into a WidgetOptions object, with the title in name, the HTML
                // in backgroundName and the Done label in fontName, and passed to
                // showMaxLimitDialog.
                MyApp.WidgetOptions w = new MyApp.WidgetOptions();
                w.name = getString(R.string.itemAbout);
                w.backgroundName = inputString;
                w.fontName = getString(R.string.textDone);
                w.isDefault = false;
                w.editable = false;
                showMaxLimitDialog(w);

            } catch (IOException e) {
                // A missing or unreadable asset is only logged, so the tap does nothing visible.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (viewId == R.id.refreshColorsButton) {
            sendAnalyticsEvent("User Interface", screenName, "Button - About");
            // Repopulates the color schemes in the database, then confirms with a toast.
            dbHelper.resetColorSchemes();
            MyApp.showToast("Color Schemes have been re-populated");
        }

        if (viewId == R.id.sendConfigButton) {
            // Shows dialog type 6 of AppDialogFragment with empty arguments under the tag
            // "mydialog".
            androidx.fragment.app.DialogFragment newFragment = AppDialogFragment.newInstance(
                            6, new Bundle(), SettingActivity.this);
            newFragment.show(getSupportFragmentManager(), "mydialog");
        }

        if (viewId == R.id.buttonDone) {
            // The done image closes the screen; the remove-ads image opens the store like the
            // disable-ads row.
            finish();
        } else if (viewId == R.id.removeAdsX) {
            sendAnalyticsEvent("User Interface", screenName, "Button - Remove Ads X");
            openStore();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are inflated, so the menu stays empty; returning true still lets it be
        // displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        int id = item.getItemId();

        // Respond to the action bar's Up/Home button
        if (id == android.R.id.home) {
            finish();
        }
        return false;
    }

    @Override
    protected void onResume() {
        // Set before super.onResume, so the base class already has this screen's name while it
        // runs.
        screenName = SettingActivity.class.getSimpleName();
        super.onResume();
        // The new-message row shows while MessageService's message waits to be read.
        messageView.setVisibility(getSharedPreferences("MessagePerference", MODE_PRIVATE).getBoolean("MessageFlag", false) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void widgetOptionChanged(DialogInterface dialog, int item) {
        // Item 0 stores ACTION_ON_CLICK as true and item 1 as false, the same mapping onCreate and
        // case 5 use.
        prefsEditor = preferences.edit();
        switch (item) {
            case 0:
                MyApp.putBooleanPref(this, "ACTION_ON_CLICK", true);
                break;
            case 1:
                MyApp.putBooleanPref(this, "ACTION_ON_CLICK", false);
                break;
        }
        touchWidgetButton.setText(Html.fromHtml(widgetOptionTitle + "<br /><small>" + widgetOptionValues[item] + "</small>"));
        sendAnalyticsEvent("User Interface", screenName, "Widget Option Choice - " + widgetOptionValues[item]);
        // Same bookkeeping as editOptionChanged: actionOnClickChoice takes the earlier pick and
        // previousActionChoice records this one.
        actionOnClickChoice = previousActionChoice;
        // Called after the preference is stored, so the widgets are refreshed with the new touch
        // setting already saved.
        updateWidgets();
        previousActionChoice = item;
    }
}
