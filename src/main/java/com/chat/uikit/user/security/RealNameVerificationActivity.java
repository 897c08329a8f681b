/*
 * Shows the user's real-name verification status from UserModel and lets them submit a name and ID
 * number. Each onResume reloads the status, and render drives the whole screen from it. When phone
 * binding is required, the submit button opens the phone-binding endpoint instead. Otherwise it
 * submits only after local format checks and an explicit consent dialog. A successful submission
 * returns a new status, which is rendered in place.
 */
package com.chat.uikit.user.security;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.ui.Theme;
import com.chat.uikit.R;
import com.chat.uikit.databinding.ActRealNameVerificationLayoutBinding;
import com.chat.uikit.user.security.entity.RealNameStatus;
import com.chat.uikit.user.service.UserModel;

import java.util.Locale;

public class RealNameVerificationActivity extends WKBaseActivity<ActRealNameVerificationLayoutBinding> {
    /**
     * Set by render from the latest status; submit reads it to choose between opening phone
     * binding and submitting.
     */
    private boolean phoneBindingRequired;
    /**
     * Stops the binding dialog from reappearing on each reload in onResume; it resets only when
     * the activity is recreated.
     */
    private boolean bindingPromptShown;

    @Override
    protected ActRealNameVerificationLayoutBinding getViewBinding() {
        return ActRealNameVerificationLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(R.string.real_name_verification);
    }

    @Override
    protected void initView() {
        wkVBinding.submitBtn.getBackground().setTint(Theme.colorAccent);
        // Stays disabled until the first status arrives and render decides.
        wkVBinding.submitBtn.setEnabled(false);
    }

    @Override
    protected void initListener() {
        wkVBinding.submitBtn.setOnClickListener(view -> submit());
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (wkVBinding != null) {
            loadStatus();
        }
    }

    private void openPhoneBinding() {
        EndpointManager.getInstance().invoke("bind_phone_action_handle", this);
    }

    /**
     * Runs on every resume, so returning from the phone-binding screen refreshes the button and
     * form.
     */
    private void loadStatus() {
        UserModel.getInstance().getRealNameStatus((code, msg, status) -> {
            if (code == 200 && status != null) {
                render(status);
            } else {
                showToast(msg);
            }
        });
    }

    private void render(RealNameStatus status) {
        phoneBindingRequired = status.phone_binding_required;
        // Visible and enabled when either phone binding is required or submission is allowed;
        // otherwise the button is hidden.
        wkVBinding.submitBtn.setEnabled(phoneBindingRequired || status.can_submit);
        wkVBinding.submitBtn.setVisibility(phoneBindingRequired || status.can_submit ? View.VISIBLE : View.GONE);
        wkVBinding.submitBtn.setText(phoneBindingRequired ? "绑定手机号" : "提交认证");
        // prompt for phone binding only once per screen
        if (phoneBindingRequired && !bindingPromptShown) {
            bindingPromptShown = true;
            new AlertDialog.Builder(this)
                    .setTitle("请先绑定手机号")
                    .setMessage("完成短信验证码验证后，才能进行手机号、姓名和身份证三要素实名认证。")
                    .setNegativeButton("稍后", null)
                    .setPositiveButton("去绑定", (dialog, which) -> openPhoneBinding())
                    .show();
        }
        wkVBinding.statusTv.setText(status.status_text);
        String identity = "";
        // With an empty masked name but a masked mobile present, the text starts with two spaces
        // before the mobile.
        if (!TextUtils.isEmpty(status.masked_real_name)) identity = status.masked_real_name + "  " + status.masked_id_number;
        if (!TextUtils.isEmpty(status.masked_mobile)) identity += "  " + status.masked_mobile;
        wkVBinding.identityTv.setText(identity);
        wkVBinding.identityTv.setVisibility(TextUtils.isEmpty(identity) ? View.GONE : View.VISIBLE);
        wkVBinding.reasonTv.setText(status.reject_reason);
        wkVBinding.reasonTv.setVisibility(TextUtils.isEmpty(status.reject_reason) ? View.GONE : View.VISIBLE);
        // The form depends only on can_submit, so it can be hidden while the button still offers
        // phone binding.
        wkVBinding.formLayout.setVisibility(status.can_submit ? View.VISIBLE : View.GONE);
    }

    private void submit() {
        if (phoneBindingRequired) {
            openPhoneBinding();
            return;
        }
        String realName = wkVBinding.realNameEt.getText().toString().trim();
        // Uppercased with Locale.ROOT so a lowercase x check character passes the pattern below in
        // any locale.
        String idNumber = wkVBinding.idNumberEt.getText().toString().trim().toUpperCase(Locale.ROOT);
        // Counts UTF-16 chars after trimming, so any two-character name passes.
        if (realName.length() < 2) {
            showToast(R.string.real_name_invalid);
            return;
        }
        // 15-digit or 18-digit ID number, the last digit of the latter may be X
        if (!idNumber.matches("(?:[0-9]{15}|[0-9]{17}[0-9X])")) {
            showToast(R.string.id_number_invalid);
            return;
        }
        // Nothing is sent unless the positive button is pressed; declining leaves the form as
        // typed.
        new AlertDialog.Builder(this)
                .setTitle("实名认证单独授权")
                .setMessage("为核验您提交的账号实名信息，示例运营方将把您的姓名、身份证号码及已绑定手机号提交阿里云进行三要素一致性核验，并处理认证结果。身份证号码属于敏感个人信息，泄露可能导致身份被冒用。信息按隐私政策保存；可通过 privacy@contact.example 申请更正、删除。拒绝不影响普通聊天。是否同意提交？")
                .setNegativeButton("暂不提交", null)
                .setPositiveButton("同意并提交", (dialog, which) -> submitConfirmed(realName, idNumber))
                .show();
    }

    private void submitConfirmed(String realName, String idNumber) {
        // Disabled while the request runs to block duplicate submits. The callback re-enables it,
        // and render may then change it again to match the new status.
        wkVBinding.submitBtn.setEnabled(false);
        UserModel.getInstance().submitRealName(realName, idNumber, (code, msg, status) -> {
            wkVBinding.submitBtn.setEnabled(true);
            if (code == 200 && status != null) {
                // The fields are cleared only on success, so a failed attempt can be corrected and
                // retried.
                wkVBinding.realNameEt.setText("");
                wkVBinding.idNumberEt.setText("");
                render(status);
                showToast(R.string.real_name_submitted);
            } else {
                showToast(msg);
            }
        });
    }
}
