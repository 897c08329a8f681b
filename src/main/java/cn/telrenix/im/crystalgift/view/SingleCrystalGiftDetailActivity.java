/*
 * Shows the current user's result for one crystal gift. initData reads the gift id and message id
 * from the launching intent and asks CrystalGiftModel for the gift detail. The callback fills the
 * layout from that detail. On code 200 it shows or hides the received-amount rows and builds their
 * caption from the first record's time. For any status other than 1 it hides the tip row and saves
 * the status through CrystalGiftStateStore. Any other code shows a fallback line and a toast with
 * the server message.
 */
package cn.telrenix.im.crystalgift.view;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.telrenix.im.crystalgift.DB.CrystalGiftStateStore;
import cn.telrenix.im.crystalgift.adapter.CrystalGiftRecordAdapter;
import cn.telrenix.im.crystalgift.databinding.ActSendCrystalGiftDetailLayoutBinding;
import cn.telrenix.im.crystalgift.entity.BrickQuantity;
import cn.telrenix.im.crystalgift.entity.CrystalGiftRecord;
import cn.telrenix.im.crystalgift.service.CrystalGiftModel;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.utils.WKTimeUtils;
import com.chat.base.utils.WKToastUtils;

public class SingleCrystalGiftDetailActivity extends WKBaseActivity<ActSendCrystalGiftDetailLayoutBinding> {
    /**
     * Both come from the extras "giftId" and "messageID" in initData. messageID is only passed on
     * to the state store.
     */
    String giftId, messageID;
    CrystalGiftRecordAdapter adapter;

    @Override
    protected ActSendCrystalGiftDetailLayoutBinding getViewBinding() {
        return ActSendCrystalGiftDetailLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText("");
    }

    @Override
    protected void initListener() {
        // The back image is the only wired control, and it just closes the screen.
        wkVBinding.crystalGiftDetailIV.setOnClickListener(view -> finish());
    }

    @Override
    protected void initView() {

    }

    @Override
    protected void initData() {
        super.initData();
        Intent intent = getIntent();
        giftId = intent.getStringExtra("giftId");
        messageID = intent.getStringExtra("messageID");
        // The detail object is read only when the code is 200. Other codes touch only the receive
        // line and the toast.
        CrystalGiftModel.getInstance().crystalGiftDetail(giftId, (code, msg, detail) -> {
            if (code == 200) {
                String title = detail.title;
                String describe = detail.describe;
                String record_title = detail.record_title;
                int my_gift_status = detail.my_gift_status;
                String end_desc = detail.end_desc;
                String receiveQuantity = BrickQuantity.displayAmount(detail.my_quantity_amount, detail.my_quantity);
                String receiveQuantityDesc = detail.my_quantity_title;

                // The amount row and its caption row are shown or hidden together. The same
                // amount/legacy pair decides visibility and, through displayAmount, the text
                // shown.
                if (!BrickQuantity.isPositiveAmountOrLegacy(detail.my_quantity_amount, detail.my_quantity)) {
                    wkVBinding.crystalGiftReceiveQuantityLayout.setVisibility(View.GONE);
                    wkVBinding.crystalGiftReceiveQuantityTitleLayout.setVisibility(View.GONE);
                } else {
                    wkVBinding.crystalGiftReceiveQuantityLayout.setVisibility(View.VISIBLE);
                    wkVBinding.crystalGiftReceiveQuantityTitleLayout.setVisibility(View.VISIBLE);
                    wkVBinding.crystalGiftReceiveQuantityTV.setText(receiveQuantity);

                    String timeStr = "";
                    // The time comes only from the first record, and only when record_list is
                    // non-null and non-empty and that record has a non-empty created_at. Otherwise
                    // the caption has no time suffix. For example, caption X and time T give "X ·
                    // T".
                    if (detail.record_list != null && !detail.record_list.isEmpty() && detail.record_list.get(0).created_at != null && !detail.record_list.get(0).created_at.isEmpty()) {
                        CrystalGiftRecord record = detail.record_list.get(0);
                        timeStr = WKTimeUtils.getInstance().getTimeWithFormat(record.created_at, "yyyy-MM-dd HH:mm");
                    }
                    // A null or empty my_quantity_title falls back to a fixed default caption.
                    if (receiveQuantityDesc == null || receiveQuantityDesc.isEmpty()) {
                        receiveQuantityDesc = "已领取钻石";
                    }
                    wkVBinding.crystalGiftReceiveQuantityTitleTV.setText(timeStr.isEmpty() ? receiveQuantityDesc : receiveQuantityDesc + " · " + timeStr);
                }
                // Status 1 leaves the tip row as laid out. Any other status hides it and stores
                // the status and its name under giftId, together with messageID.
                if (my_gift_status != 1) {
                    wkVBinding.crystalGiftTipLayout.setVisibility(View.GONE);
                    CrystalGiftStateStore.getInstance().save(giftId, detail.my_gift_status, detail.my_gift_status_name, messageID);
                }

                // 设置数据
                wkVBinding.crystalGiftDetailTitleTV.setText(title);
                wkVBinding.crystalGiftDetailDescideTV.setText(describe);
                // The two strings are joined with no separator. Java string concatenation renders
                // a null part as "null".
                wkVBinding.crystalGiftReceiveTV.setText(record_title + end_desc);

            } else {
                wkVBinding.crystalGiftReceiveTV.setText("领取详情暂时无法加载，请稍后重试");
                WKToastUtils.getInstance().showToast(msg);
            }

        });
    }
}
