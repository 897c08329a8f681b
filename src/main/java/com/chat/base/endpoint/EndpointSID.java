package com.chat.base.endpoint;

/**
 * 节点ID
 */
public class EndpointSID {
    // 显示聊天页面
    public static final String chatView = "chat_show_chat_view";
    // 发送消息
    public static final String sendMessage = "send_message";
    // 显示联系人选择
    public static final String chooseContacts = "choose_contacts";
    // 显示用户详情
    public static final String userDetailView = "show_user_detail_activity";
    // 显示选择聊天页面
    public static final String showChooseChatView = "chat_show_choose_chat";
    // 打开聊天窗口
    public static final String openChatPage = "open_chat_page";
    // 群邀请审核
    public static final String groupInviteReview = "group_invite_review";
    // APP是否在后台运行
    public static final String appIsRunningBackground = "app_is_running_background";
    // 晶鑽禮物 Feed 詳情
    public static final String crystalGiftDetail = "crystal_gift_detail";
}
