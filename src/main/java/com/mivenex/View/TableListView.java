/*
 * Shows the entries under a config node's "items" child as a ListView with one recycled row layout
 * per entry, and hands a tapped entry's node to CmdHelper.execute. listInit stores the config and
 * calls updateData, which must run before any row is drawn. It fills the shared key list _list and
 * the _rows node, which the adapter, getListView and the click listener all read. updateData also
 * derives the row height from section.height and section.space and creates the adapter on the
 * first call only; later calls, including those from viewDidAppear, rebuild the list and notify
 * the adapter. listHeight then reports the total height for the caller.
 */
package com.mivenex.View;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TableListView extends ListView{		
	public TableListView(Context context, TreeNode widget){
		super(context);
		_context = context;
		_widget = widget;
	}
	
	TreeNode _cfg;
	TreeNode _widget;
	public void listInit(TreeNode cfg){
		_cfg = cfg;
		updateData();
	}
	/**
	 * With a fixed row height, each entry counts _iheight pixels and _lheight (set to 0 by
	 * updateData) is added once, so 4 entries at 144 px give 576. Otherwise the entry count is
	 * multiplied by the table_list_item_height dimension; that branch reads _adapter, so it needs
	 * updateData to have run.
	 */
	public float listHeight(){
		if(_iheight > 0){
			return _list.size() * _iheight + _lheight;
		}else{
			return _adapter.getCount() * getResources().getDimension(R.dimen.table_list_item_height);
		}
	}
	/**
	 * Refreshes only after listInit has created the adapter, so the call is a no-op before the
	 * list is set up.
	 */
	public void viewDidAppear(){
		if(_adapter!=null)
			updateData();
	}
	Context _context;
	protected MyAdapter _adapter;
	private TreeNode _rows = null;
	private List<String> _list = new ArrayList<String>();
	/**
	 * Pixel height of one row including its spacing; it stays 0 until a positive section.height
	 * has been seen, which makes listHeight use the dimension resource instead.
	 */
	private int _iheight = 0;
	private int _lheight = 0;
	/**
	 * Pixel width given to each row's layouts when section.height is positive; it is read only
	 * when a row is first inflated, so it must be assigned before rows are created.
	 */
	public int _width = 0;
	/**
	 * Keys are kept in the order that enumerator(-1) returns them. The row height is
	 * dip2px(section.height) + dip2px(section.space), e.g. height 40 and space 8 give dip2px(40) +
	 * dip2px(8). When the height is 0 or less, _iheight keeps its previous value.
	 */
	public void updateData(){
		_list.clear();
		_rows = _cfg.node("items");
		Iterator<String> it = _rows.enumerator(-1).iterator();
		while(it != null && it.hasNext()) {
			String name = it.next();
			_list.add(name);
		}
		this.setDivider(null);
		String background = _cfg.get("section.background");
		int height = _cfg.getInt("section.height");
		int space = _cfg.getInt("section.space");
		if(height > 0){
			_iheight = DensityUtil.dip2px(getContext(), height) + DensityUtil.dip2px(getContext(), space);
			_lheight = 0;
		}
		// A non-empty section.background replaces the whole list's background; an empty one leaves
		// the current background in place.
		if(!background.isEmpty()){		
			this.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(),background));
		}
		if(_adapter == null)
			this.setAdapter(_adapter = new MyAdapter(_context));
		_adapter.notifyDataSetChanged();
	}
	
	/**
	 * Sizes are applied only when a row is inflated, so later changes to section.height or _width
	 * reach new rows only. Text, images, background, colour, font and click listener are set on
	 * every call because a recycled row still holds another entry's values.
	 */
	public View getListView(int position, View convertView, ViewGroup parent, LayoutInflater inflater) {
		ViewHolder holder;
		
		if (convertView == null) {			
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.fragment_table_list_item, null);			
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
			// The layout's own icon, arrow and text colour are saved here so that entries without
			// icon, arrow or textcolor can restore them on a recycled row.
			holder.imgDef = holder.img.getDrawable();
			holder.arrowDef = holder.arrow.getDrawable();
			holder.titleDef = holder.title.getCurrentTextColor();
			holder.line = (View)convertView.findViewById(R.id.div_line);
			holder.root = (RelativeLayout)convertView.findViewById(R.id.lroot);
			holder.layout = (RelativeLayout)convertView.findViewById(R.id.layout); //每行的布局			
			holder.lay_layout1 = (RelativeLayout)convertView.findViewById(R.id.lay_layout1);
			
			int height = _cfg.getInt("section.height"), width = _cfg.getInt("section.width");
			int space = _cfg.getInt("section.space");
			// lay_layout1 gets the entry height, while the outer layout and the root get height
			// plus space, which leaves the space as a gap below each entry's background. The root
			// uses AbsListView params because it is the row the ListView holds directly.
			if(height > 0){
				height = DensityUtil.dip2px(getContext(), height);
				space = DensityUtil.dip2px(getContext(), space);
				int layerHeight = height + space;
				
				RelativeLayout.LayoutParams pa1 = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				pa1.leftMargin = 0;
				pa1.topMargin = 0;
				pa1.width = _width;
				pa1.height = height;
				holder.lay_layout1.setLayoutParams(pa1);
				
				pa1 = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				pa1.leftMargin = 0;
				pa1.topMargin = 0;
				pa1.width = _width;
				pa1.height = layerHeight;
				holder.layout.setLayoutParams(pa1);

				AbsListView.LayoutParams pa = new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
				pa.width = _width;
				pa.height = layerHeight;
				holder.root.setLayoutParams(pa);
		
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The position indexes _list, and that key selects the entry's node under _rows.
		TreeNode node = _rows.node(_list.get(position));
		
		String iname = node.get("icon");
		String aname = node.get("arrow");
		String bg = node.get("background");
		String color = node.get("textcolor");
		String font = node.get("textfont");
		
		holder.title.setText(Lang.get(node,"title"));
		if(!iname.isEmpty())
			holder.img.setImageBitmap(ImageLoader.getBitmap(parent.getContext(), iname));
		else
			holder.img.setImageDrawable(holder.imgDef);
		if(!aname.isEmpty())
			holder.arrow.setImageBitmap(ImageLoader.getBitmap(parent.getContext(), aname));
		else
			holder.arrow.setImageDrawable(holder.arrowDef);
		// A recycled row starts with the divider shown and no background, as a new one. Any
		// non-empty value other than "transparent" hides the divider and clears the row
		// background first.
		holder.line.setVisibility(android.view.View.VISIBLE);
		holder.lay_layout1.setBackground(null);
		// "transparent" (any case) sets the transparent drawable and keeps the divider. Values
		// starting with '@' are resolved through ResUtil.getDraw and ignored when it returns 0 or
		// less. Any other value is loaded as an image drawable.
		if(bg.equalsIgnoreCase("transparent")){
			holder.lay_layout1.setBackgroundResource(R.drawable.transparent);
		}else if(!bg.isEmpty()){
			holder.line.setVisibility(android.view.View.GONE);
			holder.layout.setBackgroundResource(0);
			if(bg.charAt(0) == '@'){
				int idx = ResUtil.getDraw(bg);
				if(idx>0)
					holder.lay_layout1.setBackgroundResource(idx);
			}else			
				holder.lay_layout1.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(),bg));
		}
		// Colour and typeface are reset on every bind, so a recycled row does not keep the
		// previous entry's styling; a font that FontUtil cannot load leaves Typeface.DEFAULT.
		holder.title.setTextColor(color.isEmpty() ? holder.titleDef : DensityUtil.getRgb(color));
		holder.title.setTypeface(Typeface.DEFAULT);
		if(!font.isEmpty()){
			Typeface ftype = FontUtil.getFont(parent.getContext(),font);
			if(ftype!=null)
				holder.title.setTypeface(ftype);
		}
		// A new listener captures the current position on each bind, so a recycled row opens the
		// entry it now shows.
		holder.layout.setOnClickListener(new MyOnClickListener(position));		
		return convertView;
	}

	/**
	 * 列表项的视图缓存
	 */
	static class ViewHolder {
		public ImageView img;
		public TextView title;
		public ImageView arrow;
		public Drawable imgDef;
		public Drawable arrowDef;
		public int titleDef;
		public View line;
		public RelativeLayout lay_layout1;
		public RelativeLayout layout;
		public RelativeLayout root;
	}
		
	/**
	 * Looks the entry up again at tap time, so it reads _list as it stands then; the top
	 * activity's widget is removed before the entry's node is executed against _widget.
	 */
	class MyOnClickListener implements OnClickListener {
		int _pos;
		MyOnClickListener(int pos){_pos = pos;}
		@Override
		public void onClick(View v) {
    		TreeNode cfg = _rows.node(_list.get(_pos));
    		ConfigActivity.topActivity().removeWidget();
    		CmdHelper.execute(_widget, cfg, false, "");
    	}		
	}
	/**
	 * Serves the count from the shared _list; getItem and getItemId return null and 0, so rows are
	 * told apart by position only.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return _list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getListView(position, convertView, parent, this.mInflater);
		}
	}
}
