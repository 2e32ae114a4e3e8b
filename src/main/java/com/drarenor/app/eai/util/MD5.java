package com.drarenor.app.eai.util;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 digest used for the digi-key header.
 */
public class MD5 {

    /**
     * Lower-case hex MD5 of the string's UTF-8 bytes.
     */
    public static String generate(String text) {
        // Always 32 hex digits, two for each of the 16 digest bytes.
        return DigestUtils.md5Hex(text);
    }
}
