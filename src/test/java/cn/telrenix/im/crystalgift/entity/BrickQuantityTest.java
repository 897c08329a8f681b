/*
 * Pins BrickQuantity's amount rules. Amounts are unsigned decimal strings with at most two places,
 * held as long hundredths, so the largest is Long.MAX_VALUE hundredths and one more hundredth is
 * refused. Signed formatting reaches one hundredth further on the negative side. Legacy integer
 * quantities have their own helpers, which the amount helpers fall back on when an amount is
 * missing, or, for display and sign, malformed.
 */
package cn.telrenix.im.crystalgift.entity;

import static cn.telrenix.im.crystalgift.entity.BrickQuantity.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class BrickQuantityTest {
    private static final String MAX = "92233720368547758.07"; // Long.MAX_VALUE minor units

    @Test
    public void parseAcceptsPositiveAmountsWithAtMostTwoDecimals() {
        // "12.5" is 12 whole and 50 hundredths, so 1250. "007.10" drops its leading zeros, giving
        // 710.
        assertEquals(1250, parseAmount("12.5"));
        assertEquals(1, parseAmount("0.01"));
        assertEquals(700, parseAmount("7"));
        assertEquals(710, parseAmount("007.10"));
        assertEquals(Long.MAX_VALUE, parseAmount(MAX));
        // Rejected: null, empty, zero, signs, a point without digits on one side, whitespace, a
        // comma, and one hundredth past the maximum. All three entry points agree on each.
        for (String bad : new String[]{null, "", "0", "0.00", "-1", "+1", "1.234", "1.", ".5", " 1", "1,5",
                "92233720368547758.08"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> parseAmount(bad));
            assertFalse(bad, isPositiveAmount(bad));
            assertNull(bad, positiveAmount(bad));
        }
        assertTrue(isPositiveAmount("0.01"));
        assertEquals("12.50", positiveAmount("12.5"));
    }

    @Test
    public void multiplyAmountRejectsBadCountsAndOverflow() {
        assertEquals("7.50", multiplyAmount("2.50", 3));
        // 4611686018427387903 hundredths times 2 is 9223372036854775806, one below Long.MAX_VALUE,
        // so it still fits.
        assertEquals("92233720368547758.06", multiplyAmount("46116860184273879.03", 2));
        // MAX doubled overflows, so the result is null rather than a wrapped value.
        assertNull(multiplyAmount(MAX, 2));
        assertNull(multiplyAmount("2.50", 0));
        assertNull(multiplyAmount("2.50", -1));
        assertNull(multiplyAmount("1.234", 2));
    }

    @Test
    public void formatNormalisesSignedAmountsWithinInt64() {
        assertEquals("-3.50", formatAmount("-3.5"));
        assertEquals("7.00", formatAmount("007"));
        assertEquals("-0.05", formatAmount("-0.05"));
        // Negative zero formats without a sign.
        assertEquals("0.00", formatAmount("-0"));
        assertEquals("1.10", formatAmount("1.1"));
        // Long.MIN_VALUE hundredths is the negative bound; one hundredth lower is refused.
        assertEquals("-92233720368547758.08", formatAmount("-92233720368547758.08"));
        for (String bad : new String[]{null, "", "+1", "1.234", "1.", "-92233720368547758.09", "92233720368547758.08"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> formatAmount(bad));
        }
        assertEquals("-0.05", formatMinorUnits(-5));
        assertEquals("0.07", formatMinorUnits(7));
        assertEquals("12.34", formatMinorUnits(1234));
        assertEquals("-92233720368547758.08", formatMinorUnits(Long.MIN_VALUE));
    }

    @Test
    public void displayAndSignFallBackToLegacyQuantityOnlyWhenAmountIsMissingOrMalformed() {
        // A valid amount wins and is formatted. The legacy quantity is used when the amount is
        // null, empty or malformed, and when both are unusable the result is "0".
        assertEquals("3.50", displayAmount("3.5", "9"));
        assertEquals("7", displayAmount("bad", "007"));
        assertEquals("12", displayAmount(null, "12"));
        assertEquals("0", displayAmount("", null));
        assertEquals("0", displayAmount("1.234", "1.5"));

        assertEquals("+3.50", signedAmount("3.5", "x"));
        assertEquals("-3.50", signedAmount("-3.5", "x"));
        // A negative-zero amount gives "0.00" with no sign, and a legacy "0" gives "0".
        assertEquals("0.00", signedAmount("-0", "5"));
        assertEquals("+5", signedAmount(null, "5"));
        assertEquals("-5", signedAmount("", "-5"));
        assertEquals("0", signedAmount("bad", "0"));

        assertTrue(isPositiveAmountOrLegacy("0.01", "0"));
        // A present but non-positive amount decides false without the legacy value, and "bad" does
        // too. Here the fallback happens only for a null or empty amount.
        assertFalse(isPositiveAmountOrLegacy("0", "5"));
        assertFalse(isPositiveAmountOrLegacy("bad", "5"));
        assertTrue(isPositiveAmountOrLegacy(null, "5"));
        assertTrue(isPositiveAmountOrLegacy("", "5"));
        // A legacy "1.5" is not an integer, so it is not positive.
        assertFalse(isPositiveAmountOrLegacy("", "1.5"));
        assertFalse(isPositiveAmountOrLegacy(null, null));
    }

    @Test
    public void legacyIntegerQuantities() {
        assertTrue(isPositive("1"));
        assertFalse(isPositive("-1") || isPositive("0") || isPositive("1.5") || isPositive(null));
        assertEquals("7", display("007"));
        assertEquals("-3", display("-3"));
        assertEquals("0", display(null));
        assertEquals("0", display("1.5"));
        assertEquals("+7", signed("007"));
        assertEquals("0", signed("x"));

        assertEquals("7", positiveInt64("007"));
        assertEquals("9223372036854775807", positiveInt64("9223372036854775807"));
        // 9223372036854775808 is one past Long.MAX_VALUE.
        for (String bad : new String[]{null, "0", "-1", "1.5", "9223372036854775808"}) {
            assertNull(bad, positiveInt64(bad));
        }
        assertEquals("15", multiplyPositiveInt64("5", 3));
        assertEquals("9223372036854775806", multiplyPositiveInt64("4611686018427387903", 2));
        // 4611686018427387904 times 2 is 2^63, which overflows a long.
        assertNull(multiplyPositiveInt64("4611686018427387904", 2));
        assertNull(multiplyPositiveInt64("5", 0));
        assertNull(multiplyPositiveInt64("0", 3));
    }
}
