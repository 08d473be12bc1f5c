/*
 * Turns a string into the lowercase hex text of the MD5 digest of its UTF-8 bytes.
 */
package com.edu.school.utils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Generator {

    public static String generate(String src) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(src.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff stops negative bytes from sign-extending, and %02x pads, so
                // the 16 digest bytes give 32 characters, e.g. byte -1 gives "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
