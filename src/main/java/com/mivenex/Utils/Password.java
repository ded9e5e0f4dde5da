package com.mivenex.Utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One-way encoding of a typed password: the SHA-1 digest of its UTF-8 bytes as 40 hex digits.
 * Callers keep the first 28 (UtilsBt.setPaswd) or fewer.
 */
public class Password
{
    public static String encode(String plain)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // SHA-1 yields 20 bytes, hence 40 hex digits for any input, the empty string included.
            return Hex.encodeHexStr(md.digest(plain.getBytes(StandardCharsets.UTF_8)));
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every Java platform must provide SHA-1, so this is not expected in practice.
            throw new IllegalStateException(e);
        }
    }
}
