package com.mivenex.View;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The unlock pattern: a drawing on the 3 x 3 grid becomes text, and is checked against the
 * stored one.
 */
@RunWith(RobolectricTestRunner.class)
public class LockPatternTest
{
    /**
     * Each finished drawing is appended here, so indices follow the order of draw calls within one
     * test.
     */
    final List<List<LockPatternView.Cell>> drawn = new ArrayList<>();

    LockPatternView grid()
    {
        LockPatternView v = new LockPatternView(RuntimeEnvironment.getApplication());
        // A 300 x 300 view makes each of the 3 x 3 cells 100 px square, with centres at 50, 150
        // and 250.
        v.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 300, 300);
        v.setOnPatternListener(new LockPatternView.OnPatternListener()
        {
            public void onPatternStart()
            {
            }

            public void onPatternCleared()
            {
            }

            public void onPatternCellAdded(List<LockPatternView.Cell> pattern)
            {
            }

            public void onPatternDetected(List<LockPatternView.Cell> pattern)
            {
                drawn.add(pattern);
            }
        });
        return v;
    }

    /** Drags a finger through the centres of the given cells (row, column pairs). */
    String draw(LockPatternView v, int... cells)
    {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i += 2)
        {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            // x comes from the column and y from the row. Cell (2, 1) is touched at x = 150, y =
            // 250.
            v.onTouchEvent(MotionEvent.obtain(t, t + i, action, 50 + cells[i + 1] * 100, 50 + cells[i] * 100, 0));
        }
        // Lifting the finger ends the drawing, and the listener then records it.
        v.onTouchEvent(MotionEvent.obtain(t, t + 99, MotionEvent.ACTION_UP, 0, 0, 0));
        // The text has one digit per cell, row * 3 + column. Cell (2, 2) gives 8. This throws if
        // no drawing has been recorded yet.
        return LockPatternUtils.patternToString(drawn.get(drawn.size() - 1));
    }

    @Test
    public void aDrawingBecomesTextWithTheDotsPassedOver()
    {
        LockPatternView v = grid();
        // an L down the left column and along the bottom: the skipped middles are taken in
        assertEquals("03678", draw(v, 0, 0, 2, 0, 2, 2));
        // the diagonal passes the centre; a knight's move passes no dot
        assertEquals("048", draw(v, 0, 0, 2, 2));
        // (0,0) to (1,2) lies between dots, so only 0 and 5 are taken.
        assertEquals("05", draw(v, 0, 0, 1, 2));
        // a dot is taken once, and a passed-over dot already taken is not taken again
        assertEquals("0125", draw(v, 0, 0, 0, 1, 0, 2, 0, 0, 1, 2));
        // 1, then 7 passing over 4, then back to 1, which is already taken, then 2.
        assertEquals("1472", draw(v, 0, 1, 2, 1, 0, 1, 0, 2));
        // a touch between dots takes none
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        v.onTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_UP, 100, 100, 0));
        // Five drawings above, and the stray touch added none.
        assertEquals(5, drawn.size());
    }

    @Test
    public void aDrawingIsCheckedAgainstTheStoredPattern()
    {
        LockPatternView v = grid();
        LockPatternUtils utils = new LockPatternUtils();
        utils.saveLockPattern("");
        draw(v, 0, 0, 2, 0, 2, 2);
        List<LockPatternView.Cell> ell = drawn.get(0);
        // nothing stored yet
        assertEquals(-1, utils.checkPattern(ell));
        utils.saveLockPattern(LockPatternUtils.patternToString(ell));
        // 0 means a match, 1 a mismatch and -1 that nothing is stored.
        assertEquals(0, utils.checkPattern(ell));
        draw(v, 0, 0, 2, 2);
        assertEquals(1, utils.checkPattern(drawn.get(1)));
        // the same dots in another order are another pattern
        draw(v, 2, 2, 2, 0, 0, 0);
        // These are the same five cells as "03678", in reverse order.
        assertEquals("87630", LockPatternUtils.patternToString(drawn.get(2)));
        assertEquals(1, utils.checkPattern(drawn.get(2)));
    }
}
