/*
 * Computes MD5 hex digests of strings or files through MessageDigest and Md5Utils. Any failure
 * returns an empty string instead of an exception.
 */
package com.lorritor.util;

import com.lanmelix.collect.Md5Utils;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class Md5 {

    /**
     * Hashes the UTF-8 bytes; a null text throws inside the try and yields "".
     */
    public static String encrypt(String text) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            md5.update(text.getBytes("UTF-8"));

            return Md5Utils.toHexString(md5.digest());

        } catch (Exception e) {
        }

        return "";
    }

    /**
     * Streams the file in 1 KB chunks and closes it through try-with-resources. A missing or
     * unreadable file yields "".
     */
    public static String encryptFile(File file) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();

            try (FileInputStream fis = new FileInputStream(file)) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = fis.read(buffer)) > 0) {
                    md.update(buffer, 0, length);
                }
            }

            return Md5Utils.toHexString(md.digest());
        } catch (Exception e) {
        }
        return "";
    }
}
