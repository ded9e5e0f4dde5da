package com.mivenex.Cmd;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;

/**
 * Applies a UI/language config pushed by the server (the "updappcfg" notify of the update check,
 * or the body of notify 108101) the same way ActionUpdateLang applies its own reply: the files
 * are cached through updappcfg, then the language is reloaded and the main view rebuilt.
 */
public class ActionUpdateUI extends ActionUpdateLang
{
    @Override
    public int execute(TreeNode widget, TreeNode cfg, TreeNode data, int slot, int vid)
    {
        _slot = slot;
        _vid  = vid;
        _cfg  = cfg;

        // The files are cached first, so the reload below reads the new config.
        updappcfg(data);
        // A 108101 comes on the status link's thread; the screens are rebuilt on the UI thread.
        MainActivity._mainAct.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                UtilsApp.changLang();
            }
        });

        // This reports before the reload, which runs later on the UI thread.
        CmdHelper.sendMessage(_slot, 0, null);
        return 0;
    }
}
