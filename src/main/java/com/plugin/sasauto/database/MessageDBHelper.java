/*
 * Persists received messages and a single Auto flag in SQLite, and a user profile id in
 * SharedPreferences. Callers share one helper per application context through getMessageDbHelper,
 * and onCreate builds both tables on the first open. The flag table holds one row in normal use:
 * insertAutoStatus adds it, updateAutoStatus rewrites every row and getUserDetails reads the
 * first, so an update before any insert changes nothing. clearDatabase empties both tables but
 * leaves the stored profile id.
 */
package com.plugin.sasauto.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Stores the received messages and the user details, and keeps the last user profile id in
 * SharedPreferences.
 */
public class MessageDBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "sas_messages.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_MESSAGES = "messages";
    private static final String TABLE_USER_DETAILS = "user_details";
    private static final String COLUMN_IS_AUTO_ENABLED = "isAutoEnabled";
    private static final String PREFERENCES_NAME = "sas_fcm_notification_receiver";
    private static final String PREFERENCE_USER_PROFILE_ID = "userProfileId";

    private static MessageDBHelper messageDbHelper;
    private final Context context;

    private MessageDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * One helper per process. It holds the application context, so a new application (as in each
     * Robolectric test) gets a new helper.
     */
    public static synchronized MessageDBHelper getMessageDbHelper(Context context) {
        final Context applicationContext = context.getApplicationContext();
        // Compares by reference, so the cached helper is reused only while the application object
        // is the same one.
        if (messageDbHelper == null || messageDbHelper.context != applicationContext) {
            messageDbHelper = new MessageDBHelper(applicationContext);
        }
        return messageDbHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is the primary key and comes from the caller, so inserting a message whose id is
        // already stored fails, and insert then returns -1 rather than throwing.
        db.execSQL("CREATE TABLE " + TABLE_MESSAGES + " (id INTEGER PRIMARY KEY, time INTEGER, title TEXT,"
                + " messageBody TEXT, latitude TEXT, longitude TEXT, agency TEXT, eventId TEXT,"
                + " messageInputTime TEXT, user TEXT, messageType TEXT)");
        // Holds the flag as text, "true" or "false", with no key column.
        db.execSQL("CREATE TABLE " + TABLE_USER_DETAILS + " (" + COLUMN_IS_AUTO_ENABLED + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertMessage(Message message) {
        final ContentValues values = new ContentValues();
        values.put("id", message.id);
        values.put("time", message.time);
        values.put("title", message.title);
        values.put("messageBody", message.messageBody);
        values.put("latitude", message.latitude);
        values.put("longitude", message.longitude);
        values.put("agency", message.agency);
        values.put("eventId", message.eventId);
        values.put("messageInputTime", message.messageInputTime);
        values.put("user", message.user);
        values.put("messageType", message.messageType);
        getWritableDatabase().insert(TABLE_MESSAGES, null, values);
    }

    /**
     * Removes every message row, not just old ones; with no selection, all rows match.
     */
    public void deleteOldMessages() {
        getWritableDatabase().delete(TABLE_MESSAGES, null, null);
    }

    public UserDetails getUserDetails() {
        try (Cursor cursor = getReadableDatabase().query(TABLE_USER_DETAILS, new String[]{COLUMN_IS_AUTO_ENABLED},
                null, null, null, null, null, "1")) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            final UserDetails userDetails = new UserDetails();
            userDetails.isAutoEnabled = cursor.getString(0);
            return userDetails;
        }
    }

    public void insertAutoStatus(UserDetails userDetails) {
        final ContentValues values = new ContentValues();
        values.put(COLUMN_IS_AUTO_ENABLED, userDetails.isAutoEnabled);
        // Adds a row on every call, even when one exists; getUserDetails would still return only
        // the first.
        getWritableDatabase().insert(TABLE_USER_DETAILS, null, values);
    }

    public void updateAutoStatus(boolean isAutoEnabled) {
        final ContentValues values = new ContentValues();
        values.put(COLUMN_IS_AUTO_ENABLED, String.valueOf(isAutoEnabled));
        // With no where clause, every row takes the new value; on an empty table, nothing is
        // written.
        getWritableDatabase().update(TABLE_USER_DETAILS, values, null, null);
    }

    public void clearDatabase() {
        deleteOldMessages();
        // The profile id in SharedPreferences is not touched here.
        getWritableDatabase().delete(TABLE_USER_DETAILS, null, null);
    }

    public String getUserProfileIdFromPref() {
        // Returns null when no id has been saved yet.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(PREFERENCE_USER_PROFILE_ID, null);
    }

    public void saveUserDataToPref(String userProfileId) {
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(PREFERENCE_USER_PROFILE_ID, userProfileId).apply();
    }
}
