/*
 * Parses and formats decimal strings with at most two fraction digits as whole hundredths held in
 * a long, and normalizes plain integer strings for the quantity fields. Amount helpers go through
 * parseAmount (positive only) or formatAmount (signed), then formatMinorUnits for output. The
 * display and signed helpers fall back to the integer quantity string when the amount is null,
 * empty or invalid. Nothing is stored, so every method is stateless.
 */
package cn.telrenix.im.crystalgift.entity;

import java.math.BigInteger;
import java.util.regex.Pattern;

/** Decimal string money helper. Amounts are handled as int64 minor units. */
public final class BrickQuantity {
    private static final BigInteger MAX_INT64 = BigInteger.valueOf(Long.MAX_VALUE);
    private static final BigInteger MIN_INT64 = BigInteger.valueOf(Long.MIN_VALUE);
    private static final BigInteger HUNDRED = BigInteger.valueOf(100L);
    /**
     * Signed form used by formatAmount; it needs a digit before any dot and one or two after it,
     * so ".5", "5." and "1.234" fail.
     */
    private static final Pattern AMOUNT_PATTERN =
            Pattern.compile("-?[0-9]+(?:\\.[0-9]{1,2})?");
    /**
     * Same without the sign; it still admits zero, which parseAmount rejects separately.
     */
    private static final Pattern POSITIVE_AMOUNT_PATTERN =
            Pattern.compile("[0-9]+(?:\\.[0-9]{1,2})?");

    private BrickQuantity() {
    }

    /**
     * Returns hundredths: "12.5" pads to "50", giving 12*100+50 = 1250, and "007.1" gives 710.
     * Null, negatives, zero, "0.00" and anything above Long.MAX_VALUE hundredths throw
     * IllegalArgumentException.
     */
    public static long parseAmount(String value) {
        if (value == null || !POSITIVE_AMOUNT_PATTERN.matcher(value).matches()) {
            throw new IllegalArgumentException("invalid diamond amount");
        }
        String[] parts = value.split("\\.", -1);
        String fraction = parts.length == 1 ? "" : parts[1];
        // Padding makes one fraction digit mean tens of hundredths, so "0.5" becomes 50 and not 5.
        while (fraction.length() < 2) {
            fraction += "0";
        }
        BigInteger result = new BigInteger(parts[0]).multiply(HUNDRED);
        if (!fraction.isEmpty()) {
            result = result.add(new BigInteger(fraction));
        }
        if (result.signum() <= 0 || result.compareTo(MAX_INT64) > 0) {
            throw new IllegalArgumentException("diamond amount is out of range");
        }
        return result.longValue();
    }

    /**
     * True exactly when parseAmount accepts the string, since parseAmount already rejects zero and
     * negatives.
     */
    public static boolean isPositiveAmount(String value) {
        try {
            return parseAmount(value) > 0;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * A non-empty amount alone decides, so an invalid amount gives false even if legacy is a
     * positive integer; legacy is checked only when amount is null or empty.
     */
    public static boolean isPositiveAmountOrLegacy(String amount, String legacy) {
        return amount != null && !amount.isEmpty()
                ? isPositiveAmount(amount) : isPositive(legacy);
    }

    /**
     * Accepts negatives and zero and returns the canonical two-digit form: "-3.5" gives -350 and
     * "-3.50", and "-0" gives "0.00" because negating zero leaves no sign. Results outside the
     * long range in hundredths throw.
     */
    public static String formatAmount(String value) {
        if (value == null || !AMOUNT_PATTERN.matcher(value).matches()) {
            throw new IllegalArgumentException("invalid diamond amount");
        }
        boolean negative = value.charAt(0) == '-';
        String digits = negative ? value.substring(1) : value;
        String[] parts = digits.split("\\.", -1);
        String fraction = parts.length == 1 ? "" : parts[1];
        while (fraction.length() < 2) {
            fraction += "0";
        }
        BigInteger result = new BigInteger(parts[0]).multiply(HUNDRED);
        if (!fraction.isEmpty()) {
            result = result.add(new BigInteger(fraction));
        }
        if (negative) {
            result = result.negate();
        }
        if (result.compareTo(MIN_INT64) < 0 || result.compareTo(MAX_INT64) > 0) {
            throw new IllegalArgumentException("diamond amount is out of range");
        }
        return formatMinorUnits(result);
    }

    public static String formatMinorUnits(long value) {
        return formatMinorUnits(BigInteger.valueOf(value));
    }

    /**
     * Splits the magnitude so the sign is printed once: 1205 gives "12.05" and -5 gives "-0.05";
     * the added zero keeps remainders below ten at two digits.
     */
    private static String formatMinorUnits(BigInteger value) {
        BigInteger abs = value.abs();
        BigInteger[] split = abs.divideAndRemainder(HUNDRED);
        return (value.signum() < 0 ? "-" : "")
                + split[0] + "." + (split[1].intValue() < 10 ? "0" : "") + split[1];
    }

    /**
     * An amount that is present but fails formatAmount is ignored and the quantity is shown
     * instead, as a bare integer without decimals.
     */
    public static String displayAmount(String amount, String quantity) {
        if (amount != null && !amount.isEmpty()) {
            try {
                return formatAmount(amount);
            } catch (IllegalArgumentException ignored) {}
        }
        return display(quantity);
    }

    public static String signedAmount(String amount, String quantity) {
        if (amount != null && !amount.isEmpty()) {
            try {
                String formatted = formatAmount(amount);
                // Only strictly positive results get "+", so zero stays "0.00".
                return formatted.startsWith("-") || "0.00".equals(formatted)
                        ? formatted : "+" + formatted;
            } catch (IllegalArgumentException ignored) {}
        }
        return signed(quantity);
    }

    /**
     * Normalizes a positive amount, such as "3" to "3.00", or returns null for anything
     * parseAmount rejects.
     */
    public static String positiveAmount(String value) {
        try {
            return formatMinorUnits(parseAmount(value));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Multiplies in hundredths so no rounding occurs: "0.25" with count 4 is 25*4 = 100, giving
     * "1.00". Returns null for a count of zero or less, an invalid value, or a product above
     * Long.MAX_VALUE.
     */
    public static String multiplyAmount(String value, int count) {
        if (count <= 0) return null;
        try {
            BigInteger result = BigInteger.valueOf(parseAmount(value))
                    .multiply(BigInteger.valueOf(count));
            return result.compareTo(MAX_INT64) <= 0 ? formatMinorUnits(result) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Integer strings only: "1.5" makes BigInteger throw and gives false, as does null.
     */
    public static boolean isPositive(String value) {
        try {
            return value != null && new BigInteger(value).signum() > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Normalizes an integer string through BigInteger, so "007" and "+7" both give "7"; null or
     * non-integer text gives "0".
     */
    public static String display(String value) {
        try {
            return value == null ? "0" : new BigInteger(value).toString();
        } catch (NumberFormatException e) {
            return "0";
        }
    }

    /**
     * Prefixes "+" only to positive values; zero and negatives pass through as display returns
     * them.
     */
    public static String signed(String value) {
        String display = display(value);
        return isPositive(display) ? "+" + display : display;
    }

    /**
     * Returns the canonical form of an integer in 1..Long.MAX_VALUE, else null; catching
     * RuntimeException also covers the NullPointerException BigInteger throws for null.
     */
    public static String positiveInt64(String value) {
        try {
            BigInteger result = new BigInteger(value);
            if (result.signum() <= 0 || result.compareTo(MAX_INT64) > 0) return null;
            return result.toString();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Whole-unit counterpart of multiplyAmount: "5" with count 3 gives "15", and any product above
     * Long.MAX_VALUE gives null.
     */
    public static String multiplyPositiveInt64(String value, int count) {
        String parsed = positiveInt64(value);
        if (parsed == null || count <= 0) return null;
        BigInteger result = new BigInteger(parsed).multiply(BigInteger.valueOf(count));
        return result.compareTo(MAX_INT64) <= 0 ? result.toString() : null;
    }
}
