/*
 * Encrypts and decrypts hex strings with AES in ECB mode without padding, reading the key string
 * from SpUtil.getInstance().getBtKey() on each call. Hex input becomes bytes, goes through one
 * cipher call and comes back as uppercase hex; on an exception the stack trace is printed, bleenc
 * returns an empty string and decrypt returns null.
 */
package com.mivenex.ble;

import com.mivenex.Utils.Hex;
import com.mivenex.Utils.SpUtil;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BleHelper {

    private static final String CipherMode = "AES/ECB/NoPadding";

    /**
     * Right-pads the key with '0' until it has at least 32 hex characters, so a null or short key
     * still yields a key; for example "AB" becomes "AB" followed by thirty zeros, while longer
     * keys are kept whole.
     */
    private static SecretKeySpec createKey(String btKey) {
        if (btKey == null) {
            btKey = "";
        }
        while (btKey.length() < 32) {
            btKey = btKey + "0";
        }
        byte[] data = Hex.hex2byte(btKey);
        SecretKeySpec key = new SecretKeySpec(data, "AES");
        return key;
    }


    public static String bleenc(String src) {
        String btKey = SpUtil.getInstance().getBtKey();
        byte[] data = null;
        byte[] enc = null;
        try {
            data = Hex.hex2byte(src);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            SecretKeySpec key = createKey(btKey);
            Cipher cipher = Cipher.getInstance(CipherMode);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // NoPadding needs the input to be a whole number of 16-byte blocks; otherwise doFinal
            // throws, enc stays null and the method returns an empty string.
            enc = cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return enc != null ? byte2hex(enc) : "";
    }

    public static byte[] decrypt(byte[] data) {
        try {
            SecretKeySpec key = createKey(SpUtil.getInstance().getBtKey());
            Cipher cipher = Cipher.getInstance(CipherMode);
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String decrypt(String src) {
        byte[] data = null;
        byte[] dec = null;
        try {
            // A non-hex string makes parseInt throw, leaving data null, so the cipher call fails
            // and this method returns null.
            data = hex2byte(src);
        } catch (Exception e) {
            e.printStackTrace();
        }
        dec = decrypt(data);
        if (dec == null) {
            return null;
        }
        return byte2hex(dec);
    }


    public static String byte2hex(byte[] b) {
        StringBuffer sb = new StringBuffer(b.length * 2);
        String tmp = "";
        for (int n = 0; n < b.length; n++) {
            // 整数转成十六进制表示
            tmp = (java.lang.Integer.toHexString(b[n] & 0XFF));
            if (tmp.length() == 1) {
                sb.append("0");
            }
            sb.append(tmp);
        }
        return sb.toString().toUpperCase(); // 转成大写
    }


    private static byte[] hex2byte(String hex) {
        if (hex == null || hex.length() < 2)
            return new byte[0];
        hex = hex.toLowerCase();
        byte[] bs = new byte[hex.length() / 2];
        for (int i = 0; i < bs.length; i += 1)
            bs[i] = (byte) (0xff & Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16));
        return bs;
    }

}
