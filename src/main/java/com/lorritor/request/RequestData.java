/*
 * Carries one request's URL and body, plus the key, iv and salt that parseResponse uses to decrypt
 * the reply. The constructor leaves these null.
 */
package com.lorritor.request;

import java.io.Serializable;

public class RequestData implements Serializable {
    public String url;

    public String body;

    public byte[] key;

    public byte[] iv;

    public byte[] salt;

    public RequestData(String url, String body) {
        this.url = url;
        this.body = body;
    }
}
