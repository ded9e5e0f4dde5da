/*
 * Keeps the app's persistent trees (configuration, device list, state, runtime session and
 * account) as JSON strings in DbUtil under "sys_cfg." plus a tag, and exposes them through lazy
 * getters that reload from storage when a tree is empty. It also tracks the selected device, whose
 * tid lives in the config tree and in SpUtil and whose node is mirrored in _curdev. It decodes hex
 * status strings reported by a device into "0"/"1" flag keys on a TreeNode, then derives online
 * state and display text from them. The trees, the login marker, the transaction counter and the
 * Bluetooth flags are static and shared by every caller. Loading is meant to run once, through
 * checkAppStatus, before the getters are used.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;

import androidx.collection.ArraySet;

import com.mivenex.Activity.MainActivity;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Data.DataHelper;
import com.mivenex.Formatter.FormatterTripTime;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;
import com.mivenex.core.R;
import com.mivenex.export.NetStateChangeReceiver;
import com.mivenex.export.UtilsVar;
import com.mivenex.map.MapUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.altbeacon.beacon.logging.LogManager;

public class UtilsField {
	/**
	 * Cached raw UTC offset in milliseconds, filled by timezone().
	 */
	static int gsTimeZone = 0;
	public static String gsFieldRet;
	
	/**
	 * Return code that getSucceed treats as success when it is compared with sys_head.ret_code.
	 */
	public static String gsCodeSuccessed = "000000";
	/**
	 * Counter shared by sequence() and ssn(). Both advance it and restart it once it passes
	 * 999999.
	 */
	public static long gsTxnSequence = (long)Math.random() % 100000;
	/**
	 * Device node last chosen by setDefaultTid or updateSelDev. It is null when no device could be
	 * selected.
	 */
	public static TreeNode _curdev = null;
	/**
	 * Login marker read by login(). 0 means unknown, 1 means logged in and -1 means logged out. A
	 * larger value is a millisecond timestamp written by setLogin2, which login() accepts for five
	 * minutes.
	 */
	public static long gsLogin = 0;
	/**
	 * Set to 1 when load() finishes.
	 */
	public static int gsLoad = 0;
	/**
	 * When positive, bleMode() and bleCtrl() return true whatever the configuration says. It is
	 * written through setBtOffline.
	 */
	public static int gsBtOff = 0;
	public static int gsBackbround = 0;

	public static long gsCodeBack = 0L;

	/**
	 * Update types broadcast through sendUpdate: UPDATE_TID after the selected device changes,
	 * UPDATE_STATUS after a device's status or Bluetooth state changes.
	 */
	public static final int UPDATE_TID = 1;
	public static final int UPDATE_STATUS = 2;

	/**
	 * Loads the stored data only while appStatus is still -1, so repeated calls after the first
	 * load do nothing.
	 */
	public static void checkAppStatus () {
		if (appStatus == -1) {
			loadFieldData();
		}
	}

	/**
	 * -1 means the stored data has not been loaded in this process; loadFieldData sets it to 1.
	 */
	public static int appStatus = -1;
	/**
	 * Sets appStatus before loading anything, so a checkAppStatus call made during the load does
	 * not start a second one. UtilsVar and UtilsBt are loaded before this class's trees, and the
	 * sys_field_load marker is written last.
	 */
	public static void loadFieldData () {
		LogManager.e("UtilsField",  "checkAppStatus");
		appStatus = 1;
		
		UtilsVar.load();
		UtilsBt.load();
		UtilsField.load();
		UtilsApp.gsRuntime().set("sys_field_load", "1");
	}

	/**
	 * Storage tags. Each tree is stored under the key "sys_cfg." followed by its tag.
	 */
	public static final String gsState = "state.file";
	public static final String gsCfg = "cfg.file";
	public static final String gsRun = "run.file";
	public static final String gsRun_Ori = "run_ori.file";
	public static final String gsDevice = "dev.file";
	public static final String gsAcct = "acct.file";
	
	/**
	 * Persists only the state tree; the other trees are saved by their own save methods.
	 */
	public static void onSaveInstanceState() {
		save();
	}

	/**
	 * Reloads every tree without checking appStatus, so the stored values are parsed into the
	 * in-memory trees again.
	 */
	public static void onRestoreInstanceState() {
		loadFieldData ();
	}

	/**
	 * Empties the in-memory runtime, device, state and config trees, overwrites their five stored
	 * entries with "{}" and clears the stored pattern. The account entry is left in storage. Any
	 * exception is printed and swallowed, so a failure part way through leaves the earlier steps
	 * done.
	 */
	public static void clear () {
		try {
			LogManager.e("UtilsField",  "clear reset");

			UtilsApp.gsRuntime().clear();
			UtilsApp.getDevices().clear();
			UtilsApp.getState ().clear();
			UtilsApp.getCfg ().clear();
			DbUtil.getInstance().setString("sys_cfg." + gsRun_Ori, "{}");
			DbUtil.getInstance().setString("sys_cfg." + gsRun, "{}");
			DbUtil.getInstance().setString("sys_cfg." + gsDevice, "{}");
			DbUtil.getInstance().setString("sys_cfg." + gsCfg, "{}");
			DbUtil.getInstance().setString("sys_cfg." + gsState, "{}");
			DbUtil.getInstance().setPattern("");
			// clear() emptied the runtime tree, so the load marker is written again.
			UtilsApp.gsRuntime().set("sys_field_load", "1");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Serialises the node with toJson and stores it under the tag's key. A null node or a storage
	 * failure is caught, and the method returns false instead of throwing.
	 */
	public static boolean save (TreeNode node, String tag) {

		try {
			String strField = node.toJson();
			DbUtil.getInstance().setString("sys_cfg." + tag, strField);
			return true;
		} catch (java.lang.NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return false;
	}
	
	public static boolean saveacct () {
		// Persists the account tree under gsAcct.
		if (!save (UtilsApp.getAcct (), gsAcct))
			return false;
		
		return true;
	}
	
	public static boolean save () {
		
		// Persists the state tree under gsState.
		if (!save (UtilsApp.getState (), gsState))
			return false;
		
		return true;
	}
	
	public static boolean saveConfig () {
		// Persists the config tree, which holds the selected tid and tname.
		if (!save (UtilsApp.getCfg (), gsCfg))
			return false;
		
		return true;
	}
	
	/**
	 * A null tree falls back to devices(), which may first reload the list from storage when it is
	 * empty.
	 */
	public static boolean saveDevs (TreeNode tree) {
		if (tree == null) {
			tree = UtilsField.devices();
		}
		
		if (!save (tree, gsDevice))
			return false;
		
		return true;
	}

	/**
	 * Persists the in-memory device list.
	 */
	public static boolean saveDevs () {
		return saveDevs (null);
	}

	/**
	 * Writes the runtime under gsRun. loadRuntime parses gsRun after gsRun_Ori, so values saved
	 * here override the ones saved by setRuntime.
	 */
	public static boolean saveLogin () {
		TreeNode node = UtilsApp.gsRuntime ();
		node.set("sys_field_load", "1");
		if (!save (node, gsRun))
			return false;
		
		return true;
	}
	
	/**
	 * Merges a login result into the runtime tree and saves it under gsRun_Ori. It also hands the
	 * tree to SpUtil, whose stored values uid(), ssk() and tid() read first. The incoming node's
	 * "dev" child is cleared before the merge, so device data never enters the runtime; the device
	 * list is handled by the *Devs methods. init() then fills the default settings once. A null
	 * node only re-saves the current runtime.
	 */
	public static boolean setRuntime(TreeNode node) {
		TreeNode node_old = UtilsApp.gsRuntime ();
		node_old.set("sys_field_load", "1");

		if (node != null) {
			node.node("dev").clear();
			node_old.replace (node);

			init ();
		}

		if (!save (node_old, gsRun_Ori))
			return false;

		SpUtil.getInstance().setLogin(node_old);
		return true;
	}

	public static boolean saveall () {
		return save ();
	}

	/**
	 * Parses the stored config into the existing config tree. It returns false only when reading
	 * or parsing throws.
	 */
	public static boolean loadConfig () {
		try {
			String strCfg = DbUtil.getInstance().getString("sys_cfg." + gsCfg);
			TreeJson.parse(UtilsApp.getCfg (), strCfg);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return false;
	}
	
	/**
	 * Parses the base runtime (gsRun_Ori) first and then the login overlay (gsRun) into the same
	 * tree, so overlay values win where both set a key.
	 */
	public static boolean loadRuntime () {
		try {
			String strRun = DbUtil.getInstance().getString("sys_cfg." + gsRun_Ori);
			TreeJson.parse(UtilsApp.gsRuntime (), strRun);
			strRun = DbUtil.getInstance().getString("sys_cfg." + gsRun);
			TreeJson.parse(UtilsApp.gsRuntime (), strRun);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return false;
	}
	
	/**
	 * Parses the stored device list into the shared device tree.
	 */
	public static boolean loadDevs () {
		try {
			String strField = DbUtil.getInstance().getString("sys_cfg." + gsDevice);
			TreeJson.parse(UtilsApp.getDevices(), strField);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return false;		
	}

	/**
	 * Each tree is parsed in its own try block, so one unreadable entry does not stop the others
	 * from loading.
	 */
	public static void load () {
		try {
			String strField = DbUtil.getInstance().getString("sys_cfg." + gsCfg);
			TreeJson.parse(UtilsApp.getCfg (), strField);
		} catch (Exception e) {
			e.printStackTrace();
		} 

		try {
			String strField = DbUtil.getInstance().getString("sys_cfg." + gsDevice);
			TreeJson.parse(devices(), strField);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		try {
			String strField = DbUtil.getInstance().getString("sys_cfg." + gsState);
			TreeJson.parse(UtilsApp.getState (), strField);
		} catch (Exception e) {
			e.printStackTrace();
		} 

		try {
			String strField = DbUtil.getInstance().getString("sys_cfg." + gsRun_Ori);
			TreeJson.parse(UtilsApp.gsRuntime(), strField);
			strField = DbUtil.getInstance().getString("sys_cfg." + gsRun);
			TreeJson.parse(UtilsApp.gsRuntime(), strField);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			String strField = DbUtil.getInstance().getString("sys_cfg." + gsAcct);
			TreeJson.parse(UtilsApp.getAcct(), strField);
		} catch (Exception e) {
			e.printStackTrace();
		}

		UtilsApp.gsRuntime().set("sys_field_load", "1");

		// With a known user and no matching selected device, a default device is chosen. This may
		// rewrite and save the config tree.
		if (!UtilsField.uid().isEmpty()) {
			if (curdev() == null) {
				setDefaultTid();
			}
		}
		gsLoad = 1;
	}

	/**
	 * The register, unregister and send helpers forward to ControllerHelper. sendUpdate types are
	 * UPDATE_TID, UPDATE_STATUS or 0.
	 */
	public static void regUpdate(ConfigController ctrl) {
		ControllerHelper.regUpdate (ctrl);
	}

	public static void unregUpdate(ConfigController ctrl) {
		ControllerHelper.unregUpdate (ctrl);
	}

	public static void sendUpdate (int type, TreeNode node) {
		ControllerHelper.sendUpdate (type, node);
	}

	/**
	 * Writes the default settings into the runtime tree once. The "app_cfg" marker is set only
	 * after every setting succeeds, so an exception leaves it empty and the next call retries.
	 * Each setting goes through DataHelper.set with its definition node from the app config. Some
	 * settings get fixed values, and others take application.config.* values with the shown
	 * fallback.
	 */
	public static void init () {
		if (UtilsApp.gsRuntime ().get("app_cfg").isEmpty()) {
			TreeNode run = UtilsApp.gsRuntime();
			try {
				MyApplication.getInstance().getResources().getConfiguration ().locale.getLanguage();

				DataHelper.set(UtilsApp.gsAppCfg ().node("data.struct.config.setting.ctrlmode"), run, "0");
				DataHelper.set(UtilsApp.gsAppCfg ().node("data.struct.config.setting.btvirbate"), run, "1");
				DataHelper.set(UtilsApp.gsAppCfg ().node("data.struct.config.setting.btpkerate"), run, "100");
				DataHelper.set(UtilsApp.gsAppCfg ().node("data.struct.config.setting.bleshakerate"), run, "100");

				DataHelper.set(UtilsApp.gsAppCfg ().node("data.struct.config.setting.btble"), run, UtilsApp.gsAppCfg.get("application.config.btble", "1"));
				DataHelper.set(UtilsApp.gsAppCfg ().node("data.struct.config.setting.btpke"), run, UtilsApp.gsAppCfg.get("application.config.btpke", "0"));
				DataHelper.set(UtilsApp.gsAppCfg ().node("data.struct.config.setting.bleshake"), run, "0");
				DataHelper.set(UtilsApp.gsAppCfg ().node("data.struct.config.setting.sound"), run, UtilsApp.gsAppCfg.get("application.config.sound", "1"));
				DataHelper.set(UtilsApp.gsAppCfg ().node("data.struct.config.setting.sucnoti"), run, UtilsApp.gsAppCfg.get("application.config.sucnoti", "1"));
				DataHelper.set(UtilsApp.gsAppCfg ().node("data.struct.config.setting.virbate"), run, UtilsApp.gsAppCfg.get("application.config.virbate", "1"));
				DataHelper.set(UtilsApp.gsAppCfg ().node("data.struct.config.setting.pushnotify"), run, UtilsApp.gsAppCfg.get("application.config.pushnotify", "1"));
				DataHelper.set(UtilsApp.gsAppCfg ().node("data.struct.config.setting.oprconfirm"), run, UtilsApp.gsAppCfg.get("application.config.oprconfirm", "0"));
				DataHelper.set(UtilsApp.gsAppCfg ().node("data.struct.config.setting.pushsound"), run, UtilsApp.gsAppCfg.get("application.config.pushsound", "0"));
				DataHelper.set(UtilsApp.gsAppCfg ().node("data.struct.config.setting.blebgforce"), run, UtilsApp.gsAppCfg.get("application.config.blebgforce", "0"));

				UtilsApp.gsRuntime().set("app_cfg", "1");
			} catch (Exception ex) {

			}
		}
	}
	
	/**
	 * The Calendar offset is cached only when it is positive. A zone at UTC or west of it is
	 * looked up again on every call.
	 */
	public static int timezone () {
		if (gsTimeZone <= 0) {
			gsTimeZone = Calendar.getInstance().getTimeZone().getRawOffset();
		}
		
		return gsTimeZone;
	}
	
	/**
	 * If uid or ssk is missing, the runtime is reloaded from storage. If that load throws, the app
	 * is restarted. The same tree is returned in every case.
	 */
	public static TreeNode runtime () {
		TreeNode node = UtilsApp.gsRuntime();
		String uid = node.get("uid");
		String ssk = node.get("ssk");
		if (uid.isEmpty() || ssk.isEmpty()) {
			if (!loadRuntime ()) {
				MyApplication.getInstance().reStartApp();
			}
		}
		return node;
	}

	/**
	 * An empty config tree triggers a reload, and a failed reload restarts the app.
	 */
	public static TreeNode config() {
		TreeNode config = UtilsApp.getCfg();
		if (config.size() == 0) {
			if (!loadConfig ()) {
				MyApplication.getInstance().reStartApp();
			}
		}

		return config;
	}

	/**
	 * An empty device list triggers a reload, and a failed reload restarts the app. After a good
	 * reload the tree is fetched again before it is returned.
	 */
	public static TreeNode devices () {
		TreeNode node = UtilsApp.getDevices();
		if (node.size() == 0) {
			if (!loadDevs ()) {
				MyApplication.getInstance().reStartApp();
			} else {
				node = UtilsApp.getDevices();
			}
		}
		
		return node;
	}

	public static TreeNode modules () {
		return modules (tid ());
	}

	/**
	 * For an unknown tid this returns the "module" child of the swap tree, so callers always get a
	 * node to read or fill.
	 */
	public static TreeNode modules (String tid) {
		TreeNode dev = getDevice (tid);
		if (dev == null) {
			return UtilsApp.gsSwap().node("module");
		}

		return dev.node("module");
	}

	/**
	 * Unlike curdev(), this returns null when the selected tid matches no device, instead of
	 * choosing a default.
	 */
	public static TreeNode mapcurdev () {
		String tid = tid();
		return getDevice (tid);
	}

	/**
	 * When the selected tid matches no device, setDefaultTid picks one and rewrites the config
	 * tid, and the lookup is repeated with that tid. It is still null when the device list is
	 * empty.
	 */
	public static TreeNode curdev () {
		String tid = tid ();
		TreeNode node = getDevice(tid);
		if (node == null) {
			setDefaultTid();
			node = getDevice(tid());
		}

		return node;
	}

	/**
	 * Stores the Bluetooth MAC on the current device and persists the device list. It does nothing
	 * when there is no device.
	 */
	public static void setMac(String mac) {
		TreeNode dev = curdev();
		if (dev == null) {
			return;
		}

		dev.set("btmac", mac);
		saveDevs ();
	}

	public static String getMac() {
		TreeNode dev = curdev();
		if (dev == null) {
			return "";
		}

		return dev.get("btmac");
	}

	/**
	 * Returns the "role" child of the runtime tree.
	 */
	public static TreeNode role() {
		return UtilsApp.gsRuntime().node("role");
	}

	/**
	 * Calls devices() before the empty-tid check, so the list is loaded even when the lookup
	 * returns null. The scan compares each entry's "tid" with the argument and marks the matching
	 * node with sys_dev=1. A NullPointerException during the scan is swallowed and gives null.
	 */
	public static TreeNode getDevice(String tid) {
		TreeNode devices = UtilsField.devices();

		if (tid.isEmpty()) {
			return null;
		}

		if (devices != null) {
			try {
				Set<String> keySet = devices.enumerator(-1);
				Iterator it = keySet.iterator();
				while (it.hasNext()) {
					String key = (String)it.next();
					TreeNode node = devices.node(key);
					if (getTid(node).equals(tid))
					{
						node.set("sys_dev", "1");
						return node;
					}
				}
			} catch (java.lang.NullPointerException e) {

			}
		}

		return null;
	}
	
	/**
	 * When the selected device has vanished, the stored tid and tname are blanked first, so
	 * setDefaultTid falls back to the first device in the list.
	 */
	public static void checkDefaultTid() {
		TreeNode dev = curdev ();
		if (dev == null) {
			TreeNode cfg = UtilsApp.getCfg ();
			cfg.set("tid", "");
			cfg.set("tname", "");
			
			setDefaultTid ();
		}		
	}

	/**
	 * Picks the selected device: the entry whose tid equals the stored one, or else the first
	 * entry. With an empty list it returns early and leaves the config untouched. For example, a
	 * stored tid of "B" with entries A and B selects B, while a stored "C" selects A.
	 */
	public static void setDefaultTid () {
		String tid = tid ();
		
		TreeNode devices = UtilsField.devices();
		_curdev = null;
		
		if (devices != null) {
			Set<String> keySet = devices.enumerator(-1);
			if (keySet.size() == 0) {
				return;
			}
			
			Iterator it = keySet.iterator();
			if (it.hasNext()) {
				String key = "";
				if (tid.isEmpty()) {
					key = (String)it.next();
					_curdev = devices.node(key);
				} else {
					while (it.hasNext()) {
						key = (String)it.next();
						_curdev = devices.node(key);
						String devTid = getTid(_curdev);
						if (devTid.equals(tid)) {
							break;
						}
						_curdev = null;
					}
				}
				
				if (_curdev == null) {
					it = keySet.iterator();
					if (it.hasNext()) {
						key = (String)it.next();
						_curdev = devices.node(key);
					 }
				}
			}
		
			// A null result clears the stored selection. Otherwise tid and tname are written, plus
			// mac in BLE mode, and the node is handed to SpUtil.
			if (_curdev == null) {
				UtilsApp.getCfg().set("tid", "");
				UtilsApp.getCfg().set("tname", "");
				SpUtil.getInstance().setSelDev(null);
			} else {
				if (bleMode ()) {
					UtilsApp.getCfg().set("tid", getTid(_curdev));
					UtilsApp.getCfg().set("tname", getTName(_curdev));
					UtilsApp.getCfg().set("mac", _curdev.get("mac"));
					SpUtil.getInstance().setSelDev(_curdev);
				} else {
					UtilsApp.getCfg().set("tid", getTid(_curdev));
					UtilsApp.getCfg().set("tname", getTName(_curdev));
					SpUtil.getInstance().setSelDev(_curdev);
				}

				// Builds a short label from the last five characters of the tid, for example
				// "12345678" gives "ISD-45678". Tids of five characters or fewer get no label.
				if (_curdev.get("tid").length() > 5) {
					_curdev.set("dev_isd", "ISD-" + _curdev.get("tid").substring(_curdev.get("tid").length() - 5));
				}
			}
			
			// The selection is persisted through the config tree.
			saveConfig ();
		}
	}
	
	/**
	 * Merges the module into the current device under its serial and saves. A module without a
	 * serial is ignored.
	 */
	public static void addModules(TreeNode node) {
		TreeNode dev = UtilsField.curdev();
		if (dev == null) {
			return;
		}

		TreeNode module = dev.node("module");
		String serial = node.get("serial");
		if (!serial.isEmpty()) {
			TreeNode nd_new = module.node(serial);
			nd_new.copy(node);
			saveDevs ();
		}
	}

	/**
	 * Erases the module with the same serial and saves only when something was removed.
	 */
	public static void removeModules(TreeNode node) {
		TreeNode dev = UtilsField.curdev();
		if (dev == null) {
			return;
		}

		TreeNode module = dev.node("module");
		String serial = node.get("serial");
		if (!serial.isEmpty()) {
			if (module.has(serial)) {
				module.erase(serial);
				saveDevs ();
			}
		}
	}

	/**
	 * Makes the device's module set match the incoming list, keyed by serial. Incoming modules are
	 * merged in, then local modules whose key is not among the incoming serials are erased. For
	 * example, local {A, B} and incoming [B, C] end as {B, C}. An empty tid means the selected
	 * device. A null list or an unknown device changes nothing.
	 */
	public static void updateModules(String tid, TreeNode nodes) {
		List<String> serials = new ArrayList<String>();
		if (tid.isEmpty()) {
			tid = tid ();
		}

		TreeNode dev = getDevice(tid);
		if (nodes == null || dev == null) {
			return;
		}

		TreeNode module = dev.node("module");
		Set<String> keys = nodes.enumerator(-14);
		Iterator iterator = keys.iterator();
		while (iterator.hasNext()) {
			String key = (String)iterator.next();
			TreeNode nd_upd = nodes.node(key);
			String serial = nd_upd.get("serial");
			if (!serial.isEmpty()) {
				TreeNode nd_new = module.node(serial);
				nd_new.copy(nd_upd);
				serials.add(serial);
			}
		}

		keys = module.enumerator(-14);
		iterator = keys.iterator();
		while (iterator.hasNext()) {
			String key = (String)iterator.next();
			if (!serials.contains(key)) {
				module.erase(key);
			}
		}

		saveDevs ();
	}

    /**
     * For each incoming entry, copies expire_date onto the first device with the same tid. Entries
     * that match no device are skipped, and the list is saved either way.
     */
    public static void updateExpire(TreeNode nodes) {
        TreeNode devices = devices();
        if (devices == null || nodes == null) {
            return;
        }

        Set<String> keys = nodes.enumerator(-14);
        Iterator iterator = keys.iterator();
        while (iterator.hasNext()) {
            String key = (String)iterator.next();
            TreeNode nd_upd = nodes.node(key);
            String devTid = nd_upd.get("tid");

            Set<String> keyDevs = devices.enumerator(-14);
            Iterator iterator1 = keyDevs.iterator();
            while (iterator1.hasNext()) {
                String key1 = (String)iterator1.next();
                TreeNode nd_new = devices.node(key1);
                if (nd_new.get("tid").equals(devTid)) {
                    nd_new.set("expire_date", nd_upd.get("expire_date"));
                    break;
                }
            }
        }

		saveDevs ();
    }

    /**
     * Re-keys the source entries by tid into the destination and merges each one in. Entries with
     * an empty tid are skipped. It is synchronized on the class together with the other
     * device-list writers.
     */
    public static synchronized void copyDevs(TreeNode desNode, TreeNode srcNode) {
		if (desNode == null || srcNode == null) {
			return;
		}

		Set<String> keySet = srcNode.enumerator(-14);
		Iterator iterator = keySet.iterator();
		while (iterator.hasNext()) {
			String key = (String)iterator.next();

			TreeNode nd = srcNode.node(key);
			String devTid = getTid(nd);
			if (!devTid.isEmpty()) {
				TreeNode des = desNode.node(devTid);
				des.copy(nd);
			}
		}
	}

    /**
     * Devices are keyed by tid, so erase(tid) removes the entry.
     */
    public static synchronized void removeDevs(TreeNode node) {
		TreeNode devices = devices();
		if (devices == null || node == null) {
			return;
		}

		String tid = node.get("tid");
		if (tid.isEmpty()) {
			return;
		}

		// Removing the selected device when it is the only one clears the stored selection, saves
		// both trees and drops the Bluetooth link. Any other removal re-selects through
		// setDefaultTid, which keeps the current device if it still exists and otherwise picks the
		// first.
		if (tid.equals(tid()) && devices.size() == 1) {
			devices.erase(tid);

			UtilsApp.getCfg().set("tid", "");
			UtilsApp.getCfg().set("tname", "");
			SpUtil.getInstance().setSelDev(null);

			saveDevs (devices);
			saveConfig ();

			_curdev = null;
			BluetoothControl.disconnect();
			BLESend.setConnect(false);
		} else {
			devices.erase(tid);
			setDefaultTid();
			saveDevs();
		}
	}

    /**
     * Merges the node into the entry keyed by its tid, creating the entry if needed, then saves. A
     * node without a tid is ignored.
     */
    public static synchronized void addDevs(TreeNode node) {
		TreeNode devices = devices();
		if (devices == null || node == null) {
			return;
		}

		String tid = node.get("tid");
		if (tid.isEmpty()) {
			return;
		}

		TreeNode child = devices.node(tid);
		child.copy(node);
		saveDevs ();
	}

	/**
	 * Merges a server device list into the local one, keyed by tid. Devices missing from the list
	 * have their contents cleared. The selection is then refreshed: a default is chosen when none
	 * is stored, and otherwise updateSelDev re-applies the stored tid.
	 */
	public static synchronized void updateDevs (TreeNode nodes) {
		TreeNode devices = devices();
		TreeNode node_new = new TreeNode();
		Set<String> tids = new ArraySet<>();

		if (devices == null) {
			return;
		}

		Set<String> keys = nodes.enumerator(-14);
		String key = null;
		Iterator iterator = keys.iterator();
		while (iterator.hasNext()) {
			key = (String) iterator.next();
			TreeNode node = nodes.node(key);
			String devTid = getTid(node);
			if (!devTid.isEmpty()) {
				TreeNode dev = devices.node(devTid);
				// Keeps the locally held "modules" child when the incoming entry does not carry
				// one, so the copy below does not lose it.
				if (dev.has("modules") && !node.has("modules")) {
					node.node("modules").replace(dev.node("modules"));
				}

				dev.copy(node);

				tids.add(devTid);
			}
		}

		keys = devices.enumerator(-14);
		iterator = keys.iterator();
		while (iterator.hasNext()) {
			key = (String)iterator.next();
			if (!tids.contains(key)) {
				TreeNode dev = devices.node(key);
				dev.clear();
			}
		}

		String devTid = tid ();
		if (devTid.isEmpty()) {
			setDefaultTid();
		} else {
			updateSelDev(devTid);
		}

		devices.setType(34);
		saveDevs ();
	}

	/**
	 * Rebuilds the device list from scratch, keyed by tid. Each entry's "lloc" node gets the
	 * device tid written into it and is then decoded by parseStatus. That tid lets parseStatus and
	 * getDevice find the owning device.
	 */
	public static synchronized void updateDevList (TreeNode nodes) {
		TreeNode dev_old = new TreeNode();
		TreeNode devices = devices();
		TreeNode node_new = new TreeNode();
		String tid = tid ();

		if (devices == null || nodes == null) {
			return;
		}

		// The old list is moved into dev_old before the shared tree is cleared.
		dev_old.replace(devices);
		devices.clear();
		devices.setType(34);

		Set<String> keys = nodes.enumerator(-14);
		String key = null;
		Iterator iterator = keys.iterator();
		while (iterator.hasNext()) {
			key = (String) iterator.next();
			TreeNode node = nodes.node(key);
			String devTid = getTid(node);
			if (!devTid.isEmpty()) {
				TreeNode child = devices.node(devTid);
				child.copy(node);
				child.set("sys_dev", "0");
				TreeNode old = child.nodeOri("lloc");
				old.set("tid", getTid(child));
				child.set("sys_dev", "1");
				TreeNode lloc = child.node("lloc");
				lloc.replace(old);
				UtilsField.parseStatus(lloc);
			}
		}

		saveDevs ();
	}

	/**
	 * Selects the given device, or a default when it is null. The Bluetooth teardown runs before
	 * the config tid is rewritten, so setBtOnline(tid(), false) marks the previously selected
	 * device offline. The new selection is then stored, its online state recomputed and UPDATE_TID
	 * broadcast.
	 */
	public static void updateSelDev (TreeNode node) {
		if (node == null) {
			UtilsField.setDefaultTid();
			return;
		}

		_curdev = node;
		String tid = node.get("tid");
		if (!tid.equals(tid())) {
			LogManager.e("action", "bt updateSelDev");
			BluetoothControl.disconnect();
			setBtOnline(tid(), false);

			MyApplication.getInstance().reinitBle();
		}

		UtilsApp.getCfg().set("tid", getTid(_curdev));
		UtilsApp.getCfg().set("tname", getTName(_curdev));
		SpUtil.getInstance().setSelDev(_curdev);
		saveConfig();

		TreeNode lloc = node.node("lloc");
		updateOnline (lloc);
		UtilsField.sendUpdate(UPDATE_TID, null);
	}

	/**
	 * getDevice matches the given string against each device's tid.
	 */
	public static void updateSelMac (String mac) {
		updateSelDev(UtilsField.getDevice(mac));
	}

	public static void updateSelDev (String tid) {
		updateSelDev(UtilsField.getDevice(tid));
	}
	
	/**
	 * Merges a status report into the matching device's "lloc" node and broadcasts UPDATE_STATUS
	 * with it. Reports with no known device are dropped.
	 */
	public static synchronized void updateDevStatus(final TreeNode node) {
	    String tid = getTid(node);
		TreeNode dev = getDevice(tid);
		if (dev == null || tid.isEmpty()) {
			return;
		}

		TreeNode lloc = dev.node("lloc");
		lloc.copy(node);

		UtilsField.sendUpdate(UPDATE_STATUS, lloc);
	}

	/**
	 * With a tabbar width, the height scales with the screen: a 750×98 design on a 1080-wide
	 * screen gives 1080/750×98 = 141.12. The status-bar inset is added when the bar is aligned
	 * top. Without a width, an explicit tabheight of "0" gives 0, a missing one gives the title
	 * dimension plus 2, and any other value gives its dip size in pixels plus 2.
	 */
	public static float mainTabHeight (Context context, TreeNode tabbar) {
		if (tabbar == null) {
			tabbar = UtilsApp.gsAppCfg ().node("widget.root.tabbar");
		}

        float _width = tabbar.getInt("width");
		float height = tabbar.getInt("height");
		float _height = 0;
		if (_width == 0) {
			int tabheight = tabbar.getInt("tabheight");
			if (tabheight == 0)	{
                if (tabbar.get("tabheight").equals("0")) {
                    _height = 0;
                } else {
					_height = context.getResources().getDimension(R.dimen.fragment_title_head) + 2;
                }
			} else {
				_height = DensityUtil.dip2px(context, tabheight) + 2;
			}
		} else {
			_height = MainActivity._width / _width * height;
			if (tabbar.get("align").equals("top")) {
				_height += MainActivity._sttop;
			}
		}

		return _height;
	}

	/**
	 * Decodes an air-conditioning status hex string into the current device's "air" node. One
	 * character is used per byte, and at least seven bytes are read. Byte 0 holds the switch, AC,
	 * cycle and auto bits, and byte 1 holds the fan-direction bits with the fan level in its low
	 * nibble.
	 */
	public static void parseAir(String air) {
		TreeNode dev = curdev();
		char[] st = Hex.decodeHex(air.toCharArray());

		int Air = (int)st[0];
		TreeNode node = dev.node("air");
		node.set("sw", ((Air & 0x80) > 0)?"1":"0");
		node.set("ac", ((Air & 0x40) > 0)?"1":"0");
		node.set("cycle", ((Air & 0x20) > 0)?"1":"0");
		node.set("auto", ((Air & 0x08) > 0)?"1":"0");
		Air = (int) st[1];
		node.set("fan_head", ((Air & 0x80) > 0)?"1":"0");
		node.set("fan_body", ((Air & 0x40) > 0)?"1":"0");
		node.set("fan_foot", ((Air & 0x20) > 0)?"1":"0");
		node.set("fanlevel", "" + (Air & 0x0f));
		Air = (int) st[2];
		float _temp = 0;
		if (Air == 0) {
			node.set("lf_temp", "LO");
		} else if (Air == 0x1f) {
			node.set("lf_temp", "HI");
		} else if (Air <= 0x1d)	{
			_temp = (float) (18.0 + (float)(Air-1.0)/2.0);
			node.set("lf_temp", "" + _temp);
		} else if (Air == 0x20) {
			_temp = 16;
			node.set("lf_temp", "16");
		} else if (Air == 0x21) {
			_temp = (float) 16.5;
			node.set("lf_temp", "16.5");
		} else if (Air == 0x22) {
			_temp = 17;
			node.set("lf_temp", "17");
		} else if (Air == 0x23) {
			_temp = (float) 17.5;
			node.set("lf_temp", "17.5");
		} else if (Air == 0x24) {
			_temp = (float) 15.5;
			node.set("lf_temp", "15.5");
		} else {
			node.set("lf_temp", "--");
		}

		// The up and down values are half a degree either side and are written only for numeric
		// temperatures; "LO", "HI" and "--" leave _temp at 0.
		if (_temp > 10) {
			node.set("lf_temp_up", "" + (_temp + 0.5));
			node.set("lf_temp_down", "" + (_temp - 0.5));
		}

		Air = (int) st[3];
		// _temp is reset so the right-side up and down values do not reuse the left-side
		// temperature.
		_temp = 0;
		if (Air == 0) {
			node.set("rf_temp", "LO");
		} else if (Air == 0x1f) {
			node.set("rf_temp", "HI");
		} else if (Air <= 0x1d)	{
			_temp = (float) (18.0 + (float)(Air-1.0)/2.0);
			node.set("rf_temp", "" + _temp);
		} else if (Air == 0x20) {
			node.set("rf_temp", "16");
			_temp = 16;
		} else if (Air == 0x21) {
			_temp = (float) 16.5;
			node.set("rf_temp", "16.5");
		} else if (Air == 0x22) {
			_temp = 17;
			node.set("rf_temp", "17");
		} else if (Air == 0x23) {
			_temp = (float) 17.5;
			node.set("rf_temp", "17.5");
		} else if (Air == 0x24) {
			_temp = (float) 15.5;
			node.set("rf_temp", "15.5");
		} else {
			node.set("rf_temp", "--");
		}

		if (_temp > 10) {
			node.set("rf_temp_up", "" + (_temp + 0.5));
			node.set("rf_temp_down", "" + (_temp - 0.5));
		}

		// Byte 4 carries the front and rear defog bits.
		Air = (int) st[4];
		node.set("fw_fog", ((Air & 0x80) > 0)?"1":"0");
		node.set("bw_fog", ((Air & 0x40) > 0)?"1":"0");

		Air = (int) st[5];
		// Each fan and heat value is two bits, 0 to 3.
		node.set("rf_fan", "" + ((Air & 0xc0) >> 6));
		node.set("lf_fan", "" + ((Air & 0x30) >> 4));
		node.set("rf_hot", "" + ((Air & 0x0c) >> 2));
		node.set("lf_hot", "" + ((Air & 0x03)));

		// Byte 6 codes below 0x1d are halved, for example 0x14 gives 10.0. Codes 0x1d, 0x1e and
		// 0x20 and above show "0".
		Air = (int) st[6];
		if (Air == 0) {
			node.set("bb_temp", "LO");
		} else if (Air == 0x1f) {
			node.set("bb_temp", "HI");
		} else if (Air < 0x1d) {
			_temp = (float) (Air / 2.0);
			node.set("bb_temp", "" + _temp);
		} else {
			node.set("bb_temp", "0");
		}
	}
	
	/**
	 * Builds an icon name of the form "<icon>_<devst>", for example dicon "3" and devst "2" give
	 * "3_2". The icon falls back to 1 when dicon is empty, "0", not a number or above 25. A devst
	 * of 9 (never reported) is shown as 0. A missing devst is computed first through updateOnline.
	 */
	public static String getDevImg(TreeNode dev) {
	    String devst = dev.get("lloc.devst");
	    if (devst.isEmpty()) {
	        updateOnline(dev.node("lloc"));
		}
		String dicon = dev.get("dicon");
		devst = dev.get("lloc.devst");
		
		if (dicon.isEmpty() || dicon.equals("0")) {
			dicon = "1";
		}

		int img = 1;
		try {
			img = Integer.parseInt(dicon);
		} catch (Exception ex) {
		}

		dicon = "1";
		if (img > 25)
			img = 1;
		
		dicon = "" + img;
		if (devst.equals("9"))
			devst = "0";

		dicon += "_" + devst;
		
		return dicon;
	}
	
	/**
	 * devst 1 maps to green, 2 to blue, and any other value to gray.
	 */
	public static String getVeclColor(TreeNode dev) {
        String devst = dev.get("lloc.devst");
        if (devst.isEmpty()) {
            updateOnline(dev.node("lloc"));
        }

		String color = "gray";
		int st = dev.getInt("lloc.devst");
		switch (st) {
		case 0:
			break;
		case 1:
			color = "green";
			break;
		case 2:
			color = "blue";
			break;
		}
		
		return color;
	}

	/**
	 * Decodes the older "st" status format: four bytes, with byte 3 read first and byte 0 last.
	 * Later writes win, so the trunk and front-door values from byte 0 replace the ones taken from
	 * byte 1. The format has no window bits, so all windows are reported closed.
	 */
	public static void parseTDStatus(TreeNode node) {
		String strSt = node.get("st");
		if (strSt.isEmpty())
			return;

		char[] st = Hex.decodeHex(strSt.toCharArray());
		int Status2 = (int)st[3];
		// With ACC on and an engine voltage threshold configured, engine and ACC count as on only
		// when the voltage reaches that threshold. Without a threshold, the ACC bit alone decides.
		if ((Status2 & 0x01) > 0) {
			// ACC
			String _volt = UtilsApp.gsAppCfg ().get("application.settings.device.eng.volt");
			if (!_volt.isEmpty()) {
				float volt = getStVolt (node);
				float limit = UtilsApp.gsAppCfg ().getFloat("application.settings.device.eng.volt");
				if (volt >= limit) {
					node.set("eng", "1");
					node.set("acc", "1");
				} else {
					node.set("eng", "0");
					node.set("acc", "0");
				}
			} else {
				node.set("eng", "1");
				node.set("acc", "1");
			}
		} else {
			node.set("eng", "0");
			node.set("acc", "0");
		}

		
		node.set("brkst", ((Status2 & 0x04) > 0)?"1":"0");
		node.set("airst", ((Status2 & 0x20) > 0)?"1":"0");
		node.set("dorst", ((Status2 & 0x40) > 0)?"1":"0");
		node.set("dor_lf", ((Status2 & 0x40) > 0)?"1":"0");
		node.set("dor_lb", ((Status2 & 0x10) > 0)?"1":"0");
		node.set("dor_rf", ((Status2 & 0x20) > 0)?"1":"0");
		node.set("dor_rb", ((Status2 & 0x08) > 0)?"1":"0");
		
		node.set("wnd_lf", "0");
		node.set("wnd_lb", "0");
		node.set("wnd_rf", "0");
		node.set("wnd_rb", "0");

		int Status3 = (int)st[2];
		node.set("key_trust", ((Status3 & 0x40) > 0)?"1":"0");

		int Status4 = (int)st[1];
		node.set("trunk", ((Status4 & 0x01) > 0)?"1":"0");
		node.set("dor_frn", ((Status4 & 0x02) > 0)?"1":"0");

		// Signal levels run from 1 to 4: one step for bit 4 and two for bit 5, so 0x30 gives 4.
		// GSM uses bits 6 and 7 the same way.
		int _gpsst = 1;
		if ((Status4 & 0x10) > 0) _gpsst +=1;
		if ((Status4 & 0x20) > 0) _gpsst +=2;
		node.set("gpsst", _gpsst + "");

		int _gsmst = 1;
		if ((Status4 & 0x40) > 0) _gsmst +=1;
		if ((Status4 & 0x80) > 0) _gsmst +=2;
		node.set("gsmst", _gsmst + "");

		int Status5 = (int)st[0];
		node.set("trunk", ((Status5 & 0x01) > 0)?"1":"0");
		node.set("dor_frn", ((Status5 & 0x02) > 0)?"1":"0");
		// The high nibble of byte 0 is the anti-theft state, and only the value 2 counts as
		// locked. For example 0x21 gives anti 2, lockst 1 and trunk 1.
		int anti = (Status5 >> 4) & 0xf;
		node.set("anti", anti + "");

		if (anti == 2) {
			node.set("lockst", "1");
			node.set("vcl_ant", "1");
		} else {
			node.set("lockst", "0");
			node.set("vcl_ant", "0");
		}

		formatState (node);
	}

	/**
	 * Only the "vst" format is decoded here, and only for a known device; the length and type read
	 * here are not used further.
	 */
	public static void parseStatus(TreeNode node) {
	    String tid = getTid(node);
		String strSt = node.get("st");
		TreeNode dev = getDevice(tid);
		if (dev != null) {
			String dtype = dev.get("dtype");
			int	length = dtype.length();
		    String strVst = node.get("vst");
			if (!strVst.isEmpty()) {
			    parseVstStatus(node);
			}
		}
	}

	/**
	 * Derives display fields on a location/status node: formatted voltage and temperature, the GSM
	 * and GPS online flags, and a devst code. The codes are 5 for an expired device, 4 for an
	 * alert, 2 for a running engine, 1 for online and idle, 9 when neither sdt nor tdt was ever
	 * set, and 0 for offline with an age text.
	 */
	public static void updateOnline (TreeNode lloc) {
	    String tid = getTid(lloc);
	    TreeNode node = getDevice(tid);
		long tick = System.currentTimeMillis() / 1000;
		String volt = getStVoltStr(lloc);
		lloc.set("fmvolt", volt);
		lloc.set("fmtmp", getStTempStr(lloc));

		// getStGsmOnline reads the stored gsmol itself: a "1" survives only while the phone has
		// network, and a missing value counts as online when sdt is within 300 seconds of now.
		if (getStGsmOnline(lloc) > 0)
			lloc.set("gsmol", "1");
		else {
			lloc.set("gsmol", "0");
			lloc.set("gsmst", "0");
		}

		if (getStGpsOnline(lloc) > 0)
			lloc.set("gpsol", "1");
		else
			lloc.set("gpsol", "0");

		if (lloc.get("gsmol").equals("1") && (lloc.getLong("sdt") > 0 || lloc.getLong("tdt") > 0)) {
			if (node != null && node.getLong("expire_date") < tick) {
				lloc.set("devst", "5");
			} else if (lloc.get("info_alert").equals("1")) {
                lloc.set("devst", "4");
            } else if (lloc.get("eng").equals("1")) {
				lloc.set("devst", "2");
		    	if (lloc.getInt("speed") > 0) {
					lloc.set("devst_info", lloc.get("speed") + Lang.get("lang.common.unit.hkm"));
				}
			} else {
				lloc.set("devst", "1");
				lloc.set("devst_info", "");
            }
		} else if (lloc.getLong("sdt") <= 0 && lloc.getLong("tdt") <= 0) {
		    lloc.set("devst", "9");
		    lloc.set("devst_info", "");
        } else {
			// The age is the current milliseconds minus the stored time, divided by 1000. It is
			// shown in minutes below 3600, in hours below 86400 and in days beyond that, for
			// example 1500 gives 25 minutes.
			lloc.set("devst", "0");
			long time = lloc.getLong("sdt");
			if (time <= 0)
				time = lloc.getLong("tdt");

	    	long _time = System.currentTimeMillis () - time;
			_time /= 1000;
            if (_time < 60*60) {
				lloc.set("devst_info", (_time/60) + Lang.get("lang.common.unit.minute"));
            } else if (_time < 24*60*60) {
                _time /= 60*60;
				lloc.set("devst_info", (_time) + Lang.get("lang.common.unit.houe"));
            } else {
                _time /= 24*60*60;
				lloc.set("devst_info", (_time) + Lang.get("lang.common.unit.day"));
            }
        }

        // A carst value of 1 to 5 replaces devst with "asd1" to "asd5", except when the device is
        // offline.
        String strCarSt = lloc.get("carst");
        if (!strCarSt.isEmpty()) {
            String devst = lloc.get("devst");
            if (!devst.equals("0")) {
                if (strCarSt.equals("1")) {
                    lloc.set("devst", "asd1");
                } else if (strCarSt.equals("2")) {
                    lloc.set("devst", "asd2");
                } else if (strCarSt.equals("3")) {
                    lloc.set("devst", "asd3");
                } else if (strCarSt.equals("4")) {
                    lloc.set("devst", "asd4");
                } else if (strCarSt.equals("5")) {
                    lloc.set("devst", "asd5");
                }
            }
        }

        // Refreshes the Bluetooth state on the current device after each status update.
        setBTSt(lloc);
        float vo = getStVolt (lloc);
	}


	/**
	 * Decodes the "vst" status format, which needs at least 16 hex characters (8 bytes). Shorter
	 * input only refreshes the online fields. dtypes containing "CY" at the start or at positions
	 * 2 to 3 use parseVstStatusCy instead. A dtype shorter than five characters is replaced by
	 * "00000", so the substring checks cannot fail.
	 */
	public static void parseVstStatus(TreeNode node) {
		String strVst = node.get("vst");
		int tpmsNum = node.getInt("tpms_num");
		if (strVst.isEmpty() || strVst.length() < 16) {
			updateOnline (node);
			return;
		}

		TreeNode dev = getDevice(node.get("tid"));
		if (dev == null)
			return;
		
		String type = dev.get("dtype");
		if (type.length() < 5)
			type = "00000";

		if (type.substring(0,2).equals("CY") || type.substring(2,4).equals("CY")) {
			parseVstStatusCy (node);
			return;
		}
		
		if (node.getInt("obd.fcount") > 0 && node.node("obd.fault").size() > 0) {
			node.set("obd.fengine", "1");
		} else {
			node.set("obd.fengine", "0");
		}
		
		// Twelve TPMS bytes, in wheel order rb, lb, rf, lf, each as pressure, voltage and
		// temperature. A byte of 0xff leaves the previous value in place.
		if (tpmsNum == 4 && node.get("tpms_fld").length() == 24) {
			char[] tpms_bt = Hex.decodeHex (node.get("tpms_fld").toCharArray());
			// Pressure and voltage are stored in tenths, so the fraction is kept; for
			// example, a byte of 0x23 (35) gives "3.5".
			if (tpms_bt[0] != (char)0xff) node.set("tpms_rb_p", tpms_bt[0]/10.0f + "");
			if (tpms_bt[1] != (char)0xff) node.set("tpms_rb_v", tpms_bt[1]/10.0f + "");
			if (tpms_bt[2] != (char)0xff) node.set("tpms_rb_t", tpms_bt[2]/1 + "");
			if (tpms_bt[3] != (char)0xff) node.set("tpms_lb_p", tpms_bt[3]/10.0f + "");
			if (tpms_bt[4] != (char)0xff) node.set("tpms_lb_v", tpms_bt[4]/10.0f + "");
			if (tpms_bt[5] != (char)0xff) node.set("tpms_lb_t", tpms_bt[5]/1 + "");
			if (tpms_bt[6] != (char)0xff) node.set("tpms_rf_p", tpms_bt[6]/10.0f + "");
			if (tpms_bt[7] != (char)0xff) node.set("tpms_rf_v", tpms_bt[7]/10.0f + "");
			if (tpms_bt[8] != (char)0xff) node.set("tpms_rf_t", tpms_bt[8]/1 + "");
			if (tpms_bt[9] != (char)0xff) node.set("tpms_lf_p", tpms_bt[9]/10.0f + "");
			if (tpms_bt[10] != (char)0xff) node.set("tpms_lf_v", tpms_bt[10]/10.0f + "");
			if (tpms_bt[11] != (char)0xff) node.set("tpms_lf_t", tpms_bt[11]/1 + "");
		}

		char[] st = Hex.decodeHex (strVst.toCharArray());
		String role = DataHelper.getcfg("role.devrole.303623");

		// The role setting picks between two door and window layouts that swap the left and right
		// sides; the bit masks are the same in both.
		if (role.equals("0")) {
			int Status1 = (int)st[0];
			node.set("dor_lf", ((Status1 & 0x08) > 0)?"1":"0");
			node.set("dor_lb", ((Status1 & 0x02) > 0)?"1":"0");
			node.set("dor_rf", ((Status1 & 0x04) > 0)?"1":"0");
			node.set("dor_rb", ((Status1 & 0x01) > 0)?"1":"0");
			node.set("trunk", ((Status1 & 0x10) > 0)?"1":"0");
			node.set("dor_frn", ((Status1 & 0x20) > 0)?"1":"0");
			node.set("lig_big", ((Status1 & 0x40) > 0)?"1":"0");
			node.set("lig_sml", ((Status1 & 0x80) > 0)?"1":"0");

			if ((Status1 & 0x0f) > 0)
				node.set("dorst", "1");
			else 
				node.set("dorst", "0");

			Status1 = (int)st[1];
			if ((Status1 & 0x0f) > 0) {
				node.set("wndst", "1");
			} else {
				node.set("wndst", "0");
			}

			node.set("wnd_lf", ((Status1 & 0x08) > 0)?"1":"0");
			node.set("wnd_lb", ((Status1 & 0x02) > 0)?"1":"0");
			node.set("wnd_rf", ((Status1 & 0x04) > 0)?"1":"0");
			node.set("wnd_rb", ((Status1 & 0x01) > 0)?"1":"0");
			node.set("wnd_top", ((Status1 & 0x10) > 0)?"1":"0");
			node.set("on1", ((Status1 & 0x20) > 0)?"1":"0");
			node.set("key_in", ((Status1 & 0x80) > 0)?"1":"0");
		} else {
			int Status1 = (int)st[0];
			node.set("dor_rf", ((Status1 & 0x08) > 0)?"1":"0");
			node.set("dor_rb", ((Status1 & 0x02) > 0)?"1":"0");
			node.set("dor_lf", ((Status1 & 0x04) > 0)?"1":"0");
			node.set("dor_lb", ((Status1 & 0x01) > 0)?"1":"0");
			node.set("trunk", ((Status1 & 0x10) > 0)?"1":"0");
			node.set("dor_frn", ((Status1 & 0x20) > 0)?"1":"0");
			node.set("lig_big", ((Status1 & 0x40) > 0)?"1":"0");
			node.set("lig_sml", ((Status1 & 0x80) > 0)?"1":"0");

			if ((Status1 & 0x0f) > 0)
				node.set("dorst", "1");
			else 
				node.set("dorst", "0");

			Status1 = (int)st[1];
			if ((Status1 & 0x0f) > 0) {
				node.set("wndst", "1");
			} else {
				node.set("wndst", "0");
			}

			node.set("wnd_rf", ((Status1 & 0x08) > 0)?"1":"0");
			node.set("wnd_rb", ((Status1 & 0x02) > 0)?"1":"0");
			node.set("wnd_lf", ((Status1 & 0x04) > 0)?"1":"0");
			node.set("wnd_lb", ((Status1 & 0x01) > 0)?"1":"0");
			node.set("wnd_top", ((Status1 & 0x10) > 0)?"1":"0");
			node.set("on1", ((Status1 & 0x20) > 0)?"1":"0");
			node.set("key_in", ((Status1 & 0x80) > 0)?"1":"0");
		}

		// ST2
		int Status2 = (int)st[2];
		node.set("brk_han", ((Status2 & 0x01) > 0)?"1":"0");
		node.set("brk_fot", ((Status2 & 0x02) > 0)?"1":"0");
		node.set("vcl_air", ((Status2 & 0x04) > 0)?"1":"0");
		node.set("acc", ((Status2 & 0x08) > 0)?"1":"0");
		node.set("lockst", ((Status2 & 0x20) > 0)?"1":"0");
		node.set("vcl_rep", ((Status2 & 0x40) > 0)?"1":"0");
		node.set("vcl_ant", ((Status2 & 0x80) > 0)?"1":"0");
		node.set("key_trust", ((Status2 & 0x80) > 0)?"1":"0");

		// ALS ACC
		if (type.startsWith("AS") || type.startsWith("OFAS")) {
			int carst = 0;
			if ((Status2 & 0x08) > 0)//ACC
				carst += 1;
			if ((Status2 & 0x10) > 0)
				carst += 2;
			if ((Status2 & 0x20) > 0)
				carst += 4;
			node.set("carst", carst + "");
		}

		// ENG use volt
		int eng = (Status2 & 0x10);
		if (eng > 0) {
			String _volt = UtilsApp.gsAppCfg ().get("application.settings.device.eng.volt");
			if (!_volt.isEmpty()) {
				float volt = getStVolt (node);
				float limit = UtilsApp.gsAppCfg ().getFloat("application.settings.device.eng.volt");
				if (volt >= limit) {
					node.set("eng", "1");
				} else {
					node.set("eng", "0");
				}
			} else {
				node.set("eng", "1");
			}
		} else
			node.set("eng", "0");
		
		if (node.get("tid").length() == 8) {
			if (node.get("tid").substring(0,3).equals("600"))
				node.set("vcl_air", "1");
		}

		Log.i("lzhvst", node.get("tid") + " st:" + strVst + " eng : " + ((eng > 0)?"1":"0"));
		
		// ST3
		int Status3 = (int)st[3];
		node.set("gps_opn", ((Status3 & 0x04) > 0)?"1":"0");
		node.set("gps_cls", ((Status3 & 0x08) > 0)?"1":"0");

		// GPS and GSM levels run from 1 to 4, as in parseTDStatus.
		int _gpsst = 1;
		if ((Status3 & 0x10) > 0)
			_gpsst +=1;
		if ((Status3 & 0x20) > 0)
			_gpsst +=2;
		node.set("gpsst", _gpsst + "");

		int _gsmst = 1;
		if ((Status3 & 0x40) > 0)
			_gsmst +=1;
		if ((Status3 & 0x80) > 0)
			_gsmst +=2;
		node.set("gsmst", _gsmst + "");

		// ST6
		int Status6 = (int)st[6];
		node.set("auto", ((Status6 & 0x01) > 0)?"1":"0");
		
		// Any bit set in byte 6 flags the device as having an alert. A clear byte also resets
		// info_alert, which updateOnline reads to choose devst 4.
		if (((Status6 & 0xff) > 0))
            dev.set("has_alert", "1");
        else {
			dev.set("has_alert", "0");
			dev.set("info_alert", "0");
		}

		// formatState and the run/idle timers read gsmol before updateOnline recomputes it below,
		// so they use the value from the previous update.
		formatState (node);
		long tick = System.currentTimeMillis() / 1000;
		if (node.get("gsmol").equals("1")) {
			if (node.get("eng").equals("1")) {
				if (node.getInt("rdt") > 0) {
					long _time = (int)(tick - node.getInt("rdt"));
					// The elapsed seconds are shown as minutes:seconds, for example 3725 seconds
					// gives "62:05".
					node.set("runtime", String.format("%02d:%02d", _time/60, (long)_time%60));
				} else {
					node.set("runtime", "00:00");
				}
				
				node.set("idletime", "00:00");
			} else {
				if (node.getInt("idt") > 0) {
					long _time = (int)(tick - node.getInt("idt"));
					node.set("idletime", String.format("%02d:%02d", _time/60, (long)_time%60));
				} else {
					node.set("idletime", "00:00");
				}
				
				node.set("runtime", "00:00");
			}
		} else {
			node.set("idletime", "00:00");
			node.set("runtime", "00:00");
			node.set("gsmst", "0");
		}

		updateOnline (node);

		// stol is set when the device is reachable over GSM or the current device has a valid
		// Bluetooth link.
		TreeNode curDev = UtilsField.curdev();
		if (node.get("gsmol").equals("1") || curDev.get("btol").equals("1")) {
		    node.set("stol", "1");
        }
		else
        	node.set("stol", "0");
	}

	/**
	 * Builds the status sentence from language strings. When online, the run or idle duration is
	 * measured from rdt or idt up to sdt. When offline, the time since sdt is shown, but only if
	 * sdt is a plausible past timestamp above 100000000. Lock and door text is appended, then GSM
	 * text unless gsmst is "0".
	 */
	public static void formatState(TreeNode node) {
		String _state = "";
		long tick = System.currentTimeMillis() / 1000;
		if (node.get("gsmol").equals("1")) {
			if (node.get("eng").equals("1")) {
				if (node.getInt("rdt") > 0) {
					_state = "(" + Lang.get("lang.device.dict.devst.eng2");
					_state += FormatterTripTime.format(node.getLong("sdt") - node.getLong("rdt"));
					_state += ")";
				} else {
					_state = "(" + Lang.get("lang.device.dict.devst.eng4") + ")";
				}
			} else {
				if (node.getInt("idt") > 0) {
					_state = "(" + Lang.get("lang.device.dict.devst.eng1");
					_state += FormatterTripTime.format(node.getLong("sdt") - node.getLong("idt"));
					_state += ")";
				} else {
					_state = "" + Lang.get("lang.device.dict.devst.eng1");
				}
			}
		} else {
			if ((tick - node.getLong("sdt")) > 0 && node.getLong("sdt") > 100000000) {
				_state = "(" + Lang.get("lang.device.dict.devst.eng0");
				_state += FormatterTripTime.format(tick - node.getLong("sdt"));
				_state += ")";
			} else {
				_state = "" + Lang.get("lang.device.dict.devst.eng5");
			}
		}

		_state += " " + Lang.get("lang.device.dict.devst.lock" + node.get("lockst"));
		_state += " " + Lang.get("lang.device.dict.devst.dor" + node.get("dorst"));

		if (!node.get("gsmst").equals("0"))
			_state += " " + Lang.get("lang.device.dict.devst.gsmst" + node.get("gsmst"));
		
		node.set("state", _state);
	}

	/**
	 * Decodes the "vst" format for CY devices. This layout maps doors and windows differently, has
	 * trailer lights and alarm bytes, and takes ACC and engine from their bits with no voltage
	 * check. A vst of all zeros is ignored and the previous values are kept.
	 */
	public static void parseVstStatusCy(TreeNode node) {
		String strVst = node.get("vst");
		node.get("tpms_num");
		if (strVst.isEmpty() || strVst.length() < 16)
			return;

		char[] st = Hex.decodeHex (strVst.toCharArray());
		if (strVst.equals("0000000000000000"))
			return;

		int Status1 = (int)st[0];
		node.set("dor_rb", ((Status1 & 0x08) > 0)?"1":"0");
		node.set("dor_lb", ((Status1 & 0x02) > 0)?"1":"0");
		node.set("dor_rf", ((Status1 & 0x04) > 0)?"1":"0");
		node.set("dor_lf", ((Status1 & 0x01) > 0)?"1":"0");
		node.set("trunk", ((Status1 & 0x10) > 0)?"1":"0");
		node.set("dor_frn", ((Status1 & 0x20) > 0)?"1":"0");
		node.set("lig_big", ((Status1 & 0x40) > 0)?"1":"0");
		node.set("lig_sml", ((Status1 & 0x80) > 0)?"1":"0");

		if ((Status1 & 0x0f) > 0)
			node.set("dorst", "1");
		else
			node.set("dorst", "0");

		Status1 = (int)st[1];
		// The sunroof bit (0x10) also counts toward wndst here, unlike the other format.
		if ((Status1 & 0x1f) > 0) {
			node.set("wndst", "1");
		} else {
			node.set("wndst", "0");
		}

		node.set("wnd_rb", ((Status1 & 0x08) > 0)?"1":"0");
		node.set("wnd_lb", ((Status1 & 0x02) > 0)?"1":"0");
		node.set("wnd_rf", ((Status1 & 0x04) > 0)?"1":"0");
		node.set("wnd_lf", ((Status1 & 0x01) > 0)?"1":"0");
		node.set("wnd_top", ((Status1 & 0x10) > 0)?"1":"0");
		node.set("lig_trl", ((Status1 & 0x40) > 0)?"1":"0");
		node.set("lig_trr", ((Status1 & 0x80) > 0)?"1":"0");

		// ST2
		int Status2 = (int)st[2];
		node.set("brk_han", ((Status2 & 0x01) > 0)?"1":"0");
		node.set("brk_fot", ((Status2 & 0x02) > 0)?"1":"0");
		node.set("vcl_air", ((Status2 & 0x04) > 0)?"1":"0");
		node.set("acc", ((Status2 & 0x08) > 0)?"1":"0");
		int eng = (Status2 & 0x10);
		node.set("eng", (eng > 0)?"1":"0");
		// this protocol reports the unlocked state in bit 5
		node.set("lockst", ((Status2 & 0x20) > 0)?"0":"1");
		node.set("vcl_rep", ((Status2 & 0x40) > 0)?"1":"0");

		Log.i("lzhvst", node.get("tid") + strVst + "eng : " + ((eng > 0)?"1":"0"));

		// ST3
		int Status3 = (int)st[3];
		node.set("gps_opn", ((Status3 & 0x04) > 0)?"1":"0");
		node.set("gps_cls", ((Status3 & 0x08) > 0)?"1":"0");

		// GPS gets 2 for bit 4, or else 1 for bit 5, giving levels 1 to 3. GSM adds 2 for bit 6
		// and 1 for bit 7, giving 1 to 4.
		int _gpsst = 1;
		if ((Status3 & 0x10) > 0)
			_gpsst +=2;
		else if ((Status3 & 0x20) > 0)
			_gpsst +=1;
		node.set("gpsst", _gpsst + "");

		int _gsmst = 1;
		if ((Status3 & 0x40) > 0)
			_gsmst +=2;
		if ((Status3 & 0x80) > 0)
			_gsmst +=1;
		node.set("gsmst", _gsmst + "");

		// ST4
		int Status4 = (int)st[4];
		node.set("alm_spd", ((Status4 & 0x01) > 0)?"1":"0");
		node.set("alm_fen", ((Status4 & 0x02) > 0)?"1":"0");
		node.set("alm_vib", ((Status4 & 0x04) > 0)?"1":"0");
		node.set("alm_dor", ((Status4 & 0x08) > 0)?"1":"0");
		node.set("alm_acc", ((Status4 & 0x10) > 0)?"1":"0");
		node.set("alm_belt_m", ((Status4 & 0x20) > 0)?"1":"0");
		node.set("alm_bat", ((Status4 & 0x40) > 0)?"1":"0");

		// ST5
		int Status5 = (int)st[5];
		node.set("alm_sos", ((Status5 & 0x01) > 0)?"1":"0");
		node.set("alm_dfg", ((Status5 & 0x02) > 0)?"1":"0");
		node.set("alm_tow", ((Status5 & 0x04) > 0)?"1":"0");
		// alm_bat is also set from byte 4 above; this later write from byte 5 is the one kept.
		node.set("alm_bat", ((Status5 & 0x08) > 0)?"1":"0");
		node.set("alm_ful_off", ((Status5 & 0x10) > 0)?"1":"0");
		node.set("alm_sim", ((Status5 & 0x20) > 0)?"1":"0");

		// The repair tip is shown for 3000 ms on the top activity while the repair flag is set.
		if (ConfigActivity.topActivity() != null && node.get("vcl_rep").equals("1")) {
			ConfigActivity.topActivity().showTips(Lang.get("lang.device.tooltip.repair"), null, 3000);
		}

		updateOnline (node);
	}

	/**
	 * Refreshes the current device's Bluetooth fields and broadcasts update type 0.
	 */
	public static void updateBtSt() {
		TreeNode dev = curdev();
		if (dev == null) {
			return;
		}

		dev.node("lloc");
		setBTSt(dev);
		sendUpdate(0, null);
	}

	// the bluetooth state is always kept on the current device
	public static void setBTSt(TreeNode node) {
		TreeNode dev = curdev();
		if (dev == null) {
			return;
		}

		String btol = dev.get("btol");
		// btsup is decided once, from whether a BLE configuration exists, and is kept afterwards.
		if (dev.get("btsup").isEmpty()) {
			if (BluetoothControl.bleCfg() == null) {
				dev.set("btsup", "0");
			} else {
				dev.set("btsup", "1");
			}
		}

		// btol is 1 for a connected and valid link, 2 for connected but not valid, and 0 when
		// disconnected.
		if (BluetoothControl.isConnected()) {
			if (BLESend.isValid())
				dev.set("btol", "1");
			else
				dev.set("btol", "2");
		} else {
			dev.set("btol", "0");
		}

		// btsdt records, in milliseconds, when btol last changed value.
		if (!btol.equals(dev.get("btol"))) {
			dev.set("btsdt", "" + System.currentTimeMillis());
		}
	}
	
	public final static int TST_ALERT1         = 4;
	public final static int TST_ALERT2         = 5;
	public final static int TST_STATUS0        = 0;
	public final static int TST_STATUS1        = 1;

	public final static int TST_STATUS2        = 2;

	public final static int TST_STATUS4        = 6;
	public final static int TST_GPS            = 3;

	/**
	 * Single-bit masks with the bit number noted beside each, for example 0x20 is bit 5.
	 */
	public final static char TST_ALM_SPD        = 0x01;//Bit 0
	public final static char TST_ALM_FEN        = 0x02;//Bit 1
	public final static char TST_ALM_VIB        = 0x04;//Bit 2
	public final static char TST_ALM_DOR        = 0x08;//Bit 3
	public final static char TST_ALM_ACC        = 0x10;//Bit 4
	public final static char TST_ALM_BELT_M     = 0x20;//Bit 5
	public final static char TST_ALM_BELT_S     = 0x40;//Bit 6
	
	public final static char TST_DOR_LF         = 0x08;//Bit 3
	public final static char TST_DOR_LB         = 0x02;//Bit 1
	public final static char TST_DOR_RF         = 0x04;//Bit 2
	public final static char TST_DOR_RB         = 0x01;//Bit 0
	public final static char TST_DOR_TRK        = 0x10;//Bit 4
	public final static char TST_DOR_FRN        = 0x20;//Bit 5
	public final static char TST_LIG_BIG        = 0x40;//Bit 6
	public final static char TST_LIG_SML          = 0x80;//Bit 7

	public final static char TSL_DOR_LF         = 0x40;//Bit 6
	public final static char TSL_DOR_LB         = 0x10;//Bit 4
	public final static char TSL_DOR_RF         = 0x20;//Bit 5
	public final static char TSL_DOR_RB         = 0x08;//Bit 3
	
	public final static char TST_WND_LF         = 0x08;//Bit 3
	public final static char TST_WND_LB         = 0x02;//Bit 1
	public final static char TST_WND_RF         = 0x04;//Bit 2
	public final static char TST_WND_RB         = 0x01;//Bit 0
	public final static char TST_WND_TOP        = 0x10;//Bit 4
	public final static char TST_LIG_TRL        = 0x40;//Bit 6
	public final static char TST_LIG_TRR        = 0x80;//Bit 7

	public final static char TST_BRK_HAN       = 0x01;//Bit 0
	public final static char TST_BRK_FOT       = 0x02;//Bit 1
	public final static char TST_VCL_AIR       = 0x0004;//Bit 2
	public final static char TST_VCL_ON1       = 0x20;//Bit 5
	public final static char TST_VCL_REP       = 0x40;//Bit 6
	public final static char TST_VCL_ANT       = 0x80;//Bit 7

    public final static char TST_VCL_ACC       = 0x08;//Bit 3
    public final static char TST_VCL_ENG       = 0x10;//Bit 4

	public final static char TST_GPS_OPN       = 0x04;//Bit 2
	public final static char TST_GPS_CLS       = 0x08;//Bit 3
	public final static char TST_GPS_LOC       = 0x02;//Bit 1
	public final static char TST_GPS_SIG1         = 0x10;//Bit 4
    public final static char TST_GPS_SIG2         = 0x20;//Bit 5
	public final static char TST_GSM_SIG1         = 0x40;//Bit 6
	public final static char TST_GSM_SIG2         = 0x80;//Bit 7

	public final static char TST_KEY_IN     = 0x80;
	public final static char TST_VCL_LOK     = 0x20;//Bit 5

    public final static char TST_VCL_AUTOBOX = 0x01;
    public final static char TST_VCL_REMOTE_START = 0x02;

	public final static char TST_USED = 0x01;
    
	public final static char TST_ALM_SOS      = 0x01;//Bit 0
	public final static char TST_ALM_DFG      = 0x02;//Bit 1
	public final static char TST_ALM_TOW      = 0x04;//Bit 2
	public final static char TST_ALM_BAT      = 0x08;//Bit 3
	public final static char TST_ALM_FUL_OFF  = 0x10;//Bit 4
	public final static char TST_ALM_SIM      = 0x20;//Bit 5

	public final static char DOR_BIT      = 0x40;
	public final static char DFR_BIT      = 0x80;

	public final static char RAM_BIT      = 0x02;
	public final static char DBR_BIT      = 0x04;
	public final static char DBL_BIT      = 0x04;
	public final static char PWR_BIT      = 0x01;
	public final static char SOS_BIT      = 0x04;
	public final static char TOW_BIT      = 0x08;
	public final static char FLS_BIT      = 0x01;
	public final static char FUL_BIT      = 0x02;
	public final static char ENG_BIT      = 0x02;
	public final static char ACC_BIT      = 0x01;
	public final static char LIG_BIT      = 0x02;
	public final static char OSP_BIT      = 0x20;
	public final static char BRK_BIT      = 0x04;
	public final static char BRK_HAN      = 0x08;
	public final static char TRK_BIT      = 0x01;

	public final static char GS1_BIT      = 0x40;
	public final static char GS2_BIT      = 0x80;
	public final static char GP1_BIT      = 0x10;
	public final static char GP2_BIT      = 0x20;
	public final static char GAC_BIT      = 0x10;
	public final static char GAO_BIT      = 0x08;
	public final static char AIR_BIT      = 0x20;
	
	/**
	 * Lock modes: setLocknumber stores NUMBER mode, and locCheckMode returns PATTERN whenever a
	 * pattern is stored, otherwise 0.
	 */
	public static final int PASWD_MODE_NUMBER = 2;
    public static final int PASWD_MODE_PATTERN = 1;

	/**
	 * The settings getters read a "0"/"1" string through DataHelper.getcfg with the default shown.
	 * Any value other than "1" counts as off.
	 */
	public static int virbate () {
		String virbate = DataHelper.getcfg ("config.setting.virbate", "1");
		return !virbate.equals("1")?0:1;
	}
	
	/**
	 * The push settings and alert are read directly from the config tree as integers.
	 */
	public static int pushNoify () {
		return UtilsApp.getCfg ().getInt("pushnotify");
	}

	public static int pushSound () {
		return UtilsApp.getCfg ().getInt("pushsound");
	}

	public static int oprConfirm () {
        String sound = DataHelper.getcfg ("config.setting.oprconfirm", "1");
        return !sound.equals("1")?0:1;
	}

	public static int alert () {
		return UtilsApp.getCfg ().getInt("alert");
	}

	public static int sound () {
		String sound = DataHelper.getcfg ("config.setting.sound", "1");
		return !sound.equals("1")?0:1;
	}
	
	public static boolean btpke () {
		String sound = DataHelper.getcfg ("config.setting.btpke", "0");
		return sound.equals("1")?true:false;
	}

	public static boolean btShake () {
		String sound = DataHelper.getcfg ("config.setting.bleshake", "0");
		return sound.equals("1")?true:false;
	}

	public static boolean bleEnable () {
		String sound = DataHelper.getcfg ("config.setting.btble", "1");
		return sound.equals("1")?true:false;
	}

    public static boolean bleBgForce () {
        String sound = DataHelper.getcfg ("config.setting.blebgforce", "0");
        return sound.equals("1")?true:false;
    }

	/**
	 * PKE and shake need their own switch and the BLE switch to be on.
	 */
	public static boolean isBlePke() {
		return btpke() && bleEnable();
	}

	public static boolean isShake() {
		return btShake() && bleEnable();
	}

	public static boolean btConnVirbate () {
		String vibrate = DataHelper.getcfg ("config.setting.btvirbate", "1");
		return vibrate.equals("1")?true:false;
	}

    public static String getAppSetting() {
        return runtime().get("app_cfg");
    }

	public static void setAppSetting(String json) {
	}

	public static String getMapType() {
		return MapUtils.maptype();
	}

    /**
     * BLE counts as supported when a BLE configuration exists or the app runs in BLE mode.
     */
    public static boolean supportBtBle () {
		return BluetoothControl.bleCfg() != null || bleMode();
    }

    /**
     * Returns an empty layout when there is no BLE configuration.
     */
    public static String ibeaconLayout() {
		TreeNode beacon = BluetoothControl.bleCfg();
		if (beacon == null) {
			return  "";
		}

		return beacon.get("ibeacon.layer");
    }

    public static boolean bleForeground() {
        return UtilsApp.gsAppCfg ().getInt("application.btble.foreground") > 0;
    }

	/**
	 * Returns the push id only once a "push" child exists in the runtime.
	 */
	public static String getPushId () {
		if (UtilsApp.gsRuntime ().has("push")) {
			return UtilsApp.gsRuntime().get("push.pushid");
		}

		return "";
	}

	public static TreeNode getPushInfo () {
		return UtilsApp.gsRuntime ().node("push");
	}

	/**
	 * The push node is cleared before the copy, so keys missing from the new info do not survive.
	 */
	public static void setPushInfo (TreeNode node) {
		TreeNode push = UtilsApp.gsRuntime ().node("push");
		push.clear();
		push.copy(node);
	}

	public static String getPushReg () {
    	return UtilsApp.gsRuntime ().get("push.userid");
	}

	/**
	 * Records the current uid as the registered push user.
	 */
	public static void setPushReg () {
		UtilsApp.gsRuntime ().set("push.userid", uid ());
	}

	/**
	 * Returns -1 without uid or ssk, and 1 when marked logged in. Otherwise it returns 1 only
	 * while gsLogin is a timestamp less than 300000 ms old. A gsLogin of 0 or -1 gives 0.
	 */
	public static int login () {
		String stid = uid ();
		String sssk = ssk ();
		if (stid.isEmpty() || sssk.isEmpty()) {
			gsLogin = 0;
			return -1;
		}

		if (gsLogin == 1) {
			return 1;
		}

		long current = System.currentTimeMillis ();
		if (current - gsLogin > 300000) {
			return 0;
		}

		return 1;
	}

	public static boolean background () {
		return MyApplication.isBackground ();		
	}

	public static boolean buttonSwap() {
		return UtilsApp.gsAppCfg ().get("application.sys.confirm_swap").equals("1");
	}

	public static void setBtOffline(int offline) {
    	gsBtOff = offline;
	}

	/**
	 * BLE mode applies when Bluetooth-offline is forced, when the runtime has ofble=1 or when the
	 * app config disables login. In that last case, a missing uid makes the call seed the runtime
	 * from application.enum through setRuntime, so even this read can write to storage.
	 */
	public static boolean bleMode() {
		TreeNode app_cfg = UtilsApp.gsAppCfg ();
		if(gsBtOff > 0) {
			return true;
		}

		if (UtilsApp.gsRuntime ().get("ofble").equals("1")) {
			return true;
		}

		UtilsApp.checkAppStatus ();
		if (app_cfg.get("application.sys.login").equals("0")) {
		    if (uid ().isEmpty()) {
                UtilsField.setRuntime(UtilsApp.gsAppCfg().node("application.enum"));
            }

			return true;
		}

		return false;
	}

	/**
	 * Bluetooth control applies when forced offline, or when the selected device type starts with
	 * "OF" or "AT".
	 */
	public static boolean bleCtrl () {
		boolean brt = false;
		if(gsBtOff > 0) {
		    return true;
        }
        TreeNode dev = getDevice(UtilsField.tid());
        if (dev != null) {
            String devType = getDevType(dev);
            if (devType.startsWith("OF") || devType.startsWith("AT")) {
                brt = true;
            }
        }

        return brt;
	}

	/**
	 * setLogin stores only 1 or -1. setLogin2 with 0 turns a still-valid login into a fresh
	 * timestamp that login() honours for five minutes.
	 */
	public static void setLogin(int login) {
		if (login > 0) {
			gsLogin = 1;
			UtilsApp.gsRuntime ().set("runtime.login", "1");
		} else {
			gsLogin = -1;
		}
	}

	public static void setLogin2(int login) {
		if (login > 0) {
			gsLogin = 1;
			UtilsApp.gsRuntime ().set("runtime.login", "1");
		} else if (login < 0) {
			gsLogin = -1;
		} else {
			int _login = login ();
			if (_login > 0) {
				gsLogin = System.currentTimeMillis ();
				UtilsApp.gsRuntime ().set("runtime.login", gsLogin + "");
			} else {
				gsLogin = -1;
			}
		}
	}

	/**
	 * Returns the value before the increment, and the step argument is not used. For example, when
	 * 999999 is returned the counter moves to 1000000 and is restarted.
	 */
	public static int sequence(int step) {
		int ret = (int)gsTxnSequence;
		if ((++gsTxnSequence) > 999999) {
			gsTxnSequence = (long)Math.random() % 10000;
		}

	    return ret;
	}
	
	/**
	 * Builds a serial from the uid, a timestamp formatted by DateTime and the counter padded to at
	 * least four digits. The counter is advanced and restarted past 999999, as in sequence().
	 */
	public static String ssn() {
		String _tick = DateTime.format(System.currentTimeMillis(), "ymdhis", 0);
		String _ssn = String.format("%s%s%04d", UtilsField.uid(), _tick, gsTxnSequence++);

		if (gsTxnSequence > 999999) {
			gsTxnSequence = (long)Math.random() % 10000;
		}

		return _ssn;
	}

	/**
	 * These session getters ask SpUtil for the stored login value and pass the runtime value as
	 * the default.
	 */
	public static String ssk() {
		return SpUtil.getInstance().getLogin("ssk", UtilsApp.gsRuntime().get("ssk"));
	}

	public static String uid() {
		return SpUtil.getInstance().getLogin("uid", UtilsApp.gsRuntime().get("uid"));
	}

	public static String iid() {
		return SpUtil.getInstance().getLogin("iid", UtilsApp.gsRuntime().get("iid"));
	}

	public static String lname() {
		return SpUtil.getInstance().getLogin("lname", UtilsApp.gsRuntime().get("lname"));
	}

	public static String lphone() {
		return SpUtil.getInstance().getLogin("lphone", UtilsApp.gsRuntime().get("lphone"));
	}

	public static String roleid() {
		return SpUtil.getInstance().getLogin("roleid", UtilsApp.gsRuntime().get("roleid"));
	}

	public static String bphone () {
		return UtilsVar.getString ("lphone");
	}


	/**
	 * Falls back to the tid when no name is stored.
	 */
	public static String tname() {
	    String name = UtilsApp.getCfg ().get("tname");
	    if (name.isEmpty()) {
	        name = UtilsApp.getCfg ().get("tid");
        }
		return name;
	}

	public static String mac() {
		TreeNode dev = curdev();
		if (dev == null) {
			return "";
		}

		return dev.get("mac");
	}

	/**
	 * Prefers the "imei" key and uses "imie" only when it is empty.
	 */
	public static String timie () {
		TreeNode dev = curdev();
		if (dev == null) {
			return "";
		}

		if (!dev.get("imei").isEmpty()) {
			return dev.get("imei");
		}

		return dev.get("imie");
	}

	static String imie = "";
	public static String getImie(Context context) {
		String imie = "";
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			imie = "";
		}

		return imie;
	}

	public static String imie () {
		if (imie == null || imie.isEmpty()) {
			imie = getImie(MyApplication.getInstance().getApplicationContext());
			runtime().set("imie", imie);
		}

		return imie;
	}

	/**
	 * The config tid is passed to SpUtil as the default, so a tid stored in SpUtil's login data
	 * takes precedence.
	 */
	public static String tid () {
		String tid = "";
		
		try {
			tid = UtilsApp.getCfg ().get("tid");
		} catch (Exception ex) {
		}
		
		return SpUtil.getInstance().getLogin("tid", tid);
	}

	/**
	 * A 10-character serial on module "01" gives "Na-" plus its last eight characters, for example
	 * "AB12345678" gives "Na-12345678". Otherwise the selected tid is used.
	 */
	public static String btname() {
	    String name = tid();
		TreeNode dev = curdev();
		if (dev == null) {
			return "";
		}

		String serial = dev.get("module.01.serial");
		if (serial.length() == 10) {
			name = "Na-" + serial.substring(2, serial.length());
		}

		if (name.isEmpty())
			name = tid ();

		return name;
	}

	public static String txnkey () {
		return (bleMode ()) ? UtilsApp.gsRuntime ().get("txnkey") : UtilsApp.gsRuntime ().get("txnkey");
	}

	/**
	 * In BLE mode the key comes from BluetoothControl.getMask(); otherwise it is the btkey stored
	 * on the selected device.
	 */
	public static String btkey() {
		return (bleMode ()) ? BluetoothControl.getMask() :  btkey(UtilsField.tid());
	}

	/**
	 * A null or empty tid means the selected device; an unknown device gives "".
	 */
	public static String btkey(String tid) {
		if (tid == null || tid.isEmpty())
			tid = UtilsField.tid();

		TreeNode dev = getDevice(tid);
		if (dev != null) {
			return dev.get("btkey");
		}

		return "";
	}

	public static int locCheckMode () {
	    if (!pattern().isEmpty()) {
	        return PASWD_MODE_PATTERN;
        }

        return 0;
	}

	public static String pattern() {
        return DbUtil.getInstance().getPattern();
    }

    public static void setPattern(String pattern) {
	    DbUtil.getInstance().setPattern(pattern);
	}

	public static String locknumber() {
        return UtilsVar.getString("lpaswd.locknumber");
    }

    public static void setLocknumber(String number) {
        UtilsVar.setString("lpaswd.locknumber", number);
        UtilsVar.setString("lpaswd.mode", PASWD_MODE_NUMBER + "");
    }

	/**
	 * An explicit i_s_mode wins. Otherwise "slient" gives 1, "toast" gives 2 and anything else
	 * gives 0.
	 */
	public static int getCmdMode (TreeNode node) {
		String mode = node.get("mode");
		if (node.has("i_s_mode")) {
			return node.getInt("i_s_mode");
		}

		if (mode.equals("slient")) {
			return 1;
		} else if (mode.equals("toast")) {
			return 2;
		}

		return 0;
	}

	/**
	 * These request flags are true only when the key holds a positive integer.
	 */
	public static boolean getShowLoading (TreeNode node) {
		return (node.getInt("loading") > 0);
	}

	public static boolean getHideNav (TreeNode node) {
		return (node.getInt("hideNav") > 0);
	}

	public static boolean getLoadData (TreeNode node) {
		return (node.getInt("getField") > 0);
	}

	public static boolean getUpdateData (TreeNode node) {
		return (node.getInt("updateField") > 0);
	}

	public static boolean getUpdateDev (TreeNode node) {
		return (node.getInt("updateDev") > 0);
	}

	public static String getType (TreeNode node) {
		return node.get("type");
	}

	/**
	 * A null node yields the selected tid, so helpers called with null act on the current device.
	 */
	public static String getTid (TreeNode node) {
		return (node != null) ? node.get("tid") : UtilsField.tid();
	}

	public static String getMode (TreeNode node) {
		return node.get("mode");
	}


    /**
     * Counts as on when either ACC or the engine flag is "1".
     */
    public static int getStAcc (TreeNode lloc) {
        if (lloc.get("acc").equals("1") || lloc.get("eng").equals("1"))
            return 1;
        else
            return 0;
    }

	/**
	 * GPS counts as online only when GSM is online and gpsol is 1.
	 */
	public static int getStGpsOnline(TreeNode lloc) {
		if (getStGsmOnline(lloc) > 0) {
			if (lloc.getInt ("gpsol") == 1)
				return 1;
		}

		return 0;
	}

    /**
     * Returns 0 when offline, or otherwise the GSM level (at least 1). A stored "1" needs the
     * phone to have network.
     */
    public static int getStGsmOnline(TreeNode lloc) {
		String gsmol = lloc.get("gsmol");
		if (gsmol.equals("1")) {
			if (!NetStateChangeReceiver.hasNetwork()) {
				return 0;
			}

			if (lloc.getInt ("gsmst") > 0)
				return lloc.getInt ("gsmst");

			return 1;
		} else if (gsmol.equals("0"))
			return 0;

		// Without a stored flag, a report within 300 seconds of now, in either direction, counts
		// as online.
		long lastTime = (long)(System.currentTimeMillis () / 1000) - lloc.getLong("sdt");
		if (Math.abs(lastTime) < 300)
			return 1;

		return 0;
	}

	/**
	 * A null or empty tid targets the selected device. The same btol values as setBTSt are used,
	 * and UPDATE_STATUS is broadcast only when the device exists.
	 */
	public static void setBtOnline(String tid, boolean online) {
		TreeNode dev = getDevice((tid != null && !tid.isEmpty()) ? tid : UtilsField.tid());
		if (dev != null) {
			if (online) {
			    if (BLESend.isValid())
                    dev.set("btol", "1");
				else
			        dev.set("btol", "2");
            } else {
                dev.set("btol", "0");
            }

			sendUpdate(UPDATE_STATUS, null);
		}
	}

	/**
	 * A null node reads btol from the current device node, where setBTSt keeps it.
	 */
	public static int getBtOnline (TreeNode lloc) {
		if (lloc == null) {
			lloc = curdev ();
		}

		if (lloc != null && lloc.get("btol").equals("1")) {
			return 1;
		}

		return 0;
	}

    public static String getStTempStr(TreeNode lloc) {
		return String.format("%.0f", getStTemp (lloc));
    }

	public static String getStVoltStr(TreeNode lloc) {
		return String.format("%.1f", getStVolt (lloc));
	}

	/**
	 * Clamped to the range -50 to 110.
	 */
	public static float getStTemp (TreeNode lloc) {
		float temp = lloc.getFloat("temp");
		if (temp < -50)
			temp = -50;
		if (temp > 110)
			temp = 110;

		return temp;
	}

	/**
	 * The raw value is in tenths of a volt, clamped to 0 to 250. The band flags are written as a
	 * side effect: 124 gives 12.4 V, voltst 5 and voltlow 0, while 110 gives 11.0 V, voltst 2 and
	 * voltlow 1.
	 */
	public static float getStVolt (TreeNode lloc) {
		float volt = lloc.getFloat("volt") / 10.0f;
		if (volt < 0)
			volt = 0;

		if (volt > 250)
			volt = 250;

		lloc.set("voltlow", "0");

		if (volt > 12) {
			lloc.set("voltst", "5");
		} else if (volt > 11.6) {
			lloc.set("voltst", "4");
		} else if (volt > 11.2) {
			lloc.set("voltst", "3");
		} else if (volt > 10.8) {
			lloc.set("voltst", "2");
			lloc.set("voltlow", "1");
		} else if (volt > 0) {
			lloc.set("voltst", "1");
			lloc.set("voltlow", "1");
		} else {
			lloc.set("voltst", "0");
			lloc.set("voltlow", "1");
		}

		return volt;
	}

	public static boolean hasTpms (TreeNode lloc) {
		return lloc.has("tpms_tp");
	}

	public static String getTpmsInfo(TreeNode lloc, int pos) {
	    String info = getTpmsKap(lloc, pos) + Lang.get("lang.common.unit.kap");
		info += getTpmsTemp(lloc, pos) + Lang.get("lang.common.unit.temp2");
		return info;
    }

    /**
     * Uses one decoded byte per wheel position below 4, divided by ten, so 0x19 (25) gives 2.5.
     * Positions of 4 or more give 0.
     */
    public static float getTpmsKap (TreeNode lloc, int pos) {
		float kap = 0;
		if (pos < 4) {
			char[] bt = Hex.decodeHex(lloc.get("tpms_tp").toCharArray());
			kap = (float)(bt[pos] / 10.0);
		}

		return kap;
	}

    /**
     * The temperature and voltage bytes are returned unscaled.
     */
    public static float getTpmsTemp (TreeNode lloc, int pos) {
		float temp = 0;
		if (pos < 4) {
			char[] bt = Hex.decodeHex(lloc.get("tpms_te").toCharArray());
			temp = bt[pos];
		}
		return temp;
	}

	public static float getTpmsVolt (TreeNode lloc, int pos) {
		float  volt = 0;
		if (pos < 4) {
			char[] bt = Hex.decodeHex(lloc.get("tpms_vo").toCharArray());
			volt = bt[pos];
		}

		return volt;
	}

	/**
	 * Falls back from tname to dev_name to tid. A null device gives "".
	 */
	public static String  getTName(TreeNode dev) {
		String name = "";
		if (dev == null) {
			return name;
		}

		name = dev.get("tname");

		if (name.isEmpty())
			name = dev.get("dev_name");

		if (name.isEmpty())
			name = dev.get("tid");

		return name;
	}
	
	/**
	 * A null device means the current one. With no device at all the type is "UN001", and
	 * otherwise dev_type is preferred over dtype.
	 */
	public static String  getDevType(TreeNode dev) {
		String type = "UN001";
	    if (dev == null) {
	        dev = curdev ();
	    }

		if (dev == null) {
			return type;
		}

		type = dev.get("dev_type");

		if (type.isEmpty())
			type = dev.get("dtype");

		return type;
	}

	/**
	 * A null response counts as success only for typ 0. Otherwise only a ret_code equal to
	 * gsCodeSuccessed succeeds, and typ is not consulted.
	 */
	public static boolean getSucceed(TreeNode node, int typ) {
		if (node == null) {
			return typ == 0;
		}

        return node.get("sys_head.ret_code").compareTo(gsCodeSuccessed) != 0 ? false : true;
	}

	/**
	 * The message is looked up from the code only when none is set already.
	 */
	public static void setRetCode(TreeNode node, String retCode) {
	    node.set("sys_head.ret_code", retCode);
	    if (node.get("sys_head.ret_msg").isEmpty()) {
            node.set("sys_head.ret_msg", Lang.getMsg(retCode));
        }
	}

	public static void setRetCode(TreeNode node, String retCode, String retMsg) {
		node.set("sys_head.ret_code", retCode);
		node.set("sys_head.ret_msg", retMsg);
	}

	public static String getRetCode(TreeNode node) {
	    return node.get("sys_head.ret_code");
	}

	public static String getRetMsg(TreeNode node) {
		return node.get("sys_head.ret_msg");
	}

	public static int getReset (TreeNode node) {
		return node.getInt("reset") > 0 ? 1 : 0;
	}

	/**
	 * Maps "center" and "right" to horizontal gravity, with everything else left-aligned, and
	 * always centres vertically. getTextAlignment2 does the same without the vertical part.
	 */
	public static int getTextAlignment(TreeNode node) {
		String align = node.get("align");
		if (align.equals("center"))
			return  Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		else if (align.equals("right"))
			return Gravity.RIGHT | Gravity.CENTER_VERTICAL;

		return Gravity.LEFT | Gravity.CENTER_VERTICAL;
	}

    public static int getTextAlignment2(TreeNode node) {
        String align = node.get("align");
        if (align.equals("center"))
            return  Gravity.CENTER;
        else if (align.equals("right"))
            return Gravity.RIGHT;

        return Gravity.LEFT;
    }
}
