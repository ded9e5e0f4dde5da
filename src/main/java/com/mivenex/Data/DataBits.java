/*
 * Reads and writes a small bit field inside a Base64-encoded byte record held in a TreeNode. The
 * param node supplies the record length, byte position, bit offset, bit count and an additive
 * adjustment. get decodes the record, pulls up to eight bits out of one byte and returns them as a
 * decimal string plus adj. set parses a decimal value, subtracts adj, writes its low bits back to
 * the same place and re-encodes the record into the data node.
 */
package com.mivenex.Data;

import android.util.Base64;

import com.mivenex.Utils.Base64Encoder;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.TreeNode;

public class DataBits implements IData {
    public String type() {  return "bits";  };

    public String get(TreeNode param, TreeNode data) {
        int len = param.getInt("len");
        int pos = param.getInt("pos");
        int off = param.getInt("off");  // 0..7
        int size = param.getInt("size");  // max 8
        int adj = param.getInt("adj");
        String field = param.get("field");

        String s_index = param.get("index");
        // A non-empty "index" replaces pos, off and size with one bit at a flat bit index; for
        // example, index 13 gives pos 1, off 5, size 1.
        if (s_index.length() > 0)
        {
            int index = param.getInt("index",16);
            pos = index/8;
            off = index % 8;
            size = 1;
        }
        if (size < 0) size = 1;
        if (pos < 0) pos = 0;
        // Rejects fields outside the record or crossing a byte boundary; for example, off 6 with
        // size 3 would need bits 6 to 8, so "0" is returned.
        if (len < 1 || pos >= len || off < 0 || off > 7 || size+off > 8)
            return "0";

        // The name "dinfo" is read from the "lloc.dinfo" key instead.
        if (field.equals("dinfo"))
            field = data.get("lloc.dinfo");
        else
            field = data.get(field);

        byte[] bs = null;
        try { bs = Base64.decode(field, Base64.NO_WRAP); } catch (Exception e) {}
        // A record that is missing, undecodable or shorter than len yields the configured
        // "defval", not "0".
        if (bs==null || bs.length < len)
            return param.get("defval");

        int bt = bs[pos];
        int ret = 0;
        // Bit off+i of the byte becomes bit i of the result; for example, byte 0b00110100 with off
        // 2 and size 3 reads bits 1,0,1, so ret is 5, and adj -1 returns "4".
        for (int i=0; i<size; i++) {
            int bi = 1 << (off+i);
            if ((bt & bi) > 0) ret += (1<<i);
        }
        return ""+(ret+adj);
    }

    public int set(TreeNode param, TreeNode data, String val) {
        int len = param.getInt("len");
        int pos = param.getInt("pos");
        int off = param.getInt("off");  // 0..7
        int size = param.getInt("size");  // max 8
        int adj = param.getInt("adj");
        String field = param.get("field");

        String s_index = param.get("index");
        if (s_index.length() > 0)
        {
            int index = param.getInt("index",16);
            pos = index/8;
            off = index % 8;
            size = 1;
        }
        if (size < 0) size = 1;
        if (pos < 0) pos = 0;
        if (field.isEmpty()) field = param.get("field");
        // Unlike get, this check does not test size+off, and failures return -1 rather than a
        // value.
        if (len < 1 || pos >= len || off < 0 || off > 7)
            return -1;

        String value = data.get(field);
        if (value.isEmpty() && field.equals("dinfo"))
            value = data.get("lloc.dinfo");

        byte[] bs = null;
        try { bs = Base64.decode(value, Base64.NO_WRAP); } catch (Exception e) {}
        // With no usable record, starts from len zero bytes built as a hex string of "00" pairs;
        // len is reread because the loop counted it down to -1.
        if (bs == null || bs.length < len)
        {
            field = "";
            while (len-- > 0) field = "00"+field;
            len = param.getInt("len");
            bs = Hex.hexToBytes(field);
        }

        int ret = 0;
        // A non-numeric val is written as 0, and bits of ret above size are dropped; for example,
        // val "6" with adj 1 stores 101 in bits off to off+2.
        try { ret = Integer.parseInt(val) - adj; } catch (NumberFormatException e) { ret = 0; }
        for (int i=0; i<size; i++) {
            int bi = 1 << i;  // value to byte bit pos
            if ((ret & bi) > 0) bs[pos] |= (1<<(off+i));
            else bs[pos] &= ~(1<<(off+i));  // invert 1<<(off+i)
        }

        // Stores under "lloc.dinfo" when the configured field is "dinfo", matching where get reads
        // it; encoding or storage errors are swallowed and 0 is still returned.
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
