package co.touchlab.ir.util;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Hashing for issue reports (the short stack-trace key).
 */
public class Hash {
    /**
     * Lower-case hex MD5 of the UTF-8 bytes of s.
     */
    public static String md5(String s) {
        return DigestUtils.md5Hex(s);
    }
}
