package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

/**
 * Module tips of a page whose view config has mod_tips = 1: the page's module_id picks the tip
 * (lang.module.tips.&lt;module_id&gt;), shown through ActionShowNotify.showTips with the seconds
 * left until that module expires. Module "0D" is the device itself, as in ModelInfoController.
 */
public class ActionModuleTips extends ActionShowNotify
{
    @Override
    public int execute(TreeNode widget, TreeNode cfg, TreeNode data, int slot, int vid)
    {
        _slot   = slot;
        _cfg    = cfg;
        _msg    = data;
        _vid    = vid;
        _widget = widget;

        String v = cfg.get("module_id");
        TreeNode dev = UtilsField.curdev();
        TreeNode mod = null;
        if (v.equals("0D"))
        {
            mod = dev;
        }
        else
        {
            TreeNode modules = UtilsField.modules();
            // The scan goes on after a match, so with duplicate module_id values the last module
            // wins.
            for (String key : modules.enumerator(-1))
            {
                if (modules.node(key).get("module_id").equals(v))
                    mod = modules.node(key);
            }
        }

        // Seconds left are expire_date minus the current time in seconds, e.g. expire 1000 at now
        // 400 gives 600; an expired module gives a negative value. With "0D" and no current
        // device, nothing is shown.
        if (!v.isEmpty() && mod != null)
            showTips(v, mod.getLong("expire_date") - System.currentTimeMillis() / 1000);

        // Success is reported even when no tip was shown, so the action list goes on.
        CmdHelper.sendMessage(_slot, 0, null);
        return 0;
    }
}
