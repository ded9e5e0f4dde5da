/*
 * Base class for widgets built from configuration nodes. Each instance reads its TreeNode (_node),
 * scales that node's geometry from the design size of its MyRelativeLayout parent to pixel
 * positions, and applies background, label, text and button style keys to Android views. _parent,
 * _node and _prect must be set before initSize or initSizeFlat runs. The style and list-layout
 * helpers then read the ih, iw, il and it values that those methods leave behind. Most style
 * helpers first follow a "stylelink" key to a shared node in the app configuration. The rest are
 * default hooks for subclasses, plus helpers for click actions, the soft keyboard and an agreement
 * dialog with a countdown.
 */
package com.mivenex.ViewCreator;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class IViewCreator {

    /**
     * Passed as the first argument of CmdHelper.viewAction by the click and long-click handlers in
     * setActions; nothing in this class assigns it.
     */
    public int _vidx;
    /**
     * Container whose pixel size (_iw, _ih) and design size (_vw, _vh) give the scale factors.
     * initSize also reads its _title_height, getX and getYofX. create assigns it.
     */
    public MyRelativeLayout _parent;
    /**
     * Passed to CmdHelper.viewAction together with _node when a click action fires.
     */
    public TreeNode _widget;
    /**
     * Configuration for this widget. Every sizing, style and action method reads its keys, and the
     * style methods first follow its "stylelink" key when that key is non-empty.
     */
    public TreeNode _node;
    /**
     * The view handed out by getView. This class never assigns it.
     */
    public View _gv;
    public String _id = "";
    /**
     * Prefix of the transition name handed to CmdHelper.viewAction. setActions appends the node's
     * "trans_subfix" to it at click time.
     */
    public String _trans = "";
    public ArrayList<IViewCreator> _childs = new ArrayList<>();
    /**
     * Reference rectangle in pixels. initSizeFlat takes its whole inner box from it. initSize uses
     * it for ptop "relative", pheight "sttop" and hasspace. The style methods derive a fallback
     * height from it when ih is still zero.
     */
    Rect  _prect;

    boolean  _update = false;
    boolean  _inited = false;
    String   _hidden_field;

    /**
     * Sizes the view from _prect alone and ignores the node's geometry. Example: a _prect 400 wide
     * and 100 high at 0,0 gives il 10, it 27.5, iw 370 and ih 45. That leaves 0.1 of the height
     * free on the left, 0.2 on the right, and the view centred vertically (0.275 + 0.45 + 0.275 =
     * 1).
     */
    public void initSizeFlat()
    {
        // The scale factors are pixel size divided by design size, stored on the parent for other
        // creators to share. Example: _iw 1080 over _vw 360 gives _sx 3.
        _parent._sx = _parent._iw /  _parent._vw;
        _parent._sy = _parent._ih / _parent._vh;

        il = (float)(_prect.left + _prect.height()*0.1);
        it= (float) (_prect.top + _prect.height()*0.275);
        iw = (float) (_prect.width() - _prect.height()*0.3);
        ih=(float)(_prect.height()*0.45);
    }

    /**
     * Starts the show or hide animation named by the node's "showmode" or "hidemode". It returns
     * true only for "popdown" and "hide", the modes whose animation takes the layout away.
     * "popup", "show", any unknown mode and an empty mode all return false. An empty mode returns
     * before the layout is touched at all.
     */
    public  boolean  onShowLayout(final MyRelativeLayout _layout, boolean show)
    {
        String mode;
        if(show)
            mode = _node.get("showmode");
        else
            mode = _node.get("hidemode");
        if(mode.isEmpty())  return false;

        boolean  bview = false;
        switch (mode)
        {
            case "popup":
                _layout.setAnimation(ConfigActivity.getPopUpAnimation());
                break;
            case "popdown":
                bview = true;
                // The animation is started only when setAnimationEnd accepts the listener, and
                // that listener sets the layout to GONE once the animation ends. The method still
                // returns true when it is refused. The "hide" case registers no such listener.
                if(_layout.setAnimationEnd(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        _layout.setVisibility(View.GONE);
                    }
                }))
                    _layout.setAnimation(ConfigActivity.getPopDownAnimation());
                break;
            case "show":
                _layout.setAnimation(ConfigActivity.getShowAnimation());
                break;
            case "hide":
                bview = true;
                _layout.setAnimation(ConfigActivity.getHideAnimation());
                break;
        }
        return  bview;
    }

    /**
     * When ptop is "sttop", "relative" or "title", this holds a pixel value rather than a design
     * value, and later height rules subtract it as it stands.
     */
    public float t;     //设计的顶部
    public float w;     //设计的宽度
    public float h;   //设计的高度
    public float  cw;    //实际cell的宽度
    public float  ch;    //实际cell的高度
    public float  chs;        //实际cell水平间隔
    public float  cvs;        //实际cell垂直间隔

    public float  il;    //实际view的左侧
    public float  it;     //实际view的顶部
    public float  iw;   //实际view的宽度
    public float  ib;  //实际view的底部
    public float  ih;  //实际view的高度
    /**
     * Gap kept below the view by the layout modes, in pixels. In "center" mode it holds the
     * layout.rate factor instead of a distance.
     */
    public float  is; //实际view的间距

    /**
     * Turns the node's design geometry into pixel values. The steps run in order: width and left,
     * then top, then height, then the "layout.mode" adjustments, then the cell metrics. Each step
     * reads the results of the one before it, so moving a block changes what later blocks compute.
     * Horizontal values scale by _sx, and vertical values by _sy unless a "p"-prefixed key asks
     * for _sx.
     */
    public void initSize()
    {
        _parent._sx = _parent._iw /  _parent._vw;
        _parent._sy = _parent._ih / _parent._vh;

        w = _node.getFloat("width");
        // A width of zero (below 0.001) falls back to right minus left. Example: left 20 and right
        // 300 give w 280, and with _sx 2 that gives iw 560 and il 40.
        if(w < 0.001)
            w = _node.getFloat("right")-_node.getFloat("left");

        iw = _parent._sx*w;
        il = (float)(_parent._sx* _node.getFloat("left"));

        // The named ptop values give a pixel top directly. A numeric ptop is scaled by _sx, so it
        // follows the width scale. Without ptop, "top" is scaled by _sy.
        if(_node.has("ptop"))
        {
            if(_node.get("ptop").equals("sttop")) {
                t = ConfigActivity._sttop;
                it = t;
            }
            else if(_node.get("ptop").equals("relative")) {
                t = _prect.top;
                it = t;
            }
            else if(_node.get("ptop").equals("title")) {
                t = _parent._title_height;
                it = t;
            }
            else {
                t = _node.getFloat("ptop");
                it = _parent._sx * t;
            }
        }
        else {
            t = _node.getFloat("top");
            it = _parent._sy * t;
        }

        h = _node.getFloat("height");
        // With no explicit height, the first available rule wins: hrate, then bottom, then
        // pbottom, then pheight, otherwise zero. hrate ties the height to the width. Example: w
        // 280 and hrate 0.5 give h 140 and ih of iw times 0.5.
        if(h < 0.001) {
            if(!_node.get("hrate").isEmpty()) {
                h = w * _node.getFloat("hrate");
                ih = iw * _node.getFloat("hrate");
            }
            else if(_node.has("bottom")) {
                // The design height reaches down to the node's "bottom" coordinate, and the pixel
                // height scales it by _sy.
                h  = _node.getFloat("bottom") - t;
                ih = h * _parent._sy;
            }
            else if(_node.has("pbottom"))
            {
                // pbottom is a design distance from the parent's bottom edge, scaled by _sx in the
                // pixel formula. Example: _ih 2000, pbottom 50, _sx 2 and it 300 give ih 2000 -
                // 100 - 300 = 1600.
                h = (float)(_parent._vh - _node.getFloat("pbottom") - t);
                ih = (float)(_parent._ih - _node.getFloat("pbottom")*_parent._sx - it);
            }
            else if(_node.has("pheight"))
            {
                // pheight "sttop" takes _prect.top, not ConfigActivity._sttop as ptop does.
                // "title" takes the parent's title height, and a number is scaled by _sx.
                if(_node.get("pheight").equals("sttop")) {
                    h = _prect.top;
                    ih = h;
                }
                else if(_node.get("pheight").equals("title")) {
                    h = _parent._title_height;
                    ih = h;
                }
                else {
                    h = _node.getFloat("pheight");
                    ih = _parent._sx * _node.getFloat("pheight");
                }
            }
            else {
                // A zero ih later makes styleLabel, styleCheck, styleText and the button styles
                // substitute a height derived from _prect.
                h = 0;
                ih = 0;
            }
        }
        else {
            // When the design width and height match within 0.01, the pixel height copies the
            // pixel width, so the view stays square even when _sx and _sy differ.
            if(Math.abs(w - h) < 0.01)
                ih = iw;
            else
                ih = _parent._sy * h;
        }

        ////处理特殊对齐///
        if(_node.get("layout.mode").equals("topcenter")) {  ////以高为准///
            // topcenter: psub is scaled by _sx and sub by _sy to give the gap below the view. If
            // the view does not fit between it and that gap, it shrinks to fit, keeps the w:h
            // ratio and is centred horizontally by half the freed width. Otherwise it is centred
            // vertically in the remaining space. Example: _ih 1000, it 100, is 50 and ih 200 give
            // it 100 + 750 / 2 = 475.
            if (_node.has("layout.psub"))
                is   = (float)(_node.getFloat("layout.psub") * _parent._sx);
            else
                is   = (float)(_node.getFloat("layout.sub") * _parent._sy);
            if((ih > (_parent._ih - is - it)))  ///如果太高///
            {
                it       = (float)(it);
                ih    = (float)(_parent._ih - is - it);
                iw     = (float)(ih*w/h);
                il = (float)(il + (_parent._iw - iw)/2);
            }
            else
                it       = (float)(it + (_parent._ih - ih -is)/2);
        }
        else  if(_node.get("layout.mode").equals("buttomcenter")) {  ////以高为准///
            // buttomcenter differs from topcenter only when the view is too tall. The top first
            // moves down by the gap, and the height is then computed from that moved top. Example:
            // _ih 1000, it 100, is 50 and ih 1200 give it 150 and ih 800.
            if (_node.has("layout.psub"))
                is   = (float)(_node.getFloat("layout.psub") * _parent._sx);
            else
                is   = (float)(_node.getFloat("layout.sub") * _parent._sy);
            if((ih > (_parent._ih - is -it)))  ///如果太高///
            {
                it       = (float)(it+is);
                ih    = (float)(_parent._ih - is - it);
                iw     = (float)(ih*w/h);
                il = (float)(il + (_parent._iw - iw)/2);
            }
            else
                it       = (float)(it + (_parent._ih - ih -is)/2);
        }
        else if(_node.get("layout.mode").equals("top")) {  ////以高为准///
            // top: the top is never moved. Only a view that is too tall is shrunk, with its aspect
            // ratio kept and the view centred horizontally.
            if (_node.has("layout.psub"))
                is   = (float)(_node.getFloat("layout.psub") * _parent._sx);
            else
                is   = (float)(_node.getFloat("layout.sub") * _parent._sy);
            if((ih > (_parent._ih - is - it)))  ///如果太高///
            {
                ih    = (float)(_parent._ih - is - it);
                iw     = (float)(ih*w/h);
                il = (float)(il + (_parent._iw - iw)/2);
            }
        }
        else if(_node.get("layout.mode").equals("fixcenter")) {  ////以高为准///
            // fixcenter: the top always moves by half of the parent height minus the view height.
            // That amount is negative, and moves the view up, when the view is taller than the
            // parent.
            if((ih > (_parent._ih - it)))  ///如果太高///
                it    = (float)(it + (_parent._ih - ih)/2);
            else
                it    = (float)(it + (_parent._ih - ih)/2);
        }
        else if(_node.get("layout.mode").equals("fixbottom")) {  ////以高为准///
            // fixbottom: the top always moves by the whole of the parent height minus the view
            // height.
            if((ih > (_parent._ih - it)))  ///如果太高///
                it    = (float)(it + (_parent._ih - ih));
            else
                it    = (float)(it + (_parent._ih - ih));
        }
        else if(_node.get("layout.mode").equals("bottom")) {
            if (_node.has("layout.psub")) {
                is = (float) (_node.getFloat("layout.psub") * _parent._sx);
            } else {
                is = (float) (_node.getFloat("layout.sub") * _parent._sy);
            }
            // bottom: when view plus top plus gap overflows the parent, an optional layout.smin
            // (scaled by _sx) replaces the gap. If the view then fits, it is moved up to sit one
            // gap above the bottom; otherwise its height is cut. Example: _ih 1000, it 100, ih 900
            // and smin giving 20 make 1020, so ih becomes 880.
            if ((ih + it + is) > _parent._ih) {
                if (!_node.get("layout.smin").isEmpty()) is = (float) (_node.getFloat("layout.smin") * _parent._sx);
                if ((_parent._ih > (ih + is + it))) {
                    it = (float) (_parent._ih - is - ih);
                }
                else
                    ih = (float) (_parent._ih - is - it);
            }
            else if ((ih + it + is) > _parent._ih) {  ///如果太高///
                ih = (float)(_parent._ih - is - it);
            } else
                it = (float)(_parent._ih - is - ih);
        }
        else if(_node.get("layout.mode").equals("center")) {  ////以高为准///
            is = _node.getFloat("layout.rate");
            // center: layout.rate sets how much of the view sits above the parent's midline.
            // Example: _ih 1000, ih 200 and rate 0.5 give it 400, which centres the view, while
            // rate 0 puts its top on the midline.
            it = (float)(_parent._ih / 2 - ih * is);
        }
        else if(_node.get("layout.mode").equals("bottomcenter")) {  ////以高为准///
            if (_node.has("layout.psub"))
                is   = (float)(_node.getFloat("layout.psub") * _parent._sx);
            else
                is   = (float)(_node.getFloat("layout.sub") * _parent._sy);
            if((ih > (_parent._ih - is -it)))  ///如果太高///
            {
                it       = (float)(it);
                ih    = (float)(_parent._ih - is - it);
                iw     = (float)(ih*w/h);
                il = (float)(il + (_parent._iw - iw)/2);
            }
            else
                it       = (float)(_parent._ih-ih -is -it);
        }

        // A missing or non-positive "cell" count becomes 1, so the divisor in the gap formula
        // below is at least 2.
        if((ncel = _node.getInt("cell")) <= 0) ncel =1;

        // The node's iw and ih here are cell sizes in design units, converted through the parent's
        // getX and getYofX. Both cell dimensions come from the horizontal-based conversion
        // helpers.
        cw  = (float) _parent.getX(_node.getInt("iw"));
        ch = (float) _parent.getYofX(_node.getInt("ih"));

        // ncel cells leave ncel + 1 equal horizontal gaps. Example: iw 1000, cw 200 and ncel 4
        // give chs (1000 - 800) / 5 = 40. The result is negative when the cells are wider than the
        // view.
        chs = (float)(iw - cw*ncel)/(ncel+1);
        // An explicit positive vspace sets the vertical gap between cells. Otherwise it equals the
        // horizontal gap.
        if(_node.getInt("vspace") > 0)
            cvs = (float)_parent.getYofX(_node.getInt("vspace"));
        else
            cvs = chs;
        // With hasspace "1", the final top is shifted down by _prect.top after all layout-mode
        // adjustments.
        if(_node.get("hasspace").equals("1"))
        {
            it = (float) (it+_prect.top);
        }
    }

    /**
     * The arrow image created by addListArrow. It stays null when the styled node has no "arrow".
     */
    ImageView  _arrow;
    /**
     * Number of cells per row, set by initSize and never below 1.
     */
    protected  int  ncel;
    /**
     * The agreement dialog most recently built by createLoadingDialog. Its ok and cancel handlers
     * dismiss it through this field.
     */
    protected  Dialog loadingDialog;

    /**
     * Sets a container background from the styled node. Precedence: the keyword "transparent",
     * then an image, then a colour parsed with getArgb, then a style.layer drawable. If none of
     * these is set, the existing background is kept. Unlike styleBackground, the image is always
     * loaded through ImageLoader, with no '@' resource form.
     */
    public void styleLayout(View view)
    {
        TreeNode tx = _node;
        // A non-empty stylelink redirects all style keys to that node of the app configuration.
        // Keys such as "icon", "hint" or "maxlen", which the other methods read directly from
        // _node, are not redirected.
        if(!_node.get("stylelink").isEmpty())  ////style是不是连接///
            tx = UtilsApp.gsAppCfg().node(_node.get("stylelink"));
        String  bk_image = tx.get("style.background.image");
        String  bk_color = tx.get("style.background.color");
        if (bk_image.equalsIgnoreCase("transparent"))
            view.setBackgroundResource(R.drawable.transparent);
        else if (!bk_image.isEmpty())
            view.setBackground(ImageLoader.getDrawable(view.getContext(), bk_image));
        else if (!bk_color.isEmpty())
            view.setBackgroundColor(DensityUtil.getArgb(bk_color));
        else if(tx.has("style.layer"))
            view.setBackground(DensityUtil.getLayerStatus(tx.node("style.layer")));
    }


    /**
     * Styles a label through styleLabel and then applies the same label keys from the styled node.
     * As a final step it applies the optional stylelink_color override.
     */
    public void styleAbsLabel(TextView view)
    {
        TreeNode tx = _node;
        if(!_node.get("stylelink").isEmpty())
            tx = UtilsApp.gsAppCfg().node(_node.get("stylelink"));

        // styleLabel runs first, so ih already holds its fallback height when the size below is
        // computed.
        styleLabel(view);
        if(!tx.get("style.label.size").isEmpty()) {
            // A size below 1 is a fraction of the view height, converted by px2dip and set through
            // setTextSize(float), which uses SP units. A size of 1 or more is taken as dp.
            // Example: if px2dip(ih) is 30, size 0.5 gives 15, and the default 0.65 gives 19.5.
            if(tx.getDouble("style.label.size") < 1)
                view.setTextSize((float) (tx.getDouble("style.label.size") * DensityUtil.px2dip(_parent.getContext(), ih)));
            else
                view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tx.getFloat("style.label.size"));
        }
        else
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 0.65f * DensityUtil.px2dip(_parent.getContext(), ih));

        String  color = tx.get("style.label.color");
        if(!color.isEmpty())
            view.setTextColor(DensityUtil.getRgb(color));
        else
            view.setTextColor(_parent.getContext().getResources().getColor(android.R.color.black));

        if (tx.get("style.label.strike").equals("1"))
            view.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        if (tx.get("style.label.underline").equals("1"))
            view.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        if (tx.get("style.label.bold").equals("1"))
            view.getPaint().setFlags(Paint.FAKE_BOLD_TEXT_FLAG);

        String font = tx.get("style.label.font");
        if(!font.isEmpty()) {
            Typeface  tfont = FontUtil.getFont(_parent.getContext(), font);
            if(tfont != null)
                view.setTypeface(tfont);
        }

        String  bk_image = tx.get("style.label.background");
        if (!bk_image.isEmpty())
        {
            view.setBackground(ImageLoader.getDrawable(view.getContext(), bk_image));
        }
        else if(tx.has("style.label.layer"))
            view.setBackground(DensityUtil.getLayer(tx.node("style.label.layer")));


        // stylelink_color names another configuration node whose style.label.color replaces only
        // the text colour. An empty colour there leaves the colour set above.
        if (!_node.get("stylelink_color").isEmpty()) {
            String link = _node.get("stylelink_color");
            TreeNode tlabel = UtilsApp.gsAppCfg().node(link);
            String s = tlabel.get("style.label.color");
            if(!s.isEmpty())
                view.setTextColor(DensityUtil.getRgb(s));
        }
    }

    /**
     * Applies the styled node's label keys to a TextView: alignment, size, colour, strike,
     * underline or bold flags, font and background. Text colour defaults to black when none is
     * configured.
     */
    public void styleLabel(TextView view)
    {
        TreeNode tx = _node;
        if(!_node.get("stylelink").isEmpty())
            tx = UtilsApp.gsAppCfg().node(_node.get("stylelink"));

        // Gravity comes from the style.label subnode through UtilsField.getTextAlignment.
        view.setGravity(UtilsField.getTextAlignment(tx.node("style.label")));
        // A zero height falls back to 0.42667 of the _prect height, and the result is written to
        // the ih field, so later calls see it too. Example: a _prect 150 pixels high gives ih 64.
        if(ih < 0.1)
            ih = (float)(_prect.height()*0.42667);
        if(!tx.get("style.label.size").isEmpty()) {
            if(tx.getDouble("style.label.size") < 1)
                view.setTextSize((float) (tx.getDouble("style.label.size") * DensityUtil.px2dip(_parent.getContext(), ih)));
            else
                view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tx.getFloat("style.label.size"));
        }
        else
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 0.65f * DensityUtil.px2dip(_parent.getContext(), ih));

        String  color = tx.get("style.label.color");
        if(!color.isEmpty())
            view.setTextColor(DensityUtil.getRgb(color));
        else
            view.setTextColor(_parent.getContext().getResources().getColor(android.R.color.black));

        if (tx.get("style.label.strike").equals("1"))
            view.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        if (tx.get("style.label.underline").equals("1"))
            view.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        if (tx.get("style.label.bold").equals("1"))
            view.getPaint().setFlags(Paint.FAKE_BOLD_TEXT_FLAG);

        // A font name that FontUtil cannot resolve returns null, and the view keeps its current
        // typeface.
        String font = tx.get("style.label.font");
        if(!font.isEmpty()) {
            Typeface  tfont = FontUtil.getFont(_parent.getContext(), font);
            if(tfont != null)
                view.setTypeface(tfont);
        }

        // A label background image wins over style.label.layer. When neither is set, the
        // background is left as it was.
        String  bk_image = tx.get("style.label.background");
        if (!bk_image.isEmpty())
        {
            view.setBackground(ImageLoader.getDrawable(view.getContext(), bk_image));
        }
        else if(tx.has("style.label.layer"))
            view.setBackground(DensityUtil.getLayer(tx.node("style.label.layer")));
    }

    /**
     * Applies the same style.label keys to a CheckBox as styleLabel applies to a TextView,
     * including the ih fallback taken from _prect.
     */
    public void styleCheck(CheckBox view)
    {
        TreeNode tx = _node;
        if(!_node.get("stylelink").isEmpty())
            tx = UtilsApp.gsAppCfg().node(_node.get("stylelink"));

        view.setGravity(UtilsField.getTextAlignment(tx.node("style.label")));
        if(ih < 0.1)
            ih = (float)(_prect.height()*0.42667);
        if(!tx.get("style.label.size").isEmpty()) {
            if(tx.getDouble("style.label.size") < 1)
                view.setTextSize((float) (tx.getDouble("style.label.size") * DensityUtil.px2dip(_parent.getContext(), ih)));
            else
                view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tx.getFloat("style.label.size"));
        }
        else
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 0.65f * DensityUtil.px2dip(_parent.getContext(), ih));

        String  color = tx.get("style.label.color");
        if(!color.isEmpty())
            view.setTextColor(DensityUtil.getRgb(color));
        else
            view.setTextColor(_parent.getContext().getResources().getColor(android.R.color.black));

        if (tx.get("style.label.strike").equals("1"))
            view.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        if (tx.get("style.label.underline").equals("1"))
            view.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        if (tx.get("style.label.bold").equals("1"))
            view.getPaint().setFlags(Paint.FAKE_BOLD_TEXT_FLAG);

        String font = tx.get("style.label.font");
        if(!font.isEmpty()) {
            Typeface  tfont = FontUtil.getFont(_parent.getContext(), font);
            if(tfont != null)
                view.setTypeface(tfont);
        }

        String  bk_image = tx.get("style.label.background");
        if (!bk_image.isEmpty())
        {
            view.setBackground(ImageLoader.getDrawable(view.getContext(), bk_image));
        }
        else if(tx.has("style.label.layer"))
            view.setBackground(DensityUtil.getLayer(tx.node("style.label.layer")));
    }

    /**
     * Adds a label to a list row. Margins are fractions of the row height, and rx is the share of
     * the row width the label may use, replaced by the node's "rate" when present. Without an
     * icon, the left margin defaults to 0.35 row heights. With an icon, it is fixed at 1.1
     * heights, just past the icon that addListIcon places at 0.2 heights with a width of 0.8.
     * Example: a row 600 by 100 with rx 0.4 and no icon gives left 35, width 240 - 20 - 35 = 185,
     * top 10 and height 80.
     */
    protected void setListLabelLayoutParams(RelativeLayout _gs, TextView txt_label, Rect rect, float rx)
    {
        TreeNode tx = _node;
        if(!_node.get("stylelink").isEmpty())
            tx = UtilsApp.gsAppCfg().node(_node.get("stylelink"));
        String  gsicon = _node.get("icon");
        float   mw_left = 0.35f, mw_right = 0.2f;

        if(tx.has("style.label.margin_left")) mw_left = tx.getFloat("style.label.margin_left");
        if(tx.has("style.label.margin_right")) mw_right = tx.getFloat("style.label.margin_right");
        if(tx.has("rate")) rx = tx.getFloat("rate");

        /////标签/////////
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
        if(gsicon.isEmpty())
        {
            layoutParams.leftMargin = (int) (rect.height()*mw_left);
            layoutParams.topMargin =(int)(rect.height()*0.1);
            layoutParams.width =(int)(rect.width()*rx - rect.height()*mw_right - layoutParams.leftMargin);
            layoutParams.height =(int)(rect.height()*0.8);
        }
        else {
            layoutParams.leftMargin = (int) (rect.height()*1.1);
            layoutParams.topMargin =(int)(rect.height()*0.1);
            layoutParams.width =(int)(rect.width()*rx - layoutParams.leftMargin - rect.height()*mw_right);
            layoutParams.height =(int)(rect.height()*0.8);
        }

        _gs.addView(txt_label, layoutParams);
    }


    /**
     * Adds a check label to a list row. The label uses the whole width (rx = 1) unless label.align
     * is "right", and "rate" then overrides either value. offset is a fraction of the parent's
     * pixel width added to the left margin. Without an icon, the default margins are zero.
     */
    protected void setListCheckLayoutParams(RelativeLayout _gs, TextView txt_label, Rect rect, float rx)
    {
        TreeNode tx = _node;
        if(!_node.get("stylelink").isEmpty())
            tx = UtilsApp.gsAppCfg().node(_node.get("stylelink"));

        String  gsicon = _node.get("icon");
        float   offset = _node.getFloat("offset");
        float   mw_left = 0.0f, mw_right = 0.0f;

        if(tx.has("style.label.margin_left")) mw_left = tx.getFloat("style.label.margin_left");
        if(tx.has("style.label.margin_right")) mw_right = tx.getFloat("style.label.margin_right");

        if(!tx.get("label.align").equals("right")) rx = 1;
        if(tx.has("rate")) rx = tx.getFloat("rate");
        if(offset > 0.001)
            offset = offset*_parent._iw;
        /////标签/////////
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        if(gsicon.isEmpty())
        {
            // Example without an icon: a row 600 by 100, offset 0 and zero margins give left 0,
            // top 5, width 600 and height 90.
            layoutParams.leftMargin = (int) (rect.height()*mw_left + offset);
            layoutParams.topMargin =(int)(rect.height()*0.05);
            layoutParams.width =(int)(rect.width()*rx - layoutParams.leftMargin - rect.height()*mw_right);
            layoutParams.height =(int)(rect.height()*0.9);
        }
        else {
            layoutParams.leftMargin = (int) (rect.height()*1.1 + offset);
            layoutParams.topMargin =(int)(rect.height()*0.05);
            // With an icon, the width is rx times the row width minus 1.1 row heights, and the
            // offset is not subtracted from it.
            layoutParams.width =(int)(rect.width()*rx - rect.height()*1.1f);
            layoutParams.height =(int)(rect.height()*0.9);
        }

        _gs.addView(txt_label, layoutParams);
    }

    /**
     * Styles an editable field from style.text keys plus hint and maxlen taken from _node. Unlike
     * the label styles, it sets no text size or alignment, and it changes the colour only when one
     * is configured.
     */
    public void styleText(EditText view)
    {
        TreeNode tx = _node;
        if(!_node.get("stylelink").isEmpty())
            tx = UtilsApp.gsAppCfg().node(_node.get("stylelink"));

        if(ih < 0.1)
            ih = (float)(_prect.height()*0.42667);

        if(tx.get("style.text.enable").equals("0")) view.setEnabled(false);
        String str = tx.get("style.text.length");
        if (!str.isEmpty()) {
            // style.text.length must be an integer string; any other value makes Integer.parseInt
            // throw NumberFormatException.
            view.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.parseInt(str))});
        }

        String  color = tx.get("style.text.color");
        if(!color.isEmpty())
            view.setTextColor(DensityUtil.getRgb(color));

        if (tx.get("style.text.strike").equals("1"))
            view.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        if (tx.get("style.text.underline").equals("1"))
            view.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        if (tx.get("style.text.bold").equals("1"))
            view.getPaint().setFlags(Paint.FAKE_BOLD_TEXT_FLAG);

        String  bk_image = tx.get("style.text.background");
        // Here a style.text.layer outranks a background image, the reverse of the label and button
        // order. An image starting with '@' is a resource name resolved by ResUtil.getDraw, and a
        // non-positive id leaves the background unchanged.
        if (bk_image.equalsIgnoreCase("transparent"))
            view.setBackgroundResource(R.drawable.transparent);
        else if(tx.has("style.text.layer"))
            view.setBackground(DensityUtil.getLayerStatus(tx.node("style.text.layer")));
        else if (!bk_image.isEmpty())
        {
            if(bk_image.charAt(0) == '@') {
                int id = ResUtil.getDraw(bk_image);
                if(id > 0)
                    view.setBackgroundResource(id);
            }
            else
                view.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), bk_image));
        }

        String font = tx.get("style.text.font");
        if(!font.isEmpty()) {
            Typeface  tfont = FontUtil.getFont(_parent.getContext(), font);
            if(tfont != null)
                view.setTypeface(tfont);
        }

        // setFilters replaces the whole filter array, so a "maxlen" on _node overrides the
        // style.text.length limit set above.
        if(!_node.get("maxlen").isEmpty()) {
            view.setFilters(new InputFilter[]{new InputFilter.LengthFilter(_node.getInt("maxlen"))});
        }
        if (!_node.get("hint").isEmpty()) {
            // The hint value is a Lang key, and the translated text is shown.
            view.setHint(Lang.get(_node.get("hint")));
        }
        String  hcolor = tx.get("style.text.hintcolor");
        if(!hcolor.isEmpty())
            view.setHintTextColor(DensityUtil.getRgb(hcolor));
    }

    /**
     * Clickable span for inline links. A tap opens the agreement dialog, with the span's string
     * passed as the dialog type: "service", "other" or anything else for privacy.
     */
    protected class MyClickSpan extends ClickableSpan {
        String  _url;

        public MyClickSpan(String url) {
            _url = url;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
            super.updateDrawState(ds);

        }
        @Override
        public void onClick(View widget) {
            // createLoadingDialog builds the dialog and posts its own show call, so the click
            // handler does nothing more.
            createLoadingDialog(_url);
        }
    }

    /**
     * Styles a read-only field from style.text keys. A size of 1 or more here is converted with
     * px2dip before it is set as dp, unlike styleLabel, which treats such sizes as dp directly.
     * The default size is 0.7 of px2dip(ih). Unlike styleLabel, it has no fallback for ih, so a
     * zero ih gives the default size zero.
     */
    public void styleFieldLabel(TextView view)
    {
        TreeNode tx = _node;
        if(!_node.get("stylelink").isEmpty()) {
            tx = UtilsApp.gsAppCfg().node(_node.get("stylelink"));
        }

        view.setGravity(UtilsField.getTextAlignment(tx.node("style.text")));

        if(!tx.get("style.text.size").isEmpty()) {
            if(tx.getDouble("style.text.size") < 1)
                view.setTextSize((float) (tx.getDouble("style.text.size") * DensityUtil.px2dip(_parent.getContext(), ih)));
            else
                view.setTextSize( TypedValue.COMPLEX_UNIT_DIP,DensityUtil.px2dip(_parent.getContext(), tx.getFloat("style.text.size")));
        }
        else
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 0.7f * DensityUtil.px2dip(_parent.getContext(), ih));

        String  color = tx.get("style.text.color");
        if(!color.isEmpty())
            view.setTextColor(DensityUtil.getRgb(color));
        else
            view.setTextColor(_parent.getContext().getResources().getColor(android.R.color.black));

        String  hcolor = tx.get("style.text.hintcolor");
        if(!hcolor.isEmpty())
            view.setHintTextColor(DensityUtil.getRgb(hcolor));
        else
            view.setHintTextColor(DensityUtil.getRgb("BEBEBE"));

        if (tx.get("style.text.strike").equals("1"))
            view.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        if (tx.get("style.text.underline").equals("1"))
            view.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        if (tx.get("style.text.bold").equals("1"))
            view.getPaint().setFlags(Paint.FAKE_BOLD_TEXT_FLAG);

        String font = tx.get("style.text.font");
        if(!font.isEmpty()) {
            Typeface  tfont = FontUtil.getFont(_parent.getContext(), font);
            if(tfont != null)
                view.setTypeface(tfont);
        }

        String  bk_image = tx.get("style.text.background");
        if (!bk_image.isEmpty())
        {
            view.setBackground(ImageLoader.getDrawable(view.getContext(), bk_image));
        }
        else if(tx.has("style.text.layer"))
            view.setBackground(DensityUtil.getLayer(tx.node("style.text.layer")));

        // style.text.ems is read as an integer and applied as left padding after dip2px. The other
        // three paddings are set to zero.
        if(!tx.get("style.text.ems").isEmpty()) {
            float  ems = tx.getInt("style.text.ems");
            view.setPadding((int) DensityUtil.dip2px(view.getContext(), ems), 0, 0, 0);
        }
    }

    /**
     * Places a value view to the right of a list row's label area. Its left edge is at rx of the
     * row width, and 0.8 row heights are kept free on the right. An rx below 0.01 is derived as
     * half of ih over iw. Example: ih 100 and iw 800 give rx 0.0625. With a row 600 by 100 and rx
     * 0.3, the view gets left 180, width 420 - 80 = 340, top 10 and height 80.
     */
    protected void setListTextLayoutParams(RelativeLayout _gs, View vw, Rect rect, float rx)
    {
        String  gsicon = _node.get("icon");
        String  garrow = _node.get("arrow");
        TreeNode tx = _node;
        if(!_node.get("stylelink").isEmpty())
            tx = UtilsApp.gsAppCfg().node(_node.get("stylelink"));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);

        float   mw_left = 0.0f, mw_right = 0.0f;

        if(tx.has("style.label.margin_left")) mw_left = tx.getFloat("style.label.margin_left");
        if(tx.has("style.label.margin_right")) mw_right = tx.getFloat("style.label.margin_right");
        if(tx.has("rate")) rx = tx.getFloat("rate");

        if(rx < 0.01) rx = (float)((ih/iw)*0.5);

        layoutParams.leftMargin = (int) (rect.width()*rx);
        layoutParams.topMargin =(int)(rect.height()*0.1);
        layoutParams.width =(int)(rect.width()*(1-rx) - rect.height()*0.8);
        layoutParams.height =(int)(rect.height()*0.8);

        if(!gsicon.isEmpty()) {
            // With an icon, the left margin grows by 1.1 row heights and the width is recomputed
            // so that the right edge still stops 0.8 heights before the row end.
            layoutParams.leftMargin =(int)(layoutParams.leftMargin + rect.height()*1.1);
            layoutParams.width =(int)(rect.width() - rect.height()*0.8 - layoutParams.leftMargin);
        }

        _gs.addView(vw, layoutParams);
    }

    /**
     * Styles a full button. The text size can be set up to twice, and the last call wins:
     * style.button.size times px2dip(ih) when positive, otherwise 0.35 of it. Example: px2dip(ih)
     * 40 gives a default size of 14. A zero ih first falls back to the full _prect height.
     */
    public void styleButton(final Button bt)
    {
        TreeNode tx = _node;
        if(!_node.get("stylelink").isEmpty())
            tx = UtilsApp.gsAppCfg().node(_node.get("stylelink"));

        if(ih < 0.1)
            ih = _prect.height();

        if (tx.has("style.button")) {
            float scale = tx.getFloat("style.text.scale");
            if (scale > 0.01)
                bt.setTextSize(DensityUtil.px2dip(_parent.getContext(), ih) * scale);
            String color = tx.get("style.button.color");
            if (!color.isEmpty()) {
                bt.setTextColor(DensityUtil.getRgb(color));
            }
        }
        // This call always runs, so it replaces any size set from style.text.scale above.
        if(tx.getFloat("style.button.size") > 0)
            bt.setTextSize(DensityUtil.px2dip(_parent.getContext(), ih) * tx.getFloat("style.button.size"));
        else
            bt.setTextSize((float)(DensityUtil.px2dip(_parent.getContext(), ih)*0.35));

        String  align = tx.get("style.button.align");
        if (align.equals("left")) {
            bt.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        } else if (align.equals("right")) {
            bt.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        }

        // Background precedence: "transparent", then an image ('@' names a drawable resource,
        // anything else is loaded through ImageLoader), then style.button.layer, then style.layer,
        // then a status.normal/status.selected image pair. The status pair gets a touch listener.
        String  bk_image = tx.get("style.button.background");
        if (bk_image.equalsIgnoreCase("transparent"))
            bt.setBackgroundResource(R.drawable.transparent);
        else if (!bk_image.isEmpty())
        {
            if(bk_image.charAt(0) == '@') {
                int id = ResUtil.getDraw(bk_image);
                if(id > 0)
                    bt.setBackgroundResource(id);
            }
            else
                bt.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), bk_image));
        }
        else if(tx.has("style.button.layer"))
            bt.setBackground(DensityUtil.getLayerStatus(tx.node("style.button.layer")));
        else if(tx.has("style.layer"))
            bt.setBackground(DensityUtil.getLayerStatus(tx.node("style.layer")));
        else if(!tx.get("status.normal").isEmpty()) { ////设置图片///
            bt.setBackground(ImageLoader.getDrawable(bt.getContext(), tx.get("status.normal")));
            final TreeNode ptree = tx;
            // The listener returns false, so the button's own touch handling and click listeners
            // still receive every event.
            bt.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Every other action, including UP, CANCEL and HOVER_EXIT, restores the normal
                    // image.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_BUTTON_PRESS
                            || motionEvent.getAction() == MotionEvent.ACTION_HOVER_ENTER
                            || motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                        if(!ptree.get("status.normal").isEmpty())
                            bt.setBackground(ImageLoader.getDrawable(bt.getContext(), ptree.get("status.selected")));
                    } else {
                        bt.setBackground(ImageLoader.getDrawable(bt.getContext(), ptree.get("status.normal")));
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Static form of styleButton for a node supplied directly. It does not follow stylelink, and
     * it sets no text size, so the caller must size the text. It sets colour, alignment and
     * background with the same precedence as styleButton.
     */
    public static void styleButton2(TreeNode tx, final Button bt)
    {
        if (tx.has("style.button")) {
            float scale = tx.getFloat("style.text.scale");
            String color = tx.get("style.button.color");
            if (!color.isEmpty()) {
                bt.setTextColor(DensityUtil.getRgb(color));
            }
        }

        String  align = tx.get("style.button.align");
        if (align.equals("left")) {
            bt.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        } else if (align.equals("right")) {
            bt.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
        }

        String  bk_image = tx.get("style.button.background");
        if (bk_image.equalsIgnoreCase("transparent"))
            bt.setBackgroundResource(R.drawable.transparent);
        else if (!bk_image.isEmpty())
        {
            if(bk_image.charAt(0) == '@') {
                int id = ResUtil.getDraw(bk_image);
                if(id > 0)
                    bt.setBackgroundResource(id);
            }
            else
                bt.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), bk_image));
        }
        else if(tx.has("style.button.layer"))
            bt.setBackground(DensityUtil.getLayerStatus(tx.node("style.button.layer")));
        else if(tx.has("style.layer"))
            bt.setBackground(DensityUtil.getLayerStatus(tx.node("style.layer")));
        else if(!tx.get("status.normal").isEmpty()) { ////设置图片///
            bt.setBackground(ImageLoader.getDrawable(bt.getContext(), tx.get("status.normal")));
            final TreeNode ptree = tx;
            bt.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_BUTTON_PRESS
                            || motionEvent.getAction() == MotionEvent.ACTION_HOVER_ENTER
                            || motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                        if(!ptree.get("status.normal").isEmpty())
                            bt.setBackground(ImageLoader.getDrawable(bt.getContext(), ptree.get("status.selected")));
                    } else {
                        bt.setBackground(ImageLoader.getDrawable(bt.getContext(), ptree.get("status.normal")));
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Styles a small button. style.button.scale and style.button.size both scale px2dip(ih), and
     * the size rule runs last, so it wins. Touch images use the style.button.status.* keys. With
     * no background configured, a node whose "type" contains "scan" gets the scan image, and any
     * other gets the built-in blue selector.
     */
    public void styleSmallButton(final Button bt)
    {
        TreeNode tx = _node;
        if(!_node.get("stylelink").isEmpty())
            tx = UtilsApp.gsAppCfg().node(_node.get("stylelink"));

        if(ih < 0.1)
            ih = _prect.height();

        float scale = tx.getFloat("style.button.scale");
        if (scale > 0.01)
            bt.setTextSize(DensityUtil.px2dip(_parent.getContext(), ih) * scale);
        String color = tx.get("style.button.color");
        if (!color.isEmpty()) {
            bt.setTextColor(DensityUtil.getRgb(color));
        }
        if(tx.getFloat("style.button.size") > 0)
            bt.setTextSize(DensityUtil.px2dip(_parent.getContext(), ih) * tx.getFloat("style.button.size"));
        else
            bt.setTextSize((float)(DensityUtil.px2dip(_parent.getContext(), ih)*0.35));

        String  bk_image = tx.get("style.button.background");
        if (bk_image.equalsIgnoreCase("transparent"))
            bt.setBackgroundResource(R.drawable.transparent);
        else if (!bk_image.isEmpty())
        {
            if(bk_image.charAt(0) == '@') {
                int id = ResUtil.getDraw(bk_image);
                if(id > 0)
                    bt.setBackgroundResource(id);
            }
            else
                bt.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), bk_image));
        }
        else if(tx.has("style.button.layer"))
            bt.setBackground(DensityUtil.getLayerStatus(tx.node("style.button.layer")));
        else if(!tx.get("style.button.status.normal").isEmpty()) { ////设置图片///
            bt.setBackground(ImageLoader.getDrawable(bt.getContext(), tx.get("style.button.status.normal")));
            final TreeNode ptree = tx;
            bt.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || motionEvent.getAction() == MotionEvent.ACTION_BUTTON_PRESS
                            || motionEvent.getAction() == MotionEvent.ACTION_HOVER_ENTER
                            || motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                        if(!ptree.get("status.normal").isEmpty())
                            bt.setBackground(ImageLoader.getDrawable(bt.getContext(), ptree.get("style.button.status.selected")));
                    } else {
                        bt.setBackground(ImageLoader.getDrawable(bt.getContext(), ptree.get("style.button.status.normal")));
                    }
                    return false;
                }
            });
        }
        else {
            if(_node.get("type").indexOf("scan") >= 0)
                bt.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), "images/scan.png"));
            else
                bt.setBackgroundResource(R.drawable.btn_blue_rect_selector);
        }
    }

    /**
     * Places a value view and a square button on one list row. The view gets rx of the width minus
     * one row height, and the button sits 1 pixel after the view. Example: a row at top 0, 600 by
     * 100, with rx 0.3 gives the view left 180 and width 320, and the button left 501, top 10 and
     * size 80 by 80.
     */
    protected void setListTextBottomLayout(RelativeLayout _gs, View vw, Button btn, Rect rect, float rx)
    {
        String  gsicon = _node.get("icon");
        String  garrow = _node.get("arrow");
        TreeNode tx = _node;
        if(!_node.get("stylelink").isEmpty())
            tx = UtilsApp.gsAppCfg().node(_node.get("stylelink"));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);

        float   mw_left = 0.0f, mw_right = 0.0f;

        if(tx.has("style.label.margin_left")) mw_left = tx.getFloat("style.label.margin_left");
        if(tx.has("style.label.margin_right")) mw_right = tx.getFloat("style.label.margin_right");
        if(tx.has("rate")) rx = tx.getFloat("rate");

        layoutParams.leftMargin = (int) (rect.width()*rx);
        layoutParams.topMargin =(int)(rect.height()*0.1);
        layoutParams.width =(int)(rect.width()*(1-rx) - rect.height());
        layoutParams.height =(int)(rect.height()*0.8);

        if(!gsicon.isEmpty()) {
            layoutParams.leftMargin =(int)(layoutParams.leftMargin + rect.height()*1.1);
            layoutParams.width =(int)(rect.width() - rect.height()*0.8 - layoutParams.leftMargin);
        }

        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
        lp1.leftMargin = layoutParams.leftMargin + layoutParams.width + 1;
        // The button's top adds rect.top, while the value view's top does not, so both line up
        // only when the row starts at 0.
        lp1.topMargin =(int)(rect.top + rect.height()*0.1);
        lp1.height = lp1.width = (int)(rect.height()*0.8);

        _gs.addView(vw, layoutParams);
        _gs.addView(btn, lp1);
    }

    /**
     * Variant in which rbx sets the button width in row heights, as height times (rbx - 0.1). The
     * value view gives up 0.08 plus rbx row heights for it. Example: a row 600 by 100, rx 0.3 and
     * rbx 2 give the view width 420 - 8 - 200 = 212, and the button left 393, width 190 and height
     * 80.
     */
    protected void setListTextBottomLayout(RelativeLayout _gs, View vw, Button btn, Rect rect, float rx, float rbx)
    {
        String  gsicon = _node.get("icon");
        String  garrow = _node.get("arrow");
        TreeNode tx = _node;
        if(!_node.get("stylelink").isEmpty())
            tx = UtilsApp.gsAppCfg().node(_node.get("stylelink"));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);

        float   mw_left = 0.0f, mw_right = 0.0f;

        if(tx.has("style.label.margin_left")) mw_left = tx.getFloat("style.label.margin_left");
        if(tx.has("style.label.margin_right")) mw_right = tx.getFloat("style.label.margin_right");
        if(tx.has("rate")) rx = tx.getFloat("rate");
        // As in setListTextLayoutParams, a near-zero rx becomes half of ih over iw.
        if(rx < 0.01) rx = (float)((ih/iw)*0.5);

        layoutParams.leftMargin = (int) (rect.width()*rx);
        layoutParams.topMargin =(int)(rect.height()*0.1);
        layoutParams.width =(int)(rect.width()*(1-rx) - rect.height()*0.08 - rect.height()*rbx);
        layoutParams.height =(int)(rect.height()*0.9);

        if(!gsicon.isEmpty()) {
            layoutParams.leftMargin =(int)(layoutParams.leftMargin + rect.height()*1.1);
            layoutParams.width =(int)(rect.width() - rect.height()*0.08 - layoutParams.leftMargin - rect.height()*rbx);
        }

        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
        lp1.leftMargin = layoutParams.leftMargin + layoutParams.width + 1;
        lp1.topMargin =(int)(rect.height()*0.1);
        lp1.height =(int)(rect.height()*0.8);
        lp1.width =(int)(rect.height()*(rbx-0.1));

        _gs.addView(vw, layoutParams);
        _gs.addView(btn, lp1);
    }

    /**
     * Draws a 2-pixel divider along the bottom of a list row when separator.enable is "1". It
     * starts at 0 for separator.full "1", at 1.1 row heights when there is an icon, and otherwise
     * at margin_left row heights (default 0.35). It always runs to the right edge. Colour defaults
     * to the devide_line resource.
     */
    public void styleSeparator(RelativeLayout _gs, Rect rect)
    {
        TreeNode tx = _node;
        if(!_node.get("stylelink").isEmpty())
            tx = UtilsApp.gsAppCfg().node(_node.get("stylelink"));

        String  gsicon = _node.get("icon");
        float mw_left = 0.35f, mw_right = 0.2f;

        if(tx.has("style.label.margin_left")) mw_left = tx.getFloat("style.label.margin_left");
        if(tx.has("style.label.margin_right")) mw_right = tx.getFloat("style.label.margin_right");

        if(tx.get("separator.enable").compareTo("1")==0) {
            View view = new View(_parent.getContext());
            String  color = tx.get("separator.color");
            if(!color.isEmpty())
                view.setBackgroundColor(DensityUtil.getRgb(color));
            else
                view.setBackgroundColor(_parent.getResources().getColor(R.color.devide_line));
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            if(gsicon.isEmpty()) {
                if (tx.get("separator.full").equals("1")) {
                    layoutParams.leftMargin = 0;
                } else {
                    layoutParams.leftMargin = (int) (rect.height() * mw_left);
                }
            }
            else{
                layoutParams.leftMargin = (int) (rect.height()*1.1);
            }
            // A top margin of the row height minus 2 puts the 2-pixel line in the row's last two
            // pixel rows.
            layoutParams.topMargin = rect.height() - 2;
            layoutParams.width = rect.width() - layoutParams.leftMargin;
            layoutParams.height = 2;
            _gs.addView(view, layoutParams);
        }
    }

    /**
     * Static background setter for any node. It follows the node's stylelink, then applies
     * "transparent", an image ('@' for a resource), a colour parsed with getRgb, or style.layer,
     * in that order. The colour branch tests has() rather than isEmpty(), so a colour key that is
     * present always wins over style.layer.
     */
    public static void styleBackground(TreeNode tx, View view)
    {
        if(!tx.get("stylelink").isEmpty())
            tx = UtilsApp.gsAppCfg().node(tx.get("stylelink"));

        String  bk_image = tx.get("style.background.image");
        if (bk_image.equalsIgnoreCase("transparent"))
            view.setBackgroundResource(R.drawable.transparent);
        else if (!bk_image.isEmpty()) {
            if(bk_image.charAt(0) == '@') {
                int id = ResUtil.getDraw(bk_image);
                if(id > 0)
                    view.setBackgroundResource(id);
            }
            else
                view.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), bk_image));
        }
        else {
            if(tx.has("style.background.color"))
                view.setBackgroundColor(DensityUtil.getRgb(tx.get("style.background.color")));
            else if(tx.has("style.layer"))
                view.setBackground(DensityUtil.getLayerStatus(tx.node("style.layer")));
        }
    }

    /**
     * Same precedence as the static styleBackground, applied to this widget's own node.
     */
    public void styleBackground(View view)
    {
        TreeNode tx = _node;
        if(!_node.get("stylelink").isEmpty())
            tx = UtilsApp.gsAppCfg().node(_node.get("stylelink"));

        String  bk_image = tx.get("style.background.image");
        if (bk_image.equalsIgnoreCase("transparent"))
            view.setBackgroundResource(R.drawable.transparent);
        else if (!bk_image.isEmpty()) {
            if(bk_image.charAt(0) == '@') {
                int id = ResUtil.getDraw(bk_image);
                if(id > 0)
                    view.setBackgroundResource(id);
            }
            else
                view.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), bk_image));
        }
        else {
            // When a colour is configured, it is used instead of the layer built from style.layer.
            if(tx.has("style.background.color")) {
                view.setBackgroundColor(DensityUtil.getRgb(tx.get("style.background.color")));
            }
            else if(tx.has("style.layer"))
                view.setBackground(DensityUtil.getLayerStatus(tx.node("style.layer")));
        }
    }

    /**
     * Applies the same background precedence as styleBackground to a list row. The rect argument
     * does not affect the result.
     */
    public void styleListBackground(View view, Rect rect)
    {
        TreeNode tx = _node;
        if(!_node.get("stylelink").isEmpty())
            tx = UtilsApp.gsAppCfg().node(_node.get("stylelink"));

        String  bk_image = tx.get("style.background.image");
        if (bk_image.equalsIgnoreCase("transparent"))
            view.setBackgroundResource(R.drawable.transparent);
        else if (!bk_image.isEmpty())
        {
            if(bk_image.charAt(0) == '@') {
                int id = ResUtil.getDraw(bk_image);
                if(id > 0)
                    view.setBackgroundResource(id);
            }
            else
                view.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), bk_image));
        }
        else {
            if(tx.has("style.background.color")) {
                view.setBackgroundColor(DensityUtil.getRgb(tx.get("style.background.color")));
            }
            else if(tx.has("style.layer"))
                view.setBackground(DensityUtil.getLayerStatus(tx.node("style.layer")));
        }
    }

    /**
     * Adds the row icon named by _node's "icon" as a square 0.8 row heights wide, 0.1 heights from
     * the top and 0.2 heights from the left. A positive "offset" on the styled node is a fraction
     * of the row width added to that left margin. Example: a row 600 by 100 with offset 0.05 puts
     * the icon at left 50.
     */
    public void addListIcon(RelativeLayout _gs, Rect rect)
    {
        TreeNode tx = _node;
        if(!_node.get("stylelink").isEmpty())
            tx = UtilsApp.gsAppCfg().node(_node.get("stylelink"));

        String  gsicon = _node.get("icon");
        int offset = tx.getFloat("offset") > 0?(int)(rect.width()*tx.getFloat("offset")):0;

        if(!gsicon.isEmpty())
        {
            ImageView iconImg = new ImageView(_parent.getContext());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = (int) (rect.height()*0.2) + offset;
            layoutParams.topMargin =(int)(rect.height()*0.1f);
            layoutParams.width =(int)(rect.height()*0.8f);
            layoutParams.height =(int)(rect.height()*0.8f);
            iconImg.setImageBitmap(ImageLoader.getBitmap(_parent.getContext(), gsicon));
            _gs.addView(iconImg, layoutParams);
        }
    }

    /**
     * Adds the row arrow, whose image key is read from the styled node, not from _node. Its size
     * is the row height times the label size when that size is below 1, otherwise half the row
     * height. It is centred vertically and starts 0.7 heights before the right edge. Example: a
     * row 600 by 100 at scale 0.5 gives left 530, top 25 and size 50.
     */
    public void addListArrow(RelativeLayout _gs, Rect rect)
    {
        TreeNode tx = _node;
        if(!_node.get("stylelink").isEmpty())
            tx = UtilsApp.gsAppCfg().node(_node.get("stylelink"));

        String garrow = tx.get("arrow");
        double scale = 0.5f;
        if (!tx.get("style.label.size").isEmpty() && tx.getDouble("style.label.size") < 1) {
            scale = tx.getDouble("style.label.size");
        }
        if(!garrow.isEmpty())
        {
            _arrow = new ImageView(_parent.getContext());
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = (int) (rect.width() - rect.height()*0.7);
            layoutParams.topMargin =(int)(rect.height() * (1-scale) / 2);
            layoutParams.width =(int)(rect.height()*scale);
            layoutParams.height =(int)(rect.height()*scale);
            _arrow.setImageBitmap(ImageLoader.getBitmap(_parent.getContext(), garrow));
            _gs.addView(_arrow, layoutParams);
        }
    }

    /**
     * Fills layoutParams for a button from ptree's offset and align subnode. Offsets above 0.97
     * are taken as pixels, offsets below 0.001 become 15% of the rect width, and anything else is
     * a fraction of that width. Example: width 600 and offset 0.1 give 60, so the default mode
     * places the button at rect.left + 60, 480 wide and 0.9 rect heights tall.
     */
    protected void resetRect(final Button bt, TreeNode ptree, MyRelativeLayout layout, Rect rect, RelativeLayout.LayoutParams layoutParams)
    {
        RelativeLayout.LayoutParams rLayoutParams = (RelativeLayout.LayoutParams)layout.getLayoutParams();
        int  parentHeight  = layout._ih;
        int  parentWidth = layout._iw;
        float offset = ptree.getFloat("offset");
        TreeNode  align = ptree.node("align");
        String mode = align.get("mode");

        if(offset > 0.97){
            ;
        } else if(offset < 0.001)offset = rect.width()*0.15f;
        else offset = offset*(float)rect.width();
        if(mode.isEmpty())
        {
            layoutParams.leftMargin = (int)(rect.left + offset);
            layoutParams.topMargin = rect.top;
            layoutParams.width = (int)(rect.width() - offset*2);
            layoutParams.height =(int)(rect.height() * 0.9f);   ////不能占满/////
        }
        else if(mode.equals("left")) {
            // left: margins come from align as pixels, and the width is the rect width times
            // align.scale, with the full rect height.
            float height = align.getFloat("height");
            if(height < 0.1)
                height = rect.bottom;
            float scale = align.getFloat("scale");
            float margin = align.getFloat("marginTop");
            layoutParams.leftMargin = (int)(align.getFloat("marginLeft"));
            layoutParams.rightMargin = (int)(align.getInt("marginRight"));
            layoutParams.topMargin = rect.top;
            layoutParams.width = (int)(rect.width()*scale);
            layoutParams.height = rect.height();
        }
        else if(mode.equals("right")) {
            float height = align.getFloat("height");
            if(height < 0.1)
                height = rect.bottom;
            float scale = align.getFloat("scale");
            float margin = align.getFloat("marginTop");
            // Example: parentWidth 1080, marginRight 40, a rect 600 wide and scale 0.5 give
            // leftMargin 1080 - 40 - 300 = 740, which puts the button against the right margin.
            layoutParams.leftMargin = (int)(parentWidth- align.getFloat("marginRight") - rect.width()*scale);
            layoutParams.rightMargin = (int)(align.getInt("marginRight"));
            layoutParams.topMargin = rect.top;
            // In "right" mode both the width and leftMargin use rect.width().
            layoutParams.width = (int)(rect.width()*scale);
            layoutParams.height = rect.height();
        }
        else if(mode.equals("leftBottom")) {
            float height = align.getFloat("height");
            if(height < 0.1)
                height = rect.bottom;
            float scale = align.getFloat("scale");
            // leftBottom: the top is measured up from the parent's bottom by marginBottom plus the
            // rect height.
            float margin = parentHeight-align.getFloat("marginBottom") - rect.height();
            layoutParams.leftMargin = (int)(align.getFloat("marginLeft"));
            layoutParams.rightMargin = (int)(align.getInt("marginRight"));
            layoutParams.topMargin = (int)(margin);
            layoutParams.width = (int)(rect.width()*scale);
            layoutParams.height = rect.height();
        }
        else if(!mode.equals("rightBotton") && !mode.equals("rightBottom")) {
            // Any mode not matched so far that is not a rightBottom spelling lands here. Only
            // centerBotton sets values, and any other mode leaves layoutParams as passed in.
            if(mode.equals("centerBotton"))
            {
                float height = align.getFloat("height");
                // centerBotton: a configured height is in dp and converted to pixels, otherwise
                // the rect height is used. The button is centred horizontally, and it sits
                // marginBottom above the parent's bottom.
                if(height < 0.1)
                    height = rect.height();
                else
                    height = DensityUtil.dip2px(layout.getContext(), height);
                float scale = align.getFloat("scale");
                float margin = parentHeight-align.getFloat("marginBottom") - height;
                layoutParams.leftMargin = (int)((parentWidth - rect.width()*scale)/2);
                layoutParams.topMargin = (int)(margin);
                layoutParams.width = (int)(rect.width()*scale);
                layoutParams.height = (int)(height);
            }
        } else {
            // Both "rightBotton" and "rightBottom" reach here. The height is converted from dp
            // before the zero test, so an unset height falls back to the rect height. The button's
            // text is aligned to its end.
            float height = DensityUtil.dip2px(layout.getContext(), align.getFloat("height"));
            if (height < 0.1)
                height = rect.height();
            float scale = align.getFloat("scale");
            float margin = parentHeight - align.getFloat("marginBottom") - height;
            layoutParams.leftMargin = (int) (parentWidth - align.getFloat("marginRight") - rect.width() * scale);
            layoutParams.rightMargin = (int) (align.getInt("marginRight"));
            layoutParams.topMargin = (int) (margin);
            layoutParams.width = (int) (rect.width() * scale);
            layoutParams.height = (int) height;
            bt.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
        }
    }

    /**
     * The base version only records the parent and returns -1. It builds no view and ignores the
     * other arguments.
     */
    public  int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rx)
    {
        _parent = parent;
        return -1;
    }

    public void setId(String  id) {
        _id = id;
    }
    public String getId() {
        return _id;
    }
    public void setTrans(String  trans) {
        _trans = trans;
    }
    public String getTrans() {
        return _trans;
    }

    public Object getObject()
    {
        return null;
    }

    /**
     * Returns _gv, which this class never assigns, so it is null unless something else sets it.
     */
    public View getView() { return _gv; }

    public void  setField(String  field) {}

    /////只是用于界面size的改变////
    public void  onResize() {}

    public void changeLang(TreeNode info)
    {

    }

    public String getLabel() { return ""; }

    /**
     * Does nothing for a null field. Otherwise focus is requested at once, and the soft keyboard
     * is requested 300 ms later from the Timer's own thread. Any exception from that request is
     * caught and printed.
     */
    public static void showKeyBoard(final EditText et)
    {
        if(et != null)
        {
            et.setFocusable(true);
            et.setFocusableInTouchMode(true);
            et.requestFocus();
            Timer timer = new Timer();
            long period = 300;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        InputMethodManager inputManager = (InputMethodManager) et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.showSoftInput(et, 0);
                    }catch (Exception e)  {
                        e.printStackTrace();
                    }
                }
            }, period);
        }
    }

    public void flashing(int vidx, int evt)
    {
        ;
    }

    public void  saveField() {}
    /**
     * Default hooks: visibility reports true, and setField and updateField report true, while
     * verify below reports false.
     */
    public boolean getVisibility() {
        return true;
    }

    public void onTrigger(TreeNode ptree){
        ;
    }

    public void onDestroy(){
        ;
    }

    public void viewDidDisappear()
    {
    }

    public  boolean setField(TreeNode node)
    {
        return true;
    }

    public  boolean updateField(TreeNode node)
    {
        return true;
    }

    public  boolean  verify()
    {
        return false;
    }

    public void  onCreate(Bundle savedInstanceState)
    {

    }

    public void  viewDidAppear() {

    }

    /**
     * Wires configured actions. A "clickable" value of "1" runs the node's own action on tap, and
     * a "longclick" subnode runs on long press. Both can be attached to the same view, and both
     * pass _trans plus trans_subfix as the transition name.
     */
    public void setActions(View view)
    {
        if(_node.get("clickable").equals("1")) {
            view.setClickable(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // _trans and trans_subfix are read when the tap happens, so a later setTrans
                    // changes the transition used.
                    CmdHelper.viewAction(_vidx, _widget, _node, null, _trans+_node.get("trans_subfix"));
                }
            });
        }
        if(_node.has("longclick")) {
            view.setLongClickable(true);
            view.setOnLongClickListener(new View.OnLongClickListener() {
               @Override
               public boolean onLongClick(View view) {
                      CmdHelper.viewAction(_vidx, _widget, _node.node("longclick"), null, _trans+_node.get("trans_subfix"));
                   // Returns true, so the long press is reported as consumed.
                   return true;
               }
           });
        }
    }

    /**
     * Builds and shows the agreement dialog from the dialog_privacy layout, with a WebView 70% of
     * the app height tall. A "service" or privacy type loads the configured agreement address, or
     * a default built from the language code when that is empty, and "other" loads _node's
     * other_url. The dialog is returned before the posted show call runs.
     */
    public Dialog createLoadingDialog(String type){
        LayoutInflater inflater = LayoutInflater.from(ConfigActivity.topActivity());
        View v = inflater.inflate(R.layout.dialog_privacy, null);
        final RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.dialog_view);
        final Button ok = (Button) v.findViewById(R.id.ok);
        final Button cancel = (Button) v.findViewById(R.id.cancel);
        WebView webView = (WebView) v.findViewById(R.id.webview);
        ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
        layoutParams.height = (int) (MainActivity._app_height * 0.7f);
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        webView.setLayoutParams(layoutParams);
        if(type.equals("service")) {
            String  url = UtilsApp.gsAppCfg().get("widget.agreement.service");
            if(url.isEmpty())
                url = "http://agreements.example/app/common/"+Lang.get("lang.sys.language.code")+"/service.html";
            webView.loadUrl(url);
        }
        else if(type.equals("other")) {
            webView.loadUrl(_node.get("other_url"));
        }
        else {
            String  url = UtilsApp.gsAppCfg().get("widget.agreement.privacy");
            if(url.isEmpty())
                url = "http://agreements.example/app/common/"+Lang.get("lang.sys.language.code")+"/privacy.html";
            webView.loadUrl(url);
        }

        // The lock time is at least 6 seconds, so a missing or smaller "locktime" becomes 6.
        _delay = _node.getInt("locktime");
        if(_delay < 6) _delay = 6;
        cancel.setText(Lang.get("lang.web.privacy.cancel"));
        // With agreement "1", the cancel button is hidden and the ok button is enabled at once,
        // with no countdown.
        if(_node.get("agreement").equals("1")) {
            ok.setText(Lang.get("lang.web.privacy.ok"));
            cancel.setEnabled(false);
            cancel.setVisibility(View.GONE);
            ok.setTextColor(Color.RED);
        }
        else {
            // Otherwise ok starts disabled and showing the count, and the countdown starts only
            // when the page reports it has finished loading.
            ok.setText(Lang.get("lang.web.privacy.ok") + "(" + _delay + ")");
            ok.setEnabled(false);
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    Timer timer = new Timer();
                    // counts the lock time down once per second, then enables the ok button
                    timer.schedule(new TimerTask() {
                        public void run() {
                            // Example with _delay 6: the ticks at 1 to 5 seconds show 5 down to 1,
                            // and the sixth tick reaches 0, enables ok and turns it red. Text
                            // changes are posted to the main activity's UI thread because the
                            // tasks run on the Timer thread.
                            _delay--;
                            if (_delay > 0) {
                                MainActivity._mainAct.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                       String v = Lang.get("lang.web.privacy.ok") + "(" + _delay + ")";
                                       ok.setText(v);
                                    }
                                });
                            } else {
                                MainActivity._mainAct.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String v = Lang.get("lang.web.privacy.ok");
                                        ok.setText(v);
                                        ok.setEnabled(true);
                                        ok.setTextColor(Color.RED);
                                    }
                                });
                                // Cancelling stops further ticks once the button is enabled.
                                timer.cancel();
                            }
                        }
                    }, 1000, 1000);
                }
            });
        }

        // The dialog cannot be closed by back or by an outside touch, so only ok or cancel
        // dismisses it.
        loadingDialog = new Dialog(ConfigActivity.topActivity(), R.style.loading_dialog);
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        // The content view is the inner dialog_view layout found in the inflated tree.
        loadingDialog.setContentView(layout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Window window = loadingDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // The window spans the full width, is sized to its content in height and is centred.
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);
        window.setWindowAnimations(R.style.PopWindowAnimStyle);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               loadingDialog.dismiss();
            }
        });

       cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingDialog.dismiss();
            }
        });

        // show is posted to the top activity's UI thread, so callers may call this method from
        // other threads.
        ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.show();
            }
        });

        return loadingDialog;
    }

    /**
     * Seconds left before ok is enabled. createLoadingDialog sets it and the countdown task
     * decrements it.
     */
    protected int  _delay = 0;
}
