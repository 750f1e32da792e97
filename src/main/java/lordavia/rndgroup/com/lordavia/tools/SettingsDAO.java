package lordavia.rndgroup.com.lordavia.tools;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

/**
 * The settings store: one SQLite table of named values, each a String or the bytes of a
 * serialized object. Opened through AnalyticsApplication.getAppContext().
 */
public class SettingsDAO extends SQLiteOpenHelper {

    private static final String DB_NAME = "settings.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "settings";

    public SettingsDAO() {
        super(AnalyticsApplication.getAppContext(), DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The value column has no declared type, so Strings stay text and bytes stay blobs.
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name TEXT NOT NULL UNIQUE, value)");
        // EvaAnalyticsService parses the session number on every event.
        ContentValues values = new ContentValues();
        values.put("name", "session_id");
        values.put("value", "0");
        db.insert(TABLE, null, values);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Inserts the setting or replaces its value.
     */
    public void updateSetting(String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Inserts the setting or replaces its value with the given bytes (a serialized object).
     */
    public void updateSetting(String name, byte[] value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The stored String, or the object deserialized from stored bytes (null when that fails).
     * A name never set reads as "".
     */
    public Object getSettingsValue(String name) {
        Object result = "";
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT value FROM " + TABLE + " WHERE name = ?", new String[]{name});
        try {
            if (cursor.moveToFirst()) {
                if (cursor.getType(0) == Cursor.FIELD_TYPE_BLOB) {
                    try {
                        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(0)));
                        result = in.readObject();
                        in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        result = null;
                    }
                } else {
                    result = cursor.getString(0);
                }
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * The row id of the setting, or -1 when it is absent.
     */
    public long getSettingsId(String name) {
        long id = -1;
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT _id FROM " + TABLE + " WHERE name = ?", new String[]{name});
        try {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        return id;
    }
}
