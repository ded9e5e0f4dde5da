package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.text.InputType;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

/**
 * Text input row without a label, showing only its hint. Type "texthintpwd" makes it a password
 * input with an eye button at the right end that shows or hides the typed text.
 */
public class CreatorTextHint extends CreatorTextField
{
    ImageView _eye;
    boolean _shown = false;

    /**
     * The caller's rx is ignored: the base row is always built with ratio 0, and the base result
     * is returned unchanged.
     */
    @Override
    public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float rx)
    {
        // A label ratio of 0 hides the label, so the input starts near the left edge.
        int n = super.create(vidx, parent, node, rect, 0);
        if (node.get("type").equals("texthintpwd"))
        {
            _input = InputType.TYPE_TEXT_VARIATION_PASSWORD;
            // The variation flag only takes effect combined with TYPE_CLASS_TEXT, so both bits are
            // set here and in the eye toggle.
            _text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            _eye = new ImageView(parent.getContext());
            _eye.setImageResource(android.R.drawable.ic_menu_view);
            _eye.setAlpha(0.4f);
            _eye.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    _shown = !_shown;
                    if (_shown)
                        _text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    else
                        _text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    _eye.setAlpha(_shown ? 1.0f : 0.4f);
                    // Changing the input type can move the caret, so it is put back after the last
                    // typed character.
                    _text.setSelection(_text.getText().length());
                }
            });
            // The eye sits in the 0.8 x height space the text leaves free at the right end.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // With a 600 x 100 row, the eye is 60 x 60 at x 525..585 and y 20..80, leaving 15 px
            // at the right edge.
            params.leftMargin = (int) (rect.width() - rect.height() * 0.75);
            params.topMargin = (int) (rect.height() * 0.2);
            params.width = (int) (rect.height() * 0.6);
            params.height = (int) (rect.height() * 0.6);
            _layout.addView(_eye, params);
        }
        return n;
    }
}
