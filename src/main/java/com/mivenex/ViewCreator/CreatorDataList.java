/*
 * Shows the entries of a "rows" subtree as a read-only ListView. Each row is rendered from a cell
 * template named by "tbcell" through ViewHelper. updateField hands the subtree to setData, which
 * copies it and collects the row keys. It then swaps both into _rows and _list on the UI thread
 * and refreshes the adapter. getView builds a row layout once per recycled view and refills it
 * from the row's node each time it is shown.
 */
package com.mivenex.ViewCreator;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.List;

/////////////////////////////////////////////////////////
////////////////////////////////////////
// 表格显示数据，不带编辑功能
///////////////////////////////////////////////////
public class CreatorDataList extends IViewCreator {

	// Controller
	private MyListAdapter _adapter;
	private ListView _layout;

	// data
	protected TreeNode _rows = new TreeNode();
	/**
	 * Row keys in enumeration order; position N in the list shows _rows.node(_list.get(N)).
	 */
	private List<String> _list = new ArrayList<String>();

	//////////////////////////////////////////////////////////////
	@Override
	public void viewDidAppear() {
	}

	@Override
	public int create(int col, MyRelativeLayout layout, TreeNode widget,
			Rect area, float trans) {

		_layout = new ListView(layout.getContext());
		// Turning off clipping lets row content draw outside the list padding and row bounds.
		_layout.setClipToPadding(false);
		_layout.setClipChildren(false);

		_vidx = col;
		_trans = layout.trans();
		this._prect = new Rect(area);
		this._node = widget;
		this._parent = layout;

		initSize();

		_adapter = new MyListAdapter(layout.getContext());
		_layout.setAdapter(_adapter);

		// 透明分隔线
		_layout.setDivider(new ColorDrawable(0x00000000)); 

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int) il;
		params.topMargin = (int) it;
		params.width = (int) iw;
		params.height = (int) ih;

		// style
		styleLayout(_layout);
		layout.addView(_layout, params);
		// Returns 0, so the list reports no consumed height to the caller.
		return 0;
	}

	///////////////////////////////////////////////////////////////////////
	// 更新
	///////////////////////////////////////////////////////////////////////
	@Override
	public boolean setField(TreeNode root) {
		return true;
	}

	//////////////////////////////////////////////////////
	@Override
	public boolean updateField(TreeNode root) {
		// Without "rows" the current contents are kept rather than cleared.
		if (root.has("rows")) {
			TreeNode rows = root.node("rows");
			setData(rows);
		}
		return true;
	}

	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyListAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			if (_list == null)
				return 0;
			return _list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		///////////////////////////////////////////////////////////////
		// 创建单元
		///////////////////////////////////////////////////////////////
		@Override
		public View getView(int row, View convertView, ViewGroup parent) {

			Rect area = new Rect();
			ViewHolder holder = null;

			// 设置控件集合
			if (convertView == null) {
				// With no tbcell template name, no row view is built and null is returned.
				String tbcell = _node.get("tbcell");
				if (tbcell.isEmpty())
					return null;
				TreeNode elements = _widget.node(tbcell);

				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.fragment_table_panel,
						null);
				holder.layout = (MyRelativeLayout) convertView.findViewById(R.id.layout);
				// Row height keeps the cell's designed aspect ratio at full screen width (see
				// below); _vw and _vh keep the design size.
				holder.layout._iw = ConfigActivity._width;
				// The row height keeps the cell's designed aspect ratio at full screen width, e.g.
				// a 100x50 cell on a 1080 px screen gives 540 px; a zero "width" keeps the cell's
				// height.
				holder.layout._ih = elements.getInt("width") > 0 ? elements.getInt("height")
						* ConfigActivity._width / elements.getInt("width") : elements.getInt("height");
				holder.layout._vw = elements.getInt("width");
				holder.layout._vh = elements.getInt("height");
				// The id returned by ViewHelper.create is kept in the holder, which rides on the
				// view's tag so recycled rows reuse their widgets.
				holder.vid = ViewHelper.create(_widget, elements,
						holder.layout, area);
				convertView.setTag(holder);

				// "transparent" uses a transparent drawable. Names starting with '@' are resolved
				// as resources, and a non-positive id leaves no background. Any other name is
				// loaded through ImageLoader.
				String simg = _node.get("background.image");
				if (simg.equalsIgnoreCase("transparent")) {
					holder.layout.setBackgroundResource(R.drawable.transparent);
				} else if (!simg.isEmpty()) {
					holder.layout.setBackgroundResource(0);
					if (simg.charAt(0) == '@') {
						int bgid = ResUtil.getDraw(simg);
						if (bgid > 0) {
							holder.layout.setBackgroundResource(bgid);
						}
					} else {
						Drawable draw = ImageLoader.getDrawable(ConfigActivity.topActivity(), simg);
						holder.layout.setBackground(draw);
					}
				}
			} else {
				holder = (ViewHolder) convertView.getTag();
				if (holder.vid == -1) {
					ViewHelper.release(holder.vid);
				}
			}

			TreeNode node = _rows.node(_list.get(row));
			// Each row's trans path is the list's path plus the row key, e.g. "list" and "r3" give
			// "list.r3". The widgets are then refreshed from that row's node.
			ViewHelper.setTrans(holder.vid,(_trans + "." + _list.get(row)));
			ViewHelper.updateField(holder.vid, node);	
			return convertView;
		}
	}

	public final class ViewHolder {
		public MyRelativeLayout layout;
		public int vid = -1;
	}

	public void setData(TreeNode data) {
		// The copy and key list are built on the calling thread and swapped in together on the UI
		// thread, so the adapter only sees complete data; notifyDataSetChanged follows the swap.
		final List<String> list = new ArrayList<String>();
		final TreeNode rows = new TreeNode();
		rows.copy(data);
		for (String row : rows.enumerator(-1)) {
			list.add(row);
		}
		MainActivity.topActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_rows = rows;
				_list = list;
				_adapter.notifyDataSetChanged();
			}
		});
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
