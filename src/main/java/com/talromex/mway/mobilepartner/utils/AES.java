package com.talromex.mway.mobilepartner.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of request bodies sent to the XDM server. The key is handed over by the server
 * (see setKey); until then getKey() is empty and encrypt fails. The result is raw bytes; callers
 * Base64 it with MyBase64.
 */
public class AES {

    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static final String CHARSET = "UTF-8";

    private static volatile String key = "";

    /**
     * Empty until the server has handed a key over.
     */
    public static String getKey() {
        return key;
    }

    /**
     * The key's UTF-8 bytes are the AES key, so it must be 16, 24 or 32 bytes long. Null clears
     * it.
     */
    public static void setKey(String newKey) {
        key = (newKey == null) ? "" : newKey;
    }

    /**
     * Throws when there is no key yet or the key has a length AES does not take.
     */
    public static byte[] encrypt(String content) throws Exception {
        String k = key;
        if (k.length() == 0) {
            throw new IllegalStateException("no AES key");
        }
        SecretKeySpec keySpec = new SecretKeySpec(k.getBytes(CHARSET), ALGORITHM);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);
        return cipher.doFinal(content.getBytes(CHARSET));
    }
}
