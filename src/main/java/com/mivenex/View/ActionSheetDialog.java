/*
 * Builds the sheet's views in code: builder() makes the dialog, the scrolling item panel and the
 * cancel button once, addSheetItem only records items, and show() turns the recorded items into
 * rows each time it runs. builder() has to run before setCancelable, setCanceledOnTouchOutside or
 * show, because all three use the dialog and panel it creates. Each row and the cancel button
 * close the dialog before calling their listener.
 */
package com.mivenex.View;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom action sheet: a list of text items, each with its own click callback, above a cancel
 * button. Made with new ActionSheetDialog(ctx).builder(), filled with addSheetItem and shown with
 * show(); a click on an item or on cancel closes it.
 */
public class ActionSheetDialog
{
    /**
     * Colour of an item's text; an item added with a null colour is drawn in Blue.
     */
    public enum SheetItemColor
    {
        Blue("#037BFF");

        private final String _color;

        SheetItemColor(String color)
        {
            _color = color;
        }

        int color()
        {
            return Color.parseColor(_color);
        }
    }

    public interface OnSheetItemClickListener
    {
        void onClick(int which);
    }

    /**
     * Record of one addSheetItem call; its views are made only in show().
     */
    private static class SheetItem
    {
        String text;
        SheetItemColor color;
        OnSheetItemClickListener listener;
    }

    private final Context _context;
    private Dialog _dialog;
    private LinearLayout _items;
    private TextView _cancel;
    private View.OnClickListener _cancelClick;
    /**
     * Kept in add order, which sets the number each listener receives.
     */
    private final List<SheetItem> _sheetItems = new ArrayList<>();

    public ActionSheetDialog(Context context)
    {
        _context = context;
    }

    /**
     * Builds the dialog: the item list (scrolling when long) and the cancel button, at the bottom
     * of the screen and as wide as it.
     */
    public ActionSheetDialog builder()
    {
        // 8 dp of padding around the sheet, reused as the gap above the cancel button.
        int pad = DensityUtil.dip2px(_context, 8);
        LinearLayout root = new LinearLayout(_context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        ScrollView scroll = new ScrollView(_context);
        _items = new LinearLayout(_context);
        _items.setOrientation(LinearLayout.VERTICAL);
        _items.setBackground(panel());
        scroll.addView(_items);
        // The item panel sits inside a scroll view, so a list taller than the space it gets
        // scrolls; weight 1 gives it the height that the fixed-height cancel button leaves.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        _cancel = itemView(Lang.get("lang.common.keys.cancel"), Color.BLACK);
        _cancel.setBackground(panel());
        _cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Closes first, so the optional listener runs with the sheet already gone; with no
                // listener, cancel only closes the sheet.
                _dialog.dismiss();
                if (_cancelClick != null)
                    _cancelClick.onClick(v);
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                DensityUtil.dip2px(_context, 48));
        lp.topMargin = pad;
        root.addView(_cancel, lp);

        // The style comes from the app resources; gravity and full-width layout are then set on
        // the window, and are skipped when the dialog has no window.
        _dialog = new Dialog(_context, R.style.ActionSheetDialogStyle);
        _dialog.setContentView(root);
        Window window = _dialog.getWindow();
        if (window != null)
        {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        return this;
    }

    public ActionSheetDialog setCancelable(boolean cancel)
    {
        _dialog.setCancelable(cancel);
        return this;
    }

    public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel)
    {
        _dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    /**
     * The listener gets the item's position, counted from 1 in the order the items were added.
     */
    public void addSheetItem(String text, SheetItemColor color, OnSheetItemClickListener listener)
    {
        SheetItem item = new SheetItem();
        item.text = text;
        item.color = color;
        item.listener = listener;
        _sheetItems.add(item);
    }

    /**
     * Called after the sheet closes through its cancel button.
     */
    public void setCancelClick(View.OnClickListener listener)
    {
        _cancelClick = listener;
    }

    public void show()
    {
        // Rows are rebuilt from _sheetItems on every call, so showing twice does not duplicate
        // them, and items added after a show appear on the next one.
        _items.removeAllViews();
        int height = DensityUtil.dip2px(_context, 48);
        for (int i = 0; i < _sheetItems.size(); i++)
        {
            // Final copy for the click handler: the first item reports 1 and the third reports 3.
            final int which = i + 1;
            final SheetItem item = _sheetItems.get(i);
            // A 1 px grey divider goes between rows and never above the first one.
            if (i > 0)
            {
                View line = new View(_context);
                line.setBackgroundColor(Color.LTGRAY);
                _items.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
            }
            TextView tv = itemView(item.text, (item.color == null ? SheetItemColor.Blue : item.color).color());
            tv.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Same order as cancel: dismiss, then call the item's listener if it has one.
                    _dialog.dismiss();
                    if (item.listener != null)
                        item.listener.onClick(which);
                }
            });
            _items.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        }
        _dialog.show();
    }

    private TextView itemView(String text, int color)
    {
        TextView tv = new TextView(_context);
        tv.setText(text);
        tv.setTextColor(color);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tv.setGravity(Gravity.CENTER);
        return tv;
    }

    /**
     * A new drawable per call, so the item panel and the cancel button each get their own white
     * background with 10 dp rounded corners.
     */
    private GradientDrawable panel()
    {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(DensityUtil.dip2px(_context, 10));
        return bg;
    }
}
