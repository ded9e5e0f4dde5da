/*
 * Decodes status frames from a Bluetooth vehicle key box and turns app command requests into timed
 * sequences of control frames. Incoming hex text collects in buf; onDataRecvice cuts out frames,
 * and getResponse and parseMsg split each one into a BtMsg for parserStatus. parserStatus updates
 * the current device's lloc fields and completes the pending _req when the reported state matches
 * what that command asked for. sendCmd allows one pending request at a time; getCmd maps its code
 * to send, sendOne, sendTwo or sendLock, which post frames on the main looper. onTimer gives up on
 * a request after its deadline.
 */
package com.mivenex.ble;

import android.os.Handler;
import android.os.Looper;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.export.UtilsDialog;

public class BleHboxKL extends IBleHBox {
    String  _setpaswd;
    /**
     * Compared in getCmd for code 303130: 14 characters starting with "01" drops the follow-up
     * frame.
     */
    private String 	_lastst="";
    /**
     * Time of the latest onTimer tick, compared against _stime and the request deadlines.
     */
    private long	_stimer;

    public  BleHboxKL() {
        _baud = "32";
    }
	@Override
	public synchronized int sendCmd(CmdRequest req) {
        if (_req!=null) {
            TreeNode res = new TreeNode();
            MediaUtil.onError("TE2081");
            UtilsField.setRetCode(res, "TE2081");
            CmdHelper.sendMessage(req._slot, 0, res);
            return -1;
        }

        // _req is set before getCmd runs because getCmd for 303409 completes and clears it itself.
        // Other requests finish later in parserStatus or time out in onTimer.
        _req = req;
        req._seq = "";
        String str = getCmd(req._trcd, req._keys);
        _stime = System.currentTimeMillis();

        // Hard deadline 12 s after sending, checked by onTimer.
        _thtime = _stime + 12000;
        if (!str.isEmpty()) {
            return 0;
        }
		return -1;
	}

    @Override
    public 	boolean onDataRecvice( String msg ) {

        buf += msg;
        while (buf.length()>=4) {
            // a frame starts with its type (21/22/23) and a length byte
            if ( buf.substring(0,2).equals("21")||buf.substring(0,2).equals("22")||buf.substring(0,2).equals("23")) {
                // The length byte counts payload bytes, and 8 more hex characters are added; for
                // "21" with length 04 the frame is 4+8 = 12 characters.
                mlen = Integer.parseInt(buf.substring(2,4),16) + 8;
                // Frames longer than 24 hex characters are refused, and their type byte is dropped
                // so that the search for the next header goes on.
                if (mlen>24) {
                    mlen = 0;
                    buf = buf.substring(2);
                    continue;
                }
            } else {
                // Any byte that is not a frame type is skipped one hex pair at a time until a
                // header lines up.
                buf = buf.substring(2);
            }
            if (mlen<=0) {
                continue;
            }
            // An incomplete frame stays in buf with its header, so the next call parses the same
            // header again once more data arrives.
            if (buf.length()<mlen)
                break;
            onMessage();
        }

        return false;
    }

    public void parserStatus(IBleCmd.BtMsg msg) {

        TreeNode curdev = UtilsField.curdev();
        TreeNode dev = new TreeNode();
        TreeNode lloc = new TreeNode();
        // bt holds the payload as decoded by Hex.hex2char; for type 21 the code reads bt[0] and
        // bt[1].
        char[] bt = Hex.hex2char(msg.msg);

        // parseMsg keeps at least 10 characters and strips 4, so the payload here has at least 6
        // hex characters and both bytes read below exist.
        if (curdev==null || msg.msg.length()<2)
            return;

        // Type 21 works on lloc, filled from the device's lloc node, and hands the result to
        // SendTcpStatus.onStatusBt. Types 22 and 23 write straight into the device node instead.
        lloc.copy(curdev.node("lloc"));
        if (msg.trcd.equals("21")) {
            // Bit 0x04 of the first byte is the engine/ACC state. A pending 303120 completes only
            // when it reads on, and a pending 303125 completes only when it reads off.
            if ((bt[0]&0x04)>0) {
                lloc.set("eng", "1");
                lloc.set("acc", "1");

                if (_req!=null && _req._trcd.equals("303120")) {
                    dev.clear();
                    UtilsField.setRetCode(dev, "000000");
                    CmdHelper.sendMessage(_req._slot, 0, dev);
                    MediaUtil.onCommand(_req._trcd);
                    _req = null;
                    UtilsDialog.hideWaiting();
                }

            } else {
                lloc.set("eng", "0");
                lloc.set("acc", "0");

                if (_req!=null && _req._trcd.equals("303125")) {
                    dev.clear();
                    UtilsField.setRetCode(dev, "000000");
                    CmdHelper.sendMessage(_req._slot, 0, dev);
                    MediaUtil.onCommand(_req._trcd);
                    _req = null;
                    UtilsDialog.hideWaiting();
                }
            }
            lloc.set("dor_rb", (bt[0]&0x10)>0?"1":"0");
            lloc.set("dor_lb", (bt[0]&0x20)>0?"1":"0");
            lloc.set("dor_rf", (bt[0]&0x40)>0?"1":"0");
            lloc.set("dor_lf", (bt[0]&0x80)>0?"1":"0");
            lloc.set("brk_fot", (bt[0]&0x08)>0?"1":"0");
            lloc.set("brk_han", (bt[1]&0x08)>0?"1":"0");

            // Either bit 0x02 or 0x40 of the second byte means locked. This completes a pending
            // 303110 when set or a pending 303115 when clear.
            if ((bt[1]&0x02)>0||(bt[1]&0x40)>0) {
                lloc.set("lockst", "1");

                if (_req!=null && _req._trcd.equals("303110")) {
                    dev.clear();
                    UtilsField.setRetCode(dev, "000000");
                    CmdHelper.sendMessage(_req._slot, 0, dev);
                    MediaUtil.onCommand(_req._trcd);
                    _req = null;
                    UtilsDialog.hideWaiting();
                }

            } else {
                lloc.set("lockst", "0");

                if (_req!=null && _req._trcd.equals("303115")) {
                    dev.clear();
                    UtilsField.setRetCode(dev, "000000");
                    CmdHelper.sendMessage(_req._slot, 0, dev);
                    MediaUtil.onCommand(_req._trcd);
                    _req = null;
                    UtilsDialog.hideWaiting();
                }
            }

            // Bit 0x20 of the second byte drives the trunk field. It completes 303130 when set and
            // 303131 when clear.
            if ((bt[1]&0x20)>0) {
                if (_req!=null && _req._trcd.equals("303130")) {
                    dev.clear();
                    UtilsField.setRetCode(dev, "000000");
                    CmdHelper.sendMessage(_req._slot, 0, dev);
                    MediaUtil.onCommand(_req._trcd);
                    _req = null;
                    UtilsDialog.hideWaiting();
                }

                lloc.set("trunk", "1");
            } else {
                if (_req!=null && _req._trcd.equals("303131")) {
                    dev.clear();
                    UtilsField.setRetCode(dev, "000000");
                    CmdHelper.sendMessage(_req._slot, 0, dev);
                    MediaUtil.onCommand(_req._trcd);
                    _req = null;
                    UtilsDialog.hideWaiting();
                }

                lloc.set("trunk", "0");
            }
            // dor_frn reads the same 0x10 bit as dor_rb.
            lloc.set("dor_frn", (bt[0]&0x10)>0?"1":"0");

            SendTcpStatus.onStatusBt(lloc);
            return;
        }

        if (msg.trcd.equals("22")) {
            // Only 16-character voltage payloads are used. The voltage is the single byte at hex
            // offset 6, so "7B" there stores "123".
            if (msg.msg.length() == 16) {
                TreeNode st = curdev.node("lloc");
                st.set("volt", ""+Integer.parseInt(msg.msg.substring(6, 8), 16));
                st.set("fmvolt", UtilsField.getStVoltStr(curdev));
                UtilsField.sendUpdate(0, null);
            }
        } else if (msg.trcd.equals("23")) {
            TreeNode st = curdev.node("lloc");
            // Temperature is a big-endian 16-bit value minus 1000, divided by 10 with integer
            // division. For example 0x04B0 = 1200 gives 20, and 0x0384 = 900 gives -10.
            st.set("temp", ""+(Integer.parseInt(msg.msg.substring(0, 2), 16) * 256 + Integer.parseInt(msg.msg.substring(2, 4), 16) - 1000) / 10);
            st.set("fmtmp", UtilsField.getStTempStr(curdev));
            UtilsField.sendUpdate(0, null);
        }


    }

	public void onMessage() {

        IBleCmd.BtMsg	msg = new IBleCmd.BtMsg();
        CmdRequest	_lreq = _req;

        // All three frame types go to parserStatus, which branches again on trcd; trcd is a copy
        // of type.
        if ( getResponse(msg)&&msg.trcd!=null&&msg.type!=null ) {
            if (msg.type.equals("21")) {
                parserStatus(msg);
            } else if (msg.type.equals("22")) {
                parserStatus(msg);
            } else if (msg.type.equals("23")) {
                parserStatus(msg);
            }
        }
	}

	public boolean getResponse(IBleCmd.BtMsg msg) {

        // mlen was set by onDataRecvice for the frame at the head of buf. Consuming the frame
        // resets mlen to 0 so the next header is parsed afresh.
        if (buf.length()<mlen)
            return false;
		
		String pack = buf.substring(0, mlen);
		buf = buf.substring(mlen);
		mlen = 0;
		return parseMsg(pack, msg);
	}

	public boolean parseMsg(String pack, IBleCmd.BtMsg msg) {
		// Frames shorter than 10 characters, meaning a length byte below 2, are dropped after they
		// have already been removed from buf.
		if ( pack.length()<10 )
			return false;

		if ( !chkRsp( pack ) ) {
			return false;
		}

		try {
			msg.pack	= pack;
			msg.type	= pack.substring(0,2);
			// trsq holds the length byte, not a sequence number.
			msg.trsq    = pack.substring(2,4);
			msg.trcd	= msg.type;
			msg.msg		= pack.substring( 4 );
		} catch ( StringIndexOutOfBoundsException e ) {
			e.printStackTrace();
		} catch ( NumberFormatException e ) {
			e.printStackTrace();
		}

		// chkRsp accepts every packet, so any frame of at least 10 characters reaches here and
		// returns true.
		return true;
	}

    @Override
    public 	void onTimer() {
        _stimer = System.currentTimeMillis();
        String  lscmd = _lscmd;

        try {
            if (_req!=null) {
                // About 900 ms after sendCmd, a queued _lscmd is sent once as config; clearing it
                // first keeps later ticks from sending it again.
                if ((_stimer - _stime)>900 && !_lscmd.isEmpty()) {
                    _lscmd = "";
                    BluetoothControl.sendCfg(lscmd);
                }

                // A request fails with EC0177 after the 12 s deadline or once the clock passes its
                // own _expire minus 12. Either way _req is cleared so new commands are accepted.
                if (_stimer > _thtime) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                } else if (_stimer > _req._expire - 12) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                }
            }
        } catch(Exception e){
            UtilsDialog.hideWaiting();
            e.printStackTrace();
        }


	}

    public boolean chkRsp(String pack) {
        return true;
    }
	@Override
    public void setConnect(boolean st) {
	}
	
	@Override
	public  String getBaud() {
		return "32";
	}

	@Override
	public int blePKELock()
	{
		return 0;
	}

	@Override
	public int blePKEUnLock()
	{
		return 0;
	}

    /**
     * code1 goes out at once and code2 after key_powdey ms. code1a follows at
     * key_powdey+500+delay1*1000 ms, e.g. 100+500+500 = 1100 ms when delay1 is 0.5. delay2 is not
     * read.
     */
    public int sendLock(final String code1, final String code1a, final String code2, final float delay1, final float delay2) {

        // The configured step counts in units of 100 ms, and 0 counts as 1, so an unset value
        // gives 100 ms and 3 gives 300 ms.
        int key_powdey = DataHelper.getcfgInt("config.devcfg.key_powdey", 0);
        if (key_powdey==0)
            key_powdey = 1;
        key_powdey *= 100;

        BluetoothControl.sendCtrl(code1);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothControl.sendCtrl(code2);
            }
        }, key_powdey);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothControl.sendCtrl(code1a);
                UtilsDialog.hideWaiting();
            }
        }, (int)(key_powdey+500+delay1*1000));

        return 0;
    }

    public int sendOne(final String code1, final String code1a, final String code2, final float delay, final float delay1) {

        int key_powdey = DataHelper.getcfgInt("config.devcfg.key_powdey", 0);
        if (key_powdey==0)
            key_powdey = 1;
        key_powdey *= 100;
        BluetoothControl.sendCtrl(code1);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothControl.sendCtrl(code2);
                // The dialog is closed at this step only when a follow-up frame is also scheduled,
                // and closed again when that frame goes out.
                if (code1a!=null&&!code1a.isEmpty()) {
                    UtilsDialog.hideWaiting();
                }
            }
        }, key_powdey);

        if (code1a!=null&&!code1a.isEmpty()) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    BluetoothControl.sendCtrl(code1a);
                    UtilsDialog.hideWaiting();
                }
            }, (int)(key_powdey*2+300+delay*1000));
        }
        return 0;
    }

    public int sendTwo(final String code1, final String code1a, final String code2, final float delay0, float delay1) {
        int key_powdey = DataHelper.getcfgInt("config.devcfg.key_powdey", 0);
        if (key_powdey==0)
            key_powdey = 1;
        key_powdey *= 100;
        BluetoothControl.sendCtrl(code1);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothControl.sendCtrl(code2);
            }
        }, key_powdey);

        // code2 is sent a second time after the combined hold, (delay0+delay1) seconds past the
        // first copy.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                BluetoothControl.sendCtrl(code2);
                if (code1a!=null&&!code1a.isEmpty()) {
                    UtilsDialog.hideWaiting();
                }
            }
        }, (int)(key_powdey+(delay0+delay1)*1000));

        if (code1a!=null&&!code1a.isEmpty()) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    BluetoothControl.sendCtrl(code1a);
                    UtilsDialog.hideWaiting();
                }
            }, (int)(key_powdey*2+300+(delay0+delay1)*1000));
        }

        return 0;
    }

    public void	setValid() {
        int blediscon = DataHelper.getcfgInt("config.setting.blediscon", 0);
        // A positive blediscon setting picks the first fixed frame; zero or a negative value picks
        // the second.
        if (blediscon>0)
            BluetoothControl.sendCtrl("EEC901F101000004B0");
        else
            BluetoothControl.sendCtrl("EEC901F30000000000");
    }

    public int send(String code, String param, String cfgkey, int dfkeytime) {

        // A configured key time of 1 or more replaces the default, and 0 or negatives keep it.
        // keydelay is in tenths of a second, with 0 falling back to 0.3 s.
        int keytime = DataHelper.getcfgInt("config.devcfg."+cfgkey, 0);
        float keydelay = DataHelper.getcfgInt("config.devcfg.303000", 0);

        if (!(keytime<0.001))
            dfkeytime = keytime;

        float delay = keydelay/10;
        if (delay<0.001)
            delay = 0.3f;

        // Times above 128 use the two-press path with the excess as hold time: 130 gives ktime 2,
        // frame "E7F4000002" for param F4, and delay0 0.2 s.
        if (dfkeytime>128) {
            int	ktime = dfkeytime-128;
            return sendTwo(code, "", String.format("E7%s00%04X", param, ktime), ktime/(float)10, delay);
        }

        // The frame is "E7", the param, "00" and the time as four hex digits. For F4 and 5 that is
        // "E7F4000005", and 80 becomes "0050".
        String  tmp = String.format("E7%s00%04X", param, dfkeytime);

        // Only the key_303110 setting uses sendLock, which always adds "E7F1000000" as the closing
        // frame.
        if (cfgkey.equals("key_303110"))
            return sendLock(code, "E7F1000000", tmp, dfkeytime/(float)10, delay);
        return sendOne(code, "", tmp, dfkeytime/(float)10, delay);
    }

    /**
     * Same as the four-argument send, except code1 is scheduled as the closing frame in sendOne
     * and sendTwo.
     */
    public int send(String code, String code1, String param, String cfgkey, int dfkeytime) {
        int keytime = DataHelper.getcfgInt("config.devcfg."+cfgkey, 0);
        float keydelay = DataHelper.getcfgInt("config.devcfg.303000", 0);

        if (!(keytime<0.001))
            dfkeytime = keytime;

        float delay = keydelay/10;
        if (delay<0.001)
            delay = 0.3f;

        if (dfkeytime>128) {
            int	ktime = dfkeytime-128;
            return sendTwo(code, code1, String.format("E7%s00%04X", param, ktime), ktime/(float)10, delay);
        }


        String tmp = String.format("E7%s00%04X", param, dfkeytime);

        if (cfgkey.equals("key_303110"))
            return sendLock(code, "E7F1000000", tmp, dfkeytime/(float)10, delay);
        return sendOne(code, code1, tmp, dfkeytime/(float)10, delay);

    }

	public String getCmd(String trcd, TreeNode keys) {
		
		UtilsField.curdev();


		// 303130 uses a default key time of 80. The follow-up "E7F1000000" is added unless _lastst
		// reports the "01" state.
		if (trcd.equals("303130")) {
			if (_lastst.length()==14) {
				if (_lastst.substring(0,2).equals("01"))
					send("E7F1010000", "F2","key_303130", 80);
				else
					send("E7F1010000", "E7F1000000", "F2","key_303130", 80);
			} else
				send("E7F1010000", "F2","key_303130", 80);

			return "";
		} else if (trcd.equals("303110")||trcd.equals("303112")||trcd.equals("303113")) { //上锁
            // With rev1 set to "1", lock uses the key_303132 time and the sendOne path. Otherwise
            // it uses key_303110's default of 5 and sendLock.
            String rev1 = DataHelper.getcfg("config.setting.rev1", "0");
            if (rev1.equals("1")) {
                send("E7F1010000", "F4","key_303132", 80);
            } else
                send("E7F1010000", "F4","key_303110", 5);
		} else if (trcd.equals("303115")||trcd.equals("303117")||trcd.equals("303118")) { //解锁
            if (trcd.equals("303117")) {
                // Only 303117 stamps BLESend._tmunlock; all three unlock codes send the same
                // frames.
                BLESend._tmunlock = System.currentTimeMillis();
                send("E7F1010000", "F5","key_303115", 5);
            } else
                send("E7F1010000", "F5","key_303115", 5);
		} else if (trcd.equals("303132")) {
			send("E7F1010000", "F4", "key_303132", 80);
		} else if (trcd.equals("303133")) {
			send("E7F1010000", "F5", "key_303133", 80);
		} else if (trcd.equals("303409")) {
			BluetoothControl.sendCtrl("E7F1010000");
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // F5 is posted at 50 ms and F4 at 30 ms, so F4 goes out first even though it
                    // is posted second.
                    BluetoothControl.sendCtrl(String.format("E7%s00%04X", "F5", 12));
                }
            }, 50);

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    BluetoothControl.sendCtrl(String.format("E7%s00%04X", "F4", 12));
                }
            }, 30);

            UtilsDialog.hideWaiting();
            // 303409 reports success right away, before the delayed frames are sent, and frees
            // _req for the next command.
            if (_req!=null) {
                TreeNode res = new TreeNode();
                res.clear();
                UtilsField.setRetCode(res, "000000");
                CmdHelper.sendMessage(_req._slot, 0, res);
                _req = null;
            }
			return "";
		}
		return "";
    }

}
