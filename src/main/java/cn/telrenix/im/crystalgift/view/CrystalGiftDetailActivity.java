/*
 * Shows one crystal gift's details, loaded by the gift id passed in the intent. It fills the
 * title, the description, the user's own received amount and the list of claim records. When the
 * server reports a status other than 1, it may also update the locally stored gift state. In that
 * case it fires the "refresh_crystal_gift" endpoint with the gift id so other listeners can
 * redraw. Display only begins once the request returns, because every view is filled from that
 * single reply.
 */
package cn.telrenix.im.crystalgift.view;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.telrenix.im.crystalgift.DB.CrystalGiftStateStore;
import cn.telrenix.im.crystalgift.adapter.CrystalGiftRecordAdapter;
import cn.telrenix.im.crystalgift.adapter.CrystalGiftRecordItem;
import cn.telrenix.im.crystalgift.databinding.ActGroupSendCrystalGiftDetailLayoutBinding;
import cn.telrenix.im.crystalgift.entity.BrickQuantity;
import cn.telrenix.im.crystalgift.entity.CrystalGiftRecord;
import cn.telrenix.im.crystalgift.entity.CrystalGiftState;
import cn.telrenix.im.crystalgift.service.CrystalGiftModel;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.config.WKApiConfig;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.CrystalGiftChanged;
import com.chat.base.glide.GlideUtils;
import com.chat.base.utils.StringUtils;
import com.chat.base.utils.WKToastUtils;

import java.util.ArrayList;
import java.util.List;

public class CrystalGiftDetailActivity extends WKBaseActivity<ActGroupSendCrystalGiftDetailLayoutBinding> {
    CrystalGiftRecordAdapter adapter;
    /**
     * Together with messageID, forms the key for the local gift-state lookup and save.
     */
    String giftId;
    String messageID;

    @Override
    protected ActGroupSendCrystalGiftDetailLayoutBinding getViewBinding() {
        return ActGroupSendCrystalGiftDetailLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText("");
    }

    @Override
    protected void initView() {
        wkVBinding.recyclerRecordView.setNestedScrollingEnabled(false);
        // The adapter starts empty and is filled only by setList after a successful detail
        // request.
        adapter = new CrystalGiftRecordAdapter(new ArrayList<>(), this);
        initAdapter(wkVBinding.recyclerRecordView, adapter);
    }

    @Override
    protected void initListener() {


        wkVBinding.crystalGiftDetailIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
        wkVBinding.crystalGiftReceiveQuantityTitleTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WKToastUtils.getInstance().showToast("钻石数量由云杉钻石账户统一记录");
            }
        });
    }

    @Override
    protected void initData() {
        super.initData();
        Intent intent = getIntent();
        giftId = intent.getStringExtra("giftId");
        messageID = intent.getStringExtra("messageID");
        // Any code other than 200 only shows the server message as a toast and leaves the views as
        // initially laid out.
        CrystalGiftModel.getInstance().crystalGiftDetail(giftId, (code, msg, crystalGiftDetail) -> {
            if (code == 200) {

                String title = crystalGiftDetail.title;
                String describe = crystalGiftDetail.describe;
                int my_gift_status = crystalGiftDetail.my_gift_status;
                String record_title = crystalGiftDetail.record_title;
                String end_desc = crystalGiftDetail.end_desc;
                String my_quantity = BrickQuantity.displayAmount(crystalGiftDetail.my_quantity_amount, crystalGiftDetail.my_quantity);
                String my_quantity_title = crystalGiftDetail.my_quantity_title;

                // The received-amount rows are shown only when BrickQuantity accepts the amount.
                // Otherwise both rows are hidden.
                if (BrickQuantity.isPositiveAmountOrLegacy(crystalGiftDetail.my_quantity_amount, crystalGiftDetail.my_quantity)) {
                    wkVBinding.crystalGiftReceiveQuantityLayout.setVisibility(View.VISIBLE);
                    wkVBinding.crystalGiftReceiveQuantityTitleLayout.setVisibility(View.VISIBLE);
                    wkVBinding.crystalGiftReceiveQuantityTV.setText(my_quantity);
                    wkVBinding.crystalGiftReceiveQuantityTitleTV.setText(my_quantity_title);
                }else {
                    wkVBinding.crystalGiftReceiveQuantityLayout.setVisibility(View.GONE);
                    wkVBinding.crystalGiftReceiveQuantityTitleLayout.setVisibility(View.GONE);
                }

                // The tip is only ever made visible here. No branch hides it.
                if (my_gift_status==1) {
                    wkVBinding.crystalGiftTipLayout.setVisibility(View.VISIBLE);
                }

                if (my_gift_status!=1) {
                    CrystalGiftState state = CrystalGiftStateStore.getInstance().getState(giftId, messageID);
                    // The local state is overwritten only when nothing is stored or the stored
                    // status is 1 or 4. Any other stored status is kept and no refresh event is
                    // sent.
                    if (state == null || state.status == 1 || state.status == 4) {
                        CrystalGiftChanged crystalGiftChanged = new CrystalGiftChanged(giftId);

                        CrystalGiftStateStore.getInstance().save(giftId, crystalGiftDetail.my_gift_status,
                                crystalGiftDetail.my_gift_status_name, messageID);


                        EndpointManager.getInstance().invoke("refresh_crystal_gift", crystalGiftChanged);
                    }
                }


                // An empty uid loads the placeholder avatar with empty arguments. Otherwise the
                // avatar URL is requested at 24x24 through query parameters.
                if (TextUtils.isEmpty(crystalGiftDetail.uid)) {
                    GlideUtils.getInstance().showAvatarImg(this, "", "", wkVBinding.userImageAvIV);
                } else {
                    String img = WKApiConfig.getAvatarUrl(crystalGiftDetail.uid);
                    GlideUtils.getInstance().showImg(this, img + "?width=24&height=24", wkVBinding.userImageAvIV, 5);
                }

                wkVBinding.remarkTipTV.setText(end_desc);

                wkVBinding.crystalGiftDetailTitleTV.setText(title);
                wkVBinding.crystalGiftDetailDescideTV.setText(describe);

                wkVBinding.crystalGiftReceiveTV.setText(record_title);

                List<CrystalGiftRecord> record_list = crystalGiftDetail.record_list;
                List<CrystalGiftRecordItem> list = new ArrayList<>();
                // A null or empty record list leaves the list empty, so setList clears any earlier
                // rows.
                if (!StringUtils.isEmpty(record_list)) {

                    for (int i = 0; i < record_list.size(); i++) {
                        CrystalGiftRecord item = record_list.get(i);
                        list.add(new CrystalGiftRecordItem(
                                item.created_at,
                                item.uid,
                                item.user_name,
                                BrickQuantity.displayAmount(item.quantity_amount, item.quantity) + "钻石"));
                    }
                }

                adapter.setList(list);
            } else {
                WKToastUtils.getInstance().showToast(msg);
            }
        });

    }


}
