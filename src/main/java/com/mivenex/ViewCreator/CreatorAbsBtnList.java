/*
 * Wraps a ButtonListView as a page element. create sizes it from the node and gives it a rect of
 * its own size at the origin. updateField shows or hides it and swaps its background from values
 * in the data. Language and _trans changes are forwarded to the inner view, which keeps its own
 * copy of _trans.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.ButtonListView;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsBtnList extends IViewCreator {
	ButtonListView _view;
	int _input;
	String _simg;
	@Override
	public void changeLang(TreeNode data){
		if(_view!=null)
			_view.changeLang(data);
	}
	@Override
	public void onResize() {
		initSize();
		RelativeLayout.LayoutParams pa = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		pa.leftMargin = (int) il;
		pa.topMargin = (int)it;
		pa.width =  (int) iw;
		pa.height = (int) ih;
		_view.setLayoutParams(pa);
	}
	
	//同时更新按钮列表的 _trans
	@Override
	public void setTrans(String idx){
		_trans = idx;
		if(_view!=null)
			_view._trans = idx;
	}
	
	@Override
	public int create(int idx, MyRelativeLayout page, TreeNode node, Rect prect, float dw) {
		// The inner view gets a rect at 0,0 with the element's pixel size rather than its position
		// on the page, e.g. iw 300 and ih 60 give 0,0,300,60.
		Rect nrect = new Rect();
		super.create(idx,page,node,prect,dw);
		_view = new ButtonListView(idx,page,_widget);
		_prect = new Rect(prect);
		_node = node; 
		_parent = page;
		initSize();
		RelativeLayout.LayoutParams pa = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		pa.leftMargin = (int) il;
		pa.topMargin = (int)it;
		pa.width = (int) iw;
		pa.height = (int) ih;
		nrect.left = 0; nrect.top = 0;
		nrect.right = pa.width; nrect.bottom = pa.height;		
		_view.initView(_node, nrect);
		page.addView(_view, pa);
		if(node.get("hasspace").equals("1"))
			return (int)ih;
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
		// Visibility is read from visibile.<value of field>, falling back to visibile.default when
		// the value or the lookup is empty; "1" or "true" shows the view. Without a field key,
		// inputs stays 0 and neither visibility nor background changes.
		int inputs = 0;	
		TreeNode visi = _node.node("visibile");
		String field = _node.get("field");
		if(!field.isEmpty()){
			String fvue = data.get(field);
			if(fvue.isEmpty())
				fvue = "default";
			String simg = visi.get(fvue);
			if(simg.isEmpty())
				simg = visi.get("default");
			if(simg.equals("1") || simg.equalsIgnoreCase("true")){
				if(_view.getVisibility()!=android.view.View.VISIBLE)
					_view.setVisibility(android.view.View.VISIBLE);
				inputs = 1;		
			}else{
				if(_view.getVisibility()!=android.view.View.GONE)
					_view.setVisibility(android.view.View.GONE);
				inputs = 0;		
			}		
		}		
		// The background key joins the values of field, field1, field2 and so on, stopping at the
		// first empty value; e.g. values x and y followed by an empty one give the key xy under
		// image, with image.default as the fallback.
		if(inputs == 1){
			String simg = "";
			TreeNode items = _node.node("image");
			field = _node.get("field");
			int idx = 0;
			String svls = "";
			while(true){				
				String svl = data.get(field);				
				svls += svl;
				idx++;				
				field = _node.get("field" + idx);
				if(svl.isEmpty())
					break;
			}
			if(svls.isEmpty())
				svls = "default";
			simg = items.get(svls);
			if(simg.isEmpty())
				simg = items.get("default");
			// The drawable is reloaded only when the chosen name changes. With no match, both the
			// background and _simg are cleared, so a later match loads again.
			if(!simg.isEmpty()){
				if(!simg.equals(_simg)){
					_simg = simg;
					_view.setBackground(ImageLoader.getDrawable(_view.getContext(),_simg));
				}	
			}else{
				_simg = null;
				_view.setBackgroundResource(0);
			}
		}
		return true;
	}

	@Override
	public boolean setField(TreeNode data) {
		return true;
	}	
}
