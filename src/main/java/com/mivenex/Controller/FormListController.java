/*
 * Shows a list of rows fetched with a configured transaction code, each row drawn by a widget
 * built from config. When didAppear is set, viewDidAppear sends the request through getRptInfo at
 * most once per 3000 ms. The hQry delegate takes the reply, and on ret_code 000000 setData copies
 * the rows into _rows and their keys into _list, which the adapter reads by position. onNotify
 * feeds matching pushed commands through the same setData. Tapping a row picks one of two fixed
 * actions from its zxcl flag.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.Command;
import com.mivenex.Cmd.IAction;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsTips;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.TitleBarView;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FormListController extends ConfigController{
	/**
	 * Caches each recycled row view with the widget id from ViewHelper.create; vid stays -1 when
	 * no section widget is configured.
	 */
	static class ViewHolder{
		public int 					vid = -1;
		public MyRelativeLayout 	layout;
	}

	int      _mode;
	private ListView _listView;
	private View        _baseView;
	
	private int mIndex;
	private long mQryDate;
	protected TreeNode _rows = new TreeNode();
	protected RelativeLayout _root;
	private MyListAdapter _adapter;
	private List<String> _list  = new ArrayList<String>();	
	private SimpleDateFormat mFormat = new SimpleDateFormat ("yyyy-MM-dd");
	Calendar dateAndTime = Calendar.getInstance();

	/**
	 * finishExecute hides the waiting dialog, frees the slot and clears _list before it reads the
	 * result, so a failed reply leaves an empty list on screen.
	 */
	IAction.Delegate hQry = new IAction.Delegate(){
		public void finishExecute(int id, TreeNode data){
			UtilsDialog.hideWaiting();
			CmdHelper.delSlot(_slot);
			_list.clear();
			_loaded = 1;
			// A ret_code of 000000 counts as success; any other code is shown to the user as the
			// code followed by the message.
			if (data.get("sys_head.ret_code").equals("000000")) {
				TreeNode rows = data.node("body.rows");
				setData(data, rows);
			}else{
				_adapter.notifyDataSetChanged();
				UtilsTips.showTips(data.get("sys_head.ret_code")+data.get("sys_head.ret_msg"), "");
			}
		}
		
		public void beginExecute(int id, TreeNode data){
		}
		
		public void endExecute(int id, TreeNode data){
		}
		
		// On an exception only the waiting dialog is hidden, and the list keeps its previous rows.
		public void exceptinExecute(int id, TreeNode data){
			UtilsDialog.hideWaiting();
		}
	};

	private Handler handler = new Handler();
	
	/**
	 * Bound to the main looper, so a message sent from any thread shows the waiting dialog on the
	 * UI thread.
	 */
	Handler mDel = new Handler(Looper.getMainLooper()){  
	    @Override  
	    public void handleMessage(Message msg) {  
	    	/**UI线程**/
			UtilsDialog.showWaiting();
	    }  
    }; 	

	public long queryTime = 0;
	
	public FormListController(Context context) {
		super(context);
		_context = context;
	}

	public String getName(){
		return getClass().getSimpleName();
	}

	public void viewDidLoad(){
		this.findView();
		this.initView();
		initTitleView();
		this.setTouchBack(_listView, false);
		// The reply handler sets _loaded to 1 again.
		_loaded = 0;
	}
	
	@Override
	protected void findView() {
		// Inflates the list layout at the full app width and height, with this controller as the
		// root.
		LayoutInflater inflater = ConfigActivity.topActivity().getLayoutInflater();
		_baseView = inflater.inflate(R.layout.fragment_listview, null);
		_titleView = (TitleBarView)_baseView.findViewById(R.id.title_bar);
		_listView = (ListView)_baseView.findViewById(R.id.list);
		LayoutParams lp = new LayoutParams(-1, -1);
		lp.leftMargin = 0;
		lp.topMargin  = 0;
		lp.width      = ConfigActivity._width;
		lp.height      = ConfigActivity.appheight();
		this.addView(_baseView, lp);
		_root = this;
	}
	
	protected void initTitleView(){
		_titleView.setBtnLeftOnclickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				ControllerHelper.popControler(false);
			}
		});
	}

	private void initView() {
		Rect rect = new Rect();
		Resources resources = getResources();
		// The title height starts from the dimension resource and only grows to the converted
		// titlebar.layout.height when that is larger, for example 112 px over a 96 px resource
		// gives 112.
		int height = (int)resources.getDimension(R.dimen.fragment_title_head);
		if(_context == null) return;
		if(_vcfg.has("titlebar.layout.height")){
			int h = DensityUtil.dip2px(getContext(), _vcfg.getInt("titlebar.layout.height"));
			if(h > height){
				height  = h;
			}
		}
		String image = _vcfg.get("background.image");
		if(!image.isEmpty()){
			_listView.setBackgroundResource(0);
			Drawable drawable = ImageLoader.getDrawable(ConfigActivity.topActivity(), image);
			_listView.setBackground(drawable);
		}
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -1);
		// In full-screen mode the layout height adds _sttop, but the rect given to initView keeps
		// the plain height.
		if(ScreenUtil.showFullScreen()) {
			lp.leftMargin = 0;
			lp.topMargin  = 0;
			lp.width      = ConfigActivity._width;
			lp.height     = ConfigActivity._sttop +height;
		} else {
			lp.leftMargin = 0;
			lp.topMargin  = 0;
			lp.width      = ConfigActivity._width;
			lp.height     = height;
		}
		_titleView.setLayoutParams(lp);
		rect.left   = 0;
		rect.top    = 0;
		rect.right  = ConfigActivity._width;
		rect.bottom = height;
		_titleView.initView(rect);
		_titleView.setConfig(this, _vcfg);
		
		_adapter = new MyListAdapter(_context);
		_listView.setAdapter(_adapter);
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onItemClickHis(position);
			}
		});
	}
	
	protected void onItemClickHis(int position) {
		// The position maps to a key in _list and then to its row in _rows, so both must come from
		// the same setData call.
		TreeNode data = _rows.node(_list.get(position));
		// Only rows with zxcl set to 1 are copied into the cleared swap node and go to
		// actions.wz.wzdj; every other row runs actions.wz.notsupport.
		if(data.get("zxcl").equals("1")){
			UtilsApp.gsSwap().clear();
			UtilsApp.gsSwap().copy(data);
			CmdHelper.ctrlAction(_widget, "actions.wz.wzdj", -1, _trans);
		}else{
			CmdHelper.ctrlAction(_widget, "actions.wz.notsupport", -1, _trans);
		}
		return;
	}

	/**
	 * _rows is replaced rather than merged, and _list is rebuilt from its keys in enumerator
	 * order, which sets the order on screen.
	 */
	public void setData(TreeNode data, TreeNode rows) {
		_list.clear();
		_rows.clear();
		_rows.copy(rows);
		for(String key: _rows.enumerator(-1)){
			_list.add(key);
		}
		_adapter.notifyDataSetChanged();
		// The fixed tip appears only when the rows are empty and the data also has no app.actions
		// value.
		if(_list.isEmpty() && data.get("app.actions").isEmpty()){
			UtilsTips.showTips("真棒,您的爱车没有违章哦!","");
		}
	}
	
	public void getRptInfo(){
		// Nothing is sent without a txncode; the request asks for a page of 200 rows for the
		// current uid and tid.
		if(!_cfg.get("txncode").isEmpty()){			
			UtilsDialog.showWaiting();
			TreeNode data = new TreeNode();
	    	data.set("uid", UtilsField.uid());
	    	data.set("tid", UtilsField.tid());
	    	data.set("suffix", "");
	    	data.set("page_size", "200");
			// The slot ties the reply to hQry and is kept in _slot so finishExecute can delete it.
			_slot = CmdHelper.getSlot(hQry, true);
			Command.send(_cfg.get("txncode"), data, data, 0, _slot);
		}
	}
	
	public void viewDidAppear(){
        // Registered while shown so onNotify gets pushed commands; viewDidDisappear removes it.
        ControllerHelper.regNotify(this);
		if(_vcfg != null && System.currentTimeMillis() - queryTime > 3000){
			queryTime = System.currentTimeMillis();
			String didAppear = _vcfg.get("didAppear");
			// Only the presence of didAppear matters here; its value is not used.
			if(!didAppear.isEmpty()){
				getRptInfo();
			}
		}
		super.viewDidAppear();
	};

	public void viewDidDisappear(){
		super.viewDidDisappear();
        ControllerHelper.unregNotify(this);
	};
	
	public void refreshData(int type, TreeNode dev) {
	}
	
	@Override
	public void onNotify(TreeNode res, TreeNode cmd) {
		if(_vcfg == null) return;
		cmd.node("body");
		String txncode = _vcfg.get("txncode");
		// Only commands whose sys_head.code equals the configured txncode replace the list, read
		// from body.rows as in a query reply.
		if(cmd.get("sys_head.code").equals(txncode)){
			setData(cmd, cmd.node("body.rows"));
		}
	}

	public class MyListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		
		public MyListAdapter(Context context){
	      this.mInflater = LayoutInflater.from(context);
	    }
	
		public int getCount() {
			return _list == null ? 0 : _list.size();
		}
	
		/**
		 * Rows are found by position in getView and onItemClickHis, not through getItem or
		 * getItemId.
		 */
		public Object getItem(int arg0) {
			return null;
		}
	
		public long getItemId(int arg0) {
			return 0;
		}
	
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			Rect rect = new Rect();
			
			// The widget is built once per new row view; a recycled view only gets new row data
			// below.
			if(convertView == null){
				String sw = _vcfg.get("table.sections.widget");
				TreeNode vcfg = UtilsApp.gsAppCfg().node(sw);
				holder = new ViewHolder();				
				convertView = mInflater.inflate(R.layout.fragment_table_panel, null);
				holder.layout = (MyRelativeLayout)convertView.findViewById(R.id.layout);
				if(!sw.isEmpty()){
					holder.layout._iw = ConfigActivity._width;
					Rect pushRect = MainActivity._mainAct.pushRect();
					holder.layout._iw = pushRect.width();
					// Row height is scaled from the config aspect ratio to the push area width.
					// For example, a 100x50 config with a 1080 px width gives 540 px. A width of 0
					// in the config keeps the config height.
					holder.layout._ih = vcfg.getInt("width") > 0 ? vcfg.getInt("height") * pushRect.width() / vcfg.getInt("width") : vcfg.getInt("height");
					// _vw and _vh keep the configured size while _iw and _ih hold the on-screen
					// size.
					holder.layout._vw = vcfg.getInt("width");;
					holder.layout._vh = vcfg.getInt("height");
					holder.vid = ViewHelper.create(_widget, vcfg, holder.layout, rect);
				}
				convertView.setTag(holder);
				// transparent uses the transparent drawable, a value starting with @ is resolved
				// through ResUtil and applied only for a positive id, and anything else loads as
				// an image; the isEmpty check keeps charAt(0) from failing.
				String image = _cfg.get("background.image");
				if(image.equalsIgnoreCase("transparent")){
					holder.layout.setBackgroundResource(R.drawable.transparent);
				}else if(!image.isEmpty()){
					holder.layout.setBackgroundResource(0);
					if(image.charAt(0)=='@'){
						int resid = ResUtil.getDraw(image);
						if(resid>0)
							holder.layout.setBackgroundResource(resid);
					}else{
						holder.layout.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), image));
					}
				}
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			TreeNode row;
			String key = _list.get(position);
			row = _rows.node(key);
			// Every call, new or recycled, fills the widget with the row for this position.
			ViewHelper.updateField(holder.vid, row);
			return convertView;
		}
	}
}
