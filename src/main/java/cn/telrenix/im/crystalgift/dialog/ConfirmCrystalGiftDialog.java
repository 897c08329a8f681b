/*
 * Asks the user for a six-digit numeric payment password before a diamond gift of the given amount
 * is confirmed. The constructor builds the input field, message and both buttons. onCreate then
 * swaps the positive button's click handler so the dialog stays open while a request runs. A valid
 * password disables that button and is passed to confirmListener, and finishRequest enables the
 * button again for another try.
 */
package cn.telrenix.im.crystalgift.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

public class ConfirmCrystalGiftDialog extends AlertDialog {

    public interface CrystalGiftConfirmListener {
        void onConfirm(String password);
    }

    /**
     * No setter is shown; code in the same package assigns it directly. When it is null, a valid
     * entry only disables the button.
     */
    CrystalGiftConfirmListener confirmListener;

    private final EditText passwordInput;

    public ConfirmCrystalGiftDialog(Context context, String amountText) {
        super(context);

        passwordInput = new EditText(context);
        passwordInput.setHint("6位支付密码");
        passwordInput.setSingleLine(true);
        // The number class with the password variation brings up a digit keypad and masks the
        // typed characters.
        passwordInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        LinearLayout wrapper = new LinearLayout(context);
        // The padding values are raw pixels, not density-independent units.
        wrapper.setPadding(48, 8, 48, 0);
        wrapper.addView(passwordInput, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        setView(wrapper);
        setTitle("确认赠送钻石");
        setMessage("赠送 " + amountText + " 钻石。未领取的钻石24小时后退回。\n请输入钱包的6位支付密码。");
        setButton(BUTTON_NEGATIVE, "取消", (dialog, which) -> dismiss());
        setButton(BUTTON_POSITIVE, "确认赠送", (dialog, which) -> { /* 外层接管，避免自动dismiss */ });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //必须要setButton()先绑定一个空listener,这里才有效
        Button positive = getButton(DialogInterface.BUTTON_POSITIVE);
        // Replacing the click listener bypasses AlertDialog's own handler, which would dismiss the
        // dialog after the click.
        positive.setOnClickListener(v -> {
            String password = passwordInput.getText().toString();
            // The whole text must be exactly six digits: "12345" and "1234567" are both rejected
            // with a toast, and the button stays enabled.
            if (!password.matches("\\d{6}")) {
                Toast.makeText(getContext(), "请输入6位支付密码", Toast.LENGTH_SHORT).show();
                return;
            }
            // Disabled before the listener runs, so repeated taps cannot send the password twice
            // until finishRequest is called.
            getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            if (confirmListener != null) {
                confirmListener.onConfirm(password);
            }
        });
    }

    /**
     * 恢复确认按钮为可用。
     */
    public void finishRequest() {
        // getButton returns null before the dialog has been created, so this should only be called
        // after show.
        getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
    }
}
