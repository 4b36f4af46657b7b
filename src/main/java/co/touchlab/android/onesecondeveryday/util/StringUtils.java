/*
 * Provides a null-tolerant string equality test and a formatter that writes a number of seconds as
 * hours:minutes:seconds text for FFmpeg.
 */
package co.touchlab.android.onesecondeveryday.util;

import com.google.common.base.Joiner;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StringUtils {

    /**
     * Two nulls count as equal; one null and one non-null string never do.
     */
    public static boolean equals(String string1, String string2) {
        if (string1 == null && string2 == null) {
            return true;
        } else if (string1 != null && string2 != null) {
            return string1.equals(string2);
        } else {
            return false;
        }
    }

    public static String formatSecondsToTimeStringForFFmpeg(float seconds) {
        Locale locale = new Locale("en");
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
        // English symbols keep the decimal separator a dot on any device locale. The pattern
        // "#.###" keeps up to three decimals and drops trailing zeros.
        DecimalFormat df = new DecimalFormat("#.###", symbols);
        List<String> elements = new ArrayList<>();
        elements.add(lazyZeros((int) seconds / 3600));
        seconds %= 3600;
        elements.add(lazyZeros((int) seconds / 60));
        seconds %= 60;
        elements.add(df.format(seconds));
        // 3725.5 gives "01:02:5.5": hours and minutes are padded, but the seconds part is not.
        return Joiner.on(":").join(elements);
    }

    /**
     * Pads single-digit values only, so 7 becomes "07" and 123 stays "123".
     */
    private static String lazyZeros(int val) {
        String res = Integer.toString(val);
        if(res.length() == 1) {
            res = "0" + res;
        }
        return res;
    }

}
