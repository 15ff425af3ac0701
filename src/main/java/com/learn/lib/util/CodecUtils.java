/*
 * Symmetric encode and decode of whole byte arrays with one AES key and IV held in the class, so
 * decode turns what encode returned back into the same bytes.
 */
package com.learn.lib.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's own byte codec, used between its writers and readers: canvas files (gzip, then
 * encode), the city.data asset and IM command text (encode, then Base64). AES/CBC/PKCS5Padding
 * under a fixed app key, so even empty input gives a non-empty block. Null on failure.
 */
public class CodecUtils {
    private static final byte[] KEY = "tutorly.codec.k1".getBytes();
    private static final byte[] IV = "tutorly.codec.iv".getBytes();

    public static byte[] encode(byte[] data) {
        return run(Cipher.ENCRYPT_MODE, data);
    }

    public static byte[] decode(byte[] data) {
        return run(Cipher.DECRYPT_MODE, data);
    }

    /**
     * A new Cipher per call keeps concurrent callers from sharing cipher state. Output is padded
     * up to the next multiple of 16 bytes, e.g. 20 input bytes encode to 32. Decoding bytes that
     * encode did not produce usually fails the padding check and returns null.
     */
    private static byte[] run(int mode, byte[] data) {
        if (data == null) return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
