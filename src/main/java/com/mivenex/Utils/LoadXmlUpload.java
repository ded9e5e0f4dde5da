/*
 * Loads configuration and language text from app assets into a TreeNode tree. loadCache first
 * reads the filelist and filelink XML files into a scratch tree, each from a shared lang/ copy and
 * then a distribution-specific copy. It then uses the file names listed there to load further
 * assets into the caller's tree, under nodes named by each file name. XML files go through a DOM
 * parse and the recursive loadChild, which maps item, node and array elements onto keys and child
 * nodes; tab-separated language files go through loadLangText.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LoadXmlUpload {

    /**
     * Both list files are loaded into the scratch tree before any loadItems call, because that
     * tree is what names the files to read; filelink is read after filelist into the same scratch
     * tree.
     */
    public void loadCache(TreeNode docRoot){
        // 文件列表配置文件
        TreeNode treeFREF = new TreeNode();
        loadflst(treeFREF);
        loadflink(treeFREF);

        // 对固定ID的列表加载

        loadItems(treeFREF.node("filelist") , docRoot);
        loadItems(treeFREF.node("filelist.language") , docRoot);
        loadItems(treeFREF.node("filelist.widget") , docRoot);

        // Entries under filelink.file have no extension, so ".xml" is appended and they are always
        // parsed as XML, with no language-text check; the target node keeps the bare name.
        TreeNode docl = treeFREF.node("filelink.file");
        for (String k : docl.enumerator(-1))
        {
            TreeNode docLv = docl.node(k);
            for (String j : docLv.enumerator(-1))
            {
                // Values of four characters or fewer are skipped and never opened.
                if (docLv.get(j).length() > 4)
                {
                    TreeNode dstNode = docRoot.node(docLv.get(j));
                    loadFile(docLv.get(j) + ".xml", dstNode);
                    Log.e("llfilelist" , docLv.get(j) + ".xml");
                }
            }
        }
    }

    /**
     * Walks two levels below docL: each child is a group, and each value in a group names an
     * asset. That same value is also the key of the node in docRoot that receives the file's
     * contents.
     */
    public void loadItems(TreeNode docL, TreeNode docRoot) {
        for (String j : docL.enumerator(-1)) {
            TreeNode docLv = docL.node(j);

            for (String xFLF : docLv.enumerator(-1)) {
                if (docLv.get(xFLF).length() > 4) {
                    TreeNode dstNode = docRoot.node(docLv.get(xFLF));

                    // indexOf > 0 needs "lang" somewhere after the first character:
                    // "xml/lang_en.txt" (index 4) is read as tab-separated text, while
                    // "lang/main.xml" (index 0) is parsed as XML.
                    if (docLv.get(xFLF).indexOf("lang") > 0) {
                        loadLangText(docLv.get(xFLF), dstNode);
                        Log.e("llfilelist lang", docLv.get(xFLF));
                    } else {
                        loadFile(docLv.get(xFLF), dstNode);
                        Log.e("llfilelist", docLv.get(xFLF));
                    }
                }
            }
        }
    }

    /**
     * Each loadFile returns 0 on success or -1 on failure, so the sum is 0 when both load, -1 when
     * one fails and -2 when both fail. The shared lang/ copy is read first, then the copy under
     * the folder from Distribute.distribute().
     */
    public int loadflst(TreeNode docRoot) {
        return loadFile(MyApplication.getInstance(), "lang/filelist.xml", docRoot)
                + loadFile(MyApplication.getInstance(), Distribute.distribute() + "/xml/filelist.xml", docRoot);
    }

    /**
     * Same two-source order and 0/-1/-2 result as loadflst.
     */
    public int loadflink(TreeNode docRoot) {
        return loadFile(MyApplication.getInstance(), "lang/filelink.xml", docRoot)
                + loadFile(MyApplication.getInstance(), Distribute.distribute() + "/xml/filelink.xml", docRoot);
    }

    /**
     * Returns 0 once the file has been read and 1 if opening or reading throws IOException, so its
     * failure code differs from loadFile's -1.
     */
    public int loadLangText(String sFile, TreeNode docNode) {
        Context cmdContext = MyApplication.getInstance();
        try {
            InputStream mm = cmdContext.getAssets().open(sFile, AssetManager.ACCESS_BUFFER);
            InputStreamReader mi = new InputStreamReader(mm);
            BufferedReader br = new BufferedReader(mi);
            while (br.ready()) {
                String ss = br.readLine();
                // Blank lines and lines starting with '#' are treated as comments.
                if (ss.isEmpty() || (ss.charAt(0) == '#')) {
                    continue;
                }
                int px = ss.indexOf('\t');
                // Only the first tab splits: "title\tHello world " sets key "title" to "Hello
                // world". A line with no tab, or one starting with a tab (px == 0), is dropped.
                if (px > 0) {
                    docNode.set(ss.substring(0, px), ss.substring(px + 1).trim());
                }
            }

            Log.i("lzhLoadLang", sFile);
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 1;
    }

    //file://assets/
    public int loadFile(String sFile, TreeNode docRoot) {
        return loadFile(MyApplication.getInstance(), sFile, docRoot);
    }

    /**
     * Returns 0 after the root element has been merged into docRoot, and -1 on any parser setup,
     * XML or I/O error; in that case loadChild is not reached.
     */
    private int loadFile(Context cmdContext , String sFile, TreeNode docRoot) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            InputStream mm = cmdContext.getAssets().open(sFile, AssetManager.ACCESS_BUFFER);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(mm);
            Element eCfg = doc.getDocumentElement();
            loadChild(eCfg, docRoot);

            Log.i("llfile", sFile);
            return 0;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Merges the element children of docRoot into subNode, ignoring text, comments and other
     * non-element nodes. DOM getAttribute yields an empty string for a missing attribute, so an
     * absent key, value, subfix or replace reads as empty.
     */
    void loadChild(Element docRoot, TreeNode subNode) {
        Map<String, Integer> subArray = new TreeMap<>();

        NodeList nList = docRoot.getChildNodes();
        for (int i = 0; i < nList.getLength(); i++) {
            Node node = nList.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element eC = (Element) node;
                String rep = eC.getAttribute("replace");
                {
                    if ("item".equals(eC.getNodeName())) {
                        String ss = eC.getAttribute("key");
                        String vv = eC.getAttribute("value");
                        // An item needs both a non-empty key and a non-empty value, so an empty
                        // value never overwrites an existing entry.
                        if (!ss.isEmpty()) {
                            if (!vv.isEmpty()) {
                                subNode.set(ss, vv);
                            }
                        }
                    } else if ("node".equals(eC.getNodeName())) {
                        String ss = eC.getAttribute("subfix");
                        if (!ss.isEmpty()) {
                            // replace="1" clears the existing child node first, so this file's
                            // contents replace, rather than merge with, what earlier files put
                            // there.
                            if (rep.equals("1")) {
                                subNode.node(ss).clear();
                            }
                            loadChild(eC, subNode.node(ss));
                        }
                    } else if ("array".equals(eC.getNodeName())) {
                        String ss = eC.getAttribute("subfix");
                        if (!ss.isEmpty()) {
                            // The counter map is local to this call, so numbering restarts at 0 in
                            // every parent element and every file.
                            if (subArray.get(ss) == null) {
                                subArray.put(ss, 0);
                            }
                            // Repeated arrays with the same subfix get successive three-digit
                            // uppercase hex indexes: the first "row" goes to "row.[000]" and the
                            // eleventh to "row.[00A]".
                            loadChild(eC, subNode.node(String.format("%s.[%03X]", ss, subArray.get(ss))));
                            subArray.put(ss, subArray.get(ss) + 1);
                        }
                    } else {
                        // Any other element name acts as a transparent wrapper, and its children
                        // are merged into the same subNode.
                        loadChild(eC, subNode);
                    }

                }
            }


        }
    }
}
