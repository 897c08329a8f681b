/*
 * One claim row; Gson reads uid and name from either listed key and writes them under claim_uid
 * and claim_name.
 */
package cn.telrenix.im.crystalgift.entity;

import com.google.gson.annotations.SerializedName;

public class CrystalGiftRecord {
    @SerializedName(value = "claim_uid", alternate = "uid")
    public String uid;
    @SerializedName(value = "claim_name", alternate = "user_name")
    public String user_name;
    public String quantity_amount;
    public String quantity;
    public String created_at;
}
