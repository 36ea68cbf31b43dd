/*
 * Stores and migrates the app's notes, widget settings, color schemes, color groups and fonts, and
 * copies the database file to and from external storage for backups. Callers usually reach one
 * shared helper through getInstance. Readers such as getWidgetConfigMap, getNotesForWidget and
 * getColorGroups turn cursor rows into MyApp objects, and saveWidgetConfig, saveColorGroup and
 * insertNote write them back. Widget settings are key and value rows that loadWidgetConfig and
 * saveWidgetConfig must read and write under the same param names. Schema changes go through
 * onUpgrade, which creates missing tables, seeds widget settings from the widget table, and
 * rebuilds note and font by copying their shared columns into fresh tables.
 */
package com.obnelix.topofmind;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Wraps the app's SQLite file tomnow.db at schema version 41. It holds notes, per-widget settings
 * stored as one widget_conf row per widget and param, color schemes, color groups and fonts. Every
 * table uses INTEGER PRIMARY KEY AUTOINCREMENT, so ids of deleted rows are not reused.
 */
public class DatabaseHelper extends SQLiteOpenHelper implements Serializable, Cloneable {
    /**
     * This field is static, so every constructor and getInstance call replaces it with the latest
     * context passed in.
     */
    static Context appContext;

    /**
     * Taken from the constructor's context; resetColorSchemes reads its color arrays and label
     * strings from it.
     */
    Resources resources;

    /**
     * note_plain is a second text copy of note that fillNotePlain fills, and getAllNotes and
     * getNotesForWidget sort by it.
     */
    private String createNoteSql = String.format(
            "create table if not exists %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s TEXT, %s INTEGER, %s TEXT,  %s TEXT, %s TEXT, %s TEXT);",
            "note",
            "_id",
            "note",
            "note_plain",
            "size",
            "align",
            "style",
            "source",
            "font");

    /**
     * Holds one row per widget and note pair; onUpgrade groups these rows by widget_id to seed
     * widget_conf.
     */
    private String createWidgetSql = String.format(
            "create table if not exists %s (%s INTEGER PRIMARY KEY AUTOINCREMENT , %s INTEGER, %s INTEGER, %s INTEGER);",
            "widget",
            "_id",
            "widget_id",
            "note_id",
            "current_id");

    /**
     * A widget's settings are spread over rows of widget_id, param and value; value has TEXT
     * affinity, so numbers written there are stored as text and read back with getInt where
     * needed.
     */
    private String createWidgetConfSql = String.format(
            "create table if not exists %s (%s INTEGER PRIMARY KEY AUTOINCREMENT , %s INTEGER, %s TEXT, %s TEXT, %s INTEGER);",
            "widget_conf",
            "_id",
            "widget_id",
            "param",
            "value",
            "arg");

    /**
     * scheme_id is the id the rest of the code uses, separate from _id; group_number is matched
     * against product sortOrder in getSchemeIdsForGroups.
     */
    private String createColorSchemeSql = String.format(
            "create table if not exists %s (%s INTEGER PRIMARY KEY AUTOINCREMENT , %s INTEGER, %s INTEGER, %s TEXT, %s TEXT, %s TEXT);",
            "color_scheme",
            "_id",
            "scheme_id",
            "group_number",
            "group_name",
            "text",
            "background");

    /**
     * schemes holds style ids as a comma list such as "3,5", which getColorGroup and
     * getColorGroups split back into integers.
     */
    private String createColorGroupSql = String.format(
            "create table if not exists %s (%s INTEGER PRIMARY KEY AUTOINCREMENT , %s TEXT, %s TEXT);",
            "color_group",
            "_id",
            "name",
            "schemes");

    private String createMessageReadSql = String.format(
            "create table if not exists %s (%s INTEGER PRIMARY KEY AUTOINCREMENT , %s TEXT);",
            "message_read",
            "_id",
            "last_read_id");

    /**
     * type is the group number 0 to 3 that insertFonts assigns from the FontCatalog groups.
     */
    private String createFontSql = String.format(
            "create table if not exists %s (%s INTEGER PRIMARY KEY AUTOINCREMENT , %s INTEGER, %s TEXT, %s INTEGER);",
            "font",
            "_id",
            "font_id",
            "name",
            "type");


    /**
     * Set only by getInstance; the public constructor can still create further helpers on the same
     * file.
     */
    private static DatabaseHelper instance;

    public DatabaseHelper(Context context) {
        // Version 41 must stay in step with the target that migrate passes to onUpgrade and with
        // the threshold in refreshFonts.
        super(context, "tomnow.db", null, 41);
        this.appContext = context;
        new MyApp(context);
        this.resources = context.getResources();
    }

    /**
     * Writes one font row per entry of the catalog's name map, all inside one transaction. Keys
     * are read as 0 to size-1, and a key missing from that range gives a null name.
     */
    private void insertFonts(SQLiteDatabase sqLiteDatabase) {
        // The map is read by key 0, 1, 2 and so on rather than iterated, so font_id order is
        // numeric whatever the HashMap's own iteration order is.
        HashMap<Integer, String> fonts = MyApp.FontCatalog.getFontNameMap();

        // One transaction covers all inserts, so the rows are committed together rather than one
        // write per font.
        sqLiteDatabase.beginTransaction();
        int fontType = 0;
        for (int fontId = 0; fontId < fonts.size(); fontId++) {
            String fontName = fonts.get(fontId);
            // An id found in none of the four groups keeps the type of the id before it, or 0 for
            // the first id.
            if (MyApp.FontCatalog.group1FontIds.contains(fontId)) fontType = 0;
            else if (MyApp.FontCatalog.group2FontIds.contains(fontId)) fontType = 1;
            else if (MyApp.FontCatalog.group3FontIds.contains(fontId)) fontType = 2;
            else if (MyApp.FontCatalog.group4FontIds.contains(fontId)) fontType = 3;

            ContentValues values = new ContentValues();
            // font_id is the map key, separate from the table's own _id.
            values.put("font_id", fontId);
            values.put("name", fontName);
            values.put("type", fontType);
            // insert always adds a row, so callers empty font first; refreshFonts and the end of
            // onUpgrade both delete before calling this.
            sqLiteDatabase.insert("font", null, values);
        }
        sqLiteDatabase.setTransactionSuccessful();
        sqLiteDatabase.endTransaction();
    }

    /**
     * When updateFlag is set, this updates the row matching both keyField and paramField;
     * otherwise it inserts a new row. The caller decides the flag, and with the flag set but no
     * matching row, nothing is written.
     */
    private void upsert(SQLiteDatabase dbReference, ContentValues contentValues, String table,
                        String keyField, int keyValue, boolean updateFlag,
                        String paramField, String paramName) {
        String where;
        // The update clause matches one widget's one param, for example widget_id = 7 and param =
        // 'In_Use'.
        if (updateFlag) {
            where = keyField + " = " + keyValue + " and " + paramField + " = '" + paramName + "'";
            dbReference.update(table, contentValues, where, null);
        } else {
            dbReference.insert(table, null, contentValues);
        }
    }

    /**
     * The shared instance is built from the first context; later contexts only replace appContext.
     */
    public static DatabaseHelper getInstance(Context context) {
        appContext = context;
        if (instance == null) instance = new DatabaseHelper(context);
        return instance;
    }

    /**
     * A fresh config, so any field with no stored row keeps WidgetConfig's own default.
     */
    public MyApp.WidgetConfig getWidgetConfig(int appWidgetId) {
        MyApp.WidgetConfig widgetConfig = new MyApp.WidgetConfig();
        loadWidgetConfig(appWidgetId, widgetConfig);
        return widgetConfig;
    }

    /**
     * Fills the given config from the widget's param rows and returns it. Both lists are replaced
     * first, so reloading into a used config does not append to old ids. A widget with no rows
     * leaves every field except widgetId and the two empty lists unchanged.
     */
    public MyApp.WidgetConfig loadWidgetConfig(int appWidgetId, MyApp.WidgetConfig widgetConfig) {
        widgetConfig.noteIds = new ArrayList<>();
        widgetConfig.backgroundIds = new ArrayList<>();
        // The id is an int and is placed straight into the selection; all of the widget's param
        // rows come back in one cursor.
        Cursor cursor = getReadableDatabase().query(
                "widget_conf",
                null,
                "widget_id = " + appWidgetId,
                null, null, null, null);

        widgetConfig.widgetId = appWidgetId;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                String param = cursor.getString(cursor.getColumnIndex(
                        "param"));
                String value = cursor.getString(cursor.getColumnIndex(
                        "value"));
                // The same column is read as both text and number. Text that is not numeric reads
                // as 0 under SQLite's conversion.
                int valueNum = cursor.getInt(cursor.getColumnIndex(
                        "value"));

                // Rows with a null or empty value are skipped, so the matching fields keep their
                // earlier values, and an empty Note_Id or Scheme list stays empty.
                if (value != null && !value.isEmpty()) {
                    // Param names do not match the field names. saveWidgetConfig writes the same
                    // pairs, and the two methods must change together.
                    if ("Widget_Name".equals(param)) {
                        widgetConfig.name = value;
                    } else if ("Note_Id".equals(param)) {
                        // A comma list such as "4,7,9" becomes noteIds [4, 7, 9]. A piece that
                        // is not numeric throws NumberFormatException.
                        String[] values = value.split(",");
                        for (String paramValue : values) {
                            // valueNum serves as scratch for each piece here; no later branch for
                            // this row reads it.
                            valueNum = Integer.valueOf(paramValue).intValue();
                            widgetConfig.noteIds.add(Integer.valueOf(valueNum));
                        }
                    } else if ("Current_Note".equals(param)) {
                        // Current_Note sets currentNoteId from the number and text from the raw string.
                        widgetConfig.currentNoteId = valueNum;
                        widgetConfig.text = value;
                    } else if ("Next_Note".equals(param)) {
                        widgetConfig.nextNoteId = valueNum;
                    } else if ("Scheme".equals(param)) {
                        String[] values = value.split(",");
                        for (String paramValue : values) {
                            valueNum = Integer.valueOf(paramValue).intValue();
                            widgetConfig.backgroundIds.add(Integer.valueOf(valueNum));
                        }
                    } else if ("Next_Scheme".equals(param)) {
                        widgetConfig.nextBackgroundId = valueNum;
                    } else if ("Current_Scheme".equals(param)) {
                        widgetConfig.currentBackgroundId = valueNum;
                    } else if ("Cycle_Frequency".equals(param)) {
                        // Kept as raw text, so saveWidgetConfig writes back exactly what was read.
                        widgetConfig.cycleFrequency = value;
                    } else if ("In_Use".equals(param)) {
                        // Only the exact text T reads as true; F or any other non-empty text reads
                        // as false.
                        widgetConfig.inUse = "T".equals(value);
                    } else if ("Color_Group".equals(param)) {
                        widgetConfig.colorGroupName = value;
                    } else if ("Color_Group_ID".equals(param)) {
                        widgetConfig.colorGroupId = valueNum;
                    } else if ("Font_Choice".equals(param)) {
                        widgetConfig.fontIndex = valueNum;
                    }
                    // Use_Font holds the boolean useFont, which ContentValues stores as 1 or 0.
                    if ("Use_Font".equals(param)) widgetConfig.useFont = valueNum == 1 ? true : false;
                }
                cursor.moveToNext();
            }
        }
        // Reached for a widget with rows and without, so the cursor is closed on every normal
        // return.
        cursor.close();
        return widgetConfig;
    }

    /**
     * Writes In_Use = F for the widget, so loadWidgetConfig then reads inUse as false.
     */
    public void markWidgetUnused(int appWidgetId) {
        SQLiteDatabase dbReference = this.getWritableDatabase();
        // Selection arguments bind the id and the param name, so only this widget's In_Use rows
        // match.
        Cursor cursor = dbReference.query("widget_conf", null, "widget_id = ? and param = ?",
                new String[] {String.valueOf(appWidgetId), "In_Use"}, null, null, null);
        // With one or more In_Use rows they are all updated to F; with none, a new row is
        // inserted, so afterwards the widget always reads In_Use F.
        boolean updateFlag = cursor.getCount() > 0;

        ContentValues contentValues = new ContentValues();
        contentValues.put("widget_id", appWidgetId);
        contentValues.put("param", "In_Use");
        contentValues.put("value", "F");
        this.upsert(dbReference, contentValues, "widget_conf", "widget_id", appWidgetId, updateFlag,
                "param", "In_Use");

        cursor.close();
    }

    /**
     * Rebuilds color_scheme from resource arrays, with one scheme per background and text pair
     * whose color strings differ. With the same three colors in both arrays this gives 3 × 3 − 3 =
     * 6 schemes, with ids 1 to 6 and group numbers 0 to 2 taken from the background's position.
     */
    public void resetColorSchemes() {
        // Every existing scheme row is removed first, so running this again never duplicates
        // schemes.
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        sqLiteDatabase.delete("color_scheme",null,null);

        String joinText = this.resources.getString(R.string.colorSchemeJoinText);
        String[] textColors = this.resources.getStringArray(R.array.textColors);
        String[] backgroundColors = this.resources.getStringArray(R.array.backgroundColors);
        // This array is indexed by background position, so primeFlags needs at least as many
        // entries as backgroundColors.
        int[] primeFlags = this.resources.getIntArray(R.array.primeFlags);
        String backgroundString = this.resources.getString(R.string.backgroundString);
        String textString = this.resources.getString(R.string.textString);

        // Both counters advance once per background, so both always equal the background's
        // position in backgroundColors.
        int textColorGroup = 0;
        int backgroundColorGroup = 0;
        // Starting at 1 makes the first scheme_id 1, and ids stay without gaps because skipped
        // same-color pairs take no number.
        int schemeCount = 1;
        // Insertion order keeps the ids ascending when they are copied out below.
        LinkedHashMap<Integer,MyApp.ColorScheme> newColorSchemes = new LinkedHashMap<>();
        for (String b : backgroundColors) {
            for (String t : textColors) {
                 // Every scheme under one background shares this groupName, the color followed by
                 // backgroundString.
                 String bgrndName = b + " " + backgroundString;
                 // Equal text and background strings produce no scheme and use up no scheme id.
                 if (!b.equals(t)) {
                     MyApp.ColorScheme newColorScheme = new MyApp.ColorScheme();
                     // The label is the text color, joinText and the background color, separated
                     // by single spaces.
                     newColorScheme.label = t + " " + joinText + " " + b;
                     newColorScheme.schemeId = schemeCount++;
                     newColorScheme.groupNumber = backgroundColorGroup;
                     newColorScheme.groupName = bgrndName;
                     newColorScheme.textColor = t;
                     newColorScheme.backgroundName = b;
                     newColorScheme.applied = primeFlags[textColorGroup] != 0;

                     newColorSchemes.put(newColorScheme.schemeId, newColorScheme);
                 }
            }
            backgroundColorGroup++;
            textColorGroup++;
        }

        // Keys come out in insertion order, so rows are inserted by ascending scheme_id.
        Object[] colorSchemeIds = newColorSchemes.keySet().toArray();
        try {
            // The new rows commit together; the delete above ran before and outside this
            // transaction.
            sqLiteDatabase.beginTransaction();
            String insertColorScheme = "insert into color_scheme (scheme_id,group_number,group_name,text,background) values (?,?,?,?,?);";

            // The statement is compiled once and rebound for each row. Numbers are bound as text,
            // and the INTEGER column affinity stores numeric text such as "12" as the integer 12.
            SQLiteStatement insertStmt = sqLiteDatabase.compileStatement(insertColorScheme);

            for (Object schemeId : colorSchemeIds) {
                insertStmt.bindString(1,""+newColorSchemes.get(schemeId).schemeId);
                insertStmt.bindString(2,""+newColorSchemes.get(schemeId).groupNumber);
                insertStmt.bindString(3,""+newColorSchemes.get(schemeId).groupName);
                insertStmt.bindString(4,""+newColorSchemes.get(schemeId).textColor);
                insertStmt.bindString(5,""+newColorSchemes.get(schemeId).backgroundName);
                // Each execute inserts one row, and the next pass rebinds all five values over the
                // previous ones.
                insertStmt.execute();

            }
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            // endTransaction in finally ends the transaction even if an insert throws, and without
            // setTransactionSuccessful the inserts are rolled back.
            sqLiteDatabase.endTransaction();
        }
    }

    /**
     * Replaces every font row with the current catalog, but only when the opened database is
     * already at version 41 or later.
     */
    void refreshFonts() {
        SQLiteDatabase sqLiteDatabase;

        // Opening through the helper runs onCreate or onUpgrade first when needed, so the version
        // read here is normally already 41.
        SQLiteDatabase dbReference = this.getReadableDatabase();
        int dbVersion = dbReference.getVersion();
        if (dbVersion >= 41) {
            sqLiteDatabase = this.getReadableDatabase();
            // All rows are removed before insertFonts refills them, so each font ends with exactly
            // one row.
            sqLiteDatabase.delete("font",null,null);
            insertFonts(sqLiteDatabase);
        }
    }

    /**
     * Removes every param row for the widget.
     */
    public void deleteWidgetConfig(int appWidgetId) {
        // Removes the widget's settings only; its rows in widget and note stay.
        this.getWritableDatabase().delete("widget_conf", "widget_id = " + appWidgetId, null);
    }

    /**
     * Overwrites the live tomnow.db with the named file from AttentionGrabber on external storage.
     * Any exception, including a missing backup file, returns false.
     */
    public boolean restoreBackup(String backup) {
        try {
            // Backups live in the AttentionGrabber folder at the external storage root, the same
            // place backupToFile writes them.
            File sd = Environment.getExternalStorageDirectory();
            File backupDB;
            File currentDB;
            // appContext is whichever context was passed most recently to the constructor or
            // getInstance.
            currentDB = appContext.getDatabasePath("tomnow.db");
            backupDB =  new File(sd + "/AttentionGrabber/" + backup);
            // Open connections would keep showing the replaced file; they reopen on next use.
            if (instance != null) instance.close();
            // This helper is closed too, for when it is not the shared instance.
            close();

            // Opening the output stream truncates tomnow.db, and try-with-resources closes both
            // streams even when the copy throws.
            try (FileInputStream inStream = new FileInputStream(backupDB);
                 FileOutputStream outStream = new FileOutputStream(currentDB)) {
                FileChannel src = inStream.getChannel();
                FileChannel dst = outStream.getChannel();

                // Copies src.size() bytes from the start of the backup into the database file.
                dst.transferFrom(src, 0, src.size());
                outStream.flush();

                dst.close();
                src.close();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The copy is named backup-<timestamp>.db, using the format from timestamp().
     */
    public boolean backup() {
        // Names change once per second, so a second backup within the same second writes over the
        // first.
        String timestamp = timestamp();
        return backupToFile("backup-" + timestamp + ".db");
    }

    /**
     * Copies each non-empty note into note_plain, matching rows by _id. Rows whose note is null or
     * empty keep whatever note_plain they had.
     */
    void fillNotePlain(SQLiteDatabase sqLiteDatabase) {
        String where;

        // No selection, so every note row is visited.
        Cursor cursor = sqLiteDatabase.query(
                "note",
                null,
                null,
                null, null, null, null);

        // On an empty table moveToFirst leaves the cursor after the last row, so the loop does not
        // run.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            // The _id is read as text and placed directly into the where clause for this row's
            // update.
            String noteId = cursor.getString(cursor.getColumnIndex("_id"));
            String rawNote = cursor.getString(cursor.getColumnIndex("note"));
            if (rawNote != null && !rawNote.isEmpty()) {
                ContentValues values = new ContentValues();
                values.put("note_plain",rawNote);
                where = "_id = " + noteId;
                // Only the row with this _id is updated, with its note text copied unchanged into
                // note_plain.
                sqLiteDatabase.update("note", values, where, null);
            }
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Counts by opening a cursor over every row of the table; onUpgrade uses it to decide whether
     * widget_conf needs seeding.
     */
    public int countRows(SQLiteDatabase sqLiteDatabase, String tableName) {
        Cursor cursor = sqLiteDatabase.query(tableName,null,null,null,null,null,null);
        int rowCount = cursor.getCount();
        cursor.close();
        return rowCount;
    }

    /**
     * Sets current_id to 0 on every widget row where it is null, matching each row by its own _id.
     */
    void fixWidgetCurrentIds(SQLiteDatabase sqLiteDatabase) {
        String orderBy = "widget_id DESC";
        Cursor cursor = sqLiteDatabase.query(
                "widget",
                null,
                null,
                null, null, null, orderBy);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            // getString returns null for a NULL cell, which is how rows without a current_id are
            // found.
            String currentIdData = cursor.getString(cursor.getColumnIndex("current_id"));

            if (currentIdData == null) {
                String rowId = cursor.getString(cursor.getColumnIndex("_id"));
                ContentValues values = new ContentValues();
                // The text "0" goes into an INTEGER column and is stored as the number 0.
                values.put("current_id","0");
                String where = "_id = " + rowId;
                sqLiteDatabase.update("widget", values, where, null);
            }
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Copies the raw database file into AttentionGrabber on external storage under filename.
     * Returns false if storage is not mounted, tomnow.db does not exist, the folder cannot be
     * created, or any exception occurs.
     */
    public boolean backupToFile(String filename) {
        try {
            File sd = Environment.getExternalStorageDirectory();
            File currentDB;
            // Only the fully mounted state counts; read-only or missing storage makes the method
            // return false.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                currentDB = appContext.getDatabasePath("tomnow.db");
                File exportDir = new File(sd + "/AttentionGrabber");
                File file;
                if (currentDB.exists()) {
                    if (!exportDir.isDirectory()) {
                        // mkdirs also creates missing parent folders; if it fails, no copy is
                        // attempted.
                        if (!exportDir.mkdirs()) return false;
                    }
                    file = new File(sd + "/AttentionGrabber/" + filename);
                    // Opening the output stream truncates any file already at that name, so a
                    // repeated name replaces the older backup.
                    try (FileChannel src = new FileInputStream(currentDB).getChannel();
                         FileChannel dst = new FileOutputStream(file).getChannel()) {
                        // Copies the whole database file from position 0; both channels close when
                        // the block ends.
                        dst.transferFrom(src, 0, src.size());
                    }
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Only the color_group row is removed; widget_conf rows that name this group keep their
     * Color_Group and Color_Group_ID values.
     */
    public void deleteColorGroup(MyApp.GroupInfo colorGroup) {
        SQLiteDatabase dbReference = this.getWritableDatabase();
        // The id is written as a quoted literal, and the INTEGER column's affinity lets '5' match
        // the stored 5.
        String whereClause = "_id = '" + colorGroup.groupId + "'";
        dbReference.delete("color_group", whereClause,null) ;
    }

    /**
     * Runs the full upgrade path from oldVersion to 41 against the writable database.
     */
    public void migrate(int oldVersion) {
        // onUpgrade is called directly even when the file is already at 41, so the steps that run
        // on every upgrade, such as the note and font rebuild, run again.
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        onUpgrade(sqLiteDatabase,oldVersion,41);
    }

    /**
     * Keeps only configs that have a name, then rebuilds the map in nameComparator order. The
     * LinkedHashMap keeps that order while still keying by widgetId.
     */
    public LinkedHashMap<Integer,MyApp.WidgetConfig> getWidgetConfigMap() {
        LinkedHashMap<Integer,MyApp.WidgetConfig> widgetConfigMap = new LinkedHashMap<Integer, MyApp.WidgetConfig>();
        // Only widgets that have a Widget_Id row are visited.
        List<Integer> widgetIds = getWidgetIds();

        for (Integer widgetId : widgetIds) {
            // Each widget costs its own widget_conf query through getWidgetConfig.
            MyApp.WidgetConfig widgetConfig = getWidgetConfig(widgetId);
            if (widgetConfig.name != null && !widgetConfig.name.isEmpty()) widgetConfigMap.put(widgetId,widgetConfig);
        }

        LinkedHashMap<Integer,MyApp.WidgetConfig> hashMap = new LinkedHashMap<>();
        ArrayList<MyApp.WidgetConfig> list = new ArrayList<MyApp.WidgetConfig>(widgetConfigMap.values());
        // nameComparator decides the final order; the text order of ids from getWidgetIds is not
        // kept.
        Collections.sort(list,MyApp.WidgetConfig.nameComparator);
        for (MyApp.WidgetConfig widgetConfig : list)
            hashMap.put(widgetConfig.widgetId, widgetConfig);
        return hashMap;
    }

    /**
     * Returns the schema version stored in the database file, which is 41 after create or upgrade.
     */
    public int getVersion() {
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        return sqLiteDatabase.getVersion();
    }

    /**
     * Looks the name up in sqlite_master. A closed database or no result counts as absent.
     */
    boolean hasTable(SQLiteDatabase sqLiteDatabase, String table){
        if (!sqLiteDatabase.isOpen()) {
            return false;
        }
        // Bound arguments limit the count to entries of type table with exactly this name, so
        // views and indexes are not counted.
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[] {"table", table});
        if (!cursor.moveToFirst()) {
            return false;
        }
        // COUNT(*) always yields one row, and since table names are unique its value here is 0 or
        // 1.
        int count = cursor.getInt(0);
        cursor.close();
        return count > 0;
    }

    /**
     * Collects widget ids from the Widget_Id rows that saveWidgetConfig writes for each named
     * widget.
     */
    public List<Integer> getWidgetIds() {
        // value is a TEXT column, so the ascending order is text order.
        Cursor cursor = this.getReadableDatabase().query("widget_conf",null,"param = 'Widget_Id'",null,null,null,"value ASC");
        List<Integer> ids = new ArrayList<>();
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // The TEXT value is read with getInt, so "42" becomes 42.
                ids.add(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("value"))));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return ids;
    }

    /**
     * The default group has id 1, is named Default, and lists every style id from 0 to 420
     * inclusive, 421 in all.
     */
    public MyApp.GroupInfo defaultColorGroup() {
        MyApp.GroupInfo colorGroup = new MyApp.GroupInfo();
        colorGroup.styleIds = new ArrayList<>();
        // groupId 1 matches the _id that resetDefaultColorGroup writes for this group.
        colorGroup.groupId = 1;
        colorGroup.groupName = "Default";
        for (int i = 0; i <= 420; i++)
            colorGroup.styleIds.add(Integer.valueOf(i));
        return colorGroup;
    }

    /**
     * Replaces color_group row 1 with the default group, stored as "0,1,2,…,420". Deleting first
     * lets the insert reuse _id 1.
     */
    public void resetDefaultColorGroup() {
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        MyApp.GroupInfo colorGroup = defaultColorGroup();
        ContentValues values = new ContentValues();
        // Built as a comma list with no trailing comma, the form that getColorGroup splits.
        String colorSchemes = "";

        for (int styleId : colorGroup.styleIds) {
            if (colorSchemes.isEmpty())
                colorSchemes = "" + styleId;
            else
                colorSchemes = colorSchemes + "," + styleId;
        }
        // _id is set explicitly so the default group always sits at id 1.
        values.put("_id",1);
        values.put("name","Default");
        values.put("schemes",colorSchemes);
        sqLiteDatabase.delete("color_group","_id = 1",null);
        sqLiteDatabase.insert("color_group",null,values);
    }

    @Override
    public void onConfigure(SQLiteDatabase sqLiteDatabase) {
        super.onConfigure(sqLiteDatabase);
        // With write-ahead logging off, committed changes sit in tomnow.db itself rather than in a
        // separate log file, so the plain file copies in backupToFile and restoreBackup carry
        // them.
        sqLiteDatabase.disableWriteAheadLogging();
    }

    /**
     * Every statement uses create if not exists, so onUpgrade can call this to add missing tables
     * without touching existing ones.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Table order does not matter here, since none of these definitions references another
        // table.
        sqLiteDatabase.execSQL(createNoteSql);
        sqLiteDatabase.execSQL(createWidgetSql);
        sqLiteDatabase.execSQL(createMessageReadSql);
        sqLiteDatabase.execSQL(createWidgetConfSql);
        sqLiteDatabase.execSQL(createColorSchemeSql);
        sqLiteDatabase.execSQL(createColorGroupSql);
        sqLiteDatabase.execSQL(createFontSql);

        // Fills font on a fresh file; upgrades refill it at the end of onUpgrade.
        insertFonts(sqLiteDatabase);
    }

    /**
     * Runs on every version bump, whatever the old version. The order is: create missing tables,
     * seed widget_conf from widget if it is empty, rebuild widget below version 20, then rebuild
     * note and font to the current columns and refill font from the catalog.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Read before onCreate makes note, so the legacy notes table is migrated only when note
        // was missing.
        boolean hadNoteTable = hasTable(sqLiteDatabase, "note");
        onCreate(sqLiteDatabase);
        // notes is the legacy table; its rows are copied only when note did not exist before this
        // upgrade.
        if (hasTable(sqLiteDatabase,"notes")) {
            if (!hadNoteTable) {
                Cursor legacyNotes = sqLiteDatabase.query(
                        "notes",
                        null,
                        null,
                        null, null, null, "tomnow_widget_id DESC");

                legacyNotes.moveToFirst();
                while (!legacyNotes.isAfterLast()) {
                    int note_id = legacyNotes.getInt(legacyNotes.getColumnIndex("_id"));
                    String tomnow_note = legacyNotes.getString(legacyNotes.getColumnIndex("tomnow_note"));
                    int tomnow_text_size = legacyNotes.getInt(legacyNotes.getColumnIndex("tomnow_text_size"));
                    String tomnow_text_align = legacyNotes.getString(legacyNotes.getColumnIndex("tomenow_text_align"));
                    String tomnow_text_style;
                    // For oldVersion 11 or lower the style is not read from the row, and every
                    // migrated note gets Normal.
                    if (oldVersion <= 11)
                        tomnow_text_style = "Normal";
                    else
                        tomnow_text_style = legacyNotes.getString(legacyNotes.getColumnIndex("tomnow_text_style"));
                    int tomnow_widget_id = legacyNotes.getInt(legacyNotes.getColumnIndex("tomnow_widget_id"));

                    ContentValues noteValues = new ContentValues();
                    noteValues.put("note", tomnow_note);
                    // The legacy _id is kept so the widget row written next can point at it
                    // through note_id and current_id.
                    noteValues.put("_id", note_id);
                    noteValues.put("size", tomnow_text_size);
                    noteValues.put("align", tomnow_text_align);
                    noteValues.put("style", tomnow_text_style);

                    ContentValues widgetValues = new ContentValues();
                    widgetValues.put("widget_id", tomnow_widget_id);
                    widgetValues.put("note_id", note_id);
                    // current_id starts as the note itself; a widget with several legacy rows gets
                    // one widget row per note.
                    widgetValues.put("current_id", note_id);

                    /* Insert */
                    sqLiteDatabase.insert("note", null, noteValues);
                    sqLiteDatabase.insert("widget", null, widgetValues);

                    legacyNotes.moveToNext();
                }
                legacyNotes.close();
            }
        }
        // create if not exists makes this a no-op after onCreate above.
        sqLiteDatabase.execSQL(createWidgetConfSql);
        // Seeding runs only while widget_conf is empty, so a later upgrade never overwrites saved
        // widget settings.
        if (countRows(sqLiteDatabase,"widget_conf") == 0) {
            MyApp.WidgetConfig widgetConfig = new MyApp.WidgetConfig();
            int lastWidgetId;
            boolean firstFlag = true;

            // Deletes from a table just found to be empty, so no rows are lost here.
            sqLiteDatabase.delete("widget_conf", null, null);
            lastWidgetId = 0;

            widgetConfig.noteIds = new ArrayList<>();
            widgetConfig.backgroundIds = new ArrayList<>();

            // Descending widget_id keeps all rows of one widget together, so a change of id marks
            // the end of the previous widget.
            String orderBy = "widget_id DESC";
            Cursor cursor = sqLiteDatabase.query(
                    "widget",
                    null,
                    null,
                    null, null, null, orderBy);

            int widgetNumber = 1;

            // An empty widget table saves nothing and leaves widget_conf empty.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int widgetIdInt = cursor.getInt(cursor.getColumnIndex("widget_id"));
                    int noteIdInt = cursor.getInt(cursor.getColumnIndex("note_id"));

                    // A new widget id first saves the config gathered so far, then starts a fresh
                    // one.
                    if (widgetIdInt != lastWidgetId) {

                        if (!firstFlag) {
                            // Both cycle calls run on the finished config right before it is
                            // written.
                            widgetConfig.cycleNoteId();
                            widgetConfig.cycleBackgroundId();

                            // Writes through the database handed to onUpgrade rather than opening
                            // the helper again.
                            saveWidgetConfig(sqLiteDatabase, widgetConfig);
                            // A fresh config with new lists, so notes and schemes of the previous
                            // widget do not carry over.
                            widgetConfig = new MyApp.WidgetConfig();
                            widgetConfig.noteIds = new ArrayList<>();
                            widgetConfig.backgroundIds = new ArrayList<>();
                        }

                        // Names are zero-padded below 10, so widget 3 is named Widget 03 and
                        // widget 12 is named Widget 12.
                        if (widgetNumber < 10)
                            widgetConfig.name = "Widget 0" + widgetNumber++;
                        else
                            widgetConfig.name = "Widget " + widgetNumber++;

                        widgetConfig.widgetId = widgetIdInt;
                        // These fields are saved as Cycle_Frequency 0, In_Use F, Color_Group_ID 1
                        // and Color_Group Default, with all 421 default style ids as Scheme.
                        widgetConfig.cycleFrequency = "0";
                        // inUse false is saved as In_Use F, so seeded widgets show up in
                        // loadRecoverableWidgets.
                        widgetConfig.inUse = false;

                        MyApp.GroupInfo colorGroup = defaultColorGroup();
                        widgetConfig.colorGroupId = colorGroup.groupId;
                        widgetConfig.colorGroupName = colorGroup.groupName;
                        // The 421 default style ids become this widget's Scheme list.
                        widgetConfig.backgroundIds.addAll(colorGroup.styleIds);

                        firstFlag = false;
                        lastWidgetId = widgetIdInt;
                    }
                    // Every widget row adds its note_id, so a widget with notes 4 and 9 ends with
                    // noteIds [4, 9] in row order.
                    widgetConfig.noteIds.add(noteIdInt);

                    cursor.moveToNext();
                }
                /* the last widget has no following row to trigger its save */
                if (!firstFlag) {
                    widgetConfig.cycleNoteId();
                    widgetConfig.cycleBackgroundId();

                    saveWidgetConfig(sqLiteDatabase, widgetConfig);
                }
            }

        }

        // Also no-ops after onCreate, since these tables already exist.
        sqLiteDatabase.execSQL(createColorSchemeSql);
        sqLiteDatabase.execSQL(createColorGroupSql);

        // Databases older than version 20 get widget rebuilt with the current columns, keeping
        // only the columns both versions share.
        if (oldVersion < 20) {
            // The rename, recreate, copy and drop below commit together or not at all.
            sqLiteDatabase.beginTransaction();
            try {
                // Makes sure widget exists before its columns are read and the table is renamed.
                sqLiteDatabase.execSQL(createWidgetSql);
                // Column names of widget as it stands, read before the rename.
                List<String> columnsList = getColumnNames(sqLiteDatabase, "widget");

                /* Backup table */
                String sql = "ALTER table " + "widget" + " RENAME TO 'temp_" + "widget" + "'";
                // The old data now sits in temp_widget, which frees the name for the fresh table.
                sqLiteDatabase.execSQL(sql);

                /* Create new table */
                sqLiteDatabase.execSQL(createWidgetSql);

                /* get the common columns between the 2 tables */
                List<String> tempColumnsList = getColumnNames(sqLiteDatabase, "widget");
                // Columns that exist only in the old table are dropped. Columns only in the new
                // table start null, and fixWidgetCurrentIds later sets current_id to 0.
                columnsList.retainAll(tempColumnsList);

                /* restore data */
                String columnsSeperated = join(columnsList, ",");
                // If the shared columns are _id, widget_id and note_id, this runs INSERT INTO
                // widget (_id,widget_id,note_id) SELECT _id,widget_id,note_id from temp_widget.
                sql = String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", "widget", columnsSeperated, columnsSeperated, "widget");
                // Copies every row, but only through the columns both tables share.
                sqLiteDatabase.execSQL(sql);
                sql = "DROP table '" + "temp_" + "widget" + "'";
                sqLiteDatabase.execSQL(sql);

                sqLiteDatabase.setTransactionSuccessful();
            } finally {
                // Runs before endTransaction, inside the same transaction, so its updates commit
                // or roll back with the rebuild.
                fixWidgetCurrentIds(sqLiteDatabase);
                sqLiteDatabase.endTransaction();
            }
        }
        // Runs on every upgrade. note and font are each renamed, recreated from the current
        // definitions and refilled with their shared columns, all in one transaction.
        sqLiteDatabase.beginTransaction();
        try {
            // The note columns as they stood before this rebuild.
            List<String> columnsList = getColumnNames(sqLiteDatabase, "note");
            /* backup table */
            String sql = "ALTER table " + "note" + " RENAME TO 'temp_" + "note" + "'";
            sqLiteDatabase.execSQL(sql);

            /* create new table */
            sqLiteDatabase.execSQL(createNoteSql);

            /* get the common columns between the 2 tables */
            List<String> tempColumnsList = getColumnNames(sqLiteDatabase, "note");
            // Columns dropped from the definition lose their data; new ones such as note_plain
            // start null until fillNotePlain runs.
            columnsList.retainAll(tempColumnsList);

            /* restore data */
            String columnsSeperated = join(columnsList, ",");
            sql = String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", "note", columnsSeperated, columnsSeperated, "note");
            sqLiteDatabase.execSQL(sql);
            sql = "DROP table '" + "temp_" + "note" + "'";
            sqLiteDatabase.execSQL(sql);

            // font gets the same rename, recreate and copy as note, within the same transaction.
            columnsList = getColumnNames(sqLiteDatabase, "font");
        /* backup table */
            sql = "ALTER table " + "font" + " RENAME TO 'temp_" + "font" + "'";
            sqLiteDatabase.execSQL(sql);

        /* create new table */
            sqLiteDatabase.execSQL(createFontSql);

        /* get the common columns between the 2 tables */
            tempColumnsList = getColumnNames(sqLiteDatabase, "font");
            columnsList.retainAll(tempColumnsList);

        /* restore data */
            columnsSeperated = join(columnsList, ",");
            sql = String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", "font", columnsSeperated, columnsSeperated, "font");
            sqLiteDatabase.execSQL(sql);
            sql = "DROP table 'temp_" + "font" + "'";
            sqLiteDatabase.execSQL(sql);

            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            // Fills note_plain from note for the rebuilt rows.
            fillNotePlain(sqLiteDatabase);
            // Runs before endTransaction, so its updates belong to the same transaction as the
            // rebuild.
            sqLiteDatabase.endTransaction();
        }
        // onCreate above added the fonts to the rows kept, so font is emptied first and holds one
        // row per font.
        sqLiteDatabase.delete("font", null, null);
        insertFonts(sqLiteDatabase);
    }

    /**
     * ["a", "b", "c"] with "," gives "a,b,c"; an empty list gives "".
     */
    public String join(List<String> r, String delimiter) {
        StringBuilder sb = new StringBuilder();
        int size = r.size();
        for (int i = 0; i < size; i++) {
            if (i != 0) sb.append(delimiter);
            sb.append(r.get(i));
        }
        return sb.toString();
    }

    /**
     * Reads column names from a one-row query, since the cursor reports columns even when the
     * table is empty. Returns null if the query fails, for example when the table does not exist.
     */
    public List<String> getColumnNames(SQLiteDatabase sqLiteDatabase, String tablename){
        Cursor cursor = null;
        try {
            // limit 1 keeps the cursor small; only its column list is used.
            cursor = sqLiteDatabase.rawQuery("select * from " + tablename + " limit 1", null);
            if (cursor != null) {
                // The names are copied into an ArrayList because a list from Arrays.asList cannot
                // shrink, and callers run retainAll on the result.
                return new ArrayList<>(Arrays.asList(cursor.getColumnNames()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Saves through the helper's own writable database.
     */
    public boolean saveWidget(MyApp.WidgetConfig widgetConfig) {
        return saveWidgetConfig(this.getWritableDatabase(),widgetConfig);
    }

    /**
     * Writes each field of the config as one widget_conf row per param, all in one transaction.
     * Returns false without writing when the name is null or empty.
     */
    public boolean saveWidgetConfig(SQLiteDatabase dbReference, MyApp.WidgetConfig widgetConfig) {
        // A nameless config writes nothing, which matches getWidgetConfigMap ignoring configs
        // without a name.
        if (widgetConfig.name == null || widgetConfig.name.isEmpty()) return false;

        // Every row of this save commits together at setTransactionSuccessful below.
        dbReference.beginTransaction();

        // Looks for any row of this widget, whatever its param.
        Cursor cursor = dbReference.query("widget_conf", null, "widget_id = " + widgetConfig.widgetId, null, null, null, null);
        // This is true once the widget has any row, and then the plain params are updated in place
        // instead of inserted.
        boolean updateFlag = cursor.getCount() > 0;
        ContentValues contentValues;
        cursor.close();

        contentValues = new ContentValues();
        contentValues.put("widget_id", widgetConfig.widgetId);
        contentValues.put("param", "Widget_Name");
        contentValues.put("value", widgetConfig.name);
        this.upsert(dbReference, contentValues, "widget_conf", "widget_id", widgetConfig.widgetId, updateFlag,
                "param", "Widget_Name");

        // The same ContentValues object is reused; each put replaces the previous widget_id, param
        // and value.
        contentValues.put("widget_id", widgetConfig.widgetId);
        contentValues.put("param", "Widget_Id");
        // The int is stored in the TEXT column as text, which getWidgetIds reads back with getInt.
        contentValues.put("value", widgetConfig.widgetId);
        this.upsert(dbReference, contentValues, "widget_conf", "widget_id", widgetConfig.widgetId, updateFlag,
                "param", "Widget_Id");

        contentValues.put("widget_id", widgetConfig.widgetId);
        contentValues.put("param", "In_Use");
        // Stored as T or F, the two values that loadWidgetConfig and markWidgetUnused use.
        if (widgetConfig.inUse) contentValues.put("value", "T");
        else contentValues.put("value", "F");
        this.upsert(dbReference, contentValues, "widget_conf", "widget_id", widgetConfig.widgetId, updateFlag,
                "param", "In_Use");

        contentValues.put("widget_id", widgetConfig.widgetId);
        contentValues.put("param", "Current_Note");
        contentValues.put("value", widgetConfig.currentNoteId);
        this.upsert(dbReference, contentValues, "widget_conf", "widget_id", widgetConfig.widgetId, updateFlag,
                "param", "Current_Note");

        contentValues.put("widget_id", widgetConfig.widgetId);
        contentValues.put("param", "Next_Note");
        contentValues.put("value", widgetConfig.nextNoteId);
        this.upsert(dbReference, contentValues, "widget_conf", "widget_id", widgetConfig.widgetId, updateFlag,
                "param", "Next_Note");

        // noteIds [4, 7, 9] is stored as "4,7,9". An empty list stores "", which
        // loadWidgetConfig skips.
        String note_Ids = "";
        for (int noteId : widgetConfig.noteIds) {
            if (note_Ids.isEmpty()) note_Ids = "" + noteId;
            else note_Ids = note_Ids + "," + noteId;
        }
        String whereClause = "widget_id = " + widgetConfig.widgetId +
                " and " + "param" + " = '" + "Note_Id" + "'";
        // The list params, Font_Choice and Use_Font are deleted and inserted again, so their row
        // exists after the save whether or not it did before.
        dbReference.delete("widget_conf", whereClause, null);

        contentValues.put("widget_id", widgetConfig.widgetId);
        contentValues.put("param", "Note_Id");
        contentValues.put("value", note_Ids);
        // updateFlag false always inserts, and with the old row deleted just above exactly one
        // Note_Id row exists afterwards.
        this.upsert(dbReference, contentValues, "widget_conf", "widget_id", widgetConfig.widgetId, false,
                "param", "Note_Id");

        contentValues.put("widget_id", widgetConfig.widgetId);
        contentValues.put("param", "Current_Scheme");
        contentValues.put("value", widgetConfig.currentBackgroundId);
        this.upsert(dbReference, contentValues, "widget_conf", "widget_id", widgetConfig.widgetId, updateFlag,
                "param", "Current_Scheme");

        contentValues.put("widget_id", widgetConfig.widgetId);
        contentValues.put("param", "Next_Scheme");
        contentValues.put("value", widgetConfig.nextBackgroundId);
        this.upsert(dbReference, contentValues, "widget_conf", "widget_id", widgetConfig.widgetId, updateFlag,
                "param", "Next_Scheme");

        // Same comma format as Note_Id; an empty backgroundIds list stores an empty Scheme value.
        String scheme_ids = "";
        for (int backgroundId : widgetConfig.backgroundIds) {
            if (scheme_ids.isEmpty()) scheme_ids = "" + backgroundId;
            else scheme_ids = scheme_ids + "," + backgroundId;
        }
        whereClause = "widget_id = " + widgetConfig.widgetId +
                " and " + "param" + " = '" + "Scheme" + "'";
        dbReference.delete("widget_conf", whereClause, null);
        contentValues.put("widget_id", widgetConfig.widgetId);
        contentValues.put("param", "Scheme");
        contentValues.put("value", scheme_ids);
        // Insert only, after the delete above, so exactly one Scheme row remains.
        this.upsert(dbReference, contentValues, "widget_conf", "widget_id", widgetConfig.widgetId, false,
                "param", "Scheme");

        contentValues.put("widget_id", widgetConfig.widgetId);
        contentValues.put("param", "Color_Group");
        contentValues.put("value", widgetConfig.colorGroupName);
        this.upsert(dbReference, contentValues, "widget_conf", "widget_id", widgetConfig.widgetId, updateFlag,
                "param", "Color_Group");

        contentValues.put("widget_id", widgetConfig.widgetId);
        contentValues.put("param", "Color_Group_ID");
        contentValues.put("value", widgetConfig.colorGroupId);
        this.upsert(dbReference, contentValues, "widget_conf", "widget_id", widgetConfig.widgetId, updateFlag,
                "param", "Color_Group_ID");

        contentValues.put("widget_id", widgetConfig.widgetId);
        contentValues.put("param", "Cycle_Frequency");
        contentValues.put("value", widgetConfig.cycleFrequency);
        this.upsert(dbReference, contentValues, "widget_conf", "widget_id", widgetConfig.widgetId, updateFlag,
                "param", "Cycle_Frequency");

        whereClause = "widget_id = " + widgetConfig.widgetId +
                " and " + "param" + " = '" + "Font_Choice"  + "'";
        dbReference.delete("widget_conf", whereClause, null);

        contentValues.put("widget_id", widgetConfig.widgetId);
        contentValues.put("param", "Font_Choice");
        contentValues.put("value", widgetConfig.fontIndex);
        this.upsert(dbReference, contentValues, "widget_conf", "widget_id", widgetConfig.widgetId, false,
                "param", "Font_Choice");

        whereClause = "widget_id = " + widgetConfig.widgetId +
                " and " + "param" + " = '" + "Use_Font"  + "'";
        dbReference.delete("widget_conf", whereClause, null);

        contentValues.put("widget_id", widgetConfig.widgetId);
        contentValues.put("param", "Use_Font");
        // A Boolean is stored as 1 or 0, which matches the == 1 test in loadWidgetConfig.
        contentValues.put("value", widgetConfig.useFont);
        this.upsert(dbReference, contentValues, "widget_conf", "widget_id", widgetConfig.widgetId, false,
                "param", "Use_Font");

        // Commits every row written above; endTransaction then closes the transaction.
        dbReference.setTransactionSuccessful();
        dbReference.endTransaction();

        return true;
    }

    /**
     * Returns a group with an empty name and no ids when no row has this id. A schemes value of
     * "3,5" becomes styleIds [3, 5].
     */
    public MyApp.GroupInfo getColorGroup(int groupId) {
        MyApp.GroupInfo colorGroup = new MyApp.GroupInfo();
        colorGroup.styleIds = new ArrayList<>();
        colorGroup.groupName = "";
        // The id is matched as a quoted literal, which INTEGER affinity compares as a number.
        Cursor cursor = this.getReadableDatabase().query("color_group", null, "_id = '" + groupId + "'", null, null, null, null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            colorGroup.groupId = cursor.getInt(cursor.getColumnIndex("_id"));
            colorGroup.groupName = cursor.getString(cursor.getColumnIndex("name"));
            String values = cursor.getString(cursor.getColumnIndex("schemes"));
            // An empty schemes value splits into one empty piece, and Integer.valueOf then throws
            // NumberFormatException.
            String[] params = values.split(",");

            for (String paramValue : params) {
                int valueNum = Integer.valueOf(paramValue).intValue();
                colorGroup.styleIds.add(Integer.valueOf(valueNum));
            }
        }
        cursor.close();
        return colorGroup;
    }

    /**
     * Updates the group when a row with its groupId exists, otherwise inserts it. After an insert
     * the largest _id is returned, which with AUTOINCREMENT is the new row's id.
     */
    public int saveColorGroup(MyApp.GroupInfo colorGroup) {
        // styleIds [3, 5] becomes "3,5"; an empty list stores an empty string.
        String schemes = "";

        for (int schemeId : colorGroup.styleIds) {
            if (schemes.isEmpty())
                schemes = "" + schemeId;
            else
                schemes = schemes + "," + schemeId;
        }

        ContentValues values = new ContentValues();
        values.put("name", colorGroup.groupName);
        values.put("schemes", schemes);

        SQLiteDatabase dbReference = this.getWritableDatabase();
        // Only checks whether the id exists; the name order has no effect on a lookup by _id.
        Cursor cursor = dbReference.query("color_group", null, "_id = " + colorGroup.groupId, null, null, null, "name ASC");
        int count = cursor.getCount();
        // An existing row keeps its _id and gets the new name and schemes.
        if (count > 0)
            dbReference.update("color_group", values, "_id = " + colorGroup.groupId, null);
        else
            dbReference.insert("color_group", null, values);

        cursor.close();

        int id;
        if (count == 0) {
            // max(_id) is read right after the insert, on the same database handle.
            Cursor colorGroupcursor = dbReference.rawQuery("select max(_id) from color_group", null);
            colorGroupcursor.moveToFirst();
            id = colorGroupcursor.getInt(0);
            colorGroupcursor.close();
        }
        else id = colorGroup.groupId;

        return id;
    }

    /**
     * Groups come back in name order, and the LinkedHashMap keeps that order.
     */
    LinkedHashMap<Integer, MyApp.GroupInfo> getColorGroups() {
        MyApp.GroupInfo colorGroup;
        LinkedHashMap<Integer, MyApp.GroupInfo> colorGroups = new LinkedHashMap<Integer,MyApp.GroupInfo>();
        // No selection, so every group is returned, including the default group with id 1.
        Cursor cursor = this.getReadableDatabase().query("color_group", null, null, null, null, null, "name ASC");
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                colorGroup = new MyApp.GroupInfo();
                colorGroup.styleIds = new ArrayList<Integer>();
                colorGroup.groupId = cursor.getInt(cursor.getColumnIndex("_id"));
                colorGroup.groupName = cursor.getString(cursor.getColumnIndex("name"));
                String values = cursor.getString(cursor.getColumnIndex("schemes"));
                // Split and parsed the same way as in getColorGroup.
                String[] params = values.split(",");

                for (String paramValue : params) {
                    int valueNum = Integer.valueOf(paramValue).intValue();
                    colorGroup.styleIds.add(Integer.valueOf(valueNum));
                }
                // Keyed by _id, while iteration still follows name order.
                colorGroups.put(colorGroup.groupId,colorGroup);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return colorGroups;
    }

    /**
     * Returns an empty Note when no row has this id.
     */
    public MyApp.Note getNote(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        MyApp.Note note = new MyApp.Note();

        // Matches the note by its integer _id.
        Cursor cursor = db.query("note", null, "_id = " + id, null, null,null,null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // The Note is built from the cursor's current row.
            note = new MyApp.Note(cursor);
        }
        cursor.close();
        return note;
    }

    /**
     * Notes come back in note_plain order, keyed by numericId, and the LinkedHashMap keeps that
     * order.
     */
    public LinkedHashMap<Integer, MyApp.Note> getAllNotes() {
        LinkedHashMap<Integer, MyApp.Note> notes = new LinkedHashMap<>();
        String orderBy = "note_plain ASC";
        Cursor cursor = this.getReadableDatabase().query("note", null, null, null,null, null,  orderBy);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                MyApp.Note note = new MyApp.Note(cursor);
                notes.put(note.numericId, note);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return notes;
    }

    /**
     * Returns null, not an empty map, when the widget lists no notes.
     */
    public LinkedHashMap<Integer, MyApp.Note> getNotesForWidget(MyApp.WidgetConfig widgetConfig) {
        LinkedHashMap<Integer,MyApp.Note> myNotes = new LinkedHashMap<Integer,MyApp.Note>();
        SQLiteDatabase db = this.getReadableDatabase();
        String where = null;
        int count = widgetConfig.noteIds.size();
        if (count == 0) return null;

        // For ids [4, 7] the filter becomes _id = 4 OR _id = 7.
        for (int index = 0; index < count; index++)
            if (where == null)
                where = "_id = " + widgetConfig.noteIds.get(index);
            else
                where = where + " OR " +
                        "_id = " + widgetConfig.noteIds.get(index);

        // Notes come back sorted by note_plain, whatever order noteIds lists them in; ids with no
        // note row are simply missing from the map.
        Cursor cursor = db.query("note", null, where, null, null,null,"note_plain ASC");
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // i is the row's position in that sorted order.
            int i = 0;
            while (!cursor.isAfterLast()) {
                MyApp.Note note = new MyApp.Note(cursor);
                // currentNotePosition records the current note's position in note_plain order; if
                // it sorts second, currentNotePosition is 1. It is left unchanged when the current
                // note is not among the rows.
                note.isCurrent = note.numericId == widgetConfig.currentNoteId;
                if (note.isCurrent) {
                    widgetConfig.currentNotePosition = i;
                }
                myNotes.put(note.numericId, note);
                cursor.moveToNext();
                i++;
            }
        }
        cursor.close();
        return myNotes;
    }

    /**
     * Falls back to scheme 1, with text Red on background White, when no row has this id.
     */
    public MyApp.ColorScheme getColorScheme(int schemeId) {
        SQLiteDatabase db = this.getReadableDatabase();
        MyApp.ColorScheme colorScheme = new MyApp.ColorScheme();
        Cursor cursor = db.query("color_scheme", null, "scheme_id = " + schemeId, null, null,null,null);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            colorScheme.schemeId = cursor.getInt(cursor.getColumnIndex("scheme_id"));
            colorScheme.textColor = cursor.getString(cursor.getColumnIndex("text"));
            colorScheme.backgroundName = cursor.getString(cursor.getColumnIndex("background"));
            colorScheme.groupNumber = cursor.getInt(cursor.getColumnIndex("group_number"));
            colorScheme.groupName = cursor.getString(cursor.getColumnIndex("group_name"));
        } else {
            colorScheme.schemeId = 1;
            colorScheme.textColor = "Red,White".split(",")[0];
            colorScheme.backgroundName = "Red,White".split(",")[1];
        }
        cursor.close();
        return colorScheme;
    }

    /**
     * Adds nothing beyond the base close; restoreBackup calls it to close this helper's
     * connection.
     */
    @Override
    public void close() {
        super.close();
    }

    /**
     * Returns an empty list when any of the three plusultimate products is unlocked. Otherwise it
     * collects the scheme ids whose group_number equals the sortOrder of a locked product. All
     * three keys must be present in the map.
     */
    public List<Integer> getSchemeIdsForGroups(LinkedHashMap<String, MyApp.InAppProduct> registeredProducts) {
        SQLiteDatabase db = this.getReadableDatabase();
        String where = "";
        // Keys in insertion order, so keySet[i] pairs with the loop index.
        Object[] keySet = registeredProducts.keySet().toArray();
        MyApp.InAppProduct inAppProduct;
        List<Integer> schemeIds = new ArrayList<Integer>();
        if (!registeredProducts.get("plusultimate").locked
                || !registeredProducts.get("plusultimatedis1").locked
                || !registeredProducts.get("plusultimatedis2").locked)
            return schemeIds;

        // Every locked product, the three plusultimate ones included, adds its sortOrder to the
        // filter; two products with the same sortOrder just repeat a condition.
        for (int i = 0; i < registeredProducts.size(); i++) {
            inAppProduct = registeredProducts.get(keySet[i]);
            if (inAppProduct.locked) {
                if (where.equals(""))
                    where = "group_number = " + inAppProduct.sortOrder;
                else
                    where = where + " OR group_number = " + inAppProduct.sortOrder;
            }
        }

        // The three plusultimate products are all locked on this path, so where is never empty.
        Cursor cursor = db.query("color_scheme", null, where, null, null, null, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                schemeIds.add(cursor.getInt(cursor.getColumnIndex("scheme_id")));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return schemeIds;
    }

    /**
     * CONFLICT_REPLACE replaces any row with the same _id. The returned id is the largest _id in
     * note, which for a fresh insert is the new row.
     */
    public int insertNote(MyApp.Note note) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = note.toContentValues();
        db.insertWithOnConflict("note", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);

        // When CONFLICT_REPLACE overwrites a row whose _id is below the table's largest, the value
        // returned is that largest _id, not the replaced row's id.
        Cursor cursor = getReadableDatabase().rawQuery("select max(_id) from note", null);
        cursor.moveToFirst();
        int noteId = cursor.getInt(0);
        cursor.close();
        return noteId;
    }

    /**
     * Stores a separate copy of the note under a new _id and returns that id.
     */
    public int duplicateNote(MyApp.Note note) {
        // Content, alignment, style, size and font index are copied; the copy's id stays as a new
        // Note has it.
        MyApp.Note copy = new MyApp.Note();
        copy.content = note.content;
        copy.alignment = note.alignment;
        copy.style = note.style;
        copy.textSize = note.textSize;
        copy.fontIndex = note.fontIndex;
        copy.getPlainText();
        return insertNote(copy);
    }

    /**
     * The named configs whose widget is not on the home screen (In_Use F).
     */
    public ArrayList<MyApp.WidgetConfig> loadRecoverableWidgets() {
        ArrayList<MyApp.WidgetConfig> widgetConfigs = new ArrayList<>();
        // getWidgetConfigMap already drops nameless configs and sorts by name, so the result keeps
        // that name order.
        for (MyApp.WidgetConfig widgetConfig : getWidgetConfigMap().values())
            if (!widgetConfig.inUse) widgetConfigs.add(widgetConfig);
        return widgetConfigs;
    }

    /**
     * The format is a two-digit year, month and day joined by dots, then hours, minutes and
     * seconds. Locale.US keeps the digits ASCII.
     */
    public String timestamp() {
        final Calendar c = Calendar.getInstance();
        // HH is the 24-hour clock, so morning and evening backups never share a name.
        SimpleDateFormat sdf = new SimpleDateFormat("yy.MM.dd-HHmmss",Locale.US);
        return sdf.format(c.getTime());
    }

}
