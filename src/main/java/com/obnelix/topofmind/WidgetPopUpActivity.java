/*
 * Shows a small menu over the home screen for one widget, opened from the widget's click intent.
 * onCreate makes the window untitled, transparent and undimmed, registers the activity as click
 * listener on five buttons, and reads the widget id from the extras. onClick routes each button:
 * home opens MainActivity, exit finishes, and cycle restarts UpdateWidgetService with
 * BUTTON_UPDATE for this widget. The two edit buttons open the note or widget editor and then
 * close the menu.
 */
package com.obnelix.topofmind;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.LinkedHashMap;

public class WidgetPopUpActivity extends Activity implements View.OnClickListener {
    TextView homeButton;
    TextView exitButton;
    TextView cycleButton;
    TextView editNoteButton;
    TextView editWidgetButton;
    /**
     * Stays 0 when the activity starts without extras. A cycle request with id 0 is then skipped
     * by UpdateWidgetService, and the edit buttons look up widget 0.
     */
    int widgetId;

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.buttonHome:
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                break;
            case R.id.buttonExit:
                finish();
                break;
            case R.id.buttonCycle:
                // BUTTON_UPDATE makes UpdateWidgetService advance this widget's note and scheme.
                // The menu stays open, so repeated taps keep cycling.
                Intent cycleIntent = new Intent(this, UpdateWidgetService.class);
                cycleIntent.setAction("BUTTON_UPDATE");
                cycleIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                MyApp.startServiceCompat(this, cycleIntent);
                break;
            // Opens the note currently shown, passing its currentNoteId as a string along with the note
            // count and the config. The popup closes afterwards.
            case R.id.buttonEditNote:
                DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);
                MyApp.WidgetConfig widgetConfig = dbHelper.getWidgetConfig(widgetId);
                LinkedHashMap<Integer, MyApp.Note> notes = dbHelper.getNotesForWidget(widgetConfig);
                Intent intentOut = new Intent(this, EditNoteActivity.class);
                intentOut.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                intentOut.putExtra("NOTE_EDIT_ACTION", "WIDGET_EXISTING");
                intentOut.putExtra("THE_ID", String.valueOf(widgetConfig.currentNoteId));
                intentOut.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                // A null notes map is sent as a count of 0.
                intentOut.putExtra("NumberOfNotesInWidget", notes == null ? 0 : notes.size());
                intentOut.putExtra("WidgetConfigIntentKey", widgetConfig);
                startActivity(intentOut);
                finish();
                break;
            case R.id.buttonEditWidget:
                Intent wizardIntent = new Intent(this, EditWidgetActivity.class);
                wizardIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                startActivity(wizardIntent);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView. Together with the transparent
        // background and the cleared dim flag, it lets the menu float over the home screen without
        // a title or a shaded backdrop.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setContentView(R.layout.widget_popup_layout);

        new MyApp(this);
        homeButton = findViewById(R.id.buttonHome);
        homeButton.setOnClickListener(this);
        // Each button gets its own new drawable, since one Drawable instance set on several views
        // would share its state.
        homeButton.setBackgroundDrawable(MyApp.createClickDrawable(R.color.WHITE));

        exitButton = findViewById(R.id.buttonExit);
        exitButton.setOnClickListener(this);
        exitButton.setBackgroundDrawable(MyApp.createClickDrawable(R.color.WHITE));

        cycleButton = findViewById(R.id.buttonCycle);
        cycleButton.setOnClickListener(this);
        cycleButton.setBackgroundDrawable(MyApp.createClickDrawable(R.color.WHITE));

        editWidgetButton = findViewById(R.id.buttonEditWidget);
        editWidgetButton.setOnClickListener(this);
        editWidgetButton.setBackgroundDrawable(MyApp.createClickDrawable(R.color.WHITE));

        editNoteButton = findViewById(R.id.buttonEditNote);
        editNoteButton.setOnClickListener(this);
        editNoteButton.setBackgroundDrawable(MyApp.createClickDrawable(R.color.WHITE));

        // Without extras, widgetId keeps its default of 0.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
            extras.getInt("INTEGER_KEY");
        }
    }
}
