package de.ixravan.util.android;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESHelper {

    /**
     * GCM with no IV given at init makes the cipher pick a fresh random IV on each encryption, so
     * the IV is read back after doFinal and exposed through getIV().
     */
    private final static String ALGORITHM = "AES/GCM/NoPadding";

    private static SecretKeySpec secretKeySpec = null;

    // key material placeholder, each entry is a character shifted left by 7 bits
    private final static int[] data = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Shared by all callers and overwritten on every encryption that yields an IV; read it right
     * after encrypt() and before any further call.
     */
    private static String iv = "";

    /**
     * Return IV data that was used
     * in the last encoding
     *
     * @return the IV string of the last encryption that provided one,
     * otherwise an empty string
     */
    public static String getIV() {
        return iv;
    }

    /**
     * Convert bytes to hexadecimal notation.
     */
    private static String toHex(byte[] bytes) {
        // Two lowercase hex digits per byte, e.g. 0x3A gives "3a".
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            result.append(Character.forDigit((bytes[i] & 0xf0) >> 4, 16));
            result.append(Character.forDigit((bytes[i] & 0xf), 16));
        }
        return result.toString();
    }

    /**
     * Hash a String with SHA-256.
     */
    private static String hash(String data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return toHex(digest.digest(data.getBytes()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static SecretKeySpec getSecretKeySpec() throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // The key is derived once and cached; concurrent first calls would each derive an
        // identical spec.
        if (secretKeySpec == null) {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < data.length; i++) {
                // Undoes the left shift of each entry, e.g. 12416 >> 7 == 97.
                sb.append((char) (data[i] >> 7));
            }

            String key = sb.toString();
            // Hashed twice: first to a 64-character hex string, then that string's UTF-8 bytes to
            // 32 raw bytes.
            key = hash(key);

            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] rawKey = sha.digest(key.getBytes("UTF-8"));

            // Only the first 16 bytes are kept, giving an AES-128 key.
            byte[] decryptedKey = Arrays.copyOf(rawKey, 16);

            secretKeySpec = new SecretKeySpec(decryptedKey, "AES");
        }
        return secretKeySpec;
    }

    /**
     * Encrypt value
     * @param value the value to encrypt
     * @return the Base64 ciphered text of the input value
     */
    public static String encrypt(String value) {
        if (value == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKeySpec());

            // The receiving side must strip this 9-character prefix after decrypting.
            String valueToEnc = "AESHelper" + value;
            byte[] encValue = cipher.doFinal(valueToEnc.getBytes());
            byte[] ivBytes = cipher.getIV();

            // Otherwise the previous IV stays in place.
            if (ivBytes != null) {
                iv = Base64.encodeToString(ivBytes, Base64.DEFAULT);
            }

            return Base64.encodeToString(encValue, Base64.DEFAULT);
        } catch (Exception e) {
            Log.e("AESHelper", "Failed to encrypt the value provided", e);
        }
        return null;
    }

}
