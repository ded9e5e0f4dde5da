/*
 * Static entry points that turn app and user events into named actions run through
 * CmdHelper.callAction or ctrlAction. Many of them are throttled by static millisecond timestamps:
 * a call that comes too soon after the last one is dropped. Some timestamps are shared, and the
 * force variants reset them. onVoiceFinsh and onVoice map recognized speech text to actions, dial
 * intents or media intents. A string result of "success" means something was handled, and an empty
 * string means nothing matched.
 */
package com.mivenex.Cmd;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import androidx.core.content.FileProvider;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;

import java.io.File;

public class SendAction {
	static final String gsPayCtrl="actions.sys.pay";
	static final String gsPayExpireCtrl="actions.sys.payexpire";
	static final String gsMapTrack="actions.map.track";
	static final String gsHistoryCtrl="actions.map.showHistory";
	static final String gsNaviCtrl="actions.map.naviCar";
	static final String gsPayCallForce="actions.manager.pay.online_force";
	static final String gsPayCallQry="actions.manager.pay.query_result";
	static final String gsDeviceExpireQry="actions.device.201018";
	static final String gsPaswdModify="actions.user.paswd.modify_alert";
	static final String gsLockPhoneModify="actions.usr.unlock_login";
	public static int bleOflScan(){
		CmdHelper.callAction("actions.ble.bleoflcon",-1,"");
		return 0;		
	}
	/**
	 * Returns without acting in BLE mode. Otherwise the action is sent only if more than 30
	 * minutes have passed since UtilsVar's "sys.qrydevs" time and more than 3 seconds since the
	 * last list call.
	 */
	public static int listtermst(){
		if(UtilsField.bleMode())
			return 0;
		long ll=System.currentTimeMillis();
		if((ll-UtilsVar.getLong("sys.qrydevs")>1000*60*30)&&(ll-t_listtermst>3000))
		{		t_listtermst=ll;
			CmdHelper.callAction("actions.device.listtermst",-1,"");
		}
		return 0;		
	}
	/**
	 * Shared by listtermst and listinstst. For example, listinstst at 10,000 ms followed by
	 * listtermst at 12,000 ms is only 2,000 ms apart, so the second call is dropped.
	 */
	public static long t_listtermst=0;
	public static int listinstst(){
		long ll=System.currentTimeMillis();
		if(ll-t_listtermst>3000)
		{	t_listtermst=ll;
			CmdHelper.callAction("actions.device.listinstst",-1,"");
		}
		return 0;
	}
	/**
	 * Does nothing when there is no top activity; otherwise it hides the waiting dialog and shows
	 * the login screen on the UI thread.
	 */
	public static int login(){		
		if(ConfigActivity.topActivity()==null)
			return 0;
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {//释放所有waiting
			public void run()
			{	UtilsDialog.hideWaiting();
				ControllerHelper.showLogin("LoginController");
			}
		});		
		return 0;
	}
	public static int resetLoignPhone(){
		UtilsDialog.hideWaiting();
		CmdHelper.callAction("actions.usr.unlock_login",-1,"");
		return 0;
	}
	public static int checkBindPhone(){
		UtilsDialog.hideWaiting();
		CmdHelper.callAction("actions.check.bphone",-1,"");
		return 0;
	}
	public static int modifyPasswd(){
		CmdHelper.callAction(gsPaswdModify,-1,"");
		return 0;
	}
	public static int historyController(IAction.Delegate id){
		CmdHelper.ctrlAction(null,SendAction.gsHistoryCtrl,id,-1,"");
		return 0;
	}
	public static int trackController(IAction.Delegate id){
		CmdHelper.ctrlAction(null,gsMapTrack,id,-1,"");
		return 0;
	}
	public static int naviToCar(IAction.Delegate id){
		CmdHelper.ctrlAction(null,gsNaviCtrl,id,-1,"");
		return 0;
	}
	public static int delHistory(IAction.Delegate id){
		return 0;
	}
	public static int payController(IAction.Delegate id){
		CmdHelper.ctrlAction(null,gsPayCtrl,id,-1,"");
		return 0;
	}
	public static int payExpireController(IAction.Delegate id){
		CmdHelper.ctrlAction(null,gsPayExpireCtrl,id,-1,"");
		return 0;
	}
	public static int payCallForce(IAction.Delegate id){
		CmdHelper.ctrlAction(null,gsPayCallForce,id,-1,"");
		return 0;
	}
	public static int devExpireQry(IAction.Delegate id){
		CmdHelper.ctrlAction(null,gsDeviceExpireQry,id,-1,"");
		return 0;
	}
	public static int payCallQry(IAction.Delegate id){
		CmdHelper.ctrlAction(null,gsPayCallQry,id,-1,"");
		return 0;
	}
	public static int queryWarn(TreeNode o){
		return 0;
	}
	/**
	 * Checks run in a fixed order, and the first match returns "success". Any text containing 斗 or
	 * 抖 is replaced as a whole by 抖音, so such text always ends at the douyin action, even if it
	 * also contains 头条.
	 */
	public static String onVoiceFinsh(String text){
		TreeNode tn=Lang.node("lang.voice");
		text=text.toLowerCase();
		if(text.contains("斗")||text.contains("抖"))
			text="抖音";
		if(text.contains("喜马拉雅"))
		{	CmdHelper.callAction("actions.third.web.ximalayafm",-1,"");
			return "success";
		}
		if(text.contains("头条"))
		{	CmdHelper.callAction("actions.third.web.toutiao",-1,"");
			return "success";
		}
		if(text.contains("抖音"))
		{	CmdHelper.callAction("actions.third.web.douyin",-1,"");
			return "success";
		}
		// Text with 警 picks a number by the first match in this order: 火 gives 119, 救 or 急 gives
		// 120, 交 or 通 gives 122, and 报 gives 110. If none match, the text returns "" without
		// trying the other branches.
		if(text.contains("警"))
		{
			String tel="";
			if(text.contains("火"))
				tel = "119";
			else if(text.contains("救")||text.contains("急"))
				tel = "120";
			else if(text.contains("交")||text.contains("通"))
				tel = "122";
			else if(text.contains("报"))
				tel = "110";
			if (!tel.isEmpty())
			{
	        	Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
	        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ConfigActivity.topActivity().startActivity(intent);
				return "success";		
			}
		}
		else 
		{
			// Without 警, a bare number or the number followed by 。 opens the dialer with that
			// number already filled in.
			if(text.equals("110")||text.contains("110。"))
			{
	        	Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+"110"));
	        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ConfigActivity.topActivity().startActivity(intent);
				return "success";
			}
			if(text.equals("120")||text.contains("120。"))
			{
	        	Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+"120"));
	        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ConfigActivity.topActivity().startActivity(intent);
				return "success";
			}
			if(text.equals("119")||text.contains("119。"))
			{
	        	Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+"119"));
	        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ConfigActivity.topActivity().startActivity(intent);
				return "success";
			}
			if(text.equals("122")||text.contains("122。"))
			{
	        	Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+"122"));
	        	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ConfigActivity.topActivity().startActivity(intent);
				return "success";
			}
			// Text with 救 returns "success" when it also has 援 or 要. Either way, it skips every
			// later branch in this else-if chain.
			if(text.contains("救"))
			{	
				if (text.contains("援") || text.contains("要"))
				{
					return "success";
				}
			}
			else if(text.contains("音"))
			{
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setDataAndType(Uri.EMPTY, "vnd.android.cursor.dir/playlist");
				intent.putExtra("withtabs", true);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// If createChooser returns the same object, that chooser is started. Otherwise the
				// MUSIC_PLAYER action is started instead.
				Intent chooser = Intent.createChooser(intent, "Choose an application to open with:");
				if(chooser==intent)
					ConfigActivity.topActivity().startActivity(chooser);
				else
				{
					intent = new Intent("android.intent.action.MUSIC_PLAYER");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					ConfigActivity.topActivity().startActivity(intent);
				}	
				return "success";
			}
			else if(text.contains("视"))
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				String fname=Environment.getExternalStorageDirectory().getPath();
			      //获取SD卡根目录 
			    fname+= "/1.mp4";
			    // Opens 1.mp4 at the external storage root through the app's FileProvider, using
			    // the package name plus ".fileprovider" as the authority and granting read
			    // permission.
			    Uri uri = FileProvider.getUriForFile(ConfigActivity.topActivity(), ConfigActivity.topActivity().getPackageName() + ".fileprovider", new File(fname));
			    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			    intent.setDataAndType(uri, "video/*"); 
				ConfigActivity.topActivity().startActivity(intent);
				return "success";
			}
			else if (text.contains("商"))//模块商店
			{
				CmdHelper.callAction("actions.third.web.shop",-1,"");
				return "success";
			}
			else if (text.contains("违章"))
			{
				CmdHelper.callAction("actions.wz.call_wz",-1,"");
				return "success";
			}
			else if ((text.contains("车") && (text.contains("在") || text.contains("哪里")))
					|| (text.contains("我的车")))
			{
				CmdHelper.callAction("actions.map.track",-1,"");
				return "success";
			}
			else if (text.contains("导航"))
			{
				// Keeps the text after the keyword. For example, 请导航到公园 has 导航到 at index 1, so
				// substring(4) gives 公园, which is stored as the search key with mode nav.
				if (text.contains("导航到"))
					text = text.substring(text.indexOf("导航到") + 3);
				else
					text = text.substring(text.indexOf("导航") + 2);

				if ((text.contains("车") && (text.contains("在") || text.contains("哪里")))
						|| (text.contains("我的车")))
				{
					CmdHelper.callAction("actions.map.navi",-1,"");
					return "success";
				}
				else
				{
					UtilsApp.gsSwap().set("map.search.key",text);
					UtilsApp.gsSwap().set("map.search.mode","nav");
					CmdHelper.callAction("actions.map.poiswap",-1,"");
					return "success";
				}
			}
			else if (text.contains("去"))
			{
				// For example, 我要去公园 has 要去 at index 1, so substring(3) leaves 公园 as the
				// navigation search key.
				if (text.contains("要去"))
					text =text.substring(text.indexOf("要去") + 2);
				else
					text =text.substring(text.indexOf("去") + 1);

				UtilsApp.gsSwap().set("map.search.key", text);
				UtilsApp.gsSwap().set("map.search.mode", "nav");
				CmdHelper.callAction("actions.map.poiswap", -1, "");
				return "success";
			}
		}
		return "";
	}
	/**
	 * Returns the value for the first key from lang.voice.keys that is found in the lowercased
	 * text, after showing the original text as a toast at the top. Returns "" if no key matches.
	 */
	public static String onVoice(String str){
		final String text=str;
		TreeNode tn=Lang.node("lang.voice.keys");
		for(String key:tn.enumerator(-1))
		{	if(str.toLowerCase().indexOf(key)>=0)
			{
				ConfigActivity.topActivity().runOnUiThread(new Runnable() 
				{	public void run()
					{ToastUtil.makeText(text, Gravity.TOP);}
				});
				return tn.get(key);
			}
		}
		return "";
	}
	public static void chkupdate(){CmdHelper.callAction("actions.sys.chkupdate",-1,"");}
	public static void chkupdateslience(){CmdHelper.callAction("actions.sys.chkupdate_slience",-1,"");}
	public static void unlockbg(){}
	public static void bindqq(){CmdHelper.callAction("actions.third.bind.showqq",-1,"");}
	public static void bindwx(){CmdHelper.callAction("actions.third.bind.showwx",-1,"");}
	static long tmst=0L;
	/**
	 * Returns in BLE mode before the timestamp changes. The interval is 30 s while SendTcpStatus
	 * reports a connection and 5 s otherwise. An empty device type still uses up the interval but
	 * sends nothing.
	 */
	public static void queryDevSt()
	{
		long ll=System.currentTimeMillis();
		TreeNode curdev=UtilsField.curdev();
		if(UtilsField.bleMode()) //蓝牙模式
			return ;
		if((ll-tmst)>(SendTcpStatus.isConnect()?30000:5000))//设备连接30秒 否则5秒
	    {	tmst=ll;
	    	String trcd=UtilsField.getDevType(null);
		    if(!trcd.isEmpty())
		    {
			    // With a current device and a type starting with AT or BA, the offline-command
			    // query runs instead. That query has its own 30-second throttle.
			    if(curdev!=null&&(trcd.startsWith("AT")||trcd.startsWith("BA")))
			    	queryOfflineCmd(false);
			    else
			    {	
			      Log.i("203110",ll+"send");
			      CmdHelper.callAction("actions.device.203100",-1,"");
			    }
		    }
		}
	}
	/**
	 * force skips the 30-second check but still resets tmofcmd, which delays the next unforced
	 * call.
	 */
	public static void queryOfflineCmd(boolean force)
	{
		long ll=System.currentTimeMillis();
	    if((ll-tmofcmd)>30000||force)
	    {	tmofcmd=ll;
	      CmdHelper.callAction("actions.device.203181",-1,"");
	    }
	}
	static long tmofcmd=0L;
	/**
	 * Sends at once and resets tmst, so the next queryDevSt waits a full interval.
	 */
	public static void queryDevStForce(){tmst=System.currentTimeMillis();CmdHelper.callAction("actions.device.203100",-1,"");}
	static long tmappcheck=0L;
	/**
	 * Sends at most once per 10 seconds and drops calls in between.
	 */
	public static void appCheck()
	{
		long ll=System.currentTimeMillis();
		if((ll-tmappcheck)>10000)//10秒无效化
	    {	tmappcheck=ll;
	      CmdHelper.callAction("actions.sys.appcheck_slience",-1,"");
		}
	}
	static long tmwakeup=0L;
	public static void wakeUp(){
		long ll=System.currentTimeMillis();
		if((ll-tmwakeup)>10000)//10秒无效化
	    {	tmwakeup=ll;
	      CmdHelper.callAction("actions.device.303599",-1,"");
		}
	}
	/**
	 * Only stamps the time without sending, which stops wakeUp from sending for the next 10
	 * seconds.
	 */
	public static void wakeUpForce(){
		tmwakeup=System.currentTimeMillis();
	}

	public static void queryAddr(){
		CmdHelper.callAction("actions.map.203201",-1,"");
	}
	public static void queryWeather(){
		CmdHelper.callAction("actions.map.203202",-1,"");
	}
	public static void queryTrip(){
		CmdHelper.callAction("actions.map.203211",-1,"");
	}
	public static void queryAcct(){
		CmdHelper.callAction("actions.acct.601810",-1,"");
	}	
	public static void queryDevMap(){
		CmdHelper.callAction("actions.device.203122",-1,"");
	}
	public static void bindDevice(){
		CmdHelper.callAction("actions.device.binddev",-1,"");
	}
	/**
	 * stg is passed as the action's int argument.
	 */
	public static void queryDevLight(int stg){
		CmdHelper.callAction("actions.device.203104",stg,"");
	}
	public static void showUrlFull(){
		CmdHelper.callAction("actions.web.urlfull",-1,"");
	}
	//*********************module
	public static void modSync(TreeNode mod,int times,IAction.Delegate id,String vars){
		CmdHelper.ctrlAction(mod,"actions.module.sync",id,times,vars);
	}
	/**
	 * The action name ends with mtype, so an mtype of x gives "actions.module.pay_x", with days as
	 * the int argument.
	 */
	public static void modExpire(TreeNode mod,String mtype,int days,IAction.Delegate id,String vars){
		CmdHelper.ctrlAction(mod,"actions.module.pay_"+mtype,id,days,vars);
	}
	public static void modBuy(TreeNode mod,String mtype,int days,IAction.Delegate id,String vars){
		CmdHelper.ctrlAction(mod,"actions.module.pay_"+mtype,id,days,vars);
	}
	/**
	 * Each save action has its own timestamp, starting at 0, so the first call of each sends and
	 * later calls are limited to one per 3 seconds for that action alone.
	 */
	static long gssaveAppCfg,gssaveUsrInfo,gssaveDevInfo;
	public static void saveAppCfg(){
		long ll=System.currentTimeMillis();
		if((ll-gssaveAppCfg)>3000) 
		{
			gssaveAppCfg=ll;
			CmdHelper.callAction("actions.sys.save_appcfg",-1,"");
		}
	}	
	public static void saveUsrInfo(){
		long ll=System.currentTimeMillis();
		if((ll-gssaveUsrInfo)>3000) 
		{
			gssaveUsrInfo=ll;
			CmdHelper.callAction("actions.sys.save_usrinfo",-1,"");
		}
	}	
	public static void saveDevInfo(){
		long ll=System.currentTimeMillis();
		if((ll-gssaveDevInfo)>3000) 
		{
			gssaveDevInfo=ll;
			CmdHelper.callAction("actions.sys.save_definfo",-1,"");
		}
	}
}
