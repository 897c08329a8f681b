/*
 * Builds a fresh list of record copies from a detail, so later code never meets null rows or blank
 * fields, and the source rows stay untouched.
 */
package cn.telrenix.im.crystalgift.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Copies gift record rows, filling defaults for missing or blank fields. */
public final class CrystalGiftRecordSanitizer {

    private CrystalGiftRecordSanitizer() {
    }

    public static List<CrystalGiftRecord> safeRecords(CrystalGiftDetail detail) {
        if (detail == null) return Collections.emptyList();
        // An empty but non-null record_list does not fall back to claims; it yields an empty
        // result.
        List<CrystalGiftRecord> source = detail.record_list != null
                ? detail.record_list : detail.claims;
        if (source == null || source.isEmpty()) return Collections.emptyList();
        List<CrystalGiftRecord> safe = new ArrayList<>(source.size());
        for (CrystalGiftRecord record : source) {
            // Null rows are dropped, so the result can be shorter than the source.
            if (record == null) continue;
            CrystalGiftRecord copy = new CrystalGiftRecord();
            copy.uid = safe(record.uid, "");
            copy.user_name = safe(record.user_name, "用户");
            copy.quantity_amount = safe(record.quantity_amount, "");
            copy.quantity = safe(record.quantity, "0");
            copy.created_at = safe(record.created_at, "");
            safe.add(copy);
        }
        return safe;
    }

    private static String safe(String value, String fallback) {
        // Whitespace-only values count as blank, but kept values are returned untrimmed.
        return value == null || value.trim().isEmpty() ? fallback : value;
    }
}
