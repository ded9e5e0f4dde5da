/*
 * Keeps one pattern in two matching structures, the ordered list _pattern and the _used grid,
 * which clearPattern empties together and addCell fills together. A press clears and starts a
 * drawing, moves add the cells under the finger, a release reports the list, and a cancel discards
 * it. cellSize, centerX and centerY place a square grid in the middle of the padded area, and hit
 * testing uses the same geometry, so what is touched matches what is drawn.
 */
package com.mivenex.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Gesture unlock pad: a 3 × 3 grid of dots joined by dragging a finger across them. The drawn
 * cells are reported to the OnPatternListener as they are added and when the finger lifts.
 * DisplayMode.Wrong shows the last pattern in red until it is cleared.
 */
public class LockPatternView extends View
{
    /**
     * One dot of the grid, row and column 0..2.
     */
    public static class Cell
    {
        public final int row;
        public final int column;

        Cell(int row, int column)
        {
            this.row = row;
            this.column = column;
        }
    }

    public enum DisplayMode
    {
        Correct, Wrong
    }

    public interface OnPatternListener
    {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    /**
     * Opaque ARGB colours for the line and the used dots: blue in Correct mode, red in Wrong mode.
     */
    private static final int COLOR_NORMAL = 0xff3399ff;
    private static final int COLOR_WRONG = 0xffff3333;

    private final Cell[][] _cells = new Cell[3][3];
    /**
     * True for each cell already in _pattern, which stops a cell from being added twice.
     */
    private final boolean[][] _used = new boolean[3][3];
    private final List<Cell> _pattern = new ArrayList<>();
    private final Paint _dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path _path = new Path();
    private OnPatternListener _listener;
    private DisplayMode _mode = DisplayMode.Correct;
    /**
     * True between a press and its release; moves outside a drawing are ignored, and onDraw
     * extends the line to the finger only while this is set.
     */
    private boolean _drawing = false;
    private float _touchX;
    private float _touchY;

    public LockPatternView(Context context)
    {
        super(context);
        init();
    }

    public LockPatternView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++)
                _cells[r][c] = new Cell(r, c);
        _line.setStyle(Paint.Style.STROKE);
        _line.setStrokeCap(Paint.Cap.ROUND);
        _line.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener)
    {
        _listener = listener;
    }

    public void clearPattern()
    {
        _pattern.clear();
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++)
                _used[r][c] = false;
        _mode = DisplayMode.Correct;
        _drawing = false;
        invalidate();
    }

    public void setDisplayMode(DisplayMode mode)
    {
        _mode = mode;
        invalidate();
    }

    /**
     * Square: the width it is given, and as tall as wide unless the height is fixed or less is
     * free, so wrap_content leaves room for the views around it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Example: a width of 900 with a height of at most 600 gives a 900 × 600 view; with an
        // unspecified height the view is 900 × 900.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int side = width;
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
            side = Math.min(width, MeasureSpec.getSize(heightMeasureSpec));
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(side, heightMeasureSpec));
    }

    private float cellSize()
    {
        // Side of one cell is a third of the shorter padded side, so the grid stays square; it is
        // 0 or less before layout.
        return Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column)
    {
        float size = cellSize();
        // The grid is centred along the longer side: in a 900 × 600 view without padding the cell
        // is 200, left is (900 − 600) / 2 = 150, and column 1 is centred at 150 + 200 + 100 = 450.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size * 3) / 2;
        return left + size * column + size / 2;
    }

    private float centerY(int row)
    {
        float size = cellSize();
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size * 3) / 2;
        return top + size * row + size / 2;
    }

    /**
     * The cell whose dot area (a third of the cell size around its centre) holds the point.
     */
    private Cell hitCell(float x, float y)
    {
        // With 200 px cells the radius is about 66.7, the same as the ring drawn around a used
        // dot, so touches in the gaps between dots select nothing.
        float radius = cellSize() / 3;
        for (int r = 0; r < 3; r++)
        {
            for (int c = 0; c < 3; c++)
            {
                float dx = x - centerX(c);
                float dy = y - centerY(r);
                if (dx * dx + dy * dy <= radius * radius)
                    return _cells[r][c];
            }
        }
        return null;
    }

    private void addCell(Cell cell)
    {
        if (_used[cell.row][cell.column])
            return;
        // A dot passed over between two added dots in a straight line is added first.
        if (!_pattern.isEmpty())
        {
            Cell last = _pattern.get(_pattern.size() - 1);
            int dr = cell.row - last.row;
            int dc = cell.column - last.column;
            // When both differences are even (0 or ±2), a cell lies exactly between the two: from
            // (0,0) to (0,2) it is (0,1), and to (2,2) it is (1,1). Java's -2 % 2 is 0, so moves
            // up or left work the same way.
            if (dr % 2 == 0 && dc % 2 == 0)
            {
                Cell middle = _cells[last.row + dr / 2][last.column + dc / 2];
                if (!_used[middle.row][middle.column])
                {
                    _used[middle.row][middle.column] = true;
                    // The passed-over cell is added without a callback of its own; the single call
                    // below reports both cells.
                    _pattern.add(middle);
                }
            }
        }
        _used[cell.row][cell.column] = true;
        _pattern.add(cell);
        // Listeners get a copy, so later additions or a clear do not change a list they keep.
        if (_listener != null)
            _listener.onPatternCellAdded(new ArrayList<>(_pattern));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!isEnabled())
            return false;
        // Stored before the switch so that onDraw can draw the loose end of the line to the latest
        // finger position.
        _touchX = event.getX();
        _touchY = event.getY();
        Cell hit;
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // A press always starts from an empty pattern; the listener hears onPatternCleared
                // and then onPatternStart.
                clearPattern();
                if (_listener != null)
                    _listener.onPatternCleared();
                hit = hitCell(_touchX, _touchY);
                // Drawing starts even when the press misses every dot, so a later move can begin
                // the pattern.
                _drawing = true;
                if (_listener != null)
                    _listener.onPatternStart();
                if (hit != null)
                    addCell(hit);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!_drawing)
                    return true;
                hit = hitCell(_touchX, _touchY);
                if (hit != null)
                    addCell(hit);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                if (!_drawing)
                    return true;
                _drawing = false;
                // A drawing that touched no dot reports nothing.
                if (!_pattern.isEmpty() && _listener != null)
                    _listener.onPatternDetected(new ArrayList<>(_pattern));
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                clearPattern();
                if (_listener != null)
                    _listener.onPatternCleared();
                return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float size = cellSize();
        if (size <= 0)
            return;
        int color = _mode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_NORMAL;

        _line.setColor(color);
        // The line is a twelfth of a cell wide, about 16.7 px for 200 px cells.
        _line.setStrokeWidth(size / 12);
        if (!_pattern.isEmpty())
        {
            // The path is drawn before the dots, so the dots sit on top of it.
            _path.reset();
            Cell first = _pattern.get(0);
            _path.moveTo(centerX(first.column), centerY(first.row));
            for (int i = 1; i < _pattern.size(); i++)
            {
                Cell cell = _pattern.get(i);
                _path.lineTo(centerX(cell.column), centerY(cell.row));
            }
            if (_drawing)
                _path.lineTo(_touchX, _touchY);
            canvas.drawPath(_path, _line);
        }

        // Used dots get a filled centre of radius size/8 and a ring of radius size/3 in the mode
        // colour; unused dots get a grey centre only.
        for (int r = 0; r < 3; r++)
        {
            for (int c = 0; c < 3; c++)
            {
                float x = centerX(c);
                float y = centerY(r);
                if (_used[r][c])
                {
                    _dot.setStyle(Paint.Style.FILL);
                    _dot.setColor(color);
                    canvas.drawCircle(x, y, size / 8, _dot);
                    _dot.setStyle(Paint.Style.STROKE);
                    _dot.setStrokeWidth(size / 30);
                    canvas.drawCircle(x, y, size / 3, _dot);
                }
                else
                {
                    _dot.setStyle(Paint.Style.FILL);
                    _dot.setColor(Color.LTGRAY);
                    canvas.drawCircle(x, y, size / 8, _dot);
                }
            }
        }
    }
}
