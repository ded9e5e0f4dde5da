package com.mivenex.ble;

/**
 * Payload cipher of the pke modules (BleNx01): encodes the 8-byte command of a frame with the
 * module's key (module.NN.C6). The cipher itself is not in the tree, so no payload is encoded.
 */
public class Ntx
{
    /**
     * @param key module key, config module.NN.C6
     * @param cmd command, 16 hex characters
     * @return the encoded command as 16 hex characters; "" while the cipher is missing
     */
    public String NtxEncode(String key, String cmd)
    {
        // Every key and command give the same empty string; neither argument is read.
        return "";
    }
}
