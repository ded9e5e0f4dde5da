package com.mivenex.Utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the typeface of a configured font name from the assets folder "fonts/" and keeps each
 * one loaded once.
 */
public class FontUtil
{
    private static final Map<String, Typeface> _fonts = new HashMap<>();

    /**
     * Returns null when the font file cannot be loaded; callers then keep the default typeface.
     */
    public static synchronized Typeface getFont(Context ctx, String fontName)
    {
        // containsKey also finds a cached null, so a font that failed to load is not tried again.
        // All access to the plain HashMap goes through this synchronized method.
        if (_fonts.containsKey(fontName))
            return _fonts.get(fontName);
        Typeface font = null;
        try
        {
            font = Typeface.createFromAsset(ctx.getAssets(), "fonts/" + fontName);
        } catch (RuntimeException e)
        {
            e.printStackTrace();
        }
        _fonts.put(fontName, font);
        return font;
    }
}
