/*
 * Shows the privacy agreement in a modal dialog built from the dialog_privacy layout, with a
 * WebView for the agreement page and two buttons to accept or refuse. showPrivacy dismisses any
 * dialog left in the shared static loadingDialog before createLoadingDialog builds a new one for
 * the "pop" agreement. Accepting stores show_agreement = "1" through UtilsVar, which
 * Utils.canLocal checks before prompting for location. Refusing ends the process with
 * System.exit(0). The dialog is shown via runOnUiThread on ConfigActivity's top activity.
 */
package com.mivenex.Utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.core.R;
import com.mivenex.export.UtilsVar;

import java.util.Timer;
import java.util.TimerTask;

public class UtilsAgree {
    static String _agreement = "";
    /**
     * Single dialog shared by showPrivacy, the key listener and the button handlers; each
     * createLoadingDialog call replaces it.
     */
    protected static Dialog loadingDialog;
    /**
     * Seconds left in the OK-button countdown, decremented on the timer thread and read by the UI
     * runnables.
     */
    protected static int _delay;
    // Any key event closes the dialog
    static DialogInterface.OnKeyListener dlbBack = new DialogInterface.OnKeyListener() {
        // Returning true consumes the event, so back or any other key dismisses the current
        // loadingDialog even though the dialog is not cancelable.
        public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
            loadingDialog.dismiss();
            return true;
        }
    };

    public static void showPrivacy() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        createLoadingDialog("pop");
    }
    /**
     * Builds the dialog for the named agreement, schedules its display and returns it; called off
     * the UI thread, it can return before show runs. The URL comes from app config
     * widget.agreement.<name>, or, when that is empty, from a default address built from the
     * current language code and the name.
     */
    public static Dialog createLoadingDialog(final String _agreement) {
        LayoutInflater inflater = LayoutInflater.from(ConfigActivity.topActivity());
        View v = inflater.inflate(R.layout.dialog_privacy, null);
        RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.dialog_view);
        final Button ok = (Button) v.findViewById(R.id.ok);
        final Button cancel = (Button) v.findViewById(R.id.cancel);
        final WebView wv = (WebView) v.findViewById(R.id.webview);
        ViewGroup.LayoutParams lp = wv.getLayoutParams();
        // The WebView's height is 30% of the app height, e.g. 600 px for an _app_height of 2000.
        lp.height = (int) (MainActivity._app_height * 0.3f);
        lp.width = 0;
        wv.setLayoutParams(lp);
        String url = UtilsApp.gsAppCfg().get("widget.agreement." + _agreement);
        if (url.isEmpty()) {
            url = "http://agreement.example/app/common/" + Lang.get("lang.sys.language.code") + "/" + _agreement + ".html";
        }
        wv.loadUrl(url);
        _delay = 0;
        String txtOk, txtCancel;
        // Above 1, the OK button starts disabled and shows the count; otherwise it is enabled at
        // once.
        if (_delay > 1) {
            txtOk = Lang.get("lang.web.privacy.ok")  + "(" + _delay + ")";
            ok.setEnabled(false);
        } else {
            txtOk = Lang.get("lang.web.privacy.ok");
            ok.setText(txtOk);
            ok.setEnabled(true);
            ok.setTextColor(0xFFFF0000);
        }
        txtCancel = Lang.get("lang.web.privacy.cancel");
        ok.setText(txtOk);
        cancel.setText(txtCancel);
        WebViewClient wvc = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The countdown starts only after the page finishes loading. The Timer fires after
                // one second and then every second on a background thread, which is why label
                // changes go through runOnUiThread.
                if (_delay > 1) {
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Each tick decrements first: starting from 3, the ticks show (2) and
                            // then (1), and the third tick reaches 0, enables OK and cancels the
                            // timer.
                            --_delay;
                            if (_delay > 0) {

                                MainActivity._mainAct.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String txtOk = Lang.get("lang.web.privacy.ok")  + "(" + _delay + ")";
                                        ok.setText(txtOk);
                                    }
                                });
                            } else {
                                MainActivity._mainAct.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Countdown finished: enable the button
                                        String txtOk = Lang.get("lang.web.privacy.ok");
                                        ok.setText(txtOk);
                                        ok.setEnabled(true);
                                        ok.setTextColor(0xFFFF0000);
                                    }
                                });
                                timer.cancel();
                            }
                        }
                    }, 1000, 1000);
                }
            }
        };
        wv.setWebViewClient(wvc);
        loadingDialog = new Dialog(ConfigActivity.topActivity(), R.style.loading_dialog);

        // Neither back nor outside taps cancel the dialog; dlbBack still dismisses it on key
        // events.
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);

        loadingDialog.setContentView(layout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
        Window window = loadingDialog.getWindow();

        WindowManager.LayoutParams lpx = window.getAttributes();

        lpx.width = WindowManager.LayoutParams.MATCH_PARENT;
        lpx.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lpx);
        // set popwindow animation
        window.setWindowAnimations(R.style.PopWindowAnimStyle);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recording acceptance before dismissing lets later location prompts in
                // Utils.canLocal go ahead.
                UtilsVar.setString("show_agreement", "1");
                loadingDialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refusing terminates the whole process rather than just closing the dialog.
                System.exit(0);
            }
        });
        loadingDialog.setOnKeyListener(dlbBack);
        final Runnable runnable = new Runnable(){
            @Override
            public void run() {
                loadingDialog.show();
            }
        };
        // Showing is posted to the UI thread so this method can be called from any thread.
        ConfigActivity.topActivity().runOnUiThread(runnable);
        return loadingDialog;
    }
}
