/*
 * Checks an HMAC-SHA256 tag over a nonce and ciphertext and, only if it matches, decrypts the
 * ciphertext with AES in CTR mode into a UTF-8 string; a missing "$", a tag mismatch or an
 * exception inside the check gives an empty string.
 */
package com.lorritor.crypto;

import com.lorritor.util.DebugLog;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesSignatureVerifier extends CryptoBase {
    public static String decryptAes(byte[] source, byte[] key, byte[] nonce) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, buildIv(nonce));
        byte[] original = cipher.doFinal(source);
        return new String(original, "utf-8");
    }

    // Input format: base64(hmac)$base64(ciphertext); the HMAC covers base64(nonce)$base64(ciphertext)
    public static String verifyAndDecrypt(String signature, byte[] hashKey, byte[] key, byte[] nonce) {
        if (!signature.contains("$")) {
            return "";
        }
        // $ is escaped because split takes a regex; for "m$c" receivedMac is "m" and cipherText
        // "c", and any further $ parts are ignored.
        String[] signatureAndCipher = signature.split("\\$");
        String receivedMac = signatureAndCipher[0];
        String cipherText = signatureAndCipher[1];
        // The tag is recomputed over the caller's nonce, not one taken from the input, so a
        // different nonce fails the comparison.
        String content = base64Encode(nonce) + "$" + cipherText;
        try {
            String mac = base64Encode(hmacSha256(content.getBytes(), hashKey));
            if (!receivedMac.equals(mac)) {
                DebugLog.e("signature not same...");
                return "";
            }
            return decryptAes(base64Decode(cipherText), key, nonce);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
