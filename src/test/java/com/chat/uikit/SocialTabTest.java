/*
 * Exercises the social tab of TabActivity end to end: publishing moments with a draft, likes,
 * comments, replies and the more-menu actions. It also covers the empty and error states, the
 * paged feed, paging, detail and delete, and the audience rules of a restricted post. Each test
 * logs in as u_me with SocialApi seeded. Helpers measure and lay out the RecyclerViews by hand so
 * rows exist to read and click. StandIn.until waits for each asynchronous result. The agreement
 * preference gates whether requests go out at all.
 */
package com.chat.uikit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.chat.base.StandIn;
import com.chat.base.act.WKWebViewActivity;
import android.widget.RadioButton;

import com.chat.base.endpoint.EndpointManager;
import com.chat.base.endpoint.entity.ChooseContactsMenu;
import com.chat.base.net.IRequestResultListener;
import com.chat.uikit.moment.MomentCreateRequest;
import com.chat.uikit.moment.MomentDetailActivity;
import com.chat.uikit.moment.MomentListResponse;
import com.chat.uikit.moment.MomentModel;
import com.lorvevan.wukongim.entity.WKChannel;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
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
import java.time.Duration;

import stubs.api.SocialApi;

/** The social tab of TabActivity against the API stand-in: moments, their actions, the feed. */
@RunWith(RobolectricTestRunner.class)
public class SocialTabTest {
    /**
     * Shared by the helpers below; start() must run before list, first or rowText, which all read
     * through it.
     */
    private ActivityController<TabActivity> tab;

    @Before
    public void login() throws Exception {
        // Passing true seeds the data the tests count on, starting with three moments;
        // emptyAndErrorStates reseeds with false before it starts the tab.
        SocialApi.reset(true);
        StandIn.login("u_me");
    }

    private TabActivity start() {
        tab = Robolectric.buildActivity(TabActivity.class).setup();
        return tab.get();
    }

    /**
     * Lets the list grow up to 20000 px tall, so every loaded row normally fits and child 0 is the
     * first item.
     */
    private RecyclerView list(int id) {
        return list(id, View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
    }

    /**
     * Measures and lays out by hand at 1080 px wide, so child views exist for getChildAt and
     * findViewById after each data change.
     */
    private RecyclerView list(int id, int heightSpec) {
        RecyclerView rv = tab.get().findViewById(id);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), heightSpec);
        rv.layout(0, 0, 1080, rv.getMeasuredHeight());
        return rv;
    }

    /**
     * Reads the adapter's data rather than the views, so content can be checked even for rows not
     * laid out.
     */
    private MomentItem first() {
        return ((MomentAdapter) list(R.id.momentRv).getAdapter()).getData().get(0);
    }

    private String rowText(int id) {
        return ((TextView) list(R.id.momentRv).getChildAt(0).findViewById(id)).getText().toString();
    }

    /**
     * Waits until the latest toast shows the expected text and returns it. The assertEquals around
     * each call then only confirms what the wait already saw.
     */
    private static String toast(String expected) throws InterruptedException {
        StandIn.until(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The stored flag is the inverse of acceptance: true means the agreement dialog is still due.
     * commit writes synchronously, so the next request sees the change.
     */
    private static void agreement(boolean accepted) {
        RuntimeEnvironment.getApplication().getSharedPreferences("wkSharedPreferences", 0).edit()
                .putBoolean("show_agreement_dialog_v3_20261101", !accepted).commit();
    }

    /**
     * Fills the first EditText of the latest dialog only when text is given, then confirms with
     * the positive button; null just confirms.
     */
    private static void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) editText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Depth-first search of the view tree; returns the first EditText found, or null when there is
     * none.
     */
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
        // The tab is paused around the compose screen and resumed after it, so the new moment has
        // to reach the list after the return.
        tab.pause();
        ActivityController<MomentComposeActivity> controller = Robolectric.buildActivity(MomentComposeActivity.class, compose).setup();
        MomentComposeActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.contentEt)).setText("海边的日落");
        // The title-bar right button publishes; the screen finishes with RESULT_OK only after the
        // upload and the create call succeed.
        activity.findViewById(R.id.titleRightLayout).performClick();
        StandIn.until(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        controller.pause().stop().destroy();
        tab.resume();
        StandIn.until(() -> "海边的日落".equals(first().content));
        // Media type 1 goes with the one image picked in the draft.
        assertEquals(1, first().media_type);
        // The uploaded URL must end with the user id, a 32-hex-digit segment and the original file
        // name.
        assertTrue(first().media_urls.get(0), first().media_urls.get(0).matches(".*/u_me/[0-9a-f]{32}/sea\\.png"));
        // 4 = the three seeded moments plus the one just published.
        assertEquals(4, list(R.id.momentRv).getAdapter().getItemCount());
        // The draft is gone once published.
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("moment_compose_drafts", 0).getString("draft_u_me", ""));
    }

    @Test
    public void likeCommentReplyFavouriteReportAndHide() throws Exception {
        start();
        // Waits for three laid-out rows, not just three adapter items, because the buttons are
        // clicked on child views.
        StandIn.until(() -> list(R.id.momentRv).getChildCount() == 3);
        list(R.id.momentRv).getChildAt(0).findViewById(R.id.likeTv).performClick();
        StandIn.until(() -> first().liked_by_me);
        assertEquals("已点赞", rowText(R.id.likeTv));
        assertEquals("♥  u_me", rowText(R.id.likesTv));

        list(R.id.momentRv).getChildAt(0).findViewById(R.id.commentTv).performClick();
        // Leading and trailing spaces are trimmed from the comment before it is sent and shown.
        answer("  加油！ ");
        StandIn.until(() -> first().comments.size() == 1);
        assertEquals("u_me：加油！", rowText(R.id.commentsTv));
        // Tapping a comment replies to it.
        TextView comments = list(R.id.momentRv).getChildAt(0).findViewById(R.id.commentsTv);
        ((Spanned) comments.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(comments);
        answer("谢谢");
        StandIn.until(() -> first().comments.size() == 2);
        // A reply is rendered as "author 回复 target：text" on its own line, after the comment it
        // answers.
        assertEquals("u_me：加油！\nu_me 回复 u_me：谢谢", rowText(R.id.commentsTv));
        // Blank text is refused before any request.
        list(R.id.momentRv).getChildAt(0).findViewById(R.id.commentTv).performClick();
        answer("   ");
        assertEquals("内容不能为空", toast("内容不能为空"));

        list(R.id.momentRv).getChildAt(0).findViewById(R.id.moreTv).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals("已收藏", toast("已收藏"));

        list(R.id.momentRv).getChildAt(0).findViewById(R.id.moreTv).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        Intent report = shadowOf(tab.get()).getNextStartedActivity();
        assertEquals(WKWebViewActivity.class.getName() + " u_chen", report.getComponent().getClassName() + " " + report.getStringExtra("channelID"));

        list(R.id.momentRv).getChildAt(0).findViewById(R.id.moreTv).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        answer(null);
        StandIn.until(() -> list(R.id.momentRv).getAdapter().getItemCount() == 2);
        assertEquals("周一鸣", first().author.name);
    }

    @Test
    public void pullToRefreshShowsAMomentAddedAfterTheListLoaded() throws Exception {
        start();
        StandIn.until(() -> list(R.id.momentRv).getAdapter().getItemCount() == 3);
        // Created through the model after the list loaded, so only a refresh can bring it onto the
        // screen.
        create("刚刚发的");
        ((SmartRefreshLayout) tab.get().findViewById(R.id.refreshLayout)).autoRefresh();
        // Two seconds of main-looper time let the refresh layout's posted work run and start the
        // reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        StandIn.until(() -> "刚刚发的".equals(first().content));
        assertEquals(4, list(R.id.momentRv).getAdapter().getItemCount());
    }

    @Test
    public void emptyAndErrorStates() throws Exception {
        // The reseed with false and the unaccepted agreement together make the first load fail and
        // show the error state with a retry action.
        SocialApi.reset(false);
        agreement(false);
        start();
        TextView title = tab.get().findViewById(R.id.emptyTitleTv), action = tab.get().findViewById(R.id.emptyActionTv);
        StandIn.until(() -> title.getText().length() > 0);
        assertEquals("朋友圈暂时无法加载", title.getText().toString());
        assertEquals("重新加载", action.getText().toString());
        // The retry action is tapped only after the agreement is accepted. With no moments, the
        // load then shows the empty state with a share action.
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
        // The feed list may not exist until the tab switch has been handled, so the wait checks
        // for it before asking for the first page of 20 posts.
        StandIn.until(() -> tab.get().findViewById(R.id.feedRv) != null && list(R.id.feedRv).getAdapter().getItemCount() == 20);
        assertEquals("产品更新第 25 期：朋友圈支持仅部分朋友可见。", ((TextView) list(R.id.feedRv).getChildAt(0).findViewById(R.id.contentTv)).getText().toString());
        // A fixed 1600 px height makes the list shorter than its content, so scrollBy reaches the
        // end and triggers the next page; the 20000 px default would fit everything and never
        // scroll.
        RecyclerView feed = list(R.id.feedRv, View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        feed.scrollBy(0, 100000);
        StandIn.until(() -> feed.getAdapter().getItemCount() == 25);
        assertEquals(25, feed.getAdapter().getItemCount());
        // "refresh_feed" reloads the first page; the first post's link opens in the browser.
        EndpointManager.getInstance().invoke("refresh_feed", null);
        StandIn.until(() -> feed.getAdapter().getItemCount() == 20);
        assertEquals(20, feed.getAdapter().getItemCount());
        list(R.id.feedRv).getChildAt(0).findViewById(R.id.linkLayout).performClick();
        // The link opens outside the app as a plain Intent carrying the URL as its data.
        assertEquals("https://web.beta.example/news/25", shadowOf(tab.get()).getNextStartedActivity().getDataString());
    }

    @Test
    public void pagesOpensDetailAndDeletesOwnMoments() throws Exception {
        // 20 created plus the 3 seeded makes 23. The first page holds 20 and scrolling loads the
        // remaining 3, so index 22 is the oldest seeded moment.
        for (int i = 1; i <= 20; i++) create("第 " + i + " 条");
        start();
        StandIn.until(() -> list(R.id.momentRv).getAdapter().getItemCount() == 20);
        RecyclerView moments = list(R.id.momentRv, View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        moments.scrollBy(0, 100000);
        StandIn.until(() -> moments.getAdapter().getItemCount() == 23);
        assertEquals("周末去了西湖，天气很好。", ((MomentAdapter) moments.getAdapter()).getData().get(22).content);
        // Scrolling back makes child 0 the newest moment again before the row is clicked.
        moments.scrollToPosition(0);

        list(R.id.momentRv).getChildAt(0).performClick();
        Intent detail = shadowOf(tab.get()).getNextStartedActivity();
        // The row click passes the moment's id as the moment_id extra, and the detail screen loads
        // just that one moment.
        assertEquals(first().id, detail.getLongExtra("moment_id", 0));
        RecyclerView detailRv = Robolectric.buildActivity(MomentDetailActivity.class, detail).setup().get().findViewById(R.id.detailRv);
        StandIn.until(() -> detailRv.getAdapter().getItemCount() == 1);
        assertEquals("第 20 条", ((MomentAdapter) detailRv.getAdapter()).getData().get(0).content);

        list(R.id.momentRv).getChildAt(0).findViewById(R.id.deleteTv).performClick();
        // Deleting asks for confirmation; after it, the next newest own moment, "第 19 条", heads
        // the list.
        answer(null);
        StandIn.until(() -> "第 19 条".equals(first().content));
        assertEquals("第 19 条", first().content);
    }

    @Test
    public void publishFailureKeepsTheDraftAndAudienceIsPickedWithoutSystemAccounts() throws Exception {
        List<WKChannel> picked = new ArrayList<>();
        picked.add(new WKChannel("u_lin", (byte) 1));
        picked.add(new WKChannel("u_10000", (byte) 1));
        picked.get(0).channelName = "林夏";
        // The contact picker is replaced by one that answers at once with u_lin and u_10000; only
        // u_lin has a name.
        EndpointManager.getInstance().setMethod("choose_contacts", o -> {
            ((ChooseContactsMenu) o).chooseBack.onBack(picked);
            return null;
        });
        MomentComposeActivity compose = Robolectric.buildActivity(MomentComposeActivity.class).setup().get();
        ((EditText) compose.findViewById(R.id.contentEt)).setText("只给林夏看");
        ((RadioButton) compose.findViewById(R.id.allowRb)).setChecked(true);
        compose.findViewById(R.id.titleRightLayout).performClick();
        assertEquals("请先选择可见范围中的朋友", toast("请先选择可见范围中的朋友"));
        // Without the agreement no request goes out: the publish fails and the draft stays.
        agreement(false);
        ((RadioButton) compose.findViewById(R.id.friendsRb)).setChecked(true);
        // With the agreement not accepted, publishing fails. The draft, including this text, is
        // kept in the drafts preferences.
        compose.findViewById(R.id.titleRightLayout).performClick();
        assertEquals("没有发布成功，草稿和已上传媒体都已保留", toast("没有发布成功，草稿和已上传媒体都已保留"));
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("moment_compose_drafts", 0).getString("draft_u_me", "").contains("只给林夏看"));
        agreement(true);
        ((RadioButton) compose.findViewById(R.id.allowRb)).setChecked(true);
        // Picking drops u_10000, so the summary counts one person and names 林夏.
        compose.findViewById(R.id.audienceTv).performClick();
        assertEquals("已选择 1 人 · 林夏", ((TextView) compose.findViewById(R.id.audienceTv)).getText().toString());
        compose.findViewById(R.id.titleRightLayout).performClick();
        StandIn.until(compose::isFinishing);
        // Seen by the chosen friend, not by another.
        StandIn.login("u_lin");
        assertEquals("只给林夏看", firstSeen());
        StandIn.login("u_chen");
        assertEquals("今天跑完了第一个半马！", firstSeen());
    }

    /**
     * Loads the first page of 20 for whoever is logged in now and returns the content of its first
     * moment.
     */
    private String firstSeen() throws InterruptedException {
        MomentListResponse[] page = new MomentListResponse[1];
        MomentModel.getInstance().list(0, 20, listener(r -> page[0] = r));
        StandIn.until(() -> page[0] != null);
        return page[0].list.get(0).content;
    }

    /**
     * Creates a moment through the model with only content set, and waits for success; a failure
     * raises through listener.
     */
    private static void create(String content) throws InterruptedException {
        MomentCreateRequest request = new MomentCreateRequest();
        request.content = content;
        boolean[] done = {false};
        MomentModel.getInstance().create(request, listener(r -> done[0] = true));
        StandIn.until(() -> done[0]);
    }

    /**
     * Wraps a success consumer. Any failure becomes an AssertionError carrying the code and
     * message, instead of going unnoticed.
     */
    private static <T> IRequestResultListener<T> listener(Consumer<T> success) {
        return new IRequestResultListener<T>() {
            @Override
            public void onSuccess(T result) {
                success.accept(result);
            }

            @Override
            public void onFail(int code, String msg) {
                throw new AssertionError(code + " " + msg);
            }
        };
    }
}
