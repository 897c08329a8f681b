package com.chat.uikit.user.security;

import com.chat.uikit.R;

/** Screen-lock password (extra type: 0 none set yet, 3 one is set); its content is not in this code. */
public class ScreenLockPwdActivity extends TitleOnlyActivity {
    public ScreenLockPwdActivity() {
        super(R.string.screen_lock_pwd);
    }
}
