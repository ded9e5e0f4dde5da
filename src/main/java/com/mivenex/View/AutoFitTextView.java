package com.mivenex.View;

import android.content.Context;
import android.text.TextPaint;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView that, with setSizeToFit(true), shrinks its text until every line fits its width and
 * all lines fit its height. The text never grows above the size last set through setTextSize, or
 * above the maximum from setMaxTextSize when one is set.
 */
public class AutoFitTextView extends AppCompatTextView
{
    private static final float MIN_SIZE_PX = 4f;

    private boolean _sizeToFit = false;
    private float _baseSize;
    private float _maxSize = 0;
    private final TextPaint _measure = new TextPaint();

    public AutoFitTextView(Context context)
    {
        super(context);
        // The size the view starts with is the upper limit until setTextSize is called.
        _baseSize = getTextSize();
    }

    public void setSizeToFit(boolean fit)
    {
        _sizeToFit = fit;
        if (fit)
            refit();
        else
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, _baseSize);
    }

    public void setMaxTextSize(int unit, float size)
    {
        _maxSize = TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
        refit();
    }

    @Override
    public void setTextSize(int unit, float size)
    {
        super.setTextSize(unit, size);
        // Read back in px, whatever unit was given, because refit() works in px.
        _baseSize = getTextSize();
        refit();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
    {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // If this runs while the superclass is still being built, _sizeToFit is still false and
        // refit() returns before it uses _measure.
        refit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh)
            refit();
    }

    /**
     * Steps the size down by 1 px from the largest allowed size until the text fits. Nothing
     * happens before the view has a size.
     */
    private void refit()
    {
        if (!_sizeToFit)
            return;
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        if (width <= 0 || height <= 0)
            return;
        float size = _baseSize;
        // The maximum caps the base size, and replaces a base size that is not positive.
        if (_maxSize > 0 && (size > _maxSize || size <= 0))
            size = _maxSize;
        String[] lines = getText().toString().split("\n");
        _measure.set(getPaint());
        // Stops at 4 px even if the text still does not fit. For example, a 40 px base that first
        // fits at 31 px takes 10 measurements.
        while (size > MIN_SIZE_PX && !fits(lines, size, width, height))
            size -= 1;
        if (size != getTextSize())
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    private boolean fits(String[] lines, float size, int width, int height)
    {
        _measure.setTextSize(size);
        for (String line : lines)
        {
            if (_measure.measureText(line) > width)
                return false;
        }
        // Height check: 3 lines with a font spacing of 20 px need 60 px.
        return _measure.getFontSpacing() * lines.length <= height;
    }
}
