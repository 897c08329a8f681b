package com.chat.uikit.user.security;

import com.chat.uikit.R;

/** Account cancellation; its content is not in this code. */
public class AccountCancellationActivity extends TitleOnlyActivity {
    public AccountCancellationActivity() {
        super(R.string.account_cancellation);
    }
}
