/*
 * Shows the current device's NFC slots as a list and keeps that list in step with device
 * responses. viewDidLoad binds the list view and registers for notifications, and viewDidAppear
 * requests data: in BLE mode it seeds seven default slots when the device has none, then sends
 * action 303169; otherwise it runs the configured didAppear action, throttled to once per 3 s.
 * onNotify applies each response to the row nodes. setData rebuilds _list, the ordered keys of
 * _rows, and the adapter maps each list position to a key and then to a row node, so _list and
 * _rows must change together.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ViewCreator.IViewCreator;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.List;

public class NFCBLEController extends ConfigController {
	private ListView mListView;
	private MyListAdapter _adapter;
    /**
     * Parent node whose children are the rows; setData replaces it with the device's "nfcs" node.
     */
    protected TreeNode _rows = new TreeNode();
	/**
	 * Row keys in display order; adapter position N shows the child of _rows named by
	 * _list.get(N).
	 */
	private List<String> _list = new ArrayList<String>();
	/**
	 * Time in milliseconds of the last didAppear query in non-BLE mode, used for throttling.
	 */
	public long queryTime = 0;

	public NFCBLEController(Context ctx) {
        super(ctx);
        _context = ctx;
	}
	
    public String getName() {
        return this.getClass().getSimpleName();
    }

	public void onResize() {
		this.onResizeView(0);
		this.setBackground("form");
		ViewHelper.onResize(_vid);
	}

	public void viewDidLoad() {
		// "nfcs" is both the key in the global trans store and the prefix of each row path given
		// to the cells.
		_trans = "nfcs";
		_rows = UtilsApp.gsTrans().node(_trans);
		// Emptied so rows from an earlier visit are not shown before new data arrives.
		_rows.clear();
		findView();
		initView();

		this.initFormTitleView();
		this.setBackground("form");
		// Registration is what routes device responses to onNotify.
		ControllerHelper.regNotify(this);

        // Must follow initView, which assigns mListView; it stays null when no "listview" creator
        // exists.
        this.setTouchBack(mListView, false);
	}
	
    private void initView() {
    	// Loads view 0 and sets _vid, which the creator lookup below depends on.
    	this.loadView(0);
        IViewCreator creator = ViewHelper.getCreator(_vid, "listview");
        if (creator != null) {
            mListView = (ListView) creator.getView();
            _adapter = new MyListAdapter(_context);
            mListView.setAdapter(_adapter);
            mListView.setDivider(new ColorDrawable(0));
        }
    }

    /**
     * vid holds the id from ViewHelper.create and stays -1 when no cell widget is configured.
     */
    public final class ViewHolder {
    	public MyRelativeLayout layout;
    	public int vid = -1; 
    }

    public class MyListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyListAdapter(Context context){
            this.mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            if (_list == null) {
                return 0;
            } else {
            	return _list.size();
            }
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Builds a cell once per new view and reuses it through the tag; every call then rebinds
         * the cell to the row at this position.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
        	Rect rect = new Rect();
            ViewHolder holder = null;
        	if (convertView == null) {
            	// The cell widget name comes from "tbcell" and falls back to "cell_widget".
            	String cell_widget = _vcfg.get("tbcell");
            	if (cell_widget.isEmpty())
            		cell_widget = _vcfg.get("cell_widget");
            	// With neither configured, returns a bare panel and skips row binding.
            	if (cell_widget.isEmpty()) {
            		convertView = mInflater.inflate(R.layout.fragment_table_panel, null);
            		convertView.setTag(new ViewHolder());
            		return convertView;
            	}
            	
            	TreeNode cell = _widget.node(cell_widget);
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.fragment_table_panel, null);
                holder.layout = (MyRelativeLayout)convertView.findViewById(R.id.layout);
                // _iw and _ih are the on-screen size; _vw and _vh are the cell's design size.
                holder.layout._iw = ConfigActivity._width;
                // Cell height scales with the screen width while keeping the cell's aspect ratio.
                // The multiply comes before the integer divide so precision is kept. For example,
                // a 640x160 cell on a 1080-wide screen gets _ih = 1080*160/640 = 270. A zero cell
                // width keeps the cell height.
                holder.layout._ih = cell.getInt("width") > 0 ? ConfigActivity._width * cell.getInt("height") / cell.getInt("width") : cell.getInt("height");
                holder.layout._vw = cell.getInt("width");
                holder.layout._vh = cell.getInt("height");
                // The returned id is what setTrans and updateField use to reach this cell's
                // widgets.
                holder.vid = ViewHelper.create(_widget, cell, holder.layout, rect);
                convertView.setTag(holder);

                // "transparent" in any case uses the transparent drawable, a value starting with
                // '@' is looked up as a drawable resource, and any other non-empty value is loaded
                // as an image; empty leaves the background as inflated.
                String backgroundImg = _cfg.get("background.image");
                if (backgroundImg.equalsIgnoreCase("transparent")) {
	                holder.layout.setBackgroundResource(R.drawable.transparent);
	        	} else if (!backgroundImg.isEmpty()) {
	                // Cleared first so an '@' name that resolves to no resource leaves no
	                // background.
	                holder.layout.setBackgroundResource(0);
	                if (backgroundImg.charAt(0) == '@') {
	                	int resId = ResUtil.getDraw(backgroundImg);
	                	if (resId > 0)
	                		holder.layout.setBackgroundResource(resId);
	                } else
	                	holder.layout.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), backgroundImg));
	        	}
            } else {
                holder = (ViewHolder)convertView.getTag();
                if (holder.vid == -1) {
                	ViewHelper.release(holder.vid);
                }
            }
        	
        	TreeNode row = _rows.node(_list.get(position));
        	// The cell's path is the store key plus the row key, for example "nfcs.[0004]" for a
        	// row added under key "[0004]".
        	ViewHelper.setTrans(holder.vid, _trans + "." + _list.get(position));
        	ViewHelper.updateField(holder.vid, row);

            return convertView;
        }
    }
 
    public void viewDidAppear() {
    	// Without view config nothing is requested, but super.viewDidAppear still runs.
    	if (_vcfg != null) {
	        if (UtilsField.bleMode()) {
	        	TreeNode dev = UtilsField.curdev();
	        	long current = System.currentTimeMillis();
	        	TreeNode nfcs = null;
	        	// Slots live under the device's "nfcs" node, or in the global swap node when no
	        	// device is selected.
	        	if (dev != null)
	        		nfcs = dev.node("nfcs");
	        	else
	        		nfcs = UtilsApp.gsSwap();
	        	
	        	// seed the default slots: 5 Android followed by 2 Apple
	        	if (nfcs.size() == 0) {
	        		// idx carries on from 5 into the second loop, so the slots are 0 to 6; idx is
	        		// two hex digits (slot 6 gives "06") and create_date is in epoch seconds.
	        		int idx = 0;
	        		for (; idx < 5; idx++) {
		        		nfcs.set("[" + idx + "].idx", String.format("%02X", idx));
		        		nfcs.set("[" + idx + "].status", "0");
		        		nfcs.set("[" + idx + "].nfc_name", String.format("Android %02X", idx));
		        		nfcs.set("[" + idx + "].create_date", "" + current / 1000);
	        		}
	        		
	        		for (; idx < 7; idx++) {
		        		nfcs.set("[" + idx + "].idx", String.format("%02X", idx));
		        		nfcs.set("[" + idx + "].status", "0");
		        		nfcs.set("[" + idx + "].nfc_name", String.format("Apple %02X", idx));
		        		nfcs.set("[" + idx + "].create_date", "" + current / 1000);
	        		}
	        	}
	        	this.setData(dev);
	        	// Reset here and set to 1 when the 303169 reply reaches onNotify.
	        	_loaded = 0;
	        	CmdHelper.ctrlAction(_widget, "actions.device.303169", _vid, _trans);
	        } else {
	        	// More than 3000 ms must pass since the last query; reappearing after 2 s sends
	        	// nothing, and queryTime is updated before the action is sent.
	        	if (System.currentTimeMillis() - queryTime > 3000) {
	        		queryTime = System.currentTimeMillis();
		            String code = _vcfg.get("didAppear");
		            if (!code.isEmpty())
		                CmdHelper.ctrlAction(_widget, code, _vid, _trans);
	            }
	        }
        }

        super.viewDidAppear();
    }

    public void viewDidDisappear() {
    	super.viewDidDisappear();
    }

    public void onNotify(TreeNode istxn, TreeNode jobj) {
		jobj.node("body");
		// The response code selects which branch handles the message.
		String code = jobj.get("sys_head.code");
        if (UtilsField.bleMode()) {
        	if (code.equals("303169")) {
	        	_loaded = 1;
	        	String st = jobj.get("body.st");
	        	// Only a two-character value, one hex byte, is applied; other lengths leave
	        	// statuses unchanged.
	        	if (st.length() == 2) {
	                char[] sv = st.toCharArray();
	                char[] s = Hex.decodeHex(sv);
		        	TreeNode dev = UtilsField.curdev();
		        	long current = System.currentTimeMillis(); 
		        	TreeNode nfcs = null;
		        	if (dev != null)
		        		nfcs = dev.node("nfcs");
		        	else
		        		nfcs = UtilsApp.gsSwap();
	        		// each bit of the status byte marks one slot as active
	        		for (int idx = 0; idx < 7; idx++) {
		        		// Bit idx sets slot idx; for st "05" slots 0 and 2 get "1" and the other
		        		// five get "0", and bit 7 is never read.
		        		nfcs.set("[" + idx + "].status", ((s[0] & (1 << idx)) > 0) ? "1" : "0");
	        		}
	        		
	        		// Adapter changes are posted to the UI thread, where Android requires list
	        		// adapters to be notified.
	        		MainActivity.topActivity().runOnUiThread(new Runnable() {
			            public void run() {
			        		_adapter.notifyDataSetChanged();
			            }
			        });
	            }
	        }
        } else {
            // Outside BLE mode the code is matched against the codes set in view config: txncode,
            // updcode and its two variants, addcode and delcode.
            if (code.equals(_vcfg.get("txncode"))) { 
                TreeNode dev = UtilsField.curdev();
                long current = System.currentTimeMillis();
                if (dev != null) {
                	TreeNode nfcs = dev.node("nfcs");
                	// The full row set is copied into the device node and the list is rebuilt;
                	// with no device the response is ignored.
                	nfcs.copy(jobj.node("body.rows"));
                	this.setData(dev);
    	        }
            } else if (code.equals(_vcfg.get("updcode")) ||
            				code.equals(_vcfg.get("updcode2")) ||
            				code.equals(_vcfg.get("updcode3"))) {
            	if (!jobj.get("body.idx").isEmpty()) {
	                int idx = jobj.getInt("body.idx");
	                // body.idx is a list position; positions past the end are ignored and the row
	                // node is updated in place.
	                if (_list.size() > idx) {
		                _rows.node(_list.get(idx)).copy(jobj.node("body"));; 
	    	            MainActivity.topActivity().runOnUiThread(new Runnable() {
	    		            public void run() {
	    		        		_adapter.notifyDataSetChanged();
	    		            }
	    		        });
	                }
                }
            } else if (code.equals(_vcfg.get("addcode"))) {
    	        MainActivity.topActivity().runOnUiThread(new Runnable() {
		            public void run() {
		            	// New keys start at size + 1 and skip taken keys: with 3 rows the key is
		            	// "[0004]", or "[0005]" if "[0004]" exists.
		            	int idx = _list.size() + 1;
		                String n = String.format("[%04X]", idx++);
		            	while (_rows.has(n))
		            		n = String.format("[%04X]", idx++);
		                _list.add(n);
		                _rows.node(n).copy(jobj.node("body")); 
		        		_adapter.notifyDataSetChanged();
		            }
		        });
            } else if (code.equals(_vcfg.get("delcode"))) {
            	if (!jobj.get("body.idx").isEmpty()) {
		            int idx = jobj.getInt("body.idx");
	    			MainActivity.topActivity().runOnUiThread(new Runnable() {
			            public void run() {
			                // Bounds are checked when the runnable runs, against the list as it is
			                // then.
			                if (_list.size() > idx) {
			                	// The key is erased from _rows before it is removed from _list, so
			                	// both lose the same row.
			                	_rows.erase(_list.get(idx));
				                _list.remove(idx);
				        		_adapter.notifyDataSetChanged();
			                }
			            }
			        });
            	}
            }
        }
    }
    
    /**
     * Runs on the UI thread so _list and _rows do not change while the adapter reads them. Rows
     * come from the device's "nfcs" node, or an empty node when dev is null, are mirrored into the
     * global trans store, and their keys are re-listed in enumerator order.
     */
    public void setData(final TreeNode dev) {
        MainActivity.topActivity().runOnUiThread(new Runnable() {
            public void run() {
		        _list.clear();
		        if (dev != null)
		        	_rows = dev.node("nfcs");
		        else
		            _rows = new TreeNode();
		        
		        // Cleared before the copy so rows no longer on the device do not remain in the
		        // store.
		        UtilsApp.gsTrans().node(_trans).clear();
		        UtilsApp.gsTrans().node(_trans).copy(_rows);

		        for (String n : _rows.enumerator(-1)) {
		        	_list.add(n);
		        }
        		_adapter.notifyDataSetChanged();
            }
        });
    }

	public void refreshData(int serial, TreeNode data) {
	}

}
