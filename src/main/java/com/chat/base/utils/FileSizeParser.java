/*
 * Turns size strings into byte counts, returning 0 for anything unusable. parseLegacySize reads a
 * value with a dot as KiB and multiplies it by 1024. It then hands the result to parseBytes, which
 * drops fractions and rejects negatives and values above Long.MAX_VALUE.
 */
package com.chat.base.utils;

import java.math.BigDecimal;
import java.math.BigInteger;

public final class FileSizeParser {
    private FileSizeParser() {
    }

    /**
     * Accepts both legacy decimal KiB values and the current exact byte string.
     */
    public static long parseLegacySize(String raw) {
        if (raw == null || !raw.contains(".")) {
            return parseBytes(raw);
        }
        try {
            // For example, "1.5" becomes 1536.0 and then 1536, and "0.001" becomes 1.024 and then
            // 1.
            return parseBytes(new BigDecimal(raw.trim())
                    .multiply(BigDecimal.valueOf(1024))
                    .toPlainString());
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * A missing, malformed, negative or overflowed value yields 0.
     */
    public static long parseBytes(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return 0;
        }
        try {
            BigDecimal decimal = new BigDecimal(raw.trim());
            if (decimal.signum() < 0) {
                return 0;
            }
            // toBigInteger drops the fraction, so "12.9" gives 12.
            BigInteger bytes = decimal.toBigInteger();
            // This check runs before longValue because longValue would keep only the low 64 bits
            // of a larger value.
            if (bytes.compareTo(BigInteger.valueOf(Long.MAX_VALUE)) > 0) {
                return 0;
            }
            return bytes.longValue();
        } catch (NumberFormatException | ArithmeticException ignored) {
            return 0;
        }
    }
}
