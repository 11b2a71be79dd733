package com.motorola.ptt.ptx.app;

/**
 * Base64 for PTX items (vCards and MyInfo arrive Base64 encoded).
 */
public class Base64 {

    /** Decodes, skipping line breaks and any other character outside the Base64 alphabet. */
    public static byte[] decodeBase64(byte[] data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
