/*
 * Builds the login screen from the "widget.login.login" configuration and resets the app to a
 * logged-out state. viewDidLoad forces the full-height layout, lets loadView size the title bar
 * and content area, then clears the user fields, records the login runtime, disconnects Bluetooth
 * and closes the menu. viewDidAppear reloads the whole view if the skin has changed since loading.
 * Two seconds later it checks the BLE permission on the UI thread.
 */
package com.mivenex.Controller;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.ActionMngInput;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.Utils;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.export.UtilsVar;

public class LoginController extends ConfigController {
    /**
     * Bound to the main looper, so the delayed BLE check in viewDidAppear runs on the UI thread
     * whatever thread schedules it.
     */
    Handler _hp = new Handler(Looper.getMainLooper());  //主线程中才会执行对应的更新UI操作

    public LoginController(Context context) {
        super(context);
    }

    @Override
    public String getName() { return this.getClass().getSimpleName(); }

    @Override
    public void onResize() {
        // Offset 0 is passed because the login screen has no bottom bar.
        onResizeView(0);
        setBackground("login");
        ViewHelper.onResize(_vid);
    }

    @Override
    protected int loadView(int bottom) {
        // Both the content width and the title width are taken from the activity width, not from
        // this view.
        int width = ConfigActivity._width;
        int pw = width;
        int ph = ConfigActivity.appheight();
        int title_height = (int) _titleView._title_height;

        RelativeLayout.LayoutParams layout= null;
        Rect lvrect = new Rect();

        // Without a loaded configuration nothing is laid out, and callers get -1 instead of 0.
        if (_vcfg == null)
            return -1;

        // Marks Bluetooth as not offline each time the login layout is built.
        UtilsField.setBtOffline(0);
        layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layout.leftMargin = 0;
        layout.topMargin = 0;
        layout.width = pw;
        layout.height = ph;

        //titleview
        RelativeLayout.LayoutParams tlayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tlayout.leftMargin = 0;
        tlayout.topMargin = 0;
        tlayout.width = pw;
        tlayout.height = (int)_titleView._title_height;
        _titleView.setLayoutParams(tlayout);

        // Three layouts are possible: "fullstate" covers the whole app height, "full" starts below
        // the status bar, and otherwise the content starts below the title. For ph 2000 and bottom
        // 0 these give heights 2000, 2000 minus _sttop (1940 for 60), and 2000 minus title_height
        // (1850 for 150).
        playout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (_vcfg.get("fullstate").equals("1")) {
            playout.leftMargin = 0;
            playout.width = pw;
            playout.topMargin = 0;
            playout.height = ph - bottom;
        } else if (_vcfg.get("full").equals("1")){
            playout.leftMargin = 0;
            playout.width = pw;
            playout.topMargin = ConfigActivity._sttop;
            playout.height = ph - ConfigActivity._sttop - bottom;
        } else {
            playout.leftMargin = 0;
            playout.topMargin = title_height;
            playout.width = pw;
            playout.height = ph - title_height - bottom;
        }

        //titleview
        lvrect.left = 0;
        // The title rect uses _ih, not the _title_height used for its layout params.
        lvrect.top = 0;
        lvrect.right = width;
        lvrect.bottom = _titleView._ih;
        _titleView.initView(lvrect);

        //内容显示区域(去除标题区、底部区域)
        _layout._ih = playout.height;
        // The widget's design size (_vw, _vh) is given next to the real pixel size, so ViewHelper
        // can scale the module into it.
        _layout._iw = pw;
        _layout._vw = _vcfg.getInt("width");
        _layout._vh = _vcfg.getInt("height");
        _layout._title_height = tlayout.height;
        _lrect.set(0, 0, _layout._iw, _layout._ih);
        //加载模块布局
        _vid = ViewHelper.create(_widget, _vcfg, _layout, _lrect);

        // The title view shares the module's view id, so title actions address the same widget
        // tree.
        _titleView._vid = _vid;
        _titleView.setConfig(this, _vcfg);
        ViewHelper.setTrans(_vid, _trans);

        //全屏模块
        if (_lrect.height() <= playout.height) {
            // When the built module fits, the layout is stretched to the full screen height; the
            // content area height is not used.
            playout.height = ConfigActivity._screen_height;
            _layout.setLayoutParams(playout);
        }
        else {
            RelativeLayout.LayoutParams clayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            clayout.leftMargin = playout.leftMargin;
            clayout.topMargin = playout.topMargin;
            clayout.width = pw;
            // A module taller than the area gets its own height plus half the width as extra room.
            // For example, width 1080 and module height 2500 give 3040.
            clayout.height = _lrect.height()+(clayout.width/2);
            _layout.setLayoutParams(clayout);
        }
        // 0 tells callers such as initView that the view was built.
        return 0;
    }

    @Override
    public void viewDidLoad() {
        setConfig("widget.login.login");
        // Must follow setConfig, which loads _vcfg. It makes loadView take the full-height branch.
        _vcfg.set("fullstate", "1");
        //生成加载页面和配置
        ActionMngInput.closeWnd();
        findView();
        // findView has to run first so the title and layout views exist when loadView sizes them.
        loadView(0);
        initFormTitleView();
        //设置背景
        setBackground("login");
        _titleView.setVisibility(View.GONE);
        //清除用户
        UtilsField.clear();
        // The login record is written after the clear, so it stores the runtime of the cleared
        // state.
        SpUtil.getInstance().setLogin(UtilsField.runtime());
        //关闭蓝牙
        BluetoothControl.disconnect();

        setClickable(true);
        _layout.setClickable(true);

        //关闭菜单
        ConfigActivity._mainAct.closeMenu();
        // Local access is enabled here only when the agreement screen is not configured to show.
        if (UtilsVar.getInt("show_agreement") != 1)
            Utils.canLocal(true);
    }

    @Override
    public void viewDidAppear() {
        // A skin change rebuilds the screen by running the full load sequence again.
        if (_skin.compareToIgnoreCase(_loadskin) != 0)
            viewDidLoad();
        _hp.postDelayed(new Runnable() {
            @Override
            public void run() {
                ConfigActivity.topActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (UtilsField.supportBtBle()) {
                            BluetoothControl.checkBlePermission();
                        }
                    }
                });
            }
        }, 2000);
    }

    @Override
    public void viewDidDisappear() {

    }
}
