/*
 * Shows the teen-mode block screen with the store's blocked reason and the minutes left, and
 * checks a typed secret against TeenModeStore. The recovery checkbox decides both how the field
 * accepts input and how authenticate reads the secret. A failed check shows either the lockout
 * wait or a plain failure. A passed check disables the mode first and then relaunches the app in a
 * fresh task.
 */
package com.chat.base.teen;

import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.TextView;

import com.chat.base.R;
import com.chat.base.base.WKBaseActivity;
import com.chat.base.databinding.ActTeenModeLayoutBinding;

/**
 * Where every screen lands while teen mode restricts the app: it tells why, and the guardian's
 * PIN or recovery code turns the mode off and restarts the app.
 */
public class TeenModeActivity extends WKBaseActivity<ActTeenModeLayoutBinding> {

    @Override
    protected ActTeenModeLayoutBinding getViewBinding() {
        return ActTeenModeLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(R.string.teen_mode_title);
    }

    @Override
    protected void initView() {
        TeenModeStore store = TeenModeStore.get();
        String reason = store.blockedReason();
        // An empty reason from the store falls back to the screen's title text.
        wkVBinding.reasonTv.setText(TextUtils.isEmpty(reason) ? getString(R.string.teen_mode_title) : reason);
        // The remaining time goes into the string as minutes, divided by 60,000 milliseconds.
        wkVBinding.remainingTv.setText(getString(R.string.teen_mode_remaining, store.remainingMillis() / 60_000));
    }

    @Override
    protected void initListener() {
        // Recovery codes are typed as plain text, while the PIN uses a numeric password field.
        // Switching modes keeps what was already typed.
        wkVBinding.recoveryCb.setOnCheckedChangeListener((v, recovery) -> wkVBinding.secretEt.setInputType(recovery
                ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD));
        wkVBinding.unlockBtn.setOnClickListener(v -> unlock());
    }

    private void unlock() {
        TeenModeStore store = TeenModeStore.get();
        if (!store.authenticate(wkVBinding.secretEt.getText().toString(), wkVBinding.recoveryCb.isChecked())) {
            long wait = store.retryAfterMillis();
            // The wait is rounded up to whole seconds, so the toast never says 0 while still
            // locked. For example, 1,001 ms shows 2 and 1,000 ms shows 1. A zero wait means a
            // plain failure.
            showToast(wait > 0 ? getString(R.string.teen_mode_locked, (int) ((wait + 999) / 1000)) : getString(R.string.teen_mode_failed));
            return;
        }
        store.disable();
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // NEW_TASK with CLEAR_TASK drops every activity of the task, so the app starts over from
        // its launcher screen. Without a launch intent the screen only finishes.
        if (launch != null) startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }
}
