package com.syverio.client.google.impl.util.decode;

import java.security.GeneralSecurityException;

/**
 * Decrypts a DES-encrypted config value. No decoder is held here: decrypt always throws, so
 * callers keep the value as given.
 */
public class DESUtil {

    public static String decrypt(String data, String key) throws Exception {
        throw new GeneralSecurityException("DES decryption is not available.");
    }
}
