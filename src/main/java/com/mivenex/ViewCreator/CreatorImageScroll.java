/*
 * Shows a swipeable ViewPager whose "count" pages are built up front as ImageViews. Each page uses
 * the background from image1, image2…. The adapter only adds and removes these prebuilt views, and
 * create returns the pager height as used space.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

import java.util.ArrayList;

public class CreatorImageScroll extends IViewCreator {
	ArrayList<View> pageview;

	ViewPager _pager;

	@Override
	public int create(int col, MyRelativeLayout layout, TreeNode widget,
			Rect area, float trans) {

		_pager = new ViewPager(layout.getContext());

		_vidx = col;
		_vidx = col;
		_trans = layout.trans();
		this._prect = new Rect(area);
		this._node = widget;
		this._parent = layout;

		initSize();

		// A missing or zero count gives no pages.
		float pages = _node.getInt("count");

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.leftMargin = (int) il;
		params.topMargin = (int) it;
		params.width = (int) iw;
		params.height = (int) ih;

		pageview = new ArrayList<View>();
		for (int j = 0; j < pages; j++) {
			ImageView view = new ImageView(layout.getContext());
			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			params1.leftMargin = (int) il;
			params1.topMargin = (int) it;
			params1.width = (int) iw;
			params1.height = (int) ih;
			view.setLayoutParams(params1);

			// Image keys are 1-based, so page 0 reads "image1".
			int idx = j + 1;
			String image = "image" + idx;
			Drawable draw = ImageLoader.getDrawable(layout.getContext(), _node.get(image));
			view.setBackground(draw);
			pageview.add(view);
		}
		// Each page view is its own adapter key: instantiateItem adds and returns it, and
		// isViewFromObject compares by identity.
		PagerAdapter adapter = new PagerAdapter() {
			@Override
			public int getCount() {
				return pageview.size();
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(pageview.get(position));
			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(pageview.get(position));
				return pageview.get(position);
			}

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}
		};
		_pager.setAdapter(adapter);
		layout.addView(_pager, params);
		// The widget height is always reported as used space, with no "hasspace" check.
		return (int) ih;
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
