package com.mivenex.Utils;

import java.util.Locale;
import java.util.UUID;

/**
 * Identifiers of this client: a random id made on first use and kept in the app database, of
 * which a 7-byte part serves as the client's BLE address in pairing frames, and fresh ids for new
 * records.
 */
public class UtilsUUID
{
    static final String gsKey = "sys.client_uuid";

    /**
     * 32 upper-case hex digits, the same on every call until the app data is cleared.
     */
    public static String getClientSSN()
    {
        String id = DbUtil.getInstance().getString(gsKey);
        // Empty means no id is stored yet, so one is made once and saved, and later calls return
        // it.
        if (id.isEmpty())
        {
            // Removing the dashes turns the 36-character UUID into 32 hex digits; Locale.US keeps
            // upper-casing independent of the device language.
            id = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
            DbUtil.getInstance().setString(gsKey, id);
        }
        return id;
    }

    /**
     * 14 hex digits (7 bytes): "03" + 14 digits of password + this fills the 15-byte password
     * frame, as "02" + 28 digits does.
     */
    public static String getClientBtMac()
    {
        // The first 14 of the 32 digits: "0123456789ABCDEF…" gives "0123456789ABCD".
        return getClientSSN().substring(0, 14);
    }

    public static String getUUID()
    {
        return UUID.randomUUID().toString();
    }
}
