/*
 * Tracks gift claims that have begun but are not yet confirmed, with one mark per gift and message
 * kept in a pluggable Store. begin adds a mark only when none exists, and retainForRetry re-puts
 * only a mark that already exists. confirm removes a mark once claimed() accepts the returned
 * detail. Every method touching the store synchronizes on the tracker.
 */
package cn.telrenix.im.crystalgift.service;

import cn.telrenix.im.crystalgift.entity.BrickQuantity;
import cn.telrenix.im.crystalgift.entity.CrystalGiftDetail;

final class CrystalGiftClaimTracker {
    interface Store {
        boolean contains(String key);
        boolean put(String key);
        boolean remove(String key);
    }

    private final Store store;

    CrystalGiftClaimTracker(Store store) { this.store = store; }

    private String key(String giftId, String messageId) {
        // The length prefix keeps keys unambiguous: ("ab","c") gives "2:abc" while ("a","bc")
        // gives "1:abc".
        return giftId.length() + ":" + giftId + messageId;
    }

    synchronized boolean pending(String giftId, String messageId) {
        return store.contains(key(giftId, messageId));
    }

    synchronized boolean begin(String giftId, String messageId) {
        String key = key(giftId, messageId);
        return !store.contains(key) && store.put(key);
    }

    synchronized boolean retainForRetry(String giftId, String messageId) {
        String key = key(giftId, messageId);
        return store.contains(key) && store.put(key);
    }

    synchronized void confirm(String giftId, String messageId, CrystalGiftDetail detail) {
        if (claimed(detail)) store.remove(key(giftId, messageId));
    }

    /**
     * A null detail never counts as claimed. Otherwise the result is delegated to BrickQuantity
     * over the amount and the legacy quantity.
     */
    static boolean claimed(CrystalGiftDetail detail) {
        return detail != null && BrickQuantity.isPositiveAmountOrLegacy(
                detail.my_quantity_amount, detail.my_quantity);
    }
}
