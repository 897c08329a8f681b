package com.chat.uikit.user.security;

import com.chat.uikit.R;

/** Devices signed in to the account; its content is not in this code. */
public class LoggedDevicesManagerActivity extends TitleOnlyActivity {
    public LoggedDevicesManagerActivity() {
        super(R.string.logged_devices);
    }
}
