package com.mivenex.ViewCreator;

import android.text.format.DateFormat;
import android.view.View;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Label placed by design coordinates that shows a date ("absdate") in the phone's own date format,
 * or date and time in the phone's formats when "mode" is "datetime". The "field" value is a time
 * in seconds or milliseconds, or text "yyyy-MM-dd HH:mm:ss" / "yyyy-MM-dd"; any other value is
 * shown as CreatorAbsLabel shows it. Layout, style, visibility and setField are CreatorAbsLabel's.
 */
public class CreatorAbsDate extends CreatorAbsLabel {

    public CreatorAbsDate()
    {
    }

    @Override
    public boolean updateField(TreeNode node)
    {
        super.updateField(node);
        // Runs after CreatorAbsLabel has set the text and visibility; a hidden label, or a value
        // that is not a date, keeps the label's text.
        if (node == null || _label.getVisibility() != View.VISIBLE)
            return true;
        String field = _node.get("field");
        if (field.isEmpty())
            return true;
        String val = ViewHelper.hasBind(_node) ? ViewHelper.getBind(_node) : node.get(field);
        Date date = toDate(val);
        if (date == null)
            return true;
        String text = DateFormat.getDateFormat(_label.getContext()).format(date);
        if (_node.get("mode").equals("datetime"))
            text += " " + DateFormat.getTimeFormat(_label.getContext()).format(date);
        _label.setText(Lang.get(_node, "field_prefix") + text + Lang.get(_node, "field_subfix"));
        return true;
    }

    /**
     * Numbers below 10^11 are taken as seconds, larger ones as milliseconds.
     */
    static Date toDate(String val)
    {
        if (val.isEmpty())
            return null;
        try
        {
            long t = Long.parseLong(val);
            // Zero and negative numbers are not taken as dates.
            if (t <= 0)
                return null;
            // "1700000000" is seconds and becomes 1700000000000 ms; "1700000000000" is already ms
            // and is kept.
            return new Date(t < 100000000000L ? t * 1000 : t);
        }
        catch (NumberFormatException e)
        {
        }
        // The full pattern is tried first: parse ignores trailing text, so "yyyy-MM-dd" alone
        // would accept a date-time and drop its time.
        String[] fmts = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        for (String fmt : fmts)
        {
            try
            {
                return new SimpleDateFormat(fmt, Locale.US).parse(val);
            }
            catch (ParseException e)
            {
            }
        }
        return null;
    }
}
