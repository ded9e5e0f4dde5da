/*
 * Writes a time range relative to now into two fields of a view and refreshes it. The begin and
 * end offsets from the configuration are added to the current Unix time in seconds. The results
 * are stored under the configured field names.
 */
package com.mivenex.Cmd;

import com.mivenex.Utils.TreeNode;
import com.mivenex.ViewCreator.ViewHelper;

public class ActionDateRange implements IAction {
    int _vid;
    protected TreeNode _cfg;
    int _slot;

    @Override
    public String type() {
        return "delay";
    }

    @Override
    public void finish(TreeNode context, TreeNode cfg) {
    }

    @Override
    public int execute(TreeNode context, TreeNode cfg, TreeNode view, int slot, int fid) {
        long bgdt = cfg.getLong("bgdt");
        long eddt = cfg.getLong("eddt");
        String bgfield = cfg.get("bgfield");
        String edfield = cfg.get("edfield");

        long dcdt = System.currentTimeMillis() / 1000;
        TreeNode dev = new TreeNode();

        _cfg = cfg;
        _slot = slot;
        _vid = fid;
        // Without both field names nothing is written, but the slot is still answered with 0.
        if (bgfield.isEmpty() || edfield.isEmpty()) {
            CmdHelper.sendMessage(_slot, 0, null);
            return 0;
        }
        ViewHelper.setField(fid, dev);
        // With offsets in seconds, bgdt -3600 and eddt 0 give a range from one hour ago to now.
        dev.set(bgfield, "" + (bgdt + dcdt));
        dev.set(edfield, "" + (dcdt + eddt));

        ViewHelper.updateField(fid, dev);
        CmdHelper.sendMessage(_slot, 0, null);
        return 0;
    }
}
