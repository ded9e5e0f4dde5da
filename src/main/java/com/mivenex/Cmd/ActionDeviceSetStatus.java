/*
 * Changes one field of the current device locally, then records the change time, sets local_set
 * and refreshes the view. With no mode the configured value is written as is. Otherwise the
 * current value is stepped up or down, clamped to min and max or wrapping in the cyc modes, or
 * toggled, for integer or float numbers. A call within 900 ms of the previous one starts from the
 * value last written (lsval in the configuration) rather than from the device. Some air
 * conditioner fields also reset related fields through the app's data structure definitions.
 */
package com.mivenex.Cmd;

import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;

// 设置区数据模式
public class ActionDeviceSetStatus implements IAction, IAction.Delegate {
    int _wait;
    /**
     * Configuration node of the current call. The lsval, vsdt and lsdt values kept between calls
     * are stored on this node itself.
     */
    TreeNode _cfg;
    int _slot;
    int _vid;

    @Override
    public String type() {
        return "";
    }

    @Override
    public void finish(TreeNode context, TreeNode cfg) {

    }

    @Override
    public int execute(TreeNode context, TreeNode cfg, TreeNode view, int slot, int fid) {
        boolean lupload = false;
        TreeNode dev = UtilsField.curdev();
        String field = cfg.get("field");
        cfg.get("value");
        String mode = cfg.get("mode");
        long dcdt = System.currentTimeMillis();
        _slot = slot;
        _cfg = cfg;
        if (mode.isEmpty()) {
            // no mode: write the configured value straight into the device
            if (dev != null && !field.isEmpty()) {
                dev.set(cfg.get("field"), cfg.get("value"));
                lupload = true;
            }
        } else if (!field.isEmpty()) {
            // Without a current device it returns before changing anything or answering the slot.
            if (dev == null) return 0;
            String val2 = "";
            // dcdt is in milliseconds. For example, vsdt 1000 and dcdt 1500 give 500, which is
            // under 900, so the value last written is reused.
            if (dcdt - _cfg.getLong("vsdt") < 900) {
                val2 = _cfg.get("lsval");
            }
            // The time is recorded on every call with a mode and a field, before the mode itself
            // is checked.
            _cfg.set("vsdt", "" + dcdt);
            // If no recent lsval applies, the current device value is read through DataHelper.
            if (val2.isEmpty()) val2 = DataHelper.getval(cfg, dev, field);
            if (mode.equals("add")) {
                // Float values are written with Java's float-to-string form, so 20.5 plus step 0.5
                // gives "21.0".
                if (_cfg.get("number").equals("float")) {
                    float _step = _cfg.getFloat("step");
                    float _min = _cfg.getFloat("min");
                    float _max = _cfg.getFloat("max");
                    float _vl = Utils.getFloat(val2);
                    // Fields whose name contains "temp" hold two-digit hex codes. Empty or 0
                    // becomes 1, 29 and above stays at 29, and anything else goes up by one, so
                    // "0A" becomes "0B".
                    if (field.contains("temp")) {
                        int _vl2 = val2.isEmpty() ? 0 : Integer.parseInt(val2, 16);
                        if (_vl2 == 0) _vl2 = 1;
                        else if (_vl2 >= 29) _vl2 = 29;
                        else _vl2++;
                        _cfg.set("lsval", String.format("%02X", _vl2));
                        DataHelper.setval(cfg, dev, field, String.format("%02X", _vl2));
                    } else {
                        _vl = _vl + _step;
                        if (_vl > _max) _vl = _max;
                        if (_vl < _min) _vl = _min;
                        _cfg.set("lsval", "" + _vl);
                        DataHelper.setval(cfg, dev, field, "" + _vl);
                        // The new value is also mirrored under the field name in the swap store's
                        // data node.
                        UtilsApp.gsSwap().node("data").set(_cfg.get("field"), "" + _vl);
                    }
                    // With nexstep "1", the device also gets field_up and field_down holding the
                    // values one step above and below. Either one is blanked when the value lies
                    // beyond max or min.
                    if (_cfg.get("nexstep").equals("1")) {
                        if (_vl > _max) dev.set(field + "_up", "");
                        else dev.set(field + "_up", "" + (_vl + _step));
                        if (_vl < _min) dev.set(field + "_down", "");
                        else dev.set(field + "_down", "" + (_vl - _step));
                    }
                } else {
                    // Integer stepping clamps to the range min to max. For example, value 9 with
                    // step 2 and max 10 gives 11, which is clamped to 10.
                    int _step = _cfg.getInt("step");
                    int _min = _cfg.getInt("min");
                    int _max = _cfg.getInt("max");
                    int _vl = Utils.getInt(val2) + _step;
                    if (_vl > _max) _vl = _max;
                    if (_vl < _min) _vl = _min;
                    _cfg.set("lsval", "" + _vl);
                    DataHelper.setval(cfg, dev, field, "" + _vl);
                    UtilsApp.gsSwap().node("data").set(_cfg.get("field"), "" + _vl);
                    if (_cfg.get("nexstep").equals("1")) {
                        if (_vl > _max) dev.set(field + "_up", "");
                        else dev.set(field + "_up", "" + (_vl + _step));
                        if (_vl < _min) dev.set(field + "_down", "");
                        else dev.set(field + "_down", "" + (_vl - _step));
                    }
                }
                lupload = true;
            } else if (mode.equals("addcyc")) {
                // Cyclic increase: passing max wraps to min instead of clamping, and there is no
                // lower bound. With max 3 and step 1, a value of 3 becomes 4 and wraps to min.
                if (_cfg.get("number").equals("float")) {
                    float _step = _cfg.getFloat("step");
                    float _min = _cfg.getFloat("min");
                    float _max = _cfg.getFloat("max");
                    float _vl = Utils.getFloat(val2) + _step;
                    if (_vl > _max) _vl = _min;
                    _cfg.set("lsval", "" + _vl);
                    DataHelper.setval(cfg, dev, field, "" + _vl);
                    UtilsApp.gsSwap().node("data").set(_cfg.get("field"), "" + _vl);
                } else {
                    int _step = _cfg.getInt("step");
                    int _min = _cfg.getInt("min");
                    int _max = _cfg.getInt("max");
                    int _vl = Utils.getInt(val2) + _step;
                    _cfg.getLong("lsdt");
                    if (_vl > _max) _vl = _min;
                    // Only the integer branch records lsdt and copies the result to data.l_cal_val
                    // in the swap store.
                    _cfg.set("lsdt", "" + dcdt);
                    _cfg.set("lsval", "" + _vl);
                    DataHelper.setval(cfg, dev, field, "" + _vl);
                    UtilsApp.gsSwap().node("data").set(_cfg.get("field"), "" + _vl);
                    UtilsApp.gsSwap().set("data.l_cal_val", "" + _vl);
                }
                lupload = true;
            } else if (mode.equals("subcyc")) {
                // Cyclic decrease: going below min wraps to max. With min 0 and step 1, a value of
                // 0 becomes -1 and wraps to max.
                if (_cfg.get("number").equals("float")) {
                    float _step = _cfg.getFloat("step");
                    float _min = _cfg.getFloat("min");
                    float _max = _cfg.getFloat("max");
                    float _vl = Utils.getFloat(val2) - _step;
                    if (_vl < _min) _vl = _max;
                    _cfg.set("lsval", "" + _vl);
                    DataHelper.setval(cfg, dev, field, "" + _vl);
                    UtilsApp.gsSwap().node("data").set(_cfg.get("field"), "" + _vl);
                } else {
                    int _step = _cfg.getInt("step");
                    int _min = _cfg.getInt("min");
                    int _max = _cfg.getInt("max");
                    int _vl = Utils.getInt(val2) - _step;
                    if (_vl < _min) _vl = _max;
                    _cfg.set("lsval", "" + _vl);
                    DataHelper.setval(cfg, dev, field, "" + _vl);
                    UtilsApp.gsSwap().node("data").set(_cfg.get("field"), "" + _vl);
                }
                lupload = true;
            } else if (mode.equals("sub")) {
                // Decreases with a clamp at min only; max is read just for the nexstep neighbours.
                if (_cfg.get("number").equals("float")) {
                    float _step = _cfg.getFloat("step");
                    float _min = _cfg.getFloat("min");
                    float _max = _cfg.getFloat("max");
                    float _vl = Utils.getFloat(val2);
                    // Hex temperature codes step down. Above 29 becomes 29, above 1 goes down by
                    // one, and 1 or 0 becomes 0, so "02" becomes "01".
                    if (field.contains("temp")) {
                        int _vl2 = val2.isEmpty() ? 0 : Integer.parseInt(val2, 16);
                        if (_vl2 > 29) _vl2 = 29;
                        else if (_vl2 > 1) _vl2--;
                        else _vl2 = 0;
                        _cfg.set("lsval", String.format("%02X", _vl2));
                        DataHelper.setval(cfg, dev, field, String.format("%02X", _vl2));
                        UtilsApp.gsSwap().node("data").set(_cfg.get("field"), String.format("%02X", _vl2));
                    } else {
                        _vl = _vl - _step;
                        if (_vl < _min) _vl = _min;
                        _cfg.set("lsval", "" + _vl);
                        DataHelper.setval(cfg, dev, field, "" + _vl);
                        UtilsApp.gsSwap().node("data").set(_cfg.get("field"), "" + _vl);
                    }
                    if (_cfg.get("nexstep").equals("1")) {
                        if (_vl > _max) dev.set(field + "_up", "");
                        else dev.set(field + "_up", "" + (_vl + _step));
                        if (_vl < _min) dev.set(field + "_down", "");
                        else dev.set(field + "_down", "" + (_vl - _step));
                    }
                } else {
                    int _step = _cfg.getInt("step");
                    int _min = _cfg.getInt("min");
                    int _max = _cfg.getInt("max");
                    int _vl = Utils.getInt(val2) - _step;
                    if (_vl < _min) _vl = _min;
                    _cfg.set("lsval", "" + _vl);
                    DataHelper.setval(cfg, dev, field, "" + _vl);
                    UtilsApp.gsSwap().node("data").set(_cfg.get("field"), "" + _vl);
                    if (_cfg.get("nexstep").equals("1")) {
                        if (_vl > _max) dev.set(field + "_up", "");
                        else dev.set(field + "_up", "" + (_vl + _step));
                        if (_vl < _min) dev.set(field + "_down", "");
                        else dev.set(field + "_down", "" + (_vl - _step));
                    }
                }
                lupload = true;
            } else if (mode.equals("not") || mode.equals("nor")) {
                // Toggle: a positive value becomes "0", and any value not read as positive becomes
                // "1".
                int _vl = Utils.getInt(val2);
                DataHelper.setval(cfg, dev, field, _vl > 0 ? "0" : "1");
                lupload = true;
            }
            // val2 is the value before this change. When air.sw was positive, auto, fw_fog and ac
            // are set to 0 through their data structure definitions.
            if (field.equals("air.sw") && Utils.getInt(val2) > 0) {
                TreeNode struct = UtilsApp.gsAppCfg().node("data.struct.module.aircond.auto");
                DataHelper.set(struct, dev, "0");
                struct = UtilsApp.gsAppCfg().node("data.struct.module.aircond.fw_fog");
                DataHelper.set(struct, dev, "0");
                struct = UtilsApp.gsAppCfg().node("data.struct.module.aircond.ac");
                DataHelper.set(struct, dev, "0");
                lupload = true;
            }
            // Turning auto on (from off) forces air.sw and air.ac to 1.
            if (field.equals("air.auto") && Utils.getInt(val2) == 0) {
                dev.set("air.sw", "1");
                dev.set("air.ac", "1");
                TreeNode struct = UtilsApp.gsAppCfg().node("data.struct.module.aircond.ac");
                DataHelper.set(struct, dev, "1");
                struct = UtilsApp.gsAppCfg().node("data.struct.module.aircond.sw");
                DataHelper.set(struct, dev, "1");
                lupload = true;
            }
            // A positive previous air.fw_fog also turns auto off.
            if (field.equals("air.fw_fog") && Utils.getInt(val2) > 0) {
                TreeNode struct = UtilsApp.gsAppCfg().node("data.struct.module.aircond.auto");
                DataHelper.set(struct, dev, "0");
                lupload = true;
            }
        }

        // lusdt under lloc gets the change time in milliseconds, and local_set becomes "1" before
        // the view is updated.
        if (lupload) {
            dev.node("lloc").set("lusdt", "" + dcdt);
            dev.set("local_set", "1");
            ViewHelper.updateField(fid, dev);
        }

        // Every path except the missing-device return answers the slot with 0, whether or not
        // anything changed.
        CmdHelper.sendMessage(_slot, 0, null);
        return 0;
    }

    @Override
    public void finishExecute(int code, TreeNode data) {
        CmdHelper.sendMessage(_slot, 0, null);
    }

    @Override
    public void exceptinExecute(int code, TreeNode data) {
    }

    @Override
    public void beginExecute(int code, TreeNode data) {

    }

    @Override
    public void endExecute(int code, TreeNode data) {

    }
}
