/*
 * Places a round avatar image for the current user on a page and keeps it refreshed from the
 * server. create sizes and adds the view, and when FileLoader.check("avatar.png") is false it
 * shows image.default and starts a download. A tap runs the node's view action. Each download runs
 * on a LoadImage thread that fetches Distribute.getUrl()+"/avatar/"+uid+".png" and sets the bitmap
 * on the UI thread. That thread, updateField and the tap handler share _load and _uid, which
 * record the reload timing and whose image is currently shown.
 */
package com.mivenex.ViewCreator;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.FileLoader;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.CircleImageView;
import com.mivenex.View.MyRelativeLayout;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.SSLHandshakeException;

public class CreatorAbsAvatar extends IViewCreator {
	CircleImageView _view;
	int _input, _idx;
	TreeNode _act;
	String _sbg, _simg, _uid;
	int _inited = 0;
	/**
	 * Holds either a time stamp or the state 0 or 1. Because now minus 1 is far above 3000, a
	 * value of 1 lets the next updateField download again, while 0 blocks reloads until a tap
	 * stamps a new time.
	 */
	long _load = System.currentTimeMillis();
	Handler handler = new Handler();
	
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
	@Override
	public int create(int idx, MyRelativeLayout page, TreeNode node, Rect prect, float dw) {
		super.create(idx,page,node,prect,dw);
		_uid = UtilsField.uid();
		_view = new CircleImageView(page.getContext());
		_node = node; 
		_parent = page;
		initSize();
		RelativeLayout.LayoutParams pa = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		pa.leftMargin = (int) il;
		pa.topMargin = (int)it;
		pa.width =  (int) iw;
		pa.height = (int) ih;

		// The avatar starts visible only when visibile.default is exactly "1"; _simg is then
		// reused for the default image name.
		_simg = node.get("visibile.default");
		if(!_simg.equals("1")){
			_view.setVisibility(android.view.View.GONE);
		}
		_sbg = node.get("image.flush");
		// The default image and the first download happen only when FileLoader.check reports no
		// avatar.png; otherwise nothing is shown until viewDidAppear or updateField loads an
		// image.
		if(!FileLoader.check("avatar.png")){
			_simg = node.get("image.default");
			if(!_simg.isEmpty()){
				_view.setImageBitmap(ImageLoader.getBitmap(page.getContext(), _simg));
			}		
			loadImg();
		}
		
		if (_node.has("style.alpha")) {
			_view.setAlpha(_node.getFloat("style.alpha"));
		}
		// A plain alpha of 0.1 or more overrides style.alpha; smaller values leave style.alpha in
		// effect.
		if(_node.getFloat("alpha")>=0.1){
			_view.setAlpha(_node.getFloat("alpha"));
		}
		_view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The tap acts only when Utils.canCamera(true) is true. Restamping _load makes
				// updateField wait 3 seconds before it downloads again.
				if(Utils.canCamera(true)){
					_load = System.currentTimeMillis();
					CmdHelper.viewAction(_idx, _widget, _node, null, _trans);
				}
			}
		});
		page.addView(_view,pa);
		// With hasspace "1", the view's height is returned as the space it takes; otherwise it
		// returns 0.
		if(node.get("hasspace").equals("1"))
			return (int)ih;		
		return 0;
	}
	private void loadImg(){
		String url = Distribute.getUrl()+"/avatar/"+UtilsField.uid()+".png";
		(new LoadImage(url,UtilsField.uid())).start();
	}
	@Override
	public void viewDidAppear(){
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				loadImg();
			}
	    };
	    // The download starts 1500 ms after the view appears, posted on the Handler created with
	    // this object.
	    handler.postDelayed(runnable, 1500);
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
		TreeNode visi = _node.node("visibile");
		String field = _node.get("field");
		// When the current uid differs from the one recorded by the last download, the image named
		// by _simg is shown and _load is set to 1, so the check below starts a new download
		// straight away.
		if(!UtilsField.uid().equals(_uid)){
			_load = 1;
			_view.setImageBitmap(ImageLoader.getBitmap(_view.getContext(), _simg));
		}
		// For example, a tap at time t followed by updateField at t+2000 does nothing, while a
		// call at t+3500 starts a download.
		if((System.currentTimeMillis() - _load)>3000 && _load > 0)//3秒
			loadImg();
		return true;
	}

	@Override
	public boolean setField(TreeNode data) {
		return true;
	}			
	public class LoadImage extends Thread
    {
        public static final int ERROR = 404;
        public static final int SUCCESS = 200;
        private Handler handler;
        private int mWhat;
        private String result = "";
        private String uid;
        private String httpUrl;

        public LoadImage(String url,String uid)
        {
        	this.uid = uid;
    		this.httpUrl = url;
    	}

        @Override
        public void run(){
    			try{
    				URL url = new URL(httpUrl);
    				final Bitmap bmp;
    				InputStream in = url.openStream();
    				try {
    					bmp = BitmapFactory.decodeStream(in);
    				} finally {
    					try { in.close(); } catch (IOException ignored) {}
    				}
	                {
	                	_load = 0;
	                	_uid = uid;
		                ConfigActivity.topActivity().runOnUiThread(new Runnable() {
		        			@Override
		        			public void run() {
		        				_load = 1;
		        				_view.setImageBitmap(bmp);
		        			}
		        		});
	                }
    			}catch (FileNotFoundException e){
					_load = 0;
					_uid = uid;
    		    }
    			catch (SSLHandshakeException e){
    				_load = 0;
					_uid = uid;
    		    }catch (Exception e){
    				e.printStackTrace();
    			}
    	}    	
    }
}
