/*
 * Renders a crystal gift chat message (view type 9) and handles taps on it. Binding fills title,
 * subtitle and type text, then shows a status. The status comes from CrystalGiftStateStore, or
 * from a background detail fetch whose result is saved back to the store. Legacy, non-brick
 * messages get fixed text and a toast-only click. A tap first checks that the login session
 * captured at bind time is still current, then opens either CrystalGiftDetailActivity or a
 * ReceiveCrystalGiftDialog. An image tag keyed to the bound message stops late callbacks from
 * touching a view that has since been recycled for another message.
 */
package cn.telrenix.im.crystalgift.provider;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.telrenix.im.crystalgift.DB.CrystalGiftStateStore;
import cn.telrenix.im.crystalgift.R;
import cn.telrenix.im.crystalgift.dialog.ReceiveCrystalGiftDialog;
import cn.telrenix.im.crystalgift.entity.CrystalGiftState;
import cn.telrenix.im.crystalgift.msgModel.CrystalGiftContent;
import cn.telrenix.im.crystalgift.service.CrystalGiftModel;
import cn.telrenix.im.crystalgift.view.CrystalGiftDetailActivity;

import com.chat.base.config.ServiceNode;
import com.chat.base.config.WKApiConfig;
import com.chat.base.config.WKConfig;
import com.chat.base.msgitem.WKChatBaseProvider;
import com.chat.base.msgitem.WKChatIteMsgFromType;
import com.chat.base.msgitem.WKUIChatMsgItemEntity;
import com.chat.base.views.BubbleLayout;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKChannelType;

import java.util.Date;
import java.util.Objects;

public class CrystalGiftMessageProvider extends WKChatBaseProvider {
    int myGiftStatus = 1;
    /**
     * Shared by every item this provider binds. A tap on any gift within 1000 ms of the last
     * accepted tap on any gift is ignored.
     */
    public long lastRequestTime = 0L;

    /**
     * Only margin-style layout params are changed. Left and right margins are zeroed, while top
     * and bottom margins keep their values.
     */
    private void clearBubbleOuterMargin(BubbleLayout bubbleLayout) {
        ViewGroup.LayoutParams layoutParams = bubbleLayout.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutParams;
            params.leftMargin = 0;
            params.rightMargin = 0;
            bubbleLayout.setLayoutParams(params);
        }
    }

    /**
     * Returns silently when the view lacks the bubble. The bubble shape comes from getMsgBgType
     * over the previous, current and next messages, and the 9 matches getItemViewType. Margins and
     * padding are cleared after setAll.
     */
    private void applyBubbleBackground(View view, WKUIChatMsgItemEntity uiChatMsgItemEntity,
                                       WKChatIteMsgFromType fromType) {
        BubbleLayout bubbleLayout = view.findViewById(R.id.crystal_gift_bubble_layout);
        if (bubbleLayout == null) return;
        bubbleLayout.setAll(getMsgBgType(
                uiChatMsgItemEntity.previousMsg,
                uiChatMsgItemEntity.wkMsg,
                uiChatMsgItemEntity.nextMsg
        ), fromType, 9);
        clearBubbleOuterMargin(bubbleLayout);
        bubbleLayout.setPadding(0, 0, 0, 0);
    }

    @Override
    protected View getChatViewItem(ViewGroup parentView, WKChatIteMsgFromType iteMsgFromType) {
        return LayoutInflater.from(context).inflate(R.layout.chat_item_crystal_gift, parentView, false);
    }

    @Override
    protected void setData(int i, View view, WKUIChatMsgItemEntity uiChatMsgItemEntity, WKChatIteMsgFromType fromType) {
        BubbleLayout bubbleLayout = view.findViewById(R.id.crystal_gift_bubble_layout);
        applyBubbleBackground(view, uiChatMsgItemEntity, fromType);

        bubbleLayout.setBubbleSelectedColor(R.color.white);

        // The cast relies on every message routed to this provider carrying CrystalGiftContent;
        // any other content throws ClassCastException here.
        CrystalGiftContent crystalGiftContent = (CrystalGiftContent) uiChatMsgItemEntity.wkMsg.baseContentMsgModel;
        // These four values snapshot the session at bind time. The click and dialog handlers
        // compare them with the live values through currentBinding, so they do nothing after
        // logout or a switch of account, base URL or node.
        String userUid = WKConfig.getInstance().getUid();
        String loginToken = WKConfig.getInstance().getToken();
        String loginBaseUrl = WKApiConfig.baseUrl;
        String loginNodeId = ServiceNode.current().id;

        TextView crystalGiftTitleTV = view.findViewById(R.id.crystal_gift_title_tv);
        ImageView crystalGiftBgIV = view.findViewById(R.id.crystal_gift_bg_i_v);
        // Tag identifies the bound message so late callbacks don't update a recycled view
        String crystalGiftKey = userUid + ":" + crystalGiftContent.giftId + ":" + uiChatMsgItemEntity.wkMsg.messageID;
        crystalGiftBgIV.setTag(crystalGiftKey);
        // The active image is reset on every bind, so a recycled view never keeps the previous
        // message's inactive look. The state check below then changes it if needed.
        crystalGiftBgIV.setImageResource(R.drawable.crystal_gift_message_active);

        crystalGiftTitleTV.setText(crystalGiftContent.describe);
        TextView crystalGiftSubTitleTv = view.findViewById(R.id.crystal_gift_sub_title_tv);
        crystalGiftSubTitleTv.setText(crystalGiftContent.myGiftStatusName);
        TextView typeTv = view.findViewById(R.id.crystal_gift_type_tv);
        typeTv.setText(crystalGiftContent.giftTypeName);
        // This branch returns before the state lookup and before the main click listener is set,
        // so the toast is the only click action for legacy messages.
        if (!crystalGiftContent.isBrickCompatible()) {
            crystalGiftTitleTV.setText("旧版红包");
            typeTv.setText("已停用");
            crystalGiftSubTitleTv.setText("按原现金红包记录保留");
            bubbleLayout.setOnClickListener(v -> Toast.makeText(context,
                    "旧版现金红包不会转换为钻石", Toast.LENGTH_SHORT).show());
            return;
        }
        CrystalGiftState state = CrystalGiftStateStore.getInstance()
                .getState(crystalGiftContent.giftId, uiChatMsgItemEntity.wkMsg.messageID);
        // A background detail fetch runs only when the state is missing or has status 1 or 4. Any
        // other cached status is shown immediately as inactive, with no network call.
        if (state == null || state.status == 1 || state.status == 4) {
            CrystalGiftModel.getInstance().crystalGiftDetailBackground(crystalGiftContent.giftId, (code, msg, t) -> {
                if (code == 200) {
                    myGiftStatus = t.my_gift_status;
                    CrystalGiftStateStore.getInstance().save(
                            crystalGiftContent.giftId,
                            t.my_gift_status,
                            t.my_gift_status_name,
                            uiChatMsgItemEntity.wkMsg.messageID
                    );
                    // If the view was rebound meanwhile, its tag holds another key (for example
                    // "u1:g7:43" instead of "u1:g7:42"), so the update is skipped. The saved state
                    // still applies on the next bind. Status 1 leaves the active image.
                    if (t.my_gift_status != 1 && crystalGiftKey.equals(crystalGiftBgIV.getTag())) {
                        crystalGiftBgIV.setImageResource(R.drawable.crystal_gift_message_inactive);
                        crystalGiftSubTitleTv.setText(t.my_gift_status_name);
                    }
                }
            });
        } else {
            myGiftStatus = state.status;
            crystalGiftBgIV.setImageResource(R.drawable.crystal_gift_message_inactive);
            crystalGiftSubTitleTv.setText(state.statusName);
        }

        String fromUID = uiChatMsgItemEntity.wkMsg.fromUID;
        WKChannel channelInfo = uiChatMsgItemEntity.wkMsg.getChannelInfo();
        // isSend is true when the current user sent the message.
        boolean isSend = fromUID.equals(userUid);

        bubbleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!currentBinding(userUid, loginToken, loginBaseUrl, loginNodeId)) return;
                long now = new Date().getTime();
                // Example: with lastRequestTime 4500 and now 5000 the tap is dropped. The stamp
                // only advances when a tap passes this check.
                if (now - lastRequestTime < 1000L) return;
                lastRequestTime = now;
                // The state is re-read at tap time because a fetch may have saved a newer status
                // since the view was bound.
                CrystalGiftState clickState = CrystalGiftStateStore.getInstance().getState(
                        crystalGiftContent.giftId,
                        uiChatMsgItemEntity.wkMsg.messageID
                );
                // && binds tighter than ||. The detail page opens when the sender taps in a
                // personal chat, or when any stored status other than 1 exists.
                if (isSend && channelInfo.channelType == WKChannelType.PERSONAL || (clickState != null && clickState.status != 1)) {
                    Intent intent = new Intent(context, CrystalGiftDetailActivity.class);
                    intent.putExtra("giftId", crystalGiftContent.giftId);
                    intent.putExtra("messageID", uiChatMsgItemEntity.wkMsg.messageID);
                    context.startActivity(intent);
                } else {
                    // For gift type 4 whose exclusiveUid is another user, the detail page opens
                    // instead of the receive dialog.
                    if (!crystalGiftContent.exclusiveUid.equals(userUid) && crystalGiftContent.giftType == 4) {

                        Intent intent = new Intent(context, CrystalGiftDetailActivity.class);
                        intent.putExtra("giftId", crystalGiftContent.giftId);
                        intent.putExtra("messageID", uiChatMsgItemEntity.wkMsg.messageID);
                        context.startActivity(intent);
                        return;
                    }
                    if (clickState != null && clickState.status != 1) {

                        Intent intent = new Intent(context, CrystalGiftDetailActivity.class);
                        intent.putExtra("giftId", crystalGiftContent.giftId);
                        intent.putExtra("messageID", uiChatMsgItemEntity.wkMsg.messageID);
                        context.startActivity(intent);
                        return;
                    }
                    ReceiveCrystalGiftDialog receiveCrystalGiftDialog = new ReceiveCrystalGiftDialog(
                            context,
                            crystalGiftContent,
                            isSend,
                            uiChatMsgItemEntity.wkMsg.messageID,
                            channelInfo
                    );
                    // Runs with the dialog's result and re-checks the session first. A stored
                    // state, if present, is shown directly. Without one, the detail is fetched
                    // with crystalGiftDetail (not the background variant used at bind), saved, and
                    // applied under the same tag guard.
                    receiveCrystalGiftDialog.crystalGiftReceiveListener = result -> {
                        if (!currentBinding(userUid, loginToken, loginBaseUrl, loginNodeId)) return;
                        CrystalGiftState receivedState = CrystalGiftStateStore.getInstance().getState(
                                crystalGiftContent.giftId,
                                uiChatMsgItemEntity.wkMsg.messageID
                        );
                        if (receivedState == null) {
                            CrystalGiftModel.getInstance().crystalGiftDetail(crystalGiftContent.giftId, (code, msg, t) -> {
                                if (code == 200) {
                                    myGiftStatus = t.my_gift_status;
                                    CrystalGiftStateStore.getInstance().save(
                                            crystalGiftContent.giftId,
                                            t.my_gift_status,
                                            t.my_gift_status_name,
                                            uiChatMsgItemEntity.wkMsg.messageID
                                    );
                                    if (t.my_gift_status != 1 && crystalGiftKey.equals(crystalGiftBgIV.getTag())) {
                                        crystalGiftBgIV.setImageResource(R.drawable.crystal_gift_message_inactive);
                                        crystalGiftSubTitleTv.setText(t.my_gift_status_name);
                                    }
                                }
                            });
                        } else if (crystalGiftKey.equals(crystalGiftBgIV.getTag())) {
                            crystalGiftBgIV.setImageResource(R.drawable.crystal_gift_message_inactive);
                            crystalGiftSubTitleTv.setText(receivedState.statusName);
                        }
                    };
                    receiveCrystalGiftDialog.show();
                }
            }
        });
    }

    // True while the session captured at bind time is still the active one
    private boolean currentBinding(String expectedUid, String expectedToken,
                                   String expectedBaseUrl, String expectedNodeId) {
        // isLoggingOut is checked first. Objects.equals treats two nulls as equal, so a value that
        // was null at bind and is still null counts as a match.
        return !WKConfig.getInstance().isLoggingOut()
                && Objects.equals(expectedUid, WKConfig.getInstance().getUid())
                && Objects.equals(expectedToken, WKConfig.getInstance().getToken())
                && Objects.equals(expectedBaseUrl, WKApiConfig.baseUrl)
                && Objects.equals(expectedNodeId, ServiceNode.current().id);
    }

    /**
     * This lets the bubble shape be refreshed when neighbouring messages change, without rebinding
     * the gift data.
     */
    @Override
    public void resetCellBackground(View view, WKUIChatMsgItemEntity uiChatMsgItemEntity, WKChatIteMsgFromType fromType) {
        applyBubbleBackground(view, uiChatMsgItemEntity, fromType);
    }

    @Override
    public int getItemViewType() {
        // Must match the 9 passed to setAll in applyBubbleBackground.
        return 9;
    }
}
