package com.mivenex.Utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Converts between dp and px, parses configured colours and builds background drawables
 * ("layers") from a style node.
 * <p>
 * Colours are hex text without prefix ("ffa500"); a leading '#' or "0x" is skipped. A layer node
 * holds {@code color} (fill, RRGGBB or AARRGGBB), {@code color_press} (fill while pressed, falls
 * back to {@code color}), {@code radius} (corner radius in dp), {@code stroke} (border width in dp)
 * and {@code stroke_color}.
 */
public class DensityUtil
{
    public static int dip2px(Context ctx, float dp)
    {
        float density = ctx.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds positive results to the nearest pixel. 10 dp at density 2.75 is 27.5,
        // so it gives 28.
        return (int) (dp * density + 0.5f);
    }

    public static float px2dip(Context ctx, float px)
    {
        float density = ctx.getResources().getDisplayMetrics().density;
        // This is not rounded, so the result can have a fraction.
        return px / density;
    }

    /**
     * Always opaque: only the low 24 bits are used. Text that does not parse gives black, as
     * TreeNode.getRgb does.
     */
    public static int getRgb(String color)
    {
        long value = parseHex(color);
        // A successful parse is never negative, since eight hex digits fit in a long. So -1 can
        // only mean failure.
        if (value < 0)
            return Color.BLACK;
        // Any alpha is dropped, so "80ff0000" gives opaque red.
        return 0xff000000 | (int) (value & 0xffffff);
    }

    /**
     * Eight digits are AARRGGBB; six or fewer are RRGGBB and opaque. Text that does not parse
     * gives black.
     */
    public static int getArgb(String color)
    {
        long value = parseHex(color);
        if (value < 0)
            return Color.BLACK;
        // The digit count without the prefix decides. Seven digits count as AARRGGBB with a
        // leading zero in alpha.
        if (strip(color).length() <= 6)
            return 0xff000000 | (int) (value & 0xffffff);
        // The cast keeps the low 32 bits, so "80ff0000" becomes the negative int Android uses for
        // that colour.
        return (int) value;
    }

    public static Drawable getLayer(TreeNode style)
    {
        return makeLayer(style, style.get("color"));
    }

    /**
     * The pressed look of a layer: its color_press fill, or its normal fill when none is set.
     */
    public static Drawable getLayerPress(TreeNode style)
    {
        String press = style.get("color_press");
        return makeLayer(style, press.isEmpty() ? style.get("color") : press);
    }

    /**
     * The normal layer that switches to the pressed look while the view is pressed.
     */
    public static Drawable getLayerStatus(TreeNode style)
    {
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable takes the first state that matches. The empty state matches
        // everything, so pressed must be added first.
        states.addState(new int[]{android.R.attr.state_pressed}, getLayerPress(style));
        states.addState(new int[]{}, getLayer(style));
        return states;
    }

    private static Drawable makeLayer(TreeNode style, String fill)
    {
        Context ctx = MyApplication.getInstance();
        GradientDrawable layer = new GradientDrawable();
        layer.setShape(GradientDrawable.RECTANGLE);
        // An empty fill gives transparent, not the black getArgb would give.
        if (fill.isEmpty())
            layer.setColor(Color.TRANSPARENT);
        else
            layer.setColor(getArgb(fill));
        if (!style.get("radius").isEmpty())
            layer.setCornerRadius(dip2px(ctx, style.getFloat("radius")));
        // A stroke is drawn only when its width is set. An empty stroke_color then gives black.
        if (!style.get("stroke").isEmpty())
            layer.setStroke(dip2px(ctx, style.getFloat("stroke")), getArgb(style.get("stroke_color")));
        return layer;
    }

    private static String strip(String color)
    {
        String hex = color.trim();
        // Only one prefix is removed, and it does not count toward the six or eight digits.
        if (hex.startsWith("#"))
            hex = hex.substring(1);
        else if (hex.startsWith("0x") || hex.startsWith("0X"))
            hex = hex.substring(2);
        return hex;
    }

    /**
     * Returns -1 when the text is empty, longer than 8 digits or not hex.
     */
    private static long parseHex(String color)
    {
        String hex = strip(color);
        // Long.parseLong also takes a sign. A minus sign gives a negative result, which callers
        // treat as failure.
        if (hex.isEmpty() || hex.length() > 8)
            return -1;
        try
        {
            return Long.parseLong(hex, 16);
        } catch (NumberFormatException e)
        {
            return -1;
        }
    }
}
