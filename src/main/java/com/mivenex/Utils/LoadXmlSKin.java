/*
 * Loads the same XML and .lang formats as LoadXmlAssets but from plain file paths, with no JSON
 * cache, parsing straight into the caller's node. loadFiles and loadLangFiles put the folder from
 * UtilsFile.getPath for UtilsVar.cfgVer() in front of every listed name.
 */
package com.mivenex.Utils;

import android.util.Log;

import com.mivenex.export.UtilsVar;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class LoadXmlSKin extends LoadXml {

	public LoadXmlSKin() {
	}
	
	/**
	 * Parses the file at path file and copies its elements into text through loadChild; parser and
	 * IO errors return -1 before anything is written.
	 */
	public int loadFile(String file, TreeNode text) {
		InputStream is = null;

		//创建一个解析xml的工厂对象
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		try {
			//解析xml文件 转换为输入流，以便读取
			is = new FileInputStream(file);
			db = dbFactory.newDocumentBuilder();
			Document doc = db.parse(is);
			Element root = doc.getDocumentElement();
			loadChild(root, text);
			Log.i("lzhLoadXml", file);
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
		
		return 0;
	}

	/**
	 * Same tab-separated format as the asset version, but lines are set into text as they are
	 * read, so an IO error returns -1 possibly after some keys are already set.
	 */
	public int loadLangText(String file, TreeNode text) {
		InputStream is;
		try {
			is = new FileInputStream(file);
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
					text.set(name, lang); 
				}
			}
			Log.i("lzhLoadLang", file);
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		return 0;
	}

	/**
	 * Each load result is ignored, so 0 is returned even when files fail.
	 */
	public int loadFiles(TreeNode list, TreeNode text) {
		int ret = 0;
		for (String key : list.enumerator(-1)) {
			String name = list.get(key);
			if (!name.isEmpty()) {
				loadFile(UtilsFile.getPath(UtilsVar.cfgVer()) + name, text);
			}
		}
		return ret;
	}
	
	public int loadLangFiles(TreeNode list, TreeNode text) {
		int ret = 0;
		String file;
		String lang = Distribute.getLanguage();
		for (String key : list.enumerator(-1)) {
			TreeNode node = list.node(key);
			// Same choice as the asset loader: the current language, else 'def', else 'default',
			// with '.lang' names read as tab text.
			if (node.has(lang)) {
				file = node.get(lang);
			} else if (node.has("def")) {
				file = node.get("def");
			} else {
				file = node.get("default");
			}
			if (!file.isEmpty()) {
				if (file.contains(".lang")) {
					loadLangText(UtilsFile.getPath(UtilsVar.cfgVer()) + file, text);
				} else {
					loadFile(UtilsFile.getPath(UtilsVar.cfgVer()) + file, text);
				}
			}
		}
		return ret;
	}
}
