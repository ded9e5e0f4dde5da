/*
 * Builds a grid of selectable buttons inside a given rect and tracks which one is selected. When
 * the node's field is "uuid", the items come from a fresh copy of the app config's "payinfo" node
 * placed in the transaction tree. Otherwise they come from the transaction "clear" node, or from
 * the node's own "items" list when that node is empty. initView sizes the grid, creates a wrapper
 * layout and a clickable inner button for each shown item, and preselects the first one. Each
 * button's MyItemOnClickListener then moves the selection, updating the _val, _msg and _module_id
 * that getValue, getMsg and setField read.
 */
package com.mivenex.View;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.ViewCreator.ViewHelper;

import java.util.Iterator;
import java.util.Map;

public class ButtonSelectView extends RelativeLayout {
    TreeNode _widget;
    TreeNode _node;
    /**
     * Source of the pay_<i>_value and pay_<i>_msg overrides used in uuid mode; after initView it
     * is the same object as _pay.
     */
    TreeNode _cfg;
    TreeNode _items;
    Rect _rect = new Rect();
    Map<Integer, TreeNode> _map;
    Map<Integer, RelativeLayout> _lay;
    int _close;

    /**
     * Selection results are set by the preselection in initView and replaced on each click; _msg
     * and _module_id start empty, so setField writes nothing until a selection supplies them.
     */
    String _msg = "";
    String _val;
    String _module_id = "";
    String _fld;
    String _trans;

    /**
     * If no value was recorded but a current button exists, the value is read lazily from that
     * button's node: uuid when _fld equals the literal "_fld", value otherwise.
     */
    public String getValue() {
        if ((_val == null || _val.isEmpty()) && _cur != null && _cur._node != null) {
            if (_fld.equals("_fld")) {
                _val = _cur._node.get("uuid");
            } else {
                _val = _cur._node.get("value");
            }
        }
        return _val;
    }

    public String getMsg() {
        return _msg;
    }
    /**
     * Normal-state image of the selected button, kept so the next click can put it back before
     * highlighting the new button.
     */
    private TreeNode _lstImg;

    MyRelativeLayout _cur;
    TreeNode _pay = new TreeNode();
    private Context mContext;
    private RelativeLayout _lastSel = null;
    /**
     * Returns the item height truncated plus one. It returns 0 and builds nothing when no
     * constructor stored a context.
     */
    public int initView(TreeNode widget, MyRelativeLayout frame, TreeNode node, Rect rect) {
        Rect r = new Rect();
        if (mContext == null) {
            return 0;
        }

        _widget = widget;
        _fld = node.get("field");
        // In uuid mode the transaction's payinfo node is cleared and refilled from app config on
        // each call, and _trans becomes the prefix for the setTrans keys below.
        if (_fld.equals("uuid")) {
            _trans = "payinfo";
            _pay = UtilsApp.gsTrans().node(_trans);
            _pay.clear();
            _pay.copy(UtilsApp.gsAppCfg().node("payinfo"));
            _cfg = _pay;
        } else {
            _trans = "";
            _pay = UtilsApp.gsTrans().node("clear");
            _cfg = _pay;
        }
        int cnt = _pay.size();
        _node = node;
        _rect = new Rect(rect);
        int rows = _node.getInt("rows");
        int cell = _node.getInt("cell");

        // Rows become the ceiling of cnt/cell, e.g. 7 items at cell 3 gives 2+1 = 3 rows. When
        // cell is above 3 and not below cnt (say cell 5, cnt 3), the grid collapses to one row of
        // cnt columns.
        if (cnt > 0) {
            _items = _pay;
            if (cell == 1) {
                rows = cnt;
            } else if (cell == 2) {
                rows = cnt / 2 + (cnt % 2 > 0 ? 1 : 0);
            } else if (cell == 3) {
                rows = cnt / 3 + (cnt % 3 > 0 ? 1 : 0);
            } else if (cnt > cell) {
                rows = cnt / cell + (cnt % cell > 0 ? 1 : 0);
            } else {
                // all items fit in a single row
                rows = 1;
                cell = cnt;
            }
        } else {
            // With no transaction items, the static items list is used and rows and cell stay as
            // configured.
            _items = _node.node("items");
        }

        _close = _node.getInt("close");

        float hspace = _node.getFloat("hspace");
        float vspace = _node.getFloat("vspace");
        float hww = 0;
        // A fixed item width (iw times frame._sx) leaves the gaps as the remainder, e.g. width
        // 1000, item 300, cell 3 gives (1000-900)/4 = 25.
        if (_node.getInt("iw") > 0) {
            hww = _node.getInt("iw") * frame._sx;
            hspace = (int) (rect.width() - hww * cell) / (cell + 1);
        } else {
            // Here hspace of 1 or more is pixels, above 0.005 a fraction of the width, and
            // anything smaller falls back to 5% of the width. Items share the rest: 1000 wide,
            // cell 4, 0.02 gives 20 px gaps and (1000-100)/4 = 225 per item.
            if (hspace >= 1) {
                // already an absolute spacing
            } else if (hspace > 0.005) {
                hspace = rect.width() * hspace;
            } else {
                hspace = (int) (rect.width() * 0.05f);
            }
            hww = (float) (rect.width() - (cell + 1) * hspace) / cell;
        }
        // Wide fixed items can make the leftover negative; clamping keeps the margins at zero or
        // more.
        if (hspace < 0) {
            hspace = 0;
        }

        // A vspace below 1 is a fraction of the item width, e.g. 0.1 with width 225 gives 22.5.
        if (vspace < 1) {
            vspace = hww * vspace;
        } else if (vspace == 0) {
            vspace = hspace;
        }

        float iht = 0;
        // With a fixed height and a fractional vspace, the leftover height is spread over the
        // rows, e.g. 600 high, 150 per item, 3 rows gives (600-450)/3 = 50.
        if (_node.getInt("ih") > 0) {
            iht = _node.getInt("ih") * frame._sx;
            if (_node.getFloat("vspace") < 1) {
                vspace = (int) (rect.height() - iht * rows) / rows;
            }
        } else {
            // Otherwise the height is hrate times the item width, or else the rect height split
            // across rows with hspace-sized gaps.
            if (_node.getFloat("hrate") > 0.01) {
                iht = hww * _node.getFloat("hrate");
            } else {
                iht = (rect.height() - (rows + 1) * hspace) / (float) rows;
            }
        }

        Iterator<String> it;
        String key;
        it = _items.enumerator(-1).iterator();

        int cc = _items.size();
        int hn = cc / cell + (cc % cell > 0 ? 1 : 0);
        TreeNode node1 = null;
        String wid;
        // node1 is the default content template for each button; without it the buttons show only
        // their backgrounds.
        if (!_node.get("widget").isEmpty()) {
            wid = _node.get("widget");
            if (!wid.isEmpty()) {
                node1 = _widget.node(wid);
            }
        }

        // i counts only shown buttons, so the grid slot, the tag and the pay_<i>, background<i>
        // and widget<i> keys follow shown order, not item keys.
        int i = 0;
        while (it.hasNext()) {
            key = it.next();
            TreeNode node2 = _items.node(key);
            // Outside uuid mode, items failing ViewHelper.checkRole are skipped without leaving a
            // hole in the grid.
            if (!_node.get("field").equals("uuid") && !ViewHelper.checkRole(node2)) {
                continue;
            }
            float x = 0, y = 0;

            MyRelativeLayout layout = new MyRelativeLayout(getContext());
            MyRelativeLayout btn = new MyRelativeLayout(getContext());

            // Column i%cell and row i/cell, e.g. i=4 with cell 3 is column 1, row 1; x includes
            // one leading gap, y has none.
            x += (i %  cell) * (hww+ hspace) + hspace;
            y += (i / cell)  * (iht + vspace);

            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            lp.leftMargin = (int) x;
            lp.topMargin = (int) y;
            lp.width = (int) (hww);
            lp.height = (int) (iht);

            if (_node.get("field").equals("uuid") || ViewHelper.checkRole(node2)) {
                btn.setTag(i);

                // The outer layout carries style.background; the inner button, one pixel smaller
                // each way, takes clicks and the normal/selected images.
                addView(layout, lp);
                if (!node2.get("style.background").isEmpty()) {
                    layout.setBackground(ImageLoader.getDrawable(getContext(), node2.node("style.background")));
                }
                LayoutParams lp0 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                lp0.leftMargin = 0;
                lp0.topMargin = 0;
                lp0.width = (int) (hww - 1);
                lp0.height = (int) (iht - 1);

                layout.addView(btn, lp0);
                btn.setOnClickListener(new MyItemOnClickListener(i, node2));
                // The normal image is chosen from the item's own, then a per-position
                // background<i>.normal on the grid node, then the grid's shared one.
                if (!node2.get("background.normal").isEmpty()) {
                    btn.setBackground(ImageLoader.getDrawable(getContext(), node2.node("background.normal")));
                } else if (_node.has("background" + i + ".normal")) {
                    btn.setBackground(ImageLoader.getDrawable(getContext(), _node.node("background" + i + ".normal")));
                } else {
                    btn.setBackground(ImageLoader.getDrawable(getContext(), _node.node("background.normal")));
                }

                if (node1 != null) {
                    TreeNode node3;
                    if (node.get("widget" + i).isEmpty()) {
                        node3 = node1;
                    } else {
                        node3 = _widget.node(node.get("widget" + i));
                    }
                    btn._iw = (int) hww;
                    btn._ih = (int) iht;
                    btn._vw = node3.getInt("width");
                    btn._vh = node3.getInt("height");
                    r.set(0, 0, (int) hww, (int) iht);
                    // Content is created inside the button at item size, bound to the transaction
                    // key _trans + "." + key, and filled from the item's fields.
                    int v = ViewHelper.create(_widget, node3, btn, r);
                    ViewHelper.setTrans(v, _trans + "." + key);
                    ViewHelper.updateField(v, node2);
                }

                // getValue reads the selected button's node through this field.
                btn._node = node2;

                // The first shown button becomes the initial selection and gets its selected
                // image; items with a description are handled here, others by the block after it.
                if (_cur == null && node2.has("description")) {
                    _cur = btn;
                    _val = node2.get("uuid");
                    _msg = node2.get("description");
                    _module_id = node.get("module_id");
                    if (!node2.get("background.normal").isEmpty()) {
                        _lstImg = node2.node("background.normal");
                        btn.setBackground(ImageLoader.getDrawable(getContext(), node2.node("background.selected")));
                    } else {
                        _lstImg = node.node("background.normal");
                        btn.setBackground(ImageLoader.getDrawable(getContext(), node.node("background.selected")));
                    }
                }
                // An item without a description gets its value and message from the pay_<i>
                // overrides in uuid mode, else from the item's value and the Lang lookup of its
                // msg.
                if (_cur == null) {
                    if (_node.get("field").equals("uuid") && !_cfg.get("pay_" + i + "_value").isEmpty()) {
                        _val = _cfg.get("pay_" + i + "_value");
                    } else {
                        _val = node2.get("value");
                    }
                    if (_node.get("field").equals("uuid") && !_cfg.get("pay_" + i + "_msg").isEmpty()) {
                        _msg = _cfg.get("pay_" + i + "_msg");
                    } else {
                        _msg = Lang.get(node2.get("msg"));
                    }
                    _cur = btn;
                    if (!node2.get("background.normal").isEmpty()) {
                        _lstImg = node2.node("background.normal");
                        btn.setBackground(ImageLoader.getDrawable(getContext(), node2.node("background.selected")));
                    } else {
                        _lstImg = node.node("background.normal");
                        btn.setBackground(ImageLoader.getDrawable(getContext(), node.node("background.selected")));
                    }
                }
                i++;
            }
        }
        int h1 = (int) (iht + 1);
        return h1;
    }

    /**
     * Both constructors store the context; initView does nothing without it.
     */
    public ButtonSelectView(Context context) {
        super(context);
        mContext = context;
    }

    public ButtonSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public void changeLang(TreeNode tree) {
    }

    /**
     * Keeps the shown-order index and item so a click can resolve pay_<index> overrides and
     * per-position backgrounds.
     */
    class MyItemOnClickListener implements OnClickListener {
        TreeNode node;
        int index;

        MyItemOnClickListener(int index, TreeNode node) {
            this.node = node;
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            // The previous button gets back its saved normal image before the selection moves.
            if (_cur != null) {
                _cur.setBackground(ImageLoader.getDrawable(getContext(), _lstImg));
            }
            if (node.has("description")) {
                _val = node.get("uuid");
                _msg = node.get("description");
                _module_id = node.get("module_id");
            } else {
                if (_node.get("field").equals("uuid") && !_cfg.get("pay_" + index + "_value").isEmpty()) {
                    _val = _cfg.get("pay_" + index + "_value");
                } else {
                    _val = node.get("value");
                }
                if (_node.get("field").equals("uuid") && !_cfg.get("pay_" + index + "_msg").isEmpty()) {
                    _msg = _cfg.get("pay_" + index + "_msg");
                } else {
                    _msg = node.get("msg");
                }
            }

            // v is the inner button the listener was set on. Its selected image follows the same
            // three-level priority as in initView, and the matching normal image is saved for the
            // next switch.
            _cur = (MyRelativeLayout) v;
            if (!node.get("background.normal").isEmpty()) {
                _lstImg = node.node("background.normal");
                String img = node.get("background.selected");
                _cur.setBackground(ImageLoader.getDrawable(getContext(), img));
            } else if (_node.has("background" + index + ".normal")) {
                _lstImg = _node.node("background" + index + ".normal");
                _cur.setBackground(ImageLoader.getDrawable(getContext(), _node.node("background" + index + ".selected")));
            } else {
                _lstImg = _node.node("background.normal");
                _cur.setBackground(ImageLoader.getDrawable(getContext(), _node.node("background.selected")));
            }
        }
    }

    /**
     * Copies the message as alert_msg and the module id into node when each is non-empty; it
     * returns true in every case.
     */
    public boolean setField(TreeNode node) {
        if (!_msg.isEmpty()) {
            node.set("alert_msg", _msg);
        }
        if (!_module_id.isEmpty()) {
            node.set("module_id", _module_id);
        }
        return true;
    }
}
