/*
 * Keeps the app's navigation and event plumbing in static state. A string-keyed registry of
 * controller factories, filled lazily by init, lets config nodes name a controller to build. The
 * start, create and widget methods then show it as a login overlay, a pushed page, a transparent
 * widget or a separate PushActivity. A list of ConfigActivity objects mirrors the open screens,
 * and its last element is copied into ConfigActivity._topActivity after every push or pop.
 * Response packets enter through onNotify, which updates cached device and account data by request
 * code and then forwards the packet to every registered notify controller.
 */
package com.mivenex.Controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Activity.PushActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsTips;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.export.UtilsVar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ControllerHelper {
	/**
	 * Shared instance used as the lock for regUpdate, clearUpdate, unregUpdate, sendTrigger and
	 * sendUpdate; _notify changes are not made under it.
	 */
	public  static ControllerHelper gsch = new ControllerHelper();
	public static String _skin;
	/**
	 * Factory that builds one fresh controller for a context; each registry key holds one.
	 */
	public interface CfgCreator{
		public ConfigController newObject(Context context);
	}
	/**
	 * Name-to-factory registry, filled once by init; newCtrlCreator looks names up by exact
	 * string, and two keys may build the same class.
	 */
	public static TreeMap<String, CfgCreator> _creators = new TreeMap<String, CfgCreator>();
	
	/**
	 * Controllers that receive refreshData and onTrigger broadcasts; being a set, a controller
	 * registered twice is held once.
	 */
	public static Set<ConfigController> _update = new HashSet<ConfigController>();
	/**
	 * Controllers that receive every packet passed to onNotify, whatever its code.
	 */
	public static Set<ConfigController> _notify = new HashSet<ConfigController>();
	
	/**
	 * Screens ordered bottom to top; the last element is always copied to
	 * ConfigActivity._topActivity by the methods below.
	 */
	public static List<ConfigActivity> _stack = new ArrayList<ConfigActivity>();

/**
 * Makes value the only entry, so it becomes both root and top.
 */
public static void resetStack(ConfigActivity value){
	
	_stack.clear();
	_stack.add(value);
	ConfigActivity._topActivity = _stack.get(_stack.size()-1);
}	
/**
 * Pushes value only when the stack already has entries and its top is a different activity; on an
 * empty stack nothing happens, so resetStack must run first.
 */
public static void checkTop(ConfigActivity value){
	if(_stack.size()>0){
		if(!_stack.get(_stack.size()-1).equals(value)){
			showActivity(value);
		}
	}
}
public static void showActivity(ConfigActivity value){
	_stack.add(value);
	ConfigActivity._topActivity = _stack.get(_stack.size()-1);
}
/**
 * Searches from the top for value; i ends at -1 when absent and 0 when value is the root.
 */
public static void finishActivity(ConfigActivity value) {
	int i = _stack.size()-1; 
	for(; i>=0; i--){
		if(_stack.get(i).equals(value)){
			break;
		}
	}
	
	// Pops only when value sits above the root: every entry above it and value itself are removed,
	// and each one's controller is unregistered first. Example: [A,B,C], finish B gives i=1; C
	// then B are removed, leaving [A].
	if(i>0){
		for(int j=_stack.size()-1; j>=0; j--){
			ControllerHelper.unregNotify(_stack.get(j)._ctrl);
			ControllerHelper.unregUpdate(_stack.get(j)._ctrl);
			if(_stack.get(j).equals(value)){
				_stack.remove(j);
				break;
			}else{
				_stack.remove(j);
			}
		}
	}
	
	// Recomputes the top; an emptied stack falls back to the main activity.
	if(_stack.size()>0){
		ConfigActivity._topActivity = _stack.get(_stack.size()-1);		
	}
	else ConfigActivity._topActivity = MainActivity._mainAct;
}
/**
 * Delegates to the top screen; does nothing when the stack is empty.
 */
public static void showMain(){		// back to root
	if(_stack.size()>0){
		_stack.get(_stack.size()-1).showMain();	
	}
}
 /**
  * A login drops any overlay widget still shown on the current top screen.
  */
 public static void onLogin() {
	 if(ConfigActivity._topActivity!=null){
		 ConfigActivity._topActivity.removeWidget();	
	 }
}

	/**
	 * Widget config by view id; setWidget replaces an earlier entry with the same id.
	 */
	private static Map<Integer, TreeNode> _vwidgets = new TreeMap<Integer, TreeNode>();
	public static void setWidget(int vid, TreeNode widget){
		_vwidgets.put(vid, widget);
	}
	/**
	 * Returns null when the id was never set.
	 */
	public static TreeNode getWidget(int vid){
		if(_vwidgets.get(vid)!=null) return _vwidgets.get(vid);
		return null;
	}
	
		
/**
 * Runs once in practice: the emptiness check skips all registration as soon as the map holds any
 * entry. Every lookup method calls this first.
 */
static void init(){
	
	if(_creators.isEmpty()){
		_creators.put("VeclListController", new CfgCreator(){
			public ConfigController newObject(Context context) {
			    return new VeclListController(context);
			}
		});
		
		_creators.put("TabAcctController", new CfgCreator(){
			public ConfigController newObject(Context context) {
			    return new TabAcctController(context);
			}
		});
		_creators.put("FormAcctController", new CfgCreator(){
			public ConfigController newObject(Context context) {
			    return new FormAcctController(context);
			}
		});
		_creators.put("TabItemController", new CfgCreator(){
			public ConfigController newObject(Context context) {
			    return new TabItemController(context);
			}
		});
		// This debug name builds the same FormController as the FormController key.
		_creators.put("DebugController", new CfgCreator(){
			public ConfigController newObject(Context context) {
			    return new FormController(context);
			}
		});
	 	_creators.put("FormController", new CfgCreator(){
	 		public ConfigController newObject(Context context) {
	 		    return new FormController(context);
	 		}
	 	});
		_creators.put("FormBtController", new CfgCreator(){
			public ConfigController newObject(Context context) {
			    return new FormBtController(context);
			}
		});
		_creators.put("TitleController", new CfgCreator(){
	 		public ConfigController newObject(Context context) {
	 		    return new TitleController(context);
	 		}
	 	});
         _creators.put("PopController", new CfgCreator(){
             public ConfigController newObject(Context context) {
                 return new PopController(context);
             }
         });
		_creators.put("FormWebController", new CfgCreator(){
	 		public ConfigController newObject(Context context) {
	 		    return new FormWebController(context);
	 		}
	 	});
		_creators.put("ModelListController", new CfgCreator(){
	 		public ConfigController newObject(Context context) {
	 		    return new ModelListController(context);
	 		}
	 	});
		_creators.put("ModelInfoController", new CfgCreator(){
	 		public ConfigController newObject(Context context) {
	 		    return new ModelInfoController(context);
	 		}
	 	});
		_creators.put("SkinController", new CfgCreator(){
	 		public ConfigController newObject(Context context) {
	 		    return new SkinController(context);
	 		}
	 	});
		_creators.put("TabItemRefreshController", new CfgCreator(){
	 	    public ConfigController newObject(Context context) {
	 	        return new TabItemRefreshController(context);
	 	    }
	 	});
		_creators.put("MaintainController", new CfgCreator(){
	 	    public ConfigController newObject(Context context) {
	 	        return new MaintainController(context);
	 	    }
	 	});
		_creators.put("ScheduleController", new CfgCreator(){
	 	    public ConfigController newObject(Context context) {
	 	        return new ScheduleController(context);
	 	    }
	 	});
		_creators.put("ScheduleSetController", new CfgCreator(){
	 	    public ConfigController newObject(Context context) {
	 	        return new ScheduleSetController(context);
	 	    }
	 	});

		_creators.put("LoginController", new CfgCreator(){
	 	    public ConfigController newObject(Context context) {
	 	    	return new LoginController(context);
	 	    }
	 	});
		// The DrawLock name builds an UnLockController.
		_creators.put("DrawLock", new CfgCreator(){
	 	    public ConfigController newObject(Context context) {
	 	    	return new UnLockController(context);
	 	    }
	 	});

		// Registered only on API level 23 (M) and up; on older devices a lookup of TouchID returns
		// null.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
			_creators.put("TouchID", new CfgCreator(){
				public ConfigController newObject(Context context) {
					return new TouchIDController(context);
				}
			});
		}
		_creators.put("NFCBLEController", new CfgCreator(){
	 	    public ConfigController newObject(Context context) {
	 	    	return new NFCBLEController(context);
	 	    }
	 	});
		_creators.put("ReportController", new CfgCreator(){
	 	    public ConfigController newObject(Context context) {
	 	    	return new ReportController(context);
	 	    }
	 	});
		_creators.put("FirmwareController", new CfgCreator(){
	 	    public ConfigController newObject(Context context) {
	 	    	return new FirmwareController(context);
	 	    }
	 	});
		_creators.put("DeviceListController", new CfgCreator(){
	 	    public ConfigController newObject(Context context) {
	 	    	return new DeviceListController(context);
	 	    }
	 	});

		_creators.put("TrackListController", new CfgCreator(){
	 	    public ConfigController newObject(Context context) {
	 	    	return new TrackListController(context);
	 	    }
	 	});

		_creators.put("NFCListController", new CfgCreator(){
	 	    public ConfigController newObject(Context context) {
	 	    	return new NFCListController(context);
	 	    }
	 	});

		_creators.put("AuthController", new CfgCreator(){
	 	    public ConfigController newObject(Context context) {
	 	    	return new AuthController(context);
	 	    }
	 	});

		_creators.put("BleScanController", new CfgCreator(){
	 	    public ConfigController newObject(Context context) {
	 	    	return new BleScanController(context);
	 	    }
	 	});
		_creators.put("BleConnController", new CfgCreator(){
	 	    public ConfigController newObject(Context context) {
	 	    	return new BleConnController(context);
	 	    }
	 	});
		_creators.put("BleNetController", new CfgCreator(){
	 	    public ConfigController newObject(Context context) {
	 	    	return new BleNetController(context);
	 	    }
	 	});
		_creators.put("FormListController", new CfgCreator(){
	 	    public ConfigController newObject(Context context) {
	 	    	return new FormListController(context);
	 	    }
	 	});
		_creators.put("CarModelController", new CfgCreator(){
	 	    public ConfigController newObject(Context context) {
	 	    	return new CarModelController(context);
	 	    }
	 	});
        _creators.put("DataListController", new CfgCreator(){
            public ConfigController newObject(Context context) {
                return new DataListController(context);
            }
        });
	 	
        // The filled registry is then handed to the application object.
        MyApplication.getInstance().initController(_creators);
	}
}	

/**
 * Builds a new instance on every call; an unknown id yields null.
 */
public static ConfigController newCtrlCreator(String id,Context context){
	init();
	CfgCreator ctrlCreator = _creators.get(id);
	
	if(ctrlCreator!=null){
		return ctrlCreator.newObject(context);
	}else{
		return null;
	}
}

static public long _devwakeup;
static public long _sendwakeup = 0;
/**
 * Zeroes the wake-up timestamp before asking the application to check its thread.
 */
public static void startWakeUp(){
	_devwakeup = 0;
	MyApplication.getInstance().checkThread();
}

public static void stopWakeUp(){
	// Sets the timestamp to now plus 3,600,000 ms; onNotify resets it to the current time when
	// code 303599 arrives.
	_devwakeup = System.currentTimeMillis() + 3600000;	//一小时
}

public static void checkWakeUp(){
}
	
//----------------------! control to activity !---------------------start
public static boolean showLogin(final String controller){
	init();
    final ConfigController ctrl = newCtrlCreator(controller, ConfigActivity.topActivity());
    if(ctrl!=null){
        ctrl.setTitle(controller);
        ctrl.viewDidLoad();
        ctrl.init();
        _stack.get(_stack.size()-1).showLogin(ctrl, true);//动画加载
        return true;
    }
	return false;
}		
public static boolean startControler(final TreeNode cfg, final boolean animated) {//动画
	return ControllerHelper.startControler(cfg, -1, animated);
}
/**
 * A non-empty animated key in cfg overrides the argument: "2" gives true, "0" gives false. An
 * empty mapping falls back to the controller name, and the mapping picks one of three routes.
 */
public static boolean startControler(final TreeNode cfg, final int vid, boolean animated) {//动画
	final String controller = cfg.get("controller");
	String mapping = cfg.get("mapping");
	final String widget = cfg.get("widget");
    final String save_trans = cfg.get("session_trans");
	if(!cfg.get("animated").isEmpty()){
		if(cfg.getInt("animated")>0){
			animated = true;
		}else{
			animated = false;
		}
	}
	init();
	if(mapping.isEmpty()) mapping = controller;
	// Login and lock names are shown as a login overlay on the top of _stack rather than pushed as
	// a page.
	if(mapping.equals("LoginController")||mapping.equals("RegisgerController")||mapping.equals("ResetPaswdController")
            ||mapping.equals("DrawLock") || mapping.equals("NumberLock")||mapping.equals("UnLockController")||mapping.equals("UnLockNumberController")){
        final boolean fanimated = animated;
		final ConfigController ctrl = newCtrlCreator(controller, ConfigActivity.topActivity());
	 	ctrl.init();
        ctrl.setTitle(controller);
        ctrl.setTrans(save_trans);
        ctrl.setConfig(widget);
        ctrl.viewDidLoad();
        ctrl.setOriVid(vid);
        _stack.get(_stack.size()-1).showLogin(ctrl, fanimated);//动画加载
        return true;
    }
    else if(mapping.equals("HistoryController")||mapping.equals("GeoFenceController")
            ||mapping.equals("TrackController")||mapping.equals("TrackFlowController")||mapping.equals("TrackGPSController")){
        Intent intent = new Intent(ConfigActivity.topActivity(), PushActivity.class);
        intent.putExtra("controller", controller);
        intent.putExtra("widget", widget);
        intent.putExtra("layout", cfg.get("layout"));
        intent.putExtra("orivid", vid);
        ConfigActivity.topActivity().startActivity(intent);
        // No enter animation; the outgoing screen slides out to the right.
        ConfigActivity.topActivity().overridePendingTransition (0, android.R.anim.slide_out_right);
	}else if(_creators.get(controller)!=null){
	 	final ConfigController ctrl = newCtrlCreator(controller, ConfigActivity.topActivity());
	 	ctrl.init();
        ctrl.setOriVid(vid);
        ctrl._activity = ConfigActivity.topActivity();
        ctrl.setTitle(controller);
        ctrl.setTrans(save_trans);
        if(!ctrl.setConfig(widget)){
            UtilsTips.showTips("lang.sys.alert.widget_empty");
            return false;
        }
        ctrl.viewDidLoad();
		ConfigActivity.topActivity().pushController(ctrl, animated);
		return true;
	}else 
		return false;
	return false;
}
/**
 * The same animated override applies here. The controller is built before the mapping default is
 * taken, and its title is the mapping, not the controller name.
 */
public static boolean startAlphaControler(final TreeNode cfg, boolean animated){//透明
	final String controller = cfg.get("controller");
	String mapping = cfg.get("mapping");
	final String widget = cfg.get("widget");
    final String save_trans = cfg.get("session_trans");
	if(!cfg.get("animated").isEmpty()){
		if(cfg.getInt("animated")>0){
			animated = true;
		}else{
			animated = false;
		}
	}
	init();
	final ConfigController ctrl = newCtrlCreator(controller, ConfigActivity.topActivity());
	
	if(mapping.isEmpty()) mapping = controller;
	if(ctrl!=null){
	 	ctrl.init();
        ctrl.setTitle(mapping);
        ctrl.setTrans(save_trans);
        ctrl.setConfig(widget);
        ctrl.viewDidLoad();
        // Added as a transparent widget on the top of _stack, not pushed; the result of setConfig
        // is not checked.
        _stack.get(_stack.size()-1).addWidget(ctrl, animated);//透明加载
		return true;
	}else 
		return false;
}

/**
 * Animates by default, though the cfg animated key can still turn it off.
 */
public static boolean startAlphaControler(final TreeNode cfg) {//透明
	return ControllerHelper.startAlphaControler(cfg, true);
}

/**
 * Builds and prepares a controller without showing it, so the caller must place it. An empty name
 * means FormController for both creation and title, and _activity is set before init.
 */
public static ConfigController createControler(final String controller, final String widget, ConfigActivity activity){
	init();
	ConfigController ctrl = newCtrlCreator(controller.isEmpty()?"FormController":controller, activity);
	if(ctrl!=null){
		ctrl._activity = activity;
	 	ctrl.init();
        ctrl.setConfig(widget);
        ctrl.viewDidLoad();
        ctrl.setTitle(controller.isEmpty()?"FormController":controller);
	}
	return ctrl;
}

/**
 * Returns null for an empty widget before building anything. The whole cfg node goes to setConfig,
 * and viewDidLoad is not called here.
 */
public static ConfigController createTabControler(final TreeNode cfg){
	final String widget = cfg.get("widget");
	init();
	if(widget.isEmpty()) return null;
	ConfigController ctrl = newCtrlCreator(cfg.get("controller"), ConfigActivity.topActivity());
	if(ctrl!=null){
	 	ctrl.init();
        ctrl.setConfig(cfg);
        ctrl.setTitle(cfg.get("controller"));
	}
	return ctrl;
}

/**
 * With an activity, only that activity is finished and _stack is not touched. With null, the top
 * screen is finished and removed from _stack together with everything above it. The result is
 * always true.
 */
public static boolean finishControler(final Activity activity) {//动画
    if (activity != null) {
        activity.finish();
    } else {
        ConfigActivity.topActivity().finish();
        ControllerHelper.finishActivity(ConfigActivity.topActivity());
    }
    return true;
}

/**
 * Off the main screen this pops the top screen with animation on, whatever the argument; on the
 * main screen the argument is passed through.
 */
public static boolean popControler(final ConfigController ctrl, final boolean animated) {//动画
    if(!ConfigActivity.topActivity().equals(ConfigActivity._mainAct)){
        popControler(true);
    }else{
        ConfigActivity._mainAct.popController(animated);//动画弹出
    }
    return true;
}
public static boolean popControler(final boolean animated) {//动画
	ConfigActivity.topActivity().popController(animated);//动画弹出
    return true;
}

public static ConfigController topController(){
	return ConfigActivity.topActivity().topController();
}
//----------------------! control to activity !---------------------end
public static void updateControl(TreeNode cfg){
    for(final ConfigController ctrl : _update){
        ctrl.refreshData(0, cfg);
    }
	return;
}

//----------------------! extension public block !-------------------start//cfg启动相应的界面，vals启动动作
public static void execute(TreeNode vals, TreeNode cfg, String source) {
	if(cfg==null) return;
	String action = null;
	TreeNode order = null;
	TreeNode cfg_action = null;
	if(cfg.get("action").isEmpty()){
		cfg_action = cfg.node("action");
        order = cfg_action.node("steps");
	}else{
		action = cfg.get("action");
		cfg_action = UtilsApp.gsAppCfg().node(action);
        order = cfg_action.node("steps");
	}
	// An action of type actions goes whole to CmdHelper, and its steps are not walked here.
	if (cfg_action.get("type").equals("actions")){
		CmdHelper.execute(vals, cfg_action, false, source);
	}else{
        // Walks the steps in order. Type controller pushes a page with animation, ctrlalpha adds a
        // transparent widget, and other types or steps with an empty controller are skipped.
        for(String key : order.enumerator(-1)){
            TreeNode ActionNode = order.node(key);
            String type = ActionNode.get("type");
            if(type.equals("controller")){
                if(!ActionNode.get("controller").isEmpty()) ControllerHelper.startControler(ActionNode, true);
            }else {
                if(type.equals("ctrlalpha")){
                    if(!ActionNode.get("controller").isEmpty()) ControllerHelper.startAlphaControler(ActionNode);
                }
            }
        }
    }
	return;
}

public static void showTips(String msg, Handler handler, int MsgWhat) {	
	ConfigActivity.topActivity().showTips(msg, handler, MsgWhat);
}

public static void hideTips(boolean force) {	
	ConfigActivity.topActivity().hideTips(force);
}

//----------------------! extension public block !---------------------end

	public static boolean widgetControler(final TreeNode cfg, final int vid, boolean animated) {//小窗动画
		final String controller = cfg.get("controller");
		String mapping = cfg.get("mapping");
		final String widget = cfg.get("widget");
		if(!cfg.get("animated").isEmpty()){
			if(cfg.getInt("animated")>0){
				animated = true;
			}else{
				animated = false;
			}
		}
		init();
		if(mapping.isEmpty()) mapping = controller;
		 if(_creators.get(controller)!=null){
			 	final ConfigController ctrl = newCtrlCreator(controller, ConfigActivity.topActivity());
			 	
			 	
			 	ctrl.init();
                ctrl.setOriVid(vid);
                ctrl._activity = ConfigActivity.topActivity();
                ctrl.setTitle(controller);
                ctrl.setConfig(widget);
                ctrl.viewDidLoad();

			 	
				ConfigActivity.topActivity().addWidget(ctrl, animated);
				return true;
		}else 
			return false;
		
	}
	
	/**
	 * These three delegate to whatever activity is on top at the time of the call.
	 */
	public static void addWidget(ConfigController ctrl, boolean animated) {
		ConfigActivity.topActivity().addWidget(ctrl, animated);	
	}	
	public static void removeWidget() {
		ConfigActivity.topActivity().removeWidget();	
	}
	
	public static void showLogin(ConfigController ctrl, boolean animated) {
		ConfigActivity.topActivity().showLogin(ctrl, animated);	
	}

/**
 * Refreshes with mode -1 and null data straight after adding, so the controller draws its initial
 * state. A repeat registration refreshes again but is stored once.
 */
public static void regUpdate(ConfigController ctrl) {//开始注册
	synchronized (gsch) {
		_update.add(ctrl);
		ctrl.refreshData(-1, null);
	}
}
public static void clearUpdate() {//注销
	synchronized (gsch) {
		_update.clear();
	}
}
public static void unregUpdate(ConfigController ctrl) {//结束注销
	synchronized (gsch) {
		_update.remove(ctrl);
	}
}
/**
 * Does nothing until the main activity exists. onUpdateStatus runs on the caller's thread, while
 * the loop over _update is posted to the UI thread and runs after the lock is released.
 */
public static void sendTrigger(final TreeNode vals) { 	
	synchronized (gsch) {
		if(ConfigActivity._mainAct!=null){
			ConfigActivity._mainAct.onUpdateStatus();	
			ConfigActivity._mainAct.runOnUiThread(new Runnable() {
				public void run() {
					for(ConfigController ctrl : _update){
						ctrl.onTrigger(vals);
					}
				}
			});
		}
	}
}

/**
 * Same flow as sendTrigger, passing mode and vals to each controller's refreshData.
 */
public static void sendUpdate(final int mode, final TreeNode vals) {
	synchronized (gsch) {
		if(ConfigActivity._mainAct!=null){
			ConfigActivity._mainAct.onUpdateStatus();
			ConfigActivity._mainAct.runOnUiThread(new Runnable() {
				public void run() {
					for(ConfigController ctrl : _update){
						ctrl.refreshData(mode, vals);
					}
				}
			});
		}
	}
}

/**
 * Exactly one branch runs, chosen by the request code (one branch also checks rspcode in the
 * body). Afterwards every notify controller gets the packet.
 */
public static void onNotify(TreeNode req_packet, TreeNode rsp_packet) {

	String code = req_packet.get("code");
	TreeNode rspbody = rsp_packet.node("body");
	// Applied only when an address is present and the body's tid is the current device; then the
	// coordinates and address are stored and an update is sent.
	if(code.equals("203201")){
		String lloc = rspbody.get("addr");
		if(!lloc.isEmpty()){
			TreeNode curdev = UtilsField.curdev();
			if(UtilsField.tid().equals(rspbody.get("tid"))){
                curdev.set("alat", rspbody.get("lat"));
    			curdev.set("alng", rspbody.get("lng"));
    			curdev.set("lloc.addr", lloc);
				UtilsField.sendUpdate(0,null);	//车辆定位
			}
		}
	}else if(code.equals("203202")||code.equals("203203")){				//车辆天气
		String tid = rspbody.get("tid");
		TreeNode ddef = null;
		if(!tid.isEmpty()){
			ddef = UtilsField.getDevice(tid);
			try {
				ddef.node("lloc.weather").copy(rspbody.node("weather"));;
				// Stamps the copied weather with today's date in Ymd form.
				ddef.set("lloc.weather.txndate", DateTime.format("Ymd"));
			} catch (Exception e) {}
			if(UtilsField.tid().equals(tid)){
				UtilsField.sendUpdate(0,null);	//车辆上报
			}
		}
	}else if(code.equals("203211")){				//驾驶行程
		String tid = rspbody.get("tid");
		TreeNode ddef = null;
		if(!tid.isEmpty()){
			ddef = UtilsField.getDevice(tid);
			try {
				ddef.node("lloc.trip").copy(rspbody.node("trip"));
				// Marks the trip as queried after the copy.
				ddef.set("lloc.trip.qryflag", "1");
			} catch (Exception e) {}
			if(UtilsField.tid().equals(tid)){
				UtilsField.sendUpdate(0,null);	//车辆上报
			}
		}
	}else if(code.equals("601810")){
		TreeNode arow = rspbody.node("acct");
		// An empty acct node leaves the stored account untouched.
		if(arow.size()>0){
			UtilsField.runtime().node("acct").replace(arow);
			UtilsField.runtime().set("acct_qryflag", "1");
		}
	}else if(code.equals("100010")){	// login: devices, session, then the main screen
		// Devices and runtime are stored and the login flag is set before the main screen is shown
		// on the top activity.
		UtilsField.updateDevs(rspbody.node("dev"));
		UtilsField.setRuntime(rspbody);
		UtilsField.setLogin(1);
		com.mivenex.push.PushUtils.sendXgPush();	// the push token that came before the login
		ConfigActivity.topActivity().showMain();
	}else if(code.equals("203105")||rspbody.get("rspcode").equals("203105")){
		
		String tid = rspbody.get("tid");
		TreeNode ddef = UtilsField.getDevice(tid);
		// A refresh is sent only when dinfo or aircond arrived and the tid is the current device.
		// Roles are saved only when drole is present, and mrole is written only alongside it.
		if(ddef!=null){
			boolean bl = false;
			if(!rspbody.get("dinfo").isEmpty()){
				try {
					ddef.set("lloc.dinfo", rspbody.get("dinfo"));
				} catch (Exception e) {}
				bl = true;
			}
			if(!rspbody.get("aircond").isEmpty()){
				try {
					ddef.set("lloc.aircond", rspbody.get("aircond"));
				} catch (Exception e) {}
				bl = true;
			}
			if(bl){
				if(UtilsField.tid().equals(tid)){
					UtilsField.sendUpdate(0,null);	//车辆上报
				}
			}
			if(!rspbody.get("drole").isEmpty()){
				ddef.set("drole",  rspbody.get("drole"));
				if(!rspbody.get("mrole").isEmpty()) ddef.set("mrole",  rspbody.get("mrole"));
				UtilsField.saveDevs();
			}
		}
	}else if(code.equals("100091")||code.equals("100291")){	//修改用户
		// Both the app account and the runtime copy are updated before saving.
		if(rspbody.has("acct")){
			UtilsApp.getAcct().copy(rspbody.node("acct"));
			UtilsField.runtime().node("acct").copy(rspbody.node("acct"));	// the queried account that the pages show
			UtilsField.saveacct();
		}
	}else if(code.equals("203100")){
		// Stores dinfo without sending any update.
		TreeNode ddef = UtilsField.getDevice(rspbody.get("tid"));
		if(ddef!=null){
			if(!rspbody.get("dinfo").isEmpty()){
				try {
					ddef.set("lloc.dinfo", rspbody.get("dinfo"));
				} catch (Exception e) {}
			}
		}
	}
	else if(code.equals("303599")){		//保活
	    // Records the current time as the latest keep-alive.
	    _devwakeup=System.currentTimeMillis();
	}
	else if(code.equals("100071")){
	    // These three codes reset a stored flag to "0".
	    UtilsVar.setAppSave("0");
	}
	else if(code.equals("100031")){//获取账户信息
	    UtilsVar.setString("save_usrinf", "0");
	}
    else if(code.equals("103012")){
        UtilsVar.setString("save_devinf", "0");
    }
    else if(code.equals("20101010")){//更新设备信息
        // Rows replace the device list only when the request carried auto=1; the query timestamp
        // is stored either way.
        if(req_packet.get("auto").equals("1"))
        {
            UtilsField.updateDevs(rspbody.node("rows"));
        }
        UtilsVar.setString("sys.qrydevs", "" + System.currentTimeMillis());
    }
    else if(code.equals("800223")){         //设置司机信息
        // Needs a non-empty drole and a tid; an unknown device is ignored.
        if(rspbody.has("drole")&&rspbody.get("drole").length()>0&&rspbody.has("tid"))
        {
            TreeNode dinfo = UtilsField.getDevice(rspbody.get("tid"));
            if(dinfo!=null){
                dinfo.set("drole",  rspbody.get("drole"));
                UtilsField.saveDevs();
            }
        }
    }
    else if(code.equals("100106")){
        // bt_mac is copied as sent, even when empty. The link is disconnected after the devices
        // are saved.
        if(rspbody.has("bt_name")&&rspbody.get("bt_name").length()>0&&rspbody.has("tid"))
        {
            TreeNode dinfo = UtilsField.getDevice(rspbody.get("tid"));
            if(dinfo!=null){
                dinfo.set("bt_name",  rspbody.get("bt_name"));
                dinfo.set("bt_mac",  rspbody.get("bt_mac"));
                UtilsField.saveDevs();
                BluetoothControl.disconnect();
            }
        }

    }
	

	// Iterates the live HashSet, so a controller that registers or unregisters during its onNotify
	// would cause a ConcurrentModificationException.
	Iterator<ConfigController> iter = _notify.iterator();;
	while(iter.hasNext()){
		final ConfigController ctrl = iter.next();
		ctrl.onNotify(req_packet, rsp_packet);
	}
	return;
}
/**
 * Logs at error level on every call; a controller already present is not added again.
 */
public static  void regNotify(ConfigController ctrl){
    Log.e("regNotify",ctrl.toString());
	if(!_notify.contains(ctrl)){
        Log.e("regNotify_add",ctrl.toString());
		_notify.add(ctrl);
	}
	return;
	
}
/**
 * Removes the controller only if present, so calling this twice is harmless.
 */
public static  void unregNotify(ConfigController ctrl){
    Log.e("unregNotify",ctrl.toString());
	if(_notify.contains(ctrl)){
        Log.e("unregNotify_del",ctrl.toString());
		_notify.remove(ctrl);
	}
	return;
	
}
	/**
	 * Both loading helpers do nothing when there is no top activity.
	 */
	public static void addLoadingText(String value){
		if(ConfigActivity.topActivity() != null)
		ConfigActivity.topActivity().addText(value);
	}
	public static void initLoading() {
		if(ConfigActivity.topActivity() != null)
		ConfigActivity.topActivity().initFlag();
	}
}
