/*
 * Checks HttpRequester.parseResponse against answers encrypted by the stub IdentityServer. An
 * answer made with the request's own key must decrypt to its data. One made with a key that
 * differs in a single bit must become a failure with code 900007.
 */
package com.lorritor.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lorritor.crypto.RequestSigner;
import com.lorritor.module.BaseResponse;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.IdentityServer;

/** An answer is decrypted only when its signature matches the request's key. */
@RunWith(RobolectricTestRunner.class)
public class SignedAnswerTest {

    /**
     * Wraps the encrypted text in a payload field and parses it as the answer to request, whose iv
     * and salt were used to encrypt it.
     */
    private static BaseResponse answer(RequestData request, byte[] hashKey) throws Exception {
        String text = "{\"result\":{\"success\":\"true\",\"errorcode\":\"000000\",\"message\":\"ok\"},\"data\":{\"n\":\"7\"}}";
        String body = new JSONObject().put("payload", IdentityServer.encrypt(text, hashKey, request.iv, request.salt)).toString();
        return HttpRequester.INSTANCE.parseResponse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), request);
    }

    @Test
    public void onlyAMatchingSignatureIsDecrypted() throws Exception {
        RequestData request = new RequestData("http://127.0.0.1:9/x", "{\"body\":{}}");
        // sign fills in the request's key, iv and salt; the salt must be 8 bytes.
        RequestSigner.sign(request);
        assertEquals(8, request.salt.length);
        assertEquals("7", new JSONObject(answer(request, request.key).toJson()).getString("n"));

        byte[] otherKey = request.key.clone();
        // Flipping the lowest bit of the first byte gives a key that differs in one bit only.
        otherKey[0] ^= 1;
        BaseResponse forged = answer(request, otherKey);
        assertFalse(forged.isSuccess());
        assertEquals("900007", forged.getRet_code());
    }
}
