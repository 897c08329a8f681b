/*
 * Turns taps on a moment item into server calls and screens: toggling a like, commenting or
 * replying, deleting, opening details, and a more-options menu that leads to favoriting, hiding an
 * author or reporting. Each network action goes through the MomentModel singleton with a listener
 * whose success path runs the shared refresh callback from the constructor. Failures only show a
 * toast and leave the list as it was. Dialog-driven actions do nothing until the user picks the
 * confirming button (index 1) or enters non-blank text. The Activity passed in hosts every dialog
 * and every started screen.
 */
package com.chat.uikit.moment;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.chat.base.act.WKWebViewActivity;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.net.entity.CommonResponse;
import com.chat.base.utils.WKDialogUtils;
import com.chat.base.utils.WKToastUtils;
import com.chat.uikit.R;
import com.chat.uikit.user.collection.CollectionModel;
import com.lorvevan.wukongim.entity.WKChannelType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MomentActionHandler {
    /**
     * Used for dialogs, color lookups and startActivity; it must still be alive when the
     * asynchronous dialogs and requests call back.
     */
    private final Activity activity;
    /**
     * Run after a successful like, comment, delete or hide so the caller can reload. The handler
     * never changes a MomentItem itself, so an item keeps its old state until that reload.
     */
    private final Runnable refresh;

    public MomentActionHandler(Activity activity, Runnable refresh) {
        this.activity = activity;
        this.refresh = refresh;
    }

    /**
     * Sends the opposite of the current liked_by_me flag, e.g. false becomes a request with true.
     * The item is not flipped locally, so a second tap before the refresh completes sends the same
     * value again.
     */
    public void toggleLike(MomentItem item) {
        boolean next = !item.liked_by_me;
        MomentModel.getInstance().setLike(item.id, next, new IRequestResultListener<CommonResponse>() {
            @Override
            public void onSuccess(CommonResponse result) {
                refresh.run();
            }

            @Override
            public void onFail(int code, String msg) {
                // The message is chosen by the intended state, so a failed like and a failed
                // unlike show different texts.
                WKToastUtils.getInstance().showToastFail(next ? "\u6ca1\u6709\u70b9\u8d5e\u6210\u529f\uff0c\u8bf7\u91cd\u8bd5" : "\u6ca1\u6709\u53d6\u6d88\u70b9\u8d5e\uff0c\u8bf7\u91cd\u8bd5");
            }
        });
    }

    /**
     * A null replyTo means a top-level comment; otherwise the dialog title names the replied-to
     * author and the request carries that comment's id.
     */
    public void comment(MomentItem item, MomentItem.Comment replyTo) {
        String title = replyTo == null
                ? "\u8bc4\u8bba"
                : "\u56de\u590d " + authorName(replyTo.author);
        // The dialog limits input to 1000 characters, and the callback runs only when the user
        // submits.
        WKDialogUtils.getInstance().showInputDialog(activity, title, "", "", replyTo == null ? "\u5199\u4e0b\u4f60\u7684\u8bc4\u8bba" : "\u5199\u4e0b\u4f60\u7684\u56de\u590d", 1000, text -> {
            // Trimming makes whitespace-only input count as empty, so it is rejected with a toast
            // before any request is made.
            String content = text == null ? "" : text.trim();
            if (content.isEmpty()) {
                WKToastUtils.getInstance().showToastNormal("\u5185\u5bb9\u4e0d\u80fd\u4e3a\u7a7a");
                return;
            }
            // Reply id 0 marks a top-level comment rather than a reply.
            MomentModel.getInstance().comment(item.id, content, replyTo == null ? 0L : replyTo.id, new IRequestResultListener<MomentIdResponse>() {
                @Override
                public void onSuccess(MomentIdResponse result) {
                    refresh.run();
                }

                @Override
                public void onFail(int code, String msg) {
                    WKToastUtils.getInstance().showToastFail("\u5185\u5bb9\u6ca1\u6709\u53d1\u51fa\u53bb\uff0c\u8bf7\u91cd\u8bd5");
                }
            });
        });
    }

    /**
     * Deletes only after confirmation in a dialog whose confirming button is drawn in red.
     */
    public void confirmDelete(MomentItem item) {
        WKDialogUtils.getInstance().showDialog(activity, "\u5220\u9664\u8fd9\u6761\u670b\u53cb\u5708\uff1f", "\u5220\u9664\u540e\u670b\u53cb\u5c06\u65e0\u6cd5\u518d\u770b\u5230\uff0c\u4e14\u4e0d\u80fd\u6062\u590d\u3002", true, "\u53d6\u6d88", "\u5220\u9664", 0, activity.getColor(R.color.red), which -> {
            // Index 1 is the second, destructive button; cancel (index 0) and any other value end
            // here.
            if (which != 1) return;
            MomentModel.getInstance().delete(item.id, new IRequestResultListener<CommonResponse>() {
                @Override
                public void onSuccess(CommonResponse result) {
                    refresh.run();
                }

                @Override
                public void onFail(int code, String msg) {
                    WKToastUtils.getInstance().showToastFail("\u6ca1\u6709\u5220\u9664\u6210\u529f\uff0c\u8bf7\u91cd\u8bd5");
                }
            });
        });
    }

    public void openDetail(MomentItem item) {
        Intent intent = new Intent(activity, MomentDetailActivity.class);
        // MomentDetailActivity is handed the moment id under the "moment_id" extra.
        intent.putExtra("moment_id", item.id);
        activity.startActivity(intent);
    }

    /**
     * The first two options are offered for every item. Hiding and reporting are added only when
     * the user cannot delete the item and its author has a non-empty uid, so deletable moments get
     * two entries and others get four.
     */
    public void showMore(View anchor, MomentItem item) {
        List<String> options = new ArrayList<>();
        options.add("\u67e5\u770b\u8be6\u60c5");
        options.add("\u6536\u85cf");
        if (!item.can_delete && item.author != null && !TextUtils.isEmpty(item.author.uid)) {
            options.add("\u4e0d\u770b\u6b64\u4eba\u7684\u670b\u53cb\u5708");
            options.add("\u4e3e\u62a5");
        }
        new AlertDialog.Builder(activity).setItems(options.toArray(new String[0]), (dialog, which) -> {
            // The tapped index maps back to the label in the same list, and the label picks the
            // action, so these comparisons must use exactly the labels added above.
            String option = options.get(which);
            if ("\u67e5\u770b\u8be6\u60c5".equals(option)) openDetail(item);
            else if ("\u6536\u85cf".equals(option)) favorite(item);
            else if ("\u4e0d\u770b\u6b64\u4eba\u7684\u670b\u53cb\u5708".equals(option)) confirmHide(item);
            else if ("\u4e3e\u62a5".equals(option)) report(item);
        }).show();
    }

    /**
     * Stores the moment as a collection entry keyed "moment_" plus its id; a moment with no text
     * gets a placeholder content string instead of an empty one.
     */
    private void favorite(MomentItem item) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("type", 1);
            payload.put("content", "[\u670b\u53cb\u5708] " + (TextUtils.isEmpty(item.content) ? "[\u670b\u53cb\u5708\u5a92\u4f53]" : item.content));
            String uid = item.author == null ? "" : item.author.uid;
            String name = authorName(item.author);
            // The author uid is passed both as the channel id and as the uid argument; the result
            // toast treats only code 200 as success.
            CollectionModel.getInstance().collectionsAdd(uid, WKChannelType.PERSONAL, 1, "moment_" + item.id, name, uid, payload.toString(), (code, msg) ->
                    WKToastUtils.getInstance().showToast(code == 200 ? "\u5df2\u6536\u85cf" : "\u6536\u85cf\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5"));
        } catch (Exception e) {
            WKToastUtils.getInstance().showToastFail("\u6536\u85cf\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
        }
    }

    private void confirmHide(MomentItem item) {
        // The uid is read before the dialog opens. With no author it is empty, though showMore
        // offers this action only when the uid is non-empty.
        String uid = item.author == null ? "" : item.author.uid;
        WKDialogUtils.getInstance().showDialog(activity, "\u4e0d\u770b\u6b64\u4eba\u7684\u670b\u53cb\u5708\uff1f", "\u786e\u8ba4\u540e\uff0c\u5bf9\u65b9\u7684\u670b\u53cb\u5708\u5c06\u4e0d\u518d\u663e\u793a\u3002", true, "\u53d6\u6d88", "\u786e\u8ba4", 0, activity.getColor(R.color.red), which -> {
            if (which != 1) return;
            // Passing true asks the server to hide this user's moments; success shows a toast and
            // then refreshes.
            MomentModel.getInstance().hideUser(uid, true, new IRequestResultListener<CommonResponse>() {
                @Override
                public void onSuccess(CommonResponse result) {
                    WKToastUtils.getInstance().showToastSuccess("\u5df2\u5c4f\u853d\u6b64\u4eba\u7684\u670b\u53cb\u5708");
                    refresh.run();
                }

                @Override
                public void onFail(int code, String msg) {
                    WKToastUtils.getInstance().showToastFail("\u5c4f\u853d\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
                }
            });
        });
    }

    private void report(MomentItem item) {
        // Repeats showMore's check, so a missing author or uid never opens the report page.
        if (item.author == null || TextUtils.isEmpty(item.author.uid)) return;
        Intent intent = new Intent(activity, WKWebViewActivity.class);
        intent.putExtra("channelType", WKChannelType.PERSONAL);
        intent.putExtra("channelID", item.author.uid);
        // The report page is opened for the author's personal channel, given through the
        // channelType and channelID extras.
        intent.putExtra("url", WKWebViewActivity.reportPageUrl(false));
        activity.startActivity(intent);
    }

    /**
     * Falls back to a fixed display name when the author or its name is missing; MomentAdapter
     * applies the same fallback inline.
     */
    private static String authorName(MomentItem.Author author) {
        return author != null && !TextUtils.isEmpty(author.name) ? author.name : "\u8054\u7ed3\u7528\u6237";
    }
}
