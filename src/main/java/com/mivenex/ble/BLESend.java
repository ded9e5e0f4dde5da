/*
 * Picks one Bluetooth command handler (IBleCmd) for the current device, caches it, and forwards
 * the app's Bluetooth calls to it. Each static entry point fetches the shared BLESend through
 * UtilsApp.gsBleSend() and calls check(). check() resolves the handler from the device's
 * ble.blecode, its dtype, or in BLE mode the app's ble_dtype setting, and the call is then
 * delegated. A second, separate OBD handler is registered through setBleObd and is used only by
 * isObdConn, checkThread and sendObd. Static fields hold the last connection time, the last tid,
 * and lock/unlock counters and times; setDisConnect records the first two and setConnect resets
 * the rest.
 */
package com.mivenex.ble;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.ConnTcp;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsDialog;

import java.util.Map;
import java.util.TreeMap;

import org.altbeacon.beacon.logging.LogManager;

public class BLESend {
    /**
     * Starting handler. check() reuses it only once _bleins records the dtype it was chosen for,
     * and _bleins starts empty, so the first check() normally replaces it.
     */
    private IBleCmd      _ble = new BleBt03();
    /**
     * OBD handler, kept apart from _ble and shared by every instance. It stays null until
     * setBleObd is called.
     */
    private static IBleCmd bleobd = null;
    public static byte[] scanRecord;

    public static void setBleObd(IBleCmd ble){
        bleobd = ble;
    }

    /**
     * Returns false when no OBD handler has been registered, otherwise whatever that handler's
     * isValid() reports.
     */
    public static boolean isObdConn(){
        if (bleobd==null)
            return false;
        else
            return bleobd.isValid();
    }

    /**
     * Static map from a two-character ble.blecode to a handler instance. It is shared by all
     * BLESend instances and is only read in check() right after init() fills it.
     */
    private static Map<String,IBleCmd> _bles = new TreeMap<>();
    /**
     * Called from check() each time the fast path misses and blecode is non-empty. Each call
     * creates new handler objects for every code and replaces the earlier entries, so any instance
     * taken from the map earlier is no longer the one stored.
     */
    private void init(){
        _bles.put("01",new BleAT());        //蓝牙盒子
        _bles.put("02",new BleG8101());     //carplay
        _bles.put("13",new BleTQ03());
        _bles.put("15",new BleTQ05());
        _bles.put("14",new BleTQ04());
        _bles.put("17",new BleTQ07());      //总入点、总锁车
        _bles.put("21",new BleTD01());
        _bles.put("25",new BleTD05());
        _bles.put("31",new BleBt01());
        _bles.put("32",new BleBt201());  //大屏仪表
        _bles.put("33",new BleBt03());  //车主端二代蓝牙盒子
        _bles.put("35",new BleBt05());
        _bles.put("40",new BleCY02());
        _bles.put("41",new BleHM01());
        _bles.put("42",new BleYZ01());
        _bles.put("43",new BleZD01());
        _bles.put("44",new BleG801());
        _bles.put("46",new BleNx01());
        _bles.put("47",new BleObdCyw());
        _bles.put("48",new BleLK01());       //pke
        _bles.put("49",new BleWC01());       //距离雷达
        
        _bles.put("A0",new BleBA01());
        _bles.put("A1",new BleAT01());
        _bles.put("A2",new BleAT02());
        _bles.put("A3",new BleAT03());
        _bles.put("A4",new BleAT04());
        _bles.put("A6",new BleAT06());
        _bles.put("A7",new BleAT07());

        _bles.put("B1",new BleOF201());
        _bles.put("B2",new BleOFCY2());
        _bles.put("B3",new BleOFBT3());
        _bles.put("B4",new BleOFTB1());
    }

    /**
     * setDisConnect sets _lastconn and _ltid, and setConnect compares against them to decide
     * whether a reconnect counts as a new session. Because _lastconn starts at 0, the first
     * setConnect always takes the reset branch.
     */
    public static long    _lastconn = 0;
    public static String  _ltid = ""; //上次连接的tid
    /**
     * Lock/unlock counters and times that setConnect sets back to 0 when a reconnect counts as
     * new.
     */
    public static int     _locked = 0;
    public static int     _unlocked = 0;

	public static long    _tmlock   = 0; //上次锁车时间
	public static long    _tmunlock = 0; //上次开锁时间

    /**
     * setConnect resets _timeunlock and _timelock, but _timmlock is not touched there.
     */
    public static long    _timeunlock = 0;
    public static long    _timelock = 0;
    public static long    _timmlock = 0;

    /**
     * The dtype string (or, in BLE mode, the ble_dtype value) that the current _ble was chosen
     * for. check() compares against it to skip re-selection.
     */
    public String _bleins = "";
    /**
     * Synchronized on the instance, so two threads cannot rebuild _ble at the same time. Returns
     * true only when _ble is non-null after the fast path, the blecode lookup, or dtype parsing.
     */
    private synchronized boolean  check(){
    	TreeNode car = UtilsField.curdev();
    	// When there is no current device, refresh the app state and look it up once more. If
    	// there is still none, report that no handler is available.
    	if (car==null){
             UtilsApp.checkAppStatus();
             Log.e("UtilsApp.checkInit ", "BLESend ");
             car = UtilsField.curdev();
            if (car==null)
                 return false;
        }
 
        String dtype = car.get("dtype");
        String blecode = car.get("ble.blecode");

 	    // A dtype shorter than 5 characters triggers a field reload and a second read of dtype.
 	    // blecode keeps the value read from the earlier node.
 	    if (dtype.length()<5){
    	    UtilsField.load();
    	    dtype = UtilsField.curdev().get("dtype");
    	}
 	     
 	    // This is the fast path. When the dtype that produced the current _ble is unchanged (in BLE
 	    // mode, the app's ble_dtype), the cached handler is reused and no new instance is created.
 	    if ((_bleins.equals(dtype) || UtilsField.bleMode() && _bleins.equals(UtilsApp.gsAppCfg().get("application.sys.ble_dtype"))) && _ble!=null)  return true;
 
        // A blecode found in the map wins over dtype parsing. _bleins is set to dtype, not to
        // blecode, so later fast-path checks match on dtype. An unknown code falls through to
        // dtype parsing. The handler already in _ble is not cleared on this path.
        if(!blecode.isEmpty()) {
            init();
            if(_bles.get(blecode)!=null){
                _ble = _bles.get(blecode);
                _bleins=dtype;
                return _ble!=null;
            }
        }
        // The previous handler is cleared and dropped before a new one is chosen. If no branch
        // below matches, _ble stays null and check() returns false.
        if (_ble!=null){ //行车记录仪也有可能切换
            UtilsApp.gsBleSend()._ble.clear();
            _ble = null;
        }

        // ble_dtype must have at least two characters, because substring(0,2) throws on anything
        // shorter. Only a 5-character value is parsed by its characters 2–4. For example, "xxBT1"
        // gives dt "BT1" and selects BleOFBT1. Any other length is matched only on an "AS" prefix.
        if (UtilsField.bleMode()){
            String ddtype = UtilsApp.gsAppCfg().get("application.sys.ble_dtype");
            String dd = ddtype.substring(0,2);
            if (ddtype.length()==5){
                String dt = ddtype.substring(2,5);
                String dt2 = ddtype.substring(2,4);
                if (dt.equals("BT1")){
                    _ble = new BleOFBT1();
                    _bleins = ddtype;
                }else if (dt.substring(0,2).equals("CY")){
                    _ble = new BleOFCY2();
                    _bleins = ddtype;
                }else if (dt.equals("ZX1") || dt.equals("CD1")){
                    _ble = new BleZX01();
                    _bleins = ddtype;
                }else if (dt.equals("WY1") || dt.equals("XJ1")){
                    _ble = new BleOFXJ1();
                    _bleins = ddtype;
                }else if (dt.equals("AN1")){
                    _ble = new BleOFAN1();
                    _bleins = ddtype;
                }else if (dt.equals("TB1")){
                    _ble = new BleOFTB1();
                    _bleins = ddtype;
                }else if (dt2.equals("AS")){
                    _ble = new BleOFASD01();
                    _bleins = ddtype;
                }
            }else{
                if (dd.equals("AS")){
                    _ble = new BleASD01();
                    _bleins = ddtype;
                }
            }
        }else{
            // The exact "GL103" is tested before the "GL" prefix branch below, which would
            // otherwise pick BleAT03. A dtype still shorter than 5 characters after the reload
            // selects nothing.
            if (dtype.equals("GL103")){
                _ble = new BleYZGL1();
                _bleins = dtype;
            }else if (dtype.length()>=5){
                // ss is the third character, dt is characters 2–4, and dd is the two-character
                // prefix. For example, "TQ311" gives dd "TQ", ss "3" and dt "311", which selects
                // BleTQ031, while "TQ305" selects BleTQ03.
                String ss = dtype.substring(2,3);
                String dt = dtype.substring(2,5);
                String dd = dtype.substring(0,2);
                if (dtype.substring(0,2).equals("CY")) {
                    _ble = new BleCY02();
                    _bleins = dtype;
                }else if (dd.equals("TF")){  //CARPLAY盒子
                    // For "TF", only an ss of "1" picks a handler. A "2" or anything else leaves
                    // _ble null.
                    if (ss.equals("1")){
                        _ble = new BleTf01();
                        _bleins = dtype;
                    }else if (ss.equals("2")) {

                    }
                }else if (dd.equals("AT")){  //CARPLAY盒子
                    // "AT" is handled only when ss is "1", and then the fifth character chooses
                    // the class. For example, "AT1x5" selects BleAT05. '7' maps to BleAT06 just as
                    // '6' does, and any other fifth character gives BleAT. An ss other than "1"
                    // selects nothing.
                    if (ss.equals("1")){
                        if (dtype.charAt(4)=='1'){
                            _ble = new BleAT01();
                            _bleins=dtype;
                        }else if (dtype.charAt(4)=='2'){
                            _ble = new BleAT02();
                            _bleins=dtype;
                        }else if (dtype.charAt(4)=='3'){
                            _ble = new BleAT03();
                            _bleins=dtype;
                        }else if (dtype.charAt(4)=='4'){
                            _ble = new BleAT04();
                            _bleins=dtype;
                        }else if (dtype.charAt(4)=='5'){
                            _ble = new BleAT05();
                            _bleins=dtype;
                        }else if (dtype.charAt(4)=='6'){
                            _ble = new BleAT06();
                            _bleins=dtype;
                        }else if (dtype.charAt(4)=='7'){
                            _ble = new BleAT06();
                            _bleins=dtype;
                        } else{
                            _ble = new BleAT();
                            _bleins = dtype;
                        }
                    }
                }else if (dd.equals("AS")){
                    _ble = new BleASD01();
                    _bleins = dtype;
                }else if (dd.equals("GL")){
                    // Each ss value leads to BleAT03.
                    if (ss.equals("0")) {
                        _ble = new BleAT03();
                        _bleins = dtype;
                    }else if (ss.equals("1") || ss.equals("2")){
                        _ble = new BleAT03();
                        _bleins = dtype;
                    }else {
                        _ble = new BleAT03();
                        _bleins = dtype;
                    }
                }else if (dd.equals("BA")) {
                    if (ss.equals("1")) {
                        _ble = new BleBA01();
                        _bleins = dtype;
                    }
                }else if (dd.equals("YZ")){
                    if (ss.equals("1")) {
                        _ble = new BleYZ01();
                        _bleins = dtype;
                    }else if (ss.equals("2")){
                        _ble = new BleYZ201();
                        _bleins = dtype;
                    }
                }else if (dd.equals("TD")){
                    // ss "5" selects BleTD05, and any other value selects BleTD01.
                    if (ss.equals("5")){
                        _ble = new BleTD05();
                        _bleins = dtype;
                    }else {
                        _ble = new BleTD01();
                        _bleins = dtype;
                    }
                }else if (dd.equals("G8")){  //carplay
                    if (ss.equals("0")) {
                        _ble = new BleG801();
                        _bleins = dtype;
                    }else if (ss.equals("1")){
                        _ble = new BleG8101();
                        _bleins = dtype;
                    }
                }else if (dd.equals("HM")) {
                    _ble = new BleHM01();
                    _bleins = dtype;
                }else if (dd.equals("BT")) {  //蓝牙盒子
                    // Both "0" and "1" select BleBt01, "4" selects BleTD01, and the letter "O"
                    // selects BleNx01. An unlisted ss leaves _ble null.
                    if (ss.equals("0")) {
                        _ble = new BleBt01();
                        _bleins = dtype;
                    }else if (ss.equals("1")) {
                        _ble = new BleBt01();
                        _bleins = dtype;
                    }else if (ss.equals("3")) {
                        _ble = new BleBt03();
                        _bleins = dtype;
                    }else if (ss.equals("4")) {
                        _ble = new BleTD01();
                        _bleins = dtype;
                    }else if (ss.equals("5")) {
                        _ble = new BleBt05();
                        _bleins = dtype;
                    }else if (ss.equals("O")) {  //pke
                        _ble = new BleNx01();
                        _bleins = dtype;
                    }else if (ss.equals("2")) {  //大屏仪表模块
                        _ble = new BleBt201();
                        _bleins = dtype;
                    }
                }else if (dd.equals("TQ")) {
                    // "6" maps to BleTQ04, the same as "4". A "3" becomes BleTQ031 only when dt is
                    // exactly "311". An ss of "8", "0" or any unlisted value selects nothing.
                    if (ss.equals("1")) {   //pke
                        _ble = new BleNx01();
                        _bleins = dtype;
                    }else  if (ss.equals("2")) {
                        _ble = new BleZD01();
                        _bleins = dtype;
                    }else  if (ss.equals("3")) {   //仪表
                        if (dt.equals("311")) {
                            _ble = new BleTQ031();
                            _bleins = dtype;
                        }else {
                            _ble = new BleTQ03();
                            _bleins = dtype;
                        }
                    }else  if (ss.equals("4")) {   //入点+锁车模块
                        _ble = new BleTQ04();
                        _bleins = dtype;
                    }else  if (ss.equals("5")) {   //入点+锁车模块
                        _ble = new BleTQ05();
                        _bleins = dtype;
                    }else  if (ss.equals("6")) {	   //仪表 可与17配对
                        _ble = new BleTQ04();
                        _bleins = dtype;
                    }else if (ss.equals("7")) {   //电眼
                        _ble = new BleTQ07();
                        _bleins = dtype;
                    }else if (ss.equals("9")) {   //电眼
                        _ble = new BleTQ09();
                        _bleins = dtype;
                    }
                }else if (dd.equals("NX")){
                    _ble = new BleNx01();
                    _bleins = dtype;
                }else if (dd.equals("LK")){    //pke
                    _ble = new BleLK01();
                    _bleins = dtype;
                }else if (dd.equals("YH")) {
                    if (ss.equals("1")) {
                        _ble = new BleYH01();
                        _bleins = dtype;
                    }
                }else if (dd.equals("WC")){       //距离雷达
                    _ble = new BleWC01();
                    _bleins = dtype;
                }else if (dd.equals("OF")){
					// These tests run in order on characters 2–4 with contains(), so "YZ" is
					// checked before "CY" and "BT". In the BT case both the "2" ending and every
					// other ending pick BleOFBT3. After that, ss "1" gives BleOFBT3, "2" gives
					// BleOF201 and "3" gives BleOF301.
					if (dt.contains("YZ")) {
						_ble = new BleOFYZ1();
						_bleins = dtype;
					} else if (dt.contains("CY")) {
						_ble = new BleOFCY2();
						_bleins = dtype;
                    } else if (dt.contains("BT")) {
                        if (dtype.substring(dtype.length()-1).equals("2")){  //有源
                            _ble = new BleOFBT3();
                            _bleins = dtype;
                        }else{ //无源
                            _ble = new BleOFBT3();
                            _bleins = dtype;
                        }
                    } else if (ss.contains("1")) {
                        _ble = new BleOFBT3();
                        _bleins = dtype;
                    } else if (ss.contains("2")) {
                        _ble = new BleOF201();
                        _bleins = dtype;
					}else if (ss.contains("3")) {
						_ble = new BleOF301();
						_bleins = dtype;
					}
                }
            }
        }

        // True only when one of the branches above set a handler.
        return _ble!=null;
     }
    
    /**
     * Returns an empty string when no handler can be chosen.
     */
    public static String getValid(){
    	if(UtilsApp.gsBleSend().check()){
    		return UtilsApp.gsBleSend()._ble.getValid();
    	}
    	return "";
    }

    /**
     * The OBD handler is checked first, whatever the state of the main link. Nothing more happens
     * while Bluetooth is disconnected. The handler call is posted to the main looper with zero
     * delay, so it runs on the main thread after the current message. It also reads _ble again at
     * that point, so it uses whichever handler is current then.
     */
    public static void checkThread(){
        if (bleobd!=null){
            bleobd.checkThread();
        }
        if (!BluetoothControl.isConnected()){
            return;
        }
        if (UtilsApp.gsBleSend().check()){
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    UtilsApp.gsBleSend()._ble.checkThread();
                }
            }, 0);
		}
 	}
    
    /**
     * A trcd starting with "3039" never goes over BLE, even when a handler is valid. It is passed
     * to cr._hb as an empty message 0 or, without one, queued for TCP. Any other command is logged
     * and sent through the handler only when isValid() is true.
     */
    public static void sendCmd(final CmdRequest cr){
    	if(UtilsApp.gsBleSend().check()){
            IBleCmd b = UtilsApp.gsBleSend()._ble;
            if (cr._trcd.startsWith("3039")){  //扩展指令通信
                if (cr._hb!=null) {
                     cr._hb.sendEmptyMessage(0);
                }else{
                     ConnTcp.putRequest(cr);
                }
                return;
            }
            if (b.isValid()) {
                LogManager.i("cmd", cr._trcd);
                b.sendCmd(cr);
            }else{
                // When the link is not valid, "303599" is dropped with no response. If isBLEOK
                // returns non-zero, Bluetooth is enabled and the waiting dialog is hidden, and the
                // slot gets no reply. Only when it returns 0 does the slot receive error EC0173.
                if (cr._trcd.equals("303599")){  //单独的开锁

                } else if (BluetoothControl.isBLEOK(MyApplication.getInstance())!=0){
                    BluetoothControl.enableBLE(MyApplication.getInstance());
                    UtilsDialog.hideWaiting();
                }else{
                    UtilsMsg.response(cr._slot, 1,"EC0173");
                }
            }
        }else{
            // With no handler, the command takes the same route as a "3039" command: the message
            // handler if there is one, otherwise the TCP queue.
            if (cr._hb!=null) {
                 cr._hb.sendEmptyMessage(0);
            }else{
                 ConnTcp.putRequest(cr);
            }
        }
    }
    
    /**
     * Returns true only when an OBD handler is registered, valid, and has been given the command.
     * On false the caller has to send it some other way.
     */
    public static boolean sendObd(final CmdRequest cr){
        IBleCmd b = bleobd;
        if (b!=null && b.isValid()){
            b.sendCmd(cr);
            return true;
        }
        return false;
    }
    
    public static void sendValid(){
    	if(UtilsApp.gsBleSend().check()){
    		UtilsApp.gsBleSend()._ble.sendValid();;
    	}
    }
    
    /**
     * Incoming data is dropped when no handler can be chosen.
     */
    public static void onRecvice(String result){
    	if(UtilsApp.gsBleSend().check()){
    		UtilsApp.gsBleSend()._ble.onRecvice(result);;
    	}
    }
    
    /**
     * False both when no handler can be chosen and when the handler reports an invalid link.
     */
    public static boolean isValid(){
    	if(UtilsApp.gsBleSend().check()){
    		return UtilsApp.gsBleSend()._ble.isValid();
    	}
    	return false;
    }

    public static boolean isConnected(){ //判断连上，未必就可以通讯
        return BluetoothControl.isConnected();
    }

    /**
     * True only for a positive isBLEOK result. sendCmd tests for non-zero instead, so a negative
     * result is handled differently by the two.
     */
    public static boolean needOpenBLE(Context paramContext){
    	return (BluetoothControl.isBLEOK(paramContext)>0);
    }
    
    public static void setScreen(boolean activity){
    	if(UtilsApp.gsBleSend().check()){
    		UtilsApp.gsBleSend()._ble.setScreen(activity);
    	}
    }
    
    /**
     * On a disconnect, isValid() is read before setConnect(false) changes the handler's state. A
     * link that was valid therefore triggers a wake-up first.
     */
    public static void setConnect(boolean ok){
    	if(UtilsApp.gsBleSend().check()){

            //断开时主动发唤醒命令给TSP
            if(UtilsApp.gsBleSend()._ble.isValid() && !ok){
                SendAction.wakeUp();
            }

     		UtilsApp.gsBleSend()._ble.setConnect(ok);
    		long now = System.currentTimeMillis();
    		// The session counts as new if more than 4000 ms have passed since _lastconn, the tid
    		// differs from the last disconnected one, or the beacon distance is 3. For example,
    		// after setDisConnect at t, a reconnect at t+3000 to the same tid is not new, but one
    		// at t+5000 is. The check runs for both ok values.
    		if ((now - _lastconn>4000) || (_ltid!=null && !_ltid.equals(UtilsField.tid())) || UtilsApp.gsIbeacon().getDistance()==3){
                //同台车，ibeacon 蓝牙范围增加
    			UtilsApp.gsIbeacon().init();
    			_lastconn     = now;
    			_locked    = 0;
    			_unlocked  = 0;
	    		_tmlock    = 0;
	    		_tmunlock  = 0;
                _timelock = 0;
               _timeunlock = 0;
    		}
    	}
    }
    
    /**
     * Forwards the connection state only, with no wake-up and no reset of the timers or counters.
     */
    public static void retsetConnect(boolean ok){ //不考虑连续性
    	if(UtilsApp.gsBleSend().check()){
    		UtilsApp.gsBleSend()._ble.setConnect(ok);
    	}
    }

    /**
     * Saves the tid and time that setConnect compares against next. It does not call check() or
     * the handler.
     */
    public static void setDisConnect(){
        long now = System.currentTimeMillis();
        _ltid = UtilsField.tid();
        _lastconn = now;
    }

    /**
     * Each firmware call below does nothing when no handler can be chosen.
     */
    public static void sendFirmInfo(String paramString){
    	if(UtilsApp.gsBleSend().check()){
    		UtilsApp.gsBleSend()._ble.sendFirmInfo(paramString);
    	}
    }
    public static void sendFirm(String paramString){
    	if(UtilsApp.gsBleSend().check()){
    		UtilsApp.gsBleSend()._ble.sendFirm(paramString);
    	}
    }
    public static void sendFirmCheck(String paramString){
    	if(UtilsApp.gsBleSend().check()){
    		UtilsApp.gsBleSend()._ble.sendFirmCheck(paramString);
    	}
    }
    public static void sendFirmUpdate(String paramString){
    	if(UtilsApp.gsBleSend().check()){
    		UtilsApp.gsBleSend()._ble.sendFirmUpdate(paramString);
    	}
    }

    /**
     * Passes the message callback and the ibmw value to the handler only when one is chosen.
     * Otherwise the call is ignored.
     */
    public static void initFrimUpdate(IBleCmd.OnBleMsg ol, int ibmw){
        if(UtilsApp.gsBleSend().check()){
            UtilsApp.gsBleSend()._ble.initFrimUpdate(ol,ibmw);
        }
    }

    /**
     * Returns -1 when there is no handler or its link is invalid. Otherwise it returns the
     * handler's own result, and bleLock and bleUnlock follow the same rule.
     */
    public static int bleLockSet(){
    	if(UtilsApp.gsBleSend().check()  && UtilsApp.gsBleSend()._ble.isValid()) {
    		return UtilsApp.gsBleSend()._ble.sendBleLockSet();
    	}
    	return -1;
    }
    public static int bleLock(){
    	if(UtilsApp.gsBleSend().check()  && UtilsApp.gsBleSend()._ble.isValid()) {
    		return UtilsApp.gsBleSend()._ble.sendBleLock();
    	}
    	return -1;
    }
    public static int bleUnlock(){
    	if(UtilsApp.gsBleSend().check()  && UtilsApp.gsBleSend()._ble.isValid()) {
    		return UtilsApp.gsBleSend()._ble.sendBleUnlock();
    	}
    	return -1;
    }

    /**
     * Does nothing when there is no handler or the link is invalid.
     */
    public static void Shake(){
        if(UtilsApp.gsBleSend().check()  && UtilsApp.gsBleSend()._ble.isValid()) {
            UtilsApp.gsBleSend()._ble.sendShake();
        }
    }

    /**
     * Runs only when a handler exists and PKE or shake mode is on. Unlike sendCmd, it does not
     * test isValid() and skips the "3039" routing. It hands a request with no reply slot (slot
     * -1), mode 1 and an expiry of now plus the server timeout straight to the handler.
     */
    public static void Lock(){ //蓝牙 lock
        if(!UtilsApp.gsBleSend().check() || (!UtilsField.isBlePke() && !UtilsField.isShake()) )
            return;

        CmdRequest cr = new CmdRequest();
        cr._keys     = new TreeNode();
        cr._ip       = Server.getIp();
        cr._domain   = Server.getDomain();
        cr._domain2  = Server.getDomain2();
        cr._domain3  = Server.getDomain3();
        cr._port     = Server.getPortCmd();
        cr._timeout  = Server.getTimeout();
        cr._expire   = System.currentTimeMillis() + cr._timeout;
        cr._slot     = -1;
        cr._mode     = 1;
        cr._trcd      = "303110";
        UtilsApp.gsBleSend()._ble.sendCmd(cr);
    }

    /**
     * Built the same way as Lock, with the same PKE/shake requirement, but with code "303115".
     */
    public static void Unlock(){ //蓝牙 开锁
        if(!UtilsApp.gsBleSend().check() || (!UtilsField.isBlePke() && !UtilsField.isShake()) )
            return;

        CmdRequest cr = new CmdRequest();
        cr._keys = new TreeNode();
        cr._ip = Server.getIp();
        cr._domain = Server.getDomain();
        cr._domain2 = Server.getDomain2();
        cr._domain3 = Server.getDomain3();
        cr._port = Server.getPortCmd();
        cr._timeout = Server.getTimeout();
        cr._expire = System.currentTimeMillis() + cr._timeout;
        cr._slot = -1;
        cr._mode = 1;
        cr._trcd = "303115";
        UtilsApp.gsBleSend()._ble.sendCmd(cr);
    }

    /**
     * Not gated by PKE or shake mode, so only a chosen handler is needed. Unlike Lock and Unlock,
     * it also stamps _tmsend with the send time.
     */
    public static void BleForceUnlock(){
        if(!UtilsApp.gsBleSend().check())
            return;

        CmdRequest cr = new CmdRequest();
        cr._keys     = new TreeNode();
        cr._ip       = Server.getIp();
        cr._domain   = Server.getDomain();
        cr._domain2  = Server.getDomain2();
        cr._domain3  = Server.getDomain3();
        cr._port     = Server.getPortCmd();
        cr._timeout  = Server.getTimeout();
        cr._tmsend   = System.currentTimeMillis();
        cr._expire   = System.currentTimeMillis() + cr._timeout;
        cr._slot     = -1;
        cr._mode     = 1;
        cr._trcd     = "303117";
        UtilsApp.gsBleSend()._ble.sendCmd(cr);
    }



    /**
     * When a handler exists but reports an invalid link, it is told the link is connected. This
     * goes straight to the handler, without setConnect's wake-up or counter reset.
     */
    public static void checkValid(){
    	if(UtilsApp.gsBleSend().check()) {
 			if (!UtilsApp.gsBleSend()._ble.isValid()){
 				UtilsApp.gsBleSend()._ble.setConnect(true);
 			}
    	}
    }
}
