package com.mivenex.export;

import com.mivenex.Utils.DbUtil;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;

/**
 * Small persistent app variables, kept as one JSON text under "var.cfg" in the app database (as
 * UtilsBt keeps "bt.cfg"): free keys ("field.&lt;initsave&gt;", "show_agreement", "sys.checkupdate",
 * "premission.lloc", …) and the named ones below. setString saves at once; the setters of the
 * named values only change the tree, which save() writes.
 */
public class UtilsVar
{
    /**
     * Replaced as a whole by load(). Every reader and writer calls checkLoad() first, so the first
     * access reads the database.
     */
    static TreeNode gsVar = new TreeNode();
    public final static String gsFile = "var.cfg";
    static boolean gsLoaded = false;

    public static void load()
    {
        TreeNode node = new TreeNode();
        TreeJson.parse(node, DbUtil.getInstance().getString(gsFile));
        // The parsed tree is swapped in only after parse returns, so readers keep the old tree
        // until then.
        gsVar = node;
        // Calling load() again rereads the database and drops setWidth/setHeight values not yet
        // written by save().
        gsLoaded = true;
    }

    static void checkLoad()
    {
        if (!gsLoaded)
            load();
    }

    public static void save()
    {
        checkLoad();
        DbUtil.getInstance().setString(gsFile, gsVar.saveJson());
    }

    public static String getString(String key)
    {
        checkLoad();
        return gsVar.get(key);
    }

    public static void setString(String key, String value)
    {
        checkLoad();
        gsVar.set(key, value);
        // Each setString writes the whole tree, including values set earlier by setWidth/setHeight
        // that were not yet saved.
        save();
    }

    public static int getInt(String key)
    {
        checkLoad();
        return gsVar.getInt(key);
    }

    public static long getLong(String key)
    {
        checkLoad();
        return gsVar.getLong(key);
    }

    public static void setWidth(int width)
    {
        checkLoad();
        // Stored as text, e.g. 1080 becomes "1080", and kept only in memory until save() or the
        // next setString.
        gsVar.set("screen.width", "" + width);
    }

    public static void setHeight(int height)
    {
        checkLoad();
        gsVar.set("screen.height", "" + height);
    }

    /**
     * "1" when the app settings changed and still have to be sent (SendAction.saveAppCfg).
     */
    public static String appSave()
    {
        return getString("save_appcfg");
    }

    public static void setAppSave(String value)
    {
        setString("save_appcfg", value);
    }

    /**
     * Folder name (under UtilsFile.getPath) of a downloaded config version; "" for none.
     */
    public static String cfgVer()
    {
        return getString("cfgver");
    }

    /**
     * BLE address last seen for a terminal id.
     */
    public static String getBTMac(String tid)
    {
        // One key per terminal, e.g. tid "A1" uses "btmac.A1".
        return getString("btmac." + tid);
    }

    public static void setBTMac(String tid, String mac)
    {
        setString("btmac." + tid, mac);
    }

    public static void setBTRand(String rand)
    {
        setString("btrand", rand);
    }

    /**
     * "1" when the device list has to be fetched again.
     */
    public static void setDevReload(String value)
    {
        setString("dev_reload", value);
    }

    /**
     * Above 0 while the app comes back from a payment page.
     */
    public static int payJump()
    {
        return getInt("pay_jump");
    }

    public static void setPayJump(String value)
    {
        setString("pay_jump", value);
    }

    /**
     * Above 0 while the password must be reset before any command is sent.
     */
    public static int getResetPaswd()
    {
        return getInt("reset_paswd");
    }

    public static String pushToken()
    {
        return getString("push.token");
    }

    public static String pushChnl()
    {
        return getString("push.chnl");
    }

    public static void setPushToken(String value)
    {
        setString("push.token", value);
    }

    public static void setPushChnl(String value)
    {
        setString("push.chnl", value);
    }

    public static void setPushUpdate(String value)
    {
        setString("push.update", value);
    }
}
