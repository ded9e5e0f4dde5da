/*
 * Drives one kind of Bluetooth LE device over a hex-text link. It turns request codes into
 * 40-hex-character frames, sends them through BluetoothControl, cuts incoming text back into
 * frames and routes each reply to the request that waits for it. A frame is FF, a flag byte (00
 * plain, 11 or 12 encrypted), a type byte, a sequence byte, 15 data bytes and a checksum. After
 * connecting, btmode must pass from MODE_GET_RAND to MODE_VALID, which happens when a type 33
 * reply supplies btrand, the key for flag-12 frames. runThread, reached through checkThread,
 * resends the handshake, reads RSSI, sends keep-alives, and retries or expires the pending
 * requests held in _req and _swapreq.
 */
package com.mivenex.ble;

import android.os.Message;

import com.mivenex.Cmd.ActionBleSync;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.SendTcpStatus;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.Base64Encoder;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.SpUtil;
import com.mivenex.Utils.ToastUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.crypto.AESEbcHelper;
import com.mivenex.export.UtilsDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.altbeacon.beacon.logging.LogManager;

public class BleYZ201 extends IBleCmd {
    /**
     * Receive buffer of hex text: onRecvice appends to it and getResponse cuts one frame off its
     * front.
     */
    String buf;
    /**
     * Handshake state. Code compares it with < MODE_VALID, so the numeric order of the constants
     * below matters.
     */
    int btmode = MODE_UNKNOWN;
    static final int MODE_UNKNOWN = 0;
    static final int MODE_GET_RAND = 1;
    static final int MODE_SET_RAND = 2;
    static final int MODE_VALID= 3;
    /**
     * Static counter bumped on each handshake frame sent by sendValid.
     */
    static int gsi;
    /**
     * When true, handshake and most command frames are encrypted, and parseMsg decrypts flag 11
     * and flag 12 frames.
     */
    public boolean btencode = true;
	/**
	 * Wraps from 255 back to 0 in getCmd. Its two-digit hex form is both the frame's sequence byte
	 * and the request's _seq used to match replies.
	 */
	int gsSequence = 0;//发送数据包序号
    final String gsFill = "00000000000000000000000000000000";
    /**
     * Length in hex characters of the frame being collected: 0 while no header has been found,
     * otherwise 40.
     */
    int mlen=0;
    /**
     * _req is the single request waiting for a reply. _swapreq is the multi-packet exchange for
     * 303420 and 303402, kept apart so both can be pending at once.
     */
    CmdRequest _req, _swapreq;
    /**
     * Key of 32 hex characters taken from the type 33 reply and used for flag-12 frames once
     * valid.
     */
    String btrand="";
    String _blelockcmd;
    String _bleunlockcmd;
    String _bleshakecmd;
    String _lscode="";
    /**
     * Frames built for the current multi-packet exchange, and reply payloads keyed by two-digit
     * packet index. TreeMap keeps the indices in ascending order for reassembly.
     */
    List<String> _cmds=new ArrayList<String>();
    Map<String, String> _cmdrsp=new TreeMap<String, String>();
    /**
     * Sequence value written into every multi-packet frame.
     */
    long _packseq=1;
    /**
     * _stime is the time of the last sendCmd and _thtime the deadline 2000 ms after it, checked by
     * runThread. _contime is the connect time.
     */
    long _stime;
    long _contime;
    long _thtime;

    public static final char TST_VCL_LOK = ' ';
    public static final char TST_VCL_ENG = '\u0010';
    public static final char TST_AUTO_LEFT = ' ';
    public static final int TST_STATUS1 = 1;
    public static final int TST_STATUS2 = 2;

    /**
     * Handshake data sent by cmdValid.
     */
    String _paswd;

	/**
	 * Starts with no frame length and an empty key, so the handshake must run before flag-12
	 * frames can be built.
	 */
	public BleYZ201() {
		mlen =0;
		btrand = "";
    }

	/**
	 * Runs one maintenance tick first, then sends only when the handshake is done and the link is
	 * up. Otherwise it answers the caller's _hb handler with EC0175 and drops the request.
	 */
	@Override
	public synchronized void sendCmd(CmdRequest req) {
		checkThread();
		if (btmode==MODE_VALID && BluetoothControl.isConnected()) {
			// These two codes take the multi-packet path and leave _req untouched.
			if (req._trcd.equals("303420")||req._trcd.equals("303402")) {
				_cmds.clear();
				_cmdrsp.clear();
				String blecmd="";
				_cmds=getCmdSwap(req._trcd,req._keys);
				_swapreq=req;
				// The deadline grows 2500 ms per packet, so two packets give now + 5000 ms.
				// runThread reports a timeout once the deadline has passed.
				req._expire=System.currentTimeMillis();
				for (int i=0;i<_cmds.size();i++) {
					_swapreq._expire+=2500; //扩大客户端超时
					blecmd+=_cmds.get(i);
				}
				// All packets are joined and handed over in a single sendCfg call.
				BluetoothControl.sendCfg(blecmd);
				return;
			}
			_req = req;
			// An empty _seq lets getCmd stamp the new sequence number onto this request.
			_req._seq = "";
			String blecmd = getCmd(req._trcd, req._keys);
			// getCmd can clear _req itself (code 303457 when the device is already bound), so the
			// field may already be null here.
			if (_req != null) {
				_req._blecmd = blecmd;
			}
			// Reply deadline used by runThread: 2000 ms after this send.
			_thtime = (_stime = System.currentTimeMillis()) +2000;
			// "-" means getCmd already answered, and empty means the code has no mapping. Nothing
			// is sent either way. In the empty case _req stays set until runThread expires it.
			if (blecmd.isEmpty() || blecmd.equals("-")) {
				return;
			}
			ControllerHelper.addLoadingText("lang.tips.command");
			ControllerHelper.addLoadingText("lang.tips.conn_tcp");
			ControllerHelper.addLoadingText("lang.tips.request");
			ControllerHelper.addLoadingText("lang.tips.wait_srv");
			BluetoothControl.sendCfg(blecmd);
			ControllerHelper.addLoadingText("lang.tips.response");
			// No reply is awaited for these two codes, so the pending request is dropped right
			// after sending and runThread will not time it out.
			if (req._trcd.equals("303433") || req._trcd.equals("303432")) {
				_req = null;
			}
			ActionBleSync.addCtrl(req);
			return;
		} else if (req._hb != null) {
            TreeNode rsp = new TreeNode();
            rsp.clear();
            UtilsField.setRetCode(rsp, "EC0175");
            Message m = new Message();
            m.what = 0;
            m.obj = rsp.toJson();
            req._hb.sendMessage(m);
            req._hb.sendEmptyMessage(0);
        }
        _req = null;
	}

	/**
	 * Builds the frames for the multi-packet codes. For 303420 the payload is EF, a length byte,
	 * then 57 with address plus value when operator is 1, or 52 with the address only. The payload
	 * is split into 24-hex-character chunks, one packet each. Example: address 0010 with a
	 * 20-character value gives EF0D57 plus 24 characters, 30 in all. Code 303402 sends the single
	 * payload EF013F, and any other code gives an empty list.
	 */
	public List<String> getCmdSwap(String trcd,TreeNode keys){
		String bleparm;
		List<String> cmds=new ArrayList<String>();
		if (trcd.equals("303420")) {
			 bleparm=keys.get("addr")+keys.get("value");
			if (keys.get("operator").equals("1")) {
				bleparm=String.format("EF%02X57", (bleparm.length()/2+1))+bleparm;
			}else{
				bleparm=String.format("EF%02X52", (keys.get("addr").length()/2+1))+keys.get("addr");
			}
			// Ceiling of length / 24: 30 characters give 1 + 1 = 2 packets.
			int tlen=bleparm.length()/24+((bleparm.length()%24>0)?1:0);
			// Packet indices start at 1, and the loop ends when the payload is used up.
			for (int i=1;!bleparm.isEmpty();i++) {
				String tmpcmd;
				if (bleparm.length()>24) {
					tmpcmd=bleparm.substring(0, 24);
					bleparm=bleparm.substring(24);
				}else{
					tmpcmd=bleparm;
					bleparm="";
				}
				cmds.add(getCmds("E0",_packseq,tlen,i, tmpcmd,false));
			}
		}else if (trcd.equals("303402")) {
			bleparm=String.format("EF%02X3F",(1));
			cmds.add(getCmds("E0",_packseq, 1, 1, bleparm,false));
		}
		return cmds;
	}
	/**
	 * Wraps one chunk as a frame. The inner data is the total count, the index and the chunk's
	 * byte length, then the chunk, padded with zeros and cut to 30 hex characters, so a
	 * 24-character chunk fills it exactly. The checksum is taken over the decoded plaintext, mod
	 * 256, and is appended after any encryption.
	 */
	private String getCmds(String type, long sq, int totalIndex
			,int packIndex, String content,boolean enable){
		UtilsField.btkey(null);
		String packcmd=String.format("%02X%02X%02X",totalIndex,packIndex,content.length()/2)+ content+"0000000000000000000000000000";
		packcmd=packcmd.substring(0, 30);
		// Stamps the exchange's sequence only once, on the first packet built.
		if (_swapreq!=null  && (_swapreq._seq==null || _swapreq._seq.isEmpty())) {
			_swapreq._seq = String.format("%02X", sq);
		}

		if (enable){
			content=String.format("FF12%s%02X%s",type, sq,packcmd);
		}else{
			content=String.format("FF00%s%02X%s",type,sq,packcmd);
		}
        LogManager.i("EXTRA_DATA BLE Send", content);
        char[] chars = Hex.hex2char(content);
        int ck = 0;
        for (char ch : chars) {
            ck += ch;
        }
        ck %= 256;

        // Only the sequence byte and the data (16 bytes) go through the cipher, keyed with btrand
        // through SpUtil. The header stays readable.
        if (enable) {
			content=String.format("%02X%s",sq,packcmd);
			String key = btrand;
			SpUtil.getInstance().setBtKey(key);
            content = AESEbcHelper.encrypt(content);

			if(btmode<MODE_VALID) {
				content=(String.format("FF11%s%s",type,content));
			}else {
				content=(String.format("FF12%s%s",type,content));
			}
        }else {//明文
        	content=String.format("FF00%s%02X%s",type,sq,packcmd);
		}


        return String.format("%s%02X", content, ck);
	}

    /**
     * Sends the handshake frame while in MODE_GET_RAND or MODE_SET_RAND. From MODE_UNKNOWN it
     * starts the handshake only when connState() reports 2, switching to MODE_GET_RAND first.
     * Nothing is sent once valid.
     */
    @Override
    public void sendValid() {
		if (btmode<MODE_VALID && btmode!=MODE_UNKNOWN) {
			BluetoothControl.sendCfg(cmdValid());
			gsi++;
		}else if (btmode!=MODE_VALID && BluetoothControl.connState()==2){
			btmode=MODE_GET_RAND;
			BluetoothControl.sendCfg(cmdValid());
			gsi++;
		}
	}

    /**
     * On disconnect it returns to MODE_UNKNOWN, so isConnect() and isValid() turn false, and
     * cancels the timer. On connect it records the time, enters MODE_GET_RAND and runs one tick,
     * which may send the handshake.
     */
    @Override
    public void setConnect(boolean conn) {
        if (!conn) {
            btmode = MODE_UNKNOWN;
            this.clear();
            UtilsField.updateBtSt();
        } else {
			_contime=System.currentTimeMillis();
            btmode = MODE_GET_RAND;
            checkThread();
            UtilsField.updateBtSt();
        }
    }

    /**
     * Appends incoming hex text and handles at most one frame per call. It returns true only when
     * a frame was passed to onMessage; leftover text waits for the next call.
     */
    @Override
	public synchronized boolean onRecvice(String data) {
        buf += data;
        LogManager.i("EXTRA_DATA recv", data);
        if (buf.length() > 2) {
            if (mlen == 0) {
                // Resync: drops one byte (two hex characters) at a time until the buffer starts
                // with FF00, FF05, FF11 or FF12, or fewer than 6 characters remain.
                while (buf.length()>=6
                        && !(buf.substring(0, 4).equals("FF00") || buf.substring(0, 4).equals("FF05") || buf.substring(0, 4).equals("FF11") || buf.substring(0, 4).equals("FF12"))) {
                    buf = buf.substring(2);
                }
                // Every frame is taken as 40 hex characters: 2 header bytes, type, 16 data bytes
                // and the checksum.
                if (buf.length() >= 6)
                    mlen=40;
            }
            if (mlen > 0) {
                if (buf.length() >= mlen) {
                    onMessage();
                    return true;
                }
            }
        }
		return false;
    }

	/**
	 * Decodes a type 69 status report into a working TreeNode copied from the device's lloc node,
	 * then pushes it through UtilsField and SendTcpStatus. Flags in the first byte choose the
	 * layout. Exceptions from short or non-hex data are swallowed, which abandons the rest of the
	 * report.
	 */
	public void parserStatus69(BtMsg msg) {
		TreeNode dev = UtilsField.curdev();
		TreeNode lloc = new TreeNode();
		char[] pc= Hex.hex2char(msg.msg);
		// pc is decoded before this check. Reports under 10 characters, or with no current device,
		// are dropped.
		if (dev == null || msg.msg.length()<10) {
			return;
		}
		LogManager.i("EXTRA_DATA st69", msg.msg);
		lloc.copy(dev.node("lloc"));

		try {
			if ((pc[0] & 0x02) > 0) {
				String vst = lloc.get("vst");
				// A missing, wrong-length or all-zero vst is replaced by a default so that its
				// last six characters can be reused.
				if (vst.length() != 16 || vst.equals("0000000000000000")) {
					vst = "0000001000000000";
				}
				// The new vst is 16 characters: report bytes 1–3, then bytes 5 and 4 in swapped
				// order, then the old vst's last six characters.
				vst = msg.msg.substring(2, 8) + msg.msg.substring(10, 12) + msg.msg.substring(8, 10) + vst.substring(10);
				lloc.set("vst", vst);
				// FF or 00 means no reading for volt, fuel and temperature. Speed skips only FF,
				// so a speed of 0 is kept.
				if (!msg.msg.substring(12, 14).equals("FF") && !msg.msg.substring(12, 14).equals("00")) {
					lloc.set("volt", "" + Integer.parseInt(msg.msg.substring(12, 14), 16)); //VOLT　1->0.1V
					lloc.set("fmvolt", UtilsField.getStVoltStr(lloc));
				}

				if (!msg.msg.substring(14, 16).equals("FF"))
					lloc.set("speed", "" + Integer.parseInt(msg.msg.substring(14, 16), 16));//0->1km/h
				if (!msg.msg.substring(16, 18).equals("FF")&&!msg.msg.substring(16, 18).equals("00"))
					lloc.set("fuel", "" + Integer.parseInt(msg.msg.substring(16, 18), 16));//0->1L
				if (!msg.msg.substring(26, 28).equals("FF")&&!msg.msg.substring(26, 28).equals("00")) {
					lloc.set("temp", "" + (Integer.parseInt(msg.msg.substring(26, 28), 16)));
					lloc.set("fmtmp",UtilsField.getStTempStr(lloc));
				}
				UtilsField.sendUpdate(0, null);
				UtilsField.parseVstStatus(lloc);
				SendTcpStatus.onStatusBt(lloc);
			}else if ((pc[0] & 0x08) > 0 && msg.msg.substring(2, 4).equals("82") && msg.msg.length() >= 30) {
				String st = msg.msg.substring(4, 30);//ECO_LIGHT_FAN_DUST_TVOC_ERROR_HH-H_HL-I_IH-H_IL-I_FH-H_FL-I_2P5H_2P5L_PM10H_PM10L_GCH_GCL_HCHOH_HCHOL_AIXL_AIXH_TEMP_HUM
				String airclean = lloc.get("airclean");
				// Two 12-bit values at st[14..17] and st[17..20] are widened to 4 hex digits and
				// byte-swapped, so 123 becomes 0123 and then 2301. The rebuilt sth is 28
				// characters, or 14 bytes.
				int totsth = Integer.parseInt(st.substring(14, 17), 16);
				int toth = Integer.parseInt(st.substring(17, 20), 16);
				String sth = String.format("%04X", totsth);
				String h = String.format("%04X", toth);
				sth = st.substring(0, 14) + sth.substring(2, 4) + sth.substring(0, 2) + h.substring(2, 4) + h.substring(0, 2) + st.substring(20, 26);

				// Temperature is stored offset by 40, so 3C (60) gives 20.
				lloc.set("temp", "" + (Integer.parseInt(sth.substring(10, 12), 16) - 40));
				lloc.set("fmtmp",UtilsField.getStTempStr(lloc));
				lloc.set("airclean", Base64Encoder.encode(Hex.hexToBytes(sth)));
				SendTcpStatus.onStatusBt(lloc);
			}
		}catch (Exception e){

		}
	}
    /**
     * Takes one frame from buf and branches on its type. Replies are tied to _req by sequence
     * (types 14, 12, 3C and the default branch), by trcd (39), by _bleparm (3B) or by presence
     * alone (34, 15). Type 33 completes the handshake, 69 and 3F update device state, E0 feeds
     * multi-packet reassembly, and 10/11 carry setting replies. A matched success usually sends
     * 000000 through CmdHelper, plays MediaUtil.onCommand, hides the wait dialog and clears _req.
     */
    public void onMessage() {
        BtMsg msg = new BtMsg();
        TreeNode rsp = new TreeNode();
        // Local copy, because handlers clear _req while they are still using the request.
        CmdRequest req = _req;

        if (!getResponse(msg))
            return;

        // parseMsg returns true even when slicing failed, leaving these fields null.
        if (msg.trcd == null || msg.type == null)
            return;

        if (msg.type.equals("69")) {
        	parserStatus69(msg);
        } else if (msg.type.equals("33")) {//rand
            // The key is the sequence byte plus the 15 data bytes, 32 hex characters. runThread
            // reruns the handshake while its length differs from 32.
            btrand = msg.trsq + msg.msg;
            btmode = MODE_VALID;
            UtilsField.updateBtSt();
        }else if (msg.type.equals("34")) {//DIS
        	if (req != null) {
				// Only an FFFF-prefixed reply is consumed, and byte 2 becomes the host RSSI.
				if (msg.msg.length() >= 6 && msg.msg.substring(0, 4).equals("FFFF")) {
					UtilsApp.gsIbeacon().setHostRssi(Integer.parseInt(msg.msg.substring(4, 6), 16));
					UtilsDialog.hideWaiting();
					_req = null;
				}
            }
        } else if (!(msg.type.equals("10") || msg.type.equals("11"))) {
            if (msg.type.equals("14")) {
                if (req != null) {
                    // The sequence must match the one getCmd stamped on this request.
                    if (req._seq.equals(msg.trsq)) {
                        if (req._hbs != null)
                            req._hbs.sendEmptyMessage(0);
                        req._bleparm = "suc";
                        rsp.clear();
                        UtilsField.setRetCode(rsp, "000000");
						CmdHelper.sendMessage(req._slot, 0, rsp);
						MediaUtil.onCommand(req._trcd);
						_req = null;
						UtilsDialog.hideWaiting();
					}
				}
			} else if (msg.type.equals("15")) {
				if (req != null) {
					// Needs 13 bytes: bytes 2 to 12 each become one body.key_* field.
					if(msg.msg.length()>=26){
						req._bleparm = "suc";
						rsp.clear();
						rsp.set("body.key_powdey",msg.msg.substring(4,6));
						rsp.set("body.key_powoff",msg.msg.substring(6,8));
						rsp.set("body.key_303000",msg.msg.substring(8,10));
						rsp.set("body.key_303110",msg.msg.substring(10,12));
						rsp.set("body.key_303115",msg.msg.substring(12,14));
						rsp.set("body.key_303130",msg.msg.substring(14,16));
						rsp.set("body.key_303131",msg.msg.substring(16,18));
						rsp.set("body.key_303132",msg.msg.substring(18,20));
						rsp.set("body.key_303133",msg.msg.substring(20,22));
						rsp.set("body.key_303120",msg.msg.substring(22,24));
						rsp.set("body.key_303125",msg.msg.substring(24,26));
						MediaUtil.onCommand(req._trcd);
						_req = null;
						UtilsDialog.hideWaiting();
						// arg2 999, with the request as obj, hands the JSON stored in req._rsp
						// back to the caller.
						if (req._h != null) {
							UtilsField.setRetCode(rsp, "000000");
							Message m = new Message();
							m.what= 0;
							m.arg1= 0;
							m.arg2= 999;
							m.obj = req;
							req._rsp = rsp.toJson();
							req._h.sendMessage(m);
						}
					}
				}
			} else if (msg.type.equals("3F")) {
				TreeNode dev = UtilsField.curdev();
				TreeNode lloc = new TreeNode();
				if (dev!=null) {
					// The whole 15-byte data field is Base64-encoded into aircond on the node
					// returned by dev.node("lloc").
					byte[] aircond= Hex.getBytes(Hex.decodeHex(msg.msg.toCharArray()));
					lloc=dev.node("lloc");
					try {
						lloc.set("aircond", Base64Encoder.encode(aircond));
						UtilsField.sendUpdate(0, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}else if (msg.type.equals("E0")) {
				// A packet that arrives with no exchange pending, or after a timeout, is ignored.
				if (_swapreq==null) {
					return;
				}
				try {
				// Each packet holds the total count, the index and the byte length, then the
				// payload, which ends at 6 + 2 × length. The first packet's payload skips four
				// more characters: index 01 with length 0C takes characters 10 to 30.
				if (msg.msg.substring(2, 4).equals("01")) {
					_cmdrsp.put(msg.msg.substring(2, 4), msg.msg.substring(10, Integer.parseInt(msg.msg.substring(4, 6),16)*2+6));
				}else {
					_cmdrsp.put(msg.msg.substring(2, 4), msg.msg.substring(6, Integer.parseInt(msg.msg.substring(4, 6),16)*2+6));
				}
					int total=Integer.parseInt(msg.msg.substring(0, 2),16);
					// Two-digit uppercase hex keys sort in packet order in the TreeMap. A repeated
					// index overwrites its entry and is not counted twice.
					if (_cmdrsp.size()==total) {
						String result="";
						for (Iterator iterator = _cmdrsp.keySet().iterator(); iterator.hasNext();) {
							String key = (String) iterator.next();
							result+=_cmdrsp.get(key);
						}
						if (_swapreq._trcd.equals("303420")) {
							String value=_swapreq._keys.get("value");
							rsp.clear();
							// At least 38 characters (19 bytes) are needed: characters 2–6 are the
							// address and the rest is the value.
							if (result.length()>=38) {
								rsp.set("body.addr", result.substring(2, 6));
								rsp.set("body.value",result.substring(6));
							}else{
								ToastUtil.makeText("无效数据长度", 17);
							}

							if (_swapreq._h != null) {
								UtilsField.setRetCode(rsp, "000000");
								Message m = new Message();
								m.what= 0;
								m.arg1= 0;
								m.arg2= 999;
								m.obj = _swapreq;
								_swapreq._rsp = rsp.toJson();
								_swapreq._h.sendMessage(m);
								_swapreq=null;
								_cmds.clear();
								_cmdrsp.clear();
							}else{
								// Without an _h handler, EC0180 goes to _hb instead.
								UtilsField.setRetCode(rsp, "EC0180");
								Message m = new Message();
								m.what = 0;
								m.obj = rsp.toJson();
								_swapreq._hb.sendMessage(m);
								_swapreq=null;
								_cmds.clear();
								_cmdrsp.clear();
							}
						}else if (_swapreq._trcd.equals("303402")) {//FIRMWARE VERSION
							// The result must start with 76, and the remaining hex becomes the
							// firmware text.
							if (result.length()>=6&&result.substring(0,2).equals("76")) {
								rsp.set("body.firmware", Hex.hexStringToString(result.substring(2)).toString());
							}else{
								ToastUtil.makeText("invalid ", 17);
							}
							if (_swapreq._h != null) {
								UtilsField.setRetCode(rsp, "000000");
								Message m = new Message();
								m.what= 0;
								m.arg1= 0;
								m.obj = _swapreq;
								_swapreq._rsp = rsp.toJson();
								_swapreq._h.sendMessage(m);
								_swapreq=null;
								_cmds.clear();
								_cmdrsp.clear();
							}else{
								UtilsField.setRetCode(rsp, "EC0180");
								Message m = new Message();
								m.what = 0;
								m.obj = rsp.toJson();
								_swapreq._hb.sendMessage(m);
								_swapreq=null;
								_cmds.clear();
								_cmdrsp.clear();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else if (msg.type.equals("39")) {
				// With a request pending, its trcd chooses which timestamp to set. Without one,
				// the inherited pkecmd does, so an unrequested 39 reply still completes the action
				// recorded there.
				if (req!=null) {
					if(req._trcd.equals("303117")) {
						BLESend._tmunlock= System.currentTimeMillis();
						pkecmd="";
						ActionBleSync.addResponse("303117");
					}
					else if(req._trcd.equals("303112")) {
						BLESend._tmlock= System.currentTimeMillis();
						pkecmd="";
						ActionBleSync.addResponse("303112");
					}
					else if(req._trcd.equals("303119")) {
						pkecmd="";
						ActionBleSync.addResponse("303119");
					}
					// Cleared for any trcd, including ones not listed above.
					_req = null;
				}else {
					if(pkecmd.equals("303117")) {
						BLESend._tmunlock= System.currentTimeMillis();
						pkecmd="";
						ActionBleSync.addResponse("303117");
					}
					else if(pkecmd.equals("303112")) {
						BLESend._tmlock= System.currentTimeMillis();
						pkecmd="";
						ActionBleSync.addResponse("303112");
					}
					else if(pkecmd.equals("303119")) {
						pkecmd="";
						ActionBleSync.addResponse("303119");
					}
				}
			}else if (msg.type.equals("12")) {
                if (req != null) {
                    // A request with no sequence accepts any type 12 reply; otherwise the sequence
                    // must match.
                    if (req._seq == null && msg.trcd.equals("12")) {//UP
                        if (req._hbs != null)
                            req._hbs.sendEmptyMessage(0);
                        req._bleparm = "suc";
                        rsp.clear();
                        UtilsField.setRetCode(rsp, "000000");
                    	CmdHelper.sendMessage(req._slot, 0, rsp);
						MediaUtil.onCommand(req._trcd);
						_req = null;
						UtilsDialog.hideWaiting();
                    } else if (req._seq.equals(msg.trsq)) {
                        if (req._hbs != null)
                            req._hbs.sendEmptyMessage(0);
                        req._bleparm = "suc";
                        rsp.clear();
                        UtilsField.setRetCode(rsp, "000000");
						CmdHelper.sendMessage(req._slot, 0, rsp);
						MediaUtil.onCommand(req._trcd);
						_req = null;
						UtilsDialog.hideWaiting();
                    }
                }
			}else if (msg.type.equals("3C")) {
				if (req != null) {
					if (req._seq.equals(msg.trsq)) {
						if (req._hbs != null) {
							req._hbs.sendEmptyMessage(0);
						}
						req._bleparm = "suc";
						rsp.clear();

						// Byte 1 is the result index and byte 2 the status.
						String idx=msg.msg.substring(2, 4);
						String st=msg.msg.substring(4, 6);

						// Index 01 fails with TE0211 only when the status is FF. Indices FF, F2
						// and 04 map to TE0213, TE0212 and TE0212, and 01 and 02 otherwise
						// succeed. Any other index sends nothing but still clears the request.
						if (idx.equals("01")) {//单路对码
						 if (st.equals("FF")) {
							 rsp.set("body.idx",st);
							 UtilsField.setRetCode(rsp, "TE0211");
							 CmdHelper.sendMessage(req._slot, 0, rsp);
							 MediaUtil.onCommand(req._trcd);
						 }else{
							 rsp.set("body.idx",st);
							 UtilsField.setRetCode(rsp, "000000");
							 CmdHelper.sendMessage(req._slot, 0, rsp);
							 MediaUtil.onCommand(req._trcd);
						 }
						}else if (idx.equals("FF")) {
							UtilsField.setRetCode(rsp, "TE0213");
							CmdHelper.sendMessage(req._slot, 0, rsp);
							MediaUtil.onCommand(req._trcd);
						}else if (idx.equals("02")) {
							rsp.set("body.idx",st);
							UtilsField.setRetCode(rsp, "000000");
							CmdHelper.sendMessage(req._slot, 0, rsp);
							MediaUtil.onCommand(req._trcd);
						}else if (idx.equals("F2")) {//F2表示没有可以成功配对的设备
							rsp.set("body.idx",st);
							UtilsField.setRetCode(rsp, "TE0212");
							CmdHelper.sendMessage(req._slot, 0, rsp);
							MediaUtil.onCommand(req._trcd);
						}else if (idx.equals("04")) {
							rsp.set("body.st",st);
							UtilsField.setRetCode(rsp, "TE0212");
							CmdHelper.sendMessage(req._slot, 0, rsp);
							MediaUtil.onCommand(req._trcd);
						}
						_req = null;
						UtilsDialog.hideWaiting();
					}
				}
			}
			else if (msg.type.equals("3B")) {
				if (req != null) {
					// Matched through the request's _bleparm text rather than by sequence.
					if (req._bleparm.contains("3032")) {
						if (req._hbs != null)
							req._hbs.sendEmptyMessage(0);
						req._bleparm = "suc";
						rsp.clear();
						UtilsField.setRetCode(rsp, "000000");
						CmdHelper.sendMessage(req._slot, 0, rsp);
						UtilsDialog.hideWaiting();
						_req = null;
					}
				}
			} else if (req != null) {
				if (req._seq == null && msg.trcd.equals("12")) {//UP
					if (req._hbs != null)
						req._hbs.sendEmptyMessage(0);
					req._bleparm = "suc";
					rsp.clear();
					UtilsField.setRetCode(rsp, "000000");
					CmdHelper.sendMessage(req._slot, 0, rsp);
					_req = null;
					UtilsDialog.hideWaiting();
				} else if (req._seq.equals(msg.trsq)) {
					if (req._hbs != null)
						req._hbs.sendEmptyMessage(0);
					req._bleparm = "suc";
					rsp.clear();
					UtilsField.setRetCode(rsp, "000000");
					CmdHelper.sendMessage(req._slot, 0, rsp);
					_req = null;
					UtilsDialog.hideWaiting();
				}
			}
        } else {
			UtilsDialog.hideWaiting();
			// The first data byte is an error code, passed on to ActionBleSync.
			String err_type = msg.msg.substring(0, 2);
			try {
				if (err_type.equals("00")&&msg.msg.length()>=14) {
					// A 0110 reply turns byte 3 into btpke (00 gives 0, anything else 1) and bytes
					// 4 and 5 into the unlock and lock RSSI. A 0112 reply also stores its RSSI on
					// the current device.
					if (msg.msg.substring(2, 6).equals("0110") ) {
						rsp.set("body.btpke", msg.msg.substring(6, 8).equals("00")?"0":"1");
						rsp.set("body.rssi_unlock", ""+Integer.parseInt(msg.msg.substring(8, 10),16));
						rsp.set("body.rssi_lock", ""+Integer.parseInt(msg.msg.substring(10, 12),16));
					}
					if (msg.msg.substring(2, 6).equals("0112") ) {
						rsp.set("body.btpke", msg.msg.substring(6, 8).equals("00")?"0":"1");
						TreeNode dev = UtilsField.curdev();
						if (dev!=null) {
							dev.set("rssi_get", ""+Integer.parseInt(msg.msg.substring(8, 10),16));
						}
						rsp.set("body.rssi_get", ""+Integer.parseInt(msg.msg.substring(8, 10),16));
					}

				}
			}catch (Exception e){

			}
			// The caller gets 000000 whatever the error byte says; the byte itself goes to
			// ActionBleSync.
			if (req != null) {
				rsp.set("req_rsp", "1");
				UtilsField.setRetCode(rsp, "000000");
				CmdHelper.sendMessage(req._slot, 0, rsp);
				ActionBleSync.addResponse(req._trcd, err_type);
				_req = null;
			}
		}
    }
    /**
     * Removes exactly mlen characters from buf and resets mlen, so the next onRecvice searches for
     * a new header. It returns false when too little data has arrived or when parseMsg rejects the
     * frame.
     */
    @Override
	public boolean getResponse(BtMsg msg) {

        if (buf.length() >= mlen) {
            String pack = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;
            if (parseMsg(pack, msg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits a frame into type (byte 2), sequence (byte 3) and 15 data bytes. Before that it
     * decrypts flag-11 frames with UtilsField.btkey and flag-12 frames with btrand. An FF050200
     * frame only sets MODE_SET_RAND and is not dispatched. chkRsp accepts every frame, and the
     * checksum byte is left out of msg.
     */
    public boolean parseMsg(String pack, BtMsg msg) {
        if (pack.length() < 6)
            return false;
        if (pack.substring(0, 8).equals("FF050200")) {
            btmode = MODE_SET_RAND;
            return false;
        }
        if (!chkRsp(pack))
            return false;
        try {
            msg.pack = pack;
            if (btencode) {
                String fill = pack.substring(2, 4);
                if (fill.equals("11")) { //密文默认空白补为0
                    String dpack = pack.substring(6, pack.length() - 2);
                    // Ciphertext must be whole 16-byte blocks (32 hex characters); a 40-character
                    // frame carries exactly one.
                    if ((dpack.length() % 32) != 0) {
                        return false;
                    }
					String key = UtilsField.btkey(null);
					SpUtil.getInstance().setBtKey(key);
					dpack = AESEbcHelper.decrypt(dpack);
                    pack = pack.substring(0, 6) + dpack+pack.substring(pack.length()-2);
                } else if (fill.equals("12")) {//密文默认空白补为0
                        String dpack = pack.substring(6, pack.length() - 2);
                        if ((dpack.length() % 32) != 0) {
                            return false;
                        }
                    SpUtil.getInstance().setBtKey(btrand);
                    dpack = AESEbcHelper.decrypt(dpack);
                    pack = pack.substring(0, 6) + dpack + pack.substring(pack.length() - 2);
                }
            }
            msg.type = pack.substring(4, 6);
            msg.trsq = pack.substring(6, 8);
            msg.msg = pack.substring(8, pack.length() - 2);
            msg.trcd = msg.type;
        } catch (StringIndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
	public void initFrimUpdate(OnBleMsg onMsg, int type) {
    }

    @Override
	public void sendFirmCheck(String check) {
    }

    @Override
	public void sendFirmUpdate(String data) {
    }

    @Override
	public void sendFirmInfo(String info) {
    }

    @Override
	public void sendFirm(String file) {
    }

	/**
	 * Cancels and drops the timer while holding _lock.
	 */
	@Override
	public void clear() {
		_lock.lock();
		if (_timer != null) {
			_timer.cancel();
			_timer = null;
		}
        _lock.unlock();
    }

	@Override
	public void checkThread() {
		runThread();
	}
	/**
	 * _stimer holds the time of the current tick. _validseq counts ticks and spaces out handshake
	 * retries and RSSI reads.
	 */
	private long _stimer;
	private Timer _timer;
	private Lock _lock = new ReentrantLock();
	private int _validseq=0;
	
	
	/**
	 * Performs one maintenance tick on each checkThread call. Every 4th tick resends the handshake
	 * while not valid, every 2nd tick reads RSSI, and a keep-alive goes out after 5000 ms without
	 * a send. It then expires the multi-packet exchange and the pending request. For 303119,
	 * 303112 and 303117 it instead resends the stored frame after 1000 ms and again after 2000 ms,
	 * then drops the request.
	 */
	private synchronized void runThread() {
		CmdRequest tmpreq = _req;
		_validseq++;
		_stimer=System.currentTimeMillis();
        if (BluetoothControl.isConnected()) {
            // A key of the wrong length also triggers a new handshake.
            if (btmode < BleYZ201.MODE_VALID || btrand.length() != 32) {
                if (_validseq % 4 == 0) {
                    sendValid();
                }
            }
            if(_validseq%2==0) {
                BluetoothControl.onReadRemoteRssi();
            }
        }
		if (_stimer - BluetoothControl.tmsend > 5000) { //5000ms 心跳发送
			sendDis();
		}
		try {
			if (_swapreq != null) {
				// Past the deadline, the caller's _h receives arg2 -999 with the request, or _hb
				// gets an empty message.
				if ((_stimer - _swapreq._expire) > 0) {
					Message m = new Message();
					m.what = 0;
					m.arg1 = 0;
					m.arg2 = -999;
					m.obj = _swapreq;
					if (_swapreq._h != null) {
						_swapreq._h.sendMessage(m);
					} else if (_swapreq._hb != null) {
						_swapreq._hb.sendEmptyMessage(0);
					}
					_swapreq=null;
					_cmds.clear();
					_cmdrsp.clear();
				}
			}
			if (tmpreq != null) {
				if (tmpreq._trcd!=null&&(tmpreq._trcd.equals("303119") || tmpreq._trcd.equals("303112") || tmpreq._trcd.equals("303117"))) {
					if (_stimer -tmpreq._tmsend>2000) {
						BluetoothControl.sendCfg(tmpreq._blecmd);
						_req = null;
					}else if (_stimer -tmpreq._tmsend>1000&&tmpreq._ret!=11) {
						tmpreq._ret=11;
						BluetoothControl.sendCfg(tmpreq._blecmd);
					}
				} else if (_stimer > _thtime) {
					if (tmpreq._hb != null) {
						tmpreq._hb.sendEmptyMessage(0);
					}
					_req = null;
				} else if (_stimer > (tmpreq._expire - 3)) {
					UtilsDialog.hideWaiting();
					UtilsMsg.response(tmpreq._slot, tmpreq._mode, "EC0177");
					_req = null;
				}
			}
		}catch (Exception e) {
			UtilsDialog.hideWaiting();
		}
	}
	/**
	 * Keep-alive is sent only after the handshake: a plain type 34 frame holding the beacon
	 * distance.
	 */
	private void sendDis(){
		if (btmode==MODE_VALID) {
			BluetoothControl.sendCfg(cmdTimer());
		}
	}

	public boolean chkRsp(String pack) {
		return true;
	}

	/**
	 * Builds one frame: FF, flag, type, the next sequence, the data padded with zeros to 30 hex
	 * characters, then a checksum of the decoded plaintext mod 256. With encryption the flag is 11
	 * and the key is UtilsField.btkey before the handshake, or 12 and btrand after it; only the
	 * sequence and data (16 bytes) are encrypted. Example: type 34, data 05, sequence 01, plain
	 * gives FF00340105, then 28 zeros, then the checksum, 40 characters in all.
	 */
	public String getCmd(String trcd, String data, boolean type) {
    	UtilsField.btkey(null);
		if (++gsSequence > 0xFF)
			gsSequence = 0;
		String packcmd=data + "0000000000000000000000000000";
		packcmd = packcmd.substring(0, 30);
		// Only a request whose _seq is still empty gets stamped, so the pending request keeps the
		// sequence of its own frame.
		if (_req!=null&& _req._seq.isEmpty()) {
			_req._seq = String.format("%02X", gsSequence);
		}

		String content;
		if (type){
			if(btmode<MODE_VALID) {
				content=(String.format("FF11%s%02X%s",trcd,gsSequence,packcmd));
			}else {
				content=(String.format("FF12%s%02X%s",trcd,gsSequence,packcmd));
			}
		}else {//明文
			content=String.format("FF00%s%02X%s",trcd,gsSequence,packcmd);
		}

        LogManager.i("EXTRA_DATA BLE Send", content);
        char[] chars = Hex.hex2char(content);
        int ck = 0;
        for (char ch : chars) {
            ck += ch;
        }
        ck %= 256;
        String btkey = "";
        if (type) {
        	content=String.format("%02X%s",gsSequence,packcmd);
            if (btmode < MODE_VALID) {
                btkey = UtilsField.btkey(null);
            } else {
                btkey = btrand;
            }
			SpUtil.getInstance().setBtKey(btkey);
			content = AESEbcHelper.encrypt(content);

			if(btmode<MODE_VALID) {
				content=(String.format("FF11%s%s",trcd,content));
			}else {
				content=(String.format("FF12%s%s",trcd,content));
			}
        }else {//明文
        	content=String.format("FF00%s%02X%s",trcd,gsSequence,packcmd);
		}


        return String.format("%s%02X", content, ck);
    }

    
    /**
     * The data byte is the distance from UtilsApp.gsIbeacon() in hex, so 5 gives 05.
     */
    public String cmdTimer() {
		return getCmd("34", String.format("%02X",UtilsApp.gsIbeacon().getDis()), false);
    }
    /**
     * Handshake frame, type 33, carrying _paswd and encrypted under UtilsField.btkey while not yet
     * valid.
     */
    public String cmdValid() {
    	_paswd="303030303030";
    	return getCmd("33", _paswd, btencode);
    }

    /**
     * Type 39 frame; onMessage matches its reply by trcd, not by sequence.
     */
    public String cmdBeacon(String type) {
    	return getCmd("39", type, btencode);
    }

    /**
     * Wraps content in an AA55 inner packet: a length byte equal to the content bytes plus 2, the
     * content, then a checksum summed from the third decoded character onward, mod 256. All of it
     * is sent as type 35. Example: content 0102 becomes AA55040102 followed by that checksum.
     */
    public String cmdMake(String content) {
        content = "AA55" + String.format("%02X", content.length() / 2 + 2) + content;
        char[] chars = Hex.hex2char(content);
        int ck = 0;
        for (int i = 2; i < chars.length; ++i)
            ck += chars[i];

        return getCmd("35", content + String.format("%02X", ck % 256),btencode);
    }

    /**
     * Appends timing to the command byte. The first byte comes from key 303413 when it is
     * positive, else 1E with no device, else from config 303413, with 00 keeping 1E. Config 303410
     * supplies the second byte. Example: 303413 = 45 and 303410 = 3 give unlock + 2D03. A
     * non-numeric config 303413 is sent as raw text with no second byte.
     */
    public String cmdStart(TreeNode keys, String unlock) {
		TreeNode dev = UtilsField.curdev();
        String shottime = "1E";
		try {
			String cfgtime;
			if (keys.getInt("303413")>0) {
				cfgtime =String.format("%02X",keys.getInt("303413"));
			}else if (dev==null) {
				cfgtime = "1E";
			}else {
				cfgtime = DataHelper.getcfg("config.devcfg.303413");
				try {
					cfgtime = String.format("%02X", Integer.parseInt(cfgtime));
				} catch (Exception e) {
					// 配置无法解析时原样发送
					shottime = cfgtime;
					return getCmd("12", unlock + shottime, btencode);
				}
			}
			if (!cfgtime.equals("00")) {
				shottime = cfgtime;
			}
			// If 303410 fails to parse, the exception is swallowed and shottime holds the first
			// byte alone.
			shottime = shottime +
					String.format("%02X", Integer.parseInt(DataHelper.getcfg("config.devcfg.303410")));
		} catch (Exception e) {
		}
        
        return getCmd("12", unlock + shottime, btencode);
    }
    
    /**
     * Type 12 frame with one command byte; its reply is matched by sequence.
     */
    public String cmdLock(String type) {
    	return getCmd("12", type, btencode);
    }

	/**
	 * Type 3B frame carrying 82 followed by the state.
	 */
	public String cmdAirclean(String state) {
		return getCmd("3B", "82"+state, btencode);
	}
    
    @Override
	public boolean isValid() {
        return btmode == MODE_VALID;
    }
    
    /**
     * True in every state except MODE_UNKNOWN, even before the handshake finishes.
     */
    public boolean isConnect() {
        return btmode != MODE_UNKNOWN;
    }

	@Override
	public String getValid() {
		return cmdValid();
	}
	
	/**
	 * Maps a request code to a frame. Most codes send type 12 with a fixed command byte,
	 * 303120–303122 add timing through cmdStart, and 303117 uses type 39. Unknown codes return an
	 * empty string, which sendCmd treats as nothing to send.
	 */
	@Override
	public String getCmd(String trcd, TreeNode keys) {
        if (trcd.equals("303130"))
            return cmdLock("06");
        if (trcd.equals("303131"))
            return cmdLock("07");
		if (trcd.equals("303124"))
			return cmdLock("10");
		if (trcd.equals("303125"))
			return cmdLock("04");
		if (trcd.equals("303126"))//后备厢
			return cmdLock("0E");
		if (trcd.equals("303127"))//右侧锁
			return cmdLock("0F");
		if (trcd.equals("303120"))
			return cmdStart(keys, "03");
		if (trcd.equals("303121"))
			return cmdStart(keys, "0C");
		if (trcd.equals("303122"))
			return cmdStart(keys, "0D");
		if (trcd.equals("303101"))
			return cmdLock("05");
		if (trcd.equals("303103"))
			return cmdLock("61");
		if (trcd.equals("303110")) {
			// keys must contain mode; mode 1 selects the alternate byte.
			if (keys.get("mode").equals("1")) {
				return cmdLock("21");
			}else{
				return cmdLock("01");
			}
		}
		if (trcd.equals("303111"))
			return cmdLock("0A");
		if (trcd.equals("303112")|| trcd.equals("303113"))//关锁
			return cmdLock("51");
		if (trcd.equals("303115")) {
			if (keys.get("mode").equals("1")) {
				return cmdLock("22");
			}else{
				return cmdLock("02");
			}
		}
		if (trcd.equals("303116"))
			return cmdLock("0B");
		if (trcd.equals("303117"))
			return cmdBeacon("52");
		if (trcd.equals("303118"))
			return cmdLock("52");//BLE开锁
		if (trcd.equals("303132"))
			return cmdLock("08");
		if (trcd.equals("303133"))
			return cmdLock("09");
		if (trcd.equals("303136"))
			return cmdLock("15");
		if (trcd.equals("303137"))
			return cmdLock("16");
		if (trcd.equals("303143"))
			return cmdLock("13");
		if (trcd.equals("303144"))
			return cmdLock("14");
		// If isBound throws or returns true, the request succeeds at once through _req and "-" is
		// returned. Only an unbound device gets byte 53. _req must be set here, as sendCmd does
		// before calling.
		if (trcd.equals("303457")){
			boolean isBound = true;
			try {
				isBound = UtilsApp.gsBtCtrl().isBound(UtilsField.tid());

			}catch (Exception e){
			}
			if(isBound==false){
				return cmdLock("53");//断开绑定
			}else {
				TreeNode rsp = new TreeNode();
				rsp.clear();
				UtilsField.setRetCode(rsp, "000000");
				CmdHelper.sendMessage(_req._slot, 0, rsp);
				MediaUtil.onCommand(_req._trcd);
				_req = null;
				UtilsDialog.hideWaiting();
				return "-";
			}
		}
		if (trcd.equals("303463")){
			return getCmd("10",String.format("0111"),false);
		}
		// Operator 1 sends plain type 11 with btpke and the two RSSI values as three bytes; any
		// other operator sends type 10 with 0110. Replies arrive in onMessage's 10/11 branch.
		if (trcd.equals("303461")){
			if (keys.get("operator").equals("1")) {//设置
				return getCmd("11",String.format("0110%02X%02X%02X",keys.getInt("btpke"),keys.getInt("rssi_unlock"),keys.getInt("rssi_lock")),false);
			}else {//读取
				return getCmd("10",String.format("0110"),false);
			}
		}
	    return "";
	}

	/**
	 * These three return 0 and send nothing.
	 */
	@Override
	public int bleLock() {
		return 0;
	}

	@Override
	public int bleUnLock() {
		return 0;
	}

	@Override
	public int bleShake() {
		return 0;
	}
	/**
	 * Sends nothing. When UtilsField.isBlePke() is true, an unlock is outstanding (_unlocked >
	 * _locked) and that unlock is more than 4000 ms old, it marks the lock as done, sets both lock
	 * times to now and returns 0. Otherwise it returns -1.
	 */
	@Override
	 public int sendBleLockSet(){
		if (UtilsField.isBlePke() == false) {
			return -1;
		}
		if (BLESend._unlocked <= BLESend._locked) {
			return -1;
		}
		if (BLESend._timeunlock > 0 && (System.currentTimeMillis() - BLESend._timeunlock) > 4000) {
			BLESend._locked = BLESend._unlocked;
			BLESend._tmlock = BLESend._timelock = System.currentTimeMillis();
			return 0;
		}
		return -1;
	}
	/**
	 * Requires UtilsField.isBlePke() and a valid handshake. It proceeds when an unlock is
	 * outstanding, or when the counters are equal, _tmlock is still 0 and at least 900 ms have
	 * passed since the last lock. Then, only if the last unlock is more than 4000 ms old, it sends
	 * 303112, makes the counters equal, clears _tmlock for the type 39 reply to set, and returns
	 * 0.
	 */
	@Override
	public int sendBleLock() {
		if (UtilsField.isBlePke() == false || isValid() == false) {
			return -1;
		}
		if ((BLESend._unlocked==BLESend._locked&&BLESend._tmlock==0) ||(BLESend._unlocked > BLESend._locked)) {
        	
        }else {
		    return -1;
        } 
		if ((BLESend._unlocked <= BLESend._locked)
				&& (BLESend._tmlock != 0 || (System.currentTimeMillis() - BLESend._timelock)<900)) {
			return -1; // 事件间隔
		}
		if (BLESend._timeunlock > 0 && (System.currentTimeMillis() - BLESend._timeunlock) > 4000) {
			CmdRequest _CmdRequest = new CmdRequest();
			_CmdRequest._keys = new TreeNode();
			_CmdRequest._ip = "";
			_CmdRequest._domain = "";
			_CmdRequest._domain2 = "";
			_CmdRequest._domain3 = "";
			_CmdRequest._port = Server.getPortCmd();
			_CmdRequest._timeout = Server.getTimeout();
			// runThread reports EC0177 at this time minus 3 ms if no reply has come.
			_CmdRequest._expire = System.currentTimeMillis() + _CmdRequest._timeout;
			_CmdRequest._slot = -1;
			_CmdRequest._mode = 1;
			_CmdRequest._trcd = "303112";
			sendCmd(_CmdRequest);
    		
    		BLESend._locked = BLESend._unlocked;
    		BLESend._tmlock = 0;
    		BLESend._timelock=System.currentTimeMillis();
			return 0;
		}
		return -1;
	}

	/**
	 * With an unlock outstanding, it resends only while the 39 reply has not set _tmunlock and the
	 * first send is between 2200 and 4000 ms old. Past 4000 ms it stamps _tmunlock itself and
	 * stops. With equal counters it sends only while _unlocked is 0 or less. Each send sets
	 * _unlocked to _locked + 1 and restarts the timing.
	 */
	@Override
	public int sendBleUnlock() {
		if (UtilsField.isBlePke() == false || isValid() == false) {
			return -1;
		}
		if ((BLESend._unlocked!=BLESend._locked)) {
			if(BLESend._tmunlock!=0)
				return -1;
			if (System.currentTimeMillis() - BLESend._timeunlock<2200) {
    			return -1;
			}
			if (System.currentTimeMillis() - BLESend._timeunlock>4000) {
				BLESend._tmunlock= System.currentTimeMillis();
    			return -1;
    		}
		} else if(BLESend._unlocked > 0) {
			return -1;
		}
    	CmdRequest _CmdRequest = new CmdRequest();
		_CmdRequest._keys = new TreeNode();
		_CmdRequest._ip = "";
		_CmdRequest._domain = "";
		_CmdRequest._domain2 = "";
		_CmdRequest._domain3 = "";
		_CmdRequest._port = Server.getPortCmd();
		_CmdRequest._timeout = Server.getTimeout();
		_CmdRequest._expire = System.currentTimeMillis() + _CmdRequest._timeout;
		_CmdRequest._slot = -1;
		_CmdRequest._mode = 1;
		_CmdRequest._trcd = "303117";
		sendCmd(_CmdRequest);
		
		BLESend._unlocked = BLESend._locked + 1;
		BLESend._tmunlock= 0;
		BLESend._timeunlock=System.currentTimeMillis();
		return 0;
	}

}
