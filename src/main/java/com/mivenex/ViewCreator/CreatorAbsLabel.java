package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.AutoFitTextView;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsLabel extends IViewCreator {
    AutoFitTextView _label;
    /**
     * Raw value last produced by FormatterHelper.getval in updateField, or the node's defval set
     * at creation; setField writes it back under the field name.
     */
    String _sval = "";
    ImageView _img;
    int _vid;
    /**
     * Record key whose value drives the visibility rules: the node's visibile.field, or the field
     * key when that is empty.
     */
    String _hidden_field;

    @Override
    public void changeLang(TreeNode root)
    {
        // The shown value is looked up in the configuration node itself under the name held by its
        // field key, not in a data record; when that lookup is empty the localized label is shown
        // instead.
        if (!Lang.get(_node, "field").isEmpty())
        {
            String val = _node.get(_node.get("field"));
            if (!val.isEmpty()) {
                _label.setText(val);
            }
            else
            {
                val = Lang.get(_node, "label");
                _label.setText(val);
            }
        }
        else
        {
            String val = Lang.get(_node, "label");
            _label.setText(val);
        }
    }


    @Override
    public void onResize()
    {
        // initSize refreshes the inherited il, it, iw and ih from the current rect, so the margins
        // below follow the new size.
        initSize();

        RelativeLayout.LayoutParams lpRelative = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpRelative.leftMargin  = (int)il;
        lpRelative.topMargin = (int)it;
        lpRelative.width = (int)iw;
        lpRelative.height = (int)ih;
        // With an icon, the icon becomes a square 0.6 × rect height, placed 0.1 × height right of
        // the label's left edge and 0.1 × height above its top, and the label is pushed right by
        // 0.7 × height so it starts where the icon ends; for a 100 px rect: icon 60×60 at left+10,
        // label at left+70. The label width stays iw.
        if (_img != null)
        {
            RelativeLayout.LayoutParams lpLabel = new RelativeLayout.LayoutParams
                    (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lpLabel.topMargin = (int)(lpRelative.topMargin - _prect.height() * 0.1f) ;
            lpLabel.width = (int)(_prect.height() * 0.6 );
            lpLabel.height = (int)(_prect.height() * 0.6f);
            lpLabel.leftMargin  = (int)(lpRelative.leftMargin + _prect.height() * 0.1);
            _img.setLayoutParams(lpLabel);
            lpRelative.leftMargin = (int)(lpRelative.leftMargin + _prect.height() * 0.7 );
        }

        _label.setLayoutParams(lpRelative);
    }

    @Override
    public int create(int vid, MyRelativeLayout parent, TreeNode node, Rect prect, float scale)
    {
        super.create(vid,parent, node, prect, scale);

        _label = new AutoFitTextView(parent.getContext());
        _vid = vid;
        _gv = _label;

        _vidx = vid;

        _trans = parent.trans();
        // A copy of the rect is kept so later onResize calls do not depend on the caller's Rect
        // object.
        _prect = new Rect(prect);
        _node = node;
        _parent = parent;

        // initSize must run before the text size and layout steps below, which read ih, il, it and
        // iw.
        this.initSize();

        _label.setLines(1);

        // 1. Initialize Label Display
        if(node.get("copyright").equals("1"))
        {
            // Copyright
            String copyright = Lang.get(_node, "field_prefix") + DateTime.format("Y");
            copyright += " " + Distribute.getAppName();
            copyright += Lang.get(_node, "field_subfix");

            _label.setText(copyright);
        }
        else if(node.get("agreement").equals("1"))
        {
            // Without a localized html template, the agreement text is assembled with the hrefs
            // service, privacy and, when configured, other; these short hrefs become the strings
            // handed to MyClickSpan below.
            if(Lang.get(node, "html").isEmpty())
            {
                String name = Lang.get(_node, "field_prefix");
                name += "<big> <a href='service'>" + Lang.get(_node, "service") + "</a> </big>";

                name += Lang.get(_node, "quota") ;

                name += "<big> <a href='privacy'>" + Lang.get(_node, "privacy") + "</a> </big>";

                if(!Lang.get(_node, "other").isEmpty())
                {
                    name += "<big> <a href='other'>" + Lang.get(_node, "other") + "</a> </big>";
                }
                _label.setText(Html.fromHtml(name));
            }
            else
            {
                _label.setText(Html.fromHtml(Lang.get(node, "html")));
            }

            // LinkMovementMethod is needed so that taps on spans reach their click handlers.
            _label.setMovementMethod(LinkMovementMethod.getInstance());

            // Each URLSpan is replaced by a MyClickSpan built from the same href over the same
            // range; clearSpans drops the copied URLSpans from the builder, while start and end
            // are read from the original spannable, so spProcess must be taken before the label
            // text is replaced.
            CharSequence text = _label.getText();
            if (text instanceof Spannable) {
                int end = text.length();

                Spannable spProcess = (Spannable)_label.getText();
                URLSpan[] urlSpans = spProcess.getSpans(0, end, URLSpan.class);

                SpannableStringBuilder ssb = new SpannableStringBuilder(text);

                ssb.clearSpans(); // 移除旧的URLSpan
                for (URLSpan url : urlSpans) {
                    MyClickSpan myClickSpan = new MyClickSpan(url.getURL());
                    ssb.setSpan(myClickSpan, spProcess.getSpanStart(url),
                            spProcess.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                _label.setText(ssb);
            }
        }
        else if(!Lang.get(node, "field").isEmpty())
        {
            // Composed text is set only when the configuration node has no value of its own under
            // the field name; otherwise this step sets no text and later calls fill it.
            if (node.get(node.get("field")).isEmpty())
            {
                String name =  Lang.get(_node, "field_prefix");
                name += Lang.get(_node, "quota");
                name += Lang.get(node, "label");
                name += Lang.get(_node, "split");
                name += Lang.get(_node, "field_subfix");

                _label.setText(name);
            }
        }
        else if(!_node.get("label").isEmpty())
        {
            // Text order is prefix, quota, localized label, split, suffix.
            String name =  Lang.get(_node, "field_prefix");
            name += Lang.get(_node, "quota");
            name += Lang.get(node, "label");
            name += Lang.get(_node, "split");
            name += Lang.get(_node, "field_subfix");

            _label.setText(name);
        }
        else if(!_node.get("html").isEmpty())
        {
            _label.setText(Html.fromHtml(_node.get("html")));
        }
        else if(!_node.get("deftext").isEmpty())
        {
            _label.setText(_node.get("deftext"));
        }

        // _sval starts as defval so setField has a value before any updateField call.
        if(_node.has("field"))
        {
            if (_sval.isEmpty())
                _sval = _node.get("defval");
        }

        styleListBackground(_label, null);
        styleAbsLabel(_label);

        // Hidden unless visibile.default is exactly "1"; updateField may show it later.
        if (!node.get("visibile.default").equals("1"))
        {
            _label.setVisibility(View.GONE);
        }

        // set text size
        _label.setSizeToFit(true);
        // The maximum text size is 75% of the label height after conversion to dp; for a label 40
        // dp high the cap is 30 dp.
        float _maxdp = DensityUtil.px2dip(_parent.getContext(), ih) * 0.75f;
        _label.setMaxTextSize(TypedValue.COMPLEX_UNIT_DIP, _maxdp);

        _hidden_field = node.get("visibile.field");
        if (_hidden_field.isEmpty())
            _hidden_field = node.get("field");

        // A bound value is fed through updateField as a one-key record, so the visibility, style
        // and text rules already run at creation, before the views are added to the parent.
        if(ViewHelper.hasBind(node)) {
            TreeNode rec = new TreeNode();
            rec.set(_node.get("field"), ViewHelper.getBind(node));
            updateField(rec);
        }

        // layout
        RelativeLayout.LayoutParams lpRelative = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lpRelative.leftMargin  = (int)il;
        lpRelative.topMargin = (int)it;
        lpRelative.width = (int)iw;
        lpRelative.height = (int)ih;

        // Same icon geometry as onResize, computed from the prect argument, which equals the
        // _prect copy at this point.
        final String icon = _node.get("icon");
        if (!icon.isEmpty()) {
            RelativeLayout.LayoutParams lpLabel = new RelativeLayout.LayoutParams
                    (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

            lpLabel.topMargin = (int)(lpRelative.topMargin - prect.height() * 0.1f) ;
            lpLabel.width = (int)(prect.height() * 0.6 );
            lpLabel.height = (int)(prect.height() * 0.6f);
            lpLabel.leftMargin  = (int)(lpRelative.leftMargin + prect.height() * 0.1);

            lpRelative.leftMargin = (int)(lpRelative.leftMargin + prect.height() * 0.7 );

            _img = new ImageView(parent.getContext());
            _img.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), icon));

            parent.addView(_img, lpLabel);
        }

        setActions(_label);

        // version
        if(_node.get("version").equals("1"))
        {
            // Version mode replaces any text chosen above, and updateField returns before touching
            // the text for it, so this text stays.
            _label.setText("V" + Distribute.getAppVersion());
        }

        parent.addView(_label, lpRelative);

        // Returns the label height in px when the node has hasspace, otherwise 0.
        if (_node.has("hasspace"))
            return (int)lpRelative.height;
        return 0;
    }

    /////////////////////////////////////////////////
    public void updateStyle(String style_rt)
    {
        // A style node named style plus the suffix is used when present, otherwise the plain style
        // node; suffix "2" selects style2.
        TreeNode cfg_style = null;
        if (_node.has("style" + style_rt))
            cfg_style = _node.node("style" + style_rt);
        else
            cfg_style = _node.node("style");

        // The text colour falls back to black whenever the chosen style has no label entry or no
        // label.color, so a previous style's colour does not survive a style change.
        if(cfg_style.has("label"))
        {
            String color = cfg_style.get("label.color");
            if (!color.isEmpty()) {
                _label.setTextColor(DensityUtil.getRgb(color));
            }
            else {
                _label.setTextColor(_label.getContext().getResources().getColor(android.R.color.black));
            }
        }
        else {
            _label.setTextColor(_label.getContext().getResources().getColor(android.R.color.black));
        }

        String font = cfg_style.get("label.font");
        if (!font.isEmpty())
        {
            Typeface tf = FontUtil.getFont(_label.getContext(), font);
            if(tf != null) {
                _label.setTypeface(tf) ;
            }

        }

        // An image background takes precedence over a layer; with neither, the current background
        // is left unchanged.
        String background = cfg_style.get("label.background");
        if (!background.isEmpty()) {
            _label.setBackground(ImageLoader.getDrawable(_label.getContext(), background));
        }
        else if (cfg_style.has("label.layer")) {
            _label.setBackground(DensityUtil.getLayer(cfg_style.node("label.layer")));
        }

        // stylelink
        if(!_node.get("stylelink_color").isEmpty())
        {
            // stylelink_color names another node in the app configuration; its style.label.color,
            // when set, overrides the colour chosen above.
            TreeNode nodetmp = UtilsApp.gsAppCfg().node(_node.get("stylelink_color"));
            String css = nodetmp.get("style.label.color");
            if (!css.isEmpty()) {
                _label.setTextColor(DensityUtil.getRgb(css));
            }
        }
    }

    //////////////////////// Basic Functions
    @Override
    public String getLabel()
    {
        return null;
    }
    @Override
    public boolean setField(TreeNode node)
    {
        // Writes the stored raw value under the field name into the caller's record; returns true
        // even when the node has no field and nothing is written.
        if (_node.has("field") && _label != null)
        {
            node.set(_node.get("field"), _sval);
        }
        return true;
    }

    /////////////////////////////////////////////////
    @Override
    public boolean verify()
    {
        return false;
    }

    /////////////////////////////////////////////////
    @Override
    public boolean updateField(TreeNode node)
    {
        // update_roles maps a visibility-field value, or empty or default, to "1" or "true" for
        // shown; any other value hides the label.
        TreeNode update_roles = _node.node("visibile");
        String field_a = _node.get("field");

        // A null record changes nothing.
        if (node == null)
            return true;

        // When checkRole rejects the node, the else branch hides the label and nothing else is
        // updated.
        if(ViewHelper.checkRole(_node))
        {
            // visiable
            if(!_node.has("field"))
            {
                // Last to show
                if (_label.getVisibility() == View.GONE)
                    _label.setVisibility(View.VISIBLE);

                // A label without a field only needs to be made visible.
                return true;
            }

            if (!_hidden_field.isEmpty())
            {
                if (_hidden_field.equals("sysrun.lphone"))
                    _hidden_field = "sysrun.lphone";

                // An empty value maps to the empty rule when one exists, else to default, and an
                // unmatched value also falls back to default. With rules {on: 1, default: 0} and
                // value off, the result is 0, so the label hides and the method returns before
                // touching style or text.
                String field_value = node.get(_hidden_field);
                if (field_value.isEmpty())
                {
                    if (!update_roles.get("empty").isEmpty())
                        field_value = "empty";
                    else
                        field_value = "default";
                }

                String visiable = update_roles.get(field_value);
                if (visiable.isEmpty())
                    visiable = update_roles.get("default");

                if (!visiable.equals("1") && !visiable.equals("true"))
                {
                    // Hidden
                    if (_label.getVisibility() == View.VISIBLE)
                        _label.setVisibility(View.GONE);

                    return true;
                }
                else
                {
                    // View
                    if (_label.getVisibility() == View.GONE)
                        _label.setVisibility(View.VISIBLE);
                }
            }


            String stylekey, stylevalue;
            stylekey = _node.get("stylefield");
            stylevalue = node.get(stylekey);
            // Style rules run only when stylefield names a key and the record has a non-empty
            // value for it; FormatterHelper.getStyle picks the style suffix.
            if (!stylekey.isEmpty() && !stylevalue.isEmpty())
            {
                updateStyle(FormatterHelper.getStyle(_node, node));

                // Temperature bounds are strict: lloc.temp above temp.gt takes the gt colour,
                // below temp.lt the lt colour, and anything else, including a value equal to a
                // bound, the default; with gt 40, lt 0 and temp 40 the default applies. The
                // matching level is written into the caller's record under temp.field, so this
                // method changes its input.
                if (_node.get("temp.enable").equals("1"))
                {
                    int temp = node.getInt("lloc.temp");
                    if (temp > _node.getInt("temp.gt") )
                    {
                        stylevalue = _node.get("temp.gtclr");
                        if (!stylevalue.isEmpty())
                        {
                            _label.setTextColor(DensityUtil.getRgb(stylevalue));
                        }

                        stylekey = _node.get("temp.field");
                        if (!stylekey.isEmpty())
                        {
                            node.set(stylekey, _node.get("temp.gtlevel"));
                        }
                    }
                    else if (temp < _node.getInt("temp.lt"))
                    {
                        stylevalue = _node.get("temp.ltclr");
                        if (!stylevalue.isEmpty())
                        {
                            _label.setTextColor(DensityUtil.getRgb(stylevalue));
                        }

                        stylekey = _node.get("temp.field");
                        if (!stylekey.isEmpty())
                        {
                            node.set(stylekey, _node.get("temp.ltlevel"));
                        }
                    }
                    else
                    {
                        stylevalue = _node.get("temp.defclr");
                        if (!stylevalue.isEmpty())
                        {
                            _label.setTextColor(DensityUtil.getRgb(stylevalue));
                        }

                        stylekey = _node.get("temp.field");
                        if (!stylekey.isEmpty())
                        {
                            node.set(stylekey, _node.get("temp.deflevel"));
                        }
                    }
                }
                else if (_node.get("volt.enable").equals("1"))
                {
                    // Voltage has only an upper bound: above volt.gt takes the gt colour and
                    // level, otherwise the default ones.
                    int volt = node.getInt("lloc.volt");
                    if ( volt > _node.getInt("volt.gt") )
                    {
                        stylevalue = _node.get("volt.gtclr");
                        if (!stylevalue.isEmpty())
                        {
                            _label.setTextColor(DensityUtil.getRgb(stylevalue));
                        }

                        stylekey = _node.get("volt.field");
                        if (!stylekey.isEmpty())
                        {
                            node.set(stylekey, _node.get("volt.gtlevel"));
                        }
                    }
                    else
                    {
                        stylevalue = _node.get("volt.defclr");
                        if (!stylevalue.isEmpty())
                        {
                            _label.setTextColor(DensityUtil.getRgb(stylevalue));
                        }

                        stylekey = _node.get("volt.field");
                        if (!stylekey.isEmpty())
                        {
                            node.set(stylekey, _node.get("volt.deflevel"));
                        }
                    }
                }

            }
            //////////////////////

            if (field_a.isEmpty())
                return true;

            // update label value
            if(_label != null)
            {
                // version
                if(_node.get("version").equals("1"))
                {
                    return true;
                }

                // The bound value replaces whatever the record holds for the field before
                // formatting, so the bind wins over incoming data.
                if(ViewHelper.hasBind(_node))
                {
                    // Copy bind value to field
                    String bind_field = ViewHelper.getBind(_node);
                    node.set(_node.get("field"), bind_field);
                }

                // If neither the formatted value nor defval is available, the label keeps its
                // previous text and _sval keeps its previous value.
                String val = FormatterHelper.get(_node, node);
                if(val.isEmpty())
                    val = _node.get("defval");
                if(val.isEmpty())
                    return true;

                // _sval keeps the raw value for setField, separate from the display text held in
                // val.
                _sval = FormatterHelper.getval(_node, node);
                if(_node.get("html").isEmpty())
                {
                    String label = Lang.get(_node, "field_prefix");
                    label += Lang.get(_node, "quota");
                    label += val;
                    label += Lang.get(_node, "field_subfix");
                    _label.setText(label);

                    ////////////////////////////
                    if (_node.get("temp.enable").equals("1"))
                    {
                        // The temperature and voltage rules run again here after the text changes,
                        // so their colour overrides any colour set by updateStyle above; this
                        // happens only when no html template is configured.
                        int temp = node.getInt("lloc.temp");
                        if (temp > _node.getInt("temp.gt") )
                        {
                            val = _node.get("temp.gtclr");
                            if (!val.isEmpty())
                            {
                                _label.setTextColor(DensityUtil.getRgb(val));
                            }

                            val = _node.get("temp.field");
                            if (!val.isEmpty())
                            {
                                node.set(val, _node.get("temp.gtlevel"));
                            }
                        }
                        else if (temp < _node.getInt("temp.lt"))
                        {
                            val = _node.get("temp.ltclr");
                            if (!val.isEmpty())
                            {
                                _label.setTextColor(DensityUtil.getRgb(val));
                            }

                            val = _node.get("temp.field");
                            if (!val.isEmpty())
                            {
                                node.set(val, _node.get("temp.ltlevel"));
                            }
                        }
                        else
                        {
                            val = _node.get("temp.defclr");
                            if (!val.isEmpty())
                            {
                                _label.setTextColor(DensityUtil.getRgb(val));
                            }

                            val = _node.get("temp.field");
                            if (!val.isEmpty())
                            {
                                node.set(val, _node.get("temp.deflevel"));
                            }
                        }
                    }
                    else if (_node.get("volt.enable").equals("1"))
                    {
                        int volt = node.getInt("lloc.volt");
                        if ( volt > _node.getInt("volt.gt") )
                        {
                            val = _node.get("volt.gtclr");
                            if (!val.isEmpty())
                            {
                                _label.setTextColor(DensityUtil.getRgb(val));
                            }

                            val = _node.get("volt.field");
                            if (!val.isEmpty())
                            {
                                node.set(val, _node.get("volt.gtlevel"));
                            }
                        }
                        else
                        {
                            val = _node.get("volt.defclr");
                            if (!val.isEmpty())
                            {
                                _label.setTextColor(DensityUtil.getRgb(val));
                            }

                            val = _node.get("volt.field");
                            if (!val.isEmpty())
                            {
                                node.set(val, _node.get("volt.deflevel"));
                            }
                        }
                    }
                    ///////////////////
                }
                else
                {
                    String label = Lang.get(_node, "field_prefix");
                    label += Lang.get(_node, "quota");
                    label += val;
                    label += Lang.get(_node, "field_subfix");
                    _label.setText(label);

                    try{
                        // The html template is a format string that receives prefix, quota as
                        // stored (not localized), value and suffix as four positional arguments,
                        // so "<b>%3$s</b>" shows only the value in bold; if formatting throws, the
                        // plain text set just above stays.
                        String rt = String.format(_node.get("html"), Lang.get(_node, "field_prefix"), _node.get("quota"), val, Lang.get(_node, "field_subfix"));
                        _label.setText(Html.fromHtml(rt));
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

            return true;
        }
        else
        {
            if (_label.getVisibility() == View.VISIBLE)
                _label.setVisibility(View.GONE);

            return true;
        }
    }

}
