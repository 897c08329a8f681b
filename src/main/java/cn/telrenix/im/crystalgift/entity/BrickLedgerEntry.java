/*
 * Plain holder of one ledger row: who acted, scene and reason, plus available and frozen values
 * before, after and as deltas, each in a quantity field and an _amount field. All values are
 * strings, so callers parse them, for example with BrickQuantity.
 */
package cn.telrenix.im.crystalgift.entity;

public class BrickLedgerEntry {
    public String tx_id;
    public String request_id;
    public String operator_uid;
    public String operator_name;
    public String scene;
    public String reason;
    public String available_delta;
    public String frozen_delta;
    public String available_after;
    public String frozen_after;
    public String available_delta_amount;
    public String frozen_delta_amount;
    public String available_before;
    public String frozen_before;
    public String available_after_amount;
    public String frozen_after_amount;
    public String available_before_amount;
    public String frozen_before_amount;
    public String remark;
    public String status;
    public String created_at;
    public String business_no;
}
