/*
 * Turns scores into display strings and integers. formatScore abbreviates large counts with a unit
 * suffix, found by a floor lookup in a sorted table. The percentage helpers round a float or
 * double and can append a percent sign. Every method returns a placeholder ("-", "0", 0 or -1) for
 * nonpositive input before any formatting. All methods are static and share only the suffix table.
 */
package us.brinonex.elsa.score;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class ScoreFormatter {
    /**
     * Keyed by the power of 1000 at which each suffix starts. The TreeMap keeps keys sorted, so
     * floorEntry picks the largest unit not above a value.
     */
    private static final NavigableMap<Long, String> unitSuffixes;

    static {
        unitSuffixes = new TreeMap<>();
        unitSuffixes.put(1_000L, "k");
        unitSuffixes.put(1_000_000L, "M");
        unitSuffixes.put(1_000_000_000L, "G");
        unitSuffixes.put(1_000_000_000_000L, "T");
        unitSuffixes.put(1_000_000_000_000_000L, "P");
        // 1e18 is the largest power of 1000 that fits in a long, so every positive long of at
        // least 1000 finds a floor entry.
        unitSuffixes.put(1_000_000_000_000_000_000L, "E");
    }

    /**
     * This method will format a long value into a string with relevant denomination symbols.
     * For example : 1234 will be formatted as 1.2k
     *
     * @param s long value to be transformed into a string
     * @return String representation of the long input
     */
    public static String formatScore(long s) {
        if (s <= 0) return "-";
        final long value = s;
        if (value < 1000) return Long.toString(value); //deal with easy case

        // Values reach here only when at least 1000, so an entry always exists: 1_234_567 picks
        // 1_000_000 and "M".
        Map.Entry<Long, String> e = unitSuffixes.floorEntry(value);
        Long divideBy = e.getKey();
        String suffix = e.getValue();

        // Dividing by a tenth of the unit keeps one decimal digit: 1234 / 100 = 12, and 1_234_567
        // / 100_000 = 12.
        long truncated = value / (divideBy / 10); //the number part of the output times 10
        // A decimal shows only when the integer part is one digit and the tenths digit is nonzero.
        // The right side is long division promoted to double, so 12 compares 1.2 with 1.0 and
        // gives "1.2k", 20 gives "2k", and 123 gives "12k".
        boolean hasDecimal = truncated < 100 && (truncated / 10d) != (truncated / 10);
        return hasDecimal ? (truncated / 10d) + suffix : (truncated / 10) + suffix;
    }

    /**
     * Uses US separators whatever the device locale, with at most two fraction digits when
     * keepDecimal is set and none otherwise, so 45.678f becomes "45.68" or "46". If formatting
     * throws, the raw float string is returned instead.
     */
    public static String formatPercentage(float score, boolean appendPercentage, boolean keepDecimal) {
        if (score <= 0) return "0" + (appendPercentage ? "%" : "");

        try {
            NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);
            int decimalPlaces = keepDecimal ? 2: 0;
            formatter.setMaximumFractionDigits(decimalPlaces);
            String formattedScore = formatter.format(score);
            return formattedScore + (appendPercentage ? "%" : "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return String.valueOf(score) + (appendPercentage ? "%" : "");
    }

    /**
     * Rounds like getRoundedPercentage(Float), but returns -1 rather than 0 for null or
     * nonpositive input.
     */
    public static int getRPN(Float score) {
        return getRoundedPercentage(score, true);
    }

    /**
     * Math.round on a double returns a long, which is narrowed to int here, so 49.5 becomes 50.
     */
    public static int getRoundedPercentage(Double score) {
        if (score <= 0.0) return 0;

        try {
            return (int) Math.round(score);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public static int getRoundedPercentage(Float score) {
        return getRoundedPercentage(score, false);
    }

    /**
     * Math.round on a float rounds half up to an int, so 72.5f gives 73 and 0.4f gives 0.
     */
    public static int getRoundedPercentage(Float score, boolean isRpn) {
        if (score == null || score <= 0)
            return isRpn ? -1 : 0;
        try {
            return Math.round(score);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isRpn ? -1 : 0;
    }

    public static String getRoundedStringPercent(float score) {
        return getRoundedStringPercent(score, true);
    }

    /**
     * Positive scores round half up, so 0.4f yields "0%" and 99.5f yields "100%".
     */
    public static String getRoundedStringPercent(float score, boolean appendPercentage) {
        if (score <= 0) return "0" + (appendPercentage ? "%" : "");

        try {
            return Math.round(score) + (appendPercentage ? "%" : "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return String.valueOf(score) + (appendPercentage ? "%" : "");
    }

    /**
     * The double is narrowed to float and formatted with a percent sign.
     */
    public static String getRoundedStringPercent(Double score) {
        if (score == null) return "N/A";
        return getRoundedStringPercent((float)( double) score, true);
    }
}
