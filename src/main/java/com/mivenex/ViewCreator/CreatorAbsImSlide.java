/*
 * Builds an image button that the user can drag sideways inside a relative layout, running
 * configured commands once the drag passes a threshold. create reads the images, offset and mode
 * from the node, sizes the view with initSize, installs a touch listener and adds the view to the
 * parent. onResize recomputes the margins. The shared params object is what the listener moves
 * during a drag and resets on release. updateField shows or hides the button from a bound field's
 * value and swaps its normal and selected images from the "status" subtree.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.LImageButton;
import com.mivenex.View.MyRelativeLayout;

/**
 * ImSlide:图片拖动操作
 *
 */
public class CreatorAbsImSlide extends IViewCreator {
    /**
     * Set only in create, so every other method needs create to have run first.
     */
    LImageButton _view;

    TreeNode _act;
    String _imgNor;
    String _imgSel;
    String _simg;

    /**
     * Drag threshold, converted to view coordinates in create; in one-way mode its sign picks the
     * allowed direction.
     */
    int _off = 0;
    /**
     * Resting left margin; every release or snap-back returns the button here.
     */
    int _il = 0;
    int _lst_il = 0;
    /**
     * Finger position at press, in parent coordinates.
     */
    private float pos_x = 0;
    int _idx;
    /**
     * Latch that is 0 until a command has been sent during the current press; it is reset on press
     * so each drag fires at most once.
     */
    int _send = 0;
    /**
     * Above 0 selects two-way mode with separate left and right actions.
     */
    int _both = 0;

    @Override
    public void onResize() {
        // _il is refreshed too, so after a resize the next drag snaps back to the new rest
        // position.
        initSize();
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.leftMargin = (int) il;
        params.topMargin = (int) it;
        params.width = (int) iw;
        params.height = (int) ih;
        _il = params.leftMargin;

        _view.setLayoutParams(params);
    }

    RelativeLayout.LayoutParams params;

    @Override
    public int create(int index, MyRelativeLayout parent, TreeNode node, Rect brc, float border_width) {
        super.create(index, parent, node, brc, border_width);

        _gv = _view = new LImageButton(parent.getContext());
        _vidx = _idx = index;
        _trans = parent.trans();

        _prect = new Rect(brc);
        _node = node;
        _parent = parent;

        initSize();
        // The inner assignment only passes the raw "offset" value; parent.getX scales it with w
        // and h.
        _off = (int) parent.getX(_off = _node.getInt("offset"), w, h);
        _both = _node.getInt("both");

        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.leftMargin = (int) il;
        params.topMargin = (int) it;
        params.width = (int) iw;
        params.height = (int) ih;
        _il = params.leftMargin;

        _imgNor = _node.get("status.normal");
        _imgSel = _node.get("status.selected");

        float alpha = _node.getFloat("status.alpha");
        // Any value other than "1", including empty, hides the button at start.
        if (!node.get("visibile.default").equals("1"))
            _view.setVisibility(View.GONE);

        _view.setImage(_imgNor);
        // An image starting with '@' is shown as a drawable resource and gets no touch listener,
        // so that button cannot be dragged.
        if (!_imgNor.isEmpty() && _imgNor.charAt(0) == '@') {
            _view.setBackgroundResource(ResUtil.getDraw(_imgNor));
        } else {
            _view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN
                            || event.getAction() == MotionEvent.ACTION_HOVER_ENTER || event.getAction() == MotionEvent.ACTION_BUTTON_PRESS) {
                        _send = 0;

                        // Adding the margin turns the view-relative x into a parent-relative x, as
                        // the move branch does with the current margin. For example, pressing at
                        // x=10 with _il=100 gives pos_x=110. If the view then sits at margin 130
                        // with the finger at x=10, off=140-110=30.
                        pos_x = event.getX() + (float) _il;
                        if (!_imgSel.isEmpty()) _view.setImage(_imgSel);
                        params.leftMargin = (int) _il;
                        _lst_il = _il;
                        _view.setLayoutParams(params);
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        RelativeLayout.LayoutParams RLP = (RelativeLayout.LayoutParams) _view.getLayoutParams();
                        float off = (float) (event.getX() + RLP.leftMargin) - pos_x;

                        if (_both > 0) {
                            // Once |off| reaches _off, the right or left action runs according to
                            // the sign. In this mode the view follows the finger without clamping.
                            if (!(Math.abs(off) < _off) && _send == 0) {
                                _send = 1;
                                if (off > 0) {
                                    if (_node.has("actions.right"))
                                        CmdHelper.viewAction(_idx, _widget, _node.node("actions.right"), null, _trans);
                                } else {
                                    if (_node.has("actions.left"))
                                        CmdHelper.viewAction(_idx, _widget, _node.node("actions.left"), null, _trans);
                                }
                            }

                            params.leftMargin = (int) (_il + off);
                            _view.setLayoutParams(params);
                        } else if (_off > 0) {
                            // The drag is clamped at the threshold. With _off=50 and off=80 the
                            // margin becomes _il+50, and the node itself is run as the command
                            // once.
                            if (off > _off) {
                                off = _off;
                                if (_send == 0) {
                                    _send = 1;
                                    if (_node.has("action"))
                                        CmdHelper.viewAction(_idx, _widget, _node, null, _trans);
                                }
                            }

                            params.leftMargin = (int) (_il + off);
                            _view.setLayoutParams(params);
                        } else if (_off < 0) {
                            // Mirror of the positive case for a leftward threshold.
                            if (off < _off) {
                                off = _off;
                                if (_send == 0) {
                                    _send = 1;
                                    if (_node.has("action"))
                                        CmdHelper.viewAction(_idx, _widget, _node, null, _trans);
                                }
                            }

                            params.leftMargin = (int) (_il + off);
                            _view.setLayoutParams(params);
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        params.leftMargin = _il;
                        _view.setLayoutParams(params);
                        _view.setImage(_imgNor);
                    } else {
                        params.leftMargin = _il;
                        _view.setLayoutParams(params);
                        _view.setImage(_imgNor);
                    }
                    // The event is left unconsumed.
                    return false;
                }
            });
        }
        // Setting a click listener makes the view clickable, so its own touch handling claims the
        // press and later move events reach the listener.
        _view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // An alpha of 0 or one that is not configured keeps full opacity.
        if (alpha > 0.0001) _view.setAlpha(alpha);
        parent.addView(_view, params);
        return 0;
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public boolean setField(TreeNode node) {
        return true;
    }

    @Override
    public boolean verify() {
        return false;
    }

    @Override
    public boolean updateField(TreeNode node) {
        boolean ret = false;
        TreeNode visible = _node.node("visibile");
        String key = _node.get("field");
        // An empty field value maps to "empty" if the node configures it, otherwise to "default".
        // A value with no entry in "visibile" also falls back to "default".
        if (!key.isEmpty()) {
            String val = node.get(key);
            if (val.isEmpty()) {
                String def = visible.get("empty");
                if (!def.isEmpty()) val = "empty";
                else val = "default";
            }
            String v = visible.get(val);
            if (v.isEmpty()) v = visible.get("default");
            if (v.equals("1") || v.equalsIgnoreCase("true")) {
                if (_view.getVisibility() != View.VISIBLE) _view.setVisibility(View.VISIBLE);
                ret = true;
            } else {
                if (_view.getVisibility() != View.GONE) _view.setVisibility(View.GONE);
            }
        }
        // Without a field, or when the button is hidden, the images are left unchanged.
        if (!ret) return true;

        TreeNode status = _node.node("status");

        String val_k = _node.get("field");
        String tt1 = _node.get("field1");
        String tt2 = _node.get("field2");
        if (!val_k.isEmpty()) {
            String val = FormatterHelper.get(_node, node);
            if (!tt1.isEmpty()) val += node.get(tt1);
            if (!tt2.isEmpty()) val += node.get(tt2);

            String def;
            // The key is the formatted value plus the raw field1 and field2 values. If no
            // "<key>.normal" exists, the "default" entry is used. For example, "3" without
            // "3.normal" uses "default".
            if (val.isEmpty()) def = status.get("empty.normal").isEmpty() ? "default" : "empty";
            else def = val;

            def = status.get(def + ".normal").isEmpty() ? "default" : def;
            _act = status.node(def);
            if (!_act.get("normal").isEmpty()) _imgNor = _act.get("normal");
            if (!_act.get("selected").isEmpty()) _imgSel = _act.get("selected");
            // Failures while setting the image are ignored, so the update still reports success.
            try {
                if (!_imgNor.isEmpty()) _view.setImage(_imgNor);
            } catch (Exception e) {
            }
        }

        return true;
    }
}
