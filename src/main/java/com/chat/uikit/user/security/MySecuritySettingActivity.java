/*
 * Shows the signed-in user's security and privacy settings, seeding each switch from the user info
 * cached in WKConfig and sending user-initiated toggles to the server through
 * UserModel.updateUserSetting. The phone, ID, stealth and offline-protection switches flip at once
 * and revert on failure. The hide-last-seen switch instead keeps its old state and stays disabled
 * until the reply arrives, and it ignores replies that come after the screen closed or the login
 * session changed. Face login is enrolled locally through BiometricLoginManager, but only after
 * the account password passes a server check. onResume refreshes last-seen, real-name status and
 * face-login state each time the screen returns.
 */
package com.chat.uikit.user.security;

import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.config.WKConfig;
import com.chat.base.endpoint.EndpointHandler;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.SettingItemMenu;
import com.chat.base.entity.AccountRecordItem;
import com.chat.base.entity.UserInfoEntity;
import com.chat.base.security.BiometricLoginManager;
import com.chat.base.utils.singleclick.SingleClickUtil;
import com.chat.uikit.R;
import com.chat.uikit.databinding.ActSettingSecurityLayoutBinding;
import com.chat.uikit.user.service.DreamAccountModel;
import com.chat.uikit.user.service.UserModel;

import java.util.List;

public class MySecuritySettingActivity extends WKBaseActivity<ActSettingSecurityLayoutBinding> {
    /**
     * Cached user info, loaded in initPresenter before initView reads it. Successful switch
     * callbacks replace it with the newly saved copy, and face login compares its uid with the
     * enrolled one.
     */
    private UserInfoEntity userInfoEntity;
    @Override
    protected ActSettingSecurityLayoutBinding getViewBinding() {
        return ActSettingSecurityLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(getResources().getText(R.string.setting_security));
    }

    @Override
    protected void initPresenter() {
        // Must run before initView, which dereferences userInfoEntity.setting with no null check.
        userInfoEntity = WKConfig.getInstance().getUserInfo();
    }

    @Override
    protected void initView() {
        wkVBinding.refreshLayout.setEnableRefresh(false);
        wkVBinding.refreshLayout.setEnableOverScrollDrag(true);
        wkVBinding.refreshLayout.setEnableLoadMore(false);
        // Settings are stored as ints, and only 1 shows a switch as on; 0 or any other value shows
        // it off.
        wkVBinding.phoneSwitch.setChecked(userInfoEntity.setting.search_by_phone == 1);
        wkVBinding.idSwitch.setChecked(userInfoEntity.setting.search_by_short == 1);
        wkVBinding.stealthSwitch.setChecked(userInfoEntity.setting.stealth == 1);
        wkVBinding.hideLastSeenSwitch.setChecked(userInfoEntity.setting.hide_last_seen == 1);
        wkVBinding.disconnectedSwitch.setChecked(userInfoEntity.setting.offline_protection == 1);
        refreshFaceLoginState();
        checkScreenLock();
        // Hands the activity and the change-phone row to whatever handler is registered under this
        // key; onResume repeats the call so the row follows changes made on other screens.
        EndpointManager.getInstance().invoke("bind_phone_view_handle", new SettingItemMenu(this, wkVBinding.changePhoneLayout));
    }

    @Override
    protected void initListener() {
        wkVBinding.realNameLayout.setOnClickListener(view -> startActivity(new Intent(this, RealNameVerificationActivity.class)));
        // The handler only refreshes the screen-lock label and returns null; onDestroy removes it
        // by key, so it does not outlive this activity.
        EndpointManager.getInstance().setMethod("user_info_refresh", new EndpointHandler() {
            @Override
            public Object invoke(Object obj) {
                checkScreenLock();
                return null;
            }
        });
        wkVBinding.phoneSwitch.setOnCheckedChangeListener((v, isChecked) -> {
            // isPressed filters out programmatic setChecked calls, such as the revert on failure
            // below, which would otherwise send another update.
            if (v.isPressed()) {
                // The cached field changes only on success, on the stored user info re-read so that
                // fields changed elsewhere are kept. On failure a toast is shown and the switch goes
                // back.
                UserModel.getInstance().updateUserSetting("search_by_phone", isChecked ? 1 : 0, (code, msg) -> {
                    if (code == 200) {
                        userInfoEntity = WKConfig.getInstance().getUserInfo();
                        userInfoEntity.setting.search_by_phone = isChecked ? 1 : 0;
                        WKConfig.getInstance().saveUserInfo(userInfoEntity);
                    } else {
                        showToast(msg);
                        v.setChecked(!isChecked);
                    }
                });
            }
        });
        // Same flow as the phone switch, for search_by_short; the stealth and offline-protection
        // switches below repeat it for their own keys.
        wkVBinding.idSwitch.setOnCheckedChangeListener((v, isChecked) -> {
            if (v.isPressed()) {
                UserModel.getInstance().updateUserSetting("search_by_short", isChecked ? 1 : 0, (code, msg) -> {
                    if (code == 200) {
                        userInfoEntity = WKConfig.getInstance().getUserInfo();
                        userInfoEntity.setting.search_by_short = isChecked ? 1 : 0;
                        WKConfig.getInstance().saveUserInfo(userInfoEntity);
                    } else {
                        showToast(msg);
                        v.setChecked(!isChecked);
                    }
                });
            }
        });
        wkVBinding.stealthSwitch.setOnCheckedChangeListener((v, isChecked) -> {
            if (v.isPressed()) {
                UserModel.getInstance().updateUserSetting("stealth", isChecked ? 1 : 0, (code, msg) -> {
                    if (code == 200) {
                        userInfoEntity = WKConfig.getInstance().getUserInfo();
                        userInfoEntity.setting.stealth = isChecked ? 1 : 0;
                        WKConfig.getInstance().saveUserInfo(userInfoEntity);
                    } else {
                        showToast(msg);
                        v.setChecked(!isChecked);
                    }
                });
            }
        });
        wkVBinding.hideLastSeenSwitch.setOnCheckedChangeListener((v, isChecked) -> {
            // The disabled check blocks a second tap while a request is in flight, because the
            // switch stays disabled until its callback runs.
            if (!v.isPressed() || !v.isEnabled()) {
                return;
            }
            // The uid and session generation are captured with the old value so the callback can
            // check that it still belongs to the same user and login.
            final int oldValue = userInfoEntity.setting.hide_last_seen;
            final String requestUid = WKConfig.getInstance().getUid();
            final long sessionGeneration = WKConfig.getInstance().getSessionGeneration();
            // keep the old state until the server confirms the change
            v.setEnabled(false);
            // This revert runs the listener again, and isPressed can still be true at that moment;
            // the setEnabled(false) just above makes that nested call return at the guard.
            v.setChecked(oldValue == 1);
            UserModel.getInstance().updateUserSetting("hide_last_seen", isChecked ? 1 : 0, (code, msg) -> {
                // ignore responses that arrive after the screen or the login session changed
                if (isFinishing() || isDestroyed()
                        || !TextUtils.equals(requestUid, WKConfig.getInstance().getUid())
                        || sessionGeneration != WKConfig.getInstance().getSessionGeneration()) {
                    return;
                }
                // The requested value is written into a fresh read of the stored user info so that
                // fields saved elsewhere are kept. On failure the switch already shows oldValue,
                // so only a toast is needed.
                if (code == 200) {
                    UserInfoEntity latestUser = WKConfig.getInstance().getUserInfo();
                    latestUser.setting.hide_last_seen = isChecked ? 1 : 0;
                    WKConfig.getInstance().saveUserInfo(latestUser);
                    userInfoEntity = latestUser;
                    v.setChecked(isChecked);
                } else {
                    showToast(msg);
                }
                // Re-enabled on both outcomes. After the early return above the switch stays
                // disabled, which only happens once the screen or the session is gone.
                v.setEnabled(true);
            });
        });
        wkVBinding.disconnectedSwitch.setOnCheckedChangeListener((v, isChecked) -> {
            if (v.isPressed()) {
                UserModel.getInstance().updateUserSetting("offline_protection", isChecked ? 1 : 0, (code, msg) -> {
                    if (code == 200) {
                        userInfoEntity = WKConfig.getInstance().getUserInfo();
                        userInfoEntity.setting.offline_protection = isChecked ? 1 : 0;
                        WKConfig.getInstance().saveUserInfo(userInfoEntity);
                    } else {
                        showToast(msg);
                        v.setChecked(!isChecked);
                    }
                });
            }
        });
        // Turning the switch off clears the stored credential locally with no server call. Turning
        // it on checks device support first, then asks for the password.
        wkVBinding.faceLoginSwitch.setOnCheckedChangeListener((v, isChecked) -> {
            if (!v.isPressed()) {
                return;
            }
            if (!isChecked) {
                BiometricLoginManager.clear(this);
                refreshFaceLoginState();
                showToast(R.string.face_login_disabled);
                return;
            }
            if (!BiometricLoginManager.isAvailable(this)) {
                // Re-reading the stored state moves the switch back off, since nothing was
                // enrolled.
                refreshFaceLoginState();
                showToast(R.string.face_login_unavailable);
                return;
            }
            promptPasswordForFaceLogin();
        });
        wkVBinding.loginPwdLayout.setOnClickListener(view -> startActivity(new Intent(this, LoginPwdManageActivity.class)));
        wkVBinding.lockScreenPasswordLayout.setOnClickListener(view -> {
            Intent intent = new Intent(this, ScreenLockPwdActivity.class);
            // Reads WKConfig rather than the cached field. Extra type 0 is sent when no
            // lock-screen password is set and 3 when one exists.
            if (TextUtils.isEmpty(WKConfig.getInstance().getUserInfo().lock_screen_pwd)) intent.putExtra("type", 0);
            else intent.putExtra("type", 3);
            startActivity(intent);
        });
        SingleClickUtil.onSingleClick(wkVBinding.deviceLayout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MySecuritySettingActivity.this, LoggedDevicesManagerActivity.class));
            }
        });
        SingleClickUtil.onSingleClick(wkVBinding.blackListLayout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MySecuritySettingActivity.this, MyBlackListUsersActivity.class));
            }
        });
        SingleClickUtil.onSingleClick(wkVBinding.destroyAccountLayout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MySecuritySettingActivity.this, AccountCancellationActivity.class));
            }
        });
    }

    /**
     * Fetches the server's hide_last_seen value and mirrors it into the stored user info and the
     * switch. It returns at once while the switch is disabled, so it never overlaps a toggle
     * request or an earlier refresh still in flight. A null setting only re-enables the switch,
     * leaving its state as it was.
     */
    private void refreshLastSeenSetting() {
        final String requestUid = WKConfig.getInstance().getUid();
        final long sessionGeneration = WKConfig.getInstance().getSessionGeneration();
        if (!wkVBinding.hideLastSeenSwitch.isEnabled()) {
            return;
        }
        wkVBinding.hideLastSeenSwitch.setEnabled(false);
        UserModel.getInstance().getMySetting(setting -> {
            // Same stale-reply guard as the toggle. On return the switch stays disabled because
            // the screen or session is gone.
            if (isFinishing() || isDestroyed()
                    || !TextUtils.equals(requestUid, WKConfig.getInstance().getUid())
                    || sessionGeneration != WKConfig.getInstance().getSessionGeneration()) {
                return;
            }
            if (setting != null) {
                UserInfoEntity latestUser = WKConfig.getInstance().getUserInfo();
                latestUser.setting.hide_last_seen = setting.hide_last_seen;
                WKConfig.getInstance().saveUserInfo(latestUser);
                userInfoEntity = latestUser;
                wkVBinding.hideLastSeenSwitch.setChecked(setting.hide_last_seen == 1);
            }
            wkVBinding.hideLastSeenSwitch.setEnabled(true);
        });
    }

    private void checkScreenLock() {
        // Reads WKConfig rather than userInfoEntity, so a password saved on the lock-screen screen
        // shows up when user_info_refresh fires.
        if (TextUtils.isEmpty(WKConfig.getInstance().getUserInfo().lock_screen_pwd)) {
            wkVBinding.tvScreenLockStatus.setText(R.string.screen_unlock);
        } else wkVBinding.tvScreenLockStatus.setText(R.string.status_open);
    }

    private void loadRealNameStatus() {
        UserModel.getInstance().getRealNameStatus((code, msg, status) -> {
            // On failure the status text keeps its previous value, and no toast is shown.
            if (code == 200 && status != null) {
                wkVBinding.realNameStatusTv.setText(status.status_text);
            }
        });
    }

    private void refreshFaceLoginState() {
        boolean available = BiometricLoginManager.isAvailable(this);
        // Checked only when the device supports biometrics, a credential exists and it was
        // enrolled for this uid, so a credential left by another account shows as off. When
        // biometrics are unavailable the switch is also disabled.
        boolean enabled = available && BiometricLoginManager.hasCredential(this)
                && TextUtils.equals(BiometricLoginManager.getEnabledUid(this), userInfoEntity.uid);
        wkVBinding.faceLoginSwitch.setChecked(enabled);
        wkVBinding.faceLoginSwitch.setEnabled(available);
        wkVBinding.faceLoginStatusTv.setText(available ? R.string.face_login_local_only : R.string.face_login_unavailable);
    }

    private void promptPasswordForFaceLogin() {
        EditText editText = new EditText(this);
        editText.setHint(R.string.face_login_password_hint);
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Converts 20dp to pixels: at density 2.0 this gives 40px on the sides and 20px on the top
        // and bottom.
        int padding = (int) (20 * getResources().getDisplayMetrics().density);
        editText.setPadding(padding, padding / 2, padding, padding / 2);
        // Every exit except OK with a non-empty password calls refreshFaceLoginState, because the
        // user has already flipped the switch on and it must fall back to the stored state.
        new AlertDialog.Builder(this)
                .setTitle(R.string.face_login_password_title)
                .setView(editText)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> refreshFaceLoginState())
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String password = editText.getText().toString();
                    if (TextUtils.isEmpty(password)) {
                        refreshFaceLoginState();
                        showToast(R.string.face_login_password_hint);
                        return;
                    }
                    verifyAndEnrollFaceLogin(password);
                })
                .setOnCancelListener(dialog -> refreshFaceLoginState())
                .show();
    }

    private void verifyAndEnrollFaceLogin(String password) {
        // The server only checks the password. The username, zone and type stored with it come
        // from findCurrentAccount, not from this reply.
        DreamAccountModel.getInstance().verifyLoginPasswordForBiometric(password, (code, msg, result) -> {
            if (code != 200) {
                refreshFaceLoginState();
                showToast(msg);
                return;
            }
            AccountRecordItem account = findCurrentAccount();
            if (account == null || TextUtils.isEmpty(account.username)) {
                refreshFaceLoginState();
                showToast(R.string.face_login_password_hint);
                return;
            }
            // The typed password is enrolled with the uid and account details. Both callbacks
            // re-read BiometricLoginManager so the switch shows what was actually stored.
            BiometricLoginManager.enroll(this, new BiometricLoginManager.Credential(
                    userInfoEntity.uid,
                    account.username,
                    password,
                    account.zone,
                    account.type
            ), new BiometricLoginManager.Callback() {
                @Override
                public void onSuccess(BiometricLoginManager.Credential credential) {
                    refreshFaceLoginState();
                    showToast(R.string.face_login_enabled);
                }

                @Override
                public void onError(String msg) {
                    refreshFaceLoginState();
                    showToast(msg);
                }
            });
        });
    }

    /**
     * Prefers the login-history entry with the same uid. Otherwise it builds an entry from the
     * cached user info with an empty fourth argument and type 2, and returns null only when the
     * username is empty too.
     */
    private AccountRecordItem findCurrentAccount() {
        List<AccountRecordItem> history = WKConfig.getInstance().getLoginHistoryAccount();
        if (history != null) {
            for (AccountRecordItem item : history) {
                if (TextUtils.equals(item.uid, userInfoEntity.uid)) {
                    return item;
                }
            }
        }
        if (!TextUtils.isEmpty(userInfoEntity.username)) {
            return new AccountRecordItem(userInfoEntity.uid, userInfoEntity.username, userInfoEntity.short_no, "",
                    userInfoEntity.name, userInfoEntity.zone, 2);
        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Guarded because every call below dereferences the binding.
        if (wkVBinding != null) {
            EndpointManager.getInstance().invoke("bind_phone_view_handle", new SettingItemMenu(this, wkVBinding.changePhoneLayout));
            refreshLastSeenSetting();
            loadRealNameStatus();
            refreshFaceLoginState();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After removal the endpoint can no longer call checkScreenLock on this destroyed
        // activity.
        EndpointManager.getInstance().remove("user_info_refresh");
    }

    // menu providers are ignored on this screen
    @Override
    public void addMenuProvider(MenuProvider provider, LifecycleOwner owner, Lifecycle.State state) {}
}
