package com.chat.base.ui;

import android.content.res.TypedArray;
import android.view.View;

public class Theme {
    // The app's accent, the same as @color/colorAccent.
    public static int colorAccent = 0xFF1F6FEB;

    // Gives the view the theme's pressed feedback.
    public static void setPressedBackground(View view) {
        TypedArray a = view.getContext().obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        view.setBackground(a.getDrawable(0));
        a.recycle();
    }
}
