package com.chat.uikit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.chat.base.StandIn;
import com.chat.uikit.moment.MomentAdapter;
import com.chat.uikit.moment.MomentComposeActivity;
import com.chat.uikit.moment.MomentItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubs.api.SocialApi;

/** The social tab of TabActivity against the API stand-in: moments, their actions, the feed. */
@RunWith(RobolectricTestRunner.class)
public class SocialTabTest {
    private ActivityController<TabActivity> tab;

    @Before
    public void login() throws Exception {
        SocialApi.reset(true);
        StandIn.login("u_me");
    }

    private TabActivity start() {
        tab = Robolectric.buildActivity(TabActivity.class).setup();
        return tab.get();
    }

    private RecyclerView list(int id) {
        return list(id, View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
    }

    private RecyclerView list(int id, int heightSpec) {
        RecyclerView rv = tab.get().findViewById(id);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), heightSpec);
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        return rv;
    }

    private MomentItem first() {
        return ((MomentAdapter) list(R.id.momentRv).getAdapter()).getData().get(0);
    }

    private String rowText(int id) {
        return ((TextView) list(R.id.momentRv).getChildAt(0).findViewById(id)).getText().toString();
    }

    private static String toast(String expected) throws InterruptedException {
        StandIn.until(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        return ShadowToast.getTextOfLatestToast();
    }

    private static void agreement(boolean accepted) {
        RuntimeEnvironment.getApplication().getSharedPreferences("wkSharedPreferences", 0).edit()
                .putBoolean("show_agreement_dialog_v3_20261101", !accepted).commit();
    }

    private static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) editText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void publishingPutsTheMomentAtTheTopOfTheList() throws Exception {
        start().findViewById(R.id.publishTv).performClick();
        Intent compose = shadowOf(tab.get()).getNextStartedActivity();
        assertEquals(MomentComposeActivity.class.getName(), compose.getComponent().getClassName());
        // A draft left by an earlier session: one picked image, not uploaded yet.
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sea.png");
        Files.write(image.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        RuntimeEnvironment.getApplication().getSharedPreferences("moment_compose_drafts", 0).edit().putString("draft_u_me",
                "{\"content\":\"\",\"visibility\":0,\"media\":[{\"local\":\"" + image.getPath() + "\",\"remote\":\"\",\"video\":false}]}").commit();
        tab.pause();
        ActivityController<MomentComposeActivity> controller = Robolectric.buildActivity(MomentComposeActivity.class, compose).setup();
        MomentComposeActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.contentEt)).setText("海边的日落");
        activity.findViewById(R.id.titleRightLayout).performClick();
        StandIn.until(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        controller.pause().stop().destroy();
        tab.resume();
        StandIn.until(() -> "海边的日落".equals(first().content));
        assertEquals(1, first().media_type);
        assertTrue(first().media_urls.get(0), first().media_urls.get(0).endsWith("/u_me/sea.png"));
        assertEquals(4, list(R.id.momentRv).getAdapter().getItemCount());
        // The draft is gone once published.
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("moment_compose_drafts", 0).getString("draft_u_me", ""));
    }

    @Test
    public void likeCommentReplyFavouriteHideAndDelete() throws Exception {
        start();
        StandIn.until(() -> list(R.id.momentRv).getChildCount() == 3);
        list(R.id.momentRv).getChildAt(0).findViewById(R.id.likeTv).performClick();
        StandIn.until(() -> first().liked_by_me);
        assertEquals("已点赞", rowText(R.id.likeTv));
        assertEquals("♥  u_me", rowText(R.id.likesTv));

        list(R.id.momentRv).getChildAt(0).findViewById(R.id.commentTv).performClick();
        answer("  加油！ ");
        StandIn.until(() -> first().comments.size() == 1);
        assertEquals("u_me：加油！", rowText(R.id.commentsTv));
        // Blank text is refused before any request.
        list(R.id.momentRv).getChildAt(0).findViewById(R.id.commentTv).performClick();
        answer("   ");
        assertEquals("内容不能为空", toast("内容不能为空"));

        list(R.id.momentRv).getChildAt(0).findViewById(R.id.moreTv).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals("已收藏", toast("已收藏"));

        list(R.id.momentRv).getChildAt(0).findViewById(R.id.moreTv).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        answer(null);
        StandIn.until(() -> list(R.id.momentRv).getAdapter().getItemCount() == 2);
        assertEquals("周一鸣", first().author.name);
    }

    @Test
    public void emptyAndErrorStates() throws Exception {
        SocialApi.reset(false);
        agreement(false);
        start();
        TextView title = tab.get().findViewById(R.id.emptyTitleTv), action = tab.get().findViewById(R.id.emptyActionTv);
        StandIn.until(() -> title.getText().length() > 0);
        assertEquals("朋友圈暂时无法加载", title.getText().toString());
        assertEquals("重新加载", action.getText().toString());
        agreement(true);
        action.performClick();
        StandIn.until(() -> "还没有朋友圈动态".contentEquals(title.getText()));
        assertEquals("分享此刻", action.getText().toString());
        assertEquals(View.VISIBLE, tab.get().findViewById(R.id.emptyLayout).getVisibility());
    }

    @Test
    public void feedListsTheStandInsFeedPageByPage() throws Exception {
        start().findViewById(R.id.feedTabTv).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        StandIn.until(() -> tab.get().findViewById(R.id.feedRv) != null && list(R.id.feedRv).getAdapter().getItemCount() == 20);
        assertEquals("产品更新第 25 期：朋友圈支持仅部分朋友可见。", ((TextView) list(R.id.feedRv).getChildAt(0).findViewById(R.id.contentTv)).getText().toString());
        RecyclerView feed = list(R.id.feedRv, View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        feed.scrollBy(0, 100000);
        StandIn.until(() -> feed.getAdapter().getItemCount() == 25);
        assertEquals(25, feed.getAdapter().getItemCount());
    }
}
