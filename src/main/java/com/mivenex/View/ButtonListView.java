/*
 * Lays out a grid of image buttons, with optional text labels and separator lines, inside a
 * RelativeLayout, using a TreeNode configuration and the rectangle it is given. A caller
 * constructs the view and then calls initView, which works out cell width, gaps, button height and
 * label height. It then places one child per item whose role check passes and returns the lowest y
 * it used. Clicking a button hands that item's node to CmdHelper together with _widget, _idx and
 * _trans; before that it may pop the controller or remove the widget, depending on the layout
 * node. When a cell background is configured, a touch listener swaps that background between
 * normal and select images while the cell is pressed.
 */
package com.mivenex.View;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class ButtonListView extends RelativeLayout {
    int _idx;
    TreeNode _widget;
    MyRelativeLayout _parent;

    /**
     * Leaves _parent null, yet initView reads _parent._sx whenever "iw", "ih", hspace >= 1 or
     * vspace >= 1 give sizes in design units.
     */
    public ButtonListView(int idx, Context context, AttributeSet attrs, TreeNode widget)
    {
        super(context, attrs);
        mContext = context;
        _idx = idx;
        _widget = widget;
    }

    /**
     * Keeps the parent so initView can scale design-unit sizes by its _sx factor.
     */
    public ButtonListView(int idx, MyRelativeLayout parent, TreeNode widget)
    {
        super(parent.getContext());
        mContext = parent.getContext();
        _parent = parent;
        _idx = idx;
        _widget = widget;
    }

    /**
     * Resets the text of each TextView recorded in _labs from Lang, using the key stored with it;
     * the node argument is not read.
     */
    public void changeLang(TreeNode node) {
        for (TextView tv:_labs.keySet()) {
            tv.setText(Lang.get(_labs.get(tv)));
        }
    }

    TreeNode _node;
    Rect _rect;
    TreeNode _items;
    int _close;
    public String _trans = "";
    Map<Integer, TreeNode> _map;
    /**
     * Maps each label view to the language key that changeLang uses to relabel it.
     */
    Map<TextView, String> _labs = new TreeMap<TextView, String>();
    /**
     * Returns the bottom y, in pixels, of the last button or label placed, plus one, or 0 when the
     * context or node is missing; the rect is copied into _rect.
     */
    public int initView(TreeNode node, Rect rect)
    {
        if (mContext == null)
            return 0;
        if (node == null)
            return 0;

        int label = node.getInt("label");
        float labelHeight = node.getFloat("labelheight");
        float labspace = node.getFloat("labspace");
        String align = node.get("align");

        _node = node;
        _rect = new Rect(rect);
        float hsw = _node.getFloat("separator.horizontal.width");
        float vsw = _node.getFloat("separator.vertical.width");
        String hsimg = _node.get("separator.horizontal.image");
        String vsimg = _node.get("separator.vertical.image");
        int rows = _node.getInt("rows");
        int cells = _node.getInt("cell");
        _close = _node.getInt("close");
        _items = _node.node("items");

        // Caps the grid at ten columns.
        if (cells > 10) cells = 10;
        float hspace = _node.getFloat("hspace");
        float vspace = _node.getFloat("vspace");
        float w = 0, h = 0, x = 0.0f, y = 0.0f;

        // Fixed item width: w is iw scaled by _sx, and the leftover width is split into cells+1
        // equal gaps.
        if (_node.getInt("iw") > 0) {
            w = _parent._sx*_node.getInt("iw");
            x = (rect.width() - w*cells)/(cells+1);
        } else {
            // hspace >= 1 is a gap in design units, a value between 0.005 and 1 is a fraction of
            // the rect width, and anything smaller falls back to 5%. For example, width 1000, 4
            // cells and hspace 0.02 give x=20 and w=(1000-100)/4=225.
            if (hspace >= 1)
            {
                x = _parent._sx*hspace;
                w = (rect.width() - (cells+1)*x)/cells;
            }
            else if (hspace > 0.005)
            {
                x = hspace * rect.width();
                w = (rect.width() - (cells+1)*x)/cells;
            }
            else
            {
                x = rect.width() * 0.05f;
                w = (float)((rect.width() - (cells+1)*x)/cells);
            }
        }

        // Button height comes from ih in design units, else from w times hrate, else it makes a
        // square.
        if (_node.getInt("ih") > 0)
            h = _parent._sx*_node.getInt("ih");
        else if (_node.getFloat("hrate") > 0.01)
            h = w * _node.getFloat("hrate");
        else
            h = w;
        // A negative vspace spreads the configured row count evenly over the rect height; a value
        // below 1 scales the horizontal gap; a larger value is in design units.
        if (vspace < -0.00001)
        {
            y = (rect.height() - h*rows)/(rows+1);
        }
        else
        {
            if (vspace < 1)
                y = vspace*x;
            else if (vspace == 0)
                y = x;
            else
                y = _parent._sx*vspace;
        }

        Iterator<String> iter = _items.enumerator(-1).iterator();

        // Recomputes rows from the item count by rounding up; for example, 7 items in 3 cells give
        // 2+1=3 rows. The vertical gap above was computed from the configured rows, not from this
        // count.
        int ic = _items.size();
        rows = ic/cells + ((ic%cells>0)?1:0);

        // height of the label under each button
        float lh = 0;
        // A labelheight >= 1 is read against the node's design "height", so rect height 600,
        // labelheight 40 and height 800 give lh=30. A value between 0 and 1 is a fraction of the
        // button height, and otherwise the label takes the full rect height.
        if (label > 0) {
            if (labelHeight >= 1)
                lh = rect.height()*labelHeight/_node.getInt("height");
            else if (labelHeight > 0)
                lh = labelHeight * h;
            else
                lh = rect.height();
        }

        //起始y
        float oy = y;
        // An "it" value sets the first row's top in pixels directly. Otherwise, a centered grid
        // that fits is shifted down by half the free space, and never by less than y. For example,
        // H=600, y=20, h=150 and 2 rows give (600-60-300)/2=120.
        if(!_node.get("it").isEmpty()) {
            oy = _node.getInt("it");
        }
        else if (align.equals("center") && !(y*(rows+1) + h*rows > rect.height())) {
            float ty = (rect.height() - y*(rows+1) - h*rows)/2;
            if (ty < y)
                ty = y;
            oy = ty;
        }
        int i = 0;
        float bottom = 0;
        // The counter i advances only for items that pass the role check, so hidden items leave no
        // empty cells.
        while(iter.hasNext()) {
            TreeNode item = _items.node(iter.next());
            if(!ViewHelper.checkRole(item))
                continue;
            ImageView view = new ImageView(getContext());
            view.setBackground(ImageLoader.getDrawable(getContext(), item.get("normal")));
            // Row-major placement: with w=225, x=20 and 4 cells, i=5 lands at xx=1, yy=1 and
            // left=1*245+20=265. Each row also adds its label height and labspace.
            int xx = i%cells;
            int yy = i/cells;
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            float left = xx * (w+x) + x;
            float top = oy + yy * (h+y+lh) + labspace*yy;
            params.leftMargin = (int) left;
            params.topMargin = (int) top;
            params.width = (int) w;
            params.height = (int) h;
            bottom = top + h + 1;
            // The same index i is set as the tag on the button and on its labels, which ties them
            // to one cell.
            view.setTag(i);

            if (label > 0)
            {
                // The localized label is centered under the button and widened by one gap (x/2 on
                // each side). Its text size is 60% of the label height converted to dip.
                TextView labJust = new AutoFitTextView(getContext());
                labJust.setTextColor(getContext().getResources().getColor(R.color.white));
                labJust.setText(Lang.get(item, "label"));
                labJust.setTextSize((float)(DensityUtil.px2dip(getContext(), lh)*0.6));
                labJust.setGravity(android.view.Gravity.CENTER);
                LayoutParams paramsJ = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                paramsJ.leftMargin = (int)(left - (float)(x/2));
                paramsJ.topMargin = (int)(top + h + DensityUtil.px2dip(getContext(), 0.5f));
                paramsJ.width = (int) (w + x);
                paramsJ.height = (int)lh;
                bottom = paramsJ.topMargin + paramsJ.height + 1;
                // A style block overrides the white default color; a style without a color falls
                // back to black. A background starting with '@' is resolved as a drawable
                // resource, and is skipped if no id is found; any other value is loaded as an
                // image.
                if (item.has("style.label")) {
                    String tmp = item.get("style.label.color");
                    if (!tmp.isEmpty())
                        labJust.setTextColor(DensityUtil.getRgb(tmp));
                    else
                        labJust.setTextColor(DensityUtil.getRgb("000000"));
                    tmp = item.get("style.label.font");
                    if(!tmp.isEmpty()) {
                        Typeface face = FontUtil.getFont(getContext(), tmp);
                        if(face != null)
                            labJust.setTypeface(face);
                    }
                    tmp = item.get("style.label.background");
                    if(!tmp.isEmpty()) {
                        if(tmp.charAt(0) == '@') {
                            int resid = ResUtil.getDraw(tmp);
                            if(resid > 0)
                                labJust.setBackgroundResource(resid);
                        }
                        else
                            labJust.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), tmp));
                    }
                }
                labJust.setTag(i);
                addView(labJust, paramsJ);
            }
            // A second label takes its literal text from "label.label" without translation, with
            // text 70% of the label height. It uses the same position and style rules as the
            // localized label, but with keys under "label.style".
            if (!item.get("label.label").isEmpty())
            {
                TextView labJust = new AutoFitTextView(getContext());
                labJust.setTextColor(getContext().getResources().getColor(R.color.white));
                labJust.setText(item.get("label.label"));
                labJust.setTextSize((float)(DensityUtil.px2dip(getContext(), lh)*0.7));
                labJust.setGravity(android.view.Gravity.CENTER);
                LayoutParams paramsJ = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                paramsJ.leftMargin = (int)(left - (float)(x/2));
                paramsJ.topMargin = (int)(top + h + DensityUtil.px2dip(getContext(), 0.5f));
                paramsJ.width = (int) (w + x);
                paramsJ.height = (int)lh;
                bottom = paramsJ.topMargin + paramsJ.height + 1;
                if (item.has("label.style")) {
                    String tmp = item.get("label.style.color");
                    if (!tmp.isEmpty())
                        labJust.setTextColor(DensityUtil.getRgb(tmp));
                    else
                        labJust.setTextColor(DensityUtil.getRgb("000000"));
                    tmp = item.get("label.style.font");
                    if(!tmp.isEmpty()) {
                        Typeface face = FontUtil.getFont(getContext(), tmp);
                        if(face != null)
                            labJust.setTypeface(face);
                    }
                    tmp = item.get("label.style.background");
                    if(!tmp.isEmpty()) {
                        if(tmp.charAt(0) == '@') {
                            int resid = ResUtil.getDraw(tmp);
                            if(resid > 0)
                                labJust.setBackgroundResource(resid);
                        }
                        else
                            labJust.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), tmp));
                    }
                }
                labJust.setTag(i);
                addView(labJust, paramsJ);
            }

            // A horizontal separator is drawn once per row, from that row's first cell and only
            // from the second row on, centered in the gap above the row. It spans every column.
            if (hsw > 0 && xx == 0 && yy > 0)	// 添加分隔线
            {
                LayoutParams paramsS = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                paramsS.leftMargin = (int)(left - (float)(x/2));
                paramsS.topMargin = (int)(oy + yy * (h + y+lh) - (y-hsw)/2);
                paramsS.width = (int) (w*cells + x*cells);
                paramsS.height = (int)hsw;

                ImageView bgS = new ImageView(getContext());
                bgS.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), hsimg));
                addView(bgS, paramsS);
            }
            // At the start of each row, cells-1 vertical separators are added, one between each
            // pair of columns, each covering a full row pitch.
            if (vsw > 0 && xx == 0)
            {
                for (int lc = 1; lc < cells; lc++) {
                    int x2 = (int) (lc % cells * (w+x) + x - (x-hsw)/2);
                    LayoutParams paramsS2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                    paramsS2.leftMargin = x2;
                    paramsS2.topMargin = (int)(oy + yy * (h+y+lh) - (y-hsw)/2);
                    paramsS2.width = (int)vsw;
                    paramsS2.height = (int)(h+y+lh);

                    ImageView bgS2 = new ImageView(getContext());
                    bgS2.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), vsimg));

                    addView(bgS2, paramsS2);
                }
            }
            // Without a cell background, the image itself takes clicks. Otherwise it is wrapped in
            // a layout of the same size that carries the background, the click listener and the
            // touch listener.
            if(node.get("background.normal").isEmpty())
            {
                view.setOnClickListener(new MyOnClickListener(item));
                addView(view, params);
                i++;
            }
            else
            {
                RelativeLayout layout = new RelativeLayout(getContext());
                addView(layout, params);

                LayoutParams paramsForBack = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                paramsForBack.leftMargin = 0;
                paramsForBack.topMargin = 0;
                paramsForBack.width = params.width;
                paramsForBack.height = params.height;
                layout.addView(view, paramsForBack);
                layout.setOnClickListener(new MyOnClickListener(item));
                layout.setOnTouchListener(new MyOnTouchListener(layout, node.get("background.normal"), node.get("background.select")));
                layout.setBackground(ImageLoader.getDrawable(layout.getContext(), node.get("background.normal")));
                i++;
            }
        }

        return (int) bottom;
    }

    /**
     * Runs the command attached to one item node.
     */
    class MyOnClickListener implements OnClickListener
    {
        TreeNode node;

        MyOnClickListener(TreeNode _node)
        {
            node = _node;
        }

        @Override
        public void onClick(View v) {
            if (node != null)
            {
                // _node here is the outer layout node from initView, not the item node, so "close"
                // and "hide" apply to every button of the grid.
                if(_node.get("close").equals("1"))
                {
                    ControllerHelper.popControler(true);
                }
                if(_node.get("hide").equals("1"))
                {
                    ConfigActivity.topActivity().removeWidget();
                }
                CmdHelper.execute(_widget, node, _idx,null, false, _trans);
            }
        }
    }

    class MyOnTouchListener implements OnTouchListener
    {
        RelativeLayout layout;
        String normal, select;

        MyOnTouchListener(RelativeLayout _layout, String _normal, String _select)
        {
            layout = _layout;
            normal = _normal;
            select = _select;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Press, button-press, hover-enter and move show the select image; any other action,
            // such as up or cancel, restores the normal one.
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_BUTTON_PRESS || event.getAction() == MotionEvent.ACTION_HOVER_ENTER || event.getAction() == MotionEvent.ACTION_MOVE) {
                layout.setBackground(ImageLoader.getDrawable(layout.getContext(), select));
            }
            else
            {
                layout.setBackground(ImageLoader.getDrawable(layout.getContext(), normal));
            }
            return false;
        }
    }

    private Context mContext;
    protected String _simg = "";
    /**
     * Skips reloading when the image name matches the one last applied, which is kept in _simg.
     */
    public void setBackground(String image)
    {
        if (_simg.equals(image))
            return;
        _simg = image;
        setBackground(ImageLoader.getDrawable(getContext(), image));
    }

    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
        // Clearing the background with resource 0 also clears the cached name, so the next
        // setBackground(String) with the previous image loads it again.
        if (resid == 0)
            _simg = "";
    }
}
