/*
 * Builds request keys from the app channel, app version, distribution and stored language-config
 * version (clver), sends them through ConnTcp, and handles the reply on the main thread in hCall.
 * A reply goes on only with a success head, app.updappcfg set to "1" and a non-empty
 * updappcfg.context. updappcfg then rejects a mismatched hver or an sver not above the stored one.
 * Accepted entries are written to the database on a background thread while the loading screen
 * shows. The stored version advances only after every entry has been written and read back.
 */
package com.mivenex.Cmd;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Utils.DbUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.MyDatabaseHelper;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsTips;
import com.mivenex.ViewCreator.ViewHelper;

/**
 * Asks the server (trcd 880010, port 3050 unless application.updsrv names one) for newer UI and
 * language config, then caches it in the database and reloads the language.
 */
public class ActionUpdateLang implements IAction, IAction.Delegate {
	protected int _vid;
	protected int _slot;
	
	protected int _slot2;
	protected TreeNode _cfg;
	protected TreeNode recv = new TreeNode();
	CmdRequest _req = new CmdRequest();
	
	public int execute(TreeNode cfg, TreeNode ctx, TreeNode keys, int slot, int vid) {
		CmdRequest rq = _req;
		MyDatabaseHelper db = DbUtil.getDatabase();
		_slot = slot;
		_vid = vid;
		
		keys.set("chnl", "android");
		keys.set("aver", Distribute.getAppVersion());
		keys.set("hver", Distribute.distribute());
		
		// With no stored version, clver stays unset and the lookup's exception is ignored.
		try {keys.set("clver", db.getValue("sys.applangver_"+Distribute.getAppVersion()));} catch (Exception e)  {;}
		
		rq._keys = new TreeNode();
		rq._cfg = new TreeNode();
		rq._keys.copy(keys);

		// The "cn" language goes to fixed addresses; other languages use those from Server.
		if (Distribute.getLanguage().equals("cn")) {
			rq._ip   = Server.getIp();
			rq._ip   = "203.0.113.10";
			rq._domain = "server1.example";
			rq._domain2 = "server2.example";
			rq._domain3 = "server3.example";
		} else {
			rq._ip   = Server.getIp();
			rq._domain = Server.getDomain();
			rq._domain2 = Server.getDomain2();
			rq._domain3 = Server.getDomain3();
		}
		// The update service's address (application.updsrv), where set, replaces the ones above.
		TreeNode srv = UtilsApp.gsAppCfg().node("application.updsrv");
		rq._ip = srv.get("ip", rq._ip);
		rq._domain = srv.get("domain", rq._domain);
		rq._domain2 = srv.get("domain2", rq._domain2);
		rq._domain3 = srv.get("domain3", rq._domain3);
		// A non-numeric port value throws NumberFormatException here.
		rq._port = Integer.parseInt(srv.get("port", "3050"));
		rq._timeout  = Server.getTimeout();
		rq._expire   = System.currentTimeMillis() + rq._timeout;
		rq._slot     = slot;
		rq._mode     = 0;
		rq._trcd     = "880010";
		rq._ret      = 999;
		rq._h = hCall;//处理异步返回的处理
		rq._req = CmdBuilder.getTcp(rq._trcd, rq._keys);
		// rq is _req; the reply comes back to hCall, which replaces _req with the returned
		// request.
		ConnTcp.putRequest(_req);
		return 0;
	}
	
	public void finishExecute(int errcode, TreeNode info)    {}
	public void finish(TreeNode data, TreeNode cfg)   {}
	public String type() {return "fldcmp";}
	public void beginExecute(int errcode, TreeNode info) {}
	public void endExecute(int errcode, TreeNode info) 	 {}
	public void exceptinExecute(int errcode, TreeNode info)  {CmdHelper.sendMessage(_slot2, errcode, info);}
	
	void updappcfg(final TreeNode cfg) {
		MyDatabaseHelper db = DbUtil.getDatabase();
		
		if (!cfg.get("hver").equals(Distribute.distribute())) { UtilsTips.showTips("invalid hver:"+cfg.get("hver"), "images/cmd_warn.png"); return; }
		String sver = db.getValue("sys.applangver_"+Distribute.getAppVersion());
		// Versions compare as strings: a stored "2.1" against an incoming "2.0" stops here, as
		// does an equal version.
		if (!sver.isEmpty() && sver.compareTo(cfg.get("sver"))>=0) { return;}
		
		CmdHelper.callAction("actions.sys.ui_update_loading", ViewHelper.initVid(), "");
		new Thread(new Runnable(){
			public void run() {
				TreeNode context = cfg.node("context");
				for (String file_name : context.enumerator(-1)) {
					TreeNode node = context.node(file_name);
					String key_name = file_name;
					// An "xml" child wins over "lang"; an entry with neither is stored whole under
					// its bare name.
					if (node.has("xml")) {
						node = node.node("xml");
						key_name = key_name + ".xml";
					} else 
					if (node.has("lang")) {
						node = node.node("lang");
						key_name = key_name + ".lang";
					}
					{
						String key = "cfgcache."+Distribute.getDistribute()+Distribute.getAppVersion()+"."+key_name;//版本号
						db.setValue(key, node.saveJson());
						// Each write is read back. On a mismatch the loading screen is hidden and
						// sys.applangver keeps its old value, so entries already written sit
						// beside the old version.
						if (!db.getValue(key).equals(node.saveJson())) {
							ToastUtil.makeText("UI更新 写入数据库失败", 48);
							CmdHelper.callAction("actions.sys.ui_update_hide", 0, "");
							return;
						}
						Log.i("lzhXml save", key + "");
					}
				}
				db.setValue("sys.applangver_"+Distribute.getAppVersion(), cfg.get("sver"));
				// The language reload and main-view redraw touch views, so they run on the UI
				// thread.
				MainActivity._mainAct.runOnUiThread(new Runnable() {  
					@Override  
					public void run() {
						UtilsApp.changLang();
						MainActivity._mainAct.forceReshowMain();
					}
				});
				CmdHelper.callAction("actions.sys.ui_update_hide", 0, "");
			}
		}).start();
		
	}
	
	public Handler hCall = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			try {
			// Only arg1 0 is handled; other results are dropped silently.
			if(msg.arg1 == 0) {
				CmdRequest rq = (CmdRequest) msg.obj;
				_req = rq;
				_req._trecv = recv;
				
				if (rq._rsp.length() <=0 || !TreeJson.parse(recv, rq._rsp)) return;
				// Either a "000000" ret_code or an "S" status is enough to continue.
				if (!recv.get("sys_head.ret_code").equals("000000") && !recv.get("sys_head.status").equals("S")) return;

				if (!recv.get("app.updappcfg").equals("1") || recv.node("updappcfg.context").size()<=0) return;

				updappcfg(recv.node("updappcfg"));
				
			}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception while handling the reply reports -1 to the requesting slot.
				CmdHelper.sendMessage(_slot, -1, null);
			}
		}
	};
	
}
