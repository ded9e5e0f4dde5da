/*
 * Turns a field definition plus a data node into a display string, and writes a value back the
 * same way. A static registry maps format type names to IFormatter instances and is filled on
 * first use. Each reader may first replace the raw data value with one computed by DataHelper from
 * a named struct in the app config. It then applies the matching formatter, or falls back to the
 * raw value, a view binding or "defval". set follows the same order for writes: struct first, then
 * the formatter, else a direct store.
 */
package com.mivenex.Formatter;

import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.ViewCreator.ViewHelper;

import java.util.Map;
import java.util.TreeMap;

public class FormatterHelper {
    /**
     * Shared by every method and filled only by init; a TreeMap keyed by the type name from
     * "format.type" or "type".
     */
    static Map<String, IFormatter> _fmts = new TreeMap<>();

    static void init()
    {
        // The map fills once; later calls return at once. "date" and "datetime" get separate
        // instances of the same formatter class, and MyApplication.initFormatter receives the map
        // after the built-in entries are in.
        if (!_fmts.isEmpty()) return;
        _fmts.put("dict", new FormatterDict());
        _fmts.put("date", new FormatterDate());
        _fmts.put("datetime", new FormatterDate());
        _fmts.put("latlng", new FormatterLatLng());
        _fmts.put("phoneMask", new FormatterPhoneMask());
        _fmts.put("sub", new FormatterSub());
        _fmts.put("multiply", new FormatterMultiply());
        _fmts.put("expdate", new FormatterExpDate());
        _fmts.put("triptime", new FormatterTripTime());
        _fmts.put("datetrip", new FormatterDateTrip());
        _fmts.put("data", new FormatterData());
        _fmts.put("bits", new FormatterBits());
        _fmts.put("int", new FormatterInt());

        _fmts.put("hex2asc", new FormatterHex2Ascii());

        MyApplication.initFormatter(_fmts);
    }

    /**
     * Yields the raw or struct-derived value only: no formatter, binding or "defval" is applied.
     */
    public static String getval(TreeNode def, TreeNode data)
    {
        String key = def.get("field");
        String defv = def.get("defval");
        String ret = data.get(key);
        String type = def.get("format.type");
        String sstruct = def.get("format.struct");

        init();

        // The struct overrides the raw value only when the app config has that node and it
        // produces a non-empty string.
        if (!sstruct.isEmpty() && UtilsApp.gsAppCfg().has(sstruct))
        {
            String val = DataHelper.get(UtilsApp.gsAppCfg().node(sstruct), data);
            if (!val.isEmpty()) ret = val;
        }

        return ret;
    }

    /**
     * The style key comes from "visibile.stylefield", then "stylefield". Only when it equals the
     * definition's own "field" are the struct override and "defval" applied; any other key returns
     * its raw data value.
     */
    public static String getStyle(TreeNode def, TreeNode data)
    {
        String key = def.get("visibile.stylefield");
        String defv = def.get("defval");
        String type = def.get("format.type");
        String sstruct = def.get("format.struct");

        if (key.isEmpty()) key = def.get("stylefield");
        String ret = data.get(key);

        if (!key.equals(def.get("field"))) return ret;
        init();

        if (!sstruct.isEmpty() && UtilsApp.gsAppCfg().has(sstruct))
        {
            String val = DataHelper.get(UtilsApp.gsAppCfg().node(sstruct), data);
            if (!val.isEmpty()) ret = val;
        }

        if (ret.isEmpty() && !defv.isEmpty()) ret = defv;
        return ret;
    }

    public static String get(TreeNode def, TreeNode data)
    {
        String key = def.get("field");
        String defv = def.get("defval");
        String ret = data.get(key);
        String type = def.get("format.type");
        String sstruct = def.get("format.struct");

        init();

        if (!sstruct.isEmpty() && UtilsApp.gsAppCfg().has(sstruct))
        {
            String val = DataHelper.get(UtilsApp.gsAppCfg().node(sstruct), data);
            if (!val.isEmpty()) ret = val;
        }

        // With no format type, a view binding wins over the data value, and "defval" fills in only
        // if the result is still empty.
        if (type.isEmpty()) {
            if (ViewHelper.hasBind(def)) ret = ViewHelper.getBind(def);
            if (ret.isEmpty() && !defv.isEmpty()) ret = defv;
            return ret;
        }

        // An unregistered type returns the value unformatted. On the formatter path "defval" is
        // not applied here.
        IFormatter fc = _fmts.get(type);
        if (fc == null) return ret;
        return fc.get(def, data, ret);
    }

    /**
     * Same flow, but type and struct come from a separate format node, and no view binding is
     * consulted.
     */
    public static String get(TreeNode def, TreeNode format, TreeNode data) {
        String key = def.get("field");
        String defv = def.get("defval");
        String def_val = data.get(key);
        String type = format.get("type");
        String sstruct = format.get("struct");

        init();

        if (!sstruct.isEmpty() && UtilsApp.gsAppCfg().has(sstruct)) {
            String val = DataHelper.get(UtilsApp.gsAppCfg().node(sstruct), data);
            if (!val.isEmpty()) def_val = val;
        }

        if (type.isEmpty()) {
            if (def_val.isEmpty() && !defv.isEmpty()) def_val = defv;
            return def_val;
        }

        IFormatter fc = _fmts.get(type);
        if (fc == null) return def_val;
        return fc.get(def, data, def_val);
    }

    /**
     * Returns -1 for an empty field. A struct write takes precedence and skips the formatter. An
     * unregistered type still stores val raw but reports -1, and the formatter's own result is
     * ignored.
     */
    public static int set(TreeNode def, TreeNode data, String val)
    {
        String key = def.get("field");
        String defv = def.get("defval");
        String type = def.get("format.type");
        String sstruct = def.get("format.struct");

        init();

        if (key.isEmpty()) return -1;

        if (!sstruct.isEmpty() && UtilsApp.gsAppCfg().has(sstruct))
        {
            DataHelper.set(UtilsApp.gsAppCfg().node(sstruct), data, val);
            return 0;
        }

        if (type.isEmpty()) {
            data.set(key, val);
            return 0;
        }

        IFormatter fc = _fmts.get(type);
        if (fc == null) {
            data.set(key, val);
            return -1;
        }
        fc.set(def, data, val);
        return 0;
    }
}
