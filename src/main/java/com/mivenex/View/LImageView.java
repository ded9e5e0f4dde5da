/*
 * Image view whose background is loaded through ImageLoader by name. It remembers the last name so
 * that setting the same one again skips the reload.
 */
package com.mivenex.View;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.mivenex.Utils.ImageLoader;

public class LImageView extends AppCompatImageView {
    protected String _simg = "";

    public LImageView(Context context) {
        super(context);
    }

    public LImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImage(String img) {
        // Repeated names return early; any other name is loaded and remembered.
        if (_simg != null && _simg.equals(img)) {
            return;
        }
        _simg = img;
        setBackground(ImageLoader.getDrawable(getContext(), _simg));
    }

    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
        // Clearing with resource 0 forgets the name, so the next setImage reloads even the same
        // name.
        if (resid == 0) {
            _simg = "";
        }
    }

}
