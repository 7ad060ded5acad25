/*
 * Shared helpers for the verifier: HMAC-SHA256, AES-CTR IV construction and base64 without line
 * wraps, plus encodePair which joins two byte arrays in the same "a$b" form the verifier splits.
 */
package com.lorritor.crypto;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoBase {
    static String encodedKey = "PRIVATE_KEY_PLACEHOLDER";

    protected static byte[] hmacSha256(byte[] source, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException {
        SecretKeySpec signingKey = new SecretKeySpec(key, "HmacSHA256");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(signingKey);
        return mac.doFinal(source);
    }

    // An 8-byte nonce is padded with an 8-byte zero counter to form the 16-byte IV
    protected static IvParameterSpec buildIv(byte[] nonce) {

        // For an 8-byte nonce n0..n7 the IV is n0..n7 followed by these eight zero bytes; a
        // 16-byte nonce is used as the IV directly and any other length throws RuntimeException.
        byte[] inc = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        if (nonce.length == 8) {
            byte[] dest = new byte[nonce.length + inc.length];
            System.arraycopy(nonce, 0, dest, 0, nonce.length);
            System.arraycopy(inc, 0, dest, nonce.length, inc.length);
            return new IvParameterSpec(dest);
        } else if (nonce.length == 16) {
            return new IvParameterSpec(nonce);
        } else {
            throw new RuntimeException("nonce length must be 8 or 16");
        }
    }

    protected static String encodePair(byte[] bytes1, byte[] bytes2) {
        StringBuilder sb = new StringBuilder();
        sb.append(base64Encode(bytes1)).append("$").append(base64Encode(bytes2));
        return sb.toString();
    }

    protected static String base64Encode(byte[] source) {
        // NO_WRAP leaves out line breaks, so an encoded tag can be compared directly with the
        // received one and a nonce can be joined with "$".
        return Base64.encodeToString(source, Base64.NO_WRAP);
    }

    protected static byte[] base64Decode(String source) {
        return Base64.decode(source,Base64.NO_WRAP);
    }
}
