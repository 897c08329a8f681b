/*
 * Shows the user's brick balance (available and frozen) and a ledger of balance changes, and lets
 * the user set or change a 6-digit payment password. load() sends the account and ledger requests
 * separately, and each one updates its own views when its reply arrives. The password flow runs in
 * a fixed order: it first asks whether a password already exists, then builds a dialog that
 * includes an old-password field only in that case. It then checks the input locally and submits
 * it. Each stage records the session generation it started under and drops its result if that
 * value has changed.
 */
package cn.telrenix.im.crystalgift.view;

import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cn.telrenix.im.crystalgift.R;
import cn.telrenix.im.crystalgift.databinding.ActBrickAccountLayoutBinding;
import cn.telrenix.im.crystalgift.entity.BrickAccount;
import cn.telrenix.im.crystalgift.entity.BrickLedgerEntry;
import cn.telrenix.im.crystalgift.entity.BrickLedgerPage;
import cn.telrenix.im.crystalgift.entity.BrickQuantity;
import cn.telrenix.im.crystalgift.service.CrystalGiftModel;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.config.WKConfig;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.utils.WKToastUtils;

import java.util.Collections;
import java.util.List;

public class BrickAccountActivity extends WKBaseActivity<ActBrickAccountLayoutBinding> {
    @Override
    protected ActBrickAccountLayoutBinding getViewBinding() {
        return ActBrickAccountLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText("钻石");
    }

    @Override
    protected void initListener() {
        wkVBinding.refreshTv.setOnClickListener(v -> load());
        wkVBinding.payPasswordTv.setOnClickListener(v -> openPaymentPasswordDialog());
    }

    @Override
    protected void initData() {
        load();
    }

    /**
     * Used both on first load and by the refresh tap. The two requests do not depend on each
     * other, so the balance and the list can update in either order. A failed account request
     * leaves the balance text as it was.
     */
    private void load() {
        CrystalGiftModel.getInstance().account(new IRequestResultListener<BrickAccount>() {
            @Override
            public void onSuccess(BrickAccount account) {
                wkVBinding.availableTv.setText(BrickQuantity.displayAmount(account.available_amount, account.available_quantity));
                wkVBinding.frozenTv.setText("冻结钻石：" + BrickQuantity.displayAmount(account.frozen_amount, account.frozen_quantity));
            }

            @Override
            public void onFail(int code, String msg) {
                WKToastUtils.getInstance().showToast(TextUtils.isEmpty(msg) ? "钻石账户暂时无法加载" : msg);
            }
        });
        CrystalGiftModel.getInstance().ledger(new IRequestResultListener<BrickLedgerPage>() {
            @Override
            public void onSuccess(BrickLedgerPage page) {
                // A null page or a null list counts as an empty ledger, so the empty-state view
                // appears instead of an exception.
                render(page != null && page.list != null ? page.list : Collections.emptyList());
            }

            @Override
            public void onFail(int code, String msg) {
                // Clears any rows left from an earlier load so old entries are not shown after a
                // failed refresh.
                render(Collections.emptyList());
                WKToastUtils.getInstance().showToast(TextUtils.isEmpty(msg) ? "钻石流水暂时无法加载" : msg);
            }
        });
    }

    /**
     * Rebuilds the whole list on every call. The views are cleared first so that repeated
     * refreshes replace the rows instead of adding more.
     */
    private void render(List<BrickLedgerEntry> entries) {
        wkVBinding.ledgerContainer.removeAllViews();
        wkVBinding.emptyTv.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
        LayoutInflater inflater = LayoutInflater.from(this);
        for (BrickLedgerEntry entry : entries) {
            // attachToRoot is false so the row gets the container's layout params but is added
            // only by the explicit addView at the end of the loop.
            View row = inflater.inflate(R.layout.item_brick_ledger, wkVBinding.ledgerContainer, false);
            TextView scene = row.findViewById(R.id.sceneTv);
            TextView delta = row.findViewById(R.id.deltaTv);
            TextView detail = row.findViewById(R.id.timeTv);
            // Label priority is remark, then reason, then a label derived from the scene code. For
            // example, an empty remark with reason "X" shows "X".
            String sceneText = !TextUtils.isEmpty(entry.remark)
                    ? entry.remark
                    : entry.reason;
            if (TextUtils.isEmpty(sceneText)) sceneText = displayScene(entry.scene);
            scene.setText(sceneText);
            delta.setText("可用 " + BrickQuantity.signedAmount(entry.available_delta_amount, entry.available_delta)
                    + "\n冻结 " + BrickQuantity.signedAmount(entry.frozen_delta_amount, entry.frozen_delta));
            // A null timestamp shows as an empty string. Any 'T' date-time separator is turned
            // into a space. The second line shows before → after for both the available and the
            // frozen balance.
            detail.setText((entry.created_at == null ? "" : entry.created_at.replace('T', ' '))
                    + "\n可用 " + BrickQuantity.displayAmount(entry.available_before_amount, entry.available_before)
                    + " → " + BrickQuantity.displayAmount(entry.available_after_amount, entry.available_after)
                    + "  ·  冻结 " + BrickQuantity.displayAmount(entry.frozen_before_amount, entry.frozen_before)
                    + " → " + BrickQuantity.displayAmount(entry.frozen_after_amount, entry.frozen_after));
            wkVBinding.ledgerContainer.addView(row);
        }
    }

    /**
     * The button is disabled while the status query is pending so repeated taps cannot open
     * several dialogs.
     */
    private void openPaymentPasswordDialog() {
        View payPasswordTv = wkVBinding.payPasswordTv;
        payPasswordTv.setEnabled(false);
        final long session = WKConfig.getInstance().getSessionGeneration();
        CrystalGiftModel.getInstance().paymentPasswordStatus(new IRequestResultListener<Boolean>() {
            @Override
            public void onSuccess(Boolean configured) {
                // The button is re-enabled before the staleness check, so it works again even when
                // the result is discarded.
                payPasswordTv.setEnabled(true);
                if (isFinishing() || isDestroyed() || session != WKConfig.getInstance().getSessionGeneration()) return;
                showPaymentPasswordDialog(configured, session);
            }

            @Override
            public void onFail(int code, String msg) {
                payPasswordTv.setEnabled(true);
                if (isFinishing() || isDestroyed() || session != WKConfig.getInstance().getSessionGeneration()) return;
                WKToastUtils.getInstance().showToast("暂时无法查询支付密码状态，请重试");
            }
        });
    }

    private void showPaymentPasswordDialog(boolean configured, long session) {
        final String title = configured ? "修改支付密码" : "设置支付密码";
        // Converts 20dp to pixels. At density 3.0 this gives 60px of side padding.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(pad, 0, pad, 0);
        EditText oldPasswordInput = configured ? passwordInput("请输入原支付密码", false) : null;
        EditText newPasswordInput = passwordInput("请输入6位数字新支付密码", true);
        EditText confirmPasswordInput = passwordInput("请再次输入新支付密码", true);
        confirmPasswordInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        if (oldPasswordInput != null) form.addView(oldPasswordInput);
        form.addView(newPasswordInput);
        form.addView(confirmPasswordInput);
        TextView status = new TextView(this);
        // The polite live region makes screen readers announce the progress and error text written
        // here later.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setVisibility(View.GONE);
        form.addView(status);
        // The ScrollView keeps every field reachable when the resize mode below shrinks the
        // dialog.
        ScrollView content = new ScrollView(this);
        content.addView(form);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(content)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", null)
                .create();
        // Buttons can only be fetched once the dialog is shown, so all button wiring happens here.
        dialog.setOnShowListener(d -> {
            dialog.getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            Button submit = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            confirmPasswordInput.setOnEditorActionListener((v, actionId, event) -> {
                // Other editor actions return false and keep their default handling. Done is
                // consumed even while submit is disabled, so a pending request cannot be sent
                // twice.
                if (actionId != EditorInfo.IME_ACTION_DONE) return false;
                if (submit.isEnabled()) submit.performClick();
                return true;
            });
            submit.setOnClickListener(v -> {
                // If the session generation changed while the dialog was open, the dialog closes
                // without sending anything.
                if (session != WKConfig.getInstance().getSessionGeneration()) {
                    dialog.dismiss();
                    return;
                }
                String oldPassword = oldPasswordInput == null ? null : oldPasswordInput.getText().toString();
                String newPassword = newPasswordInput.getText().toString();
                // Checks run in order and stop at the first failure: old password present (only
                // when configured), new password exactly six digits ("12345" or "12a456" fail,
                // "123456" passes), then confirmation equal.
                if (oldPasswordInput != null && TextUtils.isEmpty(oldPassword)) {
                    oldPasswordInput.setError("请输入原支付密码");
                    oldPasswordInput.requestFocus();
                    return;
                }
                if (!newPassword.matches("[0-9]{6}")) {
                    newPasswordInput.setError("请输入6位数字新支付密码");
                    newPasswordInput.requestFocus();
                    return;
                }
                if (!newPassword.contentEquals(confirmPasswordInput.getText())) {
                    confirmPasswordInput.setError("两次输入的新支付密码不一致");
                    confirmPasswordInput.requestFocus();
                    return;
                }
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(submit.getWindowToken(), 0);
                // Disabling both buttons and cancellation keeps the dialog open and unchanged
                // until the request returns.
                submit.setEnabled(false);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
                dialog.setCancelable(false);
                status.setVisibility(View.VISIBLE);
                status.setText("正在提交…");
                // The old password is null when no password was configured yet.
                CrystalGiftModel.getInstance().setPayPassword(oldPassword, newPassword, (code, msg) -> {
                    // A result that arrives after the dialog or the activity is gone is ignored.
                    if (!dialog.isShowing() || isFinishing() || isDestroyed()) return;
                    if (session != WKConfig.getInstance().getSessionGeneration()) {
                        dialog.dismiss();
                        return;
                    }
                    if (code == 200) {
                        dialog.dismiss();
                        WKToastUtils.getInstance().showToast(title + "成功");
                        return;
                    }
                    dialog.setCancelable(true);
                    Button close = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    close.setEnabled(true);
                    // Codes outside 1..499 are final: only closing the dialog is offered.
                    boolean terminal = code <= 0 || code >= 500;
                    if (terminal) close.setText("关闭");
                    submit.setEnabled(!terminal);
                    status.setText(TextUtils.isEmpty(msg) ? title + "失败，请重试" : msg);
                    // Posted so the scroll runs after layout, once the status line has its new
                    // height.
                    content.post(() -> content.fullScroll(View.FOCUS_DOWN));
                });
            });
        });
        dialog.show();
    }

    /**
     * Numeric fields use a number-password keyboard capped at 6 characters by the length filter.
     * The text variant, used only for the old password, has no length cap.
     */
    private EditText passwordInput(String hint, boolean numeric) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setSingleLine(true);
        input.setTextColor(getColor(com.chat.base.R.color.cj_text_primary));
        input.setHintTextColor(getColor(com.chat.base.R.color.cj_text_secondary));
        if (numeric) {
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        } else {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        return input;
    }

    /**
     * Substring checks run in order and the first match wins. A code containing both "CLAIM" and
     * "REFUND" gets the claim label. Null or unmatched codes get the generic label.
     */
    private String displayScene(String scene) {
        if (scene == null) return "钻石变动";
        if (scene.contains("CLAIM")) return "领取钻石红包";
        if (scene.contains("SEND")) return "发送钻石红包";
        if (scene.contains("REFUND")) return "红包过期返还";
        if (scene.contains("FREEZE")) return "钻石冻结变动";
        if (scene.contains("ADJUST")) return "钻石账户调整";
        return "钻石变动";
    }
}
