/*
 * Checks which UtilsVar setters store their JSON text under gsFile at once and which wait for
 * save(); load() rereads that stored text, so an unsaved width is lost while a saved one survives.
 */
package com.mivenex.export;

import com.mivenex.Utils.DbUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * The small app variables: one JSON text under "var.cfg" in the app database.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilsVarTest
{
    @Test
    public void settersSaveAtOnceAndNamedValuesWaitForSave() throws Exception
    {
        UtilsVar.setBTMac("T1", "AA:BB:CC:DD:EE:FF");
        UtilsVar.setString("lpaswd.locknumber", "1234");
        // Read straight from the database before any save(), showing setBTMac has already written.
        String saved = DbUtil.getInstance().getString(UtilsVar.gsFile);
        assertEquals("AA:BB:CC:DD:EE:FF", new JSONObject(saved).getJSONObject("btmac").getString("T1"));

        // screen size is only kept once save() runs
        String kept = UtilsVar.getString("screen.width");
        UtilsVar.setWidth(4801);
        UtilsVar.load();
        assertEquals(kept, UtilsVar.getString("screen.width"));
        UtilsVar.setWidth(4801);
        UtilsVar.save();
        UtilsVar.load();
        assertEquals(4801, UtilsVar.getInt("screen.width"));
        assertEquals("AA:BB:CC:DD:EE:FF", UtilsVar.getBTMac("T1"));
        assertEquals("1234", UtilsVar.getString("lpaswd.locknumber"));
        // A tid with no stored MAC gives an empty string.
        assertEquals("", UtilsVar.getBTMac("T2"));
    }
}
