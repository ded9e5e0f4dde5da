/*
 * Builds one checkbox row of a list screen from its TreeNode config and keeps that row in step
 * with a data node. For the "agreement" field, the label becomes HTML links. Tapping a link opens
 * a dialog with a WebView showing that document. The dialog's OK button unlocks only after a
 * countdown and then records the document as read in a static list. checkCheck then allows the box
 * to stay checked only once the required documents are recorded. setField writes the check state
 * as "1"/"0" and can also save it under a "field." key that initload reads back on the next
 * create; updateField shows or hides the row from a visibility map.
 */
package com.mivenex.ViewCreator;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;
import com.mivenex.export.UtilsVar;

import java.util.Timer;
import java.util.TimerTask;

public class CreatorListCheck extends IViewCreator {
	RelativeLayout _layout;
	CheckBox _check;
	public ImageView _arrow;
	String _hidden_field;
	
	@Override
	public int create(int vidx, final MyRelativeLayout layout, final TreeNode node, Rect rect, float min_height) {
		node.getFloat("offset");
		_vidx 						= vidx;
		_trans						= layout.trans();
		_node 						= node;
		_parent						= layout;
		_prect 						= new Rect(rect);
		_check						= new CheckBox(layout.getContext());
		_layout 					= new RelativeLayout(layout.getContext());

		_check.setButtonDrawable(R.drawable.check_box);

		initSizeFlat();
		// Visibility is keyed on "visibile.field" when set, otherwise on the row's own field;
		// updateField reads this key from the data node.
		_hidden_field = node.get("visibile.field");
		if (_hidden_field.isEmpty())
			_hidden_field = node.get("field");
		// A min_height below 0.1 is replaced by 0.33 before the layout params are set.
		if (min_height < 0.1)
			min_height = 0.33f;
		styleCheck(_check);
		styleListBackground(_layout, rect);

		styleSeparator(_layout, rect);
		addListIcon(_layout, rect);
		addListArrow(_layout, rect);
		setListCheckLayoutParams(_layout, _check, rect, min_height);

		_layout.setClickable(true);

		// check用户协议
		if (_node.get("field").equals("agreement")) {
			// The agreement box always starts unchecked, with grey text.
			_check.setChecked(false);
			_check.setTextColor(Color.GRAY);

			// With no "html" entry, the label is built from field_prefix plus one link per
			// configured document, each href being "service", "privacy" or "other". Only the
			// service link sets blank, so "quota" separates later links only when a service link
			// came first. For example, service and privacy give prefix + service link + quota +
			// privacy link.
			if (Lang.get(node, "html").isEmpty()) {
				String html = Lang.get(_node, "field_prefix");
				boolean blank = false;
		        if (!Lang.get(_node, "service").isEmpty()) {
					html += "<big> <a href='service'>" + Lang.get(_node, "service") + "</a> </big>";
					blank = true;
		        }
		        if (!Lang.get(_node, "privacy").isEmpty()) {
					if (blank)
						html += Lang.get(_node, "quota");
					html += "<big> <a href='privacy'>" + Lang.get(_node, "privacy") + "</a> </big>";
		        }
		        if (!Lang.get(_node, "other").isEmpty()) {
					if (blank)
						html += Lang.get(_node, "quota");
					html += "<big> <a href='other'>" + Lang.get(_node, "other") + "</a> </big>";
		        }
			    _check.setText(Html.fromHtml(html));
			} else
				_check.setText(Html.fromHtml(Lang.get(node, "html")));
			// LinkMovementMethod is needed so taps reach the spans rather than only toggling the
			// box.
			_check.setMovementMethod(LinkMovementMethod.getInstance());
			CharSequence text = _check.getText();
			// Each URLSpan is swapped for a MyClickSpan over the same range. clearSpans drops the
			// URLSpans copied into the builder, so a tap opens the in-app dialog with the href as
			// its mode instead of following a link.
			if (text instanceof Spannable) {
				int end = text.length();
				Spannable sp = (Spannable)_check.getText();
				URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
				SpannableStringBuilder style = new SpannableStringBuilder(text);
				style.clearSpans();//should clear old spans
				for (URLSpan url : urls) {
					MyClickSpan myURLSpan = new MyClickSpan(url.getURL());
					style.setSpan(myURLSpan, sp.getSpanStart(url),
							sp.getSpanEnd(url),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				_check.setText(style);
			}
		} else
			_check.setText(Lang.get(node, "label"));

		LayoutParams lparam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lparam.leftMargin 		= rect.left;
		lparam.topMargin  		= rect.top;
		lparam.width      		= rect.width();
		lparam.height 			= rect.height();

		String v = _node.get("text");
		if (v.isEmpty())
			v = _node.get("desc");
		if (v.isEmpty() && _node.get("field").isEmpty())
			v = " ";
		if (v.isEmpty() && ViewHelper.hasBind(node))
			v = ViewHelper.getBind(node);
		
		// initload restores the state saved by setField's initsave under "field.<name>"; the box
		// is checked only when the stored value is exactly "1".
		if (!node.get("initload").isEmpty())
		{
			String value =  UtilsVar.getString("field." + node.get("initload"));
			_check.setChecked(value.equals("1"));
		}
		layout.addView(_layout, lparam);
		
		// When force is "1", checking an agreement box runs checkCheck, which unchecks it again
		// unless the required documents are recorded. Without force the check stays. checkCheck's
		// setChecked(true) on an already checked box does not fire this listener again.
		_check.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked && _node.get("field").equals("agreement"))
				{
					if (!_node.get("force").equals("1"))
						return;
					checkCheck();
				}
			}
		});
		// The returned height is the rect's height, whatever min_height was.
		return rect.height();
	}
	
	@Override
	public boolean setField(TreeNode node) {
		// The check state is written only when a target node and a field name both exist; the
		// method returns true in every case.
		String field = _node.get("field");

		if (node == null)
			return true;
		if (field.isEmpty())
			return true;

		if (_check != null)
			node.set(_node.get("field"), (_check.isChecked() ? "1" : "0"));

		// initsave persists the same "1"/"0" so that a row whose initload names the same key
		// restores it.
		if (!_node.get("initsave").isEmpty())
			UtilsVar.setString("field." + _node.get("initsave"), (_check.isChecked() ? "1" : "0"));
		return true;
	}
	
	@Override
	public boolean updateField(TreeNode node) {
		// The visibility map comes from the "visibile" child.
		String field = _node.get("field");
		TreeNode visi = _node.node("visibile"); 

		if (node == null)
			return true;
		if (field.isEmpty())
			return true;

		if (!_hidden_field.isEmpty()) {
			if (_hidden_field.equals("sysrun.lphone"))
				_hidden_field = "sysrun.lphone";
			// A missing data value maps to the "empty" entry if one is configured, else to
			// "default". For example, a blank value with visibile.empty = "0" gives key "empty",
			// value "0", and the row becomes GONE. "1" or "true" shows the row, any other
			// non-empty value hides it, and an empty value leaves visibility unchanged.
			String key 		= node.get(_hidden_field);
			if (key.isEmpty())
				key 		= visi.get("empty").isEmpty()?"default":"empty";
			String value 	= visi.get(key);
			if (value.isEmpty())
				value 		= visi.get("default");
			if (value.equals("1") || value.equals("true")) {
                if (_layout.getVisibility() == View.GONE)
                	_layout.setVisibility(View.VISIBLE);
			}
			else if (!value.isEmpty()) {
	            if (_layout.getVisibility() == View.VISIBLE)
	                _layout.setVisibility(View.GONE);
			}
		}
		return true;
	}
	
    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// Closes the top widget before running the row's configured view action.
        	ConfigActivity.topActivity().removeWidget();
        	CmdHelper.viewAction(_vidx, _widget, _node, null, _trans);
        }
    };
    
    /**
     * Holds the link's href, such as "service", which becomes the dialog mode.
     */
    private class MyClickSpan extends ClickableSpan{
        String _url;

        public MyClickSpan (String url){
            _url = url;
        }
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
            super.updateDrawState(ds);
        }

        @Override
        public void onClick(View widget) {
        	// The box is cleared on every link tap, so it can become checked again only through
        	// the confirm path.
        	_mode = _url;
        	createLoadingDialog();
            _check.setChecked(false);
        }
    }
    
    String _mode = "";
    /**
     * Comma-joined modes confirmed through OK. The field is static, so the list is shared by every
     * instance and lasts as long as the class.
     */
    static String _agreement = "";
    /**
     * The dialog is not cancelable, so Back is handled here: it only dismisses the dialog and
     * consumes the key, leaving the box as it was.
     */
    DialogInterface.OnKeyListener dlbBack = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if(keyCode != KeyEvent.KEYCODE_BACK) return false;
			loadingDialog.dismiss();
			return true;
		}
	};

	public Dialog createLoadingDialog() {
        View v = LayoutInflater.from(ConfigActivity.topActivity()).inflate(R.layout.dialog_privacy, null);
        RelativeLayout dialog_view = (RelativeLayout) v.findViewById(R.id.dialog_view);
        final Button ok = (Button) v.findViewById(R.id.ok);
        final Button cancel = (Button) v.findViewById(R.id.cancel);
        WebView webView = (WebView)v.findViewById(R.id.webview);
        ViewGroup.LayoutParams params = webView.getLayoutParams();
        // The WebView takes 70% of the app height.
        params.height = (int) (MainActivity._app_height * 0.7f);
        params.width = LayoutParams.MATCH_PARENT;
        webView.setLayoutParams(params);
        // The document URL comes from app config "widget.agreement.<mode>", or otherwise a default
        // path built from the system language code and the mode.
        String url1 = UtilsApp.gsAppCfg().get("widget.agreement." + _mode);
        if (url1.isEmpty())
        	url1 = "http://agreements.example/app/common/" + Lang.get("lang.sys.language.code") + "/" + _mode + ".html";
		webView.loadUrl(url1);
    	// locktime is the countdown in seconds, raised to at least 6. For example, locktime 3
    	// gives 6, so OK first reads "(6)".
    	_delay = _node.getInt("locktime");
    	if (_delay < 6)
    		_delay = 6;
        ok.setText(Lang.get("lang.web.privacy.ok") + "(" + _delay + ")");
        cancel.setText(Lang.get("lang.web.privacy.cancel"));
        ok.setEnabled(false);
        // The countdown starts only after the page finishes loading. The timer ticks every second
        // after a one-second wait and decrements _delay. Labels change on the UI thread because
        // the timer runs on its own thread. With 6, the ticks show 5…1, and the sixth tick enables
        // OK in red and cancels the timer.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                final Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                    	_delay--;
                        if (_delay > 0)
                        	MainActivity._mainAct.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									String disp = Lang.get("lang.web.privacy.ok") + "(" + _delay + ")";
									ok.setText(disp);
								}
							});
                        else {
                        	MainActivity._mainAct.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									String disp = Lang.get("lang.web.privacy.ok");
									ok.setText(disp);
									ok.setEnabled(true);
									ok.setTextColor(Color.RED);
								}
							});
                            timer.cancel();
                        }
                    }
                };

                timer.schedule(task, 1000, 1000);
            }});
        loadingDialog = new Dialog(ConfigActivity.topActivity(), R.style.loading_dialog);//创建Dialog并设置样式主题
        loadingDialog.setCancelable(false);//设置点击屏幕Dialog不消失
        loadingDialog.setCanceledOnTouchOutside(false);//设置点击屏幕Dialog不消失
        loadingDialog.setContentView(dialog_view, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));//设置布局

        Window dialogWindow = loadingDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);//设置Dialog对齐
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
        dialogWindow.setWindowAnimations(R.style.PopWindowAnimStyle);//添加动画
        // OK adds the mode to the shared list at most once, then lets checkCheck decide the box.
        ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadingDialog.dismiss();
				if (!_agreement.contains(_mode))
					_agreement += "," + _mode;
				checkCheck();
			}
		});
        cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadingDialog.dismiss();
				// Cancel always leaves the box unchecked.
				_check.setChecked(false);
			}
		});
        loadingDialog.setOnKeyListener(dlbBack);
        // show is posted to the UI thread of the top activity.
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadingDialog.show();
			}
		});
        return loadingDialog;
    }
	
	/**
	 * A document is required only if its key is set on this node. Service and privacy must both be
	 * recorded when configured, while "other" is never required. With neither configured, the box
	 * is simply checked.
	 */
	public void checkCheck() {
        if (!_node.get("service").isEmpty() &&
                !_agreement.contains("service")) {
    		_check.setChecked(false);
    		return;
        }
        if (!_node.get("privacy").isEmpty() &&
                !_agreement.contains("privacy")) {
    		_check.setChecked(false);
    		return;
        }
		_check.setChecked(true);
	}

	@Override
	public String getLabel() {
		return null;
	}
	
	@Override
	public void changeLang(TreeNode node) {
		// Agreement labels are not rebuilt on a language change, so their link spans stay as they
		// are.
		if (!_node.get("field").equals("agreement"))
			_check.setText(Lang.get(_node, "label"));
	}
	
	@Override
	public boolean verify() {
		return false;
	}
}
