/*
 * Hashes text with MD5 and returns the 16-byte digest as 32 lowercase hex characters.
 */
package co.touchlab.android.onesecondeveryday.util;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class MD5
{
    public static String encode(String text)
    {
        return (new String(Hex.encodeHex(DigestUtils.md5(text)))).toLowerCase();
    }
}
