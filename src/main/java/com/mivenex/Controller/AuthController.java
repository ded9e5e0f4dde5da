/*
 * Shows a list of authorization rows kept under the shared "auth" transaction node and keeps it in
 * step with server responses. viewDidLoad clears that node, then builds the list view, the add
 * button and the title bar. onNotify fills, appends to or removes from the rows, depending on
 * which configured code the response carries. _rows holds the row data by key and _list holds the
 * keys in display order, so a list position reaches its row through _list. setData rebuilds _list
 * from _rows and refreshes MyListAdapter, which draws each cell from a configured widget template,
 * and tapping an item copies its row into the swap node before running configured commands.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.View.ActionSheetDialog;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;
import com.mivenex.export.UtilsDialog;

import java.util.ArrayList;
import java.util.List;

public class AuthController extends ConfigController {

    private MyListAdapter _adapter;
    protected RelativeLayout _root;
    protected TreeNode _rows;	// node of auth details
    /**
     * Row keys in display order; an adapter position indexes this list, and each entry names a
     * child of _rows.
     */
    private List<String> _list = new ArrayList<String>();
    private ListView mListView;
	private View      mAdd;

    public AuthController(Context ctx) {
        super(ctx);
        this._context = ctx;
        this._trans = "auth";
        // _loaded starts at 0, so viewDidAppear keeps running its didAppear action until a list
        // response arrives.
        this._loaded = 0;
    }

    public String getName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public void viewDidLoad() {
        ControllerHelper.regNotify(this);
        this._trans = "auth";
        // _rows is the shared node itself, so clearing it drops rows left from an earlier visit
        // before the list is requested again.
        _rows = UtilsApp.gsTrans().node("auth");
        _rows.clear();

        // initTitleView runs after initView so that mAdd has already been looked up when its
        // visibility is set by role.
        findView();
        initView();
        initTitleView();

        setBackground("form");
        this._loaded = 0;
        setTouchBack(mListView, false);
    }

    @Override
    protected void findView() {
        super.findView();

        this._root = this;
    }

    protected void initTitleView() {
        if (!_vcfg.get("titlebar.hide").equals("1")) {
            this._titleView.setBtnLeftOnclickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ControllerHelper.popControler(true);
                }
            });
        }
		// Without the auth_add role the separate add view is hidden, but the title bar's right
		// button below is still wired to onAddClick.
		if (!ViewHelper.checkMenuRole("auth_add")) {
			if (mAdd != null) {
				mAdd.setVisibility(View.GONE);
			}
		}
        this._titleView.setBtnRightOnclickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddClick();
            }
        });
    }

	private void initView() {
        // A nonzero result from loadView stops setup here, leaving mListView, _adapter and mAdd
        // unset.
        if (0 != loadView(0))  {
            return;
        }
        
        IViewCreator c = ViewHelper.getCreator(this._vid, "listview");
        if (c != null) {
            mListView = (ListView) c.getView();
            if (mListView != null) {
                _adapter = new MyListAdapter(this._context);
                mListView.setAdapter(_adapter);
                mListView.setDivider(null);  //去掉分隔线
                mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                        onItemClickHis(pos);
                    }
                });
            }
        }

        c = ViewHelper.getCreator(this._vid, "add");
        if (c != null) {
			// Any exception while fetching or wiring the add view is caught and ignored, so the
			// screen still opens without that view.
			try {
				mAdd = c.getView();
				mAdd.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onAddClick();
					}
				});
			} catch (Exception e) {
			}
        }
	}

	protected void onAddClick() {
		ActionSheetDialog dlg = new ActionSheetDialog(ConfigActivity.topActivity()).builder();
		dlg.setCancelable(true).setCanceledOnTouchOutside(true);
		// cnt counts the menu items the user's roles allow; with none, an alert is shown instead
		// of an empty sheet. Each item runs its action with the session_trans value from the
		// config.
		int cnt = 0;
		if (ViewHelper.checkMenuRole("auth_tempusr")) {		// 添加临时用户
			cnt++;
			dlg.addSheetItem(Lang.get("lang.auth.menu.auth_add_phone"), ActionSheetDialog.SheetItemColor.Blue,
					new ActionSheetDialog.OnSheetItemClickListener() {
						@Override
						public void onClick(int which) {
							CmdHelper.ctrlAction(_widget, "actions.auth.phone", _vid, _cfg.get("session_trans"));
						}
					});
		}
		if (ViewHelper.checkMenuRole("auth_share")) {		// 分享入口
			cnt++;
			dlg.addSheetItem(Lang.get("lang.auth.menu.auth_add_share"), ActionSheetDialog.SheetItemColor.Blue,
					new ActionSheetDialog.OnSheetItemClickListener() {
						@Override
						public void onClick(int which) {
							CmdHelper.ctrlAction(_widget, "actions.auth.share", _vid, _cfg.get("session_trans"));
						}
					});
		}
		if (ViewHelper.checkMenuRole("auth_watch")) {		// 关注入口
			cnt++;
			dlg.addSheetItem(Lang.get("lang.auth.menu.auth_add_watch"), ActionSheetDialog.SheetItemColor.Blue,
					new ActionSheetDialog.OnSheetItemClickListener() {
						@Override
						public void onClick(int which) {
							CmdHelper.ctrlAction(_widget, "actions.auth.watch", _vid, _cfg.get("session_trans"));
						}
					});
		}
		if (cnt > 0) {
			dlg.show();
		} else {
			UtilsDialog.showAlert("lang.common.alert.not_open", null);
		}
	}

	protected void onItemClickHis(int pos) {
		TreeNode row = _rows.node(_list.get(pos));
		// The swap node is cleared before the copy so fields from a previously opened row do not
		// carry over into the commands run from table.sections.
		UtilsApp.gsSwap().clear();
		UtilsApp.gsSwap().copy(row);

		CmdHelper.execute(_widget, _vcfg.node("table.sections"), true, _trans);
	}

    @Override
    public void viewDidAppear() {
        super.viewDidAppear();

        ControllerHelper.regNotify(this);
        if (_vcfg != null) {
            // Once a txncode response has loaded the list, _loaded is 1 and later appearances skip
            // the didAppear action; an empty action name is skipped as well.
            if (_loaded != 1) {
                String didAppear = _vcfg.get("didAppear");
                if (!didAppear.isEmpty()) {
                    CmdHelper.ctrlAction(_widget, didAppear, _vid, _trans);
                }
            }
        }
    }

    @Override
    public void viewDidDisappear() {
        super.viewDidDisappear();
    }
  
    @Override
    public void onNotify(TreeNode src, TreeNode data) {
		// The response's sys_head.code picks the branch: txncode replaces every row, addcode
		// inserts or updates one row, delcode removes the row at _delrow, and any other code is
		// ignored.
		TreeNode resp = data.node("body");
		String c = data.get("sys_head.code");
        if (c.equals(_vcfg.get("txncode"))) {
            _loaded = 1;
            _rows.clear();
            _rows.copy(data.node("body.rows"));
	        setData();
        } else if (c.equals(_vcfg.get("addcode"))) {
			TreeNode row = null;
			int total = _list.size();
			String auth_lname = resp.get("auth_lname");
			// An add response without auth_lname changes nothing. If a row with the same
			// auth_lname is already listed, that row receives the response body and no new key is
			// made.
			if (!auth_lname.isEmpty()) {
				if (total > 0) {
					for (int i = 0; i < total; i++) {   // 判断是否有重复值
						TreeNode rw = _rows.node(_list.get(i));
						if (rw.get("auth_lname").equals(auth_lname)) {
							row = rw;
							break;
						}
					}
					if (row == null) {
						String key;
						int radix = 10;
						// A new key is the last key plus one, written as [%04X]. A last key of
						// "[000F]" is read in base 16 as 15 and gives "[0010]"; a plain key "7" is
						// read in base 10 and gives "[0008]".
						if (_list.get(total - 1).charAt(0) == '[') {
							// bracketed keys are written as "[%04X]"
							key = _list.get(total - 1).substring(1).replace("]", "");
							radix = 16;
						} else
							key = _list.get(total - 1);
						int tid = Integer.parseInt(key, radix) + 1;
						key = String.format("[%04X]", tid);

						_list.add(key);
						row = _rows.node(key);      // add new node
					}
				} else {
					// The first row of an empty list gets the key "[0000]".
					String key = String.format("[%04X]", 0);
					_list.add(key);
					row = _rows.node(key);
				}

                row.copy(resp);
                setData();
            }
        } else if (c.equals(_vcfg.get("delcode"))) {
			// After a removal _delrow is set to the list size, which is out of range, so a
			// repeated delete response removes nothing more.
			if (_delrow < _list.size()) {
				_rows.erase(_list.get(_delrow));
				_list.remove(_delrow);
				_delrow = _list.size();
				_adapter.notifyDataSetChanged();
			}
        }
	}

    @Override
    public void refreshData(int i, TreeNode row) {

	}

    /**
     * Besides rebuilding _list in the order _rows enumerates its keys, this hides the waiting
     * dialog and deletes the command slot, ending the wait after each list or add response.
     */
    public void setData() {
		UtilsDialog.hideWaiting();

        CmdHelper.delSlot(_slot);

        _list.clear();
        for (String key : _rows.enumerator(-1)) {
            _list.add(key);
        }
        _adapter.notifyDataSetChanged();
    }
  
    public class MyListAdapter extends BaseAdapter {       
        private LayoutInflater mInflater;        
        
        public MyListAdapter(Context context){
            this.mInflater = LayoutInflater.from(context);
        }
        
        public int getCount() {
            return _list == null ? 0 : _list.size();
        }

        public Object getItem(int arg0) {
            return null;
        }
    
        public long getItemId(int arg0) {
            return 0;
        }

        /**
         * A new cell is inflated and its widget created only when no view is passed in; a
         * passed-in view reuses its ViewHolder and is only rebound to the row at pos.
         */
        public View getView(final int pos, View view, ViewGroup arg2) {
            ViewHolder         holder    = null;
            MyRelativeLayout   layout;
			
			Rect tmpRect = new Rect();

            // Cell views are built once from the cell_widget template and reused through the
            // ViewHolder; with no template configured the row is an empty panel.
            if (view == null) {
                String widget = _vcfg.get("cell_widget");
                if (widget.isEmpty()) {
                    view = mInflater.inflate(R.layout.fragment_table_panel, null);
                    view.setTag(new ViewHolder());
                    return view;
                }
                TreeNode w = _widget.node(widget);
                
                holder = new ViewHolder();
                
                view = mInflater.inflate(R.layout.fragment_table_panel, null);
                
                layout = (MyRelativeLayout) view.findViewById(R.id.layout);
                // Cell width defaults to the activity width, but a nonzero width in the main
                // activity's pushed rect takes priority.
                layout._iw = ConfigActivity._width;
                Rect viewRect = MainActivity._mainAct.pushRect();
                if (viewRect.width() > 0) {
                    layout._iw = viewRect.width();
                }
                // Cell height keeps the template aspect ratio, e.g. template 320x80 on a 1080-wide
                // screen gives 270; a zero template width keeps the template height.
                int tw = w.getInt("width");
                layout._ih = tw > 0 ? (layout._iw * w.getInt("height") / tw) : w.getInt("height");
                layout._vw = w.getInt("width");
                layout._vh = w.getInt("height");
                holder.vid = ViewHelper.create(_widget, w, layout, tmpRect);
                holder.layout = layout;
                
                view.setTag(holder);  
                
                // A background.image starting with '@' names a drawable resource and is applied
                // only when found (id > 0), otherwise the background stays cleared. Any other
                // value is loaded through ImageLoader, and with no image the cell is transparent.
                String image = _cfg.get("background.image");
                if (!image.isEmpty()) {
                    holder.layout.setBackgroundResource(0);
                    if (image.charAt(0) == '@') {
                        int id = ResUtil.getDraw(image);
                        if (id>0) {
                            holder.layout.setBackgroundResource(id);
                        }
					} else {
						android.graphics.drawable.Drawable drawable = ImageLoader.getDrawable(ConfigActivity.topActivity(), image);
						holder.layout.setBackground(drawable);
                    }

				} else {
					holder.layout.setBackgroundResource(R.drawable.transparent);
                }
			} else {
                holder = (ViewHolder) view.getTag();
                if (holder.vid == -1) {
                    ViewHelper.release(holder.vid);
                }
            }

            // Binding sets the cell's transaction path to "auth.<key>" and fills its fields from
            // that row, so the same widget can show whichever row the position now maps to.
            ViewHelper.setTrans(holder.vid, "auth."+_list.get(pos));
            ViewHelper.updateField(holder.vid, _rows.node(_list.get(pos)));

            // The delete listener is replaced on every bind because a reused view may now show a
            // different position and row key.
            IViewCreator c = ViewHelper.getCreator(holder.vid, "delete");
            if (c != null ) {
                View dv = c.getView();
                dv.setClickable(true);
                dv.setOnClickListener(new ListDeleteOnClickListener(holder.vid, pos,c._node, _trans+"."+_list.get(pos)));
            }
            
            return view;
        }

    }
    
    /**
     * Keeps the created widget id and layout with a cell view; vid stays -1 until a widget is
     * created for the cell.
     */
    static class ViewHolder {
        public int               vid = -1;
        public MyRelativeLayout  layout;
    }
}
