/*
 * Checks that CrystalGiftRecordSanitizer.safeRecords returns new copies of the records with blank
 * fields filled and null rows dropped. It also checks that record_list is read instead of claims
 * whenever record_list is set, even when it is empty.
 */
package cn.telrenix.im.crystalgift.entity;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CrystalGiftRecordSanitizerTest {
    private static CrystalGiftRecord record(String uid, String name, String amount, String quantity) {
        CrystalGiftRecord r = new CrystalGiftRecord();
        // created_at is a single space, so its blank default shows.
        r.uid = uid; r.user_name = name; r.quantity_amount = amount; r.quantity = quantity; r.created_at = " ";
        return r;
    }

    @Test
    public void copiesRowsFillingBlankFieldsAndDroppingNulls() {
        CrystalGiftRecord blank = record(null, "  ", null, "\t");
        CrystalGiftDetail detail = new CrystalGiftDetail();
        detail.claims = Arrays.asList(blank, null, record("u2", " Bob ", "1.50", "3"));

        List<CrystalGiftRecord> rows = CrystalGiftRecordSanitizer.safeRecords(detail);
        assertEquals(2, rows.size());
        CrystalGiftRecord first = rows.get(0);
        assertNotSame(blank, first);
        // Whitespace-only text counts as blank: uid and amount become "", the name gets its
        // default, quantity becomes "0" and created_at becomes "".
        assertEquals(Arrays.asList("", "用户", "", "0", ""),
                Arrays.asList(first.uid, first.user_name, first.quantity_amount, first.quantity, first.created_at));
        assertEquals("  ", blank.user_name);
        // Non-blank text is copied untrimmed.
        assertEquals(" Bob ", rows.get(1).user_name);
        assertEquals("1.50", rows.get(1).quantity_amount);
    }

    @Test
    public void recordListWinsOverClaimsEvenWhenEmpty() {
        assertTrue(CrystalGiftRecordSanitizer.safeRecords(null).isEmpty());
        CrystalGiftDetail detail = new CrystalGiftDetail();
        assertTrue(CrystalGiftRecordSanitizer.safeRecords(detail).isEmpty());
        detail.claims = Arrays.asList(record("c", "C", "", "1"));
        detail.record_list = new ArrayList<>();
        assertTrue(CrystalGiftRecordSanitizer.safeRecords(detail).isEmpty());
        detail.record_list.add(record("r", "R", "", "1"));
        assertEquals("r", CrystalGiftRecordSanitizer.safeRecords(detail).get(0).uid);
    }
}
