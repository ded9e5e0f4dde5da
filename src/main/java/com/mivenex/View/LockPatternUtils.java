package com.mivenex.View;

import com.mivenex.Utils.UtilsField;

import java.util.List;

/**
 * Turns a drawn unlock pattern into text, stores it and checks a drawing against the stored
 * one. The pattern is kept with the app data under "sys.app.pattern" (UtilsField.pattern()).
 */
public class LockPatternUtils
{
    /**
     * One digit per cell, row × 3 + column: an L drawn down the left column and along the bottom
     * row gives "03678".
     */
    public static String patternToString(List<LockPatternView.Cell> pattern)
    {
        StringBuilder sb = new StringBuilder();
        for (LockPatternView.Cell cell : pattern)
            sb.append(cell.row * 3 + cell.column);
        return sb.toString();
    }

    /**
     * Returns 0 when the drawing matches the stored pattern, 1 when it does not, and -1 when no
     * pattern is stored.
     */
    public int checkPattern(List<LockPatternView.Cell> pattern)
    {
        String saved = UtilsField.pattern();
        // An empty string means no pattern is stored.
        if (saved.isEmpty())
            return -1;
        // Exact text comparison, so the same cells in a different order do not match.
        return saved.equals(patternToString(pattern)) ? 0 : 1;
    }

    public void saveLockPattern(String pattern)
    {
        // Stored as given: only patternToString output can later match in checkPattern.
        UtilsField.setPattern(pattern);
    }
}
