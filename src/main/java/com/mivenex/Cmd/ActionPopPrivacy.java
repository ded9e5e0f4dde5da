/*
 * Shows a modal agreement dialog with a web page and reports the user's answer on the slot: 0 to
 * accept, -1 for cancel or back. Button texts, title and an optional page URL come from Lang keys
 * built from cfg's "info" value. When the URL key is empty, the page comes from app config chosen
 * by mode. Only one dialog exists at a time because it is held in a static field, and each execute
 * first dismisses any dialog still open. The listeners read _slot, _cfg and _map, which execute
 * sets before it builds the dialog.
 */
package com.mivenex.Cmd;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;

public class ActionPopPrivacy implements IAction, IAction.Delegate
{

    protected TreeNode _cfg;
    protected int _slot;
    protected TreeNode _map;
    private static int lastslot = 0;

    /**
     * Static, so it is shared by every instance. A later execute dismisses whatever dialog an
     * earlier one left open.
     */
    private static Dialog loadingDialog = null;

    EditText edit = null;

    public String type() { return "fldcmp"; }

    @Override
    public int execute(TreeNode widget, TreeNode cfg, TreeNode msg, int onSlot, int vid)
    {

        String info = cfg.get("info");
        String mode = cfg.get("mode");
        _cfg = cfg;
        _slot = onSlot;
        _map = msg;
        // The previous dialog is dismissed even in "close" mode. That mode only closes the dialog
        // and replies 0.
        if(loadingDialog != null)
        {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        if(mode.equals("close"))
        {
            CmdHelper.sendMessage(_slot, 0, null);
        }
        else
        {
            // onSlot is reported later from a button or back key, not from execute itself.
            createLoadingDialog(info);
            lastslot = onSlot;
        }
        return 0;
    }

    Handler h1 = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            CmdHelper.sendMessage(_slot, -1, null);
        }
    };

    public Dialog createLoadingDialog(final String info)
    {

        LayoutInflater inflater = LayoutInflater.from(ConfigActivity.topActivity());
        View v = inflater.inflate(R.layout.dialog_privacy, null);// 得到加载view
        RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.dialog_view);// 加载布局
        Button ok = (Button) v.findViewById(R.id.ok);
        Button cancel = (Button) v.findViewById(R.id.cancel);
        TextView title = (TextView) v.findViewById(R.id.title);
        WebView webview = (WebView) v.findViewById(R.id.webview);

        ViewGroup.LayoutParams layoutParams = webview.getLayoutParams();
        // The web view is a quarter of the app height; for example, an app height of 1920 gives
        // 480.
        layoutParams.height = MainActivity._app_height / 4;
        webview.setLayoutParams(layoutParams);


        ok.setText(Lang.get(info + ".ok"));
        cancel.setText(Lang.get(info + ".cancel"));
        title.setText(Lang.get(info + ".title"));

        // With no localized URL, mode "service" loads the service page from app config, and any
        // other mode loads the privacy page.
        if(Lang.get(info + ".url").isEmpty())
        {
            if(_cfg.get("mode").equals("service")) {
                webview.loadUrl(UtilsApp.gsAppCfg().get("application.web.service"));
            }
            else {
                webview.loadUrl(UtilsApp.gsAppCfg().get("application.web.privacy"));
            }
        }
        else
        {
            webview.loadUrl(Lang.get(info + ".url"));
        }
        // OK starts enabled so the user can accept.
        ok.setEnabled(true);

        // The new dialog is stored in the static field so the next execute and the key listener
        // can dismiss it.
        loadingDialog = new Dialog(ConfigActivity.topActivity(), R.style.loading_dialog);// 创建自定义样式dialog

        loadingDialog.setCancelable(false);// 不可以用“返回键”取消
        loadingDialog.setCanceledOnTouchOutside(false);// 点击外部不可取消
        loadingDialog.setContentView(layout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT));// 设置布局
        Window window = loadingDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT; // 宽度
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT; // 高度

        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);
        window.setWindowAnimations(R.style.PopWindowAnimStyle);

        //点击确定触发事件
        ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog is dismissed before the slot is told, so a follow-up action never
                // sees it still showing.
                loadingDialog.dismiss();
                // Without an input field (edit stays null here), OK accepts.
                if(edit == null)
                {
                    CmdHelper.sendMessage(_slot, 0, null);
                }
                else
                if(!edit.getText().toString().isEmpty())
                {
                    // Non-empty input is written both to the swap store and to the message under
                    // the localized field name.
                    String field = Lang.get(info + ".field");
                    String value = edit.getText().toString();

                    UtilsApp.gsSwap().set(field, value);

                    // When a multiplier text exists, the stored value is the product as a float
                    // string; for example, input "2.5" with multiplier "4" gives "10.0".
                    // Non-numeric text makes parseFloat throw NumberFormatException.
                    if(!Lang.get(info + "multiply").isEmpty())
                    {
                        if(value.isEmpty()) {
                            _map.set(field, "0");
                        }
                        else
                            {
                            _map.set(field, "" + (Float.parseFloat(value) * Float.parseFloat(Lang.get(info + "multiply"))));
                        }
                    }
                    else
                    {
                        _map.set(field, value);
                    }
                    CmdHelper.sendMessage(_slot, 0, null);
                }
                else
                {
                    // Empty input counts as a refusal: the waiting indicator is hidden and -1 is
                    // reported.
                    UtilsDialog.hideWaiting();
                    CmdHelper.sendMessage(_slot, -1, null);
                }
            }
        });

        //点击取消触发事件
        cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancel always fails the slot with -1, whatever was typed.
                loadingDialog.dismiss();
                UtilsDialog.hideWaiting();
                CmdHelper.sendMessage(_slot, -1, null);
            }
        });

        // setCancelable(false) stops back from closing the dialog by itself. This listener is what
        // turns back into a -1 reply.
        loadingDialog.setOnKeyListener(dlbBack);
        // Showing is posted to the UI thread, so the returned dialog may not be visible yet when
        // this method returns.
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                loadingDialog.show();
            }
        });

        return loadingDialog;
    }

    /**
     * The first down event of back dismisses and reports failure on the slot; other back events
     * are consumed and other keys go to the dialog.
     */
    DialogInterface.OnKeyListener dlbBack = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode != KeyEvent.KEYCODE_BACK) return false;
            if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() > 0) return true;

            loadingDialog.dismiss();
            CmdHelper.sendMessage(_slot, -1, null);

            return true;
        }
    };

    @Override
    public void exceptinExecute(int ret, TreeNode msg) {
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
