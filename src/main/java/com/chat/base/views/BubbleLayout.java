package com.chat.base.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.chat.base.msgitem.WKChatIteMsgFromType;
import com.chat.base.msgitem.WKMsgBgType;
import com.chat.base.ui.Theme;
import com.chat.base.utils.AndroidUtilities;

/**
 * Message bubble. Inside a run of messages from one sender the corners on the sender's side
 * that touch the neighbouring bubbles are small; sent bubbles are in the accent colour, received
 * ones white, unless the layout gives the bubble its own colour (a crystal gift's red).
 */
public class BubbleLayout extends LinearLayout {
    private int selectedColor;
    private final int ownColor;
    private WKMsgBgType bgType = WKMsgBgType.single;
    private WKChatIteMsgFromType from = WKChatIteMsgFromType.RECEIVED;

    public BubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ownColor = getBackground() instanceof ColorDrawable ? ((ColorDrawable) getBackground()).getColor() : 0;
    }

    public void setAll(WKMsgBgType bgType, WKChatIteMsgFromType from, int viewType) {
        this.bgType = bgType;
        this.from = from;
        draw();
    }

    public void setBubbleSelectedColor(int colorRes) {
        selectedColor = getContext().getColor(colorRes);
        draw();
    }

    private void draw() {
        float big = AndroidUtilities.dp2px(getContext(), 16);
        float small = AndroidUtilities.dp2px(getContext(), 4);
        float top = bgType == WKMsgBgType.center || bgType == WKMsgBgType.bottom ? small : big;
        float bottom = bgType == WKMsgBgType.center || bgType == WKMsgBgType.top ? small : big;
        boolean send = from == WKChatIteMsgFromType.SEND;
        // Corner order: top-left, top-right, bottom-right, bottom-left, each as x and y.
        float tl = send ? big : top, tr = send ? top : big, br = send ? bottom : big, bl = send ? big : bottom;
        float[] radii = {tl, tl, tr, tr, br, br, bl, bl};
        StateListDrawable states = new StateListDrawable();
        if (selectedColor != 0) states.addState(new int[]{android.R.attr.state_selected}, shape(radii, selectedColor));
        states.addState(new int[]{}, shape(radii, ownColor != 0 ? ownColor : send ? Theme.colorAccent : Color.WHITE));
        setBackground(states);
    }

    private static GradientDrawable shape(float[] radii, int color) {
        GradientDrawable d = new GradientDrawable();
        d.setCornerRadii(radii);
        d.setColor(color);
        return d;
    }
}
