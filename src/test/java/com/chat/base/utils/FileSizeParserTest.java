/*
 * Pins down two size parsers that return 0 instead of failing. parseBytes reads a byte count as a
 * number, keeping only its integer part. parseLegacySize reads a plain integer as bytes, but
 * treats a value with a decimal point as KiB and multiplies it by 1024.
 */
package com.chat.base.utils;

import static com.chat.base.utils.FileSizeParser.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FileSizeParserTest {
    @Test
    public void parseBytesYieldsZeroForMissingMalformedNegativeOrOverflowedValues() {
        assertEquals(12, parseBytes("12"));
        assertEquals(34, parseBytes(" 34 "));
        // The fraction is truncated, not rounded: 12.9 gives 12. Exponent notation is read as a
        // number too, so 1e3 gives 1000.
        assertEquals(12, parseBytes("12.9"));
        assertEquals(1000, parseBytes("1e3"));
        assertEquals(Long.MAX_VALUE, parseBytes("9223372036854775807"));
        // A negative value, a non-number, or Long.MAX_VALUE + 1 all collapse to 0 rather than
        // throwing or wrapping.
        for (String bad : new String[]{null, "", "  ", "-1", "abc", "9223372036854775808"}) {
            assertEquals(bad, 0, parseBytes(bad));
        }
    }

    @Test
    public void onlyADecimalPointMarksALegacyKibValue() {
        assertEquals(12, parseLegacySize("12"));
        // 1.5 × 1024 = 1536. For "1.0005", 1.0005 × 1024 = 1024.512, which truncates to 1024.
        assertEquals(1536, parseLegacySize("1.5"));
        assertEquals(2048, parseLegacySize(" 2.0 "));
        assertEquals(1024, parseLegacySize("1.0005"));
        // The product is exact: 9007199254740991 × 1024 = 9223372036854774784, and 0.999 × 1024 =
        // 1022.976, giving 9223372036854775806 after truncation.
        assertEquals(9223372036854775806L, parseLegacySize("9007199254740991.999"));
        // 9007199254740992 × 1024 = 2^63, one past Long.MAX_VALUE, so this value overflows and
        // yields 0. A negative value or letters around the point also give 0.
        for (String bad : new String[]{null, "-1.5", "a.b", "9007199254740992.0"}) {
            assertEquals(bad, 0, parseLegacySize(bad));
        }
    }
}
