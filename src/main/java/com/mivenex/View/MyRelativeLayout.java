/*
 * A RelativeLayout that records its pixel size and converts coordinates from a virtual design
 * space (_vw by _vh) into pixels using per-axis scale factors. When the aspect ratios differ,
 * square items and items touching an edge are placed so they stay square and flush with that edge.
 * A resize callback runs once the size is known. A main-looper handler repeatedly signals an
 * outside handler while running. A container link sends child additions and removals to another
 * layout and switches this view's visibility.
 */
package com.mivenex.View;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mivenex.Controller.ConfigController;
import com.mivenex.Utils.TreeNode;

public class MyRelativeLayout extends RelativeLayout
{
	public MyRelativeLayout(Context context)
	{
		super(context);
	}
	public MyRelativeLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	public MyRelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	 protected OnClickListener _anilistener;
		/**
		 * Keeps a one-shot listener only if none is pending; otherwise returns false and ignores
		 * the new one.
		 */
		public boolean setAnimationEnd(OnClickListener ali){
			if(_anilistener == null){
				_anilistener = ali;
				return true;
			}
			return false;
		}
		@Override
		protected void onAnimationEnd() {
			super.onAnimationEnd();
			// The listener receives a null view and is cleared after it fires, so a later
			// animation needs a new registration.
			if(_anilistener != null){
				_anilistener.onClick(null);
				_anilistener = null;
			}
		}


	public ConfigController _ctrl;
	public TreeNode _node;
	public int _it=0;
	public int _il=0;
	public int _iw=0;		//width size
	public int _ih=0;		//height size
	public float _vw=0;
	public float _vh=0;
	public float _sx=1;		//scale x
	public float _sy=1;		//scale y
	public float _top=0;
	public float _min=0;
	public float _max=0;
	public float _weight=0;
	public float _title_height=0;
	public int _vid=0;
	private int _init = 0;
	private int _xy = 0;
	public String _trans = "";
	
	private boolean _run = false;
	private String _title = "";

	public String trans(){
		if(_trans == null)
			return "";
		return _trans;
	}
	public void setTitle(String caption){
		_title = caption;
	}
	public String title(){
		return _title;
	}
	
	private onResize _call;
	public interface onResize{
		void layoutResize();
	}
	/**
	 * If the size is already known, the callback runs at once and _init is set, which stops
	 * onSizeChanged from calling it again.
	 */
	public void setCallback(onResize call){
		_call = call;
		if(_iw != 0 && _ih != 0){
			_call.layoutResize();
			_init = 1;
		}
	}
	
	public float getX(float x){
		chekcXY();
		return x * _sx;
	}
	public float getYofX(float x){
		chekcXY();
		return x * _sx;
	}
	public float getY(float y){
		chekcXY();
		return y * _sy;
	}
	/**
	 * Scales are recomputed only when all four sizes are positive; otherwise the previous _sx, _sy
	 * and _xy stay. _xy becomes -1 when the view is relatively wider than the virtual space, e.g.
	 * 1000x500 pixels against 800x600 virtual gives 2.0 - 1.333 > 0.0001.
	 */
	private void chekcXY(){
		if(_iw > 0 && _vw > 0 && _vh > 0 && _ih > 0){
			_sx = _iw / _vw;
			_sy = _ih / _vh;
			if((float)_iw/_ih - _vw / _vh > 0.0001)
				_xy = -1;
			else
				_xy = 1;
		}
	}
	public float getX(float x,float w,float h){
		chekcXY();
		if(_xy < 0){
			if(x == 0)
				return 0;
			else if(Math.abs(x - _vw) < 0.001)
				return _iw;
			else if(Math.abs(w-h) < 0.001)
				return _sx*(x + w/2) - _sy*h/2;
		}
		return _sx * x;
	}
	public float getW(float x,float w,float h){
		chekcXY();
		if(_xy < 0){
			if(x == 0)
				return 0;
			else if(Math.abs(x - _vw) < 0.001)
				return _iw;
			else if(Math.abs(w-h) < 0.001){
				if(Math.abs(x - w) < 0.001)
					return h*_sy;
				else
					return _sx*(x + w/2) - _sy*h/2;
			}
		}
		return _sx * x;
	}
	public float getY(float y,float x, float w, float h){
		chekcXY();
		// An item whose bottom edge is within 0.1 of the virtual bottom is anchored to the pixel
		// bottom by subtracting its computed height.
		if(Math.abs(y+h - _vh) < 0.1){
			return _ih - getH(h,x,w,h);
		}else if(_xy < 0)
			return _sy * y;
		else{
			if(Math.abs(y) < 0.01)
				return 0;
			else if(Math.abs(y - _vh) < 0.001)
				return _ih;
			else if(Math.abs(w-h) < 0.001)
				return _sy*(y + h/2) - _sx*w/2;
		}
		return y * _sy;
	}
	public float getH(float y,float x, float w, float h){
		chekcXY();
		// A near-zero height returns -2, the value of ViewGroup.LayoutParams.WRAP_CONTENT.
		if(Math.abs(h) < 0.01)
			return -2;
		else if(_xy < 0){
			if(y == w)
				return getW(w, w, h);
			return y * _sy;
		}else{
			if(y == w)
				return getW(w, w, h);
			else if(Math.abs(y) < 0.01)
				return 0;
			else if(Math.abs(y - _vh) < 0.001)
				return _ih;
			else if(Math.abs(w-h) < 0.001){
				if(Math.abs(y - w) < 0.001)
					return w*_sx;
				return _sy*(y + h/2) - _sx*w/2;
			}
		}
		return y * _sy;
	}
	
    @Override
    protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
        // Stores the new pixel size for the scaling methods. The resize callback runs here only if
        // setCallback has not already run it.
        if (!isInEditMode()) {
            ViewGroup.LayoutParams params = getLayoutParams();
            params.width = xNew;
            _iw = xNew;
            params.height = yNew;
            _ih = yNew;

            if(_call != null && _init == 0){
                _call.layoutResize();
            }
        }
    }
    
    Handler hRotate;
    private Handler _timer;
    private int _delay;
	/**
	 * hRotate is created once. Each tick sends an empty message to _timer and reschedules itself
	 * after _delay ms. Calling start again while running only replaces the handler and the delay.
	 */
	public void start(Handler h,int dly){
    	_timer = h;
    	_delay = dly;
    	if(hRotate == null){
	    	hRotate = new Handler(Looper.getMainLooper()){
	    		@Override
	    		public void handleMessage(Message msg) {
	    			if (_run && _timer != null){
	    				_timer.sendEmptyMessage(0);
	    				hRotate.sendEmptyMessageDelayed(0, _delay);
	    			}
	    		}
	    	};
    	}
    	if(!_run){
    		_run = true;
    		hRotate.removeMessages(0);
    		hRotate.sendEmptyMessageDelayed(0, _delay);
    	}
    }
    /**
     * Clearing _run makes the next tick stop rescheduling; a message that is already queued is not
     * removed.
     */
    public void stop(){
    	_run = false;
    	_timer = null;
	}
    
    
	MyRelativeLayout _container;
	public void setContainer(MyRelativeLayout v){
		_container = v;
	}
	int _childs = 0;
    /**
     * With a container set, views go to the container, this view becomes visible, and _childs
     * counts them so that removeView can hide this view when the count returns to zero.
     */
    @Override
    public void addView(View aview) {
    	synchronized(this){
	    	if(_container != null){
	    		_container.addView(aview);
	    		if(getVisibility() != View.VISIBLE){
	    			setVisibility(View.VISIBLE);
	    		}
	    		_childs ++;
	    	}else
	    		super.addView(aview);
    	}
    }
    /**
     * Reports the container's size when one is set.
     */
    public Rect getRect(){
    	Rect r;
    	if(_container != null)
    		r = new Rect(0,0, _container._iw, _container._ih);
    	else
    		r = new Rect(0,0, _iw, _ih);
    	return r;
    }
    @Override
    public void removeView(View aview) {
    	synchronized(this){
	    	if(_container != null){
	    		_container.removeView(aview);
	    		if(--_childs == 0)
	    			setVisibility(View.GONE);
	    	}else
	    		super.removeView(aview);
    	}
    }
}
