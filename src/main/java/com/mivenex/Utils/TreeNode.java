/*
 * Holds a tree of string-keyed nodes in which each node is empty, a leaf holding one string value,
 * or a container (object or array) of child nodes, and nodes can also carry '#'-prefixed string
 * attributes. Callers address values by dotted paths such as "a.b.#c". getKey splits off the first
 * segment into the shared fields _perkey and _subkey, and node, nodeGet and get then recurse one
 * segment at a time. node and set create missing nodes and turn nodes into containers as they go,
 * while nodeGet, get and has only read; some first segments such as "sysrun", "swap" and "lloc"
 * send the lookup into other trees reached through UtilsApp and UtilsField. toJson and saveJson
 * write the tree out as JSON text, and only saveJson escapes string values.
 */
package com.mivenex.Utils;

import android.graphics.Color;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class TreeNode
{
    /**
     * Masks passed to enumerator; treeAll has every bit set, so (treeAll & attrValue) > 0 and
     * attribute keys are included.
     */
    public final static int treeAll = -1;
    /**
     * checkType and copy test types against these two bits: intValue, uintValue, realValue,
     * stringValue, strtipValue, booleanValue and variantValue each have bit 1 set (for example 129
     * = 128 + 1), while arrayValue 18 = 16 + 2 and objectValue 34 = 32 + 2 have bit 2 set.
     */
    public final static int treeLeaf = 1;
    public final static int treeNode = 2;
    public final static int treeLeafAll = -15;
    public final static int treeNodeAll = -14;

    public final static int suiteValue = 4;
    public final static int nodeValue = 6;
    /**
     * enumerator lists attribute keys only when its mask has this bit (8) set.
     */
    public final static int attrValue = 8;    //属性
    public final static int treeNotAttr = 7;

    public final static int listValue = 16;
    public final static int intValue = 17;
    public final static int uintValue = 33;
    public final static int objectValue = 34;
    public final static int realValue = 65;
    public final static int stringValue = 129;    //原始数据字符
    public final static int strtipValue = 513;
    public final static int booleanValue = 257;
    public final static int arrayValue = 18;    //数组
    public final static int variantValue = 1025;

    /**
     * A newly constructed node has this type because _type defaults to 0, and size() reports 0 for
     * it.
     */
    public final static int nullValue = 0;    //空数据项

    /**
     * Marks attribute keys: a path segment that starts with this character names an entry in
     * _attrs, and the key is stored with the character included, e.g. "#id".
     */
    public final static char gsAttrPrefixChr = '#';
    /**
     * Value of a leaf; internalGet returns it only while _type is stringValue, and replace sets it
     * to null on the node it empties.
     */
    protected String _str = "";
    /**
     * One of the value constants; it decides whether _str or _map is in use and which JSON shape
     * is written.
     */
    protected int _type;
    /**
     * Children keyed by one path segment each; keys ending in ']' make the owner an array in
     * internalNode.
     */
    protected ConcurrentHashMap<String, TreeNode> _map = new ConcurrentHashMap<String, TreeNode>();
    /**
     * Created on first use by checkAttr and null until then; clear and replace drop it.
     */
    protected ConcurrentHashMap<String, String> _attrs;

    /**
     * Output of getKey. Every split on this node overwrites _perkey and _subkey, so callers copy
     * them into locals before making further calls such as get("tid").
     */
    protected String _perkey;
    protected String _subkey;
    public static TreeNode gsEditDev;

    public TreeNode()
    {
    }

    /**
     * TreeNode(0) returns from checkType at once and leaves an empty nullValue node;
     * TreeNode(objectValue) clears the map and sets the type.
     */
    public TreeNode(int type)
    {
        checkType(type);
    }

    /**
     * An empty node becomes objectValue before attributes are stored, because toJson and saveJson
     * write attributes only for container types.
     */
    public void checkAttr()
    {
        if (_type == nullValue) checkType(objectValue);
        if (_attrs == null) _attrs = new ConcurrentHashMap<String, String>();
    }

    /**
     * Converts the node to the given type and decides whether _map and _str survive. Example: a
     * string leaf (129) asked for objectValue (34) has 129 & 1 and 34 & 2 both non-zero, so the
     * children map is cleared and the type switches while _str is left untouched.
     */
    public void checkType(int type)
    {
        if (_type == type) return;
        if (((_type & treeLeaf) > 0) && ((type & treeNode) > 0))
        {
            _map.clear();
            _type = type;
            return;
        }
        // A switch between arrayValue and objectValue keeps the children and changes only the
        // type. A container asked to become stringValue keeps both its type and its children, and
        // any other target drops the children.
        if (_type == arrayValue || _type == objectValue)
        {
            if (type == arrayValue || type == objectValue)
            {
                _type = type;
                return;
            } else if (type == stringValue)
                return;
            else
            {
                for (String key : _map.keySet())
                {
                }
                _map.clear();

            }
        } else if (_type == stringValue)
        {
            // Leaving stringValue empties the old value.
            if (_str == null) _str = new String();
            _str = "";
        }
        // The storage of the target type is reset whatever the old type was, so a nullValue node
        // that becomes objectValue starts with an empty map.
        if (type == arrayValue || type == objectValue)
        {
            _map.clear();
        } else if (type == stringValue)
        {
            _str = "";
        }
        _type = type;
    }

    public void setType(int type)
    {
        checkType(type);
    }

    /**
     * Stores a raw value on this node itself and turns an empty or leaf node into a string leaf
     * first; no path is parsed, so dots and '#' are kept as literal text.
     */
    public void internalSet(String perval)
    {
        checkType(stringValue);
        _str = perval;
    }

    //成功0,错误-1
    public int set(String perkey, String perval)
    {
        // A null value is stored as the empty string.
        if (perval == null)
            perval = "";

        String key = perkey;
        getKey(perkey);
        // An empty key returns -1 and nothing is stored on this node.
        if (key.isEmpty())
        {
            return -1;
        }
        // A key like "#x" stores attribute "#x" on this node, and setAttrs creates _attrs and
        // makes an empty node an object if needed.
        if (key.charAt(0) == gsAttrPrefixChr)
        {
            setAttrs(key, perval);
        } else
        {
            // A path such as "a.b.#x" is split before the '#': posprefix is 4 and key2 is "a.b"
            // (the dot before '#' is dropped), node("a.b") creates that path, and the attribute is
            // set on the node it returns.
            int posprefix = key.indexOf(TreeNode.gsAttrPrefixChr);
            if (posprefix != -1)
            {
                String key2 = key.substring(0, posprefix -1);//去掉#前的分隔符
                TreeNode node2 = node(key2);
                if (node2 == null)
                    return -1;
                return node2.set(key.substring(posprefix), perval);
            }
            // Plain paths like "a.b" create each missing node through node, and the value is
            // stored on the last one.
            TreeNode noder = node(key);
            if (noder != null)
                noder.internalSet(perval);
            else
                return -1;
        }
        return 0;
    }

    public void setAttrs(String perkey, String perval)
    {
        checkAttr();
        _attrs.put(perkey, perval);
    }

    public int getRgb(String perkey)
    {

        // The stored decimal integer is split into 8-bit channels, so 16744448 (0xFF8000) gives
        // red 255, green 128 and blue 0, and Color.rgb returns an opaque color from them. Missing
        // or non-numeric values give black.
        int rgb = getInt(perkey);
        int Red = (rgb & 0xff0000) >> 16;
        int Green = (rgb & 0xff00) >> 8;
        int Blue = (rgb & 0xff);

        return Color.rgb(Red, Green, Blue);
    }

    public String get(String perkey, String defval)
    {
        // An empty result yields defval, whether the key is missing or its stored value is really
        // empty.
        String val = get(perkey);
        if (val.isEmpty()) return defval;
        return val;
    }

    /**
     * Reads without creating nodes. "" returns this node's own leaf value and "#x" an attribute of
     * this node. "a.b" returns the leaf value of that node via nodeGet, and "a.b.#x" returns
     * attribute "#x" of node "a.b", cut one character before the '#' as in set. Anything missing
     * reads as "".
     */
    public String get(String perkey)
    {
        TreeNode node;
        if (perkey.isEmpty())
            return internalGet();
        if (perkey.charAt(0) == gsAttrPrefixChr)
            return internalGet(perkey);
        int posprefix = perkey.indexOf(TreeNode.gsAttrPrefixChr);
        if (posprefix == -1) {
            node = nodeGet(perkey);
            if (node != null)
                return node.get("");
        }else{
            String perkey2 = perkey.substring(0, posprefix-1);
            node = nodeGet(perkey2);
            if (node != null)
                return node.get(perkey.substring(posprefix));
        }
        return "";
    }

    /**
     * Any positive integer gives "1"; zero, negative, missing and non-numeric values give "0".
     */
    public String getBoolStr(String perkey)
    {
        int value = getInt(perkey);
        return value > 0 ? "1" : "0";
    }

    /**
     * Missing or non-decimal values read as 0, so a stored 0 cannot be told apart from a missing
     * key.
     */
    public int getInt(String perkey)
    {
        String val = get(perkey);
        if (val.isEmpty()) return 0;
        try
        {
            return Integer.parseInt(val);
        } catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /**
     * Same as getInt but with a chosen radix, e.g. "ff" with radix 16 gives 255.
     */
    public int getInt(String perkey, int radix)
    {
        String val = get(perkey);
        if (val.isEmpty()) return 0;
        try
        {
            return Integer.parseInt(val, radix);
        } catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /**
     * A parse failure prints a stack trace and returns 0.
     */
    public long getLong(String perkey)
    {
        String val = get(perkey);
        if (val.isEmpty()) return 0;
        long l = 0;
        try
        {
            l = Long.parseLong(val);
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return l;
    }

    /**
     * A parse failure returns 0 instead of throwing.
     */
    public float getFloat(String perkey)
    {
        String val = get(perkey);
        if (val.isEmpty()) return 0;
        try
        {
            return Float.parseFloat(val);
        } catch (Exception ex)
        {
            return 0;
        }
    }

    /**
     * Unlike the other getters, a value that is not a number makes Double.parseDouble throw
     * NumberFormatException to the caller; only an empty value returns 0.
     */
    public double getDouble(String perkey)
    {
        String val = get(perkey);
        if (val.isEmpty()) return 0;
        return Double.parseDouble(val);
    }

    /**
     * Returns the keys sorted in a new TreeSet, so callers can change the tree while they iterate.
     * Child keys are listed only for array and object nodes. Attribute keys, with their '#', are
     * added when the mask has the attrValue bit, as treeAll does.
     */
    public Set<String> enumerator(int type)
    {
        Set<String> retset = new TreeSet<String>();
        if (_type == TreeNode.arrayValue || _type == TreeNode.objectValue)
        {
            if ((_attrs != null) && (type & TreeNode.attrValue) > 0) retset.addAll(_attrs.keySet());
            retset.addAll(_map.keySet());
        } else
        {
            if ((_attrs != null) && (type & TreeNode.attrValue) > 0) retset.addAll(_attrs.keySet());
        }
        return retset;
    }

    //存在返回true，否则返回false；属性值为空视为不存在
    public boolean has(String perkey)
    {
        // Splits off the first segment and recurses into the matching child with the rest, so
        // has("a.b") asks child "a" for "b", and reaching an empty key means the path exists.
        // Attributes are checked only on the node where the '#' segment is reached.
        getKey(perkey);
        String perkey2 = _perkey;
        String val = _subkey;
        if (val.isEmpty() && perkey2.isEmpty())
            return true;
        if (_attrs != null && perkey2.charAt(0) == TreeNode.gsAttrPrefixChr)
        {
            String attr = _attrs.get(perkey2);
            return attr != null && !attr.isEmpty();
        }
        TreeNode noder = _map.get(perkey2);
        if (noder != null)
            return noder.has(val);
        return false;
    }

    /**
     * Removes only a direct child with exactly this key; dotted paths and attributes are not
     * handled, and leaf nodes are left as they are.
     */
    public void erase(String perkey)
    {
        if (perkey.isEmpty()) return;
        if (_type == TreeNode.arrayValue || _type == TreeNode.objectValue)
        {
            if (_map.get(perkey) == null) return;
            else _map.remove(perkey);
        }
    }

    /**
     * A leaf counts as one value. toJson and saveJson use size() > 0 to decide between writing a
     * child and writing {}.
     */
    public int size()
    {
        if (_type == TreeNode.arrayValue || _type == TreeNode.objectValue)
        {
            return _map.size();
        } else if (_type == TreeNode.nullValue)
            return 0;
        return 1;
    }

    /**
     * Only stringValue nodes expose _str; any other type reads as "" even if _str holds text.
     */
    String internalGet()
    {
        if (_type == TreeNode.stringValue)
        {
            if (_str == null)
                _str = "";
            return _str;
        } else return "";
    }

    /**
     * Looks the key up in _attrs exactly as given, '#' included; a missing attribute reads as "".
     */
    String internalGet(String perkey)
    {
        String sval;
        if (_attrs != null)
        {
            sval = _attrs.get(perkey);
            if (sval != null)
                return sval;
        }
        return "";
    }

    /**
     * Returns the child for one path segment and creates it as an empty nullValue node if it is
     * missing. A segment ending in ']' turns this node into an array. Any other segment turns an
     * empty or leaf node into an object, after which get no longer returns the old leaf value.
     */
    TreeNode internalNode(String perkey)
    {
        if (perkey.isEmpty()) return this;
        if (perkey.charAt(perkey.length() - 1) == ']')
        {
            checkType(arrayValue);
            TreeNode noder = _map.get(perkey);
            if (noder == null)
            {
                noder = new TreeNode(0);
                _map.put(perkey, noder);
            }
            return noder;
        }


        if (_type != arrayValue && _type != objectValue)
            checkType(objectValue);
        TreeNode noder = _map.get(perkey);
        if (noder == null)
        {
            noder = new TreeNode(0);
            try
            {
                _map.put(perkey, noder);
            } catch (ClassCastException e)
            {
                e.printStackTrace();
            }
        }
        return noder;
    }

    /**
     * Read-only counterpart of internalNode: it changes no type and creates nothing. A '#' segment
     * returns this node so the caller reads the attribute here, and a leaf returns null.
     */
    TreeNode internalNodeGet(String perkey)
    {
        if (perkey.isEmpty())
            return this;
        if (perkey.charAt(0) == gsAttrPrefixChr)
            return this;

        if (_type == arrayValue || _type == objectValue) return _map.get(perkey);
        else return null;
    }

    /**
     * Returns the node to the state of a new one; the children map object is emptied in place
     * rather than replaced.
     */
    public void clear()
    {
        if (_map != null)
            _map.clear();
        _str = "";
        if (_attrs != null)
            _attrs = null;
        _type = nullValue;
    }

    public int type()
    {
        return _type;
    }

    //同node,但没有创建
    public TreeNode nodeGet(String perkey)
    {
        // _perkey and _subkey are copied into locals first, because get("tid") below splits keys
        // on this node again and overwrites them.
        getKey(perkey);
        TreeNode noder;
        String perkey2 = _perkey;
        String val = _subkey;
        // Some first segments send the rest of the path to other trees: "sysrun" to
        // UtilsField.config(), "runtime" to UtilsField.runtime(), "sys_trans" to
        // UtilsApp.gsTrans() and "swap" to UtilsApp.gsSwap().
        if (perkey2.equals("sysrun"))
        {
            return UtilsField.config().nodeGet(val);
        }else if (perkey2.equals("runtime"))
        {
            return UtilsField.runtime().nodeGet(val);
        }else if (perkey2.equals("sw_trans"))
        {
            // "sw_trans" looks under the node of gsTrans() named by its "cur_trans" value. Only
            // when "cur_trans" is empty does the rest of the path fall back to this node, looked
            // up there as one literal key.
            TreeNode trans = UtilsApp.gsTrans().get("cur_trans").isEmpty() ? null : UtilsApp.gsTrans().nodeGet(UtilsApp.gsTrans().get("cur_trans"));
            noder = trans == null ? null : trans.nodeGet(val);
            if (noder == null && UtilsApp.gsTrans().get("cur_trans").isEmpty())
                noder = internalNodeGet(val);
            return noder;
        }else if (perkey2.equals("sys_trans"))
        {
            return UtilsApp.gsTrans().nodeGet(val);
        }else if (perkey2.equals("swap"))
        {
            return UtilsApp.gsSwap().nodeGet(val);
        }else if (perkey2.equals("@lloc") && !get("tid").isEmpty())
        {
            String tid = get("tid");
            TreeNode state = UtilsApp.getState().nodeGet(tid);
            return state == null ? null : state.nodeGet(val);
        }else if (perkey2.equals("lloc") && get("sys_dev").equals("1") && !get("tid").isEmpty())
        {
            String tid = get("tid");
            TreeNode state = UtilsApp.getState().nodeGet(tid);
            return state == null ? null : state.nodeGet(val);
        }else
        {
            // In the ordinary case the lookup goes one level down and recurses on the remainder,
            // so "a.b.c" resolves to child a, then b, then c, and any missing level yields null.
            noder = internalNodeGet(perkey2);
            if (noder != null && !val.isEmpty())
                return noder.nodeGet(val);
        }
        return noder;
    }

    /**
     * Creating lookup like node, but the first segment never gets the special routing; deeper
     * segments go through node, so they still can.
     */
    public TreeNode nodeOri(String perkey)
    {
        getKey(perkey);
        String perkey2 = _perkey;//一级str
        String val = _subkey;//二级str
        TreeNode noder = internalNode(perkey2);
        if (noder != null && !val.isEmpty())
        {
            noder = noder.node(val);
        }
        return noder;
    }

    public TreeNode node(String perkey)
    {
        getKey(perkey);
        TreeNode noder;
        String perkey2 = _perkey;
        String val = _subkey;
        if (perkey2.equals("sysrun"))
        {
            return UtilsApp.gsRuntime().node(val);
        }else if (perkey2.equals("sys_trans"))
        {
            return UtilsApp.gsTrans().node(val);
        }else if (perkey2.equals("swap"))
        {
            return UtilsApp.gsSwap().node(val);
        }else if (perkey2.equals("@lloc") && !get("tid").isEmpty())
        {
            String tid = get("tid");
            return UtilsApp.getState().node(tid).node(val);
        }else if (perkey2.equals("lloc") && get("sys_dev").equals("1") && !get("tid").isEmpty())
        {
            String tid = get("tid");
            return UtilsApp.getState().node(tid).node(val);
        }else
        {
            noder = internalNode(perkey2);
            if (noder != null && !val.isEmpty())
            {
                try
                {
                    noder = noder.node(val);
                } catch (Throwable t)
                {
                    throw t;
                }
            }
        }
        return noder;
    }

    /**
     * When node(dir, name, dirval) gives null, falls back to the child dir + "[]", e.g. "list"
     * becomes "list[]", which internalNode treats as an array entry.
     */
    TreeNode nodeGet(String dir, String name, String dirval)
    {
        TreeNode retnode = node(dir, name, dirval);
        if (retnode == null)
            retnode = node(dir + "[]");
        return retnode;
    }

    /**
     * Walks dir one dot segment at a time through internalNode and creates missing nodes; no first
     * segment gets special routing here.
     */
    TreeNode node(String dir, String name, String dirval)
    {
        String perkey;
        String subkey;
        getKey(dir);
        perkey = _perkey;
        subkey = _subkey;
        if (!subkey.isEmpty())
        {
            TreeNode noder = internalNode(perkey);
            if (noder != null)
                return noder.node(subkey, name, dirval);
            else
                return null;
        }
        return internalNode(perkey);
    }

    //按第一个点拆分为_perkey和_subkey
    void getKey(String perkey)
    {
        // Example: "a.b.c" gives _perkey "a" and _subkey "b.c", "a" gives "a" and "", and ".b"
        // gives "" and "b". The results go into shared fields rather than a return value.
        int pos_dot = perkey.indexOf('.');
        if (pos_dot >= 0)
        {
            _perkey = perkey.substring(0, pos_dot);
            _subkey = perkey.substring(pos_dot + 1);
        } else
        {
            _perkey = perkey;
            _subkey = "";
        }
    }

    void getKeyTail(String perkey)
    {
        int pos_dot = perkey.indexOf('.');
        if (pos_dot >= 0)
        {
            _perkey = perkey.substring(0, pos_dot);
            _subkey = perkey + (pos_dot) + "1";
        } else
        {
            _perkey = perkey;
            _subkey = "";
        }
    }

    /**
     * Moves the content of right into this node without copying, so its children and attributes
     * now belong to this node. right is left as an empty nullValue node with a new map and a null
     * _str, which internalGet reads as "". checkType(nullValue) first empties this node's own map
     * or string.
     */
    public void replace(TreeNode right)
    {
        checkType(nullValue);
        if (_attrs != null)
            _attrs = null;
        this._str = right._str;
        this._type = right._type;
        this._attrs = right._attrs;
        this._map = right._map;
        right._str = null;
        right._type = nullValue;
        right._attrs = null;
        right._map = new ConcurrentHashMap<String, TreeNode>();
    }

    /**
     * Renames a direct child only; if a child named to already exists, it is replaced and lost.
     * Returns false for empty names or a missing from key.
     */
    public boolean rename(String from, String to)
    {
        if (from.isEmpty() || to.isEmpty()) return false;
        TreeNode node = _map.get(from);
        if (node == null) return false;
        _map.remove(from);
        _map.put(to, node);
        return true;
    }

    /**
     * Merges src into this node and leaves keys that src lacks untouched. A leaf src copies its
     * non-empty value and its '#' attributes. A container src copies attributes and leaf children
     * through set, which creates the paths here, and recurses into container children.
     */
    public void copy(TreeNode src)
    {
        if (src == null || this == src) return;
        if ((src.type() & TreeNode.treeLeaf) > 0)
        {
            String val = src.get("");
            if (!val.isEmpty()) this.internalSet(val);
            for (String it : src.enumerator(TreeNode.treeAll))
            {
                // Only attribute keys are taken here; for a leaf, enumerator returns nothing else
                // anyway.
                if (it.isEmpty() || it.charAt(0) != TreeNode.gsAttrPrefixChr) continue;
                this.set(it, src.get(it));
            }
        } else
        {
            for (String it : src.enumerator(TreeNode.treeAll))
            {
                if (it.isEmpty()) continue;
                if (it.charAt(0) == gsAttrPrefixChr) this.set(it, src.get(it));
                else if ((src.node(it).type() & TreeNode.treeLeaf) > 0) this.set(it, src.get(it));
                else this.node(it).copy(src.node(it));
            }
        }
    }

    /**
     * Builds compact JSON text by string concatenation. Number and boolean types write _str as it
     * is, and string values are quoted without escaping. Attributes are written as quoted string
     * members ahead of the children, and only for objectValue nodes. Any other type, nullValue
     * included, produces "".
     */
    public String toJson()
    {
        String buf = "";
        boolean bFirst = true;
        switch (_type)
        {
            case uintValue:
            case intValue:
            case booleanValue:
            case realValue:
                buf = buf + _str;
                break;
            case stringValue:
                buf = buf + "\"" + (_str == null ? "" : _str) + "\"";
                break;
            case objectValue:
            {
                buf = buf + "{";
                if (_attrs != null)
                {
                    for (String key : _attrs.keySet())
                    {
                        if (!bFirst)
                            buf = buf + ",";
                        bFirst = false;
                        buf = buf + "\"";
                        buf = buf + key;
                        buf = buf + "\"";
                        buf = buf + ":";
                        buf = buf + "\"";
                        buf = buf + _attrs.get(key);
                        buf = buf + "\"";
                    }
                }
                // A child with size() 0, such as an empty nullValue node, is written as {} rather
                // than as an empty string, which keeps the member valid JSON. An empty key writes
                // a bare {} with no name.
                for (String key : _map.keySet())
                {
                    if (!bFirst)
                        buf = buf + ",";
                    bFirst = false;
                    int breakchr = 0;
                    if (!key.isEmpty())
                        breakchr = key.indexOf(0);
                    else
                    {
                        buf = buf + "{}";
                        continue;
                    }
                    if (breakchr == '[')
                    {
                        buf = buf + _map.get(key).toJson();
                    } else
                    {
                        buf = buf + "\"";
                        buf = buf + key;
                        buf = buf + "\"";
                        buf = buf + ":";
                        if (_map.get(key).size() > 0)
                            buf = buf + _map.get(key).toJson();
                        else buf = buf + "{}";
                    }
                }

                buf = buf + "}";
                break;
            }
            // Array elements are written with toJsonArray in the map's iteration order, which for
            // ConcurrentHashMap follows neither insertion order nor index; keys are not written.
            case arrayValue:
                buf = buf + "[";
                for (String key : _map.keySet())
                {
                    if (!bFirst)
                        buf = buf + ",";
                    bFirst = false;
                    buf = buf + _map.get(key).toJsonArray();
                }
                buf = buf + "]";
                break;
        }
        return buf;
    }


    //用于json的数组输出
    String toJsonArray()
    {
        // Writes the same shapes as toJson; objects nested inside an element are written through
        // toJson.
        String buf = "";
        boolean bFirst = true;
        switch (_type)
        {
            case uintValue:
            case intValue:
            case booleanValue:
            case realValue:
                buf = buf + _str;
                break;
            case stringValue:
                buf = buf + "\"" + _str + "\"";
                break;
            case objectValue:
            {
                buf = buf + "{";
                if (_attrs != null)
                {
                    for (String key : _attrs.keySet())
                    {
                        if (!bFirst)
                            buf = buf + ",";
                        bFirst = false;
                        buf = buf + "\"";
                        buf = buf + key;
                        buf = buf + "\"";
                        buf = buf + ":";
                        buf = buf + "\"";
                        buf = buf + _attrs.get(key);
                        buf = buf + "\"";
                    }
                }
                for (String key : _map.keySet())
                {
                    if (!bFirst)
                        buf = buf + ",";
                    bFirst = false;
                    int breakchr = 0;
                    if (!key.isEmpty())
                        breakchr = key.indexOf(0);
                    else
                    {
                        buf = buf + "{}";
                        continue;
                    }
                    if (breakchr == '[')
                    {
                        buf = buf + _map.get(key).toJson();
                    } else
                    {
                        buf = buf + "\"";
                        buf = buf + key;
                        buf = buf + "\"";
                        buf = buf + ":";
                        if (_map.get(key).size() > 0)
                            buf = buf + _map.get(key).toJson();
                        else buf = buf + "{}";
                    }
                }

                buf = buf + "}";
                break;
            }
            case arrayValue:
                buf = buf + "[";
                for (String key : _map.keySet())
                {
                    if (!bFirst)
                        buf = buf + ",";
                    bFirst = false;
                    buf = buf + _map.get(key).toJsonArray();
                }
                buf = buf + "]";
                break;
        }
        return buf;
    }

    /**
     * Like toJson, but string leaves are escaped, and array nodes are written in the same
     * {"key":value} form as objects, keys included. Attribute values are written as quoted text.
     */
    public String saveJson()
    {
        String sval = "";
        new JSONObject();
        switch (_type)
        {
            case uintValue:
            case intValue:
            case realValue:
            case booleanValue:
                sval = sval + _str;
                break;
            case stringValue:
            {
                // Backslashes are doubled first so that the backslashes added by the later
                // replacements are not doubled again; e.g. a"b\c becomes a\"b\\c.
                String str = _str == null ? "" : _str;
                str = str.replace("\\", "\\\\");  //   \\   反斜杠
                str = str.replace("\n", "\\n");  //   \n   换行符
                str = str.replace("\r", "\\r");  //   \r   回车符
                str = str.replace("\"", "\\\"");  //   \"   双引号"
                str = str.replace("/", "\\/");  //   \/   斜杠
                str = str.replace("\b", "\\b");  //   \b   退格符
                str = str.replace("\f", "\\f");  //   \f   换页符
                str = str.replace("\t", "\\t");  //   \t   制表符
                sval = sval + "\"" + str + "\"";
                break;
            }
            case arrayValue:
            case objectValue:
            {
                sval = sval + "{";
                boolean bFirst = true;
                if (_attrs != null)
                {
                    for (String key : _attrs.keySet())
                    {
                        if (!bFirst)
                            sval = sval + ",";
                        bFirst = false;
                        sval = sval + "\"";
                        sval = sval + key;
                        sval = sval + "\"";
                        sval = sval + ":";
                        sval = sval + "\"";
                        sval = sval + _attrs.get(key);
                        sval = sval + "\"";
                    }
                }

                // Children are written with saveJson recursively, so strings at any depth get the
                // same escaping; a child with size() 0 is written as {}.
                for (String key : _map.keySet())
                {
                    int breakchr = 0;
                    if (!bFirst)
                        sval = sval + ",";
                    bFirst = false;
                    if (!key.isEmpty())
                    {
                        breakchr = key.indexOf(0);
                    } else
                    {
                        sval = sval + "{}";
                        continue;
                    }
                    if (breakchr == '[')
                        sval = sval + _map.get(key).saveJson();
                    else
                    {
                        sval = sval + "\"";
                        sval = sval + key;
                        sval = sval + "\"";
                        sval = sval + ":";
                        if (key.equals("html"))
                            key = "html";
                        if (_map.get(key).size() > 0)
                            sval = sval + _map.get(key).saveJson();
                        else sval = sval + "{}";
                    }
                }

                sval = sval + "}";
                break;
            }
        }

        return sval;
    }
}
