/*
 * Plain holder of one envelope's sender, recipient, channel, totals and remaining values;
 * quantities and amounts stay strings, while channel_type, envelope_type and both counts are ints.
 */
package cn.telrenix.im.crystalgift.entity;

public class BrickEnvelope {
    public String id;
    public String business_no;
    public String sender_uid;
    public String recipient_uid;
    public int channel_type;
    public String channel_id;
    public int envelope_type;
    public String total_quantity;
    public String remaining_quantity;
    public String total_amount;
    public String remaining_amount;
    public int count;
    public int remaining_count;
    public String status;
    public String remark;
    public String expires_at;
    public String created_at;
}
