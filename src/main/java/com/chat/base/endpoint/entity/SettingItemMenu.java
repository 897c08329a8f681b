package com.chat.base.endpoint.entity;

import android.app.Activity;
import android.view.View;

/**
 * A settings row that another module fills in and handles (e.g. "bind_phone_view_handle").
 */
public class SettingItemMenu {
    public Activity activity;
    public View view;

    public SettingItemMenu(Activity activity, View view) {
        this.activity = activity;
        this.view = view;
    }
}
