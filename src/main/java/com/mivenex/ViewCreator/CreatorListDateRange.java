/*
 * Builds a grid of tappable text cells, one per child of the "rows" node, laid out "cell" columns
 * wide with one row height per line of cells. Tapping a cell runs that row's view action and
 * repaints every cell's background, using the selected layer for the tapped one. Styles come from
 * ptree, which is either this node or an app-config node named by "stylelink". setField and
 * updateField read and write _text, which after create refers to the last cell built.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import androidx.collection.ArrayMap;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.AutoFitTextView;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

import java.util.Map;

public class CreatorListDateRange extends IViewCreator {
	RelativeLayout _layout;
	public ImageView _arrow;
	AutoFitTextView _text;
	TreeNode _rows;
	/**
	 * Maps each row key to its cell; click handling walks this map to reset the highlight.
	 */
	Map<String, AutoFitTextView> _list = new ArrayMap<>();
	
	@Override
	public int create(int vidx, final MyRelativeLayout layout, final TreeNode node, Rect rect, float min_height) {
		_vidx 					= vidx;
		_trans					= layout.trans();
		_node 					= node;
		_parent					= layout;
		_prect 					= new Rect(rect);
		_layout 				= new RelativeLayout(layout.getContext());

		initSizeFlat();

		_rows					= _node.node("rows");

	    //列间距(宽度)
		int i = 0;
		// The column count defaults to 1 when missing or not positive, which also keeps the
		// division by cell valid.
		int cell = _node.getInt("cell");
	    if (cell <= 0)
	    	cell = 1;
	    float gapW = iw / cell;
	    for(String key: _rows.enumerator(-1))
	    {
	    	_text = new AutoFitTextView(layout.getContext());
	    	_list.put(key, _text);
	        TreeNode child = _rows.node(key);
			LayoutParams lparam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			lparam.leftMargin 		= (int) (il + i % cell * gapW + gapW * 0.05);
			lparam.topMargin  		= (int) (rect.height() * 0.1 + i / cell * rect.height());
			lparam.width      		= (int) ((int) gapW * 0.9);
			lparam.height 			= (int) (rect.height() * 0.8);
			_text.setLayoutParams(lparam);
			_text.setText(Lang.get(child.get("label")));
			_text.setClickable(true);
			_text.setOnClickListener(new MyOnClickListener(key, child));
			_text.setSizeToFit(true);
			_layout.addView(_text);
			styleLabel(_text);
	        i++;
	    }
	    // ptree must be set here, before the separator code and any click listener use it.
	    if (_node.get("stylelink").isEmpty())
	    	ptree = _node;
	    else
	    	ptree = UtilsApp.gsAppCfg().node(_node.get("stylelink"));
		if (ptree.get("separator.enable").compareTo("1") == 0) {
			float style_margin_left = 0.5f;
			float style_margin_right = 0.5f;
			if (ptree.has("style.label.margin_left"))
				style_margin_left = ptree.getFloat("style.label.margin_left");
			if (ptree.has("style.label.margin_right"))
				style_margin_right = ptree.getFloat("style.label.margin_right");
			View line = new View(_parent.getContext());
			String color = ptree.get("separator.color");
			if (!color.isEmpty())
				line.setBackgroundColor(DensityUtil.getRgb(color));
			else
				line.setBackgroundColor(_parent.getResources().getColor(R.color.devide_line));
			LayoutParams lparam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			lparam.leftMargin 		= (int) (rect.left + rect.height() * style_margin_left);
			// The 2-pixel separator sits at the bottom of the last line of cells. With 5 cells and
			// cell 3, (5−1)/3 = 1 gives top = 2h − 2. The side margins are multiples of the row
			// height, defaulting to 0.5.
			lparam.topMargin  		= rect.height() + (i-1) / cell * rect.height() - 2;
			lparam.width      		= (int) (rect.width() - lparam.leftMargin - rect.height() * style_margin_right);
			lparam.height 			= 2;
			_layout.addView(line, lparam);
		}

		LayoutParams lparam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lparam.leftMargin 		= rect.left;
		lparam.topMargin  		= rect.top;
		lparam.width      		= rect.width();
		// The height is one row height per line of cells. With no rows, i − 1 = −1 and Java's
		// integer division gives 0, so the height is one row. The caller receives this height.
		lparam.height 			= rect.height() + (i-1) / cell * rect.height();
		layout.addView(_layout, lparam);
		
		return lparam.height;
	}

	TreeNode ptree;
	@Override
	public boolean setField(TreeNode node) {
		String field = _node.get("field");

		if (node == null)
			return true;
		if (field.isEmpty())
			return true;

		if (_text != null) {
			// Only the last cell's text is stored under the field.
			String value = _text.getText().toString();
			node.set(_node.get("field"), value);
		}

		return true;
	}
	
	@Override
	public boolean updateField(TreeNode node) {
		String field = _node.get("field");

		if (node == null)
			return true;
		if (field.isEmpty())
			return true;

		if (_text != null) {
			// A bound value is written into the data node first, so the formatter sees it.
			if (ViewHelper.hasBind(_node))
			{
				String value = ViewHelper.getBind(_node);
				node.set(_node.get("field"), value);
			}
			String value = "";
			value += Lang.get(_node, "field_prefix");
			value += FormatterHelper.get(_node, node);
			value += Lang.get(_node, "field_subfix");
			_text.setText(value);
			// The color key is the data node's stylefield value, else style.defclr, else "def".
			// The color is style.<key>.color, falling back to style.def.color; with neither set,
			// the color is left unchanged.
			if (!_node.get("stylefield").isEmpty())
			{
				value = node.get(_node.get("stylefield"));
				if (value.isEmpty())
					value = _node.get("style.defclr");
				if (value.isEmpty()) 
					value = "def";
				String clr = _node.get("style." + value + ".color");
				if (clr.isEmpty())
					clr = _node.get("style.def.color");
				if (!clr.isEmpty())
					_text.setTextColor(DensityUtil.getRgb(clr));
			}
		}
		
		return true;
	}
	
	@Override
	public String getLabel() {
		return null;
	}
	
	@Override
	public void changeLang(TreeNode node) {
	}
	
	@Override
	public boolean verify() {
		return false;
	}
	
	/**
	 * Remembers the tapped cell's row key and row node.
	 */
	class MyOnClickListener implements View.OnClickListener {
		String _text;
		TreeNode row;

		public MyOnClickListener(String text, TreeNode r) {
			row = r;
			_text = text;
		}

		@Override
		public void onClick(View v) {
			// The action runs with the row's own node, not the whole widget's node.
			CmdHelper.viewAction(_vidx, _widget, row, null, _trans);
			for (String key : _list.keySet()) {
				if (key.equals(_text))
					_list.get(key).setBackground(DensityUtil.getLayer(ptree.node("style.label.layer_sel")));
				else
					_list.get(key).setBackground(DensityUtil.getLayer(ptree.node("style.label.layer")));
			}
		}
	}
}
