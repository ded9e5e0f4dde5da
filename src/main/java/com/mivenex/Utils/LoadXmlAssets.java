/*
 * Reads configuration from APK assets, both XML files and tab-separated .lang text, and merges it
 * into a caller's TreeNode. Each file's parsed tree is stored as JSON in the DbUtil database under
 * a key built from distribution, app version and file name, so later calls skip parsing. App
 * versions containing 'debug' always re-read the asset. loadFiles and loadLangFiles walk file
 * lists and pass each name to loadFile or loadLangText.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class LoadXmlAssets extends LoadXml {
	
	/**
	 * Each non-empty line not starting with '#' is split at its first tab, so 'title<TAB>Hello '
	 * sets title to 'Hello'; lines with no tab, or starting with one, are skipped. An IO error
	 * returns 1 and merges nothing.
	 */
	public int loadLangText(String file, TreeNode text) {
		String js;
		TreeNode aInfo = new TreeNode();
		InputStream is;
		
		String key = "cfgcache." + Distribute.getDistribute() + Distribute.getAppVersion() + "." + file;
		js = DbUtil.getDatabase().getValue(key);
		boolean bDebug = Distribute.getAppVersion().contains("debug");
		// A missing cache entry or a version containing 'debug' re-reads the asset, and the fresh
		// result overwrites the cache.
		if (js.isEmpty() || bDebug) {
			Context ctx = MyApplication.getInstance();
			try {
				is = ctx.getAssets().open(file, AssetManager.ACCESS_BUFFER);
				InputStreamReader rx = new InputStreamReader(is);
				BufferedReader re = new BufferedReader(rx);
				while (re.ready()) {
					String aLang = re.readLine();
					if (aLang.isEmpty()) {
						continue;
					}
					if (aLang.charAt(0) == '#') {
						continue;
					}
					int n = aLang.indexOf('\t');
					if (n > 0) {
						String name = aLang.substring(0, n);
						String lang = aLang.substring(n+1).trim();
						aInfo.set(name, lang); 
					}
				}
				Log.i("lzhLoadLang load", key);
				js = aInfo.saveJson();
				DbUtil.getDatabase().setValue(key, js);
			} catch (IOException e) {
				e.printStackTrace();
				return 1;
			}
		}

		if (!js.isEmpty()) {
			TreeJson.parse(text, js);
		}
		return 0;
	}
	
	public int loadFiles(TreeNode list, TreeNode text) {
		// Results of the single loads are ignored, so 0 is always returned.
		int ret = 0;
		for (String key : list.enumerator(-1)) {
			String name = list.get(key);
			if (!name.isEmpty()) {
				loadFile(name, text);
			}
		}
		return ret;
	}
	
	public int loadFile(String file, TreeNode text) {
		Context ctx = MyApplication.getInstance();
		return loadFile(ctx, file, text);
	}
	
	private int loadFile(Context ctx, String file, TreeNode text) {
		String js;
		InputStream is;
		// Parsed into an empty node so the cached JSON holds only this file before it is merged
		// into text.
		TreeNode info = new TreeNode();
		boolean bXml = true;

		String key = "cfgcache." + Distribute.getDistribute() + Distribute.getAppVersion() + "." + file;
		js = DbUtil.getDatabase().getValue(key);
		boolean bDebug = Distribute.getAppVersion().contains("debug");
		if (!js.isEmpty() && !bDebug) {
			Log.i("lzhXml cache", key);
			bXml = false;
		}
		
		if (bXml) {
			//创建一个解析xml的工厂对象
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = null;
			try {
				//解析xml文件 转换为输入流，以便读取
				is = ctx.getAssets().open(file, AssetManager.ACCESS_BUFFER);
				db = dbFactory.newDocumentBuilder();
				Document doc = db.parse(is);
				Element root = doc.getDocumentElement();
				loadChild(root, info);
				Log.i("lzhXml load", key);
				js = info.saveJson();
				DbUtil.getDatabase().setValue(key, js);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				return -1;
			} catch (SAXException e) {
				e.printStackTrace();
				return -1;
			} catch (IOException e) {
				e.printStackTrace();
				return -1;
			}
		}
		if (!js.isEmpty()) {
			TreeJson.parse(text, js);
		}
		return 0;
	}

	public int loadLangFiles(TreeNode list, TreeNode text) {
		int ret = 0;
		String file;
		String lang = Distribute.getLanguage();
		for (String key : list.enumerator(-1)) {
			TreeNode node = list.node(key);
			// Uses the entry for the current language, else 'def', else 'default'; names
			// containing '.lang' are read as tab text and all others as XML.
			if (node.has(lang)) {
				file = node.get(lang);
			} else if (node.has("def")) {
				file = node.get("def");
			} else {
				file = node.get("default");
			}
			if (!file.isEmpty()) {
				if (file.contains(".lang")) {
					loadLangText(file, text);
				} else {
					loadFile(file, text);
				}
			}
		}
		return ret;
	}
}
