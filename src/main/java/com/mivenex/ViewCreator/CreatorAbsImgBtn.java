/*
 * Builds an image button from a config node and turns its touches into actions. Pressing shows the
 * selected image and releasing restores the normal one. When a "continue" command is configured,
 * each release runs that command at once and counts the press, and the handler runs the main
 * action only after the presses stop. Otherwise the click listener runs the main action, with a
 * debounce. updateField and setField share _count and _lsact, so visibility updates wait while
 * presses are pending, and the pending count is written back to the data.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.LImageButton;
import com.mivenex.View.MyRelativeLayout;

public class CreatorAbsImgBtn extends IViewCreator {
	String 		_imgNor;
	String 		_imgSel;
	LImageButton _view;
	/**
	 * Time the main action last ran; drives the 900 ms click debounce and the 100 ms hold-off in
	 * updateField.
	 */
	long _lsact=0;

	/**
	 * Presses counted since the deferred action last ran; nonzero means a burst is still pending.
	 */
	int 	_count = 0;
	long 	_clkt=0;
	/**
	 * Set by a long click so that the next touch event is swallowed.
	 */
	boolean _cancelclick = false;
	// Runs the action once no further "continue" press arrived within the delay
	Handler _h = new Handler(Looper.getMainLooper(), new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
			long ct = System.currentTimeMillis();
			// Every release queues its own message, so only the message arriving more than 700 ms
			// after the newest press acts. With presses at 0 and 500 ms, messages arrive at 750
			// and 1250 ms: the first sees a gap of 250 ms and does nothing, the second sees 750 ms
			// and runs the action.
			if (ct - _clkt > 700) {
				CmdHelper.viewAction(_vidx, _widget, _node, null, _trans);
				_count = 0;
				_lsact = ct;
			}
			return false;
		}
	});
	@Override
	public boolean verify() {
		return false;
	}

	@Override
	public void onResize() {
		// Reruns initSize, then applies il, it, iw and ih as the margins and size.
		initSize();
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rp.leftMargin = (int)(float)il;
		rp.topMargin = (int)(float)it;
		rp.width = (int)(float)iw;
		rp.height = (int)(float)ih;

		_view.setLayoutParams(rp);
	}

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect rect, float dpi) {
		super.create(vidx, parent, node, rect, dpi);
		_vidx = vidx;
		_view = new LImageButton(parent.getContext());
		_gv = _view;
		_prect = new Rect(rect);
		_node = node;
		_parent = parent;

		initSize();
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rp.leftMargin = (int)(float)il;
		rp.topMargin = (int)(float)it;
		rp.width = (int)(float)iw;
		rp.height = (int)(float)ih;

		_imgNor = _node.get("status.normal");
		_imgSel = _node.get("status.selected");
		float alpha = _node.getFloat("status.alpha");

		// Any value other than exactly "1" hides the button at creation.
		if( !node.get("visibile.default").equals("1") ) {
			_view.setVisibility(View.GONE);
		}
		_view.setBackground(ImageLoader.getDrawable(_view.getContext(), _imgNor));
		// An image name starting with '@' goes to setImage and gets no touch listener, so it has
		// no pressed image, audio or continue handling.
		if( !_imgNor.isEmpty() && _imgNor.charAt(0)=='@' ) {
			_view.setImage(_imgNor);
		} else {
			_view.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Returning true consumes the event, so neither the code below nor the view's
					// own touch handling, including its click, sees it.
					if( _cancelclick ) {
						_cancelclick = false;
						return true;
					}
					if( event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_BUTTON_PRESS ||
							event.getAction() == MotionEvent.ACTION_HOVER_ENTER || event.getAction() == MotionEvent.ACTION_MOVE ) {
						if (!_imgSel.isEmpty())
							_view.setBackground(ImageLoader.getDrawable(_view.getContext(), _imgSel));
						// Audio plays only on the starting events, not on each MOVE.
						if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_BUTTON_PRESS ||
								event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
							if (!_node.get("audio").isEmpty()) {
								MediaUtil.onMP(_node.get("audio"), _parent.getContext(), 0);
							}
						}
					}else{
						// Any other action, such as UP or CANCEL, counts as a release.
						if (!_node.get("continue").isEmpty()) {
							_clkt = System.currentTimeMillis();
							_count++;
							// Each release moves _clkt forward, so checks queued by earlier
							// releases find too small a gap and do nothing.
							_h.sendEmptyMessageDelayed(0, 750);
							CmdHelper.callAction(_node.get("continue"), _vidx, _trans);
						}
						_view.setBackground(ImageLoader.getDrawable(_view.getContext(), _imgNor));
					}
					return false;
				}
			});
		}
		_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long ct = System.currentTimeMillis();
				// With a continue command, the main action comes only from the handler, so clicks
				// are ignored.
				if(!_node.get("continue").isEmpty()) return;
				// Clicks within 900 ms of the last action are dropped unless skipdelay is "1".
				if (ct - _lsact < 900 && !_node.get("skipdelay").equals("1") ) return;
				_lsact = ct;
				if( _node.has("action") ) {
					CmdHelper.viewAction(_vidx, _widget, _node, null, _trans);
				}
			}
		});
		if( _node.has("longclick")) {
			_view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					_cancelclick = true;
					if( _node.has("longclick"))
						CmdHelper.viewAction(_vidx, _widget, _node.node("longclick"), null, _trans);
					return true;
				}
			});
		}
		// An alpha of zero or below leaves the view's default opacity.
		if( alpha > 0.0001 ) {
			_view.setAlpha(alpha);
		}
		parent.addView(_view, rp);

		return 0;
	}

	@Override
	public boolean updateField(TreeNode data) {
		TreeNode vsbl=null;
		vsbl = _node.node("visibile");
		String field = _node.get("field");

		t = System.currentTimeMillis();

		// Visibility is left alone while a press burst is pending and for 100 ms after an action.
		if (_count > 0) { 
			return true;
		}
		if( t-_lsact < 100 ) return true;
		if( !field.isEmpty() ) {
			String status = data.get(field);
			// An empty value maps to the "empty" key if one is configured, else to "default". A
			// key with no entry also falls back to "default".
			if (status.isEmpty()) {
				if (!vsbl.get("empty").isEmpty()) status = "empty"; else status = "default";
			}
			String vsb = vsbl.get(status);
			if (vsb.isEmpty()) vsb = vsbl.get("default");
			if (vsb.equals("1") || vsb.equalsIgnoreCase("true")) {
				if (_view.getVisibility() != View.VISIBLE) _view.setVisibility(View.VISIBLE);
			} else {
				if (_view.getVisibility() != View.GONE) _view.setVisibility(View.GONE);
			}
		}

		return true;
	}

	@Override
	public boolean setField(TreeNode data) {
		String sindx = _node.get("field");
		// Writes the pending press count into the field; with no burst pending, the data is left
		// untouched.
		if (_count > 0 && !sindx.isEmpty()) {
			data.set(sindx, "" + _count);
		}

		return true;
	}

	@Override
	public String getLabel() {
		return null;
	}
}
