/*
 * Runs UtilsApp config loading against the app's own assets and the database cache, then checks
 * LoadXml's element rules and file link choice directly. Loading, the cache, the device list, the
 * selected device and the runtime language are app-wide state shared between tests. The @After
 * method therefore clears the devices, the selection and the language, and loads the config again,
 * so no test depends on the order in which tests run.
 */
package com.mivenex.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Loading the asset config: UtilsApp.load through LoadXml/LoadXmlAssets (file lists, language
 * text, widget files through filelink, the JSON cache), Lang, and the XML and link rules.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsAppTest
{
    @After
    public void reload()
    {
        // The device list and the selection are cleared before the language, which is reset just
        // before load runs again.
        UtilsApp.getDevices().clear();
        SpUtil.getInstance().setSelDev(null);
        UtilsApp.gsRuntime().set("config.setting.lang", "");
        UtilsApp.load();
    }

    @Test
    public void loadMergesAppConfigLanguageAndWidgetFiles()
    {
        // Loads explicitly so the test does not rely on an earlier load.
        UtilsApp.load();
        // gsFileList maps list keys to asset paths.
        assertEquals("zjbh/xml/app.xml", UtilsApp.gsFileList.get("filelist.app.main"));
        TreeNode cfg = UtilsApp.gsAppCfg();
        assertEquals("47050", cfg.get("application.server.portcmd"));
        // array entries are numbered in file order
        assertEquals("TabItemController", cfg.get("widget.root.tabbar.items.[0000].controller"));
        assertEquals("TabAcctController", cfg.get("widget.root.tabbar.items.[0002].controller"));
        // The tab bar has three items, [0000] to [0002], and nothing after them.
        assertFalse(cfg.has("widget.root.tabbar.items.[0003]"));

        // language text from lang/en.lang, past comments and blank lines
        assertEquals("Home", Lang.get("lang.tab.home"));
        assertEquals("OK", Lang.get("lang.common.keys.ok"));
        // a key without text shows as it is (config values may be plain text)
        assertEquals("Plain text", Lang.get("Plain text"));
        // An empty key gives an empty text.
        assertEquals("", Lang.get(""));
        // An unknown message code comes back as the code itself.
        assertEquals("EC9999", Lang.getMsg("EC9999"));

        // a widget file is found through filelink
        TreeNode widget = new TreeNode();
        // True when a file is linked, and its values are merged under the widget's own path, as
        // the next checks read them.
        assertTrue(UtilsApp.loadFileWidget(widget, "widget.login.login"));
        assertEquals("750", widget.get("widget.login.login.width"));
        assertEquals("lname", widget.get("widget.login.login.items.[0001].field"));
        // An unknown widget name gives false.
        assertFalse(UtilsApp.loadFileWidget(new TreeNode(), "widget.none"));

        // each parsed file is cached as JSON in the database
        String cached = DbUtil.getDatabase().getValue("cfgcache.zjbh" + Distribute.getAppVersion() + ".zjbh/xml/app.xml");
        // The cache key joins "cfgcache.zjbh", the app version and the asset path.
        assertTrue(cached.contains("47050"));
    }

    @Test
    public void fileLoadUsesTheCacheAndFailsWithoutFileOrCache()
    {
        LoadXmlAssets loader = new LoadXmlAssets();
        TreeNode t = new TreeNode();
        t.set("old", "1");
        // -1 when there is neither an asset nor a cache entry.
        assertEquals(-1, loader.loadFile("lang/tnt_none.xml", t));
        // Same key format as above; a cache entry alone lets loadFile succeed with no asset file.
        DbUtil.getDatabase().setValue("cfgcache.zjbh" + Distribute.getAppVersion() + ".lang/tnt_none.xml", "{\"x\":{\"y\":\"2\"}}");
        // 0 means loaded, and the result merges into t, so "old" stays.
        assertEquals(0, loader.loadFile("lang/tnt_none.xml", t));
        assertEquals("2", t.get("x.y"));
        assertEquals("1", t.get("old"));
    }

    @Test
    public void xmlItemsNodesArraysAndReplace() throws Exception
    {
        String xml = "<r>"
            + "<item key=\"a\" value=\"1\"/>"
            + "<item key=\"skip\" value=\"\"/>"
            + "<node subfix=\"n.m\"><item key=\"k\" value=\"v\"/></node>"
            + "<node subfix=\"old\" replace=\"1\"><item key=\"new\" value=\"1\"/></node>"
            + "<array subfix=\"x\"><item key=\"i\" value=\"0\"/></array>"
            + "<array subfix=\"y\"><item key=\"i\" value=\"y0\"/></array>"
            + "<array subfix=\"x\"><item key=\"i\" value=\"1\"/></array>"
            + "<group><item key=\"g\" value=\"in\"/></group>"
            + "</r>";
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        TreeNode t = new TreeNode();
        t.set("old.gone", "1");
        // loadChild walks the children of root into t.
        new LoadXml().loadChild(root, t);
        assertEquals("1", t.get("a"));
        assertFalse(t.has("skip"));
        // A node's subfix is a dotted path prefix for its items.
        assertEquals("v", t.get("n.m.k"));
        // replace="1" empties the existing node "old" before filling it.
        assertFalse(t.has("old.gone"));
        assertEquals("1", t.get("old.new"));
        assertEquals("0", t.get("x.[0000].i"));
        // Arrays with the same subfix append, so the second "x" gets [0001], while "y" is numbered
        // on its own from [0000].
        assertEquals("1", t.get("x.[0001].i"));
        assertEquals("y0", t.get("y.[0000].i"));
        // any other element is read into the same node
        assertEquals("in", t.get("g"));
    }

    @Test
    public void fileLinkPrefersDeviceMatchThenLanguageThenDefault()
    {
        // A link entry with "dtype" set to "1" is chosen by device type; one with "hcode" set to
        // "1" is chosen by hardware code.
        TreeNode link = UtilsApp.gsFileLink.node("filelink.file");
        TreeNode dt = link.node("tnt_dt");
        dt.set("dtype", "1");
        dt.set("AB1", "f_ab1");
        dt.set("file_de", "f_de");
        dt.set("file_rpl", "f_rpl");
        dt.set("file", "f");
        TreeNode hc = link.node("tnt_hc");
        hc.set("hcode", "1");
        hc.set("HCQW12", "h_full");
        hc.set("HCQW", "h_two");
        hc.set("HCQW_rpl", "h_two_rpl");
        hc.set("file", "h_def");

        // The selected device supplies dev_type and config.devcfg.hcode.
        TreeNode dev = UtilsApp.getDevices().node("TNT1");
        dev.set("tid", "TNT1");
        dev.set("dev_type", "AB1234");
        dev.set("config.devcfg.hcode", "QW12");
        SpUtil.getInstance().setSelDev(dev);
        LoadXml lx = new LoadXml();

        // device type: full type, then its first 4, 3, 2 characters
        assertEquals("f_ab1", lx.getFileLink("tnt_dt"));
        dt.set("AB1_rpl", "f_ab1_rpl");
        // An "_rpl" variant of the matching key is preferred over the plain one.
        assertEquals("f_ab1_rpl", lx.getFileLink("tnt_dt"));
        // no type match: the language file, then file_rpl before file
        dev.set("dev_type", "ZZ999");
        UtilsApp.gsRuntime().set("config.setting.lang", "de");
        // "ZZ999" matches none of ZZ999, ZZ99, ZZ9 or ZZ, so the language "de" picks file_de.
        assertEquals("f_de", lx.getFileLink("tnt_dt"));
        UtilsApp.gsRuntime().set("config.setting.lang", "fr");
        // There is no file_fr, so file_rpl is taken before file.
        assertEquals("f_rpl", lx.getFileLink("tnt_dt"));

        // hardware code: all four characters, then the first two with "_rpl" first
        assertEquals("h_full", lx.getFileLink("tnt_hc"));
        dev.set("config.devcfg.hcode", "QW99");
        // There is no HCQW99, so the first two characters give HCQW, and HCQW_rpl wins over HCQW.
        assertEquals("h_two_rpl", lx.getFileLink("tnt_hc"));
        dev.set("config.devcfg.hcode", "0000");
        // Neither HC0000 nor HC00 exists, so the entry's "file" is used.
        assertEquals("h_def", lx.getFileLink("tnt_hc"));

        // An unknown link entry gives "".
        assertEquals("", lx.getFileLink("tnt_unknown"));
    }
}
