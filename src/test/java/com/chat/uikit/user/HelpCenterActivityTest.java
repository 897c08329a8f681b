package com.chat.uikit.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chat.base.StandIn;
import com.chat.uikit.R;
import com.chat.uikit.chat.ChatActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The help center against the API stand-in's help articles and answers. */
@RunWith(RobolectricTestRunner.class)
public class HelpCenterActivityTest {
    private HelpCenterActivity start() throws Exception {
        StandIn.login("u_help");
        HelpCenterActivity activity = Robolectric.buildActivity(HelpCenterActivity.class).setup().get();
        LinearLayout suggestions = activity.findViewById(R.id.suggestionContainer);
        // Suggestions arrive asynchronously, so the tests wait here until at least one has been
        // added.
        StandIn.until(() -> suggestions.getChildCount() > 0);
        return activity;
    }

    private static void ask(HelpCenterActivity activity, String question) {
        ((EditText) activity.findViewById(R.id.questionEt)).setText(question);
        activity.findViewById(R.id.sendBtn).performClick();
    }

    private static String lastBubble(LinearLayout conversation) {
        // Assumes every conversation child is a TextView; the last one is the newest bubble.
        return ((TextView) conversation.getChildAt(conversation.getChildCount() - 1)).getText().toString();
    }

    @Test
    public void questionIsAnsweredAndAnEmptyOneRefused() throws Exception {
        HelpCenterActivity activity = start();
        LinearLayout conversation = activity.findViewById(R.id.conversationContainer);
        // Four suggestions at most, without the support entry.
        assertEquals(4, ((LinearLayout) activity.findViewById(R.id.suggestionContainer)).getChildCount());

        // Whitespace around a single punctuation mark should count as too short.
        ask(activity, " 。 ");
        // Runs the main-looper tasks that are pending, so any toast the tap posted is shown before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.help_question_too_short), ShadowToast.getTextOfLatestToast());
        // The refused question adds no bubble, so the conversation keeps the single child it
        // opened with.
        assertEquals(1, conversation.getChildCount());

        ask(activity, "怎么修改密码");
        // The question bubble appears at once, before any answer comes back.
        assertEquals("怎么修改密码", lastBubble(conversation));
        // The answer arrives asynchronously as the third child.
        StandIn.until(() -> conversation.getChildCount() == 3);
        assertTrue(lastBubble(conversation).contains("登录密码"));
    }

    @Test
    public void sensitiveQuestionLeadsToTheSupportChat() throws Exception {
        HelpCenterActivity activity = start();
        TextView support = activity.findViewById(R.id.supportBtn);
        // The support button only becomes visible after loading finishes, so the test waits for it
        // before asking.
        StandIn.until(() -> support.getVisibility() == View.VISIBLE);
        ask(activity, "我的账号被盗了怎么办");
        TextView hint = activity.findViewById(R.id.supportHintTv);
        StandIn.until(() -> activity.getString(R.string.help_sensitive_notice).contentEquals(hint.getText()));

        // The button takes taps 500 ms apart, counted from the device clock's start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With the clock moved a second forward, this tap is outside the 500 ms guard and is
        // accepted.
        support.performClick();
        // The chat may be started from a posted task, so the test waits until an intent is queued.
        StandIn.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat opens on the support account's channel.
        assertEquals("u_support", chat.getStringExtra("channelId"));
    }
}
