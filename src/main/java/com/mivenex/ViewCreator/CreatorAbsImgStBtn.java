/*
 * Builds a configurable image button inside a MyRelativeLayout from a TreeNode, with normal,
 * pressed and optional rotating-overlay images and an optional separate hit area. Touches drive
 * the pressed look, sound, the hold timer (tkeep), repeated-click counting (continue) and the
 * rotation, and each path ends in CmdHelper actions taken from the current status node _act. The
 * fields _keep, _pstart, _tdown and tami are shared by the touch, click, timer and animation
 * callbacks to decide which of them may still fire. updateField later picks the visibility and
 * status entry from bound data, swapping _act and the images; setField reports the click count
 * back.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.LImageButton;
import com.mivenex.View.LImageView;
import com.mivenex.View.MyRelativeLayout;

import java.util.List;

public class CreatorAbsImgStBtn extends IViewCreator{
	  LImageButton _view;
	  LImageView _rotate;
	  /**
	   * Image paths for the current state; updateField replaces them when bound data selects
	   * another status entry.
	   */
	  String _imgNor;
	  String _imgSel;
	  String _imgRo;
	  /**
	   * Status node whose action runs on click, hold expiry or rotation end; starts as
	   * status.default.
	   */
	  TreeNode _act;
	  View _clickview;
	  /**
	   * Time of the last click-fired action, used for the 900 ms debounce in the click listener.
	   */
	  long _lsact = 0;

	  /**
	   * Counted releases in continue mode; _h resets it once clicking pauses, and setField reports
	   * it.
	   */
	  int _count=0;
	  long _clkt=0;
	  // Fires the default action once continuous clicking has stopped
	  Handler _h = new Handler(Looper.getMainLooper(),new Handler.Callback() {
	        @Override
	        public boolean handleMessage(Message msg) {
	          long t = System.currentTimeMillis();
	          // Each counted release posts a message 750 ms later, and only one arriving over 700
	          // ms after the latest release acts: releases at 0 and 300 ms give messages at 750
	          // (450 ms since, ignored) and 1050 (750 ms, fires).
	          if (t - _clkt > 700 ){
	        	  if ( _act != null ){
	        		  // In hold mode the action comes from the waitTimeout timer, so here only the
	        		  // waiting effects stop.
	        		  if ( _node.getInt("tkeep") > 0 ){
	        			  stopWaitAmi();
	        		  }else{
	        			_lsact = t;
	        			CmdHelper.viewAction(_vidx,_widget,_act,null,_trans);		        		  
	        		  }
	        	  }
	        	  _count = 0;
	          }
	          return false;
	        }
	      });

	@Override
	public int create(int vidx,MyRelativeLayout parent, TreeNode node, Rect rc,float zoom) {
		super.create(vidx,parent, node, rc,zoom);
		_view = new LImageButton(parent.getContext());
		_gv = _view;
		_vidx = vidx;
		_trans = parent.trans();
		_prect = new Rect(rc);
		_node = node;
		_parent = parent;

		initSize();
		RelativeLayout.LayoutParams rl1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rl1.leftMargin = (int)il;
		rl1.topMargin = (int)it;
		rl1.width = 	(int)iw;
		rl1.height = 	(int)ih;

		_imgNor = _node.get("status.default.normal");
		_imgSel = _node.get("status.default.selected");
		_imgRo = _node.get("status.default.rotate");
		// The overlay exists only when the default state names a rotate image; later code tests
		// _rotate for null.
		if ( !_imgRo.isEmpty()){
			_rotate = new LImageView(parent.getContext());
            _rotate.setImage(_imgRo);
		}
		_act = _node.node("status.default");
		_view.setImage(_imgNor);
		
		_clickview = _view;
		RelativeLayout.LayoutParams rl1_e = null;
		// event_bound gives the hit area as fractions of the button size: left 0.25 on a 200 px
		// wide button at il 10 puts the touch view at 60 px.
		if ( _node.has("event_bound") ){
			_clickview  = new View(parent.getContext());
			 rl1_e = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			rl1_e.leftMargin = (int)(il+_node.getFloat("event_bound.left")*iw);
			rl1_e.topMargin = (int)(it+_node.getFloat("event_bound.top")*ih);
			rl1_e.width = 	(int)(_node.getFloat("event_bound.width")*iw);
			rl1_e.height = 	(int)(_node.getFloat("event_bound.height")*ih);			
			
	    }
		_clickview.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent ev) {
				long t = System.currentTimeMillis();
		    	if ( ev.getAction() == MotionEvent.ACTION_DOWN || 
		    		 ev.getAction() == MotionEvent.ACTION_BUTTON_PRESS ||
		    		 ev.getAction() == MotionEvent.ACTION_HOVER_ENTER ||
		    		 ev.getAction() == MotionEvent.ACTION_MOVE 
		    	   ){
		    		// _pstart stays zero until waitTimeout sets it, so repeated MOVE events in one
		    		// press start the hold timer once.
		    		if ( _node.getInt("tkeep") > 0 && _pstart == 0){
		    			_keep++;
		    			waitTimeout();
		    		}
		    		if ( !_imgRo.isEmpty()){
		    			startRotate();
		    		}
		      		if ( !_imgSel.isEmpty()){
		    			_view.setImage(_imgSel);
		    		}
		    		
		    		// Sound plays on the initial press only, not on every MOVE.
		    		if ( ev.getAction() == MotionEvent.ACTION_DOWN ||
		    			 ev.getAction() == MotionEvent.ACTION_BUTTON_PRESS ||
		    			 ev.getAction() == MotionEvent.ACTION_HOVER_ENTER 
		    		   ){
		    			if ( !_node.get("audio").isEmpty() ){
		    				MediaUtil.onMP(_node.get("audio"), _parent.getContext(),0);
		    			}
		    		}
		    	} else  {
			    	  // Any other action, such as release or cancel, ends the press; in continue
			    	  // mode it also counts a click, skipping releases within 100 ms of the
			    	  // previous counted one.
			    	  if ( !_node.get("continue").isEmpty()){
			    		  if ( t - _clkt > 100 ){
			    			  _clkt = t;
			    			  _count++;
			    			  _h.sendEmptyMessageDelayed(0, 750);
			    			  // The value "continue" means the current state's own continue
			    			  // command; any other value is the command itself.
			    			  if (_node.get("continue").equals("continue") && _act != null){
			    				  CmdHelper.callAction(_act.get("continue"),_vidx,_trans);
			    			  }else{
			    				  CmdHelper.callAction(_node.get("continue"),_vidx,_trans);			    				  
			    			  }
			    		  }
			    	  }
		    		_pstart = 0;
		    		// Bumping _keep makes a pending waitTimeout runnable see a changed sequence
		    		// and do nothing, so releasing before tkeep ms cancels the hold action.
		    		_keep++;
		    		stopWaitAmi();
		      		_view.setImage(_imgNor);
		    		stopRotate();
		    	}
		    	// Returning false leaves the event unconsumed, so click and long-click listeners
		    	// still get it.
		    	return false;
		      }
		});
		// With a rotate image and no tkeep, no click listener is set; the action comes from a
		// completed rotation in startRotate.
		if ( _imgRo.isEmpty() || _node.getInt("tkeep") > 0 ){
				_clickview.setOnClickListener(
				new View.OnClickListener() {
					  @Override
					  public void onClick(View vv) {	
						  // In continue mode actions go through the release branch and _h instead.
						  if ( !_node.get("continue").isEmpty()){
							  return;
						  }
						  if ( _act != null ){
			    				  if ( _node.getInt("tkeep") > 0 ){
			    					  stopWaitAmi();
			    				  }else{
			    					  	long tcur = System.currentTimeMillis();
			    					  	// Two clicks within 900 ms run the action once, unless
			    					  	// skipdelay is "1".
			    					  	if ( tcur - _lsact < 900 && !_node.get("skipdelay").equals("1") ){
			    					  		return;
			    					  	}
						    			_lsact = tcur;
					    				CmdHelper.viewAction(_vidx,_widget,_act,null,_trans);		        		  
			    				  }
			    		  }
			    		  _keep++;
			    		  _pstart = 0;
					  }
				});
		}
			
		if ( _node.has("longclick")){
			_view.setOnLongClickListener(new View.OnLongClickListener() {
		        public boolean onLongClick(View v) 
		        {
		        	if ( _node.has("longclick")){
		        		CmdHelper.viewAction(_vidx,_widget, _node.node("longclick"),null,_trans);
		        	}
		            return true;
		        }
		    }   );
		}
		// The button starts hidden unless visibile.default is "1".
		if ( !node.get("visibile.default").equals("1") ){
			_view.setVisibility(View.GONE);
		}
		// The overlay is added first so the button draws above it in the same rectangle; the hit
		// view goes last, on top of both.
		if ( _rotate != null ){
			parent.addView(_rotate,rl1);
		}
		parent.addView(_view,rl1);
		if ( rl1_e != null){
			parent.addView(_clickview,rl1_e);
		}
		return 0;
	}
	
	@Override
	public void onResize(){
		initSize();
		RelativeLayout.LayoutParams rl1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rl1.leftMargin = (int)il;
		rl1.topMargin = (int)it;
		rl1.width = 	(int)iw;
		rl1.height = 	(int)ih;
		// The button and the rotate overlay share one rectangle; the hit area is recomputed from it.
		_view.setLayoutParams(rl1);		
		if ( _rotate != null ){
			_rotate.setLayoutParams(rl1);
		}
		if ( _clickview != null && _clickview != _view ){
			RelativeLayout.LayoutParams rl1_e = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			rl1_e.leftMargin = (int)(il+_node.getFloat("event_bound.left")*iw);
			rl1_e.topMargin = (int)(it+_node.getFloat("event_bound.top")*ih);
			rl1_e.width = 	(int)(_node.getFloat("event_bound.width")*iw);
			rl1_e.height = 	(int)(_node.getFloat("event_bound.height")*ih);
			_clickview.setLayoutParams(rl1_e);
		}
	}
	
	Animation animation;
	private synchronized void startRotate(){	
		if ( _rotate == null ){
			return;
		}
		// tami holds the start time of a running rotation, so later press events do not restart
		// it.
		if ( tami > 0 ){
			return;
		}
		tami = System.currentTimeMillis();
        // One turn per second, repeated twice, so an uninterrupted run lasts about 3000 ms.
        animation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(1000);
        animation.setRepeatCount(2); 				
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());
		_rotate.setVisibility(View.VISIBLE);
		_rotate.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// Only a run lasting past 2900 ms, one the release did not cut short, fires the
				// action, and only outside hold mode.
				if ( tami > 0 && System.currentTimeMillis() - tami  > 2900 ){ 
					if ( _node.getInt("tkeep") == 0 ){
						CmdHelper.viewAction(_vidx,_widget, _act, null,_trans);
					}
				}
				tami = 0;
			}
			@Override
			public void onAnimationRepeat(Animation ama) {
			}
        });		
	}
	private synchronized void stopRotate(){
		if (animation != null ){
			animation.cancel();
			animation = null;
		}
		if ( _rotate != null ){
			_rotate.setVisibility(View.GONE);
		} 
	}
	long tami = 0;
    private final Handler _htimer = new Handler(Looper.getMainLooper());
    /**
     * Sequence counter bumped on each hold start, release and click; timers compare it with the
     * value they captured.
     */
    int  _keep = 0; 
    long _pstart = 0;
    private Runnable _timercb=null;
    long _tdown = 0;
    
	/**
	 * Records the press time and schedules the rotation to stop after 3000 ms, replacing any
	 * pending timer.
	 */
	public void waitRotate(){
			_pstart = System.currentTimeMillis();
            if ( _timercb != null ){
                _htimer.removeCallbacks(_timercb);
            }
            _timercb = new Runnable(){
            	int seq = _keep;
            	@Override
            	public void run(){
        			stopRotate();
            	}
            };
            _htimer.postDelayed(_timercb,3000);		
	}
	/**
	 * Clears and publishes the device's amstart flag and stops flashing on every creator
	 * registered under amiid; with amiid set, the sound is cancelled only when a press began
	 * within the last 3000 ms, otherwise whenever a sound is configured.
	 */
	public void stopWaitAmi(){
		String aid = _node.get("amiid");
		String sound = _node.get("sound");
	    long t = System.currentTimeMillis();
		TreeNode dn = UtilsField.curdev();
		if ( dn != null ){
			dn.set("amstart", "0");
			UtilsField.sendUpdate(0,null);	
		}
		if ( !aid.isEmpty() ){
			List<IViewCreator> creators = ViewHelper.getCreator2(_vidx, aid);
			if ( creators != null ){
				for( IViewCreator cs : creators ){
					cs.flashing(-1, _node.getInt("tkeep"));
				}
			}
			if ( t - _tdown < 3000 ){
		    	if ( _tdown > 0 ){  
		    		_tdown = 0;
		    		if ( !sound.isEmpty() ){
		    			MediaUtil.onCalcel();
		    		}			    	
		    	}
			}
		}else{
			if ( !sound.isEmpty() ){
				MediaUtil.onCalcel();
			}
	    	if ( t - _tdown < 3000 ){
	    		if ( _tdown > 0 ){  
	    			_tdown = 0;
		    		if ( !sound.isEmpty() ){
		    			MediaUtil.onCalcel();
		    		}
	    		}
	    	}
		}	
	}
	/**
	 * Counterpart of stopWaitAmi: sets amstart to "1", starts flashing on the amiid creators and
	 * plays the configured sound.
	 */
	public void startWaitAmi(){
		String aid = _node.get("amiid");
		String sound = _node.get("sound");
		TreeNode dn = UtilsField.curdev();
		if ( dn != null ){
			dn.set("amstart", "1");
			UtilsField.sendUpdate(0, null);
		}
		if ( !aid.isEmpty() ){
			List<IViewCreator> creators = ViewHelper.getCreator2(_vidx, aid);
			if ( creators != null ){
				for( IViewCreator cs : creators ){
					cs.flashing(1,_node.getInt("tkeep"));
				}
			}
		}

		if ( !sound.isEmpty() ){
			MediaUtil.onMP(sound, _view.getContext(),1);
		}
	}
	/**
	 * Starts a hold: if _keep is unchanged after tkeep ms the action fires; with _keep 5 captured,
	 * a release raising it to 6 makes the runnable do nothing.
	 */
	public void waitTimeout(){
		startWaitAmi();
			_tdown = _pstart = System.currentTimeMillis();
            if ( _timercb != null ){
                _htimer.removeCallbacks(_timercb);
            }
            _timercb = new Runnable(){
            	int seq = _keep;
            	@Override
            	public void run(){
            		if ( _keep == seq ){
            			stopWaitAmi();
            			CmdHelper.viewAction(_vidx,_widget,_act,null,_trans);
            		}
            	}
            };
            
            // postDelayed takes milliseconds, so tkeep is the hold time in ms.
            _htimer.postDelayed(_timercb,_node.getInt("tkeep"));
	}
	@Override
	public boolean setField(TreeNode dn){
		// Writes the click count only when clicks were counted and a field is bound, capped by a
		// positive click_max: click_max 3 with 5 clicks writes "3".
		if ( _count > 0  && !_node.get("field").isEmpty() ){
			int m_cc = _node.getInt("click_max");
			if ( m_cc > 0 && m_cc < _count){
				_count = m_cc;
			}
			dn.set("click", ""+_count);
		}
		return true;
	}
	@Override
	public boolean verify(){
		return false;
	}
	@Override
	public String getLabel() {
		return null;
	}
	@Override
	public boolean updateField(TreeNode dn){
		TreeNode visible = _node.node("visibile");
		String sfield0 = visible.get("field");
		if ( sfield0.isEmpty() ){
			sfield0 = _node.get("field");
		}
		// While continue clicks are pending, data is ignored unless local_set is "1"; local_set is
		// cleared once the swap value equals the formatted value.
		if ( _count > 0 ){
			if( !dn.get("local_set").equals("1")){
				return true;
			}
			TreeNode _gswap = UtilsApp.gsSwap();
			if ( _gswap.get("data.l_cal_val").equals(FormatterHelper.get(_node, dn)) ){
				dn.set("local_set","0");
			}
		}
		boolean ok = false;
		// The lookup key is the formatted value plus the field1 and field2 values, falling back to
		// "default"; an unmatched key also uses visibile.default.
		if (  !sfield0.isEmpty() ){
			String sval0 = FormatterHelper.get(_node, dn);
			String sfield01 = visible.get("field1");
			String sfield02 = visible.get("field2");
			
			if ( !sfield01.isEmpty() ){
				sval0+=dn.get(sfield01);
			}
			if ( !sfield02.isEmpty() ){
				sval0+=dn.get(sfield02);
			}
			if ( sval0.isEmpty() ){
				sval0 = "default";
			}
			String sv = visible.get(sval0);
			if ( sv.isEmpty() ){
				sv = visible.get("default");
			}
			
		    if( sv.equals("1") || sv.equalsIgnoreCase("true")){
		    	_view.setVisibility(View.VISIBLE);
		    	ok = true;
		    }else{
		    	_view.setVisibility(View.GONE);
		    }
		 }		
		 // State images change only when the visibility rule resolves to visible; with no field
		 // bound or a hidden result, the method stops here.
		 if ( !ok ){
			return true;
		 }
		 TreeNode st = _node.node("status");
		 String sfield = _node.get("field");
		 String sfield1 = _node.get("field1");
		 String sfield2 = _node.get("field2");
		 if ( !sfield.isEmpty() ){
				String sval = FormatterHelper.get(_node, dn);
				if ( !sfield1.isEmpty() ){
					sval+=dn.get(sfield1);
				}
				if ( !sfield2.isEmpty() ){
					sval+=dn.get(sfield2);
				}
				// An empty value selects the "empty" state only if it defines a normal image.
				if ( sval.isEmpty() ){
					if ( st.get("empty.normal").isEmpty() ){
						sval = "default";

					}else{
						sval = "empty";
					}
				}
				// A key without a normal image falls back to default: value "2" with field1 value
				// "a" gives "2a", and a missing status.2a.normal selects status.default.
				if ( st.get(sval+".normal").isEmpty() ){
					sval = "default" ;
				}
				
				_act = st.node(sval);
				_imgNor = _act.get("normal");
				_imgSel = _act.get("selected");
				_imgRo = _act.get("rotate");
				if ( !_act.get("rotate").isEmpty() && !_act.get("rotate").equals(_imgRo)){
					_imgRo = _act.get("rotate");
				}
				try{
					if ( !_imgNor.isEmpty()){
						_view.setImage(_imgNor);
					}
					if ( _rotate != null ){
						_rotate.setBackground(ImageLoader.getDrawable(_view.getContext(), _imgRo));
					}

				}catch(Exception e){
				}
		 }
		return true;
	}
}
