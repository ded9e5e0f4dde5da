/*
 * Copies a run of raw bytes between a Base64-encoded record in a TreeNode and a hex string. get
 * returns size bytes starting at pos as hex. set decodes hex from val and overwrites those bytes,
 * growing the record to len with zeros when needed, then re-encodes it into the data node. The
 * field "dinfo" maps to the "lloc.dinfo" key in both directions.
 */
package com.mivenex.Data;

import android.util.Base64;

import com.mivenex.Utils.Base64Encoder;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;

public class DataHex implements IData {
    public String type() {  return "hex";  };

    public String get(TreeNode param, TreeNode data) {
        int len = param.getInt("len");  // size of data
        int pos = param.getInt("pos");
        int size = param.getInt("size");
        int adj = param.getInt("adj");
        int bigend = param.getInt("bigend");
        String field = param.get("field");

        if (size < 0) size = 1;
        if (pos < 0) pos = 0;
        // The byte range must lie within len; for example, len 8, pos 6, size 3 ends past the
        // record and returns "0".
        if (len < 1 || pos >= len || pos+size > len)
                return "0";

        if (field.equals("dinfo"))
            field = data.get("lloc.dinfo");
        else
            field = data.get(field);

        byte[] bs = null;
        try {bs = Base64.decode(field, Base64.NO_WRAP);} catch (Exception e) {}
        // Here the decoded record only has to cover pos+size bytes, not the whole len; otherwise
        // "defval" is returned.
        if (bs == null || bs.length < pos+size)
            return param.get("defval");

        byte[] ret = new byte[size];
        for (int i=0; i<size; i++) ret[i] = bs[pos+i];

        return Hex.bytesToHex(ret);
    }

    public int set(TreeNode param, TreeNode data, String val) {
        int len = param.getInt("len");  // size of data
        int pos = param.getInt("pos");
        int size = param.getInt("size");
        String field = param.get("field");

        if (size < 0) size = 1;
        if (pos < 0) pos = 0;
        if (field.isEmpty()) field = param.get("field");
        if (len < 1 || pos >= len || pos+size > len)
                return -1;

        String value = data.get(field);
        if (value.isEmpty() && field.equals("dinfo"))
            value = data.get("lloc.dinfo");

        byte[] bs = null;
        try {bs = Base64.decode(value, Base64.NO_WRAP);} catch (Exception e) {}
        // An undecodable value starts a fresh record of len zero bytes; len is reloaded because
        // the loop consumed it.
        if (bs == null)
        {
            field = "";
            while (len-- > 0) field += "00";
            len = param.getInt("len");
            bs = Hex.hexToBytes(field);
        }
        else if (bs.length < len){
            byte[] btmp = new byte[len];
            int i;
            for (i=0; i<bs.length; i++) btmp[i] = bs[i];
            for (; i<len; i++) btmp[i] = 0;
            bs = btmp;
        }

        byte[] ret = null;
        // Invalid hex aborts with -1 and leaves the stored record untouched.
        try { ret = Hex.hex2byte(val); }
        catch (RuntimeException e)
        {
            e.printStackTrace();  return -1;
        }
        // val must supply at least size bytes, and any extra is ignored; for example, size 2 with
        // "A1B2C3" writes A1 B2.
        if (ret.length < size) return -1;
        for (int i=0; i<size; i++) bs[pos+i] = ret[i];

        try {
            field = Base64Encoder.encode(bs);
            if (param.get("field").equals("dinfo"))
                data.set("lloc.dinfo", field);
            else
                data.set(param.get("field"), field);
        } catch (Exception e) {}

        return 0;
    }
}
