/*
 * Creates a text button on a page from a config node, wires tap and long tap to view actions, and
 * sets its caption through changeLang. changeLang shows "V" plus the app version when version is
 * "1". Otherwise it shows label_prefix followed by the localized label, or by the localized text
 * when the label is empty. create must run first because changeLang and onResize use _view and
 * _node.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsBtn extends IViewCreator {
	Button _view;
	
	@Override
	public void changeLang(TreeNode data){
		if(_node.get("version").equals("1")){
			_view.setText("V"+Distribute.getAppVersion());
		}else{
			String txt = Lang.get(_node,"label");
			if(txt.isEmpty())
				txt = Lang.get(_node,"text");		
			_view.setText(Lang.get(_node,"label_prefix")+txt);
		}
	}
	@Override
	public void onResize() {
		initSize();
		RelativeLayout.LayoutParams pa = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		pa.leftMargin = (int) il;
		pa.topMargin = (int)it;
		pa.width = (int) iw;
		pa.height = (int) ih;
		_view.setLayoutParams(pa);
	}
	
	@Override
	public int create(int idx, MyRelativeLayout page, TreeNode node, Rect prect, float dw) {
		super.create(idx,page,node,prect,dw);
		_view = new Button(page.getContext());
		_gv = (View)_view;
		_vidx = idx;
		_prect = new Rect(prect);
		_node = node; 
		_parent = page;
		initSize();
		RelativeLayout.LayoutParams pa = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		pa.leftMargin = (int) il;
		pa.topMargin = (int)it;
		pa.width = (int) iw;
		pa.height = (int) ih;
		if(!node.get("visibile.default").equals("1")){
			_view.setVisibility(android.view.View.GONE);
		}
		_view.setPadding(5, 5, 5, 5);
		// The raw label or text set here is replaced by the localized caption when changeLang runs
		// later in create.
		if(_node.get("label").isEmpty())
			_view.setText(_node.get("text"));
		else
			_view.setText(_node.get("label"));
        styleButton(_view);
    	// The long tap runs the longclick child node and returns true, which consumes the event so
    	// no normal click follows. Both handlers append trans_subfix to _trans when the tap
    	// happens.
    	if(_node.has("longclick")){
    		_view.setOnLongClickListener(new View.OnLongClickListener(){
    			@Override
    			public boolean onLongClick(View v) {
    				CmdHelper.viewAction(_vidx, _widget, _node.node("longclick"), null, _trans + _node.get("trans_subfix"));
    				return true;
    			}
    		});
    	}
        // Only nodes with an action key get a click handler, and the whole node is passed to
        // viewAction.
        if(_node.has("action")){
			_view.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					CmdHelper.viewAction(_vidx, _widget, _node, null, _trans + _node.get("trans_subfix"));
				}
			});
		}
		changeLang(null);
		page.addView(_view, pa);
		// A service button is hidden when both the app config's application.service.call and the
		// runtime service_call are empty.
		if(_node.get("service").equals("1") && UtilsApp.gsAppCfg().get("application.service.call").isEmpty() && UtilsField.runtime().get("service_call").isEmpty())
			_view.setVisibility(android.view.View.GONE);
		return 0;
	}

	@Override
	public String getLabel() {
		return null;
	}

	@Override
	public boolean verify() {
		return false;
	}

	@Override
	public boolean updateField(TreeNode data) {
		return true;
	}

	@Override
	public boolean setField(TreeNode data) {
		return true;
	}
}
