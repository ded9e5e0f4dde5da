/*
 * Turns a layout node into a push-to-talk image button. A press starts speech recognition, a
 * release finishes it and a cancelled gesture cancels it. Each of these swaps the background
 * between the normal and selected images, sets the shared "showvoice" config flag and sends an
 * update. create must run first: onResize and updateField rely on the _view and _node it sets.
 */
package com.mivenex.ViewCreator;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.speech.SpeechRecognizer;

public class CreatorAbsVoice extends IViewCreator {	
	ImageButton _view;
	/**
	 * Wall-clock milliseconds of the latest press, stored on each ACTION_DOWN.
	 */
	long _t;
	String _imgNor, _imgSel;
	/**
	 * Milliseconds read from the node's "delay" key, used by postDelay; 0 when the node has none.
	 */
	int    _delay = 0;
	
	
	/**
	 * Bound to the main looper, so posted runnables run on the UI thread that owns the speech
	 * calls and views.
	 */
	protected final Handler mHandler = new Handler(Looper.getMainLooper());	    
	
	/**
	 * Recomputes il/it/iw/ih from the current geometry and reapplies them as margins and size;
	 * needs the _view built by create.
	 */
	public void onResize() {
		initSize();	
		
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	    rp.leftMargin = (int)il;
	    rp.topMargin = (int)it;
	    rp.width = (int)iw;
	    rp.height = (int)ih;	    
		_view.setLayoutParams(rp);
	}	
	
	@SuppressLint("ClickableViewAccessibility")
	public int create(int idx, MyRelativeLayout layout, TreeNode node, Rect prect, float dp) {
		super.create(idx, layout, node, prect, dp);
		
		_vidx = idx;
		_trans = layout.trans();
		_prect = new Rect(prect);
		_node = node;
		_parent = layout;		
		
		initSize();
		_gv = _view = new ImageButton(layout.getContext());
		_delay = _node.getInt("delay");
		
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	    rp.leftMargin = (int)il;
	    rp.topMargin = (int)it;
	    rp.width = (int)iw;
	    rp.height = (int)ih;
	    

	    _imgNor = _node.get("status.normal");
	    _imgSel = _node.get("status.selected");
	    float alpha = _node.getFloat("status.alpha");
	    // Anything other than exactly "1", including a missing key, hides the button with GONE so
	    // it takes no layout space.
	    if(!node.get("visibile.default").equals("1")){
	    	_view.setVisibility(View.GONE);
	    }	    
	    _view.setBackground(ImageLoader.getDrawable(_view.getContext(), _imgNor));

	    // A name starting with '@' is resolved as a packaged resource and replaces the ImageLoader
	    // background; the braced block below runs in either case.
	    if(!_imgNor.isEmpty() && _imgNor.charAt(0) == '@')
		    _view.setBackgroundResource(ResUtil.getDraw(_imgNor));
	    {
	    	_view.setOnTouchListener(new View.OnTouchListener() {	    		
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						SpeechRecognizer.begin();
						_t = System.currentTimeMillis();
						_view.setBackground(ImageLoader.getDrawable(_view.getContext(), _imgSel));	 
						UtilsField.config().set("showvoice", "1");
						UtilsField.sendUpdate(0, null);
						break;
					// Returning false lets the view's own touch handling also see the release,
					// while DOWN and CANCEL are consumed by the final return.
					case MotionEvent.ACTION_UP:
						SpeechRecognizer.finish();		
						_view.setBackground(ImageLoader.getDrawable(_view.getContext(), _imgNor));	
						UtilsField.config().set("showvoice", "0");
						UtilsField.sendUpdate(0, null);
						return false;
					case MotionEvent.ACTION_CANCEL:
						SpeechRecognizer.cancel();							
						_view.setBackground(ImageLoader.getDrawable(_view.getContext(), _imgNor));	
						
						UtilsField.config().set("showvoice", "0");
						UtilsField.sendUpdate(0, null);
						break;
					default:
						break;
					}
				
					return true;
				}
			});	    	
	    }
	    	
	    
	    // Zero, negative or missing alpha is ignored, so the view keeps its default opacity; an
	    // exact 0 cannot be set from the node.
	    if(alpha > 0.0001)
	    	_view.setAlpha(alpha);			
		layout.addView(_view, rp);
	    
		return 0;		
	} 
	
	/**
	 * Schedules SpeechRecognizer.finish() on the main thread after _delay milliseconds.
	 */
	private void postDelay() {
		mHandler.postDelayed(new Runnable() {	    				
			@Override
			public void run() {
				SpeechRecognizer.finish();						
			}
		}, _delay);		    			

	}

	
	public boolean setField(TreeNode tn) {
		return true;
	}	
	
	

	/**
	 * Maps the bound field's value through the "visibile" subtree. Example: tn has state="", and
	 * visibile.empty exists, so the lookup key is "empty". Example: state="2" with no visibile.2
	 * entry falls back to visibile.default. Only "1" or "true" shows the view. With no "field"
	 * key, visibility is left unchanged.
	 */
	public boolean updateField(TreeNode tn) {
		TreeNode visibile = _node.node("visibile");
		String field = _node.get("field");
		if(!field.isEmpty()){
			String val = tn.get(field);
			if(val.isEmpty()){
				String key = "default";
				if(!visibile.get("empty").isEmpty())
					key = "empty";    		    		
				val = key;
			}		    	    
			String vis = visibile.get(val);
			if(vis.isEmpty())
				vis = visibile.get("default");
			
			if(vis.equals("1") || vis.equalsIgnoreCase("true")){
				if(_view.getVisibility() != View.VISIBLE)
					_view.setVisibility(View.VISIBLE);
			}
			else {
				if(_view.getVisibility() != View.GONE)
					_view.setVisibility(View.GONE);
			}
		}

		return true;
	}
	
	public String getLabel(){ return null;}
	public boolean verify(){ return false;}
	

}
