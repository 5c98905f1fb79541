/*
 * Holds one static helper that signs a string with HMAC-SHA1 through the JDK's Mac API.
 */
package com.velberia.xgoversea.android.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SHA1Util {

    /**
     * HMAC-SHA1 of data keyed with key, as lowercase hex.
     */
    public static String HmacSHA1EncryptByte(String data, String key) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        // Key and data are both encoded as UTF-8.
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
            // %02x pads each byte to two digits and treats it as unsigned: 10 gives 0a and -1
            // gives ff, so 20 bytes make 40 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
