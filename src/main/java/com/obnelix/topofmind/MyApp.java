/*
 * Holds the app-wide helpers and the in-app purchase flow, with nested data types for notes, color
 * schemes, widget configurations and fonts. The no-argument constructor and onCreate leave
 * appContext, resources and trackers unset, so the MyApp(Context) constructor must run before any
 * static helper that reads appContext or any instance method that reads resources. Purchases run
 * as a chain. initBilling starts the billing helper's setup, and its success callback calls
 * queryPurchasedItems, which builds the product map from resource arrays and asks for the
 * inventory. onQueryInventoryFinished then fills prices and lock states, applies plan rules
 * through updateProductStates and hands the map to listener. Preferences all go to one named
 * SharedPreferences file, and the debug log is kept there as a single growing string.
 */
package com.obnelix.topofmind;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.obnelix.topofmind.billing.BillingResult;
import com.obnelix.topofmind.billing.Inventory;
import com.obnelix.topofmind.billing.Purchase;
import com.obnelix.topofmind.billing.SkuDetails;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class MyApp extends Application
        implements com.obnelix.topofmind.billing.BillingHelper.QueryInventoryListener
{
    private static final String logTag = MyApp.class.getSimpleName();
    /**
     * Read by the static helpers and nested classes for resources, system services and database
     * access; it is null until MyApp(Context) runs.
     */
    public static Context appContext;
    static int clickColor = R.color.CLICK_COLOR;
    /**
     * Every preference helper reassigns these on each call and fetches the preferences itself, so
     * they only hold whatever was fetched last.
     */
    static SharedPreferences prefs;
    static SharedPreferences.Editor prefsEditor;
    /**
     * Cache of analytics trackers, one per TrackerType, filled lazily by getTracker.
     */
    HashMap<TrackerType, Tracker> trackers;
    /**
     * Product map keyed by SKU in buildProductMap's insertion order; queryPurchasedItems rebuilds
     * it and onQueryInventoryFinished reads it.
     */
    LinkedHashMap<String, InAppProduct> products;
    com.obnelix.topofmind.billing.BillingHelper billingHelper;
    /**
     * A snapshot of the products keys, so the map can be walked by index. It must be taken after
     * the map is built and before keys change, or indexes and keys fall out of step.
     */
    Object[] productIds;
    Resources resources;
    /**
     * Receives the product map from onQueryInventoryFinished, on both the success and the failure
     * path.
     */
    ProductsListener listener;

    /**
     * An instance made this way has resources and trackers null, and appContext stays as it was.
     */
    public MyApp() {

    }

    /**
     * Sets the static appContext for the whole process, so a later call with another context
     * replaces it for every helper.
     */
    public MyApp(Context context) {
        appContext = context;
        resources = context.getResources();
        trackers = new HashMap<>();
    }

    /**
     * Sends an in-process broadcast, seen only by receivers registered with LocalBroadcastManager,
     * on the action NotesBroadcastIntentKey. Receivers tell events apart by the
     * BroadActionIntentKey extra, here BackPressed.
     */
    public static void broadcastBackPressed()
    {
        Intent broadIntent = new Intent("NotesBroadcastIntentKey");
        broadIntent.putExtra("BroadActionIntentKey", "BackPressed");
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(broadIntent);
    }

    /**
     * Same action as broadcastBackPressed, with the extra set to SearchOptionChosen.
     */
    public static void broadcastSearchOptionChosen()
    {
        Intent broadIntent = new Intent("NotesBroadcastIntentKey");
        broadIntent.putExtra("BroadActionIntentKey", "SearchOptionChosen");
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(broadIntent);
    }

    public static Drawable getDefaultClickDrawable() {
        return createClickDrawable(R.color.CLICK_COLOR);
    }

    /**
     * Builds a background that shows CLICK_COLOR when pressed, over the given content. A positive
     * id is taken as a resource id and classified by its resource type name, such as color or
     * drawable. Zero or a negative id is taken as a raw ARGB color, since any color with alpha
     * 0x80 or more is a negative int; for example 0xFF336699 gives a ColorDrawable of that color.
     */
    public static Drawable createClickDrawable(int id)
    {
        Drawable drawable;
        String type;
        if (id > 0) {
            type =  appContext.getResources().getResourceTypeName(id);
        }
        else {
            type = "colorValue";
        }

        // From Lollipop on, a ripple in CLICK_COLOR is drawn over the content with no mask layer;
        // older versions get a state list instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            ColorStateList fillColor = ColorStateList.valueOf(appContext.getResources().getColor(R.color.CLICK_COLOR));
            if (type.equals("color")) {
                ColorDrawable content = new ColorDrawable(appContext.getResources().getColor(id));
                drawable = new RippleDrawable(fillColor, content, null);
            } else {
                if (type.equals("colorValue")) {
                    ColorDrawable content = new ColorDrawable(id);
                    drawable = new RippleDrawable(fillColor, content, null);
                } else {
                     drawable = new RippleDrawable(fillColor, appContext.getResources().getDrawable(id), null);
                }
            }
        }
        else{
            String colorType;
            if (id > 0) {
                colorType =  appContext.getResources().getResourceTypeName(id);
            }
            else {
                colorType = "colorValue";
            }

            // StateListDrawable picks the first state set that matches. Pressed and focused
            // therefore go in before the empty set, which matches every state and acts as the
            // resting background.
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(
                new int[]{ android.R.attr.state_pressed },
                    new ColorDrawable(appContext.getResources().getColor(R.color.CLICK_COLOR)));

            stateListDrawable.addState(
                    new int[]{ android.R.attr.state_focused },
                    new ColorDrawable(appContext.getResources().getColor(R.color.CLICK_COLOR)));

            if (colorType.equals("color")) {
                ColorDrawable colorDrawable = new ColorDrawable(appContext.getResources().getColor(id));
                stateListDrawable.addState(new int[]{}, colorDrawable);
            }

            if (colorType.equals("colorValue")) {
                ColorDrawable colorDrawable = new ColorDrawable(id);
                stateListDrawable.addState(new int[]{}, colorDrawable);
            }
            else {
                stateListDrawable.addState(new int[]{}, appContext.getResources().getDrawable(id));
            }

            drawable = stateListDrawable;
        }
        return drawable;
    }

    public static void showToastResource(int stringId)
    {
        String message = appContext.getResources().getString(stringId);
        showToast(message);
    }

    /**
     * Uses appContext, so a toast can be shown without an activity; it is centered on screen.
     */
    public static void showToast(String message)
    {
        Toast toast = Toast.makeText(appContext, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Asks UpdateWidgetService to refresh one widget, passing the widget id and the action string
     * in the intent.
     */
    public static void updateWidget(Context context, int widgetId, String action)
    {
        Log.d(logTag, "(topofmind) ---->>>  In MyApp:updatewidget()");
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widgetlayout_transparent);
        Intent intent = new Intent(context.getApplicationContext(), UpdateWidgetService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.setAction(action);
        // With widgetId as the request code, each widget gets its own PendingIntent. With a shared
        // code, FLAG_UPDATE_CURRENT would rewrite one pending intent's extras for every widget.
        PendingIntent pendingIntent = PendingIntent.getService(
                context.getApplicationContext(), widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        updateViews.setOnClickPendingIntent(R.id.TextWidgetView, pendingIntent);
        // On Android O and later a service started from the background needs
        // startForegroundService, and the platform then expects the service to call
        // startForeground soon after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        }
        else {
            context.startService(intent);
        }
    }

    /**
     * Each call reads the whole log string and writes it back longer, so the cost grows with the
     * log's size, and nothing here trims it. An entry is the Date text, then "> ", the message and
     * a newline.
     */
    public static void appendDebugLog(Context context, String text)
    {
        String logEntry = Calendar.getInstance().getTime().toString() + "> " + text + "\n";
        String oldEntry = MyApp.getStringPref(context, "DebugStringPref", "");
        putStringPref(context, "DebugStringPref", oldEntry + logEntry);
    }

    /**
     * Every preference helper opens the same file, com.obnelix.topofmind_preferences, so keys
     * written here are read back by getStringPref, getBooleanPref and getIntPref.
     */
    public static void putStringPref(Context context, String name, String value)
    {
        // Gets access to the SharedPreferences and creates a new Editor object for Editing
        prefs = context.getSharedPreferences("com.obnelix.topofmind_preferences", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        prefsEditor.putString(name, value);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read straight after sees the new value.
        prefsEditor.apply();
    }

    public static void putBooleanPref(Context context, String name, boolean value)
    {
        // Gets access to the SharedPreferences and creates a new Editor object for Editing
        prefs = context.getSharedPreferences("com.obnelix.topofmind_preferences", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        prefsEditor.putBoolean(name, value);
        prefsEditor.apply();
    }

    /**
     * Resizes while keeping the aspect ratio: one side is fitted to the target and the other
     * follows, so the result can be larger than the target on that other side. Example: a 100x50
     * bitmap (scale 2.0) with target 300x200 is smaller on both sides. widthDiff 200 beats
     * heightDiff 150, so it scales to width and gives 300x150.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height)
    {
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        float scale = (float) bitmapWidth / bitmapHeight;
        int widthDiff = java.lang.Math.abs(width - bitmapWidth);
        int heightDiff = java.lang.Math.abs(height - bitmapHeight);

        if (bitmapHeight < height && bitmapWidth < width) {
            if (widthDiff > heightDiff) // scale to width
                bitmap = Bitmap.createScaledBitmap(bitmap, width, java.lang.Math.round((float) width / scale), true);
            else // scale to height
                bitmap = Bitmap.createScaledBitmap(bitmap, java.lang.Math.round((float) height * scale), height, true);
        } else if (bitmapHeight < height && bitmapWidth >= width) {
            // Only the height falls short, so height is matched. A 400x50 bitmap (scale 8) for
            // target 200x100 becomes round(100 * 8) = 800 wide by 100 high.
            bitmap = Bitmap.createScaledBitmap(bitmap, java.lang.Math.round((float) height * scale), height, true);
        } else if (bitmapHeight >= height && bitmapWidth < width) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, java.lang.Math.round((float) width / scale), true);
        } else if (bitmapHeight >= height && bitmapWidth >= width) {
            // Both sides already reach the target, so the larger target side decides. A 400x400
            // bitmap for target 200x100 becomes 200x200.
            if (width > height) // scale to width
                bitmap = Bitmap.createScaledBitmap(bitmap, width, java.lang.Math.round((float) width / scale), true);
            else // scale to height
                bitmap = Bitmap.createScaledBitmap(bitmap, java.lang.Math.round((float) height * scale), height, true);
        }
        return bitmap;
    }

    /**
     * Maps a background name to its widget shape drawable and writes the choice into widgetShape
     * instead of returning it. Names are compared with the app's string resources, so the stored
     * name must be in the language of the current resources. Plain colors leave isColorBackground
     * false, patterned backgrounds set it, and only autumn sets isAnimated.
     */
    public static void applyWidgetShape(String widgetColor, WidgetShape widgetShape)
    {
        int shapeId = R.drawable.widget_shape_black;
        boolean isColorBackground = false;
        boolean isAnimated = false;
        Resources resources = appContext.getResources();

        if (widgetColor.equals(resources.getString(R.string.transparent)))
        {
            isAnimated = false;
            shapeId = R.drawable.widget_shape_transparent;
        }
        else if (widgetColor.equals(resources.getString(R.string.black)))
        {
            isAnimated = false;
            shapeId = R.drawable.widget_shape_black;
        }
        else if (widgetColor.equals(resources.getString(R.string.blue)))
        {
            isAnimated = false;
            shapeId = R.drawable.widget_shape_blue;
        }
        else if (widgetColor.equals(resources.getString(R.string.brown))) {
            isAnimated = false;
            shapeId = R.drawable.widget_shape_brown;
        }
        else if (widgetColor.equals(resources.getString(R.string.green)))
        {
            isAnimated = false;
            shapeId = R.drawable.widget_shape_green;
        }
        else if (widgetColor.equals(resources.getString(R.string.orange)))
        {
            isAnimated = false;
            shapeId = R.drawable.widget_shape_orange;
        }
        else if (widgetColor.equals(resources.getString(R.string.pink)))
        {
            isAnimated = false;
            shapeId = R.drawable.widget_shape_pink;
        }
        else if (widgetColor.equals(resources.getString(R.string.purple)))
        {
            isAnimated = false;
            shapeId = R.drawable.widget_shape_purple;
        }
        else if (widgetColor.equals(resources.getString(R.string.red)))
        {
            isAnimated = false;
            shapeId = R.drawable.widget_shape_red;
        }
        else if (widgetColor.equals(resources.getString(R.string.white)))
        {
            isAnimated = false;
            shapeId = R.drawable.widget_shape_white;
        }
        else if (widgetColor.equals(resources.getString(R.string.yellow)))
        {
            isAnimated = false;
            shapeId = R.drawable.widget_shape_yellow;
        }
        else if (widgetColor.equals(resources.getString(R.string.greenAndPink)))
        {
            isColorBackground = true;
            shapeId = R.drawable.widget_shape_greenandpink;
        }
        else if (widgetColor.equals(resources.getString(R.string.greenEggs)))
        {
            isColorBackground = true;
            shapeId = R.drawable.widget_shape_greeneggs;
        }
        else if (widgetColor.equals(resources.getString(R.string.circleQuartet)))
        {
            isColorBackground = true;
            shapeId = R.drawable.widget_shape_circlequartet;
        }
        else if (widgetColor.equals(resources.getString(R.string.colorfulZigzag)))
        {
            isColorBackground = true;
            shapeId = R.drawable.widget_shape_colorfulzigzag;
        }
        else if (widgetColor.equals(resources.getString(R.string.colorfulTriangles)))
        {
            isColorBackground = true;
            shapeId = R.drawable.widget_shape_colorfultriangles;
        }
        else if (widgetColor.equals(resources.getString(R.string.colorfulFlowers)))
        {
            isColorBackground = true;
            shapeId = R.drawable.widget_shape_colorfulflowers;
        }
        else if (widgetColor.equals(resources.getString(R.string.crown)))
        {
            isColorBackground = true;
            shapeId = R.drawable.widget_shape_crown;
        }
        else if (widgetColor.equals(resources.getString(R.string.fireFlies)))
        {
            isColorBackground = true;
            shapeId = R.drawable.widget_shape_fireflies;
        }
        else if (widgetColor.equals(resources.getString(R.string.flowerPower)))
        {
            isColorBackground = true;
            shapeId = R.drawable.widget_shape_flowerpower;
        }
        else if (widgetColor.equals(resources.getString(R.string.bowTies)))
        {
            isColorBackground = true;
            shapeId = R.drawable.widget_shape_bowties;
        }
        else if (widgetColor.equals(resources.getString(R.string.largeFlowers)))
        {
            isColorBackground = true;
            shapeId = R.drawable.widget_shape_largeflowers;
        }
        else if (widgetColor.equals(resources.getString(R.string.lillyDuo)))
        {
            isColorBackground = true;
            shapeId = R.drawable.widget_shape_lillyduo;
        }
        else if (widgetColor.equals(resources.getString(R.string.hearts)))
        {
            isColorBackground = true;
            shapeId = R.drawable.widget_shape_hearts;
        }
        else if (widgetColor.equals(resources.getString(R.string.pinkCheckers)))
        {
            isColorBackground = true;
            shapeId = R.drawable.widget_shape_pinkcheckers;
        }
        else if (widgetColor.equals(resources.getString(R.string.smileyFace)))
        {
            isColorBackground = true;
            shapeId = R.drawable.widget_shape_smileyface;
        }
        else if (widgetColor.equals(resources.getString(R.string.sunSymbols)))
        {
            isColorBackground = true;
            shapeId = R.drawable.widget_shape_sunsymbols;
        }
        else if (widgetColor.equals(resources.getString(R.string.yellowDiamonds)))
        {
            isColorBackground = true;
            shapeId = R.drawable.widget_shape_yellowdiamonds;
        }
        else if (widgetColor.equals(resources.getString(R.string.vinyl)))
        {
            isColorBackground = true;
            shapeId = R.drawable.widget_shape_vinyl;
        }
        else if (widgetColor.equals(resources.getString(R.string.nightSky)))
        {
            isColorBackground = true;
            shapeId = R.drawable.widget_shape_nightsky;
        }
        else if (widgetColor.equals(resources.getString(R.string.rainDrops)))
        {
            isColorBackground = true;
            shapeId = R.drawable.widget_shape_raindrops;
        }
        else if (widgetColor.equals(resources.getString(R.string.starsAndStripes)))
        {
            isColorBackground = true;
            shapeId = R.drawable.widget_shape_starsandstripes;
        }
        else if (widgetColor.equals(resources.getString(R.string.starBright)))
        {
            isColorBackground = true;
            shapeId = R.drawable.widget_shape_starbright;
        }
        else if (widgetColor.equals(resources.getString(R.string.twoBirds)))
        {
            isColorBackground = true;
            shapeId = R.drawable.widget_shape_twobirds;
        }
        else if (widgetColor.equals(resources.getString(R.string.swimmingPool)))
        {
            isColorBackground = true;
            shapeId = R.drawable.widget_shape_swimmingpool;
        }
        else if (widgetColor.equals(resources.getString(R.string.marble)))
        {
            isColorBackground = true;
            shapeId = R.drawable.widget_shape_marble;
        }
        else if (widgetColor.equals(resources.getString(R.string.yellowStripes)))
        {
            isColorBackground = true;
            shapeId = R.drawable.widget_shape_yellowstripes;
        }
        else if (widgetColor.equals(resources.getString(R.string.blueStripes)))
        {
            isColorBackground = true;
            shapeId = R.drawable.widget_shape_bluestripes;
        }
        else if (widgetColor.equals(resources.getString(R.string.greenStripes)))
        {
            isColorBackground = true;
            shapeId = R.drawable.widget_shape_greenstripes;
        }
        else if (widgetColor.equals(resources.getString(R.string.purpleStripes)))
        {
            isColorBackground = true;
            shapeId = R.drawable.widget_shape_purplestripes;
        }
        else if (widgetColor.equals(resources.getString(R.string.aquaStripes)))
        {
            isColorBackground = true;
            shapeId = R.drawable.widget_shape_aquastripes;
        }
        else if (widgetColor.equals(resources.getString(R.string.orangeStripes)))
        {
            isColorBackground = true;
            shapeId = R.drawable.widget_shape_orangestripes;
        }
        else if (widgetColor.equals(resources.getString(R.string.pinkStripes)))
        {
            isColorBackground = true;
            shapeId = R.drawable.widget_shape_pinkstripes;
        }
        else if (widgetColor.equals(resources.getString(R.string.autumn)))
        {
            isColorBackground = true;
            isAnimated = true;
            shapeId = R.drawable.autumn;
        }
        else
        {
            // Unknown names keep the black shape
            isColorBackground = true;
        }

        widgetShape.shapeResId = shapeId;
        widgetShape.isColorBackground = isColorBackground;
        widgetShape.isAnimated = isAnimated;
    }

    /**
     * Builds the low-importance, silent channel for background work and returns it unregistered.
     * Only BackgroundChannel_1 is known: any other id, or a device before O, gives null.
     */
    @TargetApi(26)
    public static NotificationChannel createNotificationChannel(Context context, String channelId)
    {
        NotificationChannel notificationChannel = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            switch (channelId)
            {
                case "BackgroundChannel_1":
                    notificationChannel =
                        new NotificationChannel(
                                "BackgroundChannel_1",
                                context.getResources().getString(R.string.backgroundAlert),
                                NotificationManager.IMPORTANCE_LOW);
                    notificationChannel.enableLights(false);
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                    notificationChannel.enableVibration(false);
                    notificationChannel.setLightColor(R.color.PRIMARY);
                    break;
            }
        }

        return notificationChannel;
    }

    /**
     * Builds the quiet notification that matches createNotificationChannel. On O and later the
     * channel id given to the builder must belong to a registered channel for the notification to
     * show. Any id other than BackgroundChannel_1 gives null.
     */
    public static Notification createBackgroundNotification(Context context, String channelId)
    {
        NotificationCompat.Builder notificationBuilder = null;

        switch (channelId)
        {
            case "BackgroundChannel_1":
                notificationBuilder = new NotificationCompat.Builder(context, "BackgroundChannel_1");
                notificationBuilder.setContentTitle(context.getResources().getString(R.string.app_name));
                notificationBuilder.setContentText(context.getResources().getString(R.string.processing));
                notificationBuilder.setSmallIcon(R.drawable.btn_check_on);
                notificationBuilder.setPriority(Notification.PRIORITY_LOW);
                notificationBuilder.setSound(null);
                break;
        }

        return (notificationBuilder != null) ? notificationBuilder.build() : null;
    }

    // Returns the drawable's bitmap, or draws the drawable into a new bitmap of its intrinsic size
    public static Bitmap drawableToBitmap(Drawable drawable)
    {
        Bitmap bitmap;

        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        // The intrinsic size must be positive, or createBitmap throws. Drawables without an
        // intrinsic size, such as a ColorDrawable, report -1.
        bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        // Draw the drawable onto the bitmap
        Canvas canvas = new Canvas(bitmap);
        // A drawable paints only inside its bounds, so the bounds are set to cover the whole
        // bitmap before draw.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * duration 0, 1 and 2 pick the short, medium and long fade, and any other value keeps the
     * medium one loaded first. The view turns VISIBLE when the animation starts and asks for focus
     * when it ends.
     */
    public static void fadeInView(final View view, int duration)
    {
        Animation fadeIn = AnimationUtils.loadAnimation(appContext, R.anim.fade_in_medium);

        switch (duration)
        {
            case 0:
                fadeIn = AnimationUtils.loadAnimation(appContext, R.anim.fade_in_short);
                break;
            case 1:
                fadeIn = AnimationUtils.loadAnimation(appContext, R.anim.fade_in_medium);
                break;
            case 2:
                fadeIn = AnimationUtils.loadAnimation(appContext, R.anim.fade_in_long);
                break;
        }

        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                view.requestFocus();
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }
        });

        // A view that is already VISIBLE is left alone, so repeated calls don't restart the fade.
        if (view.getVisibility() != View.VISIBLE) {
            view.startAnimation(fadeIn);
        }
    }

    /**
     * Uses the same duration codes as fadeInView. The view becomes GONE only when the fade ends,
     * so it stays on screen while the animation plays.
     */
    public static void fadeOutView(final View view, int duration)
    {
        Animation fadeOut = AnimationUtils.loadAnimation(appContext, R.anim.fade_out_medium);

        switch (duration)
        {
            case 0:
                fadeOut = AnimationUtils.loadAnimation(appContext, R.anim.fade_out_short);
                break;
            case 1:
                fadeOut = AnimationUtils.loadAnimation(appContext, R.anim.fade_out_medium);
                break;
            case 2:
                fadeOut = AnimationUtils.loadAnimation(appContext, R.anim.fade_out_long);
                break;
        }

        fadeOut.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });

        // The fade runs only when the view is currently VISIBLE; INVISIBLE and GONE views are
        // skipped.
        if (!(view.getVisibility() != View.VISIBLE)) {
            view.startAnimation(fadeOut);
        }
    }

    /**
     * Returns null, not an empty list, when no widget of any of the 12 providers is placed, so
     * callers must check for null.
     */
    public static ArrayList<Integer> getWidgetIds()
    {
        AppWidgetManager aWidgetManager = AppWidgetManager.getInstance(appContext);
        ArrayList<Integer> widgetIdsList = new ArrayList<Integer>();
        // Ids are collected in the order of this provider list, so ids of one widget size stay
        // together.
        for (Class<?> provider : new Class<?>[] {WidgetProvider_1x1.class, WidgetProvider_2x1.class,
                WidgetProvider_2x2.class, WidgetProvider_3x1.class, WidgetProvider_3x2.class, WidgetProvider_3x3.class,
                WidgetProvider_4x1.class, WidgetProvider_4x2.class, WidgetProvider_4x4.class, WidgetProvider_5x5.class,
                WidgetProvider_6x5.class, WidgetProvider_res.class}) {
            for (int widgetId : aWidgetManager.getAppWidgetIds(new ComponentName(appContext, provider))) {
                widgetIdsList.add(widgetId);
            }
        }

        return (widgetIdsList.size() > 0) ? widgetIdsList : null;
    }

    /**
     * The home screen's wallpaper, or null (no wallpaper) when it can't be read, as without the
     * storage-read permission, which nothing asks for.
     */
    public static Drawable getWallpaper(Context context)
    {
        try {
            return WallpaperManager.getInstance(context).getDrawable();
        } catch (SecurityException | NoClassDefFoundError e) {
            return null;
        }
    }

    /**
     * Pairs colorNames and colorValues by index, so the two arrays must line up and colorValues
     * must be at least as long. Entries whose name or value is shorter than two characters are
     * skipped, and a repeated name keeps the later value.
     */
    public static Hashtable<String, String> getColorNameMap()
    {
        String[] nameKeys = appContext.getResources().getStringArray(R.array.colorNames);
        String[] hexValues = appContext.getResources().getStringArray(R.array.colorValues);

        // Note that Hashtable is synchronized, whereas HashMap is not
        Hashtable<String, String> colorNameMap = new Hashtable<String, String>();

        for (int i = 0; i < nameKeys.length; i++)
        {
            String keyVal = nameKeys[i];
            String myColorValue = hexValues[i];
            if ((keyVal.length() > 1) && (myColorValue.length() > 1)) {
                colorNameMap.put(keyVal, myColorValue);
            }
        }
        return colorNameMap;
    }

    /**
     * Writes the text both to logcat under tagName and to the stored debug log through
     * appendDebugLog.
     */
    public static void logDebug(Context context, String tagName, String logText)
    {
        Log.d(tagName, "(topofmind) ---->>>  " + logText);
        MyApp.appendDebugLog(context, logText);
    }

    /**
     * Same start rule as updateWidget: on O and later the service is started as a foreground
     * service.
     */
    public static void startServiceCompat(Context context, Intent intent)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Returns defaultValue when the key is absent. A key stored under another type, such as a
     * string, makes getBoolean throw ClassCastException.
     */
    public static boolean getBooleanPref(Context context, String name, boolean defaultValue)
    {
        // Gets access to the SharedPreferences
        prefs = context.getSharedPreferences("com.obnelix.topofmind_preferences", Context.MODE_PRIVATE);
        return prefs.getBoolean(name, defaultValue);
    }

    /**
     * Same file and rules as getBooleanPref.
     */
    public static int getIntPref(Context context, String name, int defaultValue)
    {
        // Gets access to the SharedPreferences
        prefs = context.getSharedPreferences("com.obnelix.topofmind_preferences", Context.MODE_PRIVATE);
        return prefs.getInt(name, defaultValue);
    }

    public static String getStringPref(Context context, String name, String defaultValue)
    {
        // Gets access to the SharedPreferences
        prefs = context.getSharedPreferences("com.obnelix.topofmind_preferences", Context.MODE_PRIVATE);
        return prefs.getString(name, defaultValue);
    }

    /**
     * Starts the purchase chain. Setup runs asynchronously, and only a successful setup goes on to
     * queryPurchasedItems. Both outcomes are recorded in the debug log; after a failed setup the
     * chain stops and listener is not called.
     */
    public void initBilling()
    {
        final String encodedPublicKey = "YOUR_BASE64_LICENSE_KEY";
        // Create the helper, passing it our context and the public key to verify signatures with
        billingHelper = new com.obnelix.topofmind.billing.BillingHelper(appContext, encodedPublicKey);
        appendDebugLog(appContext, "setUpIAB:: Calling startSetup()");

        billingHelper.startSetup(result -> {

            if (!result.isSuccess()) {
                appendDebugLog(appContext, "setUpIAB:: Result Un-successful");
            }
            else {
                appendDebugLog(appContext, "setUpIAB:: Result Successful. Calling queryPurchaseItems()");
                queryPurchasedItems(billingHelper);
            }
        });
    }

    /**
     * Turns ownership into which plans are offered, unlocked and dimmed. It first resets the six
     * plan SKUs to their defaults, then applies a plan's rules for each unlocked product in
     * otherProductIds, so a plan handled later can overwrite what an earlier one set. Every SKU
     * named here and in bundleBackgrounds must be a key of products. Returns true when the plus
     * key app is installed or any plan is owned.
     */
    public boolean updateProductStates(LinkedHashMap<String, InAppProduct> products)
    {
        String[] productIds = resources.getStringArray(R.array.otherProductIds);
        boolean paymentsEnabled = isPlusKeyInstalled();

        products.get("plusbasic").available = true;
        products.get("plusbundle").available = true;
        products.get("plusultimate").available = true;
        products.get("plusbundledis").available = false;
        products.get("plusultimatedis1").available = false;
        products.get("plusultimatedis2").available = false;

        for (String productId : productIds)
        {
            // A product id that is not in the map gives null here, so otherProductIds must agree
            // with the map from buildProductMap.
            InAppProduct product = products.get(productId);

            if (!product.locked)
            {
                if ("plusbasic".equals(product.sku)) {
                    updatePlanAvailability("plusbasic", products);
                    paymentsEnabled = true;
                }

                if ("plusbundle".equals(product.sku) || "plusbundledis".equals(product.sku))
                {
                    updatePlanAvailability("plusbundle", products);
                    products.get("plusbasic").locked = false;
                    String[] bundleProductIds = resources.getStringArray(R.array.bundleBackgrounds);
                    for (String bundleProductId : bundleProductIds) {
                        products.get(bundleProductId).locked = false;
                    }
                    paymentsEnabled = true;
                }

                // plusbundledis also matched the block above, so for it both blocks run and the
                // availability set here wins.
                if ("plusbundledis".equals(product.sku)) {
                    updatePlanAvailability("plusbundledis", products);
                    products.get("plusbasic").locked = false;
                    String[] bundleProductIds = resources.getStringArray(R.array.bundleBackgrounds);
                    for (String bundleProductId : bundleProductIds) {
                        products.get(bundleProductId).locked = false;
                    }
                    paymentsEnabled = true;
                }

                // Owning any ultimate variant unlocks and dims every product, then undims the
                // three ultimate SKUs, so only those show undimmed.
                if ("plusultimate".equals(product.sku) ||
                    "plusultimatedis1".equals(product.sku) ||
                    "plusultimatedis2".equals(product.sku))
                {
                    updatePlanAvailability("plusultimate", products);
                    products.get("plusbasic").locked = false;
                    products.get("plusbundle").locked = false;
                    products.get("plusultimate").locked = false;
                    // Replaces the instance productIds with this map's keys. Called from
                    // onQueryInventoryFinished, the map is the same one, so the order matches the
                    // one that loop used.
                    this.productIds = products.keySet().toArray();
                    for (int i = 0; i < products.size(); i++)
                    {
                        products.get(this.productIds[i]).locked = false;
                        products.get(this.productIds[i]).dimmed = true;
                    }
                    products.get("plusultimate").dimmed = false;
                    products.get("plusultimatedis1").dimmed = false;
                    products.get("plusultimatedis2").dimmed = false;
                    paymentsEnabled = true;
                }
            }
        }
        return paymentsEnabled;
    }

    /**
     * Writes textContent plus a newline to an AttentionGrabber folder at the top of external
     * storage, replacing any earlier file of that name. The returned File is the target path
     * whether or not the write went through.
     */
    public File writeTextFile(String textContent, String fileName)
    {
        File outputFile = new File(Environment.getExternalStorageDirectory() + "//AttentionGrabber", fileName);
        outputFile.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(outputFile, false))
        {
            writer.append(textContent + "\n");
            writer.flush();
        }
        catch (IOException e) {
        }
        return outputFile;
    }

    /**
     * Sets which plan offers appear for the owned plan. Owning plusbasic hides the full-price
     * bundle and ultimate and shows plusbundledis and plusultimatedis1. Owning plusbundle or
     * plusbundledis dims plusbasic and leaves plusultimatedis2 as the only ultimate offer. Owning
     * an ultimate variant dims plusbasic and plusbundle and hides plusbundledis.
     */
    public void updatePlanAvailability(String sku, LinkedHashMap<String, InAppProduct> products)
    {
        if ("plusbasic".equals(sku))
        {
            products.get("plusbasic").available = true;
            products.get("plusbundle").available = false;
            products.get("plusultimate").available = false;
            products.get("plusbundledis").available = true;
            products.get("plusultimatedis1").available = true;
            products.get("plusultimatedis2").available = false;
        }

        if ("plusbundle".equals(sku))
        {
            products.get("plusbasic").available = true;
            products.get("plusbasic").dimmed = true;
            products.get("plusbundle").available = true;
            products.get("plusultimate").available = false;
            products.get("plusbundledis").available = false;
            products.get("plusultimatedis1").available = false;
            products.get("plusultimatedis2").available = true;
        }

        if ("plusbundledis".equals(sku))
        {
            products.get("plusbasic").available = true;
            products.get("plusbasic").dimmed = true;
            products.get("plusbundle").available = false;
            products.get("plusbundledis").available = true;
            products.get("plusultimate").available = false;
            products.get("plusultimatedis1").available = false;
            products.get("plusultimatedis2").available = true;
        }

        if ((sku == "plusultimate") || (sku == "plusultimatedis1") || (sku == "plusultimatedis2"))
        {
            products.get("plusbasic").dimmed = true;
            products.get("plusbasic").available = true;
            products.get("plusbundle").dimmed = true;
            products.get("plusbundle").available = true;
            products.get("plusbundledis").available = false;
        }
    }

    /**
     * Reads the whole response body line by line and joins the lines with newlines, dropping the
     * final line break: lines a and b come back as a, a newline and b. An empty body, a malformed
     * URL and an I/O error all return the text EMPTY. The read blocks, and Android refuses network
     * access on the main thread, so this must run on a worker thread.
     */
    public String fetchUrlText(String stringUrl)
    {
        String textResult = "EMPTY";
        try
        {
            URL url = new URL(stringUrl);
            URLConnection urlConnection = url.openConnection();
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream())))
            {
                String inputLine = null;
                while ((inputLine = bufferedReader.readLine()) != null)
                {
                    if (textResult.equals("EMPTY"))
                        textResult = inputLine;
                    else
                        textResult += "\n" + inputLine;
                }
            }
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return textResult;
    }

    /**
     * Builds a fresh map of every purchasable item, all locked and available. First come the
     * entries of otherProductNames, paired by index with otherProductIds (productType 1). Then
     * come the background colors whose primeFlags entry is nonzero (productType 0). When the plus
     * key app is installed, plusbasic starts unlocked.
     */
    public LinkedHashMap<String, InAppProduct> buildProductMap()
    {
        boolean isPlusKeyInstalled = isPlusKeyInstalled();
        LinkedHashMap<String, InAppProduct> products = new LinkedHashMap<>();
        String[] colorNames = resources.getStringArray(R.array.backgroundColors);
        String[] productNames = resources.getStringArray(R.array.otherProductNames);
        String[] productIds = resources.getStringArray(R.array.otherProductIds);
        int primeFlags[] = resources.getIntArray(R.array.primeFlags);
        int multiplier = 0;
        int counter = 0;

        for (String displayName : productNames)
        {
            InAppProduct product = new InAppProduct();
            product.displayName = displayName;
            product.sku = productIds[counter++];
            // The pre-decrement gives the named products sortOrder -1, -2, -3 and so on, while
            // backgrounds get their non-negative index in backgroundColors.
            product.sortOrder = --multiplier;
            product.locked = true;
            product.available = true;
            product.productType = 1;

            if (isPlusKeyInstalled && "plusbasic".equals(product.sku)) {
                product.locked = false;
            }

            products.put(product.sku, product);
        }

        counter = 0;

        for (String displayName : colorNames)
        {
            // primeFlags must be at least as long as backgroundColors.
            if (primeFlags[counter] != 0)
            {
                InAppProduct product = new InAppProduct();
                product.displayName = displayName;
                // The SKU is the name with all whitespace removed, lowercased in the default
                // locale, so Green Eggs gives greeneggs. Skipped colors still advance counter, so
                // sortOrder keeps the index in the full array and can have gaps.
                product.sku = displayName.replaceAll("\\s", "").toLowerCase(Locale.getDefault());
                product.sortOrder = counter;
                product.locked = true;
                product.available = true; /// Default to available
                product.productType = 0;
                products.put(product.sku, product);
            }

            counter += 1;
        }
        return products;
    }

    /**
     * Reads the platform's status_bar_height dimension in pixels and returns 0 when the platform
     * defines no such resource.
     */
    public int getStatusBarHeight()
    {
        String statusBarHeightStr = "status_bar_height";
        int result = 0;
        int resourceId = appContext.getResources().getIdentifier(statusBarHeightStr, "dimen", "android");
        if (resourceId > 0) {
            result = appContext.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Creates each tracker once and caches it in trackers. The method is synchronized, so two
     * threads asking for the same type at the same time get the same tracker. APP_TRACKER uses the
     * property id string, and both other types use the global_tracker XML configuration. Every
     * tracker created here has advertising id collection turned on.
     */
    synchronized Tracker getTracker(TrackerType trackerId)
    {
        if (!trackers.containsKey(trackerId))
        {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(appContext);
            Tracker t;

            if (trackerId == TrackerType.APP_TRACKER) {
                t = analytics.newTracker(resources.getString(R.string.propId));
            }
            else if (trackerId == TrackerType.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.global_tracker);
            } else {
                t = analytics.newTracker(R.xml.global_tracker);
            }
            t.enableAdvertisingIdCollection(true);
            trackers.put(trackerId, t);
        }
        return trackers.get(trackerId);
    }

    /**
     * A null view does nothing. The window token tells the input method which window's keyboard to
     * hide.
     */
    public void hideKeyboard(View view)
    {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The view takes focus first, since showSoftInput acts on the view that has input focus.
     * SHOW_IMPLICIT marks the request as not made directly by the user.
     */
    public void openSoftKeyboard(Activity activity, View view)
    {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null)
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * A network that is still connecting counts as connected, and no active network gives false.
     */
    public boolean isNetworkConnected()
    {
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return (info != null) && (info.isConnectedOrConnecting());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Pairs backgroundColors names by index with the layout resource ids in backgroundLayouts. An
     * entry that is not a resource reads as 0 and is skipped, as are names shorter than two
     * characters. The TypedArray is recycled once read, as the platform requires.
     */
    public Hashtable<String, Integer> getBackgroundLayoutMap()
    {
        String[] colorNames = resources.getStringArray(R.array.backgroundColors);
        TypedArray colorLayouts = resources.obtainTypedArray(R.array.backgroundLayouts);
        Hashtable<String, Integer> colorLayoutMap = new Hashtable<>();
        for (int i = 0; i < colorNames.length; i++)
        {
            String keyVal = colorNames[i];
            int layoutId  = colorLayouts.getResourceId(i, 0);
            if ((keyVal.length() > 1) && (layoutId != 0))
                colorLayoutMap.put(keyVal, layoutId);
        }
        colorLayouts.recycle();
        return colorLayoutMap;
    }

    /**
     * Second half of the purchase chain, called by the billing helper when the inventory query
     * ends, and it depends on products and productIds from queryPurchasedItems. On success each
     * product gets its store title, price and availability, owned ones are unlocked, and
     * updateProductStates applies the plan rules. On failure only plusbasic is marked not loaded.
     * listener is called in both cases, so it must be set before the query starts.
     */
    @Override
    public void onQueryInventoryFinished(BillingResult result, Inventory inventory)
    {
        appendDebugLog(appContext, "onQueryInventoryFinished:: Result is: " + result);

        if (result.isSuccess())
        {
            appendDebugLog(appContext, "onQueryInventoryFinished:: Result Successful.");
            for (int i = 0; i < products.size(); i++)
            {
                InAppProduct product = products.get(productIds[i]);
                String productId = product.sku;
                SkuDetails details = inventory.getSkuDetails(productId);

                // No details means the store returned nothing for this SKU, and the product is
                // marked unavailable.
                if (details != null) {
                    // The text before the first parenthesis is kept, so a title such as Gold (Some
                    // App) becomes "Gold " with its trailing space.
                    product.title = details.getTitle().split("\\(")[0];
                    product.priceText = details.getPriceText();
                    product.rawPrice = details.getRawPrice();
                    product.available = true;
                    product.parsePrice();
                }
                else {
                    product.available = false;
                }

                Purchase purchase = inventory.getPurchase(productId);
                // Only purchase state 0 unlocks. Other states leave the product locked as
                // buildProductMap made it, unless the plan rules in updateProductStates unlock it.
                if ((purchase != null) && (purchase.getPurchaseState() == 0)) {
                    product.locked = false;
                }

                products.get(productIds[i]).loaded = true;
            }
            updateProductStates(products);
        }
        else {
            products.get("plusbasic").loaded = false;
        }
        listener.onProductsReady(products, billingHelper);
    }

    /**
     * True only when the separate pluskey package is installed and its first signing certificate
     * matches this app's, so a package with that name signed by anyone else does not count. If the
     * package is not installed, the result is false.
     */
    public boolean isPlusKeyInstalled()
    {
        boolean result;
        try
        {
            PackageManager packageManager = appContext.getPackageManager();
            PackageInfo pluskeyPackage = packageManager.getPackageInfo("com.obnelix.topofmind.pluskey", PackageManager.GET_SIGNATURES);
            PackageInfo packageInfo    = packageManager.getPackageInfo("com.obnelix.topofmind", PackageManager.GET_SIGNATURES);
            String sig1 = pluskeyPackage.signatures[0].toCharsString();
            String sig2 = packageInfo.signatures[0].toCharsString();
            result = sig1.equals(sig2);
        }
        catch (android.content.pm.PackageManager.NameNotFoundException e) {
            result = false;
        }
        return result;
    }

    /**
     * Callback for the finished product map, passed together with the billing helper the map was
     * queried with.
     */
    public interface ProductsListener {
        void onProductsReady( LinkedHashMap<String, InAppProduct> products,
                              com.obnelix.topofmind.billing.BillingHelper billingHelper);
    }

    /**
     * Rebuilds products from resources, which discards lock states from any earlier query, then
     * asks for inventory details of every SKU. If setup isn't done or another async operation is
     * running, nothing is queried and listener is not called for this request.
     */
    public void queryPurchasedItems(com.obnelix.topofmind.billing.BillingHelper helperInstance)
    {
        products = new LinkedHashMap<>(buildProductMap());
        // Taking the keys as an array lets onQueryInventoryFinished walk the map by index in the
        // same order as skuList.
        productIds = products.keySet().toArray();
        ArrayList<String> skuList = new ArrayList<String>();

        for (int i = 0; i < products.size(); i++) {
            skuList.add(products.get(productIds[i]).sku);
        }

        appendDebugLog(appContext, "queryPurchasedItems:: skuList contains\n" + skuList);
        appendDebugLog(appContext, "queryPurchasedItems:: Calling queryInventoryAsync");

        if (helperInstance.isSetupDone() && (!helperInstance.isAsyncInProgress())) {
            helperInstance.queryInventoryAsync(true, skuList, this);
        }
    }

    /**
     * A pairing of text color and background color, read from a database row.
     */
    public static class ColorScheme extends SchemeBase implements Serializable
    {
        boolean selected;
        boolean applied;
        String backgroundKey;
        String label;

        ColorScheme() {
        }

        /**
         * The cursor must sit on a row holding every named column, since a missing column gives
         * index -1 and the read fails. label reads like "White on Blue". backgroundKey uses the
         * same whitespace-free lower-case form as background SKUs, but with the English locale.
         */
        ColorScheme(Cursor cursorObj) {
            int id = cursorObj.getInt(cursorObj.getColumnIndex("_id"));
            schemeId = cursorObj.getInt(cursorObj.getColumnIndex("scheme_id"));
            groupNumber = cursorObj.getInt(cursorObj.getColumnIndex("group_number"));
            groupName = cursorObj.getString(cursorObj.getColumnIndex("group_name"));
            textColor = cursorObj.getString(cursorObj.getColumnIndex("text"));
            backgroundName = cursorObj.getString(cursorObj.getColumnIndex("background"));
            label = textColor + " on " + backgroundName;
            backgroundKey = backgroundName.replaceAll("\\s", "").toLowerCase(Locale.ENGLISH);
        }
    }

    public static class GroupInfo
    {
        int groupId;
        String groupName;
        List<Integer> styleIds;
    }

    /**
     * One purchasable item: a plan, another product or a background color. locked means not yet
     * owned, available means it may be offered, dimmed marks items covered by an owned higher
     * plan, and loaded is set once store details were read.
     */
    public static class InAppProduct
    {
        String displayName;
        boolean loaded;
        boolean locked;
        boolean available;
        boolean dimmed;
        String sku;
        String title;
        String priceText;
        String rawPrice;
        int sortOrder;
        int productType; // 0 = background color, 1 = entry of otherProductIds
        double price;

        /**
         * Only the dollar sign is stripped before parsing, so $1.99 gives 1.99, while a price such
         * as 1,99 € fails to parse and becomes 0.0. rawPrice must be non-null.
         */
        void parsePrice()
        {
            Double doubleObj;
            try {
                doubleObj = Double.parseDouble(rawPrice.replace("$", ""));
            }
            catch (NumberFormatException e) {
                doubleObj = 0.0;
            }
            price = doubleObj;
        }
    }

    /**
     * A note together with its editing state. Its fields map to columns of the note table through
     * toContentValues and the Cursor constructor.
     */
    public static class Note extends NoteBase implements Serializable
    {
        boolean isCurrent;
        ContentValues values;

        /**
         * These defaults match the Cursor constructor's fallbacks: size 24 and style Normal.
         */
        Note() {
            content = "";
            alignment = "Center";
            style = "Normal";
            textSize = 24;
            fontIndex = 0;
        }

        /**
         * Removes anything between "<" and ">": "<b>Hi</b> there" becomes "Hi there". Entities
         * such as "&amp;" stay as they are. The result is also stored in plainText, which
         * toContentValues writes to note_plain, so call this first to keep that column current.
         */
        public String getPlainText()
        {
            plainText = content.replaceAll("<[^>]*>", "");
            return plainText;
        }

        /**
         * Inserts through DatabaseHelper and returns what insertNote returns; this note's id field
         * is not changed here.
         */
        int saveAndGetId()
        {
            return DatabaseHelper.getInstance(appContext).insertNote(this);
        }

        /**
         * Rewrites the row whose _id equals this note's id, so id must be set, as the Cursor
         * constructor does.
         */
        void updateInDatabase()
        {
            DatabaseHelper dbObj = DatabaseHelper.getInstance(appContext);
            ContentValues cv = this.toContentValues();
            String rowId = this.id;
            SQLiteDatabase db = dbObj.getWritableDatabase();
            db.update("note", cv, "_id = " + rowId, null);
        }

        /**
         * Maps the style name to 0 Normal, 1 Bold, 2 Italic and 3 Bold Italic, the same numbers as
         * Typeface.NORMAL, BOLD, ITALIC and BOLD_ITALIC. A null style is also reset to Normal,
         * while an unknown name gives 0 and is kept as it is.
         */
        public int getStyleIndex()
        {
            int index;
            if (style == null)
            {
                index = 0;
                style = "Normal";
            } else {
                switch (style) {
                    case "Italic":
                        index = 2;
                        break;
                    case "Normal":
                        index = 0;
                        break;
                    case "Bold Italic":
                        index = 3;
                        break;
                    case "Bold":
                        index = 1;
                        break;
                    default:
                        index = 0;
                        break;
                }
            }
            return index;
        }

        /**
         * Includes _id, so the same values can serve an insert or an update. The map is also kept
         * in the values field.
         */
        ContentValues toContentValues()
        {
            values = new ContentValues();

            values.put("_id",        id);
            values.put("note",       content);
            values.put("note_plain", plainText);
            values.put("align",      alignment);
            values.put("style",      style);
            values.put("size",       textSize);
            values.put("font",       fontIndex);

            return values;
        }

        /**
         * The cursor must sit on a note row. A size of 0 falls back to 24, and a null or empty
         * style falls back to Normal; alignment and font are taken as stored.
         */
        Note(Cursor cursorObj)
        {
            id        = cursorObj.getString(cursorObj.getColumnIndex("_id"));
            numericId = cursorObj.getInt(cursorObj.getColumnIndex("_id"));
            content   = cursorObj.getString(cursorObj.getColumnIndex("note"));
            plainText = cursorObj.getString(cursorObj.getColumnIndex("note_plain"));
            alignment = cursorObj.getString(cursorObj.getColumnIndex("align"));
            style     = cursorObj.getString(cursorObj.getColumnIndex("style"));
            textSize  = cursorObj.getInt(cursorObj.getColumnIndex("size"));
            fontIndex = cursorObj.getInt(cursorObj.getColumnIndex("font"));

            if (textSize == 0) {
                textSize = 24;
            }

            if ((style == null) || (style.length() == 0)) {
                style = "Normal";
            }
        }
    }

    /**
     * Stored note fields. id holds _id as text and numericId holds the same value as a number.
     */
    public static class NoteBase implements Serializable
    {
        String id;
        int numericId;
        String  content;
        String  plainText;
        String  alignment;
        String  style;
        int     textSize;
        int     fontIndex;
    }

    public static class SchemeBase implements Serializable
    {
        int schemeId;
        int groupNumber;
        String groupName;
        String textColor;
        String backgroundName;
    }

    /**
     * Settings of one home screen widget: its notes and backgrounds, and which of each is shown
     * now and next.
     */
    public static class WidgetConfig implements Comparable, Serializable
    {
        /**
         * Names are upper-cased in the English locale before comparing, so the order ignores case
         * and does not depend on the device language. A null name fails.
         */
        public static Comparator<WidgetConfig> nameComparator = (first, second) ->
                first.name.toUpperCase(Locale.ENGLISH).compareTo(second.name.toUpperCase(Locale.ENGLISH));

        String name;
        String cycleFrequency;
        String text;
        String colorGroupName;
        int currentBackgroundId;
        int nextBackgroundId;
        int currentNoteId;
        int nextNoteId;
        int currentNotePosition;
        int fontIndex;
        int colorGroupId;
        int widgetId;
        boolean useFont;
        boolean inUse;
        List<Integer> backgroundIds;
        List<Integer> noteIds;

        WidgetConfig()
        {
        }

        @Override
        public int compareTo(Object other)
        {
            return 0;
        }

        /**
         * Hands this object and widgetId to loadWidgetConfig, then returns this object for
         * chaining.
         */
        WidgetConfig load()
        {
            DatabaseHelper.getInstance(appContext).loadWidgetConfig(widgetId, this);
            return this;
        }

        /**
         * Removes every occurrence of id from noteIds and returns it, or 0 when it is absent.
         * remove(i) takes an int, so it removes by position, and the comparison unboxes the
         * Integer, so values are compared, not references. When the current note is removed,
         * cycleNoteId moves on to another note.
         */
        int removeId(int id)
        {
            int removedId = 0;

            for (int i = 0; i < noteIds.size(); i++)
            {
                if (noteIds.get(i) == id) {
                    removedId = noteIds.remove(i);
                    // The next entry has moved down to i, so i is checked again.
                    i--;
                }
            }

            if (currentNoteId == id) {
                // Update to the next current note id if removing the current id
                cycleNoteId();
            }
            return removedId;
        }

        /**
         * Rotates the pair: the old next note id moves to currentNoteId and a random different entry
         * of noteIds becomes nextNoteId. Example: noteIds [5, 7, 9] with nextNoteId 5 gives
         * currentNoteId 5 and nextNoteId 7 or 9. An empty list sets both to 0, and a single
         * entry sets both to that entry. Returns the new nextNoteId.
         */
        int cycleNoteId()
        {
            Random random = new Random();

            if (noteIds.size() == 0)
                currentNoteId = nextNoteId = 0;

            if (noteIds.size() == 1)
                currentNoteId = nextNoteId = noteIds.get(0);

            // With two or more entries the loop keeps drawing until it gets a value different from
            // nextNoteId. The list must therefore hold at least one such value, or the loop
            // never ends.
            if (noteIds.size() > 1) // Contain at least two notes
                do {
                    // Assign the current note id to be the old next note id
                    int index = random.nextInt(noteIds.size());
                    // The outgoing next note is copied to currentNoteId on every draw, including
                    // draws that repeat it. After the loop, currentNoteId holds the value nextNoteId
                    // had on entry.
                    currentNoteId = nextNoteId;

                    // Set the next note id to be the next different note id
                    int nextValue = noteIds.get(index);

                    if (nextValue != nextNoteId) {
                        nextNoteId = noteIds.get(index);
                        break;
                    }
                }
                while (true);

            return nextNoteId;
        }

        /**
         * Works like cycleNoteId, but on backgroundIds. A null list is first replaced by one
         * holding Defaults.backgroundId, so the single-entry case then sets both ids to 1.
         */
        int cycleBackgroundId()
        {
            Random random = new Random();

            if (backgroundIds == null) {
                backgroundIds = new ArrayList<Integer>();
                backgroundIds.add(Defaults.backgroundId);
            }

            // An empty list sets both ids to 1, not 0 as in cycleNoteId.
            if (backgroundIds.size() == 0) {
                nextBackgroundId = currentBackgroundId = 1;
            }

            if (backgroundIds.size() == 1) {
                nextBackgroundId = currentBackgroundId = backgroundIds.get(0);
            }

            // Same redraw rule as cycleNoteId: the loop ends only when the drawn value differs
            // from nextBackgroundId. currentBackgroundId ends up holding the value
            // nextBackgroundId had on entry.
            if (backgroundIds.size() > 1) // Contain at least two background
            {
                do {
                    // Assign the current background id to be the old background id
                    int index = random.nextInt(backgroundIds.size());
                    currentBackgroundId = nextBackgroundId;

                    // Set the background id to be next different background Id
                    int nextValue = backgroundIds.get(index);

                    if (nextValue != nextBackgroundId) {
                        nextBackgroundId = backgroundIds.get(index);
                        break;
                    }
                }
                while (true);
            }
            return nextBackgroundId;
        }

        /**
         * Writes this config through DatabaseHelper and returns its result.
         */
        boolean saveToDatabase()
        {
            DatabaseHelper dbObj = DatabaseHelper.getInstance(appContext);
            return dbObj.saveWidgetConfig(dbObj.getWritableDatabase(), this);
        }

        /**
         * Creating a config with an id fills it from its stored rows immediately through load().
         */
        WidgetConfig(int myId)
        {
            // The default background and an empty note list are in place before load, so they
            // stand unless load replaces them.
            backgroundIds = new ArrayList<Integer>();
            noteIds = new ArrayList<Integer>();
            backgroundIds.add(Defaults.backgroundId);
            widgetId = myId;
            this.load();
        }
    }

    /**
     * Fallback background id for widgets with no backgrounds set.
     */
    static final class Defaults {
        static final int backgroundId = 1;
    }

    /**
     * ECOMMERCE_TRACKER has no setup of its own in getTracker and shares the global configuration.
     */
    public enum TrackerType {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER
    }

    /**
     * Display options for a widget style. visible, editable and isDefault start true, and
     * sortIndex starts at 0.
     */
    public static class WidgetOptions implements Serializable
    {
        String name;
        String textColor;
        String backgroundName;
        String fontName;
        String alignment;
        String style;
        boolean enabled;
        boolean visible = true;
        boolean editable = true;
        boolean isDefault = true;
        int sortIndex = 0;
        int size;
    }

    /**
     * Font data read once from the font table. The four static groups list font ids 0 to 10 in a
     * fixed order, each id in one group.
     */
    public static class FontCatalog implements Serializable
    {
        static final ArrayList<Integer> group1FontIds = new ArrayList<>();
        static final ArrayList<Integer> group2FontIds = new ArrayList<>();
        static final ArrayList<Integer> group3FontIds = new ArrayList<>();
        static final ArrayList<Integer> group4FontIds = new ArrayList<>();
        private static FontCatalog instance = null;
        /**
         * Static, but every constructor call rebuilds it, so it holds the rows from the most
         * recent FontCatalog created.
         */
        static LinkedHashMap<Integer, ResolvedFontEntry> fontsById;
        String[] fontNames;
        Object[] fontKeys;

        static
        {
            group1FontIds.add(0);
            group1FontIds.add(3);
            group1FontIds.add(8);
            group1FontIds.add(7);
            group1FontIds.add(10);
            group2FontIds.add(2);
            group2FontIds.add(6);
            group3FontIds.add(4);
            group3FontIds.add(9);
            group4FontIds.add(1);
            group4FontIds.add(5);
        }

        /**
         * getInstance keeps a single instance for its callers.
         */
        FontCatalog()
        {
            fontsById = new LinkedHashMap<>();

            ResolvedFontEntry fontEntry;

            DatabaseHelper dbObj = DatabaseHelper.getInstance(appContext);
            SQLiteDatabase db = dbObj.getReadableDatabase();
            db.beginTransaction();
            // Reads every row of the font table. If two rows share a font_id, the later row's
            // entry replaces the earlier one but keeps its position in the map.
            Cursor cursorObj = db.query("font", null, null, null, null, null, null);
            if ((cursorObj.getCount() > 0) && (cursorObj.moveToFirst()))
            {
                while (!cursorObj.isAfterLast())
                {
                    fontEntry = new ResolvedFontEntry(cursorObj);
                    fontsById.put(fontEntry.fontId, fontEntry);
                    cursorObj.moveToNext();
                }
            }
            db.setTransactionSuccessful();
            db.endTransaction();
            cursorObj.close();

            fontKeys = fontsById.keySet().toArray();
            fontNames = new String[fontsById.size()];

            // fontsById.get(i) looks up by key, not by position, so this needs the stored font ids
            // to be exactly 0 through size minus 1.
            for (int i = 0; i < fontsById.size(); i++) {
                fontNames[i] = fontsById.get(i).fontName;
            }
        }

        /**
         * The catalog, and with it the database read, is built only on the first call; later calls
         * return the same object.
         */
        public static FontCatalog getInstance()
        {
            if (instance == null) {
                instance = new FontCatalog();
            }
            return instance;
        }

        /**
         * A fixed id-to-name table, built anew on each call without the database. Its names are
         * the ones ResolvedFontEntry recognises.
         */
        static LinkedHashMap<Integer, String> getFontNameMap()
        {
            LinkedHashMap<Integer, String> fontNames = new LinkedHashMap<Integer, String>();
            fontNames.put(0, "Default");
            fontNames.put(1, "Dancing Script");
            fontNames.put(2, "Dream Orphans");
            fontNames.put(3, "Inglobal");
            fontNames.put(4, "Kalam");
            fontNames.put(5, "Lobster Two");
            fontNames.put(6, "Merienda");
            fontNames.put(7, "Montserrat");
            fontNames.put(8, "Play Fair");
            fontNames.put(9, "Raleway");
            fontNames.put(10, "Roboto");
            fontNames.put(11, "Ubuntu");
            return fontNames;
        }

        /**
         * Id 0 returns the system default without a lookup. Any other id must be a key of
         * fontsById, and its stored font resource is loaded.
         */
        Typeface getTypeface(int fontId)
        {
            if (fontId == 0) { // Default
                return Typeface.DEFAULT;
            }
            return androidx.core.content.res.ResourcesCompat.getFont(appContext, fontsById.get(fontId).fontResId);
        }
    }

    /**
     * Result holder that applyWidgetShape fills.
     */
    public static class WidgetShape
    {
        int shapeResId;
        boolean isColorBackground;
        boolean isAnimated;
    }

    static class FontEntry implements Serializable {
        int fontId;
        int fontType;
        String fontName;
    }

    /**
     * A font row resolved to its bundled font resource.
     */
    static class ResolvedFontEntry extends FontEntry implements Serializable
    {
        int fontResId;

        ResolvedFontEntry() {
        }

        /**
         * A null or empty name is treated as Default, which maps to the same Roboto resource as
         * Roboto itself. A name that matches none of the checks leaves fontResId at 0.
         */
        ResolvedFontEntry(Cursor cursorObj)
        {
            int id = cursorObj.getInt(cursorObj.getColumnIndex("_id"));
            fontId = cursorObj.getInt(cursorObj.getColumnIndex("font_id"));
            fontName = cursorObj.getString(cursorObj.getColumnIndex("name"));
            fontType = cursorObj.getInt(cursorObj.getColumnIndex("type"));

            if ((fontName == null) || (fontName.isEmpty())) {
                fontName = "Default";
            }

            if (fontName.equals("Default")) {
                fontResId = R.font.roboto;
            }

            if (fontName.equals("Dancing Script")) {
                fontResId = R.font.dancing_script;
            }

            if (fontName.equals("Dream Orphans")) {
                fontResId = R.font.dream_orphans;
            }

            if (fontName.equals("Inglobal")) {
                fontResId = R.font.inglobal;
            }

            if (fontName.equals("Kalam")) {
                fontResId = R.font.kalam;
            }

            if (fontName.equals("Lobster Two")) {
                fontResId = R.font.lobstertwo;
            }

            if (fontName.equals("Merienda")) {
                fontResId = R.font.merienda;
            }

            if (fontName.equals("Montserrat")) {
                fontResId = R.font.montserrat;
            }

            if (fontName.equals("Play Fair")) {
                fontResId = R.font.playfair;
            }

            if (fontName.equals("Raleway")) {
                fontResId = R.font.raleway;
            }

            if (fontName.equals("Roboto")) {
                fontResId = R.font.roboto;
            }

            if (fontName.equals("Ubuntu")) {
                fontResId = R.font.ubuntu;
            }
        }
    }

    /**
     * Draws a bitmap inside a rectangle with rounded corners of the given radius, filling the
     * shape through a BitmapShader.
     */
    static class RoundedDrawable extends Drawable
    {
        private final RectF bounds = new RectF();
        private final float radius;
        private final BitmapShader shader;
        private final Paint paint;

        RoundedDrawable(Bitmap bitmap, float radius, boolean isRepeated)
        {
            this.radius = radius;

            // REPEAT tiles the bitmap across larger bounds, while CLAMP stretches its edge pixels
            // instead.
            if (isRepeated) {
                shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
            else {
                shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            }

            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(shader);
        }

        @Override
        public void draw(Canvas canvas)
        {
            canvas.drawRoundRect(bounds, radius, radius, paint);
        }

        @Override
        protected void onBoundsChange(Rect rect) {
            super.onBoundsChange(rect);
            // Only the width and height are kept; left and top are dropped, so the shape is always
            // drawn from the canvas origin.
            bounds.set(0, 0, rect.width(), rect.height());
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        /**
         * Color filters are ignored; only alpha reaches the paint.
         */
        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            /* This method left blank intentionally */
        }

        /**
         * TRANSLUCENT, because the rounded corners leave transparent pixels.
         */
        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
