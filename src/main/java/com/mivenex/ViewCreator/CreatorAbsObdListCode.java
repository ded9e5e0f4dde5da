/*
 * Builds a list widget with two modes, chosen by the node's "faultscroll" flag. In sweep mode,
 * create fills the rows from every code in the app's "dict.obd" dictionary. viewDidAppear then
 * starts a Handler loop in which setTimer moves the selection every 2 ms, asks the device for
 * status and faults partway through, and ends in showResult, which marks the scan finished, sets
 * the "fengine" flag and hides the list. In result mode, initFaultList rebuilds the rows from the
 * current device's "lloc.obd" faults at creation and on each updateField call. mFaultCode is the
 * shared row data, and the adapter reads it in reverse order when it draws.
 */
package com.mivenex.ViewCreator;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.ble.BluetoothLeOBD_Ble;
import com.mivenex.core.R;

import java.util.Set;

// Shows the OBD fault codes of the current device in a list view.
public class CreatorAbsObdListCode extends IViewCreator {
	/**
	 * Taken from "visibile.field", or from "field" when that is empty; it is only written here.
	 */
	String     _hidden_field;
	ListView   _list;
	ImageView  _img;
  private MyListAdapter adapter;
  /**
   * Rows as "code:description"; the array starts empty, so getCount is zero until a fill method
   * runs.
   */
  private String mFaultCode[] = new String[0];

	@Override
	public int create(int idx, final MyRelativeLayout parent, TreeNode viewnode, Rect prect, float trans) {
		super.create(idx, parent, viewnode, prect, trans);

    _list = new ListView(parent.getContext());
		_vidx  = idx;
		_trans = parent.trans();
		_prect = new Rect(prect);
		_node = viewnode;
    _parent = parent;

		initSize();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.leftMargin  = (int)il;
		params.topMargin   = (int)it;
		params.width  = (int)iw;
		params.height = (int)ih;

		String path = viewnode.get("style.label.background");
		if (!path.isEmpty()) 
                _list.setBackground(ImageLoader.getDrawable(_list.getContext(), path));
		else if (viewnode.has("style.label.layer"))
                _list.setBackground(DensityUtil.getLayer(viewnode.node("style.label.layer")));
    // The list starts hidden unless "visibile.default" is exactly "1".
    if (!viewnode.get("visibile.default").equals("1")) _list.setVisibility(View.GONE);
		_hidden_field = viewnode.get("visibile.field"); 
    if (_hidden_field.isEmpty()) 
      _hidden_field = viewnode.get("field"); 
		
    // updateField ignores the node it gets; in result mode this only fills the list early, and
    // create fills it again below.
    if (ViewHelper.hasBind(viewnode)) {
      TreeNode node = new TreeNode();
      node.set(_node.get("field"), ViewHelper.getBind(viewnode));
      updateField(node);
    }
		parent.addView(_list, params);

    // Sweep mode loads the whole dictionary and selects the last row, which the reversed adapter
    // draws as mFaultCode[0]; the sweep itself waits for viewDidAppear.
    if (_node.get("faultscroll").equals("1")) {
      initFaultCode();
      initFault();
    }
    else {
      initFaultList();
    }
		// Space is reserved in the parent only when the node has "hasspace".
		return viewnode.has("hasspace") ? params.height : 0;
	}

	@Override
	public void onResize() {
		initSize();
		// The height set below replaces WRAP_CONTENT, so the list keeps the computed size.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin  = (int)il;
		params.topMargin   = (int)it;
		params.width   = (int)iw;
		params.height  = (int)ih;

		_list.setLayoutParams(params);
	}

  public void initFaultList() {
    TreeNode curdev = UtilsField.curdev();
    if (curdev != null) {
      TreeNode obd = curdev.node("lloc.obd");
      // With a zero fault count mFaultCode is emptied; without a current device it keeps its
      // previous value.
      if (obd.getInt("fcount") > 0) {
        Set<String> fcodes = obd.node("fault").enumerator(-1);
        mFaultCode = new String[fcodes.size()];
        int ii = 0;
        for (String fc: fcodes) {
          // Each enumerated code is looked up in the app's "dict.obd" dictionary for its
          // description.
          mFaultCode[ii] = fc+":"+UtilsApp.gsAppCfg().get("dict.obd."+fc);
          ii++;
        }
      } else {
        mFaultCode = new String[0];
      }
    }
    // A new adapter is set even when mFaultCode is unchanged, so the list redraws from the current
    // array.
    adapter = new MyListAdapter(_parent.getContext());
    _list.setAdapter(adapter);
  }

  private int mFaultCount = 0;
  /**
   * Step counter of the sweep; viewDidAppear resets it to zero, and setTimer increments it before
   * each step.
   */
  private int mFlatPos = 0;
  public void initFault() {
    adapter = new MyListAdapter(_parent.getContext());
    _list.setAdapter(adapter);
    _list.setSelection(mFaultCode.length-1);
  }
  /**
   * Runs mRunable, so each posted call re-enters setTimer until the sweep ends.
   */
  public Handler hTimer = new Handler();

  public Runnable mRunable = new Runnable() {
    @Override
    public void run() {
      setTimer();
    }
  };

  /**
   * Fills mFaultCode with every fault code of the app dictionary, as "code:description", for the
   * sweep that setTimer runs through; mFaultCount is the number of codes swept.
   */
  public void initFaultCode() {
    Set<String> fcodes = UtilsApp.gsAppCfg().node("dict.obd").enumerator(-1);
    mFaultCode = new String[fcodes.size()];
    int ii = 0;
    for (String fc: fcodes) {
      mFaultCode[ii] = fc+":"+UtilsApp.gsAppCfg().get("dict.obd."+fc);
      ii++;
    }
    mFaultCount = mFaultCode.length;
  }
	
	@Override
	public String getLabel(){
		return null;
	}
	@Override
	public boolean setField(TreeNode node){
		return true;
	}
	@Override
	public boolean updateField(TreeNode node){
		_node.node("visibile");
		_node.get("field");
		// The result list shows the faults that the scan's status queries brought.
		if (!_node.get("faultscroll").equals("1")) initFaultList();
		return true;
	}
	@Override
	public boolean verify(){
		return false;
	}
	
	@Override
	public void changeLang(TreeNode node){
	}
	
	@Override
	public void viewDidAppear(){
		super.viewDidAppear();
		
		if(hTimer==null){
			hTimer = new Handler();
		}
		TreeNode node = UtilsField.curdev();
		if(node != null){
			// Resetting "scanfin" to "0" marks a new scan; showResult sets it back to "1".
			node.set("scanfin", "0");
		}
		String faultscroll = _node.get("faultscroll");
		if (faultscroll.equals("1"))
		{//查看故障码
			// The device is queried and asked for its faults before the first step; setTimer then
			// runs that step at once and posts the rest.
			CmdHelper.ctrlAction(_widget, "actions.obd.check_onl", -1, _trans);
			BluetoothLeOBD_Ble ble = MyApplication.getObdble4();
			if(ble!=null && ble.bleobd!=null){
				ble.bleobd.cmdGetFault();
			}
			mFlatPos = 0;
			setTimer();
		}
	}
	

    public class MyListAdapter extends BaseAdapter {  
        private LayoutInflater mInflater;

        public MyListAdapter(Context context) {  
            this.mInflater = LayoutInflater.from(context);
        }
        
        @Override  
        public int getCount() {  
            // The row count follows the array length, so a reassigned mFaultCode shows only after
            // a new adapter is set.
            return mFaultCode.length;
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
       	 ListHolder holder = null;

         if (convertView == null) {
        	 holder = new ListHolder();
	             if (_node.get("faultscroll").equals("1"))
	             {//查看故障码
	                 convertView = mInflater.inflate(R.layout.dev_fault_sweep_item, null);
	             }
	             else
	             {
	            	 convertView = mInflater.inflate(R.layout.dev_fault_list_item, null);
	             }
	                holder.info = (TextView)convertView.findViewById(R.id.text);  
	           	        
	                convertView.setTag(holder);
	            }else {
	            holder = (ListHolder)convertView.getTag();
	        }
	        
	        // list is shown in reverse order
	        if(position < mFaultCode.length){
	        	// Position p shows mFaultCode[length-p-1]; with three codes, position 0 shows
	        	// mFaultCode[2] and position 2 shows mFaultCode[0].
	        	int index = mFaultCode.length - position - 1;
	        	holder.info.setText(mFaultCode[index]);
	        }

            return convertView;  
        }
    }  
	public final class ListHolder {
	    public TextView info;
	}
	
	private void showResult(){
		TreeNode node = UtilsField.curdev();
		if(node!=null){
			node.set("scanfin", "1");
			// The engine flag is "1" only when the device reports a positive fault count and its
			// fault node is not empty.
			if(node.getInt("lloc.obd.fcount")>0 && node.node("lloc.obd.fault").size()>0){
				node.set("lloc.obd.fengine", "1");
			}else{
				node.set("lloc.obd.fengine", "0");
			}
			SendAction.queryDevSt();
		}
		// The list is hidden even when there is no current device.
		_list.setVisibility(View.GONE);
		UtilsField.sendUpdate(0, null);
	}
	public void setTimer(){//不断旋转查看故障码
		++mFlatPos;
		if(_list==null) return;
		// The sweep covers only the first third of the codes. With mFaultCount 30, steps 1 to 9
		// select positions 28 down to 20, and the reversed adapter makes the selected row
		// mFaultCode[mFlatPos]; step 10 calls showResult.
		int sweepCount = mFaultCount / 3;
		if (mFlatPos < sweepCount){
			int duration = (int)((((mFlatPos)*100)/ (mFaultCount - 1)));//进度条
			int pos=mFaultCount - mFlatPos - 1;
			_list.setSelection(pos);
			// Reposting mRunable every 2 ms keeps the loop going; without a Handler, the sweep
			// stops at this step.
			if(hTimer!=null) hTimer.postDelayed(mRunable, 2);
			// At one fifth of the codes (step 6 of 30), the device status is queried and faults
			// are requested again.
			if(mFlatPos==mFaultCount/5){
				SendAction.queryDevSt();
				BluetoothLeOBD_Ble ble = MyApplication.getObdble4();
				if(ble!=null && ble.bleobd!=null){
					ble.bleobd.cmdGetFault();
				}
			}
			if(mFlatPos==mFaultCount/3){//获取故障完成
				SendAction.queryDevSt();
				BluetoothLeOBD_Ble ble = MyApplication.getObdble4();
				if(ble!=null && ble.bleobd!=null){
					ble.bleobd.cmdGetFault();
				}
			}
		}else{
			showResult();
		}
	}
}
