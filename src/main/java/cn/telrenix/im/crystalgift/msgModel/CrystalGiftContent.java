/*
 * Carries a gift message's payload and converts it to and from JSON and Android Parcels. encodeMsg
 * nests every field under a content object and repeats id, type, remark and recipient under
 * several alias keys. decodeMsg reads from that object and takes the first alias present. The
 * Parcel constructor must read fields in exactly the order writeToParcel writes them. Display and
 * search text both depend on isBrickCompatible, which checks only assetType.
 */
package cn.telrenix.im.crystalgift.msgModel;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvevan.wukongim.msgmodel.WKMessageContent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 水晶红包消息内容
 */
public class CrystalGiftContent extends WKMessageContent {

    public String giftId;            // gift_id: 红包 ID
    public String exclusiveUid;      // exclusive_uid: 专属领取用户 ID
    public String giftTypeName;      // gift_type_name: 红包类型名称（如"钻石红包"）
    public int giftType;             // gift_type: 红包类型
    public long coverId;             // cover_id: 红包封面 ID

    // 展示字段
    public String describe;          // describe/remark: 红包描述
    public String assetType;         // asset_type: BRICK
    public String myGiftStatusName;  // my_gift_status_name: 领取状态文案
    /**
     * Written only when non-empty; decodeMsg defaults an absent value to "", so a round trip keeps
     * it empty.
     */
    public String totalAmount;
    public String totalQuantity;
    /**
     * Written only when above zero; an absent key decodes as 0.
     */
    public int precisionVersion;

    /**
     * Defaults assetType so a newly built message counts as brick-compatible.
     */
    public CrystalGiftContent() {
        this.type = 9;
        this.assetType = "BRICK";
    }

    @Override
    public JSONObject encodeMsg() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("asset_type", assetType);
            jsonObject.put("describe", describe);
            jsonObject.put("gift_type", giftType);
            jsonObject.put("cover_id", coverId);
            jsonObject.put("gift_id", giftId);
            jsonObject.put("gift_type_name", giftTypeName);
            jsonObject.put("my_gift_status_name", myGiftStatusName);
            jsonObject.put("exclusive_uid", exclusiveUid);
            // The same values go out again under the envelope_*, remark, recipient_uid and
            // red_pack_* keys, so a reader that looks for any of these names finds them.
            jsonObject.put("envelope_id", giftId);
            jsonObject.put("envelope_type", giftType);
            jsonObject.put("remark", describe);
            jsonObject.put("recipient_uid", exclusiveUid);
            jsonObject.put("red_pack_id", giftId);
            jsonObject.put("red_pack_type", giftType);
            if (totalAmount != null && !totalAmount.isEmpty()) {
                jsonObject.put("total_amount", totalAmount);
            }
            if (totalQuantity != null && !totalQuantity.isEmpty()) {
                jsonObject.put("total_quantity", totalQuantity);
            }
            if (precisionVersion > 0) {
                jsonObject.put("precision_version", precisionVersion);
            }
            // decodeMsg reads the fields under content, so they are written there.
            return new JSONObject().put("content", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public WKMessageContent decodeMsg(JSONObject jsonObject) {
        // 消息内容嵌套在 content 字段中
        JSONObject contentObj = jsonObject.optJSONObject("content");
        // Without a content object every field is left as it was and this is returned unchanged.
        if (contentObj == null) return this;

        this.assetType = contentObj.optString("asset_type");
        // remark wins over describe whenever the remark key exists, even if its value is empty.
        this.describe = contentObj.optString("remark", contentObj.optString("describe"));
        // Takes envelope_type, then gift_type, then red_pack_type, and 0 when none is present; the
        // id below uses the same order.
        this.giftType = contentObj.optInt("envelope_type",
                contentObj.optInt("gift_type", contentObj.optInt("red_pack_type")));
        this.coverId = contentObj.optLong("cover_id");
        this.giftId = contentObj.optString("envelope_id",
                contentObj.optString("gift_id", contentObj.optString("red_pack_id")));
        // Falls back to a fixed label when neither name key is present.
        this.giftTypeName = contentObj.optString("gift_type_name",
                contentObj.optString("red_pack_type_name", "钻石红包"));
        this.myGiftStatusName = contentObj.optString("my_gift_status_name");
        // recipient_uid is preferred over exclusive_uid.
        this.exclusiveUid = contentObj.optString("recipient_uid",
                contentObj.optString("exclusive_uid"));
        this.totalAmount = contentObj.optString("total_amount", "");
        this.totalQuantity = contentObj.optString("total_quantity", "");
        this.precisionVersion = contentObj.optInt("precision_version");
        return this;
    }

    @Override
    public String getDisplayContent() {
        // optString gives "" for a missing asset_type, so such a payload gets the second label.
        return isBrickCompatible() ? "[钻石红包]" : "[旧版红包]";
    }

    @Override
    public String getSearchableWord() {
        return isBrickCompatible() ? "[钻石红包]" : "[旧版红包]";
    }

    /**
     * Case-insensitive, so "brick" and "Crystal" both count; a null or empty assetType gives
     * false.
     */
    public boolean isBrickCompatible() {
        return "BRICK".equalsIgnoreCase(assetType)
                || "CRYSTAL".equalsIgnoreCase(assetType);
    }

    // Parcel
    protected CrystalGiftContent(Parcel in) {
        // super(in) must come first to mirror writeToParcel, which calls super.writeToParcel
        // before its own fields.
        super(in);
        assetType = in.readString();
        describe = in.readString();
        giftType = in.readInt();
        coverId = in.readLong();
        giftId = in.readString();
        giftTypeName = in.readString();
        myGiftStatusName = in.readString();
        exclusiveUid = in.readString();
        // The dataAvail guards let a parcel that ends after exclusiveUid still load, leaving the
        // last three fields at their defaults.
        if (in.dataAvail() > 0) totalAmount = in.readString();
        if (in.dataAvail() > 0) totalQuantity = in.readString();
        if (in.dataAvail() > 0) precisionVersion = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(assetType);
        dest.writeString(describe);
        dest.writeInt(giftType);
        dest.writeLong(coverId);
        dest.writeString(giftId);
        dest.writeString(giftTypeName);
        dest.writeString(myGiftStatusName);
        dest.writeString(exclusiveUid);
        dest.writeString(totalAmount);
        dest.writeString(totalQuantity);
        dest.writeInt(precisionVersion);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this creator to rebuild the object through the Parcel constructor; newArray
     * only allocates.
     */
    public static final Parcelable.Creator<CrystalGiftContent> CREATOR = new Parcelable.Creator<CrystalGiftContent>() {
        @Override
        public CrystalGiftContent createFromParcel(Parcel in) {
            return new CrystalGiftContent(in);
        }

        @Override
        public CrystalGiftContent[] newArray(int size) {
            return new CrystalGiftContent[size];
        }
    };
}
