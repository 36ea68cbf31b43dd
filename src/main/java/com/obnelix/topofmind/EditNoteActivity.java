/*
 * Lets the user edit a note's text and its look (alignment, bold, italic or HTML style, font and
 * text size) while a bitmap preview of the widget is redrawn over the wallpaper after each change.
 * The activity does not fill the editor in onCreate. onCreate wires the views and reads the launch
 * intent into editAction, and the billing listener later derives plusLevel and calls
 * loadNoteIntoEditor. Each control writes straight into editingNote, sets hasUnsavedChanges and
 * calls renderPreview. confirmExit and saveAndClose read that flag and editAction to decide
 * whether to ask and how to persist. tempNote carries the unsaved note across recreation through
 * onSaveInstanceState.
 */
package com.obnelix.topofmind;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Hashtable;

public class EditNoteActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Settings of the widget being edited, loaded in onCreate for the widget actions or replaced
     * by one serialized in the intent; when its useFont flag is set, its font overrides the note's
     * font in both the picker and the preview.
     */
    MyApp.WidgetConfig widgetConfig = new MyApp.WidgetConfig();

    /**
     * Note restored from saved state; loadNoteIntoEditor prefers it over a database read when its
     * id is non-empty.
     */
    MyApp.Note tempNote;

    /**
     * Row id string taken from the "THE_ID" extra, parsed for the database read and passed back to
     * the update service on save.
     */
    String noteId;

    /**
     * Set from the NOTE_EDIT_ACTION extra, or to "SHARED" for a send intent; saveAndClose switches
     * on it, and a value it does not list saves nothing but still closes.
     */
    String editAction;

    EditText editNote;

    MyApp.FontCatalog fontCatalog;

    /**
     * Colour name to hex code table; renderPreview looks up the scheme's text colour name here
     * before parsing it.
     */
    Hashtable<String, String> colorMap = new Hashtable<>();

    FontAdapter fontAdapter;

    /**
     * The note under edit; the watcher, style buttons, font picker and seek bar all write into it,
     * and renderPreview draws from it.
     */
    MyApp.Note editingNote;

    /**
     * Background and text colour names for the preview; renderPreview falls back to white and
     * black when either name is null.
     */
    MyApp.ColorScheme themeColors = new MyApp.ColorScheme();

    /**
     * Raised by any edit and cleared only by a completed save; confirmExit asks before leaving
     * only while it is true.
     */
    boolean hasUnsavedChanges = false;

    /**
     * Becomes true once colours are cycled from the menu, so saving an existing widget note sends
     * the scheme-rotated action instead of the plain update action.
     */
    boolean schemeRotated = false;


    /**
     * Keeps editingNote.content equal to the EditText text on every change and raises
     * hasUnsavedChanges only when the text really differs from what it was before the change.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        String previousText;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            // Snapshot taken before the change, so afterTextChanged can compare the old text with
            // the content mirrored in onTextChanged.
            previousText = editNote.getText().toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            editingNote.content = editNote.getText().toString();
        }

        @Override
        public void afterTextChanged(Editable s) {

            // A replacement that leaves the text identical does not count as an unsaved change,
            // but the preview is still redrawn below.
            if (!previousText.equals(editingNote.content)) {

                hasUnsavedChanges = true;
            }

            // Uses the widgetId field, so the preview is sized from that widget's reported
            // options.
            widgetPreview.setImageBitmap(renderPreview(editingNote, widgetId));
        }

    };



    ImageView wallpaperImage;

    ImageView widgetPreview;

    RecyclerView fontChoicesView;

    TextView fontNotice;

    SeekBar textSizeSeekBar;

    TextView textSizeLabel;

    String textSizeText;

    LinearLayout textStylingLayout;

    /**
     * Tier from 0 to 3, derived in the billing listener; fonts whose fontType is above it show a
     * lock and open the store when tapped.
     */
    int plusLevel;

    int widgetId;

    /**
     * Last font id accepted by the picker; it is written back into editingNote.fontIndex when a
     * locked font is tapped.
     */
    int selectedFontIndex;

    TextView noticeText;

    Toolbar toolbar;

    TextView updateButton;

    ImageView saveButton;

    TextView exitButton;

    ImageView leftAlignImage;

    ImageView centerAlignImage;

    ImageView rightAlignImage;

    ImageView boldImage;

    ImageView italicImage;

    ImageView htmlImage;

    /**
     * Fixed slots used by onClick and loadNoteIntoEditor: 0 left, 1 center and 2 right alignment,
     * 3 bold, 4 italic, 5 HTML.
     */
    StyleToggle[] styleToggles;

    Spinner alignSpinner;

    Spinner styleSpinner;



    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Stops the window from being resized when the keyboard opens, so the preview and controls
        // keep their places.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        tempNote = new MyApp.Note();

        editingNote = new MyApp.Note();

        // A new note starts at the stored default size, or 24 when none is stored; an existing
        // note replaces this in loadNoteIntoEditor.
        editingNote.textSize = preferences.getInt("DefaultTextSize", 24);

        fontCatalog = MyApp.FontCatalog.getInstance();


        setContentView(R.layout.editnotelayout);


        // On Lollipop and later, the translucent status bar is swapped for one the window paints
        // itself in the given colour.
        if (isLollipopOrLater) {

            Window window = getWindow();

            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(getResources().getColor(R.color.STATUS_BAR_CHEAT));
        }

        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();

        TextView title = toolbar.findViewById(R.id.title);

        String toolbarTitle = getString(R.string.editNoteText);

        title.setText(toolbarTitle);

        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setDisplayShowHomeEnabled(false);

        actionBar.setDisplayShowTitleEnabled(false);

        editNote = findViewById(R.id.editNote);

        noticeText = findViewById(R.id.noticeText);

        wallpaperImage = findViewById(R.id.wallPaperView);

        wallpaperImage.setOnClickListener(this);

        widgetPreview = findViewById(R.id.widgetPreview);

        widgetPreview.setOnClickListener(this);

        textStylingLayout = findViewById(R.id.textStylingLayout);

        fontChoicesView = findViewById(R.id.fontChoicesRV);

        fontNotice = findViewById(R.id.fontNotice);
        // Hidden until updateFontPicker decides between the notice and the picker.
        fontNotice.setVisibility(View.GONE);

        textSizeSeekBar = findViewById(R.id.seekTextSize);

        textSizeLabel = findViewById(R.id.textTextSize);

        alignSpinner = findViewById(R.id.spinnerTextAlign);

        styleSpinner = findViewById(R.id.spinnerTextStyle);

        textSizeText = getString(R.string.textSizeText);

        updateButton = findViewById(R.id.buttonUpdate);
        updateButton.setVisibility(View.GONE);

        saveButton = findViewById(R.id.buttonSave);
        saveButton.setOnClickListener(this);
        saveButton.setBackgroundDrawable(MyApp.createClickDrawable(R.color.WHITE));

        exitButton = findViewById(R.id.buttonExit);
        exitButton.setOnClickListener(this);
        exitButton.setBackgroundDrawable(MyApp.createClickDrawable(R.color.WHITE));


        leftAlignImage = findViewById(R.id.leftImage);

        centerAlignImage = findViewById(R.id.centerImage);

        rightAlignImage = findViewById(R.id.rightImage);

        boldImage = findViewById(R.id.boldImage);

        italicImage = findViewById(R.id.italicImage);

        htmlImage = findViewById(R.id.htmlImage);

        leftAlignImage.setOnClickListener(this);

        centerAlignImage.setOnClickListener(this);

        rightAlignImage.setOnClickListener(this);

        boldImage.setOnClickListener(this);

        italicImage.setOnClickListener(this);

        htmlImage.setOnClickListener(this);

        // The slot order fixed below is the one the click handlers and loadNoteIntoEditor index
        // into.
        styleToggles = new StyleToggle[6];

        for (int i = 0; i < styleToggles.length; i++) {

            styleToggles[i] = new StyleToggle();
        }

        styleToggles[0].toggleView = leftAlignImage;

        styleToggles[1].toggleView = centerAlignImage;

        styleToggles[2].toggleView = rightAlignImage;

        styleToggles[3].toggleView = boldImage;

        styleToggles[4].toggleView = italicImage;

        styleToggles[5].toggleView = htmlImage;


        Intent noteIntent = getIntent();

        String intentAction = noteIntent.getAction();

        String intentType = noteIntent.getType();

        // Launches from inside the app or from a widget carry NOTE_EDIT_ACTION; any other launch
        // is checked as a share intent.
        if (noteIntent.hasExtra("NOTE_EDIT_ACTION")) {

            Bundle extras = noteIntent.getExtras();

            editAction = extras.getString("NOTE_EDIT_ACTION");

            lastIndex = noteIntent.getExtras().getInt("NumberOfNotesInWidget");

            // Both widget actions load the widget's stored config and its colour scheme, so the
            // preview shows the widget's real background and text colours.
            if (editAction.equals("WIDGET_CREATE") || editAction.equals("WIDGET_EXISTING")) {

                widgetId = noteIntent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);

                widgetConfig.widgetId = widgetId;

                widgetConfig.load();

                themeColors = database.getColorScheme(widgetConfig.currentBackgroundId);

                // A note for a new widget opens with the keyboard forced up and focus in the text
                // box.
                if (editAction.equals("WIDGET_CREATE")) {

                    InputMethodManager imeManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                    imeManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_FORCED);

                    editNote.requestFocus();
                }
            }

            if ("MAIN_CREATE".equals(editAction) || "MAIN_CREATE".equals(editAction)) {

                InputMethodManager imeManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                imeManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_FORCED);

                editNote.requestFocus();
            }

            // The serialized config replaces the one loaded above, but themeColors was already
            // read from the earlier config and is not read again here.
            if (noteIntent.hasExtra("WidgetConfigIntentKey")) {

                widgetConfig = (MyApp.WidgetConfig) noteIntent.getSerializableExtra("WidgetConfigIntentKey");
            }

        } else if (intentAction.equals(Intent.ACTION_SEND) && intentType != null) {

            // Only plain-text shares fill the note; the shared text also goes into the EditText
            // before the watcher is attached, so it does not count as an edit.
            editAction = "SHARED";

            if (intentType.equals("text/plain")) {

                editingNote.content = noteIntent.getStringExtra(Intent.EXTRA_TEXT);

                editNote.setText(editingNote.content);
            }
        }


        // Picked up by loadNoteIntoEditor, which edits this restored note instead of rereading the
        // database.
        if (savedInstanceState != null) {

            tempNote = (MyApp.Note) savedInstanceState.getSerializable("tempNoteRow");
        }


        colorMap = MyApp.getColorNameMap(); // for easy retrieval of color hex codes while editing

        // Callback through which the editor gets filled: it stores the products and client, sets
        // the Plus or normal icon, derives plusLevel, and only then calls loadNoteIntoEditor.
        app.listener = (productMap, client) -> {

            products = productMap;

            billingClient = client;

            isPlus = app.updateProductStates(products);

            String actionTitle;

            Drawable actionIcon;

            if (isPlus) {

                actionTitle = getResources().getString(R.string.app_name_plus);

                actionIcon = getResources().getDrawable(R.drawable.icon_plus);

                actionBar.setIcon(actionIcon);

            } else {

                actionTitle = getResources().getString(R.string.app_name);

                actionIcon = getResources().getDrawable(R.drawable.icon);

                actionBar.setIcon(actionIcon);
            }


            // Tiers are tested from lowest to highest, and a tier counts as owned when any product
            // listed for it is unlocked. For example, with plusbasic and plusbundledis unlocked
            // and all three ultimate products locked, the chain stops at the third test and
            // plusLevel is 2.
            if (products.get("plusbasic").locked) {

                plusLevel = 0;

            } else if (products.get("plusbundle").locked && products.get("plusbundledis").locked) {

                plusLevel = 1;

            } else if (products.get("plusultimate").locked &&
                    products.get("plusultimatedis1").locked &&
                    products.get("plusultimatedis2").locked) {

                plusLevel = 2;

            } else {

                plusLevel = 3;
            }

            MyApp.appendDebugLog(EditNoteActivity.this, "EditNoteActivity:: havePlus is " + isPlus);

            MyApp.appendDebugLog(EditNoteActivity.this, "EditNoteActivity:: plusLevel is " + plusLevel);

            loadNoteIntoEditor();
        };


        MyApp.appendDebugLog(EditNoteActivity.this, "EditNoteActivity:: Calling setUpIAB");

        app.initBilling();

        this.setTitle(getString(R.string.editNoteText));
    }



    @Override
    protected void onPause() {

        super.onPause();

        // Hides the keyboard whenever the activity leaves the foreground, so it does not stay up
        // over the next screen.
        if (editNote != null) {

            Object imeService = getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imeService != null) {

                InputMethodManager manager = (InputMethodManager) imeService;

                manager.hideSoftInputFromWindow(editNote.getWindowToken(), 0);
            }
        }

    }


    @Override
    protected void onResume() {

        // Set before super.onResume and also used as the screen label in every analytics event
        // this class sends.
        screenName = EditNoteActivity.class.getSimpleName();

        super.onResume();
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
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Stores the live note, including unsaved text and style, so a recreated activity can
        // restore it without going to the database.
        tempNote = editingNote;

        savedInstanceState.putSerializable("tempNoteRow", tempNote);

        super.onSaveInstanceState(savedInstanceState);
    }



    @Override
    public void onClick(View v) {

        // Routes the save, exit, preview, wallpaper and style buttons; each style button marks the
        // note changed, even when its tap changes nothing.
        switch (v.getId()) {

            case R.id.buttonSave:

                sendAnalyticsEvent("User Interface", screenName, "Button - Apply");

                saveAndClose();

                break;

            case R.id.buttonExit:

                confirmExit();

                break;

            case R.id.widgetPreview:

                toggleStylingPanel();

                break;

            case R.id.wallPaperView:

                toggleStylingPanel();

                break;

            // Bold is combined with the italic button's state; for example, turning bold on while
            // italic is active gives "Bold Italic". HTML is switched off because it cannot be
            // combined with bold or italic.
            case R.id.boldImage:

                hasUnsavedChanges = true;

                if (styleToggles[3].flip()) {

                    if (styleToggles[4].active) {

                        editingNote.style = "Bold Italic";

                    } else {

                        editingNote.style = "Bold";
                    }

                } else {

                    if (styleToggles[4].active) {

                        editingNote.style = "Italic";

                    } else {

                        editingNote.style = "Normal";
                    }
                }

                widgetPreview.setImageBitmap(renderPreview(editingNote, widgetId));

                styleToggles[5].setActive(false);

                break;

            // Mirror of the bold case, with the bold button's state supplying the other half of
            // the style name.
            case R.id.italicImage:

                hasUnsavedChanges = true;

                if (styleToggles[4].flip()) {

                    if (styleToggles[3].active) {

                        editingNote.style = "Bold Italic";

                    } else {

                        editingNote.style = "Italic";
                    }

                } else {

                    if (styleToggles[3].active) {

                        editingNote.style = "Bold";

                    } else {

                        editingNote.style = "Normal";
                    }
                }

                widgetPreview.setImageBitmap(renderPreview(editingNote, widgetId));

                styleToggles[5].setActive(false);

                break;

            // Alignment buttons act as a radio group: turning one on clears the other two. A tap
            // that turns the active one off leaves alignment unchanged and does not redraw.
            case R.id.leftImage:

                hasUnsavedChanges = true;

                if (styleToggles[0].flip()) {

                    styleToggles[1].setActive(false);

                    styleToggles[2].setActive(false);

                    editingNote.alignment = "Left";

                    widgetPreview.setImageBitmap(renderPreview(editingNote, widgetId));
                }

                break;

            case R.id.centerImage:

                hasUnsavedChanges = true;

                if (styleToggles[1].flip()) {

                    styleToggles[0].setActive(false);

                    styleToggles[2].setActive(false);

                    editingNote.alignment = "Center";

                    widgetPreview.setImageBitmap(renderPreview(editingNote, widgetId));
                }

                break;

            case R.id.rightImage:

                hasUnsavedChanges = true;

                if (styleToggles[2].flip()) {

                    styleToggles[0].setActive(false);

                    styleToggles[1].setActive(false);

                    editingNote.alignment = "Right";

                    widgetPreview.setImageBitmap(renderPreview(editingNote, widgetId));
                }

                break;

            // Turning HTML on clears bold and italic; turning it off resets the style to "Normal"
            // rather than restoring the earlier style.
            case R.id.htmlImage:

                hasUnsavedChanges = true;

                if (styleToggles[5].flip()) {

                    styleToggles[3].setActive(false); // HTML and Bold/Italic are mutually exclusive

                    styleToggles[4].setActive(false);

                    editingNote.style = "HTML";

                } else {

                    editingNote.style = "Normal";
                }

                widgetPreview.setImageBitmap(renderPreview(editingNote, widgetId));

                break;

            case R.id.removeAdsX:

                sendAnalyticsEvent("User Interface", screenName, "Button - Remove Ads X");

                openStore();

                break;

            default:

                break;
        }
    }


    /**
     * Without unsaved changes it closes at once. Otherwise a dialog offers Save or Exit, and
     * dismissing the dialog some other way leaves the editor open.
     */
    private void confirmExit() {

        if (hasUnsavedChanges) {

            AlertDialog.Builder saveAlertBuilder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog);

            DialogInterface.OnClickListener listener = (dialog, buttonId) -> {

                // The negative button is Exit, which discards the edit; the positive button is
                // Save.
                if (buttonId != DialogInterface.BUTTON_NEGATIVE) {

                    if (buttonId == DialogInterface.BUTTON_POSITIVE) {

                        saveAndClose();

                        // saveAndClose refuses empty text and does not finish, so the toast is
                        // shown only when the save really closed the activity.
                        if (isFinishing()) MyApp.showToast("Changes Saved.");
                    }

                } else {

                    finish();
                }
            };

            saveAlertBuilder.setMessage("Exit without saving changes?").
                    setPositiveButton("Save", listener).
                    setNegativeButton("Exit", listener).
                    show();

        } else {

            finish();
        }
    }


    @Override
    public void onBackPressed() {

        confirmExit();
    }


    /**
     * Reads the final text from the EditText, rejects empty text with a message and keeps the
     * editor open, and otherwise persists by edit action before finishing.
     */
    private void saveAndClose() {

        Intent updateIntent = new Intent(EditNoteActivity.this, UpdateWidgetService.class);

        editingNote.content = editNote.getText().toString();

        editingNote.getPlainText();

        // A null content skips the empty check and goes on to save.
        if ((editingNote.content != null) && (editingNote.content.length() == 0)) {

            MyApp.showToast(getResources().getString(R.string.msgFieldEmpty));

        } else {

            int actionId;

            // Maps the action string to a case number; an unlisted action becomes -1, which
            // matches no case below.
            switch (editAction) {

                case "WIDGET_EXISTING": actionId = 0;
                    break;

                case "MAIN_CREATE": actionId = 1;
                    break;

                case "WIDGET_CREATE": actionId = 2;
                    break;

                case "MAIN_EXISTING": actionId = 3;
                    break;

                case "SHARED": actionId = 4;
                    break;

                default: actionId = -1;
                    break;
            }

            switch (actionId) {

                // Editing a note already on a widget updates its row and, for a positive widget
                // id, asks the update service to redraw that widget with the note id.
                case 0:

                    editingNote.updateInDatabase();

                    if (widgetId > 0) {

                        if (schemeRotated) {

                            updateIntent.setAction("ActionEditNoteSchemeRotated");

                        } else {

                            updateIntent.setAction("BUTTON_UPDATE_NOTE");
                        }

                        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

                        updateIntent.putExtra("THE_NOTE", noteId);

                        // From API 26 a service started while the app may be in the background has
                        // to be started as a foreground service.
                        if (android.os.Build.VERSION.SDK_INT >= 26) {

                            startForegroundService(updateIntent);

                        } else {

                            startService(updateIntent);
                        }
                    }

                    break;

                case 1:

                    editingNote.saveAndGetId();

                    break;

                // A new widget note is inserted, and its new id is handed back to the caller as
                // the activity result.
                case 2:

                    int newWidgetNoteId = editingNote.saveAndGetId();

                    Intent resultIntent = new Intent();

                    resultIntent.putExtra("THE_NOTE", newWidgetNoteId);

                    setResult(RESULT_OK, resultIntent);

                    break;

                // A note edited from the main screen is updated, then updateWidgets is called so
                // any widget showing it can refresh.
                case 3:

                    editingNote.updateInDatabase();

                    updateWidgets();

                    break;

                case 4:

                    editingNote.saveAndGetId();

                    break;
            }

            // Cleared before finish, so nothing later treats the saved note as still changed.
            hasUnsavedChanges = false;

            finish();
        }
    }


    /**
     * Lists every font in the catalog's static fontsById list, bolds and highlights the current
     * one, and shows a lock on fonts above plusLevel. A tap on an allowed font selects it and
     * redraws; a tap on a locked font opens the store.
     */
    private class FontAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        MyApp.FontCatalog fonts;


        FontAdapter(MyApp.FontCatalog catalog) {

            fonts = catalog;
        }


        class FontViewHolder extends RecyclerView.ViewHolder {

            RelativeLayout itemBox;

            TextView fontNameView;

            ImageView lockImage;

            FontViewHolder(View view) {

                super(view);

                itemBox = view.findViewById(R.id.fontChoiceBox);

                fontNameView = view.findViewById(R.id.fontChoiceView);

                lockImage = view.findViewById(R.id.fontTypeView);
            }

        }



        @Override
        public int getItemCount() {

            // Size comes from the static catalog list, not from the fonts field passed to the
            // constructor.
            return MyApp.FontCatalog.fontsById.size();
        }


        /**
         * The stable id is the font's fontId, and the click handler stores that value as the
         * note's font index.
         */
        @Override
        public long getItemId(int itemIndex) {

            return MyApp.FontCatalog.fontsById.get(itemIndex).fontId;
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Inflated without a parent, so the item view gets default layout params rather than
            // those of the RecyclerView.
            View itemView = ((LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE)).
                    inflate(R.layout.font_choice_item_textview, null);

            return new FontViewHolder(itemView);
        }


        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int displayIndex) {

            // Reads the holder's current adapter position instead of the index passed in, and all
            // lookups below use it.
            int itemIndex = holder.getAdapterPosition();

            final int itemId = (int) getItemId(itemIndex);

            String fontName = MyApp.FontCatalog.fontsById.get(itemIndex).fontName;

            int fontCode = MyApp.FontCatalog.fontsById.get(itemIndex).fontId;

            final Typeface faceStyled = fontCatalog.getTypeface(fontCode);

            final int fontType = MyApp.FontCatalog.fontsById.get(itemIndex).fontType;

            final int fontIndexGlobal = itemIndex;

            FontViewHolder fontHolder = (FontViewHolder) holder;

            fontHolder.fontNameView.setText(fontName);

            int fontIndex;

            // A widget-wide font takes precedence over the note's own, as in renderPreview and
            // updateFontPicker.
            if (widgetConfig.useFont) {

                fontIndex = widgetConfig.fontIndex;

            } else {

                fontIndex = editingNote.fontIndex;
            }

            // The highlight compares the list position with the stored font index, while the tap
            // handler stores the fontId.
            if (fontIndexGlobal == fontIndex) {

                fontHolder.fontNameView.setTypeface(faceStyled, Typeface.BOLD);

                fontHolder.itemBox.setBackgroundResource(R.drawable.roundedd_corners_yellow);

            } else {

                fontHolder.fontNameView.setTypeface(faceStyled, Typeface.NORMAL);

                fontHolder.itemBox.setBackgroundResource(R.drawable.widget_shape_transparent);
            }

            if (fontType > plusLevel) {

                fontHolder.lockImage.setImageResource(R.drawable.ic_lock_lock);

                fontHolder.lockImage.setVisibility(View.VISIBLE);

            } else {

                fontHolder.lockImage.setVisibility(View.GONE);
            }

            // Marks the note changed even when a locked font is tapped and only the store opens.
            fontHolder.itemBox.setOnClickListener(view -> {

                hasUnsavedChanges = true;

                if (fontType <= plusLevel) {

                    editingNote.fontIndex = itemId;

                    selectedFontIndex = itemId;

                    widgetPreview.setImageBitmap(renderPreview(editingNote, widgetId));

                    // Rebinds every item so the highlight moves from the old font to the new one.
                    fontAdapter.notifyDataSetChanged();

                } else {

                    openStore();

                    // Puts back the last accepted font id, so a locked tap leaves the note's font
                    // as it was.
                    editingNote.fontIndex = selectedFontIndex;
                }
            });
        }
    }



    /**
     * When the widget config fixes the font, the picker is replaced by a notice; otherwise the
     * picker scrolls to the note's font. Either way selectedFontIndex starts from the font in
     * effect.
     */
    private void updateFontPicker() {

        int fontIndex;

        // A widget config with useFont set hides the font picker and shows the notice in its place.
        if (widgetConfig.useFont) {

            fontIndex = widgetConfig.fontIndex;

            fontNotice.setVisibility(View.VISIBLE);

            fontChoicesView.setVisibility(View.GONE);

        } else {

            fontIndex = editingNote.fontIndex;

            fontNotice.setVisibility(View.GONE);

            fontChoicesView.setVisibility(View.VISIBLE);

            // Scrolls by treating the stored font index as a list position.
            fontChoicesView.scrollToPosition(fontIndex);
        }

        selectedFontIndex = fontIndex;

    }



    /**
     * Must run before updateFontPicker, which scrolls this RecyclerView; the list scrolls
     * horizontally.
     */
    private void setUpFontAdapter() {

        fontAdapter = new FontAdapter(fontCatalog);

        fontChoicesView.setAdapter(fontAdapter);

        fontChoicesView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
    }


    /**
     * The seek bar's progress is the text size itself. With textSizeText "Text size" and a size of
     * 24, the label reads "Text size (24pt)".
     */
    private void setUpTextSizeControls() {

        // Set before the listener is attached, so loading the size does not trigger a redraw or
        // mark the note changed.
        textSizeSeekBar.setProgress(editingNote.textSize);

        String textSizeWithValue = textSizeText + " (" + String.valueOf(editingNote.textSize) + "pt)";

        textSizeLabel.setText(textSizeWithValue);

        textSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // The raw progress becomes the note's size, so the preview text is progress times
                // the screen density in pixels.
                editingNote.textSize = progress;

                String newTextSizeWithValue = textSizeText + " (" + String.valueOf(editingNote.textSize) + "pt)";

                textSizeLabel.setText(newTextSizeWithValue);

                widgetPreview.setImageBitmap(renderPreview(editingNote, widgetId));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

                // Only a drag that the user starts marks the note changed; progress changes alone
                // do not raise the flag.
                hasUnsavedChanges = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }


    /**
     * The preview and the wallpaper both toggle the styling panel; hiding it also closes the
     * keyboard.
     */
    private void toggleStylingPanel() {

        if (textStylingLayout.getVisibility() == View.VISIBLE) {

            MyApp.fadeOutView(textStylingLayout, 1);

            app.hideKeyboard(editNote);

        } else {

            MyApp.fadeInView(textStylingLayout, 1);
        }
    }


    /**
     * Builds a bitmap the size of the widget and paints the background shape for the scheme's
     * background name. It then lays out the note text with its font, size, style and alignment and
     * centres it on the canvas. Widget sizes come from the AppWidgetManager options in dp and are
     * scaled by density to pixels. When no size is known, the preview falls back to a square as
     * wide as the screen and shows noticeText.
     */
    @SuppressLint("RtlHardcoded")
    public Bitmap renderPreview(MyApp.Note note, int thisWidgetId) {

        String backColor = themeColors.backgroundName;

        String textColor = themeColors.textColor;

        if (backColor == null) {

            backColor = getResources().getString(R.string.white);
        }

        if (textColor == null) {

            textColor = getResources().getString(R.string.black);
        }

        float density = getResources().getDisplayMetrics().density;

        // Total horizontal padding of 35 dp; at density 2 that is 70 px taken from the text width.
        int textPadding = (int) (35 * density);

        ArrayList widgetSizes = new ArrayList(2);

        int width;

        int height;

        AppWidgetManager widgetManager = AppWidgetManager.getInstance(EditNoteActivity.this);

        Bundle options = widgetManager.getAppWidgetOptions(thisWidgetId);

        // Widget options report a width and height range. For example, portrait with min width 110
        // dp and max height 200 dp at density 2 gives a 220 by 400 px bitmap.
        if (options.containsKey(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)) {

            width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);

            height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

            int minWidgetWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);

            int minWidgetHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            int orientation = getResources().getConfiguration().orientation;

            // landscape uses the max width with the min height, portrait the min width with the max height
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

                height = minWidgetHeight;

            } else {

                width = minWidgetWidth;
            }

        } else {

            // No size is reported for this id, so the zero sizes below trigger the screen-width
            // fallback.
            width = 0;

            height = 0;
        }

        widgetSizes.add(0, width);

        widgetSizes.add(1, height);

        // Sizes are kept in dp until here; the casts unbox the list entries before multiplying by
        // density.
        int conservativeMW = (int) (((Integer)widgetSizes.get(0)) * density);

        int conservativeMH = (int) (((Integer)widgetSizes.get(1)) * density);

        int widgetWidth = conservativeMW;

        int widgetHeight = conservativeMH;

        noticeText.setVisibility(View.GONE);

        // Either dimension being zero switches to a square preview with the notice shown, telling
        // the user it is not the widget's real size.
        if (conservativeMW == 0 || conservativeMH == 0) {

            WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);

            if (wm != null) {

                Display dp = wm.getDefaultDisplay();

                int screenWidth = dp.getWidth();

                widgetWidth = screenWidth;

                widgetHeight = screenWidth;

                noticeText.setVisibility(View.VISIBLE);
            }
        }


        Bitmap bitmap = Bitmap.createBitmap(widgetWidth, widgetHeight, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        Rect cRect = canvas.getClipBounds();

        Drawable wallPaperDrawable;

        MyApp.WidgetShape widgetShape = new MyApp.WidgetShape();

        MyApp.applyWidgetShape(backColor, widgetShape);


        // draw the shape


        if (widgetShape.isColorBackground) {

            wallPaperDrawable = getResources().getDrawable(R.drawable.widget_shape_white);
            wallPaperDrawable.setBounds(cRect);
            wallPaperDrawable.draw(canvas);

            Drawable shapeDrawable = getResources().getDrawable(widgetShape.shapeResId);

            Bitmap shape = MyApp.drawableToBitmap(shapeDrawable);

            // Animated shapes are scaled to the exact preview size first; others keep their size
            // and have their density set to the configured widget bitmap density.
            if (widgetShape.isAnimated) {

                Bitmap bitmap2 = MyApp.scaleBitmap(shape, widgetWidth, widgetHeight);

                wallPaperDrawable = new MyApp.RoundedDrawable(bitmap2, getResources().getDimension(R.dimen.bigCornerRadius), false);

            } else {

                int bitmapDensity = getResources().getInteger(R.integer.widgetBitmapDensity);

                shape.setDensity(bitmapDensity);

                wallPaperDrawable = new MyApp.RoundedDrawable(shape, getResources().getDimension(R.dimen.bigCornerRadius), true);
            }

            wallPaperDrawable.setBounds(cRect);

            wallPaperDrawable.draw(canvas);

        } else {

            // Non-colour backgrounds are drawn straight from the shape resource, stretched to the
            // canvas bounds.
            wallPaperDrawable = getResources().getDrawable(widgetShape.shapeResId);
            wallPaperDrawable.setBounds(cRect);
            wallPaperDrawable.draw(canvas);
        }


        // draw the text


        int fontIndex;

        // Same precedence as the font picker: a widget-wide font replaces the note's font.
        if (widgetConfig.useFont) {

            fontIndex = widgetConfig.fontIndex;

        } else {

            fontIndex = note.fontIndex;
        }

        Typeface customFont = fontCatalog.getTypeface(fontIndex);

        TextPaint tp = new TextPaint();
        tp.setStyle(Paint.Style.FILL_AND_STROKE);
        tp.setAntiAlias(true);
        // The text colour name has to be a key in colorMap, since its hex value is what gets
        // parsed.
        tp.setColor(Color.parseColor(colorMap.get(textColor)));
        // Sizes are in points scaled by density; 24 at density 2 draws 48 px text.
        tp.setTextSize(note.textSize * density);
        // The note's style index picks the bold or italic variant of the chosen font.
        tp.setTypeface(Typeface.create(customFont, note.getStyleIndex()));
        tp.setShadowLayer(1f, 1f, 1f, getResources().getColor(R.color.BLACK));

        int txWidth = canvas.getWidth() - (textPadding);

        Layout.Alignment align = Layout.Alignment.ALIGN_CENTER;

        // Any alignment other than "Left" or "Right", including "Center", stays centred.
        if (note.alignment.equals("Left")) {

            align = Layout.Alignment.ALIGN_NORMAL;

        } else if(note.alignment.equals("Right")) {

            align = Layout.Alignment.ALIGN_OPPOSITE;
        }

        SpannableString styledText = new SpannableString(note.content);

        if (note.style.equals("HTML")) {

            // Newlines become <br /> because Html.fromHtml treats raw line breaks as plain
            // whitespace and would merge the lines.
            String modTextDisplay = note.content.replaceAll("\\r?\\n", "<br />");

            styledText = new SpannableString(Html.fromHtml(modTextDisplay));
        }


        // The layout wraps at the padded width with normal line spacing and font padding included.
        StaticLayout layout = new StaticLayout(styledText, tp, txWidth, align, 1f, 0.0f, true);


        String text = note.content;
        Rect textBounds = new Rect();
        tp.getTextBounds(text, 0, text.length(), textBounds);
        float textHeight = textBounds.height();

        float offset = Math.abs(cRect.exactCenterY() - (textHeight * layout.getLineCount() / layout.getLineCount()));


        // center the text layout on the canvas
        canvas.save();
        // Centres the block both ways. Layout width equals txWidth, so at canvas width 220 and
        // txWidth 150 the x offset is 110 - 75 = 35.
        canvas.translate(canvas.getWidth()/2 - layout.getWidth()/2, canvas.getHeight()/2 - layout.getHeight()/2);

        layout.draw(canvas);
        canvas.restore();

        return bitmap;
    }


    /**
     * Runs from the billing callback. Without "THE_ID" it sets up a blank editor. Otherwise it
     * loads the note from saved state or the database, fills in missing alignment and style, syncs
     * the six toggles, and sets up text, preview, font picker and size controls.
     */
    public void loadNoteIntoEditor() {

        boolean readFromDatabase = true;

        Intent noteIntent = getIntent();

        // Blank note: the controls are attached and the preview uses a fresh Note with widget id
        // 0, so its size comes from whatever options that id reports.
        if (!noteIntent.hasExtra("THE_ID")) { // creating a new note, not editing an existing one

            editNote.addTextChangedListener(textWatcher);

            setUpFontAdapter();

            setUpTextSizeControls();

            updateFontPicker();

            wallpaperImage.setImageDrawable(MyApp.getWallpaper(this));

            widgetPreview.setImageBitmap(renderPreview(new MyApp.Note(), 0));

            return;
        }

        noteId = noteIntent.getStringExtra("THE_ID");

        // A restored note with a non-empty id means the activity was recreated mid-edit, so its
        // unsaved state wins over the stored row.
        if (tempNote.id != null && tempNote.id.length() > 0) {

            readFromDatabase = false;
        }

        if (!readFromDatabase) {

            editingNote = tempNote;

        } else {

            int noteRowId = 0;

            try {

                noteRowId = Integer.parseInt(noteId);

            } catch (NumberFormatException e) {
                // an unparsable id falls back to 0
            }

            // A non-numeric id reads row 0.
            editingNote = database.getNote(noteRowId);
        }

        if (editingNote.alignment == null) {

            editingNote.alignment = "Center"; // default alignment
        }

        if (editingNote.style == null) {

            editingNote.style = "Normal"; // default style
        }

        // Each toggle is set from the note's strings, so the buttons match what was saved; "Bold
        // Italic" lights both bold and italic.
        styleToggles[0].setActive(editingNote.alignment.equals("Left"));

        styleToggles[1].setActive(editingNote.alignment.equals("Center"));

        styleToggles[2].setActive(editingNote.alignment.equals("Right"));

        styleToggles[3].setActive(editingNote.style.equals("Bold") || editingNote.style.equals("Bold Italic"));

        styleToggles[4].setActive(editingNote.style.equals("Italic") || editingNote.style.equals("Bold Italic"));

        styleToggles[5].setActive(editingNote.style.equals("HTML"));

        // The text is set before the watcher is attached, so loading it is not counted as an edit.
        editNote.setText(editingNote.content);

        editNote.addTextChangedListener(textWatcher);

        wallpaperImage.setImageDrawable(MyApp.getWallpaper(this));

        widgetPreview.setImageBitmap(renderPreview(editingNote, widgetId));

        // Posted so the line count is read after layout; fixing it as the minimum keeps the box
        // from shrinking below the loaded text.
        editNote.post(() -> {

            int lines = editNote.getLineCount();

            editNote.setMinLines(lines);
        });

        setUpFontAdapter();

        setUpTextSizeControls();

        updateFontPicker();
    }



    // overriding global menu methods

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Reuses the global menu but forces Save to be visible and removes the items that do not
        // apply while editing.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.global_menu, menu);

        MenuItem saveItem = menu.findItem(R.id.itemSave);

        saveItem.setVisible(true);

        menu.removeItem(R.id.itemGoHome);

        menu.removeItem(R.id.itemColors);

        menu.removeItem(R.id.itemTop);

        menu.removeItem(R.id.itemShow);

        menu.removeItem(R.id.refreshFonts);

        menu.removeItem(R.id.itemMoreApps);

        menu.removeItem(R.id.sendSettings);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        int id = item.getItemId();

        switch (id) {

            case android.R.id.home:

                // The toolbar's up arrow goes through the same unsaved-changes check as the back
                // button.
                confirmExit();

                return false;

            case R.id.itemCycleColors:

                // Advances the widget's background, reloads its colour scheme, redraws and saves
                // the config at once, so the new colours are stored even if the note is never
                // saved.
                schemeRotated= true;

                widgetConfig.cycleBackgroundId();

                themeColors = database.getColorScheme(widgetConfig.currentBackgroundId);

                widgetPreview.setImageBitmap(renderPreview(editingNote, widgetConfig.widgetId));

                widgetConfig.saveToDatabase();

                return false;

            case R.id.itemSave:

                sendAnalyticsEvent("User Interface", screenName, "Button - Apply");

                saveAndClose();

                break;

            case R.id.itemRemoveAds:

                sendAnalyticsEvent("User Interface", screenName, "Menu - Remove Ads");

                openStore();

                break;

            case R.id.itemStore:

                sendAnalyticsEvent("User Interface", screenName, "Menu - Store");

                openStore();

                break;

            case R.id.itemRate:

                sendAnalyticsEvent("User Interface", screenName, "Menu - Rate");

                String marketUri = "http://play.google.com/store/apps/details?id=com.obnelix.topofmind";

                openUrl(marketUri);

                return false;

            case R.id.itemPreferences:

                sendAnalyticsEvent("User Interface", screenName, "Menu - Settings");

                Intent prefIntent = new Intent(this, SettingActivity.class);

                startActivity(prefIntent);

                break;

            case R.id.showDebug:

                Intent showDebugIntent = new Intent(this, ViewDebugLogActivity.class);

                startActivity(showDebugIntent);

                break;

            case R.id.itemHelp:

                sendAnalyticsEvent("User Interface", screenName, "Menu - Help");

                Intent actionIntent = new Intent(this, InstructionsActivity.class);

                // Tells the help screen which activity it was opened from.
                actionIntent.putExtra("STRING_KEY", "EditNoteActivity");

                startActivity(actionIntent);

                break;


            default:

                return false;
        }

        return true;
    }


    /**
     * Pairs a style button with its on/off state. flip inverts the state and returns the new one,
     * which the click handlers use to decide what to set. setActive paints the button light gray
     * when on and white when off.
     */
    class StyleToggle {

        ImageView toggleView;

        boolean active;

        boolean flip() {

            boolean newState = !active;

            setActive(newState);

            return newState;
        }

        boolean setActive(boolean newState) {

            if (newState) {

                toggleView.setBackground(MyApp.createClickDrawable(R.color.LIGHT_GRAY));

            } else {

                toggleView.setBackground(MyApp.createClickDrawable(R.color.WHITE));
            }

            active = newState;

            return newState;
        }

    }



}
