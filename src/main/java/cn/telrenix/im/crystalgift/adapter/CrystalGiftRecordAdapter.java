/*
 * Fills each row of the claim-record list from a CrystalGiftRecordItem: the user name, the claim
 * time and the quantity text, all shown as given.
 */
package cn.telrenix.im.crystalgift.adapter;

import android.content.Context;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

import cn.telrenix.im.crystalgift.R;

/** The claim records of a gift: who claimed, when, and how many diamonds. */
public class CrystalGiftRecordAdapter extends BaseQuickAdapter<CrystalGiftRecordItem, BaseViewHolder> {
    public CrystalGiftRecordAdapter(List<CrystalGiftRecordItem> list, Context context) {
        super(R.layout.item_crystal_gift_record, list);
    }

    @Override
    protected void convert(BaseViewHolder holder, CrystalGiftRecordItem item) {
        // A null time shows as empty. Otherwise every 'T' becomes a space, so an ISO-style
        // "dateTtime" value reads as "date time".
        holder.setText(R.id.record_name_tv, item.userName)
                .setText(R.id.record_time_tv, item.createdAt == null ? "" : item.createdAt.replace('T', ' '))
                .setText(R.id.record_quantity_tv, item.quantityText);
    }
}
