/*
 * Shows a full-screen dialog where the user enters an amount and an optional remark to send a
 * crystal gift to the selected channel. The send button checks the amount with BrickQuantity, then
 * opens a ConfirmCrystalGiftDialog. When that dialog supplies a pay password, a JSON request is
 * built and passed to CrystalGiftModel.sendCrystalGift. Success raises an endpoint event and
 * closes both dialogs; failure shows the server message in a toast and leaves both open.
 */
package cn.telrenix.im.crystalgift.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.telrenix.im.crystalgift.R;
import cn.telrenix.im.crystalgift.entity.BrickQuantity;
import cn.telrenix.im.crystalgift.service.CrystalGiftModel;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.utils.StringUtils;
import com.chat.base.utils.WKDialogUtils;
import com.chat.base.utils.WKToastUtils;
import com.lorvevan.wukongim.entity.WKChannel;

import java.util.Objects;
import java.util.UUID;

public class SendCrystalGiftDialog extends Dialog {
    public Context dialogContext;
    public WKChannel selectChannel;
    public String TAG = "SendCrystalGiftDialog";

    public SendCrystalGiftDialog(@NonNull Context context, WKChannel selectChannel) {
        super(context);
        dialogContext = context;
        this.selectChannel = selectChannel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_send_crystal_gift_view_dialog);
        final EditText quantityEditView = findViewById(R.id.quantity_et);
        final EditText remarkEditView = findViewById(R.id.remark_et);
        final TextView quantityTextView = findViewById(R.id.quantity_t_v);
        final TextView sendButton = findViewById(R.id.send_button);
        final ImageView closeIV = findViewById(R.id.close_i_v);

        quantityEditView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // This method is intentionally left empty
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // This method is intentionally left empty
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Mirrors the typed quantity into the preview text exactly as entered, before any
                // validation.
                quantityTextView.setText(editable.toString());
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty input shows a single-button alert and stops; any non-empty text goes on to
                // positiveAmount.
                if (Objects.requireNonNull(quantityEditView.getText()).toString().isEmpty()) {
                    WKDialogUtils.getInstance().showSingleBtnDialog(dialogContext, "", dialogContext.getString(R.string.crystal_gift_quantity_empty), "", null);
                    return;
                }
                // positiveAmount returns the amount string to send, or null when the input is
                // rejected; the null case shows a fixed toast and stops.
                String moneyAmount = BrickQuantity.positiveAmount(quantityEditView.getText().toString());
                if (moneyAmount == null) {
                    WKToastUtils.getInstance()
                            .showToast("\u94bb\u77f3\u91d1\u989d\u9700\u5927\u4e8e0\u3001\u6700\u591a\u4e24\u4f4d\u5c0f\u6570\u4e14\u4e0d\u80fd\u8d85\u8fc7\u4e0a\u9650");
                    return;
                }
                ConfirmCrystalGiftDialog confirmCrystalGiftDialog = new ConfirmCrystalGiftDialog(dialogContext, moneyAmount);
                // The id is created once per confirm dialog, before a password is entered, so each
                // confirm from that dialog, including one after a failure, sends the same
                // request_id and business_no.
                String requestId = UUID.randomUUID().toString();
                confirmCrystalGiftDialog.confirmListener = payPassword -> {
                    JSONObject obj = new JSONObject();
                    obj.put("request_id", requestId);
                    obj.put("business_no", "android-brick-" + requestId);
                    // The channel id is sent as both channel_id and recipient_uid; envelope_type
                    // and count are fixed at 1.
                    obj.put("channel_id", selectChannel.channelID);
                    obj.put("channel_type", selectChannel.channelType);
                    // An empty remark is replaced by the default remark string resource.
                    obj.put("remark", StringUtils.isEmpty(remarkEditView.getText().toString()) ? dialogContext.getString(R.string.crystal_gift_input_remark) : remarkEditView.getText().toString());
                    obj.put("envelope_type", 1);
                    obj.put("total_amount", moneyAmount);
                    obj.put("count", 1);
                    obj.put("pay_password", payPassword);
                    obj.put("recipient_uid", selectChannel.channelID);
                    CrystalGiftModel.getInstance().sendCrystalGift(obj, (code, msg) -> {
                        // finishRequest is called on every response, before the code is checked.
                        confirmCrystalGiftDialog.finishRequest();
                        if (code == 200) {
                            // On success the selected channel is passed to the crystal_gift_sent
                            // endpoint before both dialogs close.
                            EndpointManager.getInstance().invoke("crystal_gift_sent", selectChannel);
                            confirmCrystalGiftDialog.dismiss();
                            dismiss();
                        } else {
                            // On failure both dialogs stay open, so the user can confirm again
                            // with the same request id.
                            WKToastUtils.getInstance().showToast(msg);
                        }
                    });
                };
                confirmCrystalGiftDialog.show();
            }
        });
        closeIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // Returning false consumes no touch, so the layout's own touch handling still runs.
        findViewById(R.id.crystal_gift_layout).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return false;
            }
        });
        Window window = getWindow();
        if (window != null) {
            //背景透明
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

}
