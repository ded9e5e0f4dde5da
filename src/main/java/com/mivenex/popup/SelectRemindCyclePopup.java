/*
 * Builds the whole pop-up in code as one vertical white column of 48 dp rows: the once and
 * every-day options, seven weekday check boxes and an OK row. Option taps and OK report straight
 * to the listener without closing the window, and the check boxes keep their state across
 * showPopup calls because the same views are reused.
 */
package com.mivenex.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;

/**
 * Pop-up at the bottom of the screen for choosing how a reminder repeats: once, every day, or
 * on chosen weekdays. The choice goes to the listener as (-2, "") for once, (-1, "") for every
 * day, and (0, mask) for weekdays, where mask is the decimal bit mask with the first weekday
 * (lang.device.schedule.w1) as bit 0 and the seventh (w7) as bit 6.
 * The pop-up stays open until the caller dismisses it.
 */
public class SelectRemindCyclePopup
{
    public interface SelectRemindCyclePopupOnClickListener
    {
        void obtainMessage(int type, String value);
    }

    private final Context _context;
    private final PopupWindow _popup;
    /**
     * Index i holds weekday i + 1 and supplies bit i of the mask.
     */
    private final CheckBox[] _days = new CheckBox[7];
    /**
     * Null until set; taps before then do nothing.
     */
    private SelectRemindCyclePopupOnClickListener _listener;

    public SelectRemindCyclePopup(Context context)
    {
        _context = context;
        // Row height and side padding are given in dp and converted to pixels for the current
        // screen density.
        int row = DensityUtil.dip2px(context, 48);
        int pad = DensityUtil.dip2px(context, 16);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        // -1 in the layout params is MATCH_PARENT, so each row spans the pop-up's width.
        root.addView(option(Lang.get("lang.device.schedule.one"), -2, pad), new LinearLayout.LayoutParams(-1, row));
        root.addView(option(Lang.get("lang.device.schedule.wall"), -1, pad), new LinearLayout.LayoutParams(-1, row));
        for (int i = 0; i < 7; i++)
        {
            CheckBox day = new CheckBox(context);
            day.setText(Lang.get("lang.device.schedule.w" + (i + 1)));
            day.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            day.setPadding(pad, 0, pad, 0);
            _days[i] = day;
            root.addView(day, new LinearLayout.LayoutParams(-1, row));
        }
        TextView ok = new TextView(context);
        ok.setText(Lang.get("lang.common.keys.ok"));
        ok.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        ok.setTextColor(Color.parseColor("#037BFF"));
        ok.setGravity(Gravity.CENTER);
        ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Rebuilt from the boxes on each tap: with w1 and w3 checked, mask = 1 | 4 = 5 and
                // the listener gets (0, "5"); with none checked it still gets (0, "0").
                int mask = 0;
                for (int i = 0; i < 7; i++)
                {
                    if (_days[i].isChecked())
                        mask |= 1 << i;
                }
                if (_listener != null)
                    _listener.obtainMessage(0, String.valueOf(mask));
            }
        });
        root.addView(ok, new LinearLayout.LayoutParams(-1, row));

        // The last argument makes the window focusable, so it takes key events such as back while
        // shown.
        _popup = new PopupWindow(root, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        _popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        _popup.setOutsideTouchable(true);
    }

    public void showPopup(RelativeLayout anchor)
    {
        // Gravity BOTTOM with zero offsets places it on the bottom edge of the anchor's window, at
        // full width.
        _popup.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    public void setOnSelectRemindCyclePopupListener(SelectRemindCyclePopupOnClickListener listener)
    {
        _listener = listener;
    }

    public void dismiss()
    {
        _popup.dismiss();
    }

    private TextView option(String text, final int type, int pad)
    {
        // type is captured by the click listener, so each option row reports its own fixed code
        // with an empty value.
        TextView tv = new TextView(_context);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setTextColor(Color.BLACK);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setPadding(pad, 0, pad, 0);
        tv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (_listener != null)
                    _listener.obtainMessage(type, "");
            }
        });
        return tv;
    }
}
