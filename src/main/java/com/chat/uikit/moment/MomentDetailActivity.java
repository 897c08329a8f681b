/*
 * Shows a single moment in a list. initView reads the moment_id extra, builds a
 * MomentActionHandler that also receives load, and routes the adapter's like, comment, reply,
 * delete and more callbacks to it. initData then calls load, which fetches the moment and replaces
 * the adapter's data with a one-item list. A failed fetch shows a toast and finishes the activity.
 */
package com.chat.uikit.moment;

import android.view.View;
import android.widget.TextView;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.utils.WKToastUtils;
import com.chat.uikit.databinding.ActMomentDetailLayoutBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * One moment (extra moment_id) with its actions; a moment that is gone or no longer visible closes
 * the screen.
 */
public class MomentDetailActivity extends WKBaseActivity<ActMomentDetailLayoutBinding> {
    private MomentAdapter adapter;
    private long momentId;

    @Override
    protected ActMomentDetailLayoutBinding getViewBinding() {
        return ActMomentDetailLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText("详情");
    }

    @Override
    protected void initView() {
        // A missing extra gives 0, and load then requests moment id 0.
        momentId = getIntent().getLongExtra("moment_id", 0);
        MomentActionHandler actions = new MomentActionHandler(this, this::load);
        adapter = new MomentAdapter(new MomentAdapter.ActionListener() {
            // Left empty: tapping the moment on this screen does nothing.
            @Override
            public void onOpen(MomentItem item) {
            }

            @Override
            public void onLike(MomentItem item) {
                actions.toggleLike(item);
            }

            @Override
            public void onComment(MomentItem item) {
                // A null comment makes this a comment on the moment itself; onReply passes the
                // comment being answered.
                actions.comment(item, null);
            }

            @Override
            public void onReply(MomentItem item, MomentItem.Comment comment) {
                actions.comment(item, comment);
            }

            @Override
            public void onDelete(MomentItem item) {
                actions.confirmDelete(item);
            }

            @Override
            public void onMore(View anchor, MomentItem item) {
                actions.showMore(anchor, item);
            }
        });
        initAdapter(wkVBinding.detailRv, adapter);
    }

    @Override
    protected void initData() {
        load();
    }

    private void load() {
        MomentModel.getInstance().detail(momentId, new IRequestResultListener<MomentItem>() {
            @Override
            public void onSuccess(MomentItem result) {
                List<MomentItem> list = new ArrayList<>();
                list.add(result);
                // setNewInstance replaces the list, so each reload shows exactly one moment
                // instead of appending another row.
                adapter.setNewInstance(list);
            }

            @Override
            public void onFail(int code, String msg) {
                // Any failure code, including a network error, ends the screen with the same
                // message.
                WKToastUtils.getInstance().showToastNormal("这条朋友圈已不可见");
                finish();
            }
        });
    }
}
