/*
 * Single entry point for hashing text, handing off to CommonUtils.md5 so every caller hashes the
 * same way.
 */
package com.learn.lib.util;

/**
 * The one digest of the app: request signs and passwords (before their RSA step) both use it, and
 * the server computes the same. It is CommonUtils.md5, 32 lower-case hex characters.
 */
public class Digests {
    public static String digest(String text) {
        return CommonUtils.md5(text);
    }
}
