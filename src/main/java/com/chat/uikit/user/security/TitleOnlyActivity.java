package com.chat.uikit.user.security;

import android.view.View;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.chat.base.base.WKBaseActivity;

/**
 * A screen the security settings open whose content is not in this code: it shows its title only.
 */
abstract class TitleOnlyActivity extends WKBaseActivity<ViewBinding> {
    private final int title;

    TitleOnlyActivity(int title) {
        this.title = title;
    }

    @Override
    protected ViewBinding getViewBinding() {
        View root = new View(this);
        return () -> root;
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(title);
    }
}
