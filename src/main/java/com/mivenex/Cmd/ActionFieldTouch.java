/*
 * Changes a bound view value when a field is touched. In "switch" mode it flips the current
 * binding between "1" and "0"; in any other mode it sets the binding to cfg "value". On either
 * path, when cfg "trigger" is "1", it writes trigger_event onto data and sends a trigger. The
 * result is always reported as 0 on the slot.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;

public class ActionFieldTouch implements IAction
{
    protected TreeNode _cfg;
    protected int _slot;
    protected int _vid;

    public ActionFieldTouch()
    {

    }

    @Override
    public int execute(TreeNode widget, TreeNode cfg, TreeNode data, int slot, int vid)
    {
        String mode = cfg.get("mode");
        String value = cfg.get("value");
        String bindTo = cfg.get("bind");

        // A null data is replaced so that the trigger path can still write trigger_event.
        if(data == null)
        {
            data = new TreeNode();
        }

        _cfg = cfg;
        _vid = vid;

        // With bind "dev" the current device node becomes data, so trigger_event is written onto
        // that device; when there is no device, the passed data is kept.
        if(bindTo.equals("dev"))
        {
            TreeNode r = UtilsField.curdev();
            if(r != null)
            {
                data = r;
            }
        }

        if(mode.equals("switch"))
        {
            String s = ViewHelper.getBind(cfg);
            TreeNode dev = UtilsField.curdev();
            if(dev != null)
            {
                // Stamps the device with the time of the toggle in milliseconds.
                dev.set("sw_sdt", "" + (System.currentTimeMillis()));
            }
            // Any bound value other than "1", including an empty one, turns the switch on.
            if(s.equals("1"))
            {
                // Uses the _vid field, set from the same vid argument that sendTrigger gets.
                ViewHelper.setBind(_vid, cfg, "0");

                if(_cfg.get("trigger").equals("1"))
                {
                    data.set("trigger_event", _cfg.get("trigger_event"));
                    ViewHelper.sendTrigger(vid, _cfg.get("trigger_id"), data);
                }

                UtilsField.sendUpdate(0, null);
            }
            else
            {
                ViewHelper.setBind(_vid, cfg, "1");

                if(_cfg.get("trigger").equals("1"))
                {
                    data.set("trigger_event", _cfg.get("trigger_event"));
                    ViewHelper.sendTrigger(vid, _cfg.get("trigger_id"), data);
                }

                UtilsField.sendUpdate(0, null);
            }
        }
        else
        {
            ViewHelper.setBind(_vid, cfg, value);

            if(_cfg.get("trigger").equals("1"))
            {
                data.set("trigger_event", _cfg.get("trigger_event"));
                ViewHelper.sendTrigger(vid, _cfg.get("trigger_id"), data);
            }

            TreeNode dev = UtilsField.curdev();

            // Errors from the field refresh are swallowed, so the slot still gets its 0 result.
            try
            {
                ViewHelper.updateField(vid, data);
            }
            catch ( Exception e )
            {
                // 忽略更新错误
            }
        }
        CmdHelper.sendMessage(slot, 0, null);

        return 0;
    }

    @Override
    public void finish(TreeNode widget, TreeNode cfg)
    {

    }

    @Override
    public String type()
    {
        return "fldtouch";
    }
}
