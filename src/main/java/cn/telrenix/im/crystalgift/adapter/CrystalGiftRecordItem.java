/*
 * Holds one claim row as plain public strings, set once by the constructor.
 */
package cn.telrenix.im.crystalgift.adapter;

/** One claim row of the detail screen. */
public class CrystalGiftRecordItem {
    public String createdAt;
    public String uid;
    public String userName;
    /**
     * Text that is already formatted; the adapter shows it without changes.
     */
    public String quantityText;

    public CrystalGiftRecordItem(String createdAt, String uid, String userName, String quantityText) {
        this.createdAt = createdAt;
        this.uid = uid;
        this.userName = userName;
        this.quantityText = quantityText;
    }
}
