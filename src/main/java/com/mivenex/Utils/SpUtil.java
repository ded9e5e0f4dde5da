package com.mivenex.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences kept in SharedPreferences: the saved login (ssk, uid, iid, lname, lphone, roleid),
 * the selected device's tid and per-user server overrides. The BLE AES key of the current
 * exchange is held in memory; callers set it right before each AESEbcHelper/BleHelper call.
 */
public class SpUtil
{
    static final String gsFile = "sp_util";
    static final String[] gsLoginKeys = {"ssk", "uid", "iid", "lname", "lphone", "roleid"};

    /**
     * Created lazily under the class lock, so there is one per process.
     */
    private static SpUtil instance = null;
    private SharedPreferences _sp;
    /**
     * volatile so a key set on one thread is seen by the BLE callback thread.
     */
    private volatile String _btkey = "";

    public static synchronized SpUtil getInstance()
    {
        if (instance == null)
            instance = new SpUtil();
        return instance;
    }

    public void init(Context app)
    {
        _sp = app.getSharedPreferences(gsFile, Context.MODE_PRIVATE);
    }

    /**
     * The application context is used when init has not run yet: MyApplication.onCreate loads
     * the config, which reads tid(), before it calls init.
     */
    SharedPreferences prefs()
    {
        if (_sp == null)
            init(MyApplication.getInstance());
        return _sp;
    }

    public void setBtKey(String key)
    {
        _btkey = key;
    }

    public String getBtKey()
    {
        return _btkey;
    }

    /**
     * Saves the login fields of the given runtime tree; empty fields clear the saved ones.
     */
    public void setLogin(TreeNode login)
    {
        SharedPreferences.Editor ed = prefs().edit();
        for (String key : gsLoginKeys)
        {
            // Stored with the "login." prefix. A null login writes "" to all six keys.
            ed.putString("login." + key, login == null ? "" : login.get(key));
        }
        // apply writes to disk in the background. The new values are readable at once.
        ed.apply();
    }

    /**
     * An empty or missing saved value gives def.
     */
    public String getLogin(String key, String def)
    {
        String val = prefs().getString("login." + key, "");
        if (val == null || val.isEmpty())
            return def;
        return val;
    }

    /**
     * Saves the selected device's tid as the login "tid"; null clears it.
     */
    public void setSelDev(TreeNode dev)
    {
        // Kept under "login.tid", so getLogin("tid", def) reads it back.
        prefs().edit().putString("login.tid", dev == null ? "" : dev.get("tid")).apply();
    }

    public String getServer(String key, String def)
    {
        // Server overrides live under the "server." prefix.
        String val = prefs().getString("server." + key, "");
        if (val == null || val.isEmpty())
            return def;
        return val;
    }

    public int getServerInt(String key, int def)
    {
        // An empty or non-numeric value gives def. For example, "8080" gives 8080 and "" gives
        // def.
        String val = getServer(key, "");
        try
        {
            return Integer.parseInt(val);
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }
}
