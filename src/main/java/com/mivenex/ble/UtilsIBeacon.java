/*
 * Turns BLE signal strength readings into distance estimates and decides from them whether to
 * unlock or lock through the static state and calls of BLESend. addRssi is the entry point: it
 * averages readings that share a millisecond, converts them with getdis, pushes the distance onto
 * the newest-first _dis history through addVal, and asks getDistance for a zone flag (0 undecided,
 * 1 very close, 2 in range, 3 far). The thresholds _imin, _imax, _omin and _omax that every zone
 * test reads are set by updateDisList and updateRate.
 */
package com.mivenex.ble;

import android.util.Log;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;

import java.util.ArrayList;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.distance.DistanceCalculator;

public class UtilsIBeacon {
    /**
     * Shared static instance whose monitor serializes addRssi.
     */
    private static UtilsIBeacon gsUtilsIBeacon = new UtilsIBeacon();
    /**
     * Bit masks tested in isAutoEnable, this one against status byte 2 and the next against byte
     * 1.
     */
    public static final char TST_VCL_ENG = (char)0x10;
    public static final char TST_AUTO_LEFT = (char)0x20;
    public static final int TST_STATUS1 = 1;
    public static final int TST_STATUS2 = 2;
    /**
     * Distance history, newest at index 0, kept to at most eleven entries by addVal.
     */
    public ArrayList<Double> _dis = new ArrayList<Double>();
    private ArrayList<Double> arrssi;
    /**
     * Readings that arrived in the same millisecond as the last processed one, folded into the
     * next average.
     */
    public ArrayList<Integer> _cal = new ArrayList<Integer>();
    /**
     * Last five raw readings, oldest removed first.
     */
    public ArrayList<Integer> _cal2 = new ArrayList<Integer>();
    public double _discnt;
    public double _imin = 0;
    public double _imax = 0;
    public double _omin = 0;
    public double _omax = 0;
    public long _ltm =0;
    public long _lstime;
    public int _unlock = 0;
    public int _lock = 0;
    public long _unltm;
    public DistanceCalculator defaultDistanceCalculator = null;
    /**
     * -1 means no host reading is pending.
     */
    public int _hrssi = -1;

    /**
     * Zeroing _lstime makes the next addRssi call compute a distance instead of buffering.
     */
    public void init() {
        _unlock = 0;
        _lock = 0;
        _lstime = 0;
    }
    public void updateDisList()
    {
        TreeNode myNode = UtilsField.curdev();
        if(myNode == null)return;
        String sval[] = null;
        // bt_dev must hold exactly four comma-separated numbers, in the order _imin, _imax, _omin,
        // _omax; anything else falls back to the defaults.
        if(!myNode.get("bt_dev").isEmpty()){
            sval = myNode.get("bt_dev").split(",");
        }
        if((sval == null)||(sval.length!=4))
        {
            _imin = 0.01;
            _imax = 1.3;
            _omin = 1.3;
            _omax = 4.5;
        }else {
            try {
                _imin = Double.parseDouble(sval[0]);
                _imax = Double.parseDouble(sval[1]);
                _omin = Double.parseDouble(sval[2]);
                _omax = Double.parseDouble(sval[3]);
            } catch (Exception e) {
                e.printStackTrace();
                _imin = 0.01;
                _imax = 1.3;
                _omin = 1.3;
                _omax = 4.5;
            }
        }
        // Scaling starts from the values just set, so a reload never compounds it.
        updateRate();
    }

    /**
     * Multiplies the current thresholds by config.btpkerate as a percentage, e.g. 80 turns the
     * default _omax of 4.5 into 3.6; each call scales the already scaled values again.
     */
    public void updateRate() {
        TreeNode root = UtilsApp.gsRuntime();
        if(root.getInt("config.btpkerate")>0){
            float dt = root.getFloat("config.btpkerate")/100f;
            _imin = _imin * dt;
            _imax = _imax * dt;
            _omin = _omin * dt;
            _omax = _omax * dt;
        }
    }

    public double getdis(int rssi){
        // The AltBeacon model calculator is built on first use and reused afterwards.
        if (this.defaultDistanceCalculator == null)
        {
            this.defaultDistanceCalculator = new org.altbeacon.beacon.distance.ModelSpecificDistanceCalculator(com.mivenex.Utils.MyApplication.getInstance(), BeaconManager.getDistanceModelUpdateUrl());
        }
        double dis;
            // Converted with a fixed reference power of -48, then scaled by 0.22.
            dis = defaultDistanceCalculator.calculateDistance(-48, rssi);
            dis = dis*0.22;

        return dis;
    }



    public double calcDis(int rssi){
        int absrssi = Math.abs(rssi);

        double discnt = getdis(rssi);

        return discnt;
    }

    public void setCapture(ArrayList<Double> _rssi)
    {
        arrssi = _rssi;
    }
    public void setHostRssi(int rssi)
    {
        _hrssi = rssi;
    }
    /**
     * Hands out the pending value once and resets it, so a second call without setHostRssi returns
     * -1.
     */
    public int getHostRssi()
    {
        int ret = _hrssi;
        _hrssi=-1;
        return ret;
    }
    public void addRssi(int rssi){
        synchronized (gsUtilsIBeacon){
            long curtm = System.currentTimeMillis();
            _cal2.add(rssi);
            if(_cal2.size()>5)_cal2.remove(0);

            // Several readings within one millisecond are buffered rather than each producing a
            // distance.
            if(_lstime == curtm)
            {
                _cal.add(rssi);
                return;
            }
            _lstime = curtm;

            int sum = 0;
            for(Integer val : _cal){
                sum += val;
            }
            // Integer mean of buffered values and the new one, truncated toward zero: buffered -60
            // and -62 plus -64 give -186 / 3 = -62.
            int dis = (sum + rssi) / (_cal.size()+1) ;
            _cal.clear();
            _discnt = calcDis(dis);

            // A list handed in through setCapture also receives every computed distance.
            if(arrssi!=null)arrssi.add(_discnt);

            addVal(_discnt);
            int flag = getDistance();

            // Both branches apply the same rules, flags 1 and 2 unlocking and 3 locking; for
            // devices other than BT101 each action also needs isAutoEnable() to return 1.
            if(UtilsApp.gsBleSend()._bleins.equals("BT101")) {
                // While _tmunlock is zero and _timeunlock is set only unlocking is tried; the next
                // case mirrors it for locking.
                if ((BLESend._tmunlock == 0) && (BLESend._timeunlock > 0)) {
                    if (flag < 3 && flag > 0) {
                        BLESend.bleUnlock();
                    }
                } else if((BLESend._tmlock == 0) && (BLESend._timelock > 0)){
                    if (flag == 3) {
                        BLESend.bleLockSet();
                    }
                } else if (BLESend._unlocked != BLESend._locked) {
                    if (flag == 3) {
                        if ((curtm - BLESend._timeunlock) > (7 * 1000)) {
                            BLESend.bleLockSet();
                        }
                    }
                } else if (flag < 3 && flag > 0) {
                    if ((curtm - BLESend._timelock) > (7 * 1000)) {
                        BLESend.bleUnlock();
                    }
                }
            }else{
                if ((BLESend._tmunlock == 0) && (BLESend._timeunlock > 0)) {
                    if (flag < 3 && flag > 0 && isAutoEnable() == 1) {
                        BLESend.bleUnlock();
                    }
                } else if((BLESend._tmlock == 0) && (BLESend._timelock > 0)){
                    if (flag == 3 && isAutoEnable() == 1) {
                        BLESend.bleLockSet();
                    }
                } else if (BLESend._unlocked != BLESend._locked) {
                    if (flag == 3) {
                        if ((curtm - BLESend._timeunlock) > (7 * 1000) && isAutoEnable() == 1) {
                            BLESend.bleLockSet();
                        }
                    }
                } else if (flag < 3 && flag > 0) {
                    if ((curtm - BLESend._timelock) > (7 * 1000) && isAutoEnable() == 1) {
                        BLESend.bleUnlock();
                    }
                }
            }
        }
    }

    /**
     * Returns 0 only when the 16-hex-digit lloc.vst status has bit 0x20 clear in byte 1 and bit
     * 0x10 set in byte 2; no current device or a status of another length yields 1.
     */
    public int isAutoEnable()
    {
        TreeNode myNode = UtilsField.curdev();
        if(myNode == null){
            return 1;
        }
        String vcl_status = myNode.get("lloc.vst");
        if(vcl_status.length() != 16){
            return 1;
        }
        byte[] status = com.mivenex.Utils.Hex.hex2byte(vcl_status);
        if(((status[1]&TST_AUTO_LEFT)==0)&&((status[2]&TST_VCL_ENG)==TST_VCL_ENG)){
            return 0;
        }
        return 1;
    }

    /**
     * Inserts at the front; with more than ten entries the oldest is dropped first, so the list
     * never exceeds eleven.
     */
    public void addVal(double discnt){
        if(_dis.size()>10){
            _dis.remove(_dis.size()-1);
            _dis.add(0, discnt);
        }else {
            _dis.add(0,discnt);
        }
    }
    public void checkBtPke()
    {
        // getDistance is evaluated again for each comparison; 3 locks through bleLock, 1 or 2
        // unlock.
        if(getDistance() == 3)//判断锁车
            BLESend.bleLock();
        else if(getDistance() < 3 && getDistance() > 0)
        {
            BLESend.bleUnlock();
        }
    }
    /**
     * Returns 0 until two distances exist; two newest both at or below the smaller of _omin and
     * 1.1 × _imax (1.3 with defaults) give 1, otherwise the BLESend state picks the unlock or lock
     * test.
     */
    public int getDistance(){
        double dismin = _omin;
        long curtime = System.currentTimeMillis();

        long targettime = curtime/1000;
        if(_dis.size() >= 2){
            if(dismin > _imax * 1.1)dismin = _imax * 1.1;
            if((_dis.get(0) <= dismin) && (_dis.get(1) <= dismin)){
                return 1;
            }
            if ((BLESend._tmunlock == 0) && (BLESend._timeunlock > 0)) {
                return getDistanceUnlock();
            }else if((BLESend._tmlock == 0) && (BLESend._timelock > 0)){
                return getDistanceLock();
            }else if (BLESend._unlocked != BLESend._locked) {
                return getDistanceLock();
            } else {
                return getDistanceUnlock();
            }
        }
        return 0;
    }
    /**
     * Returns 2 when recent distances sit inside a widened outer limit, else 0: with two samples
     * both must be within 1.1 × _omax, with three to nine two of the three newest within 1.2 ×,
     * with ten or more within 1.25 × (4.95, 5.4 and 5.625 for the default 4.5).
     */
    public int getDistanceUnlock(){
        double dismin = _omin;
        long curtime = System.currentTimeMillis();
        if(_imin == _omin)dismin = _imin;
        if(_imin > _omin)dismin = _imin;

        if(_omin > _imax * 1.1)dismin = _imax * 1.1;

        boolean status = false;
        if(_dis.size() < 10){
            int ncnt = 0;
            if(_dis.size() >= 3){
                if(_dis.get(0) <= (_omax *(1.2)))ncnt++;
                if(_dis.get(1) <= (_omax *(1.2)))ncnt++;
                if(_dis.get(2) <= (_omax *(1.2)))ncnt++;
                if(ncnt >= 2){
                    return 2;
                }
            }else if(_dis.size() >= 2){
                ncnt = 0;
                if(_dis.get(0) <= (_omax *(1.1)))ncnt++;
                if(_dis.get(1) <= (_omax *(1.1)))ncnt++;
                if(ncnt >= 2){
                    return 2;
                }
            }
        }else{
            int ncnt = 0;
            if(_dis.get(0) <= (_omax *(1.25)))ncnt++;
            if(_dis.get(1) <= (_omax *(1.25)))ncnt++;
            if(_dis.get(2) <= (_omax *(1.25)))ncnt++;
            if(ncnt >= 2){
                return 2;
            }
        }
        return 0;
    }
    /**
     * Returns 2 when the three newest lie between the near limit and 0.8 × _omax (1.3 to 3.6 with
     * defaults), 3 when enough newest readings exceed a far limit, else 0.
     */
    public int getDistanceLock(){
        double dismin = _omin;
        long curtime = System.currentTimeMillis();
        if(_omin > _imax * 1.1)dismin = _imax * 1.1;
        int nb = 0;
        boolean status = false;
        if(_dis.size() >= 3){
            if((_dis.get(0) <= (_omax *(0.8)))&&(_dis.get(0) >= dismin))nb++;
            if((_dis.get(1) <= (_omax *(0.8)))&&(_dis.get(1) >= dismin))nb++;
            if((_dis.get(2) <= (_omax *(0.8)))&&(_dis.get(2) >= dismin))nb++;
            if(nb >= 3){
                return 2;
            }
        }
        // Within 5 s of _timeunlock at least four of the five newest must exceed 1.45 × _omax;
        // later two of the four newest above 1.2 × _omax suffice.
        if(curtime - BLESend._timeunlock < (5*1000)) {
            if (_dis.size() > 4) {
                nb = 0;
                if (_dis.get(0) > (_omax*1.45))nb++;
                if (_dis.get(1) > (_omax*1.45))nb++;
                if (_dis.get(2) > (_omax*1.45))nb++;
                if (_dis.get(3) > (_omax*1.45))nb++;
                if (_dis.get(4) > (_omax*1.45))nb++;
                Log.e("lzhbledis4", ""+nb);
                if (nb >= 4)
                    return 3;
            }
        }else{
            if (_dis.size() > 3){
                nb = 0;
                if (_dis.get(0) > (_omax*1.2))nb++;
                if (_dis.get(1) > (_omax*1.2))nb++;
                if (_dis.get(2) > (_omax*1.2))nb++;
                if (_dis.get(3) > (_omax*1.2))nb++;
                Log.e("lzhbledis", ""+nb);
                if (nb >= 2)
                    return 3;
            }
        }
        return 0;
    }
    /**
     * Mean of up to four newest distances times ten, truncated: 1.0, 1.5, 2.0 and 2.5 give 70 / 4
     * = 17; an empty history gives 250.
     */
    public int getDis(){
        if(_dis.size() > 3){
            return (int)((_dis.get(0) + _dis.get(1) + _dis.get(2) + _dis.get(3)) * 10 / 4);
        }else if(_dis.size() > 2){
            return (int)((_dis.get(0) + _dis.get(1) + _dis.get(2)) * 10 / 3);
        }else if(_dis.size() > 1){
            return (int)((_dis.get(0) + _dis.get(1)) * 10 / 2);
        }else if(_dis.size() == 1){
            return (int)((_dis.get(0)) * 10);
        }
        return 250;
    }
}
