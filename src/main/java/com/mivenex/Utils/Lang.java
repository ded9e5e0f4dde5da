package com.mivenex.Utils;

/**
 * Language text by dotted key ("lang.common.keys.ok"). The language files named in
 * filelist.language are merged into the app config (UtilsApp.load), so the keys are read from
 * UtilsApp.gsAppCfg(). A key that holds no text is shown as it is, which lets config values
 * (tab labels, titles) be either a key or plain text.
 */
public class Lang
{
    public static String get(String key)
    {
        // A null or empty key gives "" rather than echoing the key, so a node without the
        // attribute shows nothing.
        if (key == null || key.isEmpty())
            return "";
        String val = UtilsApp.gsAppCfg().get(key);
        // Text that is missing reads as empty here, so the key itself is shown. Config labels
        // written as plain text pass through this way.
        if (val.isEmpty())
            return key;
        return val;
    }

    /**
     * The text for the node's attribute attr (e.g. "label", "hint"); "" when the node has none.
     */
    public static String get(TreeNode node, String attr)
    {
        return get(node.get(attr));
    }

    /**
     * The language subtree at key (a dialog's title, message, button1..4, a dictionary).
     */
    public static TreeNode node(String key)
    {
        return UtilsApp.gsAppCfg().node(key);
    }

    public static boolean has(String key)
    {
        return UtilsApp.gsAppCfg().has(key);
    }

    /**
     * The message of a return code, from lang.sys.code.&lt;code&gt;; the code itself when there is none.
     */
    public static String getMsg(String code)
    {
        String val = UtilsApp.gsAppCfg().get("lang.sys.code." + code);
        if (val.isEmpty())
            return code;
        return val;
    }

    /**
     * The text of value in the dictionary dictKey ("lang.device.dict.devst" + ".onl"); the value
     * itself when the dictionary has no entry for it.
     */
    public static String getDict(String dictKey, String value)
    {
        // An empty value returns "" before any lookup, so the bare "dictKey." is never read.
        if (value.isEmpty())
            return "";
        String val = UtilsApp.gsAppCfg().get(dictKey + "." + value);
        if (val.isEmpty())
            return value;
        return val;
    }
}
