/*
 * Builds a title bar by hand-placing child views inside the rect given to initView, with most
 * sizes and offsets expressed as multiples of the bar height. It then styles and reveals those
 * views from a config tree. initView must run first: it creates the children and hides them, and
 * setConfig returns early while _bg is still null. setConfig stores the "titlebar" node in _cfg
 * and uses it to pick the background, text colour, logo, left/right buttons and one of three
 * state-icon layouts, and it wires clicks to CmdHelper or ControllerHelper. refreshData then swaps
 * the GSM, GPS and BT icon images from the current device's "lloc" node, and it does nothing until
 * setConfig has stored _cfg.
 */
package com.mivenex.View;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Controller.VeclListController;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.ImageLoader;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;

/**
 * 标题栏：左右按钮、标题以及 GSM/GPS/BT 状态图标。
 */
public class TitleBarView extends MyRelativeLayout {
	
	/**
	 * Stored by both constructors; initView builds no children when it is null.
	 */
	private Context mContext;

	//titlebar 中的左右键：
	public AutoFitTextView _txtLeft;
	/**
	 * Left icon button; setLeftImage swaps its background on touch, and setConfig and refreshData
	 * toggle its visibility.
	 */
	public ImageView _btnLeft;
	
    public AutoFitTextView _txtRight;
	public ImageView _btnRight;
	
	/**
	 * Title text, centred in the strip left free between the left and right button areas.
	 */
	TextView _title;
	/**
	 * Square image that setLogoLayout places just left of the measured title text; setConfig shows
	 * it only when the bglink node names a logo.
	 */
	ImageView _logo;

    ImageView _st;
    /**
     * Full-width background image, added to this layout itself rather than to _bgly; in
     * full-screen mode it also covers the status-bar height.
     */
    ImageView _bg;
    /**
     * Holds every control except _bg; setConfig moves and shrinks it when the config has an
     * "offset".
     */
    RelativeLayout _bgly;

    TextView _gsmlab;
    ImageView _gsmimg;
    TextView _gpslab;
    ImageView _gpsimg;

    ImageView _timg;
    TextView _btlab;
    ImageView _btimg;
    
    /**
     * The "titlebar" config node saved by setConfig; refreshData returns early while it is null,
     * and updateTitle reads it.
     */
    TreeNode _cfg;
    /**
     * These layout params are kept so that setConfig can rebuild them for the "signal" and "left"
     * state layouts.
     */
    RelativeLayout.LayoutParams _ptitle;
    RelativeLayout.LayoutParams _pgsmimg;
    RelativeLayout.LayoutParams _pgpsimg;
    RelativeLayout.LayoutParams _pbtimg;
    /**
     * _lcfg and _rcfg are the "left" and "right" config nodes that the click handlers pass as
     * action config.
     */
    TreeNode _lcfg;
    TreeNode _rcfg;
    /**
     * Name of a device field; when it is non-empty, refreshData shows the left button if that
     * field equals "1" and hides it otherwise.
     */
    String _lfield = "";
    /**
     * Title taken once from the transient "controller_title" value; while it is non-empty it wins
     * on later setConfig calls and blocks device-name titles.
     */
    String _stitle = "";
    
    public void reinitView(Rect rect ) {
    }

    /**
     * getTrans() is read from this at click time, so setConfig must have stored it before any left
     * or right click.
     */
    public ConfigController _ctrl;
	/**
	 * A fresh list controller is created on each title click while a device is current.
	 */
	private VeclListController _vecllist;
    
    /**
     * Private copy of the initView rect, so setConfig can move its bottom edge without touching
     * the caller's Rect.
     */
    Rect _rect;
    /**
     * Passed to every click action; it is read when the click happens, not when the handler is
     * installed.
     */
    public TreeNode _widget;
    /**
     * Both constructors only store the context; no children exist until initView is called.
     */
    public TitleBarView(Context context) {
        super(context);
        mContext = context;
    }
    
    public TitleBarView( Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }
	
    /***
     * 初始化布局，随便给个默认的
     */
    float _topsp = 0;
    /**
     * Lays out every child from the rect. For example, with 1080x120: the title spans 180..900,
     * the left button is a 108 px square at (6,6), the right button starts at 960, and the GSM,
     * GPS and BT icons are 36 px squares at left edges 1008, 936 and 864.
     */
    public void initView( Rect rect ) {
    	// Copied so that later changes made by setConfig (such as an offset) do not change the
    	// caller's Rect.
    	_rect = new Rect(rect);
		// With no context, nothing is created; setConfig then returns early because _bg is null.
		if (mContext != null) {
			// 设置背景图片
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( -1, -1 );

			// In full-screen mode the background grows by ConfigActivity._sttop to fill the area
			// behind the status bar, and _bgly below is pushed down by the same amount so the
			// controls stay under it.
			if (ScreenUtil.showFullScreen()) {
				layoutParams.leftMargin = 0;
				layoutParams.topMargin = 0;
				layoutParams.width = rect.width();
				layoutParams.height = rect.height() + ConfigActivity._sttop;
				_topsp = (float) ConfigActivity._sttop;
			} else {
				layoutParams.leftMargin = 0;
				layoutParams.topMargin = 0;
				layoutParams.width = rect.width();
				layoutParams.height = rect.height();
			}
			// Added before _bgly, so it is drawn beneath all the controls.
			_bg = new ImageView(getContext());
			addView(_bg, layoutParams);

			/***************************************
			 * 背景层层
			 */
			RelativeLayout.LayoutParams pl = new RelativeLayout.LayoutParams( -1, -1 );
			if (ScreenUtil.showFullScreen()) {
				pl.leftMargin = 0;
				pl.topMargin = ConfigActivity._sttop;
				pl.width = rect.width();
				pl.height = rect.height();
			} else {
				pl.leftMargin = 0;
				pl.topMargin = 0;
				pl.width = rect.width();
				pl.height = rect.height();
			}
			_bgly = new RelativeLayout(getContext());
			addView(_bgly, pl);

			pl = new RelativeLayout.LayoutParams( -1, -1 );
			pl.leftMargin = 0;
			pl.topMargin = 0;
			pl.width = rect.width();
			pl.height = rect.height();

			_st = new ImageView(getContext());

			/***************************************
			 * title
			 */
	        float ul=rect.height()*1.5f; float ut=0; 
	        // The title starts 1.5 heights from the left and is 3 heights narrower than the bar,
	        // leaving 1.5 heights on each side for the buttons; h=120 gives left 180 and width
	        // 720.
	        float uw=rect.width()-rect.height()*3.0f; float uh=rect.height()*1.0f;
			_ptitle = new RelativeLayout.LayoutParams( -1, -1 );
			_ptitle.leftMargin = (int) (ul);
			_ptitle.topMargin = (int) (ut);
			_ptitle.width = (int) (uw);
			_ptitle.height = (int) (uh);

			_title = new TextView(getContext());
			_bgly.addView(_title, _ptitle);

			_title.setTextColor(DensityUtil.getRgb("ffa500"));
			_title.setGravity(Gravity.CENTER);

			// The size is worked out in pixels (42% of the title height, 50.4 px for h=120) and
			// converted to dip, because the unit passed is COMPLEX_UNIT_DIP.
			_title.setTextSize(
					TypedValue.COMPLEX_UNIT_DIP,
					DensityUtil.px2dip(_title.getContext(), uh * 0.42f));
			_title.getPaint().setFlags(Paint.FAKE_BOLD_TEXT_FLAG);

			// The logo starts as a square of the title height at the title's left edge;
			// setLogoLayout later moves it next to the text.
			pl = new RelativeLayout.LayoutParams( -1, -1 );
			pl.leftMargin = (int) (ul);
			pl.topMargin = (int) (ut);
			pl.width = (int) (uh);
			pl.height = (int) (uh);

			_logo = new ImageView(getContext());
			_bgly.addView(_logo, pl);
			_logo.setVisibility(View.GONE);
			/***************************************
			 * 左键
			 */
	        ul=rect.height()*0.05f; ut=rect.height()*0.05f;
	        // Left button: a 0.9h square inset 0.05h from the top-left corner.
	        uw=rect.height()*0.9f; uh=rect.height()*0.9f;
			pl = new RelativeLayout.LayoutParams( -1, -1 );
			pl.leftMargin = (int) (ut);
			pl.topMargin = (int) (ul);
			pl.width = (int) (uw);
			pl.height = (int) (uh);

			_btnLeft = new ImageView(getContext());
			_bgly.addView(_btnLeft, pl);

			// Left text starts just past the button, at 0.05h + 0.9h = 0.95h, and is 1.8h wide and
			// 0.8h tall from 0.1h down.
			ul=rect.height()*0.1f; ut=rect.height()*0.05f;
	        uw=rect.height()*1.8f; uh=rect.height()*0.8f;
			pl = new RelativeLayout.LayoutParams( -1, -1 );
			pl.leftMargin = (int) (ut+rect.height()*0.9f);
			pl.topMargin = (int) (ul);
			pl.width = (int) (uw);
			pl.height = (int) (uh);

			_txtLeft = new AutoFitTextView(getContext());
			_bgly.addView(_txtLeft, pl);
			_txtLeft.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

			/***************************************
			 * 右
			 */
	        ul=rect.height()*0.05f;
	        // The right button's left edge sits one height from the right, so its 0.9h square ends
	        // 0.1h before the edge.
	        uw=rect.height()*0.9f; uh=rect.height()*0.9f;
	        ut=rect.width()-rect.height();
			pl = new RelativeLayout.LayoutParams( -1, -1 );
			pl.leftMargin = (int) (ut);
			pl.topMargin = (int) (ul);
			pl.width = (int) (uw);
			pl.height = (int) (uh);
			
			_btnRight = new ImageView(getContext());
			_bgly.addView( _btnRight, pl );
	
			// Right text is 1.8h wide, starts 2h from the right edge and ends 0.2h from it, so it
			// overlaps the right-button area; it is right-aligned.
			ul=rect.height()*0.2f;
	        uw=rect.height()*1.8f; uh=rect.height()*0.6f;
	        ut=rect.width()-rect.height()*2;
			pl = new RelativeLayout.LayoutParams( -1, -1 );
			pl.leftMargin = (int) (ut);
			pl.topMargin = (int) (ul);
			pl.width = (int) (uw);
			pl.height = (int) (uh);
			
			_txtRight = new AutoFitTextView(getContext());
			_bgly.addView( _txtRight, pl );
			_txtRight.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

	        ul=rect.height()*0.05f;
	        ut=rect.width()*0.6f; uh=rect.height()*0.9f;
	        uw=rect.height()*0.9f;
			pl = new RelativeLayout.LayoutParams( -1, -1 );
			pl.leftMargin = (int) (ut);
			pl.topMargin = (int) (ul);
			pl.width = (int) (uw);
			pl.height = (int) (uh);
			
			//////////////////////////////////////////////////////////////////////////////////////////加载3个图标
            float ul1=rect.height()*0.2f;
			// Each status icon is a 0.3h square 0.2h from the top. Its label is 0.9h wide, starts
			// 0.3h further left and sits at 0.5h, so both share the centre line left + 0.15h.
			float ut1=rect.width()-rect.height()*0.6f;
	        float uw1=rect.height()*0.3f;			
			float uh1=rect.height()*0.3f;
			
			pl = new RelativeLayout.LayoutParams( -1, -1 );
			pl.leftMargin = (int) (ut1);
			pl.topMargin = (int) (ul1);
			pl.width = (int) (uw1);
			pl.height = (int) (uh1);

			// Kept so that setConfig can replace the GSM icon's params in the "signal" and "left"
			// modes.
			_pgsmimg = pl;
			_gsmimg = new ImageView(getContext());
			_bgly.addView(_gsmimg, _pgsmimg);		
			
	        ul1=rect.height()*0.5f;
	        ut1=rect.width()-rect.height()*0.9f;
	        uw1=rect.height()*0.9f;			
			uh1=rect.height()*0.4f;
			
			pl = new RelativeLayout.LayoutParams( -1, -1 );
			pl.leftMargin = (int) (ut1);
			pl.topMargin = (int) (ul1);
			pl.width = (int) (uw1);
			pl.height = (int) (uh1);

			_gsmlab = new TextView(getContext());
			_bgly.addView(_gsmlab, pl);
			_gsmlab.setText("GSM");
			_gsmlab.setTextColor(DensityUtil.getRgb("ffa500"));
			_gsmlab.setGravity(Gravity.CENTER);
			_gsmlab.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                                DensityUtil.px2dip(_title.getContext(), uh1 * 0.5f));

			/////////////////////////////////////////////////////////////////////////////////// gps		
	        ul1=rect.height()*0.2f;
			ut1=rect.width()-rect.height()*1.2f;
	        uw1=rect.height()*0.3f;			
			uh1=rect.height()*0.3f;
			
			pl = new RelativeLayout.LayoutParams( -1, -1 );
			pl.leftMargin = (int) (ut1);
			pl.topMargin = (int) (ul1);
			pl.width = (int) (uw1);
			pl.height = (int) (uh1);

			_pgpsimg = pl;
			_gpsimg = new ImageView(getContext());
			_bgly.addView(_gpsimg, _pgpsimg);		
			
	        ul1=rect.height()*0.5f;
	        ut1=rect.width()-rect.height()*1.5f;
	        uw1=rect.height()*0.9f;			
			uh1=rect.height()*0.4f;
			
			pl = new RelativeLayout.LayoutParams( -1, -1 );
			pl.leftMargin = (int) (ut1);
			pl.topMargin = (int) (ul1);
			pl.width = (int) (uw1);
			pl.height = (int) (uh1);

			_gpslab = new TextView(getContext());
			_bgly.addView(_gpslab, pl);
			_gpslab.setText("GPS");
			_gpslab.setTextColor(DensityUtil.getRgb("ffa500"));
			_gpslab.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                    DensityUtil.px2dip(_title.getContext(), uh1 * 0.6f));
			_gpslab.setGravity(Gravity.CENTER);

			/////////////////////////////////////////////////////////////////////////////////// bt		
	        ul1=rect.height()*0.2f;
			ut1=rect.width()-rect.height()*1.8f;
	        uw1=rect.height()*0.3f;			
			uh1=rect.height()*0.3f;
			
			pl = new RelativeLayout.LayoutParams( -1, -1 );
			pl.leftMargin = (int) (ut1);
			pl.topMargin = (int) (ul1);
			pl.width = (int) (uw1);
			pl.height = (int) (uh1);

			_pbtimg = pl;
			_btimg = new ImageView(getContext());
			_bgly.addView(_btimg, _pbtimg);		
			
	        ul1=rect.height()*0.5f;
	        ut1=rect.width()-rect.height()*2.1f;
	        uw1=rect.height()*0.9f;			
			uh1=rect.height()*0.4f;
			
			pl = new RelativeLayout.LayoutParams( -1, -1 );
			pl.leftMargin = (int) (ut1);
			pl.topMargin = (int) (ul1);
			pl.width = (int) (uw1);
			pl.height = (int) (uh1);

			_btlab = new TextView(getContext());
			_bgly.addView(_btlab, pl);
			_btlab.setText("BT");
			_btlab.setTextColor(DensityUtil.getRgb("ffa500"));
			_btlab.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                    DensityUtil.px2dip(_title.getContext(), uh1 * 0.5f));
			_btlab.setGravity(Gravity.CENTER);

			//////////////////////////////////////////////////////////////////////////////////////////
			
			_bg.setVisibility( View.GONE );
			// Together with _bg above, every child starts hidden; only setConfig, refreshData or
			// the public setters reveal them.
			_btnLeft.setVisibility( View.GONE );
			_txtLeft.setVisibility( View.GONE );
			_btnRight.setVisibility( View.GONE );
			_txtRight.setVisibility( View.GONE );
			_title.setVisibility( View.GONE );	
			_gpslab.setVisibility( View.GONE );	
			_gpsimg.setVisibility( View.GONE );	
			_gsmlab.setVisibility( View.GONE );	
			_gsmimg.setVisibility( View.GONE );	
			_btlab.setVisibility( View.GONE );	
			_btimg.setVisibility( View.GONE );	
	
			// Gives the left button default normal and pressed images before any config is
			// applied; setConfig may replace them.
			setLeftImage( "images/btn_left_white.png", "images/btn_left_blue.png" );
		}
    }
    
    /**
     * Each int is a View visibility constant: left drives _btnLeft, title drives _title and rright
     * drives _btnRight.
     */
    public void setCommonTitle( int left, int title, int right, int rright ) {
     	_btnLeft.setVisibility( left );
    	_btnRight.setVisibility( rright );
    	_title.setVisibility( title );	
    }
    
    /**
     * 设置
     * @param title
     */
    public void setTitleText( String title ) {
    	// Shows the title if it is hidden, then re-places the logo, because the logo's position
    	// depends on the measured width of the new text.
    	_title.setText( title );
		if ( _title.getVisibility() != View.VISIBLE )
			_title.setVisibility(View.VISIBLE);
		
		setLogoLayout();
    }
    /**
     * Centres the text inside the title area and puts the logo one title-height to its left. For
     * example, left 180, width 720, height 120 and text width 200 give text starting at 440 and
     * logo left 320. When the title is empty the logo keeps its previous place.
     */
    public void setLogoLayout(){
    	if(!_title.getText().toString().isEmpty()){
    		TextPaint paint = _title.getPaint();
    		// The paint is given the title's current size so the measured width matches the drawn
    		// text.
    		paint.setTextSize(_title.getTextSize());
    		float titlewidth = paint.measureText(_title.getText().toString());
    		
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( -1, -1 );
			layoutParams.topMargin = _ptitle.topMargin;
			layoutParams.width = _ptitle.height;
			layoutParams.height = _ptitle.height;
			// Text wider than the area gives a negative half-gap; for example, width 800 in 720
			// gives 180 - 40 - 120 = 20.
			layoutParams.leftMargin = (int)(_ptitle.leftMargin +( _ptitle.width - titlewidth)/2) - _ptitle.height;
			_logo.setLayoutParams(layoutParams);
			
			
    	}
    }
    /**
     * 设置左边按钮消息响应.
     */
    public void setBtnLeftOnclickListener( OnClickListener listener ) {
		// The icon and the text share one listener. setConfig installs its own listener on
		// _btnLeft when the left button is enabled, which replaces this one on the icon.
		_btnLeft.setOnClickListener( listener );
		_txtLeft.setOnClickListener( listener );
    }
    
    /**
     * 设置右边按钮消息响应.
     * @param listener
     */
    public void setBtnRightOnclickListener( OnClickListener listener ) {
		// setConfig's right-button branch replaces this listener on whichever of _btnRight or
		// _txtRight it uses.
		_btnRight.setOnClickListener( listener );
		_txtRight.setOnClickListener( listener );
    }
    
//--------------------------------------------------
    /**
     * 根据配置设置标题栏
     * @param event
     */
    public void setConfig( ConfigController controller, TreeNode event ) {
    	// _cfg and _ctrl are stored before the _bg check, so refreshData can read _cfg even when
    	// no children were built.
    	_cfg = event.node("titlebar");
		_ctrl = controller;
		if ( _bg == null )
			return;
		
		// A hidden bar skips all remaining styling and click wiring.
		if ( _cfg.get("hidden").equals("1") ) {
			this.setVisibility(View.GONE);
			return ;
		}
		
		// The offset is a fraction of the height trimmed from the top and the bottom. With h=120
		// and offset 0.1: top margin 12, height 96, and _rect.bottom becomes 108. The height is
		// taken before bottom changes, and later _rect.height() reads use the new bottom.
		if ( _cfg.getFloat("offset") > 0 ) {
			RelativeLayout.LayoutParams pl = new RelativeLayout.LayoutParams(-1,-1);
			pl.leftMargin = (int) (_rect.left);
			pl.topMargin = (int) (_rect.height()*_cfg.getFloat("offset"));
			pl.width = (int) _rect.width();
			pl.height = (int) (_rect.height()*(1-_cfg.getFloat("offset")*2));		
			_rect.bottom = (int) (_rect.height()*(1-_cfg.getFloat("offset")));
			_bgly.setLayoutParams( pl );		
			
			reinitView(_rect);
		}
		
		
		//背景 !
		String bgstr = _cfg.get("background.title");
		// "background.title" goes on _bgly, the control layer, whichever of the background
		// branches below runs.
		if ( !bgstr.isEmpty() ) {
	        Drawable dd = ImageLoader.getDrawable(ConfigActivity.topActivity(), bgstr);
			_bgly.setBackground( dd );
		}
		
		// Stays null unless "bglink" names an app-config node; the left-icon and lefttext choices
		// further down depend on it.
		TreeNode bglink = null;
		// Background image: the bar's own "background.image", then the app-wide titlebar style
		// image. With neither, "clear" removes the layout's background, a hex colour is applied,
		// or empty falls back to a built-in colour.
		if ( _cfg.get("bglink").isEmpty() ) {
			bgstr  = _cfg.get("background.image");
			if ( bgstr.isEmpty() )
				bgstr = UtilsApp.gsAppCfg().get("widget.style.titlebar.background.image");
			if ( !bgstr.isEmpty() ) {
		        Drawable dd = ImageLoader.getDrawable(ConfigActivity.topActivity(), bgstr);
				this._bg.setVisibility(View.VISIBLE);
				this._bg.setBackground( dd );
			}
			else{
				  String bgcolor = _cfg.get("background.color");
				  if(bgcolor.equals("clear")){
					  this.setBackgroundResource(0);
				  } 
				  else if( !bgcolor.isEmpty() ) {
					  this.setBackgroundColor(DensityUtil.getRgb(bgcolor));
				  }
				  else{							
					  this.setBackgroundColor( DensityUtil.getRgb("33ccff"));
				  }
			}
			
			if ( bgstr.isEmpty() )
				UtilsApp.gsAppCfg().get("widget.style.titlebar.background.status");
			
			// Title colour fallback order: the bar's "text.color", then the app-wide style colour,
			// then "FFFFFF".
			String col = _cfg.get("text.color");
			if ( col.isEmpty() )
				col = UtilsApp.gsAppCfg().get("widget.style.titlebar.text.color");
			if ( !col.isEmpty() )
				_title.setTextColor( DensityUtil.getRgb(col));
			else
				_title.setTextColor( DensityUtil.getRgb("FFFFFF"));		
		}
		else{
			// Linked style: the same image or colour choice, read only from the linked node with
			// no app-wide image fallback; it can also set the font size and the logo.
			bglink = UtilsApp.gsAppCfg().node( _cfg.get("bglink"));
			bgstr  = bglink.get("background.image");
			
			if ( !bgstr.isEmpty() ) {
		        Drawable dd = ImageLoader.getDrawable(ConfigActivity.topActivity(), bgstr);
				this._bg.setVisibility(View.VISIBLE);
				this._bg.setBackground( dd );
			}
			else {
			  String bgcolor = bglink.get("background.color");
			  if(bgcolor.equals("clear")){
				  this.setBackgroundResource(0);
			  } 
			  else if( !bgcolor.isEmpty() ) {
				  this.setBackgroundColor(DensityUtil.getRgb(bgcolor));
			  }
			  else{							
				  this.setBackgroundColor( DensityUtil.getRgb("33ccff"));
			  }
			}
			
			// "text.size" is a fraction of the bar height. For example, 0.5 with h=120 gives
			// 120*0.5*0.6 = 36 px before the dip conversion; values at or below 0.001 keep the
			// size set in initView.
			float fontsize = bglink.getFloat("text.size");
			if(fontsize > 0.001){
				_title.setTextSize(
						TypedValue.COMPLEX_UNIT_DIP,
						DensityUtil.px2dip(_title.getContext(), _rect.height()*fontsize*0.6f));
			}
			
			// The logo is shown with the linked image; its position is set when a title is applied
			// through setLogoLayout.
			if(!bglink.get("logo").isEmpty()){
				if(!bglink.get("logo").isEmpty()){
					_logo.setVisibility(View.VISIBLE);
				}
				
				_logo.setBackground(ImageLoader.getDrawable(ConfigActivity.topActivity(), bglink.get("logo")));
			}
			
			String col = bglink.get("text.color");
			if ( col.isEmpty() )
				col = UtilsApp.gsAppCfg().get("widget.style.titlebar.text.color");
			if ( !col.isEmpty() )
				_title.setTextColor( DensityUtil.getRgb(col));
			else
				_title.setTextColor( DensityUtil.getRgb("FFFFFF"));
		}
		
		_cfg.get("text.font").isEmpty();
		
		// A title image becomes the title's background and makes the title visible even when it
		// has no text.
		String textimg = _cfg.get("text.image");
		if (!textimg.isEmpty()) {
			_title.setBackground(ImageLoader.getDrawable(
					ConfigActivity.topActivity(),textimg));
			_title.setVisibility(View.VISIBLE);
		}

		
		// Mode "1" shows the GPS and GSM icons with labels in their initView positions; BT is
		// shown only when BLE is supported.
		if (!_cfg.get("showstate").isEmpty() && _cfg.get("showstate").equals("1") ) {
			this._gpslab.setVisibility(View.VISIBLE);
			this._gpsimg.setVisibility(View.VISIBLE);
			this._gsmlab.setVisibility(View.VISIBLE);
			this._gsmimg.setVisibility(View.VISIBLE);
			if (UtilsField.supportBtBle()) {
				this._btlab.setVisibility(View.VISIBLE);
				this._btimg.setVisibility(View.VISIBLE);
			}
		}
		else if (!_cfg.get("showstate").isEmpty() && ( _cfg.get("showstate").equals("signal")) ) {
			// "signal" mode hides the labels and enlarges the icons to 0.7h squares 0.15h from the
			// top. With w=1080 and h=120 this gives GPS at 990, GSM at 900 and BT at 828, each 84
			// px.
			this._gpslab.setVisibility(View.GONE);
			this._gsmlab.setVisibility(View.GONE);
			this._btlab.setVisibility(View.GONE);
		    
	        float ul1=_rect.height()*0.15f;
			float ut1=_rect.width()-_rect.height()*1.5f;
	        float uw1=_rect.height()*0.7f;			
			float uh1=_rect.height()*0.7f;
			RelativeLayout.LayoutParams pl = new RelativeLayout.LayoutParams( -1, -1 );
			pl.leftMargin = (int) (ut1);
			pl.topMargin = (int) (ul1);
			pl.width = (int) (uw1);
			pl.height = (int) (uh1);
			_pgsmimg = pl;
			
	        ul1=_rect.height()*0.15f;
			ut1=_rect.width()-_rect.height()*0.75f;
	        uw1=_rect.height()*0.7f;			
			uh1=_rect.height()*0.7f;
			 pl = new RelativeLayout.LayoutParams( -1, -1 );
			pl.leftMargin = (int) (ut1);
			pl.topMargin = (int) (ul1);
			pl.width = (int) (uw1);
			pl.height = (int) (uh1);
			_pgpsimg = pl;
			
			
			this._gpsimg.setVisibility(View.VISIBLE);
			this._gsmimg.setVisibility(View.VISIBLE);	
			this._gpsimg.setLayoutParams( _pgpsimg );
			this._gsmimg.setLayoutParams( _pgsmimg );
			

	        ul1=_rect.height()*0.15f;
			ut1=_rect.width()-_rect.height()*2.1f;
	        uw1=_rect.height()*0.7f;			
			uh1=_rect.height()*0.7f;
			
			 pl = new RelativeLayout.LayoutParams( -1, -1 );
			pl.leftMargin = (int) (ut1);
			pl.topMargin = (int) (ul1);
			pl.width = (int) (uw1);
			pl.height = (int) (uh1);
			_pbtimg = pl;
			
			this._btimg.setLayoutParams( _pbtimg );
			
			// The BT icon appears only with BLE support, and its label stays hidden either way.
			if (UtilsField.supportBtBle()) {
				this._btimg.setVisibility(View.VISIBLE);
				this._btlab.setVisibility(View.GONE);
			}
			else{
				this._btimg.setVisibility(View.GONE);
				this._btlab.setVisibility(View.GONE);
			}	
		    
		} else if (!_cfg.get("showstate").isEmpty() &&  _cfg.get("showstate").equals("left") ) {
			// "left" mode moves the icons to the left edge as 0.9h squares stepping 0.75h apart,
			// so neighbours overlap by 0.15h. With h=120 the left edges are GSM 6, GPS 96 and BT
			// 186, each 108 px.
			this._gpslab.setVisibility(View.GONE);
			this._gsmlab.setVisibility(View.GONE);
			this._btlab.setVisibility(View.GONE);
		    
	        float ul1=_rect.height()*0.05f;
			float ut1=_rect.height()*0.05f;
	        float uw1=_rect.height()*0.9f;			
			float uh1=_rect.height()*0.9f;
			RelativeLayout.LayoutParams pl = new RelativeLayout.LayoutParams( -1, -1 );
			pl.leftMargin = (int) (ut1);
			pl.topMargin = (int) (ul1);
			pl.width = (int) (uw1);
			pl.height = (int) (uh1);
			_pgsmimg = pl;
			
	        ul1=_rect.height()*0.05f;
			ut1=ut1+_rect.height()*0.75f;
	        uw1=_rect.height()*0.9f;			
			uh1=_rect.height()*0.9f;
			 pl = new RelativeLayout.LayoutParams( -1, -1 );
			pl.leftMargin = (int) (ut1);
			pl.topMargin = (int) (ul1);
			pl.width = (int) (uw1);
			pl.height = (int) (uh1);
			_pgpsimg = pl;
			
			
			this._gpsimg.setVisibility(View.VISIBLE);
			this._gsmimg.setVisibility(View.VISIBLE);	
			this._gpsimg.setLayoutParams( _pgpsimg );
			this._gsmimg.setLayoutParams( _pgsmimg );
			

	        ul1=_rect.height()*0.05f;
			ut1=ut1+_rect.height()*0.75f;
	        uw1=_rect.height()*0.9f;			
			uh1=_rect.height()*0.9f;
			
			 pl = new RelativeLayout.LayoutParams( -1, -1 );
			pl.leftMargin = (int) (ut1);
			pl.topMargin = (int) (ul1);
			pl.width = (int) (uw1);
			pl.height = (int) (uh1);
			_pbtimg = pl;
			
			this._btimg.setLayoutParams( _pbtimg );
			
			if (UtilsField.supportBtBle()) {
				this._btimg.setVisibility(View.VISIBLE);
				this._btlab.setVisibility(View.GONE);
			}
			else{
				this._btimg.setVisibility(View.GONE);
				this._btlab.setVisibility(View.GONE);
			}	
		}
		
		// Enables the left button. The icon pair comes from bglink when it has a non-empty "icon";
		// otherwise it comes from the "left" node.
		if ( _cfg.get("left.visibile").equals("1") ) { // 判断后退键是否显示
			_btnLeft.setVisibility( View.VISIBLE );
		
	        _lcfg  = _cfg.node("left");
			float width = _lcfg.getFloat("width");
			float height = _lcfg.getFloat("height");
			
			String icon = "" , icon_sel = "";
			if ( bglink != null && !bglink.get("icon").isEmpty() ) {
				icon = bglink.get("icon");
				icon_sel = bglink.get("icon_sel");
			}
			else {
				icon = _lcfg.get("icon"); 
				icon_sel = _lcfg.get("icon_sel");
			}
			// Saved for refreshData, which toggles the left button from this device field.
			_lfield = _lcfg.get("field");
			
			
			
			// With linked left text, the button narrows to 0.45h at 0.1h and the text starts right
			// after it. With h=120 the button covers 12..66 and the text covers 66..282.
			if(bglink != null && !bglink.get("lefttext").isEmpty()){
				 float ul1=_rect.height()*0.05f;
		        float uw1=_rect.height()*0.45f;			
				float uh1=_rect.height()*0.9f;
				RelativeLayout.LayoutParams pl = new RelativeLayout.LayoutParams( -1, -1 );
				pl.leftMargin = (int) (_rect.height()*0.1f);
				pl.topMargin = (int) (ul1);
				pl.width = (int) (uw1);
				pl.height = (int) (uh1);
						
				_btnLeft.setLayoutParams(pl);
				
		   
				float ul=_rect.height()*0.15f;
				float uw=_rect.height()*1.8f; float uh=_rect.height()*0.7f;
				RelativeLayout.LayoutParams pl2 = new RelativeLayout.LayoutParams( -1, -1 );
				pl2.leftMargin = (int) (_rect.height()*0.1f + uw1);
				pl2.topMargin = (int) (ul);
				pl2.width = (int) (uw);
				pl2.height = (int) (uh);
				
				_txtLeft.setLayoutParams(pl2);
				_txtLeft.setText(Lang.get(bglink.get("lefttext")));
				_txtLeft.setVisibility(View.VISIBLE);
				
				setLeftImage(icon, icon_sel );
				if(!bglink.get("leftcolor").isEmpty()){
					_txtLeft.setTextColor(DensityUtil.getRgb(bglink.get("leftcolor")));
				}
			}
			else
				if(!icon.isEmpty()){
					// Without a configured icon, the built-in default arrow images are used.
					setLeftImage(icon, icon_sel );
				}
				else{
					setLeftImage( "images/btn_left_white.png", "images/btn_left_blue.png" );
				}
			
			// Replaces any listener from setBtnLeftOnclickListener on the icon only; _txtLeft
			// keeps its own. The action runs with code -1 and the "left" node.
			_btnLeft.setOnClickListener( new OnClickListener() {
				@Override
				public void onClick(View  v) {
		    		CmdHelper.viewAction( -1, _widget, _lcfg, null, _ctrl.getTrans() );
				} } );
			
			// Width and height are multiples of the bar height and override the size set above,
			// for example 1.2 x 0.8 with h=120 gives 144x96. Because this runs last, it wins over
			// the lefttext layout.
			if ( width > 0.01 && height > 0.01 ) {
				RelativeLayout.LayoutParams pl = new RelativeLayout.LayoutParams( -1, -1 );
		        float ul=_rect.height()*0.0f; float ut=_rect.height()*0.05f;
		        float uw=_rect.height()*width*1.0f; float uh=_rect.height()*height*1.0f;
				pl.leftMargin = (int) (ut);
				pl.topMargin = (int) (ul);
				pl.width = (int) (uw);
				pl.height = (int) (uh);
						
				_btnLeft.setLayoutParams(pl);
			}
		}
		
		// Without text, the right side is an icon button whose click runs CmdHelper.viewAction
		// with code 0. With text, it is a label whose click goes through ControllerHelper.execute.
		// The icon changes only when "icon" is non-empty.
		if ( _cfg.get("right.visibile").equals("1") ) {
			_rcfg = _cfg.node("right");
			final String text = _rcfg.get("text");
			if ( text.isEmpty() ){
				final String btback = _rcfg.get("icon");
				final String btback_sel = _rcfg.get("icon_sel");
				if ( !btback.isEmpty() )
					setRightImage( btback, btback_sel );
				_btnRight.setVisibility( View.VISIBLE );
				_btnRight.setOnClickListener( new OnClickListener(){
					@Override
					public void onClick(View v) {
						CmdHelper.viewAction( 0, _widget, _rcfg, null, _ctrl.getTrans() );
					} } );
			}
			else{				
				_txtRight.setText( Lang.get(text) );
				_txtRight.setVisibility( View.VISIBLE );
				if(!_rcfg.get("color").isEmpty()){
					_txtRight.setTextColor(DensityUtil.getRgb(_rcfg.get("color")));
				}

				_txtRight.setOnClickListener( new OnClickListener(){
					@Override
					public void onClick(View v) {
						ControllerHelper.execute(_widget,_rcfg, _ctrl.getTrans());
					} } );
			}
		}
		
		
		// Title precedence: the transient controller title, then the cached _stitle, then the
		// event's own "title".
		if ( !UtilsApp.gsTrans().get("controller_title").isEmpty()){
			_title.setVisibility(View.VISIBLE);
				_stitle = UtilsApp.gsTrans().get("controller_title");
			_title.setText(_stitle);
			// Cleared after it is copied into _stitle, so the next setConfig reads the transient
			// value at most once.
			UtilsApp.gsTrans().set("controller_title", "");
			setLogoLayout();
		} 
		//显示标题文字!
		else if ( !_stitle.isEmpty() ){
			_title.setVisibility(View.VISIBLE);
			_title.setText( _stitle );
			setLogoLayout();
		}
		else if ( !event.get("title").isEmpty() ) {
			_title.setVisibility(View.VISIBLE);
			_title.setText( Lang.get(event,"title") );
			setLogoLayout();
		}
		
		// Device-name or device-list mode applies only when no controller title is cached.
		if ( _cfg.get("showdevname").equals("1") || _cfg.get("showdevlist").equals("1") ) {
			if ( _stitle.isEmpty() ) {
				_btnRight.setVisibility( View.VISIBLE );
				_title.setVisibility( View.VISIBLE );
				// With showdevlist "0" the title is shown but not clickable. Otherwise a click
				// starts a BLE offline scan or device binding when there is no current device, and
				// opens the vehicle list when there is one.
				if ( !_cfg.get("showdevlist").equals("0") ) {
					{
						_title.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (UtilsField.curdev() == null) {
									if (UtilsField.bleMode())
										SendAction.bleOflScan();
									else
										SendAction.bindDevice();
								} else {
									_vecllist = new VeclListController(
											getContext());
									_vecllist.viewDidLoad();
									_vecllist.setTitle("VeclListController");
									ConfigActivity.topActivity().addWidget(_vecllist,true);
								}
							}
						});
					}
				}
			}
		}
    }

	/**
	 * Sets the title to the config's bound value, or to an empty string when there is no binding;
	 * it reads _cfg, so setConfig must run first.
	 */
	public void updateTitle(  ) {
		if ( _cfg.get("showdevname").equals("1") ) {
			String name = ViewHelper.hasBind(_cfg) ? ViewHelper.getBind(_cfg) : "";
			this._title.setText( name );		
		}
	}

	/**
     * 设置右边按钮背景
     * @param left
     * @param back_sel
     */
    public void setRightImage( final String left, final String back_sel ) {
		// ACTION_DOWN shows the pressed image and every other action, including UP and CANCEL,
		// restores the normal one. Returning false leaves the touch unconsumed, so the click
		// listener still fires; each event reloads the drawable through ImageLoader.
		_btnRight.setBackground(ImageLoader.getDrawable( getContext(), left ));
		_btnRight.setOnTouchListener( new View.OnTouchListener() {
    		@Override
    		public boolean onTouch(View v, MotionEvent event) {
    			if ( event.getAction() == MotionEvent.ACTION_DOWN )
    				_btnRight.setBackground(ImageLoader.getDrawable( getContext(), back_sel ));
    			else
    				_btnRight.setBackground(ImageLoader.getDrawable( getContext(), left ));
    			return false;
    		}
    	} );
	}
	
	/**
     * 设置左边按钮背景
     * @param left
     * @param back_sel
     */
    public void setLeftImage( final String left, final String back_sel ) {
		// Same pressed-image swap as setRightImage, applied to the left button.
		_btnLeft.setBackground(ImageLoader.getDrawable( getContext(), left ));
		_btnLeft.setOnTouchListener( new View.OnTouchListener() {
    		@Override
    		public boolean onTouch(View v, MotionEvent event) {
    			if ( event.getAction() == MotionEvent.ACTION_DOWN )
    				_btnLeft.setBackground(ImageLoader.getDrawable( getContext(), back_sel ));
    			else
    				_btnLeft.setBackground(ImageLoader.getDrawable( getContext(), left ));
    			return false;
    		}
    	} );
	}

	/**
	 * Redraws the status icons and device-driven state. It returns without change until there is a
	 * current device and setConfig has stored _cfg.
	 */
	public void refreshData( TreeNode event ) {

    	// Starting GSM image, in case no branch below assigns one.
    	String gsmbm = "images/car_state_gsm_con0.png";
		String gpsbm;
		String btbm;
		
		TreeNode dev = UtilsField.curdev();
		if ( dev == null )
			return;

		if (_cfg == null) {
			return;
		}

		if ( _cfg.get("hidden").equals("1") ) {
			this.setVisibility(View.GONE);
			return ;
		}
		
		// The device's "lloc" node supplies the online flags and "gsmst" used below.
		TreeNode lloc = dev.node( "lloc" );

		// With "left.bind" set to "gsmol", the left button follows the device's lloc "gsmol" flag.
		if ( _cfg.get("left.bind").equals("gsmol") ) {
			if ( lloc.get("gsmol").equals("1") )
				_btnLeft.setVisibility(View.VISIBLE);
			else
				_btnLeft.setVisibility(View.GONE);
		}

		// The bound value picks the icon key: a value "2" reads "right.icon2", falling back to
		// "right.icon". The touch listener is reinstalled on every refresh.
		if ( _cfg.get("right.visibile").equals("1") ) {
			if ( ViewHelper.hasBind(_cfg.node("right")) ) {
				String v = ViewHelper.getBind(_cfg.node("right"));
				String v1 = _cfg.get("right.icon"+v);
				String icon_sel = _cfg.get("right.icon_sel");
				if ( v1.isEmpty() )
					v1 = _cfg.get("right.icon");
				
				setRightImage( v1, icon_sel );
			}
		}

		// Mode "1": GPS and GSM use the online or offline image. BT shows online when connected
		// and valid, check when connected but not valid, and offline when not connected.
		if (!_cfg.get("showstate").isEmpty()
				&& _cfg.get("showstate").equals("1")) {
			int gpsknow = UtilsField.getStGpsOnline(lloc);
			if (gpsknow > 0)
				gpsbm = "images/main_dev_state_online.png";
			else
				gpsbm = "images/main_dev_state_offline.png";
			gpsknow = UtilsField.getStGsmOnline(lloc);
			if (gpsknow > 0)
				gsmbm = "images/main_dev_state_online.png";
			else
				gsmbm = "images/main_dev_state_offline.png";

			this._gsmimg.setBackground(ImageLoader.getDrawable(getContext(), gsmbm));
			this._gpsimg.setBackground(ImageLoader.getDrawable(getContext(), gpsbm));
			if (UtilsField.supportBtBle()) {
				if (BluetoothControl.isConnected())
					if (BLESend.isValid())
						btbm = "images/main_dev_state_online.png";
					else
						btbm = "images/main_dev_state_check.png";
				else
					btbm = "images/main_dev_state_offline.png";

				this._btimg.setBackground(ImageLoader.getDrawable(getContext(), btbm));

				// The BT icon and label are changed only when the icon is GONE, so they reappear
				// after BLE support returns without being toggled on every refresh.
				if (this._btimg.getVisibility() == View.GONE) {
					this._btimg
							.setVisibility(View.VISIBLE);
					this._btlab
							.setVisibility(View.VISIBLE);
				}
			} else {
				this._btimg.setVisibility(View.GONE);
				this._btlab
						.setVisibility(View.GONE);
			}
		} else if (!_cfg.get("showstate").isEmpty()
				&& _cfg.get("showstate").equals("signal")) {
			// "signal" mode: icon paths from the app config take priority over the bundled
			// car_state images.
			int gpsknow = UtilsField.getStGpsOnline(lloc);
			if (gpsknow > 0) {
				gpsbm = UtilsApp.gsAppCfg().get("widget.root.status.icon.gpsol");
				if ( gpsbm.isEmpty() )
					gpsbm = "images/car_state_gps_con.png";
			}
			else {
				gpsbm = UtilsApp.gsAppCfg().get("widget.root.status.icon.gpsof");
				if ( gpsbm.isEmpty() )
					gpsbm = "images/car_state_gps_dis.png";
			}
			try {
				gpsknow = UtilsField.getStGsmOnline(lloc);
				if (gpsknow > 0) {
					gsmbm = UtilsApp.gsAppCfg().get("widget.root.status.icon.gsmol");
					if ( gsmbm.isEmpty() )
						gsmbm = "images/car_state_gsm_con" + Integer.parseInt((lloc.get("gsmst").isEmpty()) ? "00": lloc.get("gsmst")) + ".png";
				}
				else {
					gsmbm = UtilsApp.gsAppCfg().get("widget.root.status.icon.gsmof");
					if ( gsmbm.isEmpty() )
						gsmbm = "images/car_state_gsm_dis.png";
				}
			} catch (Exception e) {
			}

			this._gsmimg.setBackground(ImageLoader.getDrawable(getContext(), gsmbm));
			this._gpsimg.setBackground(ImageLoader.getDrawable(getContext(), gpsbm));
			if (UtilsField.supportBtBle()) {
				if (BluetoothControl.isConnected())
					if (BLESend.isValid()) {
						btbm = UtilsApp.gsAppCfg().get("widget.root.status.icon.btol");
						if ( btbm.isEmpty() )
							btbm = "images/car_state_bt_on.png";
					}
					else {
						btbm = UtilsApp.gsAppCfg().get("widget.root.status.icon.btcn");
						if ( btbm.isEmpty() )
							btbm = "images/car_state_bt_valid.png";
					}
				else {
					btbm = UtilsApp.gsAppCfg().get("widget.root.status.icon.btof");
					if ( btbm.isEmpty() )
						btbm = "images/car_state_bt_off.png";
				}

				this._btimg.setBackground(ImageLoader.getDrawable(getContext(), btbm));
				if (this._btimg.getVisibility() == View.GONE) {
					this._btimg
							.setVisibility(View.VISIBLE);
					this._btlab
							.setVisibility(View.GONE);
				}
			} else {
				this._btimg.setVisibility(View.GONE);
				this._btlab
						.setVisibility(View.GONE);
			}
		}
		else if (!_cfg.get("showstate").isEmpty()
				&& _cfg.get("showstate").equals("left")) {
			// "left" mode takes every path from the app config with no bundled fallback.
			int gpsknow = UtilsField.getStGpsOnline(lloc);
			if (gpsknow > 0)
				gpsbm = UtilsApp.gsAppCfg().get("widget.root.status.icon.gpsol");
			else
				gpsbm = UtilsApp.gsAppCfg().get("widget.root.status.icon.gpsof");

			gpsknow = UtilsField.getStGsmOnline(lloc);
			if (gpsknow > 0) {
				// The GSM key gets gsmst as a suffix, for example "3" reads "...gsmol3". The bare
				// "gsmol" key is used only when both "gsmol1" and "gsmst" are empty.
				String tmpStr = UtilsApp.gsAppCfg().get("widget.root.status.icon.gsmol1");
				if ( tmpStr.isEmpty() && lloc.get("gsmst").isEmpty() )
					gsmbm = UtilsApp.gsAppCfg().get("widget.root.status.icon.gsmol");
				else
					gsmbm = UtilsApp.gsAppCfg().get("widget.root.status.icon.gsmol" + lloc.get("gsmst"));
			}
			else
				gsmbm = UtilsApp.gsAppCfg().get("widget.root.status.icon.gsmof");

			this._gsmimg.setBackground(ImageLoader.getDrawable(getContext(), gsmbm));
			this._gpsimg.setBackground(ImageLoader.getDrawable(getContext(), gpsbm));
			if (UtilsField.supportBtBle()) {
				if (BluetoothControl.isConnected())
					if (BLESend.isValid())
						btbm = UtilsApp.gsAppCfg().get("widget.root.status.icon.btol");
					else
						btbm = UtilsApp.gsAppCfg().get("widget.root.status.icon.btcn");
				else
					btbm = UtilsApp.gsAppCfg().get("widget.root.status.icon.btof");

				this._btimg.setBackground(ImageLoader.getDrawable(getContext(), btbm));
				if (this._btimg.getVisibility() == View.GONE) {
					this._btimg
							.setVisibility(View.VISIBLE);
					this._btlab
							.setVisibility(View.GONE);
				}
			} else {
				this._btimg.setVisibility(View.GONE);
				this._btlab
						.setVisibility(View.GONE);
			}
		}

		// The device-name title uses the config binding or else the device's name, and only while
		// no controller title is cached.
		if ( _cfg.get("showdevname").equals("1")
				&& _stitle.isEmpty() ) {
			String name = ViewHelper.hasBind(_cfg) ? ViewHelper.getBind(_cfg) :
					UtilsField.getTName(dev);
			this._title.setText( name );		
		}
		
		// The left button follows the saved field: "1" shows it, and any other value hides it.
		// Visibility is only changed when it differs.
		if ( !_lfield.isEmpty() ) {
			if ( dev.get(_lfield).equals("1") ) {
				if ( _btnLeft.getVisibility() == View.GONE )
					_btnLeft.setVisibility(View.VISIBLE);
			}
			else {
				if ( _btnLeft.getVisibility() == View.VISIBLE )
					_btnLeft.setVisibility(View.GONE);
			}
		}
	}

}
