/*
 * Turns microsecond counts, given as a Long or as text, into seconds as a Float, returning null
 * for absent or unparsable input, and rounds values half-up to a number of decimal places through
 * BigDecimal.
 */
package us.brinonex.elsa.utils;

import java.math.BigDecimal;

public class FloatUtils {

    //get Float from microseconds
    public static Float getFloatFromMicros(Long micros) {
        try {
            if (micros == null) {
                return null;
            }
            // Divides by one million: 2500000 becomes 2.5; a float keeps about seven significant
            // digits, so large counts lose their low digits.
            return (Float.valueOf(micros))/1000000;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    //get Float from string microseconds
    public static Float getFloatFromMicros(String micros) {
        try {
            if (StringUtils.isNullOrEmpty(micros)) {
                return null;
            }
            // "1500000" parses to 1.5; text that is not a number makes Float.valueOf throw and the
            // method returns null.
            return (Float.valueOf(micros))/1000000;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Float round(float value, int places){
        // Starting from Float.toString keeps the short decimal form: 2.675f rounds to 2.68 at two
        // places, where the exact binary value 2.67499995... would give 2.67.
        BigDecimal bigDecimal = new BigDecimal(Float.toString(value));
        BigDecimal resultDecimal = bigDecimal.setScale(places, BigDecimal.ROUND_HALF_UP);
        return resultDecimal.floatValue();
    }

    public static Double roundToDouble(Float value, int places){
        // Null passes through as null; otherwise rounding matches round, returned as a Double.
        if(value == null){
            return null;
        }
        BigDecimal bigDecimal = new BigDecimal(Float.toString(value));
        BigDecimal resultDecimal = bigDecimal.setScale(places, BigDecimal.ROUND_HALF_UP);
        return resultDecimal.doubleValue();
    }
}
