/*
 * Holds one envelope's detail view as parsed: totals and remaining values in amount and quantity
 * form, the viewer's own claim status and share, the nested envelope, and claim rows in
 * record_list or claims. CrystalGiftRecordSanitizer reads record_list first and claims only when
 * record_list is null.
 */
package cn.telrenix.im.crystalgift.entity;

import java.util.List;

/** Brick envelope detail. */
public class CrystalGiftDetail {
    public String uid;
    public String gift_id;
    public String describe;
    public int my_gift_status;
    public String my_quantity;
    public String my_gift_status_name;
    public String total_amount;
    public String total_quantity;
    public String remaining_amount;
    public String remaining_quantity;
    public String my_quantity_amount;
    public String my_quantity_title;
    public String end_desc;
    public String record_title;
    public int gift_type;
    public int my_claim_status;
    public String asset_type;
    public String title;
    public BrickEnvelope envelope;
    public List<CrystalGiftRecord> record_list;
    public List<CrystalGiftRecord> claims;
}
