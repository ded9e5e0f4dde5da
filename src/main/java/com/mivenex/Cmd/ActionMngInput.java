/*
 * Shows a modal dialog that either takes a typed value and writes it into the command's data row,
 * or shows content built from a configured widget. execute stores the command, slot and data,
 * dismisses any dialog still open, and then either sends 0 for mode "close" or builds one of the
 * two dialogs. The dialog is held in a static field, so at most one exists across all instances,
 * and closeWnd or the next execute dismisses it. The OK, cancel and back-key paths send 0 or -1 to
 * the slot saved at execute.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;

// type       : fldcmp
// description: 弹出输入对话框
public class ActionMngInput implements IAction, IAction.Delegate {
    protected TreeNode _cfg;
    protected int _slot;
    /**
     * Shared by every instance; execute and closeWnd both dismiss it and set it to null.
     */
    private static Dialog loadingDialog;
    /**
     * The data row from execute; the OK button writes the entered value into it.
     */
    protected TreeNode _map;
    private static int lastslot;
    EditText edit;

    /**
     * Sends -1 for the current slot on any message, whatever its arg1.
     */
    Handler h1 = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            CmdHelper.sendMessage(_slot, -1, null);
        }
    };

    /**
     * Dismisses the dialog without sending any slot message.
     */
    public static void closeWnd()
    {
        if ( loadingDialog != null )
        {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
    @Override
    public int execute(TreeNode widget, TreeNode cmd, TreeNode data, int slot, int vid) {
        String info = cmd.get("info");
        String mode = cmd.get("mode");
        _cfg = cmd;
        _slot = slot;
        _map = data;
        // Closing the previous dialog first, so the static field never loses track of one that is
        // still showing.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        // "close" only sends 0, because any open dialog was already dismissed just above.
        if (mode.equals("close"))
            CmdHelper.sendMessage(_slot, 0, null);
        else {
            // Without "widget", the text-input layout is labelled from info's Lang keys; with it,
            // the content comes from that widget's config and UtilsField.sendUpdate(0, null)
            // follows.
            if ( cmd.get("widget").isEmpty() )
                createLoadingDialog(info);
            else {
                createLoadingDialog2(cmd, vid);
                UtilsField.sendUpdate(0, null);
            }
            lastslot = slot;
        }
        return 0;
    }

    /**
     * Labels come from keys built on info; for example, info "lang.fuel" reads "lang.fuel.ok",
     * ".cancel", ".unit", ".title" and ".label". The dialog is returned after its show has been
     * queued.
     */
    public Dialog createLoadingDialog(String info) {
        LayoutInflater inflater;
        inflater = LayoutInflater.from(ConfigActivity.topActivity());
        View v = inflater.inflate(R.layout.dialog_input, null);// 得到加载view
        RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.dialog_view);// 加载布局

        Button button = (Button) v.findViewById(R.id.ok);
        Button button1 = (Button) v.findViewById(R.id.cancel);
        TextView label = (TextView) v.findViewById(R.id.label);
        TextView unit = (TextView) v.findViewById(R.id.unit);
        TextView title = (TextView) v.findViewById(R.id.title);
        edit = (EditText) v.findViewById(R.id.editText);

        button.setText(Lang.get(info + ".ok"));
        button1.setText(Lang.get(info + ".cancel"));
        unit.setText(Lang.get(info + ".unit"));
        title.setText(Lang.get(info + ".title"));
        label.setText(Lang.get(info + ".label"));

        loadingDialog = new Dialog(ConfigActivity.topActivity(), R.style.loading_dialog);// 创建自定义样式dialog
        // Not cancelable, so outside touches do nothing and the back key is left to dlbBack.
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setContentView(
                layout,
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.FILL_PARENT,
                        RelativeLayout.LayoutParams.FILL_PARENT));// 设置布局

        Window wd = loadingDialog.getWindow();
        WindowManager.LayoutParams lp = wd.getAttributes();
        // Full screen width, with the height wrapping the content.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; // 宽度
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度

        wd.setGravity(Gravity.CENTER);
        wd.setAttributes(lp);

        //设置窗口动画
        wd.setWindowAnimations(R.style.PopWindowAnimStyle);

        button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingDialog.dismiss();
                // Empty text counts as a cancel: the waiting indicator is hidden and -1 is sent.
                if ( !edit.getText().toString().isEmpty() ) {
                    String field = Lang.get(info + ".field");
                    String value = edit.getText().toString();
                    // The raw text is saved in gsSwap under the Lang value of info + ".field"
                    // before any scaling.
                    UtilsApp.gsSwap().set(field, value);
                    // If a ".multiply" key exists, the data row gets the product as a float
                    // string; for example, entry "2.5" with multiply "100" gives "250.0".
                    // Otherwise the raw text is stored.
                    if ( Lang.has(info + ".multiply") ) {
                        if (value.isEmpty())
                            _map.set(field, "0");
                        else
                            _map.set(field, "" + Float.parseFloat(value) * Float.parseFloat(Lang.get(info + ".multiply")));
                    } else
                        _map.set(field, value);

                    CmdHelper.sendMessage(_slot, 0, null);
                } else {
                    UtilsDialog.hideWaiting();
                    CmdHelper.sendMessage(_slot, -1, null);
                }
            }
        });

        button1.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingDialog.dismiss();
                UtilsDialog.hideWaiting();
                CmdHelper.sendMessage(_slot, -1, null);
            }
        });
        // The back key is handled here because the dialog itself is not cancelable.
        loadingDialog.setOnKeyListener(dlbBack);      //监听按键

        // show is run on the top activity's UI thread, at once if already on that thread.
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.show();// 显示
            }
        });
        return loadingDialog;
    }

    /**
     * Builds the content from the app config node named by "widget" after UtilsApp.loadFileWidget.
     * vcfg is that node's child of the same name when it exists, and the top node otherwise; a
     * prevvid of -1 is replaced by ViewHelper.initVid().
     */
    public Dialog createLoadingDialog2(TreeNode cmd, int prevvid) {
        String info = cmd.get("info");
        String widget = cmd.get("widget");
        TreeNode viewcfg = UtilsApp.gsAppCfg().node(widget);
        UtilsApp.loadFileWidget(viewcfg, widget);
        TreeNode vcfg = null;
        if ( !viewcfg.has(widget) ) {
            vcfg = UtilsApp.gsAppCfg().node(widget);
        } else {
            vcfg = viewcfg.node(widget);
        }
        LayoutInflater inflater;
        inflater = LayoutInflater.from(ConfigActivity.topActivity());
        View v = inflater.inflate(R.layout.dialog_empty, null);// 得到加载view
        RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.dialog_view);// 加载布局

        RelativeLayout context_layout = (RelativeLayout) v.findViewById(R.id.context_layout);

        if ( prevvid == -1 )
            prevvid = ViewHelper.initVid();
        MyRelativeLayout ll = new MyRelativeLayout(MainActivity.topActivity());
        ViewHelper.createView(viewcfg, ll, vcfg, prevvid);
        context_layout.addView(ll);

        loadingDialog = new Dialog(ConfigActivity.topActivity(), R.style.loading_dialog);// 创建自定义样式dialog
        loadingDialog.setCancelable(false);
        // An outside touch closes the dialog only when "cancelable" is "1"; the back key does not,
        // since the dialog is not cancelable and no key listener is set here.
        loadingDialog.setCanceledOnTouchOutside(cmd.get("cancelable").equals("1") );
        loadingDialog.setContentView(
                layout,
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.FILL_PARENT,
                        RelativeLayout.LayoutParams.FILL_PARENT));// 设置布局

        Window wd = loadingDialog.getWindow();
        WindowManager.LayoutParams lp = wd.getAttributes();
        // The window size comes from ll's _iw and _ih after createView, not from the screen.
        lp.width      = ll._iw; // 宽度
        lp.height     = ll._ih; // 高度

        wd.setGravity(Gravity.CENTER);
        wd.setAttributes(lp);

        //设置窗口动画
        wd.setWindowAnimations(R.style.PopWindowAnimStyle);

        // The background is taken from vcfg under "form".
        ConfigController.setBackground(vcfg, layout, "form");

        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.show();// 显示
            }
        });
        return loadingDialog;
    }

    //按返回键时关闭对话框, 其他按键交给输入框
    DialogInterface.OnKeyListener dlbBack = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Non-back keys return false so they reach the EditText. For back, key-ups and repeats
            // are consumed, so one press dismisses the dialog and sends -1 only once.
            if (keyCode != KeyEvent.KEYCODE_BACK) return false;
            if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() > 0) return true;
            loadingDialog.dismiss();
            UtilsDialog.hideWaiting();
            CmdHelper.sendMessage(_slot, -1, null);
            return true;
        }
    };
    @Override
    public void finish(TreeNode widget, TreeNode cmd) {

    }

    @Override
    public String type() {
        return "fldcmp";
    }

    /**
     * The delegate callbacks take no action; this class runs no sub-command through
     * CmdHelper.execute.
     */
    @Override
    public void beginExecute(int slot, TreeNode data) {
    }

    @Override
    public void finishExecute(int slot, TreeNode data) {
    }

    @Override
    public void exceptinExecute(int slot, TreeNode data) {
    }

    @Override
    public void endExecute(int slot, TreeNode data) {

    }
}
