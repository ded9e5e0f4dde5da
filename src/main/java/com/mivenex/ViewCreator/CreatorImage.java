/*
 * Places a bitmap loaded from the widget's "path", centered horizontally in the given area at its
 * top edge. Its size comes from scale factors, and its height is returned as the space it uses.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

public class CreatorImage extends IViewCreator {
	ImageView _image;
	int _input;
	TreeNode _node;

	@Override
	public int create(int col, MyRelativeLayout layout, TreeNode widget,
			Rect area, float trans) {

		float scale = widget.getFloat("scale");
		_node = widget;
		_image = new ImageView(layout.getContext());
		if (_image == null)
			return -1;

		float w, h;
		// A "scale" above 0.01 gives a square of scale × area width, e.g. 1000 × 0.3 gives 300 ×
		// 300. Otherwise scalex sets the width fraction and scaley the height-to-width ratio, e.g.
		// 0.5 and 0.6 give 500 × 300.
		if (scale > 0.01) {
			w = area.width() * scale;
			h = area.width() * scale;
		}
		else {
			float sw = widget.getFloat("scalex");
			float sh = widget.getFloat("scaley");
			w = sw * area.width();
			h = w * sh;
		}

		String p = widget.get("path");

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Centers horizontally, e.g. left 0, area width 1000 and w 300 give a left margin of 350.
		params.leftMargin = (int) (area.left + area.width() / 2 - w / 2.0f);
		params.topMargin = area.top;
		params.width = (int) w;
		params.height = (int) h;

		_image.setImageBitmap(ImageLoader.getBitmap(layout.getContext(), p));
		layout.addView(_image, params);

		return params.height;
	}

	@Override
	public boolean setField(TreeNode root) {
		return true;
	}

	@Override
	public boolean updateField(TreeNode root) {
		return true;
	}

	@Override
	public boolean verify() {
		return false;
	}

	@Override
	public String getLabel() {
		return null;
	}
}
