package com.chat.base.endpoint.entity;

/**
 * Tells the chat (endpoint "refresh_crystal_gift") that a crystal gift's state changed.
 */
public class CrystalGiftChanged {
    public String giftId;

    public CrystalGiftChanged(String giftId) {
        this.giftId = giftId;
    }
}
