package com.chat.base.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** Root row of a chat message: avatar, then the message content. */
public class ChatItemView extends LinearLayout {
    public ChatItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
