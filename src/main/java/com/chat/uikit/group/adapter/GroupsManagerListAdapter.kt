/*
 * Shows each group as a row with its avatar and its remark, or its name when the remark is empty;
 * when allowUnsave is true, a long press opens a menu whose single delete entry drops that group
 * from this adapter's list.
 */
package com.chat.uikit.group.adapter

import android.text.TextUtils
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.chat.base.entity.PopupMenuItem
import com.chat.base.ui.components.AvatarView
import com.chat.base.utils.WKDialogUtils
import com.chat.uikit.R
import com.chat.uikit.group.GroupEntity
import com.lorvevan.wukongim.entity.WKChannelType

class GroupsManagerListAdapter(private val allowUnsave:Boolean=true) :
    BaseQuickAdapter<GroupEntity, BaseViewHolder>(R.layout.item_groups_manager_layout) {
    override fun convert(holder: BaseViewHolder, item: GroupEntity) {
        holder.setText(R.id.nameTv, if(TextUtils.isEmpty(item.remark)) item.name else item.remark)
        val avatarView=holder.getView<AvatarView>(R.id.avatarView)
        avatarView.showAvatar(item.group_no,WKChannelType.GROUP,item.avatar)
        avatarView.setSize(40f,18f)
        // allowUnsave is fixed for the adapter, so every row either gets the delete popup or has
        // its long-click listener cleared.
        if(allowUnsave){
            val items= mutableListOf<PopupMenuItem>()
            items.add(PopupMenuItem(context.getString(R.string.delete),0,PopupMenuItem.IClick {
                // The position is read when the item is tapped, because earlier removals shift
                // rows; a negative value means the holder is unbound, so nothing is removed.
                val position = holder.bindingAdapterPosition
                if (position >= 0) {
                    removeAt(position)
                }
            }))
            WKDialogUtils.getInstance().setViewLongClickPopup(holder.getView(R.id.contentLayout), items)
        }else{
            holder.getView<View>(R.id.contentLayout).setOnLongClickListener(null)
        }
    }
}
