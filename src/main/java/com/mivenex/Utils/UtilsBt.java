/*
 * Holds the Bluetooth settings tree in memory, filled on first use from the DbUtil entry named by
 * gsFile and written back there as JSON. Every getter and setter calls checkLoad first. The
 * password helpers turn their input into a 28-character form.
 */
package com.mivenex.Utils;

public class UtilsBt {
	public static TreeNode gsBt = new TreeNode();
	public final static String gsFile = "bt.cfg";
	public static int gsLoad = 0;
	public static boolean gsEnable = false;

	public static void checkLoad()
	{
		// Only a successful parse sets "sys_load_bt", so after a failed parse every access tries
		// to load again.
		if (gsBt.get("sys_load_bt").equals("1")) return;

		load();
	}

	public static void save()
	{
		// Nothing is written before a successful load, so an unloaded tree never replaces the
		// stored entry.
		if (!gsBt.get("sys_load_bt").equals("1"))
			return;

		String sLine = gsBt.toJson();
		DbUtil.getInstance().setString(gsFile, sLine);
	}

	public static void load()
	{
		String s = DbUtil.getInstance().getString(gsFile);
		gsBt.clear();
		try {
			TreeJson.parse(gsBt, s);
			gsBt.node("devs").node("curdev").set("btol", "0");
			gsBt.set("sys_load_bt", "1");
		} catch (Exception e) {}
		gsLoad = 1;
	}

	public static void setString(String s, String v)
	{
		checkLoad();
		gsBt.set(s, v);
		save();
	}

	/**
	 * The value stays in memory only, until the next save, flush or setString.
	 */
	public static void putString(String s, String v)
	{
		checkLoad();
		gsBt.set(s, v);
	}

	public static void flush()
	{
		save();
	}

	public static String getString(String s)
	{
		checkLoad();
		return gsBt.get(s);
	}

	public static int getInt(String s)
	{
		checkLoad();
		return gsBt.getInt(s);
	}

	public static long getLong(String s)
	{
		checkLoad();
		return gsBt.getLong(s);
	}
	
	public static String getBlePaswd()
	{
		TreeNode b = UtilsField.curdev();
		if (b != null) {
			return b.get("paswd");
		}
		return "";
	}
	
	public static void setPaswd(String p)
	{
		TreeNode b = UtilsField.curdev();
		// Empty input is kept as is and "000000" maps to a fixed value. A 40-character value keeps
		// its first 28 characters, and any other length except 28 goes through Password.encode and
		// is cut to 28.
		if (!p.isEmpty()) {
			if (p.equals("000000")) p = "3030303030303030303030303030"; else
			if (p.length() != 28) {
				if (p.length() == 40) p = p.substring(0, 28);
				else p = Password.encode(p).substring(0, 28);
			}
		}
		if (b != null) {
			b.set("paswd", p);
			b.set("ble_paswd", p);
		}
	}

	public static String getPaswd(String p)
	{
		checkLoad();
		if (!p.isEmpty()) {
			if (p.equals("000000")) p = "3030303030303030303030303030"; else
			if (p.length() != 28) {
				if (p.length() == 40) p = p.substring(0, 28);
				else p = Password.encode(p).substring(0, 28);
			}
		}
		return p;
	}
	
	/**
	 * This also removes the load marker, so the next access reloads the "{}" just stored.
	 */
	public static void clear()
	{
		gsBt.clear();
		DbUtil.getInstance().setString(gsFile, "{}");
	}
}
