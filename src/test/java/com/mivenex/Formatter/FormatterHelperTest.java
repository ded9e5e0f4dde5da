/*
 * Tests FormatterHelper's display values with field definitions built by def, which read field "v"
 * and fall back to "-". show writes the value into the shared data tree and reads it back through
 * FormatterHelper.get; set and getval are called on the same tree to check writes. The tests cover
 * the plain, bound and struct-backed paths, then date, number and text format types. Writes to the
 * app config and the swap tree are undone after each test.
 */
package com.mivenex.Formatter;

import android.util.Base64;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

/**
 * Field display values through FormatterHelper: the struct, binding and default rules, and each
 * format.type a field definition can name, grouped by kind.
 */
@RunWith(RobolectricTestRunner.class)
public class FormatterHelperTest
{
    /**
     * Shared by the calls in one test: show overwrites "v" on each call, and fields such as "raw"
     * stay until the test ends.
     */
    TreeNode data = new TreeNode();

    /**
     * An empty type sets no format.type, which gives the plain field path.
     */
    static TreeNode def(String type)
    {
        TreeNode d = new TreeNode();
        d.set("field", "v");
        d.set("defval", "-");
        if (!type.isEmpty())
            d.set("format.type", type);
        return d;
    }

    String show(TreeNode def, String value)
    {
        data.set("v", value);
        return FormatterHelper.get(def, data);
    }

    /**
     * Removes the swap key and reloads the app config, which drops the struct and lang keys that
     * the tests add.
     */
    @After
    public void end()
    {
        UtilsApp.gsSwap().erase("tnt_b");
        UtilsApp.load();
    }

    @Test
    public void structBindingDefaultAndUnknownType()
    {
        TreeNode plain = def("");
        assertEquals("x", show(plain, "x"));
        // An empty value shows the defval "-".
        assertEquals("-", show(plain, ""));
        // a binding replaces the data value
        plain.set("databind.type", "swap");
        plain.set("databind.config", "tnt_b");
        UtilsApp.gsSwap().set("tnt_b", "bound");
        // With a swap binding the value comes from gsSwap's "tnt_b", and the data's "x" is
        // ignored.
        assertEquals("bound", show(plain, "x"));
        // an unknown type passes the raw value
        assertEquals("x", show(def("nosuch"), "x"));
        // set returns -1 for an unknown type, yet it still stores the raw "y" in field v.
        assertEquals(-1, FormatterHelper.set(def("nosuch"), data, "y"));
        assertEquals("y", data.get("v"));
        TreeNode nofield = def("");
        nofield.set("field", "");
        assertEquals(-1, FormatterHelper.set(nofield, data, "z"));

        // a struct of the app config decodes the value and takes the writes
        TreeNode st = UtilsApp.gsAppCfg().node("data.struct.tnt.flag");
        st.set("type", "bits");
        st.set("field", "raw");
        st.set("len", "1");
        st.set("off", "1");
        st.set("size", "1");
        TreeNode f = def("");
        f.set("format.struct", "data.struct.tnt.flag");
        data.set("raw", Base64.encodeToString(new byte[]{2}, Base64.NO_WRAP));
        // The field is one byte with value 2 (binary 10); off 1, size 1 reads bit 1, which gives
        // "1".
        assertEquals("1", FormatterHelper.get(f, data));
        assertEquals(0, FormatterHelper.set(f, data, "0"));
        assertEquals("0", FormatterHelper.getval(f, data));
        // Writing 0 clears that bit, so the byte becomes 0, whose Base64 is "AA==", and set
        // returns 0 for a write that succeeded.
        assertEquals("AA==", data.get("raw"));
    }

    @Test
    public void dateTypes()
    {
        TimeZone tz = TimeZone.getDefault();
        // The expected strings assume UTC; the old zone is restored in finally so that other tests
        // keep theirs.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try
        {
            // 2021-03-04 05:06:07 UTC
            assertEquals("2021-03-04", show(def("date"), "1614834367"));
            // datetime takes milliseconds: the same instant times 1000.
            assertEquals("2021-03-04 05:06:07", show(def("datetime"), "1614834367000"));
            TreeNode fmt = def("date");
            fmt.set("format.fmt", "d/m");
            // "d/m" yields zero-padded day then month: 04/03.
            assertEquals("04/03", show(fmt, "1614834367"));
            // Zero counts as no date and shows the defval.
            assertEquals("-", show(def("date"), "0"));
            assertEquals("03-04 05:06", show(def("datetrip"), "1614834367"));
            assertEquals("2021-03-04", show(def("expdate"), "1614834367"));
            // 1e9 seconds and below is no expiry date
            assertEquals("-", show(def("expdate"), "1000000000"));
            // A value that is not a number passes through unchanged.
            assertEquals("never", show(def("expdate"), "never"));
        }
        finally
        {
            TimeZone.setDefault(tz);
        }
    }

    @Test
    public void numberTypes()
    {
        // The fraction is cut, not rounded: 12.7 shows as 12.
        assertEquals("12", show(def("int"), "12.7"));
        assertEquals("n/a", show(def("int"), "n/a"));
        // latlng prints six decimals.
        assertEquals("22.500000", show(def("latlng"), "22.5"));

        TreeNode mul = def("multiply");
        mul.set("format.rate", "0.1");
        mul.set("format.decimal", "1");
        // 123 × 0.1 = 12.3 at one decimal; set divides instead, 4.5 / 0.1 = 45.
        assertEquals("12.3", show(mul, "123"));
        FormatterHelper.set(mul, data, "4.5");
        assertEquals("45", data.get("v"));
        // no rate counts as 1
        assertEquals("7", show(def("multiply"), "7"));

        TreeNode bits = def("bits");
        bits.set("format.pos", "4");
        bits.set("format.size", "4");
        bits.set("format.radix", "16");
        // A5 is read in radix 16 (10100101); pos 4, size 4 takes the upper nibble A, shown in
        // decimal as 10. set puts 3 in that nibble, giving hex 35.
        assertEquals("10", show(bits, "A5"));
        FormatterHelper.set(bits, data, "3");
        assertEquals("35", data.get("v"));
        TreeNode bit = def("bits");
        bit.set("format.pos", "1");
        assertEquals("1", show(bit, "6"));
        // No size reads one bit at pos 1 of a decimal value: 6 is 110, which gives 1, and 5 is
        // 101, which gives 0.
        assertEquals("0", show(bit, "5"));
    }

    @Test
    public void textTypes()
    {
        TreeNode sub = def("sub");
        sub.set("format.start", "2");
        sub.set("format.len", "3");
        // start 2, len 3 takes characters 2 to 4; a shorter string is cut at its end, and a start
        // past the end gives "".
        assertEquals("345", show(sub, "1234567"));
        assertEquals("34", show(sub, "1234"));
        assertEquals("", show(sub, "1"));
        // All 11 digits: the first 3 and last 4 are kept and the middle 4 become stars; shorter
        // input is left as is.
        assertEquals("138****5678", show(def("phoneMask"), "13812345678"));
        assertEquals("12345", show(def("phoneMask"), "12345"));
        // Byte pairs become characters, and the trailing 00 is dropped; input that is not hex
        // passes through; set encodes the other way, "AB" to 4142.
        assertEquals("ABC", show(def("hex2asc"), "41424300"));
        assertEquals("xyz", show(def("hex2asc"), "xyz"));
        FormatterHelper.set(def("hex2asc"), data, "AB");
        assertEquals("4142", data.get("v"));

        UtilsApp.gsAppCfg().set("lang.tnt.dict.onl", "Online");
        TreeNode dict = def("dict");
        dict.set("format.dict", "lang.tnt.dict");
        // The value is looked up under format.dict plus "." plus the value; a missing key shows
        // the raw value.
        assertEquals("Online", show(dict, "onl"));
        assertEquals("off", show(dict, "off"));

        UtilsApp.gsAppCfg().set("lang.common.unit.day", "d");
        UtilsApp.gsAppCfg().set("lang.common.unit.houe", "h");
        UtilsApp.gsAppCfg().set("lang.common.unit.minute", "min");
        // 86400 + 7200 + 300 + 9 seconds gives 1d2h5min, with seconds dropped; once hours show,
        // zero minutes still show, and negative values show 0min.
        assertEquals("1d2h5min", show(def("triptime"), "" + (86400 + 2 * 3600 + 5 * 60 + 9)));
        assertEquals("1h0min", show(def("triptime"), "3600"));
        assertEquals("2min", show(def("triptime"), "125"));
        assertEquals("0min", show(def("triptime"), "-5"));

        // "data": the struct is given inline in format.param
        TreeNode pd = def("data");
        pd.set("format.param.type", "hex");
        pd.set("format.param.field", "raw");
        pd.set("format.param.len", "2");
        pd.set("format.param.pos", "1");
        pd.set("format.param.size", "1");
        data.set("raw", Base64.encodeToString(new byte[]{1, 2}, Base64.NO_WRAP));
        // The inline struct reads byte 1 of {1, 2} as hex "02"; the empty "v" plays no part.
        assertEquals("02", show(pd, ""));
    }
}
