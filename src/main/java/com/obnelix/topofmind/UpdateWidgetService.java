/*
 * Redraws home-screen widgets as bitmaps that show a note over a colour scheme. onStart enters the
 * foreground on newer platforms, seeds colour schemes if none exist, and installs a MyApp listener
 * before starting billing. The listener records product states and locked scheme ids, then calls
 * updateWidgets with the start intent. updateWidgets turns the action into widget ids, loads or
 * advances each widget's config, draws it through renderNoteBitmap and starts SetAlarmService for
 * it. renderNoteBitmap reads the fields widgetState, textColorName, backgroundColorName and
 * colorMap, which updateWidgets sets just before each call.
 */
package com.obnelix.topofmind;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;

public class UpdateWidgetService extends Service {
    /**
     * Static, and written per widget from its scheme just before rendering. renderNoteBitmap looks
     * this name up in colorMap to get the text colour, so it must be a key there.
     */
    static String textColorName = "Red";
    /**
     * Also static and set per widget from scheme.backgroundName; renderNoteBitmap passes it to
     * MyApp.applyWidgetShape to choose the background drawable.
     */
    static String backgroundColorName = "White";
    private static final String TAG = UpdateWidgetService.class.getSimpleName();
    /**
     * Replaced as a whole on each listener call. It starts empty, so no scheme ids are dropped
     * until billing has reported.
     */
    List<Integer> pendingIds = new ArrayList<Integer>();
    /**
     * Reset to true at the start of each updateWidgets call and then set by the action switch.
     * Only the rotation branch reads it, to decide whether to cycle.
     */
    boolean refreshNeeded = true; //flag to remember if we will advance the nextNoteId and currentNoteId or not.
    /**
     * Result of app.updateProductStates on the latest notes. Together with popUpEnabled it decides
     * whether a tap opens the popup menu or the widget editor.
     */
    boolean hasPopUp;
    /**
     * Read once in onStart from the ACTION_ON_CLICK preference, defaulting to true.
     */
    boolean popUpEnabled;
    Intent updateIntent;
    Intent configIntent;
    /**
     * Replaced for each widget id in updateWidgets. renderNoteBitmap reads its useFont and
     * fontIndex, so it must hold the config of the widget being drawn.
     */
    MyApp.WidgetConfig widgetState;
    DatabaseHelper dbHelper;
    MyApp app;
    /**
     * Set from the listener's argument and passed on to updateProductStates and
     * getSchemeIdsForGroups.
     */
    LinkedHashMap<String, MyApp.InAppProduct> notesInWidget;
    Hashtable<String, String> colorMap; // from string name to hex string #ff000000

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(final Intent intent, int startId) {
        super.onStart(intent, startId);

        // From API 26, a service launched with startForegroundService must call startForeground
        // soon after. The channel is therefore created first, and a background notification is
        // posted under id 1.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService
                    (Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(MyApp.createNotificationChannel(this,
                        "BackgroundChannel_1"));
            }

            Notification notification = MyApp.createBackgroundNotification(this, "BackgroundChannel_1");
            startForeground(1, notification);
        }

        MyApp.logDebug(this, TAG, "Starting UpdateWidgetService");
        dbHelper = DatabaseHelper.getInstance(this);
        app = new MyApp(this);

        // Placeholder config with empty lists; updateWidgets replaces it for each widget before
        // rendering reads it.
        widgetState = new MyApp.WidgetConfig();
        widgetState.noteIds = new ArrayList<>();
        widgetState.backgroundIds = new ArrayList<>();
        new MyApp.FontCatalog();

        popUpEnabled = MyApp.getBooleanPref(this, "ACTION_ON_CLICK", true);
        colorMap = MyApp.getColorNameMap();

        int count;
        String queryTable = "color_scheme";
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Unfiltered query used only to count rows. An empty color_scheme table is refilled
        // through resetColorSchemes before any scheme is looked up.
        Cursor cursor = db.query(queryTable, null, null, null, null, null, null);
        count = cursor.getCount();
        cursor.close();
        if (count == 0) {
            dbHelper.resetColorSchemes();
        }

        // Widgets are redrawn only when this listener fires. pendingIds holds the locked scheme
        // ids that are later dropped from each widget's scheme rotation.
        app.listener = (notesInWidget, billingHelper) -> {
            this.notesInWidget = notesInWidget;
            hasPopUp = app.updateProductStates(this.notesInWidget);
            pendingIds = dbHelper.getSchemeIdsForGroups(this.notesInWidget);
            updateWidgets(intent);
        };

        // The listener is assigned before initBilling is called, so billing never starts without
        // it in place.
        app.initBilling();
        stopSelf();
    }

    /**
     * Redraws the widgets named by intent. For example, BUTTON_UPDATE with id 7 gives ids {7} and
     * refreshNeeded true, so widget 7 moves to its next note and scheme. ACTION_APPWIDGET_UPDATE
     * takes the whole id array and keeps each widget's current note and scheme.
     */
    private void updateWidgets(final Intent intent) {
        refreshNeeded = true;

        int[] appWidgetIds = new int[1];
        Intent theIntent;

        // A null intent becomes UPDATE_WIDGET with id 0, which the loop skips, so nothing is
        // drawn.
        if (intent == null) {
            theIntent = new Intent();
            theIntent.setAction("UPDATE_WIDGET");
            theIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            theIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        } else {
            theIntent = intent;
        }

        String action = theIntent.getAction();
        // An action not listed in the switch leaves appWidgetIds as {0}, so nothing is drawn for
        // it either.
        if (action == null) {
            return;
        }
        MyApp.logDebug(this, TAG, "Action was [" + action + "]");
        switch (action) {
            case "ITEM_SHOW":
            case "BUTTON_UPDATE":
                refreshNeeded = true;
                // Bundle.getInt returns 0 for a missing id, and the loop skips id 0.
                appWidgetIds[0] = theIntent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
                break;
            case "BUTTON_SAVE":
            case "BUTTON_SAVE_CURRENT":
            case "BUTTON_UPDATE_NOTE":
            case "ActionEditNoteSchemeRotated":
            case " BUTTON_APPLY_COLOR_CURRENT":
            case " BUTTON_APPLY_COLOR":
            case "TOUCH_OPTION":
                // Edit-style actions keep the stored note and scheme; refreshNeeded false records
                // that nothing should cycle.
                refreshNeeded = false;
                appWidgetIds[0] = theIntent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
                break;
            case AppWidgetManager.ACTION_APPWIDGET_UPDATE:
                // The system passes every id of this provider here, so one call can redraw several
                // widgets.
                appWidgetIds = theIntent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                refreshNeeded = false;
                break;
            case "UPDATE_WIDGET":
            case "UPDATE_WIDGETS_OU":
                refreshNeeded = true;
                // getIntExtra defaults to 0, which the loop skips.
                appWidgetIds[0] = theIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
                break;
        }

        for (int id : appWidgetIds) {
            if (id == 0) {
                continue;
            }
            MyApp.logDebug(this, TAG, "id is [" + id + "]");
            // A fresh config per id, so an id with no rows inherits nothing from the one before.
            widgetState = new MyApp.WidgetConfig(id);
            MyApp.logDebug(this, TAG, "Doing widget id [" + widgetState.widgetId + "] -> [" + widgetState.name + "]");

            // A widget without a name is treated as invalid.
            if (widgetState.name == null || widgetState.name.isEmpty()) {
                MyApp.logDebug(this, TAG, "Widget [" + widgetState.widgetId + "] is invalid.");
                // An unnamed widget has inUse turned off and persisted, and no alarm is
                // started for it in this pass.
                widgetState.inUse = false;
                dbHelper.saveWidgetConfig(dbHelper.getWritableDatabase(), widgetState);
                continue;
            }

            MyApp.Note currentNote;
            MyApp.SchemeBase scheme;
            // Edit-style actions show the stored currentNoteId note unchanged. All other actions drop
            // excluded notes from the rotation and may advance it.
            if (action.equals("BUTTON_SAVE_CURRENT")
                    || action.equals("BUTTON_UPDATE_NOTE")
                    || action.equals(" BUTTON_APPLY_COLOR_CURRENT")
                    || action.equals(" BUTTON_APPLY_COLOR")
                    || action.equals("TOUCH_OPTION")
                    || action.equals("ActionEditNoteSchemeRotated")
                    || action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
                // use the current state of the widget being edited.
                currentNote = dbHelper.getNote(widgetState.currentNoteId);
                scheme = dbHelper.getColorScheme(widgetState.currentBackgroundId);
            } else { // UPDATE_WIDGET, BUTTON_UPDATE, ITEM_SHOW, etc
                // The (Integer) cast makes remove match by value, whereas remove(int) would treat
                // pidx as a list position. For example, locked scheme 3 removed from [5, 3, 8]
                // gives [5, 8] rather than an index lookup.
                for (int pidx : pendingIds) {
                    if (widgetState.backgroundIds.contains(pidx)) {
                        widgetState.backgroundIds.remove((Integer) pidx);
                    }
                }
                // The note is read from nextNoteId before cycling, so this pass shows the note
                // the previous pass queued.
                currentNote = dbHelper.getNote(widgetState.nextNoteId);
                // Cycling moves the background and note ids along. The scheme below is read after
                // this, so it already uses the new currentBackgroundId.
                if (refreshNeeded) {
                    widgetState.cycleBackgroundId();
                    widgetState.cycleNoteId();
                }
                scheme = DatabaseHelper.getInstance(MyApp.appContext).getColorScheme(widgetState.currentBackgroundId);
                ArrayList<Integer> widgetIds = MyApp.getWidgetIds();
                // inUse is true only when this id is in MyApp.getWidgetIds(); a null list
                // counts as absent.
                widgetState.inUse = (widgetIds != null && widgetIds.contains(widgetState.widgetId));
                // Persists the cycled ids and inUse, so the next pass continues the rotation from
                // here.
                widgetState.saveToDatabase();
            }

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            // A note with no id gets placeholder text from resources, centred, italic and at size
            // 24. The note is not saved here.
            if (currentNote.id == null || currentNote.id.length() <= 0) {
                currentNote.alignment = "Center";
                currentNote.content = getResources().getString(R.string.defaultNoteForEmptyWidget);
                currentNote.textSize = 24;
                currentNote.style = "Italic";
            }

            // These static fields carry the scheme into renderNoteBitmap, so they must be set
            // before it runs.
            textColorName = scheme.textColor;
            backgroundColorName = scheme.backgroundName;

            RemoteViews updateViews = new RemoteViews(getPackageName(), R.layout.widgetlayout_master);
            //
            // This section is a way to implement the viewFlipper.
            //
            int instance = MyApp.getIntPref(this, "widgetViewFlipperInstKey", 0);

            // Alternates between the two flipper children. Value 0 draws into
            // TextImageWidgetView0, shows child 0 and stores 1; the next pass then uses view 1 and
            // stores 0. Any other stored value draws nothing and is written back unchanged.
            switch (instance) {
                case 0:
                    updateViews.setImageViewBitmap(R.id.TextImageWidgetView0, renderNoteBitmap(currentNote, id));
                    updateViews.setDisplayedChild(R.id.viewFlipper, 0);
                    instance = 1;
                    break;
                case 1:
                    updateViews.setImageViewBitmap(R.id.TextImageWidgetView1, renderNoteBitmap(currentNote, id));
                    updateViews.setDisplayedChild(R.id.viewFlipper, 1);
                    instance = 0;
                    break;
            }

            // The flipped instance is written to the named preferences file with apply, which
            // saves asynchronously.
            MyApp.prefs = getSharedPreferences("com.obnelix.topofmind_preferences", MODE_PRIVATE);
            MyApp.prefsEditor = MyApp.prefs.edit();
            MyApp.prefsEditor.putInt("widgetViewFlipperInstKey", instance);
            MyApp.prefsEditor.apply();
            //
            // End of ViewFlipper
            //
            if (popUpEnabled && hasPopUp) {
                configIntent = new Intent(this, WidgetPopUpActivity.class);
            } else {
                configIntent = new Intent(this, EditWidgetActivity.class);
            }
            configIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetState.widgetId);
            configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetState.widgetId);
            // Setting the data to the intent's own URI makes intents for different widget ids
            // differ under Intent.filterEquals. As a result, PendingIntent.getActivity with
            // request code 0 and FLAG_UPDATE_CURRENT does not hand every widget the same pending
            // intent.
            configIntent.setData(Uri.parse(configIntent.toUri(Intent.URI_INTENT_SCHEME)));

            updateViews.setOnClickPendingIntent(R.id.TextWidgetView,
                    PendingIntent.getActivity(this, 0, configIntent, PendingIntent
                            .FLAG_UPDATE_CURRENT));

            updateIntent = new Intent();
            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetState.widgetId);

            // Pushes the views for this widget id only, replacing its whole previous layout.
            appWidgetManager.updateAppWidget(widgetState.widgetId, updateViews);

            MyApp.logDebug(this, TAG, "Updating widget now with current id [" + widgetState.currentNoteId + "] nextNoteId is [" + widgetState.nextNoteId + "]");
            // Each drawn widget restarts SetAlarmService with its id and its cycleFrequency under
            // STRING_KEY. From API 26 a background start must use startForegroundService.
            Intent setAlarmService = new Intent(this, SetAlarmService.class);
            setAlarmService.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetState.widgetId);
            setAlarmService.putExtra("STRING_KEY", widgetState.cycleFrequency);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(setAlarmService);
            } else {
                startService(setAlarmService);
            }
        }
    }

    /**
     * Draws the note onto a bitmap sized from the widget's reported size in dp times screen
     * density: the background shape first, then the text laid out and centred. Font, colour and
     * background come from widgetState, textColorName and backgroundColorName rather than from
     * parameters.
     */
    public Bitmap renderNoteBitmap(MyApp.Note myNote, int appWidgetId) {
        float scaleMultiplier = this.getResources().getDisplayMetrics().density;
        ArrayList<Integer> sizes = new ArrayList<>(2);
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        Bundle options = manager.getAppWidgetOptions(appWidgetId);
        // The 200 dp defaults apply when the options lack the size keys; at density 2.0, a 200 by
        // 200 default becomes a 400 by 400 pixel bitmap.
        int mWidth = 200;
        int mHeight = 200;
        if (options.containsKey(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT))
            mHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        if (options.containsKey(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH))
            mWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);

        sizes.add(0, mWidth);
        sizes.add(1, mHeight);

        Bitmap b = Bitmap.createBitmap((int) (sizes.get(0) * scaleMultiplier),
                (int) (sizes.get(1) * scaleMultiplier), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        int wd = canvas.getWidth();
        int hd = canvas.getHeight();
        Rect bounds = canvas.getClipBounds();

        MyApp.WidgetShape shape = new MyApp.WidgetShape();
        MyApp.applyWidgetShape(backgroundColorName, shape);
        // Colour or image backgrounds are drawn as a white shape with a rounded bitmap over it.
        // Animated images are first scaled to the canvas size; the others get a fixed density from
        // resources. Other shapes draw their drawable stretched to the canvas bounds.
        if (shape.isColorBackground) {
            Drawable drawBlank = getResources().getDrawable(R.drawable.widget_shape_white);
            drawBlank.setBounds(bounds);
            drawBlank.draw(canvas);
            Bitmap bit = MyApp.drawableToBitmap(getResources().getDrawable(shape.shapeResId));
            MyApp.RoundedDrawable roundedDrawable;
            if (shape.isAnimated) {
                Bitmap scaledBitmap = MyApp.scaleBitmap(bit, wd, hd);
                roundedDrawable = new MyApp.RoundedDrawable(scaledBitmap, getResources().getDimension(R.dimen.bigCornerRadius), false);
            } else {
                bit.setDensity(getResources().getInteger(R.integer.widgetBitmapDensity));
                roundedDrawable = new MyApp.RoundedDrawable(bit, getResources().getDimension(R.dimen.bigCornerRadius), true);
            }

            roundedDrawable.setBounds(bounds);
            roundedDrawable.draw(canvas);
        } else {
            Drawable theDrawable = getResources().getDrawable(shape.shapeResId);
            theDrawable.setBounds(bounds);
            theDrawable.draw(canvas);
        }

        // With useFont set, the font index comes from widgetState.fontIndex rather than from the
        // note.
        int fontIndex = widgetState.useFont ? widgetState.fontIndex : myNote.fontIndex;
        Typeface typeface = MyApp.FontCatalog.getInstance().getTypeface(fontIndex);

        TextPaint textAppearence = new TextPaint();
        textAppearence.setStyle(Paint.Style.FILL_AND_STROKE);
        textAppearence.setAntiAlias(true);
        // The colour name is mapped to a hex string through colorMap, then parsed to an ARGB int.
        textAppearence.setColor(Color.parseColor(colorMap.get(textColorName)));
        // Note sizes are scaled by density; size 24 at density 2.0 draws at 48 pixels.
        textAppearence.setTextSize(myNote.textSize * scaleMultiplier);

        // Typeface.create treats the note's style index as a Typeface style constant applied on
        // top of the chosen font.
        typeface = Typeface.create(typeface, myNote.getStyleIndex());
        textAppearence.setTypeface(typeface);
        textAppearence.setShadowLayer(1.0f, 1.0f, 1.0f, getResources().getColor(R.color.BLACK));

        // The wrap width leaves 35 dp of the canvas unused; a 400 pixel canvas at density 2.0
        // wraps at 330 pixels.
        int textWidth = canvas.getWidth() - (int) ((float) 35 * scaleMultiplier);

        // A missing alignment defaults to Center and is written back into the note.
        if (myNote.alignment == null || myNote.alignment.isEmpty()) {
            myNote.alignment = "Center";
        }

        // Left maps to ALIGN_NORMAL and Right to ALIGN_OPPOSITE; every other value stays centred.
        Layout.Alignment la = Layout.Alignment.ALIGN_CENTER;
        if (myNote.alignment.equals("Left")) la = Layout.Alignment.ALIGN_NORMAL;
        else if (myNote.alignment.equals("Right")) la = Layout.Alignment.ALIGN_OPPOSITE;
        SpannableString spannableContent = new SpannableString(myNote.content);
        // HTML notes have their line breaks turned into <br /> first, because Html.fromHtml treats
        // raw newlines as plain whitespace.
        if (myNote.style.equals("HTML")) {
            String requiredString = myNote.content.replaceAll("\\r?\\n", "<br />");
            Spanned htmlStyledText = Html.fromHtml(requiredString);
            spannableContent = new SpannableString(htmlStyledText);
        }

        // Uses a line spacing multiplier of 1.0 with no extra spacing and with font padding
        // included. The width argument fixes the layout width to textWidth.
        StaticLayout originalLayout = new StaticLayout(spannableContent, textAppearence,
                textWidth, la, 1.0f, 0, true);
        String myTextOriginal = myNote.content;
        Rect textBounds = new Rect();
        textAppearence.getTextBounds(myTextOriginal, 0, myTextOriginal.length(), textBounds);
        float textHeightOriginal = textBounds.height();
        int nLines = originalLayout.getLineCount();
        float widgetHeight = bounds.exactCenterY();
        float textHeightActual = textHeightOriginal * (float) nLines / (float) nLines;
        Math.abs(widgetHeight - textHeightActual);

        // Center the text layout on the canvas.
        canvas.save();
        // The offset comes from integer halves of the canvas and layout sizes. With a 400 pixel
        // canvas and a 330 pixel layout, the text starts 35 pixels from the left.
        canvas.translate(canvas.getWidth() / 2 - originalLayout.getWidth() / 2, canvas.getHeight() / 2 - originalLayout.getHeight() / 2);
        originalLayout.draw(canvas);
        // Restoring drops the translation; the bitmap keeps what was drawn.
        canvas.restore();
        return b;
    }
}
