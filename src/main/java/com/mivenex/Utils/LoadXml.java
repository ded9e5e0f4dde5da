/*
 * Turns XML configuration into TreeNode data and picks which configuration file applies to the
 * current device and language. Each public load method first calls checkloader, which stores a
 * fresh LoadXmlAssets in _loader, then delegates to it, so these methods read from assets
 * whichever subclass they are called on. loadChild maps XML elements onto TreeNode keys and is
 * shared with subclasses; the three base loaders do nothing and return 0. File lists come from
 * UtilsApp.gsFileList and widget names are resolved through UtilsApp.gsFileLink.
 */
package com.mivenex.Utils;

import com.mivenex.Data.DataHelper;

import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LoadXml {
	
	LoadXml _loader;
	
	String _skin;
	String _skin_clr;
	String _load_ver;
	
	public void setSkin(String aSkin) {
		_skin = aSkin;
	}
	
	public void checkloader() {
		_loader = new LoadXmlAssets();
	}
	
	/**
	 * Loads the shared lang/filelist.xml and then the distribution's own filelist into the same
	 * node; the result is the sum of both codes, so it is 0 only when both return 0.
	 */
	public int loadflst(TreeNode aFig) {
		int ret;
		checkloader();
		ret = _loader.loadFile("lang/filelist.xml", aFig);
		ret += _loader.loadFile(Distribute.distribute() + "/xml/filelist.xml", aFig);
		return ret;
	}
	
	public int loadflink(TreeNode aFig) {
		int ret;
		checkloader();
		ret = _loader.loadFile("lang/filelink.xml", aFig);
		ret += _loader.loadFile(Distribute.distribute() + "/xml/filelink.xml", aFig);
		return ret;
	}
	
	public int loadact(TreeNode aFig) {
		checkloader();
		// Depends on UtilsApp.gsFileList already holding the file list.
		TreeNode node = UtilsApp.gsFileList.node("filelist.action");
		int ret = _loader.loadFiles(node, aFig);
		return ret;
	}
	
	public int loadapp(TreeNode aFig) {
		checkloader();
		TreeNode node = UtilsApp.gsFileList.node("filelist.app");
		int ret = _loader.loadFiles(node, aFig);
		return ret;
	}
	
	public int loadlang(TreeNode aFig) {
		checkloader();
		TreeNode node = UtilsApp.gsFileList.node("filelist.language");
		int ret = _loader.loadLangFiles(node, aFig);
		return ret;
	}
	
	public int loadwnd(TreeNode aFig) {
		checkloader();
		TreeNode node = UtilsApp.gsFileList.node("filelist.widget");
		// Widgets take the per-language file choice of loadLangFiles, unlike actions and apps.
		int ret = _loader.loadLangFiles(node, aFig);
		return ret;
	}

	public int loadble(TreeNode aFig) {
		checkloader();
		int ret1 = _loader.loadFile("lang/ble.xml", aFig);
		int ret2 = _loader.loadFile(Distribute.distribute() + "/xml/ble.xml", aFig);
		// Returns 0 only when both files load and -1 otherwise, instead of summing as loadflst
		// does.
		if (ret1 == 0 && ret2 == 0) {
			return 0;
		} else {
			return -1;
		}
	}
	
	public boolean loadWidget(TreeNode aWidget, String aName) {
		checkloader();
		// An empty link means no file is configured for aName, so nothing is loaded and false is
		// returned.
		String name = getFileLink(aName);
		if (name == null || name.isEmpty()) {
			return false;
		}
		int ret = _loader.loadFile(name + ".xml", aWidget);
		return (ret == 0); 
	}
	
	/**
	 * Picks the file name for aName from its rule under filelink.file and returns the first match.
	 * The order is hardware-code keys (when hcode is '1') or else device-type keys (when dtype is
	 * '1'), then file_<lang>_rpl, file_<lang>, file_rpl and file. At each step the key with the
	 * _rpl suffix wins over the plain key; an unknown name or no matching key gives an empty
	 * string.
	 */
	public String getFileLink(String aName) {
		TreeNode node, rul;
		String lang = Distribute.getLanguage();
		node = UtilsApp.gsFileLink.node("filelink.file");

		if (!node.has(aName)) {
			return "";
		}
		rul = node.node(aName);
		
		//判断硬件版本替换
		String hc, key;
		if (rul.get("hcode").equals("1")) {
			hc = DataHelper.getcfg("config.devcfg.hcode", "0000");
			//发现硬件平台英文简码，需要处理替换
			if (!hc.equals("0000") && hc.length() == 4) {
				//hcode(key)=文件名字
				key = "HC" + hc;
				// With code 'A1B2' the keys tried are HCA1B2_rpl, HCA1B2, HCA1_rpl and HCA1; the
				// default '0000' or a code not four long goes straight to the language rules.
				if (rul.has(key + "_rpl")) {
					return rul.get(key + "_rpl");
				} else if (rul.has(key)){
					return rul.get(key); 
				}
				//hcode截取前两位(key)=文件名字
				key = "HC" + hc.substring(0, 2);
				if (rul.has(key + "_rpl")) {
					return rul.get(key + "_rpl");
				} else if (rul.has(key)){
					return rul.get(key);
				}
			}
		//判断设备类型替换
		} else if (rul.get("dtype").equals("1")) {
        	String type = UtilsField.getDevType(null);
			// A type of length five or more other than UN001 is tried whole and then cut to 4, 3
			// and 2 characters: 'AB123' tries AB123, AB12, AB1 and AB, each with _rpl first.
			if (!type.equals("UN001") && type.length() >= 5) {
				key = type;
				if (rul.has(key + "_rpl")) {
					return rul.get(key + "_rpl");
				} else if (rul.has(key)){
					return rul.get(key); 
				}
				key = type.substring(0, 4);
				if (rul.has(key + "_rpl")) {
					return rul.get(key + "_rpl");
				} else if (rul.has(key)){
					return rul.get(key); 
				}
				key = type.substring(0, 3);
				if (rul.has(key + "_rpl")) {
					return rul.get(key + "_rpl");
				} else if (rul.has(key)){
					return rul.get(key); 
				}
				key = type.substring(0, 2);
				if (rul.has(key + "_rpl")) {
					return rul.get(key + "_rpl");
				} else if (rul.has(key)){
					return rul.get(key); 
				}
			}
		}
		
		//根据当前语言匹配文件替换规则
		key = "file_" + lang;
		key = key + "_rpl";
		if (rul.has(key)) {
			return rul.get(key);
		}
		key = "file_" + lang;
		if (rul.has(key)) {
			return rul.get(key);
		}
		//默认文件名字部分替换
		if (rul.has("file_rpl")) {
			return rul.get("file_rpl");
		}
		if (rul.has("file")) {
			return rul.get("file");
		}

		return "";
	}
	
	/**
	 * Copies one element's children into aNode depth-first. <item> sets key to value when both
	 * attributes are non-empty; <node subfix> recurses into that child node, clearing it first
	 * when replace='1'. <array subfix> gives each repeated element its own numbered child, and any
	 * other element is transparent, so its children land in aNode itself. Text and comment nodes
	 * are skipped.
	 */
	void loadChild(Element aRoot, TreeNode aNode) {
		Map<String, Integer> array = new TreeMap<String, Integer>();
        NodeList children = aRoot.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node aChd = children.item(i);
            // 元素的名字
            if (aChd.getNodeType() == Node.ELEMENT_NODE) {
            	Element e = (Element)aChd;
            	String rpl = e.getAttribute("replace");
            	if ("item".equals(e.getNodeName())) {
            		String key = e.getAttribute("key");
            		String val = e.getAttribute("value");
            		if (!key.isEmpty() && !val.isEmpty()) {
            			aNode.set(key, val);
            		}
            	} else if ("node".equals(e.getNodeName())) {
            		String subf = e.getAttribute("subfix");
            		if (!subf.isEmpty()) {
            			if (rpl.equals("1")) {
                    		aNode.node(subf).clear();
            			}
            			loadChild(e, aNode.node(subf));
            		}
            	} else if ("array".equals(e.getNodeName())) {
            		String subf = e.getAttribute("subfix");
            		if (!subf.isEmpty()) {
            			if (array.get(subf) == null) {
            				array.put(subf, 0);
            			}
            			// The index counts from 0 per subfix within this parent only and is
            			// written as four uppercase hex digits: the first two subfix='list' arrays
            			// become list.[0000] and list.[0001], and the eleventh becomes
            			// list.[000A].
            			loadChild(e, aNode.node(String.format("%s.[%04X]", subf, array.get(subf))));
            			array.put(subf, array.get(subf)+1);
            		}
            	} else {
            		loadChild(e, aNode);
            	}
            }
        }
	}
	
    /**
     * Base loaders read nothing and report success; subclasses override them.
     */
    public int loadFile(String file, TreeNode text) {
    	return 0;
    }

    public int loadFiles(TreeNode list, TreeNode text) {
    	return 0;
    }
    
    public int loadLangFiles(TreeNode list, TreeNode text) {
    	return 0;
    }
}
