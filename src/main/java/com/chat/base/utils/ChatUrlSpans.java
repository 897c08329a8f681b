/*
 * Turns URLs in chat text into clickable spans and decides where a tap leads. add takes matches
 * from ChatUrlUtils.find and puts a SafeUrlSpan on each range that has no clickable span yet.
 * apply does the same on a TextView and installs LinkMovementMethod so taps reach the spans. A tap
 * calls open, which sends links that ApprovalLinkPolicy accepts to WKWebViewActivity and all other
 * links to an ACTION_VIEW intent.
 */
package com.chat.base.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.chat.base.R;
import com.chat.base.act.WKWebViewActivity;

/**
 * URL click behavior for conversation text. Approval/invite links stay in the
 * embedded WebView; every other valid web scheme uses ACTION_VIEW.
 */
public final class ChatUrlSpans {
    private ChatUrlSpans() {
    }

    public static SpannableStringBuilder add(Context context, CharSequence text, int color) {
        // Null text becomes an empty builder, which yields no matches and an empty result.
        SpannableStringBuilder result = new SpannableStringBuilder(text == null ? "" : text);
        for (ChatUrlUtils.Match match : ChatUrlUtils.find(result.toString())) {
            // getSpans returns spans that overlap the range, so any link already attached there is
            // kept and this match is skipped.
            ClickableSpan[] existing = result.getSpans(match.start, match.end, ClickableSpan.class);
            if (existing.length > 0) {
                continue;
            }
            result.setSpan(new SafeUrlSpan(context, match.normalized, color),
                    match.start, match.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }

    public static void apply(TextView textView, int color) {
        textView.setText(add(textView.getContext(), textView.getText(), color));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // A highlight colour of 0 is transparent, so a pressed link gets no background tint.
        textView.setHighlightColor(0);
    }

    public static boolean open(Context context, String normalizedUrl) {
        // open is public, so its input is normalized again; an unusable URL shows a toast and
        // returns false.
        String url = ChatUrlUtils.normalize(normalizedUrl);
        if (url == null) {
            WKToastUtils.getInstance().showToastNormal(context.getString(R.string.chat_url_open_failed));
            return false;
        }
        try {
            String reviewedUrl = ApprovalLinkPolicy.reviewUrl(url);
            Intent intent;
            if (reviewedUrl != null) {
                intent = new Intent(context, WKWebViewActivity.class);
                // The in-app page receives the rebuilt URL, not the text the user tapped.
                intent.putExtra("url", reviewedUrl);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // With BROWSABLE, only activities that declare that category can take the link.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
            }
            context.startActivity(intent);
            return true;
        } catch (Exception ignored) {
            // A startActivity failure, such as no app handling the link, ends the same way as a
            // bad URL.
            WKToastUtils.getInstance().showToastNormal(context.getString(R.string.chat_url_open_failed));
            return false;
        }
    }

    /**
     * The span keeps the Context it was built with until the text is dropped, and styles its range
     * with the given colour and an underline.
     */
    private static final class SafeUrlSpan extends ClickableSpan {
        private final Context context;
        private final String normalized;
        private final int color;

        SafeUrlSpan(Context context, String normalized, int color) {
            this.context = context;
            this.normalized = normalized;
            this.color = color;
        }

        @Override
        public void onClick(View widget) {
            open(context, normalized);
        }

        @Override
        public void updateDrawState(TextPaint textPaint) {
            textPaint.setColor(color);
            textPaint.setUnderlineText(true);
        }
    }
}
