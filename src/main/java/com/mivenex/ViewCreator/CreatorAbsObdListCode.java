package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;

import java.util.Set;

// Shows the OBD fault codes of the current device in a list view.
public class CreatorAbsObdListCode extends IViewCreator {
	String     _hidden_field;
	ListView   _list;
	ImageView  _img;
  private MyListAdapter adapter;
  private String mFaultCode[];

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
    // Falls back to the bound "field" when no separate visibility field is given.
    if (_hidden_field.isEmpty()) 
      _hidden_field = viewnode.get("field"); 
		
    if (ViewHelper.hasBind(viewnode)) {
      TreeNode node = new TreeNode();
      node.set(_node.get("field"), ViewHelper.getBind(viewnode));
      updateField(node);
    }
		parent.addView(_list, params);

    if (_node.get("faultscroll").equals("1")) {
      initFaultCode();
      initFault();
    }
    else {
      initFaultList();
    }
		// Reserves the list's height in the parent's layout only when the node has "hasspace";
		// otherwise the caller gets 0 and lays the next view over it.
		return viewnode.has("hasspace") ? params.height : 0;
	}

	@Override
	public void onResize() {
		initSize();
		// Width and height are set explicitly below, so the MATCH_PARENT and WRAP_CONTENT
		// arguments are overridden.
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
      // With a zero fault count mFaultCode keeps its previous value, which may be null or codes
      // from an earlier device.
      if (obd.getInt("fcount") > 0) {
        Set<String> fcodes = obd.node("fault").enumerator(-1);
        // The array holds exactly the enumerated fault keys, in the set's iteration order, each as
        // "code:description" from the app dictionary.
        mFaultCode = new String[fcodes.size()];
        int ii = 0;
        for (String fc: fcodes) {
          mFaultCode[ii] = fc+":"+UtilsApp.gsAppCfg().get("dict.obd."+fc);
          ii++;
        }
      }
    }
    adapter = new MyListAdapter(_parent.getContext());
    _list.setAdapter(adapter);
  }

  private int mFaultCount = 0;
  private int mFlatPos = 0;
  public void initFault() {
    adapter = new MyListAdapter(_parent.getContext());
    _list.setAdapter(adapter);
    // mFaultCode is set only by initFaultList or initFaultCode; selecting length-1 scrolls to the
    // last fault code, and with no codes the index is -1.
    _list.setSelection(mFaultCode.length-1);
  }
  public Handler hTimer = new Handler();

  public Runnable mRunable = new Runnable() {
    @Override
    public void run() {
      setTimer();
    }
  };
}
