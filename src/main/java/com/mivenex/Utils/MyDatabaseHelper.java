package com.mivenex.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app database (&lt;UtilsFile.getPath(distribution)&gt;/app.db, opened by DbUtil): a key/value
 * table "appdata" (cached config, saved trees, settings), the GPS points waiting for upload
 * "gpslog" (skey = time, val = request JSON; ActionTrackSync reads it oldest first) and the BLE
 * control commands waiting for upload "blectrl" (id, cmd).
 */
public class MyDatabaseHelper extends SQLiteOpenHelper
{
    /**
     * Table names are joined into SQL text and never bound, so they must stay plain identifiers.
     */
    static final String TB_DATA = "appdata";
    static final String TB_GPSLOG = "gpslog";
    static final String TB_BLECTRL = "blectrl";

    public MyDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        createTables(db);
    }

    /**
     * Tables are only added; rows kept by an older version stay.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // CREATE TABLE IF NOT EXISTS makes this repeatable. Raising the version adds new tables
        // but leaves the column layout of existing ones unchanged.
        createTables(db);
    }

    void createTables(SQLiteDatabase db)
    {
        // skey is the primary key, so the CONFLICT_REPLACE writes below overwrite by key instead
        // of adding a second row.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TB_DATA + " (skey TEXT PRIMARY KEY, val TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TB_GPSLOG + " (skey TEXT PRIMARY KEY, val TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TB_BLECTRL + " (id TEXT PRIMARY KEY, cmd TEXT)");
    }

    /**
     * "" when the key is not stored.
     */
    public String getValue(String key)
    {
        return getValue(key, "");
    }

    public String getValue(String key, String def)
    {
        // The cursor is closed in finally, including on both early returns.
        Cursor c = getReadableDatabase().query(TB_DATA, new String[]{"val"}, "skey=?", new String[]{key}, null, null, null);
        try
        {
            if (c.moveToFirst())
            {
                String val = c.getString(0);
                // A row stored with a NULL val reads as def, the same as a missing row.
                return (val == null) ? def : val;
            }
            return def;
        }
        finally
        {
            c.close();
        }
    }

    public void setValue(String key, String value)
    {
        ContentValues cv = new ContentValues();
        cv.put("skey", key);
        cv.put("val", value);
        getWritableDatabase().insertWithOnConflict(TB_DATA, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns the new row id, -1 on failure.
     */
    public int addGpsLog(String key, String value)
    {
        ContentValues cv = new ContentValues();
        cv.put("skey", key);
        cv.put("val", value);
        // A point with the same time key replaces the one waiting. The long row id is cast to int.
        return (int) getWritableDatabase().insertWithOnConflict(TB_GPSLOG, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns the number of rows removed.
     */
    public int delGpsLog(String key)
    {
        // 0 when nothing was stored under key.
        return getWritableDatabase().delete(TB_GPSLOG, "skey=?", new String[]{key});
    }

    public int addCtrl(String id, String cmd)
    {
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("cmd", cmd);
        // A second command for the same id replaces the one still waiting.
        return (int) getWritableDatabase().insertWithOnConflict(TB_BLECTRL, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public int delBleCtrl(String id)
    {
        return getWritableDatabase().delete(TB_BLECTRL, "id=?", new String[]{id});
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit)
    {
        return getReadableDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }
}
