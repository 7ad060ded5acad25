/*
 * Computes MD5 digests and renders them as uppercase hexadecimal text.
 */
package com.lanmelix.collect;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils{
    public static String label = "";
    public static String tag = "";
    public static String extra = "";
    public static String version = "1";
    public static boolean verbose = false;

    public static String hexByte(byte b) {
        String ret = "";
        String hex = "0123456789ABCDEF";
        // The mask after the shift drops sign bits from negative bytes: (byte)0xAF gives b0=10 and
        // b1=15, so "AF".
        int b0 = (b>>4) & 0xf;
        int b1 = b & 0xf;
        ret = hex.substring(b0, b0+1) + hex.substring(b1,b1+1);
        return ret;
    }

    public static String toHexString(byte[] b) {
        StringBuffer buf = new StringBuffer("");
        for(int i=0;i<b.length;i++) {
            buf.append(hexByte(b[i]));
        }
        return buf.toString();
    }

    public static String md5(byte[] b) throws NoSuchAlgorithmException{
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(b);
        // A 16-byte digest always yields 32 hex characters.
        return toHexString(md.digest());
    }

    public static String md5String(String str) throws NoSuchAlgorithmException {
        // Null or empty input returns null, not a hash; getBytes uses the platform default
        // charset.
        if(str==null || str.isEmpty()) return null;
        return md5(str.getBytes());
    }
}
