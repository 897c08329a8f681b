/*
 * A help center screen laid out as a chat. It opens with a welcome bubble, loads help articles as
 * suggestion rows, echoes each question as a user bubble, sends it through UserModel.helpQuery and
 * appends the answer as a bot bubble. Each answer also replaces the suggestions. The sending flag
 * blocks overlapping queries. The support button appears only while OfficialSupport.target() is
 * non-null, is checked again on every resume, takes emphasis styling when the last answer sets
 * transfer_to_support to 1, and opens OfficialSupportEntry.
 */
package com.chat.uikit.user;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.support.OfficialSupport;
import com.chat.base.utils.WKToastUtils;
import com.chat.base.utils.singleclick.SingleClickUtil;
import com.chat.uikit.R;
import com.chat.uikit.databinding.ActHelpCenterLayoutBinding;
import com.chat.uikit.enity.HelpArticleEntity;
import com.chat.uikit.enity.HelpQueryEntity;
import com.chat.uikit.user.service.UserModel;

import java.util.Collections;
import java.util.List;

public class HelpCenterActivity extends WKBaseActivity<ActHelpCenterLayoutBinding> {
    /**
     * True from dispatching helpQuery until its callback runs; askQuestion returns early while it
     * is set, so a suggestion tapped during a pending query is dropped.
     */
    private boolean sending;
    /**
     * Set from the latest query result; renderSupport adds emphasis styling while it is true and
     * takes it off otherwise.
     */
    private boolean transferSuggested;

    @Override
    protected ActHelpCenterLayoutBinding getViewBinding() {
        return ActHelpCenterLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText(R.string.help_center);
    }

    @Override
    protected void initView() {
        // Support views start hidden, and renderSupport shows them only once a target is known.
        wkVBinding.supportBtn.setVisibility(View.GONE);
        wkVBinding.supportHintTv.setVisibility(View.GONE);
        // Clears any background tint so the button's own background shows untinted.
        wkVBinding.sendBtn.setBackgroundTintList(null);
        appendBotMessage(getString(R.string.help_welcome));
    }

    @Override
    protected void initListener() {
        // This overload returns without acting if the activity is not a LifecycleOwner.
        SingleClickUtil.onSingleClick(wkVBinding.supportBtn, view -> OfficialSupportEntry.open(this, view));
        wkVBinding.sendBtn.setOnClickListener(view -> sendInput());
        // Returning true consumes every editor action, so any IME action key sends; sendInput then
        // does the validation.
        wkVBinding.questionEt.setOnEditorActionListener((view, actionId, event) -> {
            sendInput();
            return true;
        });
    }

    @Override
    protected void initData() {
        UserModel.getInstance().helpArticles((code, msg, articles) -> {
            if (code != 200) {
                // A failed load shows the server's message, or the fallback string when msg is
                // empty.
                appendBotMessage(TextUtils.isEmpty(msg) ? getString(R.string.help_load_failed) : msg);
                return;
            }
            // null articles become an empty list, which hides the suggestion title.
            renderSuggestions(articles == null ? Collections.emptyList() : articles);
        });
    }

    private void sendInput() {
        String question = wkVBinding.questionEt.getText() == null
                ? ""
                : wkVBinding.questionEt.getText().toString().trim();
        // Checked after trimming, so " a " becomes "a" (length 1) and gets the too-short toast.
        if (question.length() < 2) {
            WKToastUtils.getInstance().showToast(getString(R.string.help_question_too_short));
            return;
        }
        askQuestion(question);
    }

    private void askQuestion(@NonNull String question) {
        if (sending) return;
        sending = true;
        wkVBinding.sendBtn.setEnabled(false);
        // The input is cleared, the keyboard hidden and the question echoed before the request is
        // sent, so the user sees it at once.
        wkVBinding.questionEt.setText("");
        hideKeyboard();
        appendUserMessage(question);
        UserModel.getInstance().helpQuery(question, (code, msg, result) -> {
            // The flag and the button are restored before the result check, so a failure also lets
            // the next question go out.
            sending = false;
            wkVBinding.sendBtn.setEnabled(true);
            // A null result counts as a failure even when code is 200.
            if (code != 200 || result == null) {
                appendBotMessage(TextUtils.isEmpty(msg) ? getString(R.string.help_query_failed) : msg);
                return;
            }
            renderQueryResult(result);
        });
    }

    private void renderQueryResult(@NonNull HelpQueryEntity result) {
        appendBotMessage(result.answer);
        // Set before renderSupport so the emphasis matches this answer; a later answer with 0
        // removes it.
        transferSuggested = result.transfer_to_support == 1;
        renderSupport();
        List<HelpArticleEntity> suggestions = result.suggestions == null
                ? Collections.emptyList()
                : result.suggestions;
        renderSuggestions(suggestions);
    }

    private void renderSuggestions(@NonNull List<HelpArticleEntity> articles) {
        // Old suggestion rows are replaced, not appended to.
        wkVBinding.suggestionContainer.removeAllViews();
        int count = 0;
        for (HelpArticleEntity item : articles) {
            // Null items, items flagged for transfer and items with an empty question are skipped
            // and don't count toward the limit.
            if (item == null || item.transfer_to_support == 1 || TextUtils.isEmpty(item.question)) continue;
            TextView suggestion = new TextView(this);
            suggestion.setText(item.question);
            suggestion.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            suggestion.setTextSize(14);
            suggestion.setGravity(Gravity.CENTER_VERTICAL);
            suggestion.setMinHeight(dp(48));
            suggestion.setPadding(dp(16), dp(8), dp(16), dp(8));
            suggestion.setBackgroundResource(R.drawable.help_suggestion_background);
            // Tapping a suggestion calls askQuestion directly, so it skips sendInput's length
            // check.
            suggestion.setOnClickListener(view -> askQuestion(item.question));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            // The first row has no top margin and later rows are spaced 8dp apart.
            params.topMargin = count == 0 ? 0 : dp(8);
            wkVBinding.suggestionContainer.addView(suggestion, params);
            count++;
            // At most four rows are added; six valid articles show only the first four.
            if (count == 4) break;
        }
        // The title is hidden when no row was added.
        wkVBinding.suggestionTitleTv.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
    }

    private void appendBotMessage(@NonNull String text) {
        // TextUtils.isEmpty is true for null or empty text, so an empty answer adds no bubble
        // while support and suggestions still refresh.
        if (TextUtils.isEmpty(text)) return;
        TextView bubble = messageBubble(text, false);
        wkVBinding.conversationContainer.addView(bubble, bubbleParams(false));
        scrollToBottom();
    }

    private void appendUserMessage(@NonNull String text) {
        TextView bubble = messageBubble(text, true);
        wkVBinding.conversationContainer.addView(bubble, bubbleParams(true));
        scrollToBottom();
    }

    @NonNull
    private TextView messageBubble(@NonNull String text, boolean fromUser) {
        TextView bubble = new TextView(this);
        bubble.setText(text);
        bubble.setTextSize(15);
        // User bubbles get white text on the user drawable; bot bubbles get black text on the bot
        // drawable.
        bubble.setTextColor(fromUser ? 0xFFFFFFFF : ContextCompat.getColor(this, R.color.black));
        bubble.setLineSpacing(0, 1.25f);
        bubble.setPadding(dp(15), dp(12), dp(15), dp(12));
        bubble.setBackgroundResource(fromUser ? R.drawable.help_user_bubble : R.drawable.help_bot_bubble);
        return bubble;
    }

    @NonNull
    private LinearLayout.LayoutParams bubbleParams(boolean fromUser) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // User bubbles align to the end with a 58dp left inset, and bot bubbles align to the start
        // with a 42dp right inset, which keeps the two sides visually apart.
        params.gravity = fromUser ? Gravity.END : Gravity.START;
        params.leftMargin = fromUser ? dp(58) : 0;
        params.rightMargin = fromUser ? 0 : dp(42);
        params.topMargin = dp(10);
        return params;
    }

    private void scrollToBottom() {
        // Posting the scroll defers it until after the current layout pass, so it includes the
        // bubble just added.
        wkVBinding.helpScrollView.post(() ->
                wkVBinding.helpScrollView.fullScroll(View.FOCUS_DOWN)
        );
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // Uses the question field's window token to close the soft keyboard.
            inputMethodManager.hideSoftInputFromWindow(wkVBinding.questionEt.getWindowToken(), 0);
        }
    }

    @Override
    protected void initPresenter() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Renders the cached support state at once, then passes renderSupport to
        // OfficialSupport.refresh to render again.
        renderSupport();
        OfficialSupport.refresh(this::renderSupport);
    }

    private void renderSupport() {
        // Returns without touching views once the activity is finishing or destroyed, or the
        // binding is null.
        if (isFinishing() || isDestroyed() || wkVBinding == null) return;
        String supportUid = OfficialSupport.target();
        // A null target hides both the button and the hint.
        boolean visible = supportUid != null;
        wkVBinding.supportBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
        wkVBinding.supportHintTv.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) return;
        // The label depends on OfficialSupport.available(): contact when true, leave a message
        // when false.
        wkVBinding.supportBtn.setText(OfficialSupport.available()
                ? R.string.official_support_contact
                : R.string.official_support_leave_message);
        if (transferSuggested) {
            wkVBinding.supportBtn.setBackgroundResource(R.drawable.help_support_emphasis);
            wkVBinding.supportBtn.setTextColor(0xFFFFFFFF);
            wkVBinding.supportHintTv.setText(R.string.help_sensitive_notice);
        } else {
            // Back to the layout's plain button and hint.
            wkVBinding.supportBtn.setBackgroundResource(R.drawable.help_suggestion_background);
            wkVBinding.supportBtn.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            wkVBinding.supportHintTv.setText(R.string.help_support_hint);
        }
    }

    private int dp(float value) {
        // Converts dp to pixels, rounding with +0.5 before truncating; 15dp at density 1.5 gives
        // 22.5 + 0.5 = 23.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
