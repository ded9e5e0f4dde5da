/*
 * Wraps one MyDatabaseHelper, opened lazily on an app.db file under the distribution path, and
 * exposes key-value, GPS log and control operations on it. Each accessor first calls init, which
 * opens the helper only when none is held. init returns false if SQLite cannot open the file, and
 * the accessor then returns a fallback (empty string, defVal or -1) instead of touching db.
 * getInstance keeps one process-wide object built from the application context. clear closes the
 * helper, so the next call reopens it.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;

public class DbUtil
{
    private static DbUtil instance = null;
    private MyDatabaseHelper db;
    public boolean mInit = false;
    Context _context;

    public DbUtil(Context context)
    {
        _context = context;
        init();
    }

    /**
     * Lazy singleton created from the application context; creation is not synchronized.
     */
    public static DbUtil getInstance()
    {
        if (instance==null)
            instance = new DbUtil(MyApplication.getInstance());
        return instance;
    }

    /**
     * Goes through the shared instance, not through objects made with the public constructor.
     */
    public static MyDatabaseHelper getDatabase()
    {
        getInstance().init();
        return instance.db;
    }

    /**
     * Both database getters act on the shared instance, not necessarily on this object.
     */
    public SQLiteDatabase getReadableDatabase()
    {
        getInstance().init();
        return instance.db.getReadableDatabase();
    }

    public SQLiteDatabase getWritableDatabase()
    {
        getInstance().init();
        return instance.db.getWritableDatabase();
    }

    public boolean init()
    {
        if (db != null) return true;

        try
        {
            // Opening with version 4 and calling getWritableDatabase at once makes open failures
            // surface here. Only SQLiteCantOpenDatabaseException is caught; other exceptions
            // propagate to the caller.
            String path = UtilsFile.getPath(Distribute.distribute())+"/app.db";
            db = new MyDatabaseHelper(_context, path, null, 4);
            db.getWritableDatabase();
            // Set after the first successful open and not reset by clear.
            if (!mInit) mInit = true;
        }
        catch (SQLiteCantOpenDatabaseException e)
        {
            db = null;
        }
        if (db == null) return false;

        return true;
    }

    public void clear()
    {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    // key-value database
    public final static String drawpwd = "drawpwd";
    public final static String touchid = "touchid";

    public String getString(String key) {
        if (!init()) return "";
        return db.getValue(key, "");
    }
    /**
     * When the database cannot be opened this returns "", not defVal.
     */
    public String getString(String key, String defVal) {
        if (!init()) return "";
        return db.getValue(key, defVal);
    }

    /**
     * Stored values are strings; an empty or non-numeric one gives defVal, as does an unavailable
     * database.
     */
    public long getLong(String key, long defVal) {
        if (!init()) return defVal;
        String tmp = db.getValue(key, "");
        if (tmp.isEmpty()) return defVal;
        try {
            return Long.parseLong(tmp);
        } catch (Exception e) {
            return defVal;
        }
    }

    public void setString(String key, String value) {
        if (!init()) return;
        db.setValue(key, value);
    }

    /**
     * Runtime entries share the key-value store under a "runtime_" prefix; for example, key "gps"
     * is stored as "runtime_gps".
     */
    public String getRuntime(String key, String defVal) {
        if (!init()) return "";
        return db.getValue("runtime_"+key, defVal);
    }
    public void setRuntime(String key, String value) {
        if (!init()) return;
        db.setValue("runtime_"+key, value);
    }

    /**
     * The pattern lives under the fixed key "sys.app.pattern" in the same store.
     */
    public String getPattern() {
        if (!init()) return "";
        return db.getValue("sys.app.pattern");
    }
    public void setPattern(String value) {
        if (!init()) return;
        db.setValue("sys.app.pattern", value);
    }

    /**
     * Log and control operations return -1 when the database is unavailable, else the helper's
     * result.
     */
    public int addGpsLog(String key, String value) {
        if (!init()) return -1;
        return db.addGpsLog(key, value);
    }

    public int addCtrl(String id, String cmd) {
        if (!init()) return -1;
        return db.addCtrl(id, cmd);
    }

    public int delGpsLog(String key) {
        if (!init()) return -1;
        return db.delGpsLog(key);
    }

    public int delBleCtrl(String id) {
        if (!init()) return -1;
        return db.delBleCtrl(id);
    }
}
