package com.mivenex.Data;

import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

import java.util.Map;
import java.util.TreeMap;

/**
 * Reads and writes values whose place and encoding a data struct node of the app config describes
 * (data.struct.&lt;path&gt;: "field" = key in the data tree, "type" = an IData decoder such as
 * "bits" or "hex", plus that decoder's keys). Registry of IData the way FormatterHelper is of
 * IFormatter; MyApplication.initData lets the app add decoders.
 */
public class DataHelper
{
    /**
     * Keyed by the struct's "type" text. Filled on first use by init.
     */
    static Map<String, IData> _datas = new TreeMap<>();

    static void init()
    {
        // Fills the registry once.
        if (!_datas.isEmpty()) return;
        // The built-ins go in before MyApplication.initData, so the app can replace "bits" or
        // "hex" by putting the same key.
        _datas.put("bits", new DataBits());
        _datas.put("hex", new DataHex());

        MyApplication.initData(_datas);
    }

    /**
     * The value described by struct in data: decoded by the struct's type, or the plain field
     * when it has none (or an unknown one).
     */
    public static String get(TreeNode struct, TreeNode data)
    {
        init();
        String type = struct.get("type");
        // An empty type and an unknown type both give null, so both fall back to the plain field.
        IData dc = type.isEmpty() ? null : _datas.get(type);
        if (dc == null)
            return data.get(struct.get("field"));
        return dc.get(struct, data);
    }

    /**
     * Writes value where struct says; a struct without a field writes nothing.
     */
    public static void set(TreeNode struct, TreeNode data, String value)
    {
        init();
        String type = struct.get("type");
        IData dc = type.isEmpty() ? null : _datas.get(type);
        if (dc != null)
        {
            dc.set(struct, data, value);
            return;
        }
        String field = struct.get("field");
        // A struct with neither a known type nor a field makes set a no-op.
        if (!field.isEmpty())
            data.set(field, value);
    }

    /**
     * The tree a settings path lives in: device config and device roles are kept on the current
     * device (saved with UtilsField.saveDevs), the rest (config.setting.*, role.menurole.*,
     * role.usrrole.*) in the runtime tree (saved with UtilsField.saveLogin).
     */
    static TreeNode data(String path)
    {
        // The prefixes end with a dot, so only paths below them go to the device.
        if (path.startsWith("config.devcfg.") || path.startsWith("role.devrole."))
            return UtilsField.curdev();
        return UtilsApp.gsRuntime();
    }

    /**
     * The value at path through its struct data.struct.&lt;path&gt;; with no struct configured, the
     * data tree's own key path. "" without a current device for device paths.
     */
    public static String getcfg(String path)
    {
        TreeNode data = data(path);
        if (data == null)
            return "";
        TreeNode struct = UtilsApp.gsAppCfg().nodeGet("data.struct." + path);
        // A struct with neither field nor type counts as none, and the path itself is the key in
        // the tree.
        if (struct == null || (struct.get("field").isEmpty() && struct.get("type").isEmpty()))
            return data.get(path);
        return get(struct, data);
    }

    public static String getcfg(String path, String def)
    {
        // An empty value counts as unset, so def also replaces a stored "".
        String val = getcfg(path);
        if (val.isEmpty())
            return def;
        return val;
    }

    public static int getcfgInt(String path, int def)
    {
        String val = getcfg(path);
        try
        {
            // Surrounding blanks are trimmed, so " 12 " gives 12. "12.5", an empty value and other
            // non-integer text give def.
            return Integer.parseInt(val.trim());
        }
        catch (NumberFormatException e)
        {
            return def;
        }
    }

    public static void setcfg(String path, String value)
    {
        TreeNode data = data(path);
        // With no current device, a device path's write is dropped without notice.
        if (data == null)
            return;
        TreeNode struct = UtilsApp.gsAppCfg().nodeGet("data.struct." + path);
        if (struct == null || (struct.get("field").isEmpty() && struct.get("type").isEmpty()))
            data.set(path, value);
        else
            set(struct, data, value);
    }

    /**
     * A step's field value on a device: through the step's format.struct when the app config has
     * it, else the plain field.
     */
    public static String getval(TreeNode cfg, TreeNode dev, String field)
    {
        String sstruct = cfg.get("format.struct");
        // The struct is used only when its node exists in the app config. The field argument is
        // then not used.
        if (!sstruct.isEmpty() && UtilsApp.gsAppCfg().has(sstruct))
            return get(UtilsApp.gsAppCfg().node(sstruct), dev);
        return dev.get(field);
    }

    public static void setval(TreeNode cfg, TreeNode dev, String field, String value)
    {
        String sstruct = cfg.get("format.struct");
        // This must stay the same test as in getval, so reads and writes go to the same place.
        if (!sstruct.isEmpty() && UtilsApp.gsAppCfg().has(sstruct))
            set(UtilsApp.gsAppCfg().node(sstruct), dev, value);
        else
            dev.set(field, value);
    }
}
