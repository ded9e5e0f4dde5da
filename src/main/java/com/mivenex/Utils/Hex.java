package com.mivenex.Utils;

/**
 * Hex text to bytes and back for BLE frames. A char[] here is an array of byte values (0..255),
 * one per two hex digits. Hex text is written in upper case, as BleHelper.byte2hex does.
 */
public class Hex
{
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private static int digit(char ch)
    {
        // Both upper and lower case digits are accepted.
        int d = Character.digit(ch, 16);
        if (d < 0)
        {
            throw new IllegalArgumentException("Illegal hex character " + ch);
        }
        return d;
    }

    /**
     * Two hex digits per value; an odd count of digits throws IllegalArgumentException.
     */
    public static char[] decodeHex(char[] hexChars)
    {
        int len = hexChars.length;
        // This is checked before the loop, so reading the second digit never runs past the end.
        if ((len & 0x01) != 0)
        {
            throw new IllegalArgumentException("Odd number of hex characters");
        }
        // Example: "0A1B" gives two values, 10 and 27.
        char[] out = new char[len >> 1];
        for (int i = 0, j = 0; j < len; i++)
        {
            int f = digit(hexChars[j]) << 4;
            j++;
            f = f | digit(hexChars[j]);
            j++;
            out[i] = (char) (f & 0xFF);
        }
        return out;
    }

    public static char[] hex2char(String hex)
    {
        return decodeHex(hex.toCharArray());
    }

    /**
     * The low eight bits of each char, as two hex digits.
     */
    public static String char2hex(char[] data)
    {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (char c : data)
        {
            // Only the low byte is written, so a char of 0x141 gives "41".
            sb.append(DIGITS[(c >> 4) & 0x0F]);
            sb.append(DIGITS[c & 0x0F]);
        }
        return sb.toString();
    }

    public static byte[] getBytes(char[] data)
    {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++)
        {
            // The cast keeps the low eight bits. Values 128 to 255 become negative bytes.
            out[i] = (byte) data[i];
        }
        return out;
    }

    public static String encodeHexStr(byte[] data)
    {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data)
        {
            // A byte is signed and b >> 4 extends the sign. The mask removes it, so -1 gives "FF".
            sb.append(DIGITS[(b >> 4) & 0x0F]);
            sb.append(DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }

    public static String bytesToHexString(byte[] data)
    {
        return encodeHexStr(data);
    }

    public static String bytesToHex(byte[] data)
    {
        return encodeHexStr(data);
    }

    /**
     * Two hex digits per byte; bad text throws IllegalArgumentException (a RuntimeException, which
     * DataHex catches).
     */
    public static byte[] hexToBytes(String hex)
    {
        // Empty text gives an empty array.
        return getBytes(decodeHex(hex.toCharArray()));
    }

    public static byte[] hex2byte(String hex)
    {
        return hexToBytes(hex);
    }

    /**
     * Hex text of single-byte characters back to the text, e.g. "414243" gives "ABC".
     */
    public static String hexStringToString(String hex)
    {
        // ISO_8859_1 maps each byte 0 to 255 to the char of the same value, so no byte is lost.
        return new String(hexToBytes(hex), java.nio.charset.StandardCharsets.ISO_8859_1);
    }
}
