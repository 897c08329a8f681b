package com.chat.uikit.user.security;

import com.chat.uikit.R;

/** Login password management; its content is not in this code. */
public class LoginPwdManageActivity extends TitleOnlyActivity {
    public LoginPwdManageActivity() {
        super(R.string.login_pwd);
    }
}
