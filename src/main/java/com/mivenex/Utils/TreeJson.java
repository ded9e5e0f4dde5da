package com.mivenex.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Reads JSON text into a TreeNode, merging into what the node already holds: keys from the text
 * overwrite, other keys stay. Object keys are taken as they are (no dotted paths, no redirects of
 * TreeNode.node); keys starting with '#' become attributes; array entries get the keys "[0000]",
 * "[0001]"… as LoadXml gives them; numbers and booleans are stored as their text.
 */
public class TreeJson
{
    /**
     * Returns false, and leaves target as far as it got, when the text is not a JSON object or
     * array.
     */
    public static boolean parse(TreeNode target, String json)
    {
        if (target == null || json == null)
            return false;
        try
        {
            // Only the first JSON value is read. A top-level string or number returns false below.
            Object value = new JSONTokener(json).nextValue();
            if (value instanceof JSONObject)
            {
                putObject(target, (JSONObject) value);
            }
            else if (value instanceof JSONArray)
            {
                putArray(target, (JSONArray) value);
            }
            else
            {
                return false;
            }
            return true;
        }
        catch (JSONException e)
        {
            return false;
        }
    }

    static void putObject(TreeNode node, JSONObject obj) throws JSONException
    {
        // A node that already holds an array keeps its "[nnnn]" entries and takes the object keys
        // beside them.
        if (node.type() != TreeNode.objectValue && node.type() != TreeNode.arrayValue)
            node.checkType(TreeNode.objectValue);
        java.util.Iterator<String> keys = obj.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            // Empty keys are skipped, since charAt(0) below would throw on them.
            if (key.isEmpty())
                continue;
            Object value = obj.get(key);
            if (key.charAt(0) == TreeNode.gsAttrPrefixChr)
            {
                // A JSON null attribute is stored as "".
                node.setAttrs(key, value == JSONObject.NULL ? "" : value.toString());
            }
            else
            {
                putValue(node.internalNode(key), value);
            }
        }
    }

    static void putArray(TreeNode node, JSONArray arr) throws JSONException
    {
        for (int i = 0; i < arr.length(); i++)
        {
            // The index is hex, four digits wide. For example, index 10 gives "[000A]" and 255
            // gives "[00FF]".
            putValue(node.internalNode(String.format("[%04X]", i)), arr.get(i));
        }
        // An empty array still marks a typeless node as an array. A node that already has a type
        // keeps it.
        if (arr.length() == 0 && node.type() == TreeNode.nullValue)
            node.checkType(TreeNode.arrayValue);
    }

    static void putValue(TreeNode node, Object value) throws JSONException
    {
        if (value instanceof JSONObject)
        {
            putObject(node, (JSONObject) value);
        }
        else if (value instanceof JSONArray)
        {
            putArray(node, (JSONArray) value);
        }
        else if (value == JSONObject.NULL)
        {
            // JSON null becomes empty text, not the word "null".
            node.internalSet("");
        }
        else
        {
            node.internalSet(value.toString());
        }
    }
}
