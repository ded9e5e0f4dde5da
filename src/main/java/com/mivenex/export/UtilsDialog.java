/*
 * Builds and shows the app's modal dialogs: one-button alerts, two-button confirms, and confirms
 * with up to four buttons. It also passes show and hide calls through to the top activity's
 * waiting indicator. Short overloads turn a config node's info entry or a language key into a
 * node, read the title, message and button labels from it, and hand them to one full overload per
 * dialog kind. Each full overload inflates a layout, fills the texts, applies optional styling
 * from app config, wires each button to hide the dialog through the top activity and then send
 * message 0 to that button's Handler, and posts the show onto the UI thread. Every dialog is
 * non-cancelable and shares the static back-key listener and its last-press time, and three
 * confirm variants can embed a value slider built by setOption, which keeps the chosen value in
 * the swap store.
 */
package com.mivenex.export;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsTips;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.core.R;

/**
 * Has no instance state: every method is static and looks up the target activity through
 * ConfigActivity.topActivity() at the moment it runs, so a dialog lands on whichever activity is
 * on top then.
 */
public class UtilsDialog {
    private static Dialog dlgAlert;
    private static Dialog dlgConfirm;
    private static RelativeLayout _root;
    private static TextView _text;
    public static AlertDialog _cldialog;
    //显示等待
    public static void showWaiting()
    {
        // Each waiting helper checks for a top activity first, so a call while none is registered
        // does nothing instead of failing; otherwise it hands off to that activity's own waiting
        // indicator.
        if(ConfigActivity.topActivity() == null)
            return;
        ConfigActivity.topActivity().showWaiting();
    }
    //隐藏等待
    public static void hideWaiting()
    {
        if(ConfigActivity.topActivity() == null)
            return;
        ConfigActivity.topActivity().hideWaiting();
    }
    //显示响应消息
    public static void showResponse(TreeNode rsp, Handler closeAction){
        // The response's return code becomes the dialog title and its return message the body,
        // with a localized OK label; if either is empty, showAlert shows nothing and notifies
        // closeAction at once.
        String retCode = UtilsField.getRetCode(rsp);
        String retMsg = UtilsField.getRetMsg(rsp);
        String button = Lang.get("lang.common.keys.ok");
        showAlert(retCode, retMsg, button, closeAction);
    }
    //根据配置信息显示提示
    public static void showAlertConfig(TreeNode cfg, Handler closeAction){
        // The config node's info entry is taken as a language key and resolved by the
        // showAlert(String, Handler) overload.
        showAlert(cfg.get("info"), closeAction);
    }
    //根据代码代码提示
    public static void showAlertCode(String code, Handler closeAction){
        // The code itself is shown as the title, and its localized text from Lang.getMsg as the
        // message.
        showAlert(code, Lang.getMsg(code), Lang.get("lang.common.keys.ok"), closeAction);
    }
    //显示alert框
    public static void showAlert(String langTitle, Handler closeAction){
        TreeNode node = Lang.node(langTitle);
        showAlert(node, closeAction);
    }
    /**
     * A node whose info entry is non-empty is only a redirect: that entry is resolved as another
     * language key and the lookup repeats. A chain of keys is therefore followed until a node
     * without info supplies the title and message.
     */
    public static void showAlert(TreeNode node, Handler closeAction){
        if(!node.get("info").isEmpty()){
            showAlert(Lang.node(node.get("info")), closeAction);
        }else{
            String title   = node.get("title");
            String message = node.get("message");
            String button  = Lang.get("lang.common.keys.ok");
            showAlert(title, message, button, closeAction);
        }
    }

    public static void  showLience(){

    }
    /**
     * Upper bound, in milliseconds, of the gap between two back presses that dlbBack counts as a
     * double press.
     */
    private final static int DOUBLE_CLICK_TIME = 2000;
    /**
     * Time of the last back press that did not exit, shared by all dialogs here. It starts at 0,
     * so the first press in a process is always far outside the window and only shows the exit
     * hint.
     */
    private static long currentTime;
    // 在主线程上记录许可标记
    static Handler hag = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The message's what and data are ignored; every message delivered stores the same
            // value under the lience key.
            UtilsVar.setString("lience", "1");
        }
    };
    /**
     * Shared by every dialog here, which are all non-cancelable, so this listener decides what a
     * back press does. Only the first down event of the back key counts; other keys go to the
     * dialog's default handling, and back up and repeat events are consumed. A second back
     * press between 150 and 2000 ms after the first ends the process. Example: presses at t = 0
     * and t = 900 ms exit.
     */
    static  DialogInterface.OnKeyListener dlbBack = new DialogInterface.OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
            if (i != KeyEvent.KEYCODE_BACK) return false;
            // Consuming releases and auto-repeats keeps them away from the dialog's own key
            // handling, so holding the key down counts as a single press.
            if (keyEvent.getAction() != KeyEvent.ACTION_DOWN || keyEvent.getRepeatCount() > 0) return true;
            long nextTime = System.currentTimeMillis();
            Log.i("appOnKeyListener",nextTime+"");
            // Both bounds are strict. Example: presses at t = 0 and t = 100 ms give a gap of 100,
            // which is not over 150, so the else branch shows the hint again and moves currentTime
            // to 100; a further press at 1000 ms gives a gap of 900 and exits. A gap of exactly
            // 2000 ms also falls to the else branch.
            if (nextTime - currentTime < DOUBLE_CLICK_TIME && nextTime - currentTime > 150) {
                //退出应用界面
                System.exit(0);
            }else {
                ToastUtil.makeText(ConfigActivity.topActivity(), Lang.get("lang.device.tooltip.exit"), Toast.LENGTH_SHORT, -1);
                // Only presses that do not exit move the timestamp, so each new hint restarts the
                // 2000 ms window.
                currentTime = nextTime;
                return true;//防止点击扩散
            }
            return false;
        }
    };
    /**
     * Requires a non-null title and message, since isEmpty is called on both. Inflation, texts and
     * styling run on the calling thread; only the final showDialog is posted to the UI thread.
     */
    public static void showAlert(String title, String message, String button, final Handler closeAction) {
        UtilsTips.hideTips();
        // When either text is empty, no dialog is built and closeAction still receives message 0
        // right away, so the caller's follow-up step runs as if OK had been pressed.
        if(!title.isEmpty() && !message.isEmpty()){
            // Turns the two-character sequence backslash-n, as stored in language text, into real
            // line breaks.
            if(message.indexOf("\\n") > 0) message = message.replace("\\n", "\n");
            UtilsTips.hideTips();
            LayoutInflater factory = LayoutInflater.from(ConfigActivity.topActivity());
            final View textEntryView = factory.inflate(R.layout.dialog_alert, null);
            final RelativeLayout dialogView=(RelativeLayout)textEntryView.findViewById(R.id.dialog_view);
            final TextView dialogTitle=(TextView)textEntryView.findViewById(R.id.title);
            final TextView dialogMsg=(TextView)textEntryView.findViewById(R.id.msg);
            final Button dialogBtn=(Button)textEntryView.findViewById(R.id.ok);
            RelativeLayout layoutTitle=(RelativeLayout)textEntryView.findViewById(R.id.title_layout);
            dialogTitle.setText(title);
            dialogMsg.setText(message);
            dialogBtn.setText(button);
            // Theme styling applies only when the widget.root.dialog node has a style entry.
            // Within it, each text colour is set only if its key exists, and the OK button gets
            // the state drawable from widget.root.dialog.button.layer.
            TreeNode dialogStyle = UtilsApp.gsAppCfg.node("widget.root.dialog");
            if(dialogStyle.has("style")) {
                dialogView.setAlpha(1);
                IViewCreator.styleBackground(dialogStyle, layoutTitle);
                if(dialogStyle.has("style.text.color")){
                    dialogMsg.setTextColor(DensityUtil.getRgb(dialogStyle.get("style.text.color")));
                }
                if(dialogStyle.has("style.title.color")){
                    dialogTitle.setTextColor(DensityUtil.getRgb(dialogStyle.get("style.title.color")));
                }
                dialogBtn.setBackground(DensityUtil.getLayerStatus(UtilsApp.gsAppCfg().node("widget.root.dialog.button.layer")));
            }

            // Second styling path, chosen when application.system.dialog is style. It runs after
            // the theme block, so its title and message colours win when both apply. It also
            // replaces the panel background with widget.root.dialog.layer and clears the title bar
            // and divider backgrounds. Sizes come from config in dp and pass through dip2px before
            // setTextSize.
            if(UtilsApp.gsAppCfg().get("application.system.dialog").equals("style")){
                dialogTitle.setTextColor(DensityUtil.getRgb(UtilsApp.gsAppCfg().get("widget.root.dialog.title.color")));
                dialogTitle.setTextSize(DensityUtil.dip2px(dialogTitle.getContext(),UtilsApp.gsAppCfg().getInt("widget.root.dialog.title.size")));

                dialogMsg.setTextColor(DensityUtil.getRgb(UtilsApp.gsAppCfg().get("widget.root.dialog.message.color")));
                dialogMsg.setTextSize(DensityUtil.dip2px(dialogMsg.getContext(),UtilsApp.gsAppCfg().getInt("widget.root.dialog.message.size")));

                dialogView.setAlpha(1);
                dialogView.setBackground(DensityUtil.getLayer(UtilsApp.gsAppCfg().node("widget.root.dialog.layer")));
                ((RelativeLayout)textEntryView.findViewById(R.id.title_layout)).setBackgroundResource(0);
                textEntryView.findViewById(R.id.LinearLayoutx_line).setBackgroundResource(0);
            }
            // A fresh Dialog per call, held only in this local, which hides the static field of
            // the same name. Dismissal therefore goes through the top activity's hideDialog rather
            // than through this reference.
            final Dialog dlgAlert = new Dialog(ConfigActivity.topActivity(), R.style.loading_dialog);
            dialogBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The dialog is hidden before the caller is notified. The message carries only
                    // what = 0, so callers tell buttons apart by passing a separate Handler for
                    // each one.
                    ConfigActivity.topActivity().hideDialog();
                    if (closeAction != null) {
                        closeAction.sendEmptyMessage(0);
                    }
                }
            });

            // Non-cancelable, so neither an outside touch nor back closes it; back presses are
            // handled by dlbBack instead.
            dlgAlert.setCancelable(false);
            dlgAlert.setContentView(dialogView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
            dlgAlert.setOnKeyListener(dlbBack);
            // The show is posted to the UI thread and looks up the top activity again when it
            // runs. Any exception from showDialog is dropped, and in that case no Handler is ever
            // notified.
            ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                public void run() {
                    try{ConfigActivity.topActivity().showDialog(dlgAlert);}catch(Exception e){}
                }
            });
        }else{
            if(closeAction != null){
                closeAction.sendEmptyMessage(0);
            }
        }
    }
    //确认框
    public static void showConfirmConfig(TreeNode cfg, Handler okAction, Handler cancelAction){
        showConfirm(cfg.get("info"), okAction, cancelAction);
    }
    /**
     * Resolves the language key to a node holding title, message, button1 and button2.
     */
    public static void showConfirm(String langTitle, Handler okAction, Handler cancelAction){
        TreeNode node = Lang.node(langTitle);
        showConfirm(node, okAction, cancelAction);
    }
    /**
     * The language node is also passed on as the options node, so its txncode entry decides
     * whether a slider is embedded.
     */
    public static void showConfirm(TreeNode node, Handler okAction, Handler cancelAction){
        String title   = node.get("title");
        String message = node.get("message");
        String button1 = node.get("button1");
        String button2 = node.get("button2");
        showConfirm(node, title, message, button1, button2, okAction, cancelAction);
    }


    /**
     * Builds an optional value slider inside the view's info container from a config node with
     * count, field, def and val1 to valN entries. The current choice is kept in the swap store
     * under the field name: it is seeded before the slider is shown and updated on every move.
     */
    public static void setOption(View view, TreeNode node){
        int nTimes = node.getInt("count");
        String field=node.get("field");
        RelativeLayout timeText = (RelativeLayout) view.findViewById(R.id.info);
        UtilsApp.gsAppCfg();
        // Layouts without an info container get no slider, and a count of 0 adds nothing either.
        if(timeText == null) return;
        if(nTimes != 0){
            // Usable width is the screen width minus 36 dp on each side, split evenly among the
            // labels. Example: 1000 px usable with count 4 gives a border of 250.0, so the labels
            // start at 0, 250, 500 and 750 px and are each 250 px wide.
            int width = MainActivity._width - DensityUtil.dip2px(MainActivity.topActivity(), 36) * 2;
            float border = (float)width / nTimes;
            int x = timeText.getLayoutParams().width;
            SeekBar seekBar;
            LayoutInflater inflater = ConfigActivity.topActivity().getLayoutInflater();
            seekBar = (SeekBar)inflater.inflate(R.layout.widget_slider, null);
            // Progress runs from 0 to count - 1, and position n stands for entry val(n + 1). Until
            // a match is found below, the thumb sits at count / 2; with count 4 that is position
            // 2, which is val3.
            seekBar.setMax(nTimes -1);
            seekBar.setProgress(nTimes / 2);
            TreeNode curdev = UtilsField.curdev();
            // The current value comes from the device node's field. It falls back to the node's
            // def entry when there is no device or the value is empty.
            String curval=curdev != null ? curdev.get(field) : "";
            if( curval.isEmpty() ){
                curval = node.get("def");
            }
            for(int n = 0; n < nTimes; n++) {

                TextView textView = new TextView(ConfigActivity.topActivity());
                RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                viewParams.leftMargin   = (int)(n * border);
                viewParams.topMargin    = DensityUtil.dip2px(MainActivity.topActivity(), 5);
                viewParams.width        = (int)border;
                viewParams.height       = DensityUtil.dip2px(MainActivity.topActivity(), 25);
                String l=node.get("val"+(n+1));
                // Each label is the raw value followed by the localized minute unit.
                String time = l + Lang.get("lang.common.unit.minute");
                textView.setText(time);
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                timeText.addView(textView, viewParams);
                // Moves the thumb to the label equal to the current value; if several entries are
                // equal, the last one wins.
                if(node.get("val"+(n+1)).equals(curval)){
                    seekBar.setProgress(n);
                }
            }
            // The swap store is seeded with the current value even when no entry matched it, and
            // then the thumb stays in the middle while the stored value differs. Example: values
            // 5, 10 and 15 with current value 7 store 7, with the thumb on 10.
            UtilsApp.gsSwap().set(field,curval);
            RelativeLayout.LayoutParams progParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
            // Labels span 5 to 30 dp from the top, so the slider starts right beneath them, inset
            // 10 dp on each side of the label row.
            progParams.leftMargin   = DensityUtil.dip2px(MainActivity.topActivity(), 10);
            progParams.topMargin    = DensityUtil.dip2px(MainActivity.topActivity(), 30);
            progParams.width        = width - DensityUtil.dip2px(MainActivity.topActivity(), 10) * 2;
            progParams.height       = DensityUtil.dip2px(MainActivity.topActivity(), 30);
            timeText.addView(seekBar, progParams);
            // The listener is attached only after the initial setProgress calls, so positioning
            // the thumb does not overwrite the seeded value. Later moves store val(progress + 1);
            // for example, progress 0 stores val1.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {

                        public void onProgressChanged(SeekBar seekBar,int progress, boolean fromUser) {
                            String val= "val"+(progress+1);
                            UtilsApp.gsSwap().set(field,node.get(val));
                        }

                        public void onStartTrackingTouch(SeekBar seekBar)
                        {

                        }


                        public void onStopTrackingTouch(SeekBar seekBar)
                        {


                        }

                    }
            );
        }
    }


    /**
     * Two-button confirm: the ok view is button 1 and the cancel view is button 2. A null
     * optionsNode skips the slider. Requires a non-null message.
     */
    public static void showConfirm(TreeNode optionsNode, String title, String message, String confirmBtn, String cancelBtn, final Handler okAction, final Handler cancelAction) {
        LayoutInflater factory = LayoutInflater.from(ConfigActivity.topActivity());
        final View textEntryView = factory.inflate(R.layout.dialog_confirm, null);

        final RelativeLayout dialogView=(RelativeLayout)textEntryView.findViewById(R.id.dialog_view);
        RelativeLayout layoutTitle=(RelativeLayout)textEntryView.findViewById(R.id.title_layout);
        Handler btn1Handler;
        Handler btn2Handler;
        String btn1Text;
        String btn2Text;
        // When buttonSwap is on, the text and Handler move together to the other position, so the
        // cancel label appears on the ok view yet still fires cancelAction.
        if(UtilsField.buttonSwap()){
            btn1Handler=cancelAction;
            btn2Handler=okAction;
            btn1Text=cancelBtn;
            btn2Text=confirmBtn;
        }else{
            btn1Handler=okAction;
            btn2Handler=cancelAction;
            btn1Text=confirmBtn;
            btn2Text=cancelBtn;
        }
        final Handler btn1Action=btn1Handler;
        final Handler btn2Action=btn2Handler;
        UtilsTips.hideTips();
        // A slider is embedded when app config has application.select.<txncode>.option set to 1.
        // Example: txncode pay reads application.select.pay.option, and the node
        // application.select.pay then supplies the slider settings.
        if(optionsNode!=null && UtilsApp.gsAppCfg().get("application.select."+optionsNode.get("txncode")+".option").equals("1")) {
            setOption(textEntryView, UtilsApp.gsAppCfg().node("application.select."+optionsNode.get("txncode")));
        }
        final Dialog dlgAlert = new Dialog(ConfigActivity.topActivity(), R.style.loading_dialog);

        final TextView dialogTitle=(TextView)textEntryView.findViewById(R.id.title);
        final TextView dialogMsg=(TextView)textEntryView.findViewById(R.id.msg);
        final Button btn1=(Button)textEntryView.findViewById(R.id.ok);
        final Button btn2=(Button)textEntryView.findViewById(R.id.cancel);

        dialogTitle.setText(title);
        dialogMsg.setText(message.indexOf("\\n") > 0 ? message.replace("\\n", "\n") : message);
        btn1.setText(btn1Text);

        // Theme styling as in showAlert, plus optional message and title sizes given in dp; both
        // buttons are styled from the button.ok node.
        TreeNode dialogStyle = UtilsApp.gsAppCfg.node("widget.root.dialog");
        if(dialogStyle.has("style")) {
            dialogView.setAlpha(1);
            IViewCreator.styleBackground(dialogStyle, layoutTitle);
            if(dialogStyle.has("style.text.color")){
                dialogMsg.setTextColor(DensityUtil.getRgb(dialogStyle.get("style.text.color")));
            }
            if(dialogStyle.has("style.text.size")){
                dialogMsg.setTextSize(DensityUtil.dip2px(dialogTitle.getContext(),dialogStyle.getInt("style.text.size")));
            }
            if(dialogStyle.has("style.title.color")){
                dialogTitle.setTextColor(DensityUtil.getRgb(dialogStyle.get("style.title.color")));
            }
            if(dialogStyle.has("style.title.size")){
                dialogTitle.setTextSize(DensityUtil.dip2px(dialogTitle.getContext(),dialogStyle.getInt("style.title.size")));
            }
            ((RelativeLayout)textEntryView.findViewById(R.id.title_layout)).setBackgroundResource(0);
            IViewCreator.styleButton2(dialogStyle.node("button.ok"),btn1);
            IViewCreator.styleButton2(dialogStyle.node("button.ok"),btn2);
        }

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ConfigActivity.topActivity().hideDialog();
                if (btn1Action != null) {
                    btn1Action.sendEmptyMessage(0);
                }
            }
        });

        btn2.setText(btn2Text);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                ConfigActivity.topActivity().hideDialog();
                if (btn2Action != null) {
                    btn2Action.sendEmptyMessage(0);
                }
            }
        });
        // Same non-cancelable, back-key and UI-thread show handling as in showAlert.
        dlgAlert.setCancelable(false);
        dlgAlert.setContentView(dialogView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
        dlgAlert.setOnKeyListener(dlbBack);
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            public void run() {
                try{ConfigActivity.topActivity().showDialog(dlgAlert);}catch(Exception e){}
            }
        });
    }

    public static void showConfirmAlertConfig(TreeNode cfg, Handler button1Action, Handler button2Action, Handler button3Action, Handler button4Action){
        showConfirmAlert(cfg.get("info"), button1Action, button2Action, button3Action, button4Action);
    }
    /**
     * Resolves the language key; the resulting node later serves as the options node too.
     */
    public static void showConfirmAlert(String langTitle, Handler button1Action, Handler button2Action, Handler button3Action, Handler button4Action){
        TreeNode node = Lang.node(langTitle);
        showConfirmAlert(node, button1Action, button2Action, button3Action, button4Action);
    }
    public static void showConfirmAlert(TreeNode node, Handler button1Action, Handler button2Action, Handler button3Action, Handler button4Action){
        String title   = node.get("title");
        String message = node.get("message");
        String button1 = node.get("button1");
        String button2 = node.get("button2");
        String button3 = node.get("button3");
        String button4 = node.get("button4");
        showConfirmAlert(node, title, message, button1, button2, button3, button4, button1Action, button2Action, button3Action, button4Action);
    }
    /**
     * Dialog with two to four buttons. The highest non-empty label among button4 and button3 picks
     * the layout: dialog_confirm3 for four buttons, dialog_confirm2 for three, and dialog_confirm
     * for two. Requires non-null message, button2, button3 and button4.
     */
    public static void showConfirmAlert(TreeNode optionsNode, String title, String message, String button1, String button2, String button3, String button4, final Handler button1Action, final Handler button2Action, final Handler button3Action, final Handler button4Action) {

        LayoutInflater factory = LayoutInflater.from(ConfigActivity.topActivity());
        UtilsTips.hideTips();
        final View textEntryView;
        if(!button4.isEmpty()){
            textEntryView= factory.inflate(R.layout.dialog_confirm3, null);
        }else if(!button3.isEmpty()){
            textEntryView = factory.inflate(R.layout.dialog_confirm2, null);
        }else{
            textEntryView = factory.inflate(R.layout.dialog_confirm, null);
        }
        Handler btn1Handler;
        Handler btn2Handler;
        String btn1Text;
        String btn2Text;
        // Swapping applies only to the plain two-button case, where button2 is set and button3 is
        // empty. Example: with buttonSwap on and labels Yes and No, the ok view shows No and fires
        // button2Action, while the cancel view is labelled Yes.
        if(UtilsField.buttonSwap() && button3.isEmpty() && !button2.isEmpty()){
            btn1Handler=button2Action;
            btn2Handler=button1Action;
            btn1Text=button2;
            btn2Text=button1;
        }else{
            btn1Handler=button1Action;
            btn2Handler=button2Action;
            btn1Text=button1;
            btn2Text=button2;
        }
        final Handler btn1Action=btn1Handler;
        final Handler btn2Action=btn2Handler;
        // Same slider rule as in showConfirm, keyed on the options node's txncode.
        if(optionsNode!=null && UtilsApp.gsAppCfg().get("application.select."+optionsNode.get("txncode")+".option").equals("1")) {
            setOption(textEntryView, UtilsApp.gsAppCfg().node("application.select."+optionsNode.get("txncode")));
        }
        RelativeLayout dialogView=(RelativeLayout)textEntryView.findViewById(R.id.dialog_view);
        RelativeLayout layoutTitle=(RelativeLayout)textEntryView.findViewById(R.id.title_layout);
        final Dialog dlgAlert = new Dialog(ConfigActivity.topActivity(), R.style.loading_dialog);

        final TextView dialogTitle=(TextView)textEntryView.findViewById(R.id.title);
        final TextView dialogMsg=(TextView)textEntryView.findViewById(R.id.msg);
        final Button btn1;
        final Button btn2;
        final Button btn3;
        final  Button btn4;
        // The two-button layout is reached through its ok id when it has no btn1 view. btn2 and
        // btn3 stay null in a layout that lacks them, and the null checks further down skip those
        // buttons.
        btn1=(Button)textEntryView.findViewById(R.id.btn1)==null ? (Button)textEntryView.findViewById(R.id.ok) : (Button)textEntryView.findViewById(R.id.btn1);
        btn2=(Button)textEntryView.findViewById(R.id.btn2);
        btn3=(Button)textEntryView.findViewById(R.id.btn3);
        btn4=(Button)textEntryView.findViewById(R.id.cancel);

        // The title defaults to the red colour resource; a theme title colour below replaces it.
        dialogTitle.setTextColor(ConfigActivity.topActivity().getResources().getColor(R.color.red));
        dialogTitle.setText(title);
        dialogMsg.setText(message.indexOf("\\n") > 0 ? message.replace("\\n", "\n") : message);

        TreeNode cfgButton = UtilsApp.gsAppCfg().node("widget.root.dialog.button.layer");
        // The cancel view shows the last label in each branch: button4, button3, or the second
        // label after any swap. In the four-button case, its state background is replaced right
        // away by the plain cancel layer, so only that layer shows.
        if(!button4.isEmpty()){
            btn4.setText(button4);
            btn1.setBackground(DensityUtil.getLayerStatus(cfgButton));
            btn2.setBackground(DensityUtil.getLayerStatus(cfgButton));
            btn3.setBackground(DensityUtil.getLayerStatus(cfgButton));
            btn4.setBackground(DensityUtil.getLayerStatus(cfgButton));
            btn4.setBackground(DensityUtil.getLayer(UtilsApp.gsAppCfg().node("widget.root.dialog.button.cancel.layer")));

        }else if(!button3.isEmpty()){
            btn4.setText(button3);
            btn1.setBackground(DensityUtil.getLayerStatus(cfgButton));
            btn2.setBackground(DensityUtil.getLayerStatus(cfgButton));
            btn4.setBackground(DensityUtil.getLayerStatus(cfgButton));
        }
        else{
            btn4.setText(btn2Text);
            btn1.setBackground(DensityUtil.getLayerStatus(cfgButton));
            btn4.setBackground(DensityUtil.getLayerStatus(cfgButton));
        }
        // 如果是THEME，则使用如下的代码设置背景色
        TreeNode dialogStyle = UtilsApp.gsAppCfg.node("widget.root.dialog");
        // Theme mode: a separator colour, when given, tints both divider lines. Then the panel,
        // title and text are styled as in showConfirm, with the ok style on the first button and
        // the cancel style on the cancel view.
        if(dialogStyle.has("style")) {
            View line1=textEntryView.findViewById(R.id.LinearLayoutx_line);
            View line2=textEntryView.findViewById(R.id.LinearLayoutx_line2);
            if(!dialogStyle.get("separator").isEmpty()){
                line1.setBackgroundColor(DensityUtil.getRgb(dialogStyle.get("separator")));
                line2.setBackgroundColor(DensityUtil.getRgb(dialogStyle.get("separator")));
            }
            dialogView.setAlpha(1);
            layoutTitle.setBackgroundResource(0);
            IViewCreator.styleBackground(dialogStyle, layoutTitle);
            if(dialogStyle.has("style.text.color")){
                dialogMsg.setTextColor(DensityUtil.getRgb(dialogStyle.get("style.text.color")));
            }
            if(dialogStyle.has("style.text.size")){
                dialogMsg.setTextSize(DensityUtil.dip2px(dialogTitle.getContext(),dialogStyle.getInt("style.text.size")));
            }
            if(dialogStyle.has("style.title.color")){
                dialogTitle.setTextColor(DensityUtil.getRgb(dialogStyle.get("style.title.color")));
            }
            if(dialogStyle.has("style.title.size")){
                dialogTitle.setTextSize(DensityUtil.dip2px(dialogTitle.getContext(),dialogStyle.getInt("style.title.size")));
            }

            IViewCreator.styleButton2(dialogStyle.node("button.ok"),btn1);
            IViewCreator.styleButton2(dialogStyle.node("button.cancel"),btn4);
        }

        if(btn1 != null){
            btn1.setText(btn1Text);
            btn1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ConfigActivity.topActivity().hideDialog();
                    if (btn1Action != null) {
                        btn1Action.sendEmptyMessage(0);
                    }
                }
            });
        }
        if(btn2 != null) {
            btn2.setText(btn2Text);
            btn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ConfigActivity.topActivity().hideDialog();
                    if (btn2Action != null) {
                        btn2Action.sendEmptyMessage(0);
                    }
                }
            });
        }

        if(btn3 != null) {
            btn3.setText(button3);
            btn3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ConfigActivity.topActivity().hideDialog();
                    if (button3Action != null) {
                        button3Action.sendEmptyMessage(0);
                    }
                }
            });
        }

        // The cancel view's Handler depends on which views the layout had. With a btn3 view it
        // sends button4Action; with only btn2 it sends button3Action; with neither it sends
        // btn2Action, the Handler paired with the label set on it above.
        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ConfigActivity.topActivity().hideDialog();
                if(btn3 != null) {
                    if(button4Action != null)
                        button4Action.sendEmptyMessage(0);
                } else if(btn2 != null){
                    if(button3Action != null)
                        button3Action.sendEmptyMessage(0);
                } else {
                    if(btn2Action != null)
                        btn2Action.sendEmptyMessage(0);
                }
            }
        });
        dlgAlert.setCancelable(false);
        dlgAlert.setContentView(dialogView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
        dlgAlert.setOnKeyListener(dlbBack);
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            public void run() {
                try{ConfigActivity.topActivity().showDialog(dlgAlert);}catch(Exception e){}
            }
        });
    }


    /**
     * Here the config node itself, not the language node, is the options node, so the slider's
     * txncode comes from the config.
     */
    public static void showConfirm2Config(TreeNode cfg, Handler button1Action, Handler button2Action, Handler button3Action, Handler button4Action){
        showConfirm2(cfg, cfg.get("info"), button1Action, button2Action, button3Action, button4Action);
    }
    public static void showConfirm2(TreeNode optionsCfg, String langTitle, Handler button1Action, Handler button2Action, Handler button3Action, Handler button4Action){
        TreeNode node = Lang.node(langTitle);
        showConfirm2(optionsCfg, node, button1Action, button2Action, button3Action, button4Action);
    }
    public static void showConfirm2(TreeNode optionsCfg, TreeNode node, Handler button1Action, Handler button2Action, Handler button3Action, Handler button4Action){
        String title   = node.get("title");
        String message = node.get("message");
        String button1 = node.get("button1");
        String button2 = node.get("button2");
        String button3 = node.get("button3");
        String button4 = node.get("button4");

        showConfirm2(optionsCfg, title, message, button1, button2, button3, button4, button1Action, button2Action, button3Action, button4Action);
    }
    /**
     * Same layout choice and label placement as showConfirmAlert. The btn-id views are fetched
     * only for the label counts that use them, and the cancel view's Handler is picked from which
     * labels are set rather than from which views exist.
     */
    public static void showConfirm2(TreeNode optionsCfg, String title, String message, String button1, String button2, String button3, String button4, final Handler button1Action, final Handler button2Action, final Handler button3Action, final Handler button4Action) {

        LayoutInflater factory = LayoutInflater.from(ConfigActivity.topActivity());
        UtilsTips.hideTips();
        final View textEntryView;
        if(!button4.isEmpty()){
            textEntryView= factory.inflate(R.layout.dialog_confirm3, null);
        }else if(!button3.isEmpty()){
            textEntryView = factory.inflate(R.layout.dialog_confirm2, null);
        }else{
            textEntryView = factory.inflate(R.layout.dialog_confirm, null);
        }
        Handler btn1Handler;
        Handler btn2Handler;
        String btn1Text;
        String btn2Text;
        // The pairing mirrors showConfirmAlert, and the views below take the opposite slot again
        // (the btn1 view gets btn2Text), so the net effect matches. Normally the first view shows
        // button1 and fires button1Action; with buttonSwap and exactly two labels, the ok view
        // shows button2 and the cancel view shows button1.
        if(UtilsField.buttonSwap() && !button2.isEmpty() && button3.isEmpty()){
            btn1Handler=button1Action;
            btn2Handler=button2Action;
            btn1Text=button1;
            btn2Text=button2;
        }else{
            btn1Handler=button2Action;
            btn2Handler=button1Action;
            btn1Text=button2;
            btn2Text=button1;
        }
        final Handler btn1Action=btn1Handler;
        final Handler btn2Action=btn2Handler;
        if(optionsCfg!=null && UtilsApp.gsAppCfg().get("application.select."+optionsCfg.get("txncode")+".option").equals("1")) {
            setOption(textEntryView, UtilsApp.gsAppCfg().node("application.select."+optionsCfg.get("txncode")));
        }
        RelativeLayout dialogView=(RelativeLayout)textEntryView.findViewById(R.id.dialog_view);
        final Dialog dlgAlert = new Dialog(ConfigActivity.topActivity(), R.style.loading_dialog);

        final TextView dialogTitle=(TextView)textEntryView.findViewById(R.id.title);
        final TextView dialogMsg=(TextView)textEntryView.findViewById(R.id.msg);
        final Button btn1;
        final Button btn2;
        final Button btn3;
        final  Button btn4;
        btn4=(Button)textEntryView.findViewById(R.id.cancel);

        dialogTitle.setText(title);
        dialogMsg.setText(message.indexOf("\\n") > 0 ? message.replace("\\n", "\n") : message);
        // Views are chosen by label count: btn1 to btn3 plus cancel for four, btn1 and btn2 plus
        // cancel for three, and ok plus cancel for two. Unused slots are set to null.
        if(!button4.isEmpty()){
            btn1=(Button)textEntryView.findViewById(R.id.btn1);
            btn2=(Button)textEntryView.findViewById(R.id.btn2);
            btn3=(Button)textEntryView.findViewById(R.id.btn3);

            btn4.setText(button4);
        }else if(!button3.isEmpty()){
            btn1=(Button)textEntryView.findViewById(R.id.btn1);
            btn2=(Button)textEntryView.findViewById(R.id.btn2);
            btn3=null;
            btn4.setText(button3);
        }
        else{
            btn1=(Button)textEntryView.findViewById(R.id.ok);
            btn2=null;
            btn3=null;
            btn4.setText(btn1Text);
        }

        RelativeLayout layoutTitle=(RelativeLayout)textEntryView.findViewById(R.id.title_layout);
        // 如果是THEME，则使用如下的代码设置背景色
        TreeNode dialogStyle = UtilsApp.gsAppCfg.node("widget.root.dialog");
        if(dialogStyle.has("style")) {
            View line1=textEntryView.findViewById(R.id.LinearLayoutx_line);
            View line2=textEntryView.findViewById(R.id.LinearLayoutx_line2);
            if(!dialogStyle.get("separator").isEmpty()){
                line1.setBackgroundColor(DensityUtil.getRgb(dialogStyle.get("separator")));
                line2.setBackgroundColor(DensityUtil.getRgb(dialogStyle.get("separator")));
            }
            dialogView.setAlpha(1);
            layoutTitle.setBackgroundResource(0);
            IViewCreator.styleBackground(dialogStyle, layoutTitle);
            if(dialogStyle.has("style.text.color")){
                dialogMsg.setTextColor(DensityUtil.getRgb(dialogStyle.get("style.text.color")));
            }
            if(dialogStyle.has("style.text.size")){
                dialogMsg.setTextSize(DensityUtil.dip2px(dialogTitle.getContext(),dialogStyle.getInt("style.text.size")));
            }
            if(dialogStyle.has("style.title.color")){
                dialogTitle.setTextColor(DensityUtil.getRgb(dialogStyle.get("style.title.color")));
            }
            if(dialogStyle.has("style.title.size")){
                dialogTitle.setTextSize(DensityUtil.dip2px(dialogTitle.getContext(),dialogStyle.getInt("style.title.size")));
            }

            IViewCreator.styleButton2(dialogStyle.node("button.ok"),btn1);
            IViewCreator.styleButton2(dialogStyle.node("button.cancel"),btn4);
        }

        // The first view is labelled with btn2Text and fires btn2Action, keeping the text and
        // Handler of the same original button together.
        if(btn1 != null){
            btn1.setText(btn2Text);
            btn1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ConfigActivity.topActivity().hideDialog();
                    if (btn2Action != null) {
                        btn2Action.sendEmptyMessage(0);
                    }
                }
            });
        }
        if(btn2 != null) {
            btn2.setText(btn1Text);
            btn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ConfigActivity.topActivity().hideDialog();
                    if (btn1Action != null) {
                        btn1Action.sendEmptyMessage(0);
                    }
                }
            });
        }

        if(btn3 != null) {
            btn3.setText(button3);
            btn3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    ConfigActivity.topActivity().hideDialog();
                    if (button3Action != null) {
                        button3Action.sendEmptyMessage(0);
                    }
                }
            });
        }

        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ConfigActivity.topActivity().hideDialog();
                // Checks run in order: button4, then button3, then the label shown on the cancel
                // view in the two-button case. Each fires only if its label is non-empty and its
                // Handler exists.
                if(!button4.isEmpty() && button4Action!=null){
                    button4Action.sendEmptyMessage(0);
                    return;
                }
                if(!button3.isEmpty() && button3Action!=null){
                    button3Action.sendEmptyMessage(0);
                    return;
                }
                if(!btn1Text.isEmpty() && btn1Action!=null){
                    btn1Action.sendEmptyMessage(0);
                }
            }
        });
        dlgAlert.setCancelable(false);
        dlgAlert.setContentView(dialogView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
        dlgAlert.setOnKeyListener(dlbBack);
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            public void run() {
                try{ConfigActivity.topActivity().showDialog(dlgAlert);}catch(Exception e){}
            }
        });
    }

    /**
     * The config node's info entry is used as the language key; the config node itself is not
     * passed on, since this dialog has no slider.
     */
    public static void showConfirm2AlertConfig(TreeNode cfg, Handler button1Action, Handler button2Action, Handler button3Action){
        showConfirm2Alert(cfg.get("info"), button1Action, button2Action, button3Action);
    }
    public static void showConfirm2Alert(String langTitle, Handler button1Action, Handler button2Action, Handler button3Action){
        TreeNode node = Lang.node(langTitle);
        showConfirm2Alert(node, button1Action, button2Action, button3Action);
    }
    public static void showConfirm2Alert(TreeNode node, Handler button1Action, Handler button2Action, Handler button3Action){
        String title   = node.get("title");
        String message = node.get("message");
        String button1 = node.get("button1");
        String button2 = node.get("button2");
        String button3 = node.get("button3");
        showConfirm2Alert(title, message, button1, button2, button3, button1Action, button2Action, button3Action);
    }
    /**
     * Fixed three-button dialog: btn1, btn2 and the cancel view carry button1, button2 and button3
     * in that order, with no swap and no slider.
     */
    public static void showConfirm2Alert(String title, String message, String button1, String button2, String button3, final Handler button1Action, final Handler button2Action, final Handler button3Action) {
        LayoutInflater factory = LayoutInflater.from(ConfigActivity.topActivity());
        final View textEntryView = factory.inflate(R.layout.dialog_confirm2, null);

        RelativeLayout dialogView=(RelativeLayout)textEntryView.findViewById(R.id.dialog_view);
        // A local Dialog that hides the static dlgConfirm field; each call builds its own.
        final Dialog dlgConfirm = new Dialog(ConfigActivity.topActivity(), R.style.loading_dialog);
        UtilsTips.hideTips();

        final TextView dialogTitle=(TextView)textEntryView.findViewById(R.id.title);
        final TextView dialogMsg=(TextView)textEntryView.findViewById(R.id.msg);
        final Button btn1=(Button)textEntryView.findViewById(R.id.btn1);
        final Button btn2=(Button)textEntryView.findViewById(R.id.btn2);
        final Button btn3=(Button)textEntryView.findViewById(R.id.cancel);
        dialogTitle.setText(title);
        dialogMsg.setText(message.indexOf("\\n") > 0 ? message.replace("\\n", "\n") : message);
        btn1.setText(button1);

        // Red title by default. The styled path below replaces the title and message colours and
        // sizes, sets the panel layer, and gives the buttons image drawables from
        // widget.root.dialog.button.ok.image and widget.root.dialog.button.cancel.image.
        dialogTitle.setTextColor(ConfigActivity.topActivity().getResources().getColor(R.color.red));
        if(UtilsApp.gsAppCfg().get("application.system.dialog").equals("style")){
            dialogTitle.setTextColor(DensityUtil.getRgb(UtilsApp.gsAppCfg().get("widget.root.dialog.title.color")));
            dialogTitle.setTextSize(DensityUtil.dip2px(dialogTitle.getContext(),UtilsApp.gsAppCfg().getInt("widget.root.dialog.title.size")));

            dialogMsg.setTextColor(DensityUtil.getRgb(UtilsApp.gsAppCfg().get("widget.root.dialog.message.color")));
            dialogMsg.setTextSize(DensityUtil.dip2px(dialogMsg.getContext(),UtilsApp.gsAppCfg().getInt("widget.root.dialog.message.size")));

            dialogView.setAlpha(1);
            dialogView.setBackground(DensityUtil.getLayer(UtilsApp.gsAppCfg().node("widget.root.dialog.layer")));
            ((RelativeLayout)textEntryView.findViewById(R.id.title_layout)).setBackgroundResource(0);

            if(btn2 != null) {
                btn2.setBackground(ImageLoader.getDrawable(dialogView.getContext(), UtilsApp.gsAppCfg().node("widget.root.dialog.button.ok.image")));
            }

            btn1.setBackground(ImageLoader.getDrawable(dialogView.getContext(), UtilsApp.gsAppCfg().node("widget.root.dialog.button.ok.image")));
            btn3.setBackground(ImageLoader.getDrawable(dialogView.getContext(), UtilsApp.gsAppCfg().node("widget.root.dialog.button.cancel.image")));
        }
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ConfigActivity.topActivity().hideDialog();
                if (button1Action != null) {
                    button1Action.sendEmptyMessage(0);
                }
            }
        });
        btn2.setText(button2);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ConfigActivity.topActivity().hideDialog();
                if (button2Action != null) {
                    button2Action.sendEmptyMessage(0);
                }
            }
        });
        btn3.setText(button3);
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                ConfigActivity.topActivity().hideDialog();
                if (button3Action != null) {
                    button3Action.sendEmptyMessage(0);
                }
            }
        });
        // Same non-cancelable, back-key and UI-thread show handling as the other dialogs.
        dlgConfirm.setCancelable(false);
        dlgConfirm.setContentView(dialogView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
        dlgConfirm.setOnKeyListener(dlbBack);
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            public void run() {
                try{ConfigActivity.topActivity().showDialog(dlgConfirm);}catch(Exception e){}
            }
        });
    }
}
