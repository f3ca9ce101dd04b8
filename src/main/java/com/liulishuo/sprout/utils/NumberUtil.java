/*
 * Converts a Double to a Float rounded half-up to at most six decimal places; infinities and NaN
 * become 0.
 */
package com.liulishuo.sprout.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

public class NumberUtil {
    private static DecimalFormat formatter = new DecimalFormat("#.######");
    public static Float toFloat(Double value) {
        if (value.isInfinite() || value.isNaN()) {
            value = 0D;
        }
        BigDecimal number = new BigDecimal(String.valueOf(value));
        formatter.setRoundingMode(RoundingMode.HALF_UP);
        // E.g. 1.23456789 formats to "1.234568", which becomes 1.234568f.
        String str = formatter.format(number.doubleValue());

        return Float.valueOf(normalizeDecimal(str));
    }

    private static String normalizeDecimal(String result) {
        if (result == null) {
            return "";
        } else {
            // Replaces the comma that a locale may use as the decimal separator so Float.valueOf
            // can parse it, e.g. "0,5" becomes "0.5".
            return result.isEmpty() ? "" : (result.contains(",") ? result.replaceAll(",", ".") : result);
        }
    }
}
