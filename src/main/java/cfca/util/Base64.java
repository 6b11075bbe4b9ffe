/*
 * Base64 wrappers around java.util.Base64.
 */
package cfca.util;

/**
 * Base64编解码，解码时忽略换行等空白。
 */
public class Base64 {

    public static byte[] encode(byte[] data) {
        // Basic encoder: one line with no breaks.
        return java.util.Base64.getEncoder().encode(data);
    }

    public static byte[] decode(byte[] data) {
        // The MIME decoder skips line breaks and other characters outside the Base64 alphabet.
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
