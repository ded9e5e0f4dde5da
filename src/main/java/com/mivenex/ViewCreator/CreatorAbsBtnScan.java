/*
 * Draws a configurable button that opens the zxing CaptureActivity to scan a code. On click, the
 * creator registers itself with the top activity through setCallView before starting the scanner
 * with request code 0. setField(String) stores a value in the swap tree under the node's field and
 * then runs the node's action. updateField shows or hides the button from a role check and the
 * visibile mapping.
 */
package com.mivenex.ViewCreator;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.karics.library.zxing.android.CaptureActivity;

public class CreatorAbsBtnScan extends IViewCreator {
    private final static int REQUEST_CODE_SCAN = 0x0;

    Button _view;

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public void onResize() {
        initSize();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = (int) il;
        params.topMargin = (int) it;
        params.width = (int) iw;
        params.height = (int) ih;
        _view.setLayoutParams(params);
    }

    @Override
    public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect rect, float scale) {
        super.create(idx, parent, node, rect, scale);
        // _vidx is the view index later passed to CmdHelper.viewAction from setField.
        _vidx = idx;
        _view = new Button(parent.getContext());
        _gv = _view;
        _prect = new Rect(rect);
        _node = node;
        _parent = parent;
        initSize();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = (int) il;
        params.topMargin = (int) it;
        params.width = (int) iw;
        params.height = (int) ih;
        if (!node.get("visibile.default").equals("1")) {
            _view.setVisibility(View.GONE);
        }
        _view.setPadding(5, 5, 5, 5);
        // label wins over text here, but the changeLang call below overwrites this text right
        // away.
        if (_node.get("label").isEmpty()) {
            _view.setText(_node.get("text"));
        } else {
            _view.setText(_node.get("label"));
        }
        styleButton(_view);
        // updateField reads its visibility key from visibile.field, falling back to field.
        _hidden_field = node.get("visibile.field");
        if (_hidden_field.isEmpty()) _hidden_field = node.get("field");
        // Without an action the button gets no click handler at all.
        if (_node.has("action")) {
            _view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The scanner starts only when Utils.canCamera(true) returns true.
                    if (Utils.canCamera(true)) {
                        Intent intent = new Intent(ConfigActivity.topActivity(), CaptureActivity.class);
                        ConfigActivity.topActivity().setCallView(CreatorAbsBtnScan.this);
                        ConfigActivity.topActivity().startActivityForResult(intent, REQUEST_CODE_SCAN);
                    }
                }
            });
        }
        changeLang(null);
        parent.addView(_view, params);
        // A service button is hidden when neither the app config nor the runtime supplies a
        // service call; this runs after addView and overrides visibile.default.
        if (_node.get("service").equals("1") && UtilsApp.gsAppCfg().get("application.service.call").isEmpty() && UtilsField.runtime().get("service_call").isEmpty()) {
            _view.setVisibility(View.GONE);
        }
        return 0;
    }

    @Override
    public void changeLang(TreeNode appcfg) {
        if (_node.get("version").equals("1")) {
            _view.setText("V" + Distribute.getAppVersion());
        } else {
            String lang = Lang.get(_node, "label");
            if (lang.isEmpty()) lang = Lang.get(_node, "text");
            lang = Lang.get(_node, "label_prefix") + lang;
            _view.setText(lang);
        }
    }

    @Override
    public void setField(String val) {
        String field = _node.get("field");
        if (field.isEmpty()) return;
        UtilsApp.gsSwap().set(field, val.replace(".", "_"));
        if (_node.has("action")) {
            CmdHelper.viewAction(_vidx, _widget, _node, null, _trans);
        }
    }

    @Override
    public boolean verify() {
        return false;
    }

    @Override
    public boolean setField(TreeNode data) {
        return true;
    }

    @Override
    public boolean updateField(TreeNode action) {
        TreeNode va = _node.node("visibile");
        String fld = _node.get("field");
        if (action != null) {
            TreeNode run = action;
            if (ViewHelper.checkRole(_node)) {
                if (!_node.has("field")) {
                    if (_view.getVisibility() == View.GONE) {
                        _view.setVisibility(View.VISIBLE);
                    }
                    return true;
                }
                if (!_hidden_field.isEmpty()) {
                    if (_hidden_field.equals("sysrun.lphone")) {
                        _hidden_field = "sysrun.lphone";
                    }
                    String hvs = run.get(_hidden_field);
                    if (hvs.isEmpty()) {
                        if (!va.get("empty").isEmpty())
                            hvs = "empty";
                        else
                            hvs = "default";
                    }
                    String hv = va.get(hvs);
                    if (hv.isEmpty()) hv = va.get("default");
                    if (hv.equals("1") || hv.equals("true")) {
                        if (_view.getVisibility() == View.GONE) {
                            _view.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (_view.getVisibility() == View.VISIBLE) {
                            _view.setVisibility(View.GONE);
                        }
                    }
                }
            } else {
                if (_view.getVisibility() == View.VISIBLE) {
                    _view.setVisibility(View.GONE);
                }
            }
        }
        return true;
    }
}
