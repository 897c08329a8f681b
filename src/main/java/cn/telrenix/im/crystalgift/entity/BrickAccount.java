/*
 * Plain holder of an account's available and frozen balances, all kept as strings.
 */
package cn.telrenix.im.crystalgift.entity;

public class BrickAccount {
    public String uid;
    public String available_quantity;
    public String frozen_quantity;
    public String available_amount;
    public String frozen_amount;
    public String status;
    public String version;
}
