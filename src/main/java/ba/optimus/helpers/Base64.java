package ba.optimus.helpers;

/**
 * Decoding of Base64 text stored by the app, such as the order signature PNG.
 */
public class Base64 {

    /**
     * Decodes Base64 bytes with android.util.Base64's DEFAULT flags, so the line breaks that
     * encodeToString(bytes, DEFAULT) puts in are accepted. Bad input throws
     * IllegalArgumentException.
     */
    public static byte[] decode(byte[] input) {
        return android.util.Base64.decode(input, android.util.Base64.DEFAULT);
    }
}
