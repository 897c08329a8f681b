/*
 * Shows a full-screen dialog for receiving one crystal gift. Each start reads the gift's detail
 * from CrystalGiftModel, then enables the open button, offers a retry of an earlier pending claim,
 * or shows a status text with a read-retry button. Every asynchronous read or claim captures an id
 * from the operation counter. Its callback is dropped unless that id still matches, the dialog is
 * active, and the session snapshot taken in the constructor is unchanged; a changed session
 * dismisses the dialog. The reading and claiming flags allow one request at a time, and a
 * successful claim opens CrystalGiftDetailActivity, notifies crystalGiftReceiveListener and
 * closes.
 */
package cn.telrenix.im.crystalgift.dialog;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.telrenix.im.crystalgift.DB.CrystalGiftStateStore;
import cn.telrenix.im.crystalgift.R;
import cn.telrenix.im.crystalgift.entity.BrickQuantity;
import cn.telrenix.im.crystalgift.msgModel.CrystalGiftContent;
import cn.telrenix.im.crystalgift.service.CrystalGiftModel;
import cn.telrenix.im.crystalgift.view.CrystalGiftDetailActivity;

import com.chat.base.config.ServiceNode;
import com.chat.base.config.WKApiConfig;
import com.chat.base.config.WKConfig;
import com.chat.base.glide.GlideUtils;
import com.chat.base.net.ICommonListener;
import com.lorvevan.wukongim.entity.WKChannel;

public class ReceiveCrystalGiftDialog extends Dialog {
    public Context currentContext;
    CrystalGiftContent wkCrystalGiftContent;
    WKChannel wkChannel;
    boolean isSend;
    public String quantityCrystalGift;
    public String messageId;
    int keyboardHeight;

    private ImageView userImageAvIV;
    private TextView receiveTitleTV, receiveDescribeTV, retryReadTV, retryOriginalTV;
    private ImageView openCrystalGiftIV;
    private ProgressBar progress;
    private ObjectAnimator claimAnimator;
    /**
     * ready gates the open button's claim and retryOriginalReady gates the retry of a pending
     * claim; only a successful detail read sets either to true, and every reset path clears them.
     */
    private boolean ready, retryOriginalReady;
    private boolean reading, claiming, active;
    /**
     * operation is incremented when a request starts, when it finishes and on invalidate, so a
     * callback or timeout holding an older id fails accepts; sessionGeneration is the session
     * counter captured at construction.
     */
    private long operation, sessionGeneration;
    /**
     * Session snapshot fixed at construction; sameSession compares it with the live values, and
     * the pending-claim retry passes it to the model.
     */
    private final String account, token, node, baseUrl;
    public CrystalGiftReceiveListener crystalGiftReceiveListener;

    public ReceiveCrystalGiftDialog(@NonNull Context context, CrystalGiftContent wkCrystalGiftContent, boolean isSend, String messageId, WKChannel wkChannel) {
        super(context);
        this.currentContext = context;
        this.wkCrystalGiftContent = wkCrystalGiftContent;
        this.wkChannel = wkChannel;
        this.isSend = isSend;
        this.messageId = messageId;
        WKConfig config = WKConfig.getInstance();
        // Holds the config's monitor while reading uid, token and generation, so the three values
        // are taken together under that lock.
        synchronized (config) {
            account = config.getUid();
            token = config.getToken();
            sessionGeneration = config.getSessionGeneration();
        }
        node = ServiceNode.current().id;
        baseUrl = WKApiConfig.baseUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_receive_crystal_gift_dialog);
        receiveTitleTV = findViewById(R.id.receive_title_t_v);
        receiveDescribeTV = findViewById(R.id.receive_describe_t_v);
        openCrystalGiftIV = findViewById(R.id.open_crystal_gift_i_v);
        ImageView closeCrystalGiftIV = findViewById(R.id.close_crystal_gift_i_v);
        userImageAvIV = findViewById(R.id.user_image_av_i_v);
        retryReadTV = findViewById(R.id.retry_crystal_gift_read);
        retryOriginalTV = findViewById(R.id.retry_crystal_gift_claim);
        progress = findViewById(R.id.crystal_gift_read_progress);
        // The open button stays disabled until a detail read reports the gift as claimable.
        openCrystalGiftIV.setEnabled(false);
        retryReadTV.setOnClickListener(v -> readDetail());
        retryOriginalTV.setOnClickListener(v -> claimGift(true));
        openCrystalGiftIV.setOnClickListener(view -> claimGift());
        closeCrystalGiftIV.setOnClickListener(view -> dismiss());
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    /**
     * Every start marks the dialog active and re-reads the detail, so showing the dialog again
     * re-checks the gift's status.
     */
    @Override protected void onStart() { super.onStart(); active = true; readDetail(); }
    /**
     * Both dismiss and onStop invalidate first, so outstanding callbacks and the read timeout see
     * active as false.
     */
    @Override public void dismiss() { invalidate(); super.dismiss(); }
    @Override protected void onStop() { invalidate(); super.onStop(); }

    /**
     * True only when a uid and token were captured and the generation, uid, token, service node id
     * and API base URL all still equal the snapshot, with no logout in progress.
     */
    private boolean sameSession() {
        WKConfig config = WKConfig.getInstance();
        return !TextUtils.isEmpty(account) && !TextUtils.isEmpty(token) && sessionGeneration == config.getSessionGeneration() &&
                !config.isLoggingOut() && TextUtils.equals(account, config.getUid()) && TextUtils.equals(token, config.getToken()) &&
                TextUtils.equals(node, ServiceNode.current().id) && TextUtils.equals(baseUrl, WKApiConfig.baseUrl);
    }

    /**
     * Stale ids and an inactive dialog are dropped silently, while a current id under a changed
     * session closes the dialog.
     */
    private boolean accepts(long id) {
        if (!active || id != operation) return false;
        if (!sameSession()) { dismiss(); return false; }
        return true;
    }

    private boolean pending() { return CrystalGiftModel.getInstance().isClaimPending(wkCrystalGiftContent.giftId); }

    private void readDetail() {
        // Ignored while inactive or while a read or claim is outstanding; a changed session closes
        // the dialog instead.
        if (!active || reading || claiming) return;
        if (!sameSession()) { dismiss(); return; }
        ready = false; hideOriginalRetry(); reading = true; long id = ++operation;
        openCrystalGiftIV.setEnabled(false); retryReadTV.setEnabled(false); progress.setVisibility(View.VISIBLE);
        receiveDescribeTV.setText(pending() ? R.string.crystal_gift_checking_result : R.string.crystal_gift_loading);
        // Twelve-second timeout: if this read is still outstanding, incrementing operation makes
        // its late detail callback fail accepts and the read-retry state is shown. If the response
        // comes first, it increments operation itself, so this check fails.
        receiveDescribeTV.postDelayed(() -> {
            if (accepts(id) && reading) {
                operation++;
                reading = false;
                progress.setVisibility(View.GONE);
                showReadRetry(pending(), "");
            }
        }, 12000);
        CrystalGiftModel.getInstance().crystalGiftDetail(wkCrystalGiftContent.giftId, (code, message, detail) -> {
            if (!accepts(id)) return;
            operation++; reading = false; progress.setVisibility(View.GONE);
            if (code != 200 || detail == null) { showReadRetry(pending(), message); return; }
            receiveTitleTV.setText(TextUtils.isEmpty(detail.title) ? getContext().getString(R.string.crystal_gift_view_title) : detail.title);
            // A positive claimed amount, or the legacy quantity field, means this user has already
            // received the gift.
            boolean terminalClaimed = BrickQuantity.isPositiveAmountOrLegacy(detail.my_quantity_amount, detail.my_quantity);
            // With status 1 there are three outcomes: unclaimed with nothing pending enables the
            // open button; unclaimed with a pending claim shows the retry-original and query-retry
            // buttons; already claimed enables neither. Example: status 1, no amount, pending true
            // gives ready false and retryOriginalReady true.
            boolean unresolved = pending() && !terminalClaimed;
            ready = detail.my_gift_status == 1 && !terminalClaimed && !unresolved;
            retryOriginalReady = detail.my_gift_status == 1 && !terminalClaimed && unresolved;
            retryOriginalTV.setVisibility(retryOriginalReady ? View.VISIBLE : View.GONE);
            retryOriginalTV.setEnabled(retryOriginalReady);
            openCrystalGiftIV.setEnabled(ready);
            retryReadTV.setVisibility(unresolved ? View.VISIBLE : View.GONE);
            retryReadTV.setEnabled(unresolved);
            retryReadTV.setText(R.string.crystal_gift_query_retry);
            // Claimed shows a fixed literal, status 1 shows describe, and any other status shows
            // its status name; an unresolved pending claim replaces this with the pending text or
            // appends the terminal-query hint.
            String text = terminalClaimed ? "已领取" : (detail.my_gift_status == 1 ? detail.describe : detail.my_gift_status_name);
            if (unresolved) text = detail.my_gift_status == 1 ? getContext().getString(R.string.crystal_gift_result_pending) : text + "\n" + getContext().getString(R.string.crystal_gift_terminal_query);
            receiveDescribeTV.setText(text);
            // A status other than 1 is saved for this gift and message, and only if the captured
            // session is still current.
            if (detail.my_gift_status != 1) WKConfig.getInstance().runIfSessionCurrent(sessionGeneration, account, token,
                    () -> CrystalGiftStateStore.getInstance().save(wkCrystalGiftContent.giftId, detail.my_gift_status, detail.my_gift_status_name, messageId));
            // Without a uid the default avatar is shown; otherwise the avatar URL is loaded at 24
            // by 24.
            if (TextUtils.isEmpty(detail.uid)) GlideUtils.getInstance().showAvatarImg(currentContext, "", "", userImageAvIV);
            else GlideUtils.getInstance().showImg(currentContext, WKApiConfig.getAvatarUrl(detail.uid) + "?width=24&height=24", userImageAvIV, 5);
        });
    }

    /**
     * Puts the dialog in a read-retry state. An unresolved claim picks the query-retry label and
     * pending text; otherwise it picks the load-failed text, with a non-empty server message added
     * on a new line.
     */
    private void showReadRetry(boolean unresolved, String message) {
        ready = false; hideOriginalRetry(); openCrystalGiftIV.setEnabled(false); retryReadTV.setVisibility(View.VISIBLE);
        retryReadTV.setEnabled(true); retryReadTV.setText(unresolved ? R.string.crystal_gift_query_retry : R.string.crystal_gift_read_retry);
        String text = unresolved ? getContext().getString(R.string.crystal_gift_result_pending) :
                (TextUtils.isEmpty(message) ? getContext().getString(R.string.crystal_gift_load_failed) : getContext().getString(R.string.crystal_gift_load_failed) + "\n" + message);
        // Adds the server message to the pending text unless it is empty or starts with the fixed
        // pending literal.
        if (unresolved && !TextUtils.isEmpty(message) && !message.startsWith("领取结果待确认")) text += "\n" + message;
        receiveDescribeTV.setText(text);
    }

    private void hideOriginalRetry() { retryOriginalReady = false; if (retryOriginalTV != null) { retryOriginalTV.setVisibility(View.GONE); retryOriginalTV.setEnabled(false); } }

    private void claimGift() { claimGift(false); }

    private void claimGift(boolean originalRetry) {
        // A retry needs retryOriginalReady and a plain claim needs ready; both come from the last
        // detail read.
        if (!active || reading || claiming || (originalRetry ? !retryOriginalReady : !ready)) return;
        if (!sameSession()) { dismiss(); return; }
        // The pending state must match the request type: a plain claim while a claim is pending,
        // or a retry with nothing pending, re-reads the detail instead of claiming.
        boolean pending = pending(); if (originalRetry ? !pending : pending) { readDetail(); return; }
        ready = false; hideOriginalRetry(); claiming = true; long id = ++operation;
        openCrystalGiftIV.setEnabled(false); retryReadTV.setVisibility(View.GONE); progress.setVisibility(View.VISIBLE);
        receiveDescribeTV.setText(R.string.crystal_gift_claiming);
        // Spins the gift image around its Y axis once per second, repeating until stopAnimation
        // cancels it.
        claimAnimator = ObjectAnimator.ofFloat(openCrystalGiftIV, "rotationY", 360f, 180f, 0f); claimAnimator.setDuration(1000); claimAnimator.setRepeatCount(ValueAnimator.INFINITE); claimAnimator.start();
        ICommonListener listener = (code, message) -> {
            if (!accepts(id)) return;
            operation++; claiming = false; stopAnimation(); progress.setVisibility(View.GONE);
            // A non-200 result returns to the read-retry state, which is chosen by whether the
            // claim is still pending.
            if (code != 200) { showReadRetry(pending(), message); return; }
            Intent intent = new Intent(currentContext, CrystalGiftDetailActivity.class); intent.putExtra("giftId", wkCrystalGiftContent.giftId);
            intent.putExtra("messageID", messageId); currentContext.startActivity(intent);
            if (null != crystalGiftReceiveListener) crystalGiftReceiveListener.onResult(code); dismiss();
        };
        // The retry path passes the captured session snapshot to the model; a plain open passes
        // only the gift id.
        if (originalRetry) CrystalGiftModel.getInstance().retryPendingCrystalGift(wkCrystalGiftContent.giftId, account, token, node, baseUrl, sessionGeneration, listener);
        else CrystalGiftModel.getInstance().openCrystalGift(wkCrystalGiftContent.giftId, listener);
    }

    /**
     * Resets rotation to zero so a cancelled spin does not leave the image part-way through a
     * turn.
     */
    private void stopAnimation() { if (claimAnimator != null) { claimAnimator.cancel(); claimAnimator = null; } if (openCrystalGiftIV != null) openCrystalGiftIV.setRotationY(0f); }
    /**
     * Clears every flag and increments operation, so any outstanding read, timeout or claim
     * callback fails accepts.
     */
    private void invalidate() { active = false; ready = false; hideOriginalRetry(); reading = false; claiming = false; operation++; stopAnimation(); }

    /**
     * The shown code calls onResult only after a claim returns 200, passing that code.
     */
    public interface CrystalGiftReceiveListener {
        void onResult(int status);
    }
}
