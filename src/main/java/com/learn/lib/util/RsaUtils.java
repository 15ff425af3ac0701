/*
 * Reads a PEM public key from the assets on every call, strips it to its Base64 body, rebuilds the
 * key, encrypts the UTF-8 text with it and returns the result as Base64.
 */
package com.learn.lib.util;

import android.util.Base64;

import com.learn.lib.app.RouterApplication;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts login and identity parameters for the server with the public key in an asset (PEM,
 * X.509 SubjectPublicKeyInfo): RSA/ECB/PKCS1Padding, Base64 without line breaks. Null on failure.
 */
public class RsaUtils {
    public static String encrypt(String text, String keyAsset) {
        if (text == null) return null;
        try {
            InputStream in = RouterApplication.getInstance().getAssets().open(keyAsset);
            String pem = new String(IoUtils.toByteArray2(in), "UTF-8");
            IoUtils.closeQuietly(in);
            // The first pattern drops the BEGIN/END armour lines and the second removes line
            // breaks and spaces, so the Base64 decodes as one block.
            String body = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(body, Base64.DEFAULT)));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // PKCS#1 padding caps the text at the key size in bytes minus 11, e.g. 245 bytes for a
            // 2048-bit key. Longer text makes doFinal throw, and the method returns null.
            return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
