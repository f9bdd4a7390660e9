package oracle.ias.upgrade.config.oaam;

import java.nio.charset.StandardCharsets;

/**
 * Base64 helpers of the plug-in: the keystore passwords are held in Base64 in the properties, and
 * the migrated key is stored in Base64.
 */
public class Base64 {

    /**
     * Decodes a Base64 string to the text it holds; null gives null.
     */
    public static String decodeBase64(String encoded) {
        if (encoded == null) {
            return null;
        }
        // Invalid Base64 throws IllegalArgumentException. The decoded bytes are read as UTF-8
        // text.
        return new String(java.util.Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
    }

    /**
     * Uses the basic alphabet with no line breaks, and gives bytes, not a String.
     */
    public static byte[] encodeBase64(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }
}
