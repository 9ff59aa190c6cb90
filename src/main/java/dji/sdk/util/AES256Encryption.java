package dji.sdk.util;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 in CBC mode with PKCS5 padding. The key is the SHA-256 digest of the string key; the
 * random IV goes in front of the encrypted bytes.
 */
public class AES256Encryption {
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final int IV_LEN = 16;

    public static byte[] encrypt(byte[] data, String key) throws Exception {
        byte[] iv = new byte[IV_LEN];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, key(key), new IvParameterSpec(iv));
        return BytesUtil.arrayComb(iv, cipher.doFinal(data));
    }

    public static byte[] decrypt(byte[] data, String key) throws Exception {
        if (data.length < IV_LEN) {
            throw new IllegalArgumentException("too short");
        }
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, key(key), new IvParameterSpec(data, 0, IV_LEN));
        return cipher.doFinal(data, IV_LEN, data.length - IV_LEN);
    }

    /** Whether this runtime can use 256-bit AES keys. */
    public static boolean isValid() {
        try {
            return Cipher.getMaxAllowedKeyLength("AES") >= 256;
        } catch (Exception e) {
            return false;
        }
    }

    private static SecretKeySpec key(String key) throws Exception {
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.getBytes("utf-8")), "AES");
    }
}
