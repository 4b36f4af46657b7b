/*
 * Accepts a code when it matches, ignoring case, the first five characters of MD5.encode applied
 * to the email plus a fixed suffix.
 */
package co.touchlab.android.onesecondeveryday.util;

public class BillingUtils
{
  public static boolean checkKickstarterCode(String email, String code)
  {
    String miniHash = MD5.encode(email + "secrettext").substring(0, 5);
    return miniHash.equalsIgnoreCase(code);
  }
}
