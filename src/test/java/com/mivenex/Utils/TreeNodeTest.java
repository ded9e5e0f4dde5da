/*
 * Checks TreeNode through its public calls and the readings the config cache and UtilsField rely
 * on. Reads of missing paths give an empty string or a given default. Writes under "swap" or
 * "@lloc" land in the shared trees of UtilsApp rather than in the node itself. Those shared trees
 * outlive each test, so every test that writes there erases its keys before it ends.
 */
package com.mivenex.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The config and data trees: dotted paths, '#' attributes, array keys, the redirects of the first
 * path segment, merging copies, and the JSON round trip the config cache and UtilsField use.
 */
@RunWith(RobolectricTestRunner.class)
public class TreeNodeTest
{
    @Test
    public void dottedPathsAttributesArraysAndRedirects()
    {
        // A fresh node per test, so only the redirected writes touch state that other tests can
        // see.
        TreeNode n = new TreeNode();
        n.set("a.b.c", "1");
        n.set("a.b.#ver", "2");
        n.set("a.b.#empty", "");
        assertEquals("1", n.get("a.b.c"));
        assertEquals("2", n.get("a.b.#ver"));
        // A missing path reads as "", not null; the two-argument get returns its default instead.
        assertEquals("", n.get("a.x.c"));
        assertEquals("dv", n.get("a.x.c", "dv"));
        assertTrue(n.has("a.b.c"));
        assertTrue(n.has("a.b.#ver"));
        // an empty attribute counts as missing
        assertFalse(n.has("a.b.#empty"));
        assertFalse(n.has("a.b.d"));
        // reading creates nothing
        assertEquals(null, n.nodeGet("a.x"));

        // a key ending in ']' makes its parent an array
        n.node("list.[0001]").set("v", "x");
        // One element whose index is 0001 is enough for the array type, so numbering need not
        // start at 0000.
        assertEquals(TreeNode.arrayValue, n.node("list").type());
        assertEquals("x", n.get("list.[0001].v"));

        // numbers: bad text reads 0, only values above 0 are true
        n.set("num", "abc");
        // Text that is not a number reads as 0 rather than throwing.
        assertEquals(0, n.getInt("num"));
        n.set("num", "-3");
        // The result is the text "0", not "false".
        assertEquals("0", n.getBoolStr("num"));
        n.set("num", "1F");
        // The second argument is the radix: "1F" in base 16 is 1*16+15 = 31.
        assertEquals(31, n.getInt("num", 16));

        // "swap" and "sys_trans" lead to the app-wide trees, "@lloc" to the device state of tid
        n.set("swap.tnt_k", "s");
        // The rest of the path after "swap" becomes the key in the swap tree.
        assertEquals("s", UtilsApp.gsSwap().get("tnt_k"));
        n.set("tid", "TNT9");
        // "@lloc" resolves through this node's own "tid", so tid must be set first; "@lloc.spd"
        // lands at "TNT9.spd" in the state tree.
        n.set("@lloc.spd", "40");
        assertEquals("40", UtilsApp.getState().get("TNT9.spd"));
        assertEquals("40", n.get("@lloc.spd"));
        // The swap and state trees are app-wide, so leftover keys would be seen by later tests.
        UtilsApp.gsSwap().erase("tnt_k");
        UtilsApp.getState().erase("TNT9");
    }

    @Test
    public void readingThroughARedirectChangesNothing()
    {
        UtilsApp.gsSwap().set("tnt_leaf", "v");
        TreeNode n = new TreeNode();
        // "tnt_leaf" holds a value, and a path below it reads "" without turning the leaf into a
        // node, as the next two checks show.
        assertEquals("", n.get("swap.tnt_leaf.x"));
        assertEquals("", n.get("swap.tnt_none.x"));
        assertEquals("v", UtilsApp.gsSwap().get("tnt_leaf"));
        assertFalse(UtilsApp.gsSwap().has("tnt_none"));
        UtilsApp.gsSwap().erase("tnt_leaf");
    }

    @Test
    public void savedBackslashesReadBackAsTheyWere()
    {
        TreeNode n = new TreeNode();
        // The Java literal holds single backslashes, and in JSON "\d" is not a valid escape while
        // "\n" is a newline, so saveJson must escape them for this value to come back unchanged.
        n.set("path", "C:\\dir\\new");
        TreeNode back = new TreeNode();
        assertTrue(TreeJson.parse(back, n.saveJson()));
        assertEquals("C:\\dir\\new", back.get("path"));
    }

    @Test
    public void copyMergesIntoWhatTheNodeHolds()
    {
        TreeNode dst = new TreeNode();
        dst.set("name", "old");
        dst.set("keep", "k");
        dst.set("sub.a", "1");
        TreeNode src = new TreeNode();
        src.set("name", "new");
        src.set("sub.b", "2");
        src.set("sub.#at", "x");
        src.set("tid", "T1");
        // copy overwrites values both trees hold, keeps those only dst has, and merges "sub" key
        // by key instead of replacing it.
        dst.copy(src);
        assertEquals("new", dst.get("name"));
        assertEquals("k", dst.get("keep"));
        assertEquals("1", dst.get("sub.a"));
        assertEquals("2", dst.get("sub.b"));
        assertEquals("x", dst.get("sub.#at"));
        assertEquals("T1", dst.get("tid"));
    }

    @Test
    public void jsonRoundTripKeepsAttributesChildrenAndText() throws Exception
    {
        TreeNode n = new TreeNode();
        n.set("#ver", "3");
        n.set("#kind", "dev");
        n.set("tid", "T1");
        n.set("lloc.#at", "a");
        n.set("lloc.spd", "40");
        n.set("lloc.gps.lat", "22.5");
        n.set("text", "say \"hi\"\nand/or");
        n.node("items.[0000]").set("k", "v0");
        n.node("items.[0001]").set("k", "v1");

        // saveJson (config cache, UtilsVar) escapes text and keeps array keys
        String saved = n.saveJson();
        // The JSONObject constructor throws if the text is not valid JSON, so this line is the
        // validity check.
        new JSONObject(saved);
        TreeNode back = new TreeNode();
        assertTrue(TreeJson.parse(back, saved));
        assertEquals("3", back.get("#ver"));
        assertEquals("dev", back.get("#kind"));
        assertEquals("T1", back.get("tid"));
        assertEquals("a", back.get("lloc.#at"));
        assertEquals("40", back.get("lloc.spd"));
        assertEquals("22.5", back.get("lloc.gps.lat"));
        // Quotes, a newline and a slash all survive the save and parse.
        assertEquals("say \"hi\"\nand/or", back.get("text"));
        assertEquals("v1", back.get("items.[0001].k"));

        // toJson (UtilsField.save) writes attributes then children, and arrays as JSON arrays
        TreeNode dev = new TreeNode();
        dev.set("#ver", "3");
        dev.set("tid", "T1");
        dev.set("lloc.#at", "a");
        dev.set("lloc.spd", "40");
        dev.node("mods.[0000]").set("serial", "S1");
        String js = dev.toJson();
        new JSONObject(js);
        TreeNode back2 = new TreeNode();
        assertTrue(TreeJson.parse(back2, js));
        assertEquals("3", back2.get("#ver"));
        assertEquals("T1", back2.get("tid"));
        assertEquals("a", back2.get("lloc.#at"));
        assertEquals("40", back2.get("lloc.spd"));
        // The array written as a JSON array is read back with keys numbered from [0000].
        assertEquals("S1", back2.get("mods.[0000].serial"));
    }

    @Test
    public void jsonParseMergesAndRejectsNonJson()
    {
        TreeNode n = new TreeNode();
        n.set("keep", "k");
        n.set("over", "old");
        // Parsing merges into the node: a number and a boolean become their text, null becomes "",
        // and array elements get keys [0000] and [0001], with an object element becoming a
        // subnode.
        assertTrue(TreeJson.parse(n, "{\"over\":\"new\",\"num\":12,\"ok\":true,\"nil\":null,\"arr\":[\"a\",{\"b\":1}]}"));
        assertEquals("k", n.get("keep"));
        assertEquals("new", n.get("over"));
        assertEquals("12", n.get("num"));
        assertEquals("true", n.get("ok"));
        assertEquals("", n.get("nil"));
        assertEquals("a", n.get("arr.[0000]"));
        assertEquals("1", n.get("arr.[0001].b"));

        // Anything but a JSON object is rejected: plain text, a JSON string and empty input.
        assertFalse(TreeJson.parse(n, "not json"));
        assertFalse(TreeJson.parse(n, "\"text\""));
        assertFalse(TreeJson.parse(n, ""));
        // A rejected parse leaves the earlier values in place.
        assertEquals("new", n.get("over"));
    }
}
