/*
 * Sets up the app in the process whose name matches packName(): shared singletons, activity
 * lifecycle tracking, and Bluetooth LE scanning through the AltBeacon BeaconManager. It then keeps
 * a 500 ms checker thread alive. Scan results arrive in onNonBeaconLeScan, which either forwards
 * each device to a registered BleCallback or decides whether to connect it through
 * BluetoothControl or an OBD BLE helper. The checker thread, checkThread and the scan callback
 * share the timestamps _stimer, lastime and tunsup and the sequence counter _sseq, which lets
 * checkThread replace a stalled checker. Subclasses supply distribute() and fill the empty hook
 * methods.
 */
package com.mivenex.Utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.allure.thirdlogin.PlatformConfig;
import com.allure.thirdlogin.SocialApi;
import com.allure.thirdpay.weixin.WXPay;
import com.mivenex.Activity.AppForeBackStatusCallback;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdBuilder;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Data.IData;
import com.mivenex.Formatter.IFormatter;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.ble.BluetoothLeOBD_Ble;
import com.mivenex.ble.BluetoothLeService;
import com.mivenex.export.UtilsDialog;
import com.mivenex.export.UtilsVar;
import com.mivenex.push.PushUtils;

import java.util.Map;
import java.util.Timer;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.logging.LogManager;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.service.RunningAverageRssiFilter;
import org.altbeacon.beacon.service.scanner.NonBeaconLeScanCallback;
import org.altbeacon.beacon.startup.BootstrapNotifier;
import org.altbeacon.beacon.startup.RegionBootstrap;

/**
 * The constructor stores this in the static mInstance, so the static helpers below read whichever
 * application instance was built last, and they dereference it without a null check.
 */
public class MyApplication extends MultiDexApplication implements BootstrapNotifier, NonBeaconLeScanCallback, BeaconConsumer {
	protected static MyApplication mInstance;
	/**
	 * Starts as STATUS_RECYCLE and returns to it on low memory; getAppRestart() reports true until
	 * setAppStatus stores another value.
	 */
	public static int appStatus = AppStatus.STATUS_RECYCLE;

	/**
	 * Once set through setBleCallback, onNonBeaconLeScan hands every non-null scanned device's
	 * name and address to it and skips its own connect logic.
	 */
	public interface BleCallback{
		void addBle(String name, String address);
	}

	public static boolean initbugly = false;

	private AppForeBackStatusCallback _forcebackground;
	private BleCallback _blecb;


	MediaUtil mutils;
	CmdBuilder cmdbuild;
	BluetoothLeOBD_Ble obdble;

	/**
	 * Each checker copies the _sseq value current at construction and loops while that value is
	 * still current (or while _sseq is 0), so the increment in checkThread makes an older checker
	 * exit after its present tick.
	 */
	private class CheckServiceThread extends Thread {
		public long seq;
		public CheckServiceThread(){
			this.seq = _sseq;
		}
		public void run(){
			while (seq == _sseq || _sseq == 0) {
				// Heartbeat read by checkThread: a value more than 2000 ms old counts as a dead
				// checker.
				_stimer = System.currentTimeMillis();
				ControllerHelper.checkWakeUp();
				if (obdble != null) {
					obdble.onTimer();
				}
				BLESend.checkThread();

				// Runs at most once per 3000 ms: with _updimer at 10000, the first tick after
				// 13000 checks the TCP connection and refreshes fields, then moves _updimer to
				// that tick.
				if (_stimer - _updimer > 3000){ //3 seconds
					_updimer = _stimer;
					SendTcpStatus.checkConnect(_stimer);

					if (!UtilsField.background()) {
						ViewHelper.updateField(0, null);
					}else{
						LogManager.e("ontimer", "" + isBackground());
					}
				}
				// _lseq counts ticks, so every 4th tick (about 2 s at 500 ms per tick) reconnects
				// any device that BluetoothControl.isConnectClassicBT returns for the current tid.
				_lseq++;
				if (_lseq % 4 == 0) {
					BluetoothDevice bt = BluetoothControl.isConnectClassicBT(UtilsField.tid());
					if (bt != null) {
						BluetoothControl.connect(bt);
					}
				}
				// At 100000 the reconnect above still fires, since it is a multiple of 4, and the
				// reset to 0 then keeps the 4-tick spacing.
				if (_lseq > 99999){
					_lseq = 0;
				}
				try {
					// The sleep sets the tick length; an interrupt is only printed and the loop
					// goes on.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private Thread mCheckThread;
	/**
	 * Does nothing outside the process named packName() or before mInstance is set, so the checker
	 * only ever runs in the main process.
	 */
	public void checkThread(){
		if (mInstance == null){
			return;
		}
		String processName = Utils.getProcessName(this, android.os.Process.myPid());
		if (processName == null) {
			return;
		}
		if (!processName.equals(packName()))
			return;
		// Locking on the instance keeps concurrent callers, such as onCreate and scan callbacks,
		// from starting two checkers for the same stale heartbeat.
		synchronized (mInstance) {
			long currentTime = System.currentTimeMillis();
			if (mCheckThread != null && currentTime - _stimer < 1500){ //checker thread is still ticking
				return;
			}

			// A gap between 1500 and 2000 ms starts nothing. On the first call _stimer is 0, so
			// the gap equals the whole clock value and a checker starts. Bumping _sseq before
			// construction makes the new thread the only one whose seq matches.
			if (currentTime - _stimer > 2000) { //no tick for over two seconds, start a new checker
				_sseq++;
				_stimer = currentTime;
				mCheckThread = new CheckServiceThread();
				mCheckThread.start();
			}
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		LogManager.e("memory", "onLowMemory");
		appStatus = AppStatus.STATUS_RECYCLE;
	}
	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// Only the MODERATE and COMPLETE trim levels mark the app for restart; other levels leave
		// appStatus unchanged.
		if (level == TRIM_MEMORY_MODERATE) {
			appStatus = AppStatus.STATUS_RECYCLE;
			LogManager.e("tmemory" + level, "onTrimMemory");
		} else if (level == TRIM_MEMORY_COMPLETE) {
			appStatus = AppStatus.STATUS_RECYCLE;
			LogManager.e("tmemory" + level, "onTrimMemory");
		}
	}
	public Class getMainClass(){
		return MainActivity.class;
	}
	public boolean getAppRestart(){
		return appStatus == AppStatus.STATUS_RECYCLE;
	}
	public void setAppStatus(int n){
		appStatus = n;
	}
	/**
	 * Setting the instance here lets getInstance() work before onCreate runs.
	 */
	public MyApplication(){
		mInstance = this;
	}
	public static MyApplication getInstance() {
		return mInstance;
	}
	public static boolean gsActive = false;
	@Override
	public void onCreate() {
		super.onCreate();
		Log.e("lzhtime1", "" + System.currentTimeMillis());
		String processName = Utils.getProcessName(this, android.os.Process.myPid());
		if (processName != null) {
			Log.e("processName", processName);
			if (processName.equals(packName())) {
				UtilsApp.checkAppStatus();
				Server.checkDomain();

				checkThread();
				mInstance = this;
				mutils = new MediaUtil(this);
				SpUtil.getInstance().init(this);
				DbUtil.getInstance();
				cmdbuild = new CmdBuilder(this);
				// isBackground() reads this tracker and reports true while it is still null.
				_forcebackground = new AppForeBackStatusCallback();
				registerActivityLifecycleCallbacks(_forcebackground);
				PushUtils.initApplication(this);
				try {
					initBle();
				} catch (Exception e){
					e.printStackTrace();
					_initble = false;
				}
			}
		}
		Log.e("lzhtime2","" + System.currentTimeMillis());
	}
	@Override
	public void onTerminate() {
		super.onTerminate();
		BluetoothControl.unregisterReceiver(this);
		DbUtil.getInstance().clear();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	Timer mTimer = null;
	private long mLastTime = 0;
	int _locked = 0;
	/**
	 * Returns null until a scan result matching the OBD name rule creates the helper.
	 */
	public static BluetoothLeOBD_Ble getObdble4(){
		return getInstance().obdble;
	}
	/**
	 * Sets the time that onNonBeaconLeScan measures its 1300 ms connect throttle against.
	 */
	public void setBleConn(long tm){
		lastime = tm;
	}
	/**
	 * With a BeaconManager already present, it clears all notifiers, rebuilds the region, rebinds
	 * and restarts monitoring. Otherwise it does first-time setup: it starts BluetoothControl,
	 * configures the parser and scan periods, binds and monitors. Each exception is printed and
	 * swallowed, so a failure can leave beaconManager set but unbound.
	 */
	private void initAltBle() {
		if (beaconManager != null) {
			beaconManager.removeAllRangeNotifiers();
			beaconManager.removeAllMonitorNotifiers();
			try {
				region = new Region("com.mivenex." + Distribute.getDistribute(), null, null, null);
				try {
					beaconManager.bind(mInstance);
					beaconManager.setNonBeaconLeScanCallback(mInstance);
					beaconManager.startMonitoringBeaconsInRegion(region);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// Set first so the synchronized initBle returns early on later calls even if a step
			// below throws.
			_initble = true;
			UtilsField.updateBtSt();
			_bleSrv = new BluetoothLeService();
			BluetoothControl.init();
			BluetoothControl.checkBLE(mInstance);
			BluetoothControl.registerReceiver(mInstance);

			beaconManager = BeaconManager.getInstanceForApplication(mInstance);
			beaconManager.setEnableScheduledScanJobs(false);
			beaconManager.setBackgroundMode(false);

			// A non-empty custom layout replaces the library's default parsers; RSSI samples older
			// than 2000 ms drop out of the running average.
			if(!UtilsField.ibeaconLayout().isEmpty()) {
				Log.e("lzhibeaon", UtilsField.ibeaconLayout());
				beaconManager.getBeaconParsers().clear();
				beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(UtilsField.ibeaconLayout()));
				BeaconManager.setRssiFilterImplClass(RunningAverageRssiFilter.class);
				RunningAverageRssiFilter.setSampleExpirationMilliseconds(2000);
			}
			try {
				region = new Region("com.mivenex." + Distribute.getDistribute(), null, null, null);
				// Periods are in milliseconds: 5000 ms scans with 1000 ms gaps in the foreground
				// and 2000 ms gaps in the background.
				beaconManager.setBackgroundBetweenScanPeriod(2000);
				beaconManager.setBackgroundScanPeriod(5000);
				beaconManager.setForegroundBetweenScanPeriod(1000);
				beaconManager.setForegroundScanPeriod(5000);
				beaconManager.bind(mInstance);
				beaconManager.setNonBeaconLeScanCallback(mInstance);
				beaconManager.startMonitoringBeaconsInRegion(region);
				// Runs after the manager exists, so it can switch scanning to a foreground service
				// when the settings ask for it.
				setBleBgForce();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			LogManager.setVerboseLoggingEnabled(true);
		}
	}

	long _tblescan = 0;
	/**
	 * Debounced to one restart per 2000 ms, so a call 1500 ms after the last restart does nothing.
	 * Without a manager it runs initBle, which leaves _tblescan unchanged. Monitoring is restarted
	 * 200 ms after the stop, on the main looper.
	 */
	public void restartBleScan() {
		long n = System.currentTimeMillis();
		if (n - _tblescan <2000) {
			return;
		}
		if (beaconManager == null) {
			initBle();
			return;
		}
		_tblescan = n;
		try {
			beaconManager.stopMonitoringBeaconsInRegion(region);
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						beaconManager.startMonitoringBeaconsInRegion(region);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
			}, 200);
		} catch (Exception e) {
		}
	}
	/**
	 * Without a manager or region it runs initBle instead; first-time setup starts monitoring
	 * itself.
	 */
	public void stopBleScan() {
		if (beaconManager == null || region == null) {
			initBle();
			return;
		}
		try {
			beaconManager.stopMonitoringBeaconsInRegion(region);
		} catch (Exception e) {
		}
	}
	public void startBleScan() {
		if (beaconManager == null || region == null) {
			initBle();
			return;
		}
		try {
			beaconManager.startMonitoringBeaconsInRegion(region);
		} catch (Exception e) {
		}
	}

	/**
	 * Callers pass activity state here; the Bundle is unused. Restore runs UtilsField before
	 * UtilsApp, the reverse of the save order.
	 */
	public void onSaveInstanceState(Bundle outState) {
		ImageLoader.clear();
		UtilsApp.onSaveInstanceState();
		UtilsField.onSaveInstanceState();
	}
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		onRestoreInstanceState();
	}
	public void onRestoreInstanceState() {
		UtilsField.onRestoreInstanceState();
		UtilsApp.onRestoreInstanceState();
	}
	public void onConnecting() {
	}
	public void onConnected() {
	}
	public void onSacnStart() {
	}
	private BluetoothLeService _bleSrv;
	private boolean _initble = false;
	/**
	 * Synchronized and guarded by _initble so a second call does nothing. The auto-connect check
	 * runs after beacon setup, and only in PKE or shake mode.
	 */
	public synchronized void initBle() {
		if (_initble) {
			return;
		}
		initAltBle();//for ibeacon
		if (UtilsField.isBlePke() || UtilsField.isShake()) {
			BluetoothControl.checkAutoConnect();
		}
	}
	/**
	 * With ble_tid cleared, the next matching device must be seen twice before a connect.
	 */
	public void onDisconnect() {
		retry = 0;
		ble_tid = "";
	}
	public void setDisconnect() {
	}

	public void setBleCallback(BleCallback callback){
		_blecb = callback;
	}

	public void setBtIdle(long tick){
		BluetoothControl.disconnect();
	}

	/**
	 * Backdating lastime by 500 ms lets the 1300 ms throttle in onNonBeaconLeScan pass 800 ms from
	 * now instead of 1300.
	 */
	public void reinitBle(){
		if (beaconManager == null) {
			return;
		}
		lastime = System.currentTimeMillis() - 500; //reset timer to 0.5 second before
	}
	public void reStartApp(){

	}
	private long _stimer=0;
	private long _updimer=0;
	private long _sseq=0;
	public static void startBleBgForce(){
		getInstance().setBleBgForce();
	}
	/**
	 * Needs the main activity config and a manager. It enables foreground-service scanning only
	 * when both bleForeground and btpke hold, and turns it off otherwise.
	 */
	public void setBleBgForce(){
		if (ConfigActivity._mainAct == null) {
			return;
		}
		if (beaconManager == null)
			return;
		if (UtilsField.bleForeground() && UtilsField.btpke()) {
			setForcegroundService();
		} else {
			beaconManager.disableForegroundServiceScanning();
		}
	}
	public static void startForcegroundService(){
		getInstance().setForcegroundService();
	}
	/**
	 * Builds the notification the beacon library shows while scanning as a foreground service;
	 * tapping it opens the main activity's class. On API 26 and later it also creates channel "1"
	 * and sets a title; older versions get neither.
	 */
	public void setForcegroundService(){
		if (!UtilsField.bleForeground()) {
			return;
		}

		if (beaconManager == null) {
			return;
		}

		if (ConfigActivity._mainAct == null) {
			return;
		}
		try {
			if (android.os.Build.VERSION.SDK_INT >= 26) {
				Notification.Builder builder = new Notification.Builder(this.getInstance());
				builder.setSmallIcon(ConfigActivity._mainAct.getIcon());
				builder.setContentTitle(Lang.get("lang.tips.blefore"));

				String channelName = "com.mivenex." + Distribute.getDistribute();
				int importance = NotificationManager.IMPORTANCE_HIGH;
				NotificationChannel notificationChannel = new NotificationChannel("1", channelName, importance);

				NotificationManager notificationManager = (NotificationManager) getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.createNotificationChannel(notificationChannel);
				builder.setChannelId("1");
				Intent intent = new Intent(this.getInstance(), ConfigActivity._mainAct.getMainClass());
				PendingIntent pendingIntent = PendingIntent.getActivity(this.getInstance(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				builder.setContentIntent(pendingIntent);
				beaconManager.enableForegroundServiceScanning(builder.build(), 6366038);
			} else {
				Notification.Builder builder = new Notification.Builder(this.getInstance());
				builder.setSmallIcon(ConfigActivity._mainAct.getIcon());
				Intent intent = new Intent(this.getInstance(), ConfigActivity._mainAct.getMainClass());
				PendingIntent pendingIntent = PendingIntent.getActivity(this.getInstance(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				builder.setContentIntent(pendingIntent);
				beaconManager.enableForegroundServiceScanning(builder.build(), 6366038);
			}
		}catch (NullPointerException nullPointerException){
			nullPointerException.printStackTrace();
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	private BeaconManager beaconManager;
	private RegionBootstrap regionBootstrap;
	private Region region;
	private BackgroundPowerSaver backgroundPowerSaver;
	private long lastime = 0;
	private String ble_tid = "";
	private int retry = 1;
	private int delay = 1000;
	private int _init = 1;
	private long _lseq = 0;
	private long _ldisconn = 0;
	@Override
	public void onBeaconServiceConnect() {
	}

	@Override
	public void didEnterRegion(Region region) {
		Log.e("lzhIBeacon", "didEnterRegion");
	}

	@Override
	public void didExitRegion(Region region) {
		Log.e("lzhIBeacon", "didExitRegion");
	}

	@Override
	public void didDetermineStateForRegion(int i, Region region) {
		Log.e("lzhIBeacon", "didDetermineStateForRegion");
	}

	/**
	 * Each result also calls checkThread to revive a stalled checker. A connect needs the same
	 * name twice, after 1300 ms since lastime. With lastime 0 and ble_tid empty, "A" at tick 5000
	 * is only recorded; "A" at 5100 passes (5100 - 0 > 1300), so lastime becomes 5100 and the
	 * connect starts.
	 */
	@Override
	public void onNonBeaconLeScan(BluetoothDevice bluetoothDevice, int i, byte[] bytes) {
		long tick = System.currentTimeMillis();
		checkThread();
		if (bluetoothDevice == null) {
			return;
		}else if(_blecb != null){
			_blecb.addBle( bluetoothDevice.getName(), bluetoothDevice.getAddress());
			return;
		}
		String tidble = bluetoothDevice.getName();
		if (!BluetoothControl.isConnected()) {
			if (BluetoothControl.checkDevice(bluetoothDevice)) {
				LogManager.e("find ble", bluetoothDevice.getAddress() + "=" + bluetoothDevice.getName());
				if (UtilsField.supportBtBle()) {
					if (tick - lastime > 1300) {
						if (!ble_tid.equals(tidble)) {
							ble_tid = tidble;
							return;
						}
						retry ++;
						lastime = tick;
						LogManager.e("device", "connect to" + bluetoothDevice.getAddress() + "=" + bluetoothDevice.getName());
						BLESend.scanRecord = bytes;
						UtilsVar.setBTMac(UtilsField.tid(), bluetoothDevice.getAddress());
						setConnected();
						BluetoothControl.connect();
					}
				} else if(tick - tunsup > 3000){
					tunsup = tick;
					LogManager.e("not support ble", bluetoothDevice.getAddress() + "=" + bluetoothDevice.getName());
				}
			} else {
				// Devices that fail checkDevice go to the OBD helper if their name contains
				// OBDIICLOUD and neither excluded marker; the helper is created once and reused.
				if (tidble != null) {
					if (!tidble.contains("HUHANG OBD") && !tidble.contains("CARSTON") && tidble.contains("OBDIICLOUD")) {
						if (obdble == null) {
							obdble = new BluetoothLeOBD_Ble(this);
						}
						obdble.connect(bluetoothDevice.getAddress());
					}
				} else {
					if (tick - tunsup > 3000) {
						tunsup = tick;
					}
				}
			}
		}
		// Logging only; it has no effect on connection state.
		if (!BluetoothControl.isConnected()) {
			Log.i("lzhdevice", bluetoothDevice.getAddress() + "=" + bluetoothDevice.getName());
		}else{
			if (BluetoothControl.checkDevice(bluetoothDevice)) {
				Log.i("lzhdevice", bluetoothDevice.getAddress() + "=" + bluetoothDevice.getName());
			}
		}
	}
	long tunsup = 0;
	private SocialApi mSocialApi;

	public SocialApi getSocialApi(){
		return mSocialApi;
	}
	/**
	 * Each login or payment SDK is configured only when its app id in the app config is non-empty;
	 * the social API instance is fetched either way.
	 */
	public void initThird(Activity act){
		String appid = UtilsApp.gsAppCfg().get("application.third.qq.appid");
		if (!appid.isEmpty()) {
			PlatformConfig.setQQ(appid);
		}
		if (!UtilsApp.gsAppCfg().get("application.third.weixin.appid").isEmpty()) {
			appid = UtilsApp.gsAppCfg().get("application.third.weixin.appid");
			PlatformConfig.setWeixin(appid);
			WXPay.init(act, appid);
		}
		mSocialApi = SocialApi.get(getApplicationContext());
	}
	//子类重写此函数配置bugly
	public void initBugly(){}
	public static void initData(Map<String, IData> map){
	}
	public static void initFormatter(Map<String, IFormatter> map){
	}

	public static boolean isActivie(){
		return gsActive;
	}

	/**
	 * If initThird throws, initBugly is skipped and the exception message appears in an alert.
	 */
	public void loadThird(Activity act){
		try {
			initThird(act);
			initBugly();
		} catch (Exception e) {
			e.printStackTrace();
			UtilsDialog.showAlert("微信支付加载失败", e.getMessage(), "确定", null);
		}
	}
	public boolean lockBle(){
		return false;
	}
	public static boolean isBackground() {
		if (getInstance()._forcebackground!= null){
			return getInstance()._forcebackground.isBackground();
		}else{
			return true;
		}
	}
	/**
	 * Uses isInteractive from API 21 and isScreenOn before it; returns false when no PowerManager
	 * is available.
	 */
	public static boolean isScreenOn() {
		PowerManager pm = (PowerManager)getInstance().getSystemService(Context.POWER_SERVICE);
		if (pm != null) {
			if (android.os.Build.VERSION.SDK_INT < 21) {
				return pm.isScreenOn();
			}else{
				return pm.isInteractive();
			}
		}
		return false;
	}
	public static void setForceground(){
		if (getInstance()._forcebackground!= null){
			getInstance()._forcebackground.setForceground();
		}
	}
	public class AppStatus {
		public static final int STATUS_NORMAL = 1;
		public static final int STATUS_RECYCLE = -1;
	}
	public String wxappid(){
		return "";
	}
	/**
	 * onCreate and checkThread compare this to the current process name to find the main process,
	 * so subclasses override distribute() to match theirs.
	 */
	public String packName(){
		return "com.mivenex." + distribute();
	}
	//子类重写此函数
	public String distribute(){
		return "";
	}
	public void setConnected(){
	}
	public void initSpeech(java.util.TreeMap<String, com.mivenex.speech.SpeechRecognizer.speechCreator> map){

	}
	public void initController(java.util.TreeMap<String, ControllerHelper.CfgCreator> map){

	}
	public void initAction(java.util.TreeMap<String, Class> map){

	}
	public void initViewCreateor(Map<String, Class> map){

	}
}
