/*
 * Produces the signed body for one request and leaves the per-request secrets on the RequestData.
 * So sign must run before sending, and that same RequestData must be kept to check and decrypt the
 * answer. The HMAC key is the UTF-8 bytes of encodedKey.
 */
package com.lorritor.crypto;

import com.lorritor.request.RequestData;

import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * Signs a service request. Each request gets fresh random bytes: key (32, the HMAC key of the
 * answer), iv (16, the AES key of the answer) and salt (8, the CTR nonce of the answer), kept in
 * the RequestData so that HttpRequester can verify and decrypt the answer's payload with them.
 * <p>
 * Signed form, sent as the request body:
 * <pre>
 * {"data":      the request JSON as text,
 *  "key":       base64(key)$base64(iv),
 *  "salt":      base64(salt),
 *  "signature": base64(HMAC-SHA256(data + "$" + key + "$" + salt, UTF-8 bytes of the signing key))}
 * </pre>
 * The server checks the signature with the same signing key and answers
 * {"payload": base64(HMAC-SHA256(base64(salt) + "$" + c, key)) + "$" + c}, where
 * c = base64(AES/CTR(answer JSON, iv, salt + 8 zero bytes)).
 */
public class RequestSigner extends CryptoBase {
    /**
     * One generator shared by every request.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String sign(RequestData data) throws Exception {
        // Each call overwrites any key, iv and salt already on data, so signing one RequestData
        // twice leaves only the second set to read an answer with.
        data.key = randomBytes(32);
        data.iv = randomBytes(16);
        data.salt = randomBytes(8);
        String keys = encodePair(data.key, data.iv);
        String salt = base64Encode(data.salt);
        // The three parts are joined with "$" in this fixed order; the server rebuilds the same
        // string, so changing the order or separator makes the signature check fail.
        String content = data.body + "$" + keys + "$" + salt;
        String signature = base64Encode(hmacSha256(content.getBytes("utf-8"), encodedKey.getBytes("utf-8")));
        return new JSONObject()
                .put("data", data.body)
                .put("key", keys)
                .put("salt", salt)
                .put("signature", signature)
                .toString();
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
