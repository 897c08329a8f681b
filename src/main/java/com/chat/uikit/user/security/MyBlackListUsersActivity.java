package com.chat.uikit.user.security;

import com.chat.uikit.R;

/** Blocked users; its content is not in this code. */
public class MyBlackListUsersActivity extends TitleOnlyActivity {
    public MyBlackListUsersActivity() {
        super(R.string.black_list);
    }
}
