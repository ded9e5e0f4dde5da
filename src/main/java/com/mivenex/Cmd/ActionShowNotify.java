/*
 * Shows a timed tip banner through the top MainActivity. Each banner gets a main-thread handler
 * that, on message 0, runs the tip node as a view action for the stored view id and widget.
 * execute takes its tip from cfg's "tips" node and does not reply on the slot itself. showTips
 * takes its tip from the localized "lang.module.tips." node for a key, and only when the elapsed
 * time is within the configured limit. showTips relies on the view id and widget stored by an
 * earlier execute.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;

public class ActionShowNotify implements IAction, IAction.Delegate
{
    protected TreeNode _cfg;
    protected TreeNode _msg;
    protected int _slot;
    protected int _slot2;
    protected int _vid;
    TreeNode _widget;

    public String type() { return "fldcmp"; }

    @Override
    public int execute(TreeNode widget, TreeNode cfg, TreeNode msg, int onSlot, int vid)
    {
        final TreeNode ntips;
        String s;
        String s1;

        _slot  = onSlot;
        _cfg   = cfg;
        _msg   = msg;
        _vid    = vid;
        _widget = widget;
        
        ntips = cfg.node("tips");
        
        // Only message 0 from the banner runs the action. Any other message value is ignored.
        Handler o = new Handler(Looper.getMainLooper()) {
            @Override
            public void  handleMessage(Message msg) {
                
            	if (msg.what == 0) {
                	CmdHelper.viewAction(_vid, _widget, ntips, null, "");
                }
            }
        };

        s  = ntips.get("title");
        s1 = ntips.get("msg");
        // The handler is given to the banner, so the action runs only if the banner later sends
        // message 0.
        MainActivity.topActivity().showTips(s, s1, o, 8000);
        
        return 0;
    }
    
    public void showTips(String v, long days)
    {
    	TreeNode ntips;
    	String   s;
        String   s1;
        
        // "days" is compared against a day count times 86400, so it is treated as seconds. With a
        // limit of 3, anything above 259200 is skipped.
        if (days > UtilsApp.gsAppCfg().getInt("application.tips.module") * 86400L) return;
        // No localized tip for this key means nothing is shown.
        if (!Lang.has("lang.module.tips." + v)) return;
        
        ntips = Lang.node("lang.module.tips." + v);
        Handler o = new Handler(Looper.getMainLooper()) {
            @Override
            public void  handleMessage(Message msg) {

            	if (msg.what == 0) {
                	// _vid and _widget come from the last execute. Before any execute they are 0
                	// and null.
                	CmdHelper.viewAction(_vid, _widget, ntips, null, "");
                }
            }
        };
        
        s   = ntips.get("title");
        // The message text gets whole days, rounded down; for example, 172800 becomes 2.
        s1  = String.format(ntips.get("msg"), (int)days / 86400L);
        MainActivity.topActivity().showTips(s, s1, o, 8000);
    }

    Handler h2 = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            CmdHelper.sendMessage(_slot, 0, null);
        }
    };
    
    @Override
    public void exceptinExecute(int ret, TreeNode msg) {
        CmdHelper.sendMessage(_slot2, ret, msg);
    }

    @Override
    public void finish(TreeNode cfg, TreeNode msg) {
    }


    @Override
    public void beginExecute(int onSlot, TreeNode cfg) {
    }

    @Override
    public void finishExecute(int finishSlot, TreeNode cfg) {
    }

    @Override
    public void endExecute(int endSlot, TreeNode cfg) {
    }
}
