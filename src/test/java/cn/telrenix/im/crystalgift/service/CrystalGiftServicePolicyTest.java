/*
 * Tests the model's read and claim rules without Android. read hands each load the coordinator
 * starts to loads and logs every answer as key:code in results, so a test counts loads and answers
 * against the times it passes in.
 */
package cn.telrenix.im.crystalgift.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cn.telrenix.im.crystalgift.entity.CrystalGiftDetail;

/** The rules the model's detail reads and claims rest on. */
public class CrystalGiftServicePolicyTest {
    private final CrystalGiftReadCoordinator reads = new CrystalGiftReadCoordinator();
    private final List<CrystalGiftModel.ICrystalGiftListener> loads = new ArrayList<>();
    private final List<String> results = new ArrayList<>();

    private void read(String key, long now) {
        // The time is passed in explicitly, so the reuse window is tested without a clock.
        reads.request(key, now, loads::add, (code, message, detail) -> results.add(key + ":" + code));
    }

    @Test
    public void readsMergeWhilePendingAndReuseAResultUntilTwoSecondsAfterTheFirstRequest() {
        // 10000 starts a load and 10500 joins it, and after the answer both callers get 200. 11999
        // is under 2000 ms after the first request, so it reuses the result; 12000 is exactly 2000
        // ms after, so it loads again.
        read("g", 10000);
        read("g", 10500);
        assertEquals(1, loads.size());
        loads.get(0).onResult(200, "", new CrystalGiftDetail());
        assertEquals(List.of("g:200", "g:200"), results);
        read("g", 11999);
        assertEquals(1, loads.size());
        assertEquals(3, results.size());
        read("g", 12000);
        assertEquals(2, loads.size());
    }

    @Test
    public void invalidatedReadReachesItsCallersButIsNotReusedAndFullTableOfPendingReadsRefuses() {
        read("g1", 0);
        read("g1", 0);
        // Marks the pending g1 read so its result is delivered to its callers but not kept. The
        // next g1 read loads again.
        reads.invalidatePrefix("g");
        loads.get(0).onResult(200, "", new CrystalGiftDetail());
        assertEquals(List.of("g1:200", "g1:200"), results);
        read("g1", 0);
        assertEquals(2, loads.size());
        results.clear();
        // With g1's second load still pending, 127 more reads fill 128 pending slots. late is
        // therefore refused at once with 400 and starts no load.
        for (int i = 0; i < 127; i++) read("k" + i, 0);
        read("late", 0);
        assertEquals(List.of("late:400"), results);
        assertEquals(129, loads.size());
        // Index 2 of loads is k0's load. Its failure frees a slot, and late then loads.
        loads.get(2).onResult(500, "", null);
        read("late", 0);
        assertEquals(130, loads.size());
    }

    @Test
    public void claimBeginsOnceAndEndsOnlyWithAClaimedDetail() {
        Set<String> keys = new HashSet<>();
        boolean[] writable = {true};
        CrystalGiftClaimTracker claims = new CrystalGiftClaimTracker(new CrystalGiftClaimTracker.Store() {
            public boolean contains(String key) { return keys.contains(key); }
            // put reports success from writable alone, whether or not the key was new.
            public boolean put(String key) { return writable[0] && (keys.add(key) || true); }
            public boolean remove(String key) { return keys.remove(key); }
        });
        assertFalse(claims.retainForRetry("g", ""));
        assertTrue(claims.begin("ab", "c"));
        assertFalse(claims.begin("ab", "c"));
        // ("a", "bc") and ("ab", "c") are kept apart, so the two parts do not merge into one key.
        assertFalse(claims.pending("a", "bc"));
        assertTrue(claims.retainForRetry("ab", "c"));
        // A detail without my_quantity_amount leaves the claim pending. The detail with 5.00 ends
        // it.
        claims.confirm("ab", "c", new CrystalGiftDetail());
        assertTrue(claims.pending("ab", "c"));
        CrystalGiftDetail claimed = new CrystalGiftDetail();
        claimed.my_quantity_amount = "5.00";
        claims.confirm("ab", "c", claimed);
        assertFalse(claims.pending("ab", "c"));
        // When the store cannot write, begin refuses.
        writable[0] = false;
        assertFalse(claims.begin("ab", "c"));
    }
}
