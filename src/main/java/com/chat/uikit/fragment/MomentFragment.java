/*
 * Shows a scrolling list of moments fetched one page at a time through MomentModel, using a
 * before-id cursor. Taps on items go from MomentAdapter's listener to MomentActionHandler, which
 * is given a callback that reloads the first page. Loads start from initData, pull-to-refresh,
 * scrolling near the end and every resume after the first. The shared loading flag allows one
 * request at a time, and nextBeforeId carries the cursor from one response to the next page
 * request. After each response, updateEmpty decides whether the empty view shows and what its text
 * and button do.
 */
package com.chat.uikit.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chat.base.base.WKBaseFragment;
import com.chat.base.net.IRequestResultListener;
import com.chat.base.ui.Theme;
import com.chat.base.utils.WKToastUtils;
import com.chat.uikit.R;
import com.chat.uikit.databinding.FragMomentLayoutBinding;
import com.chat.uikit.moment.MomentActionHandler;
import com.chat.uikit.moment.MomentAdapter;
import com.chat.uikit.moment.MomentComposeActivity;
import com.chat.uikit.moment.MomentItem;
import com.chat.uikit.moment.MomentListResponse;
import com.chat.uikit.moment.MomentModel;

import java.util.ArrayList;
import java.util.List;

public class MomentFragment extends WKBaseFragment<FragMomentLayoutBinding> {
    /**
     * Number of items asked for per request. It also sets how far apart scroll-triggered loads
     * are.
     */
    private static final int PAGE_SIZE = 20;
    private static final String ARG_EMBEDDED = "embedded";

    /**
     * The embedded flag makes initView hide the status spacer and header and give the publish card
     * a smaller top margin, for use inside another screen's container.
     */
    public static MomentFragment newEmbeddedInstance() {
        MomentFragment fragment = new MomentFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_EMBEDDED, true);
        fragment.setArguments(bundle);
        return fragment;
    }

    private MomentAdapter adapter;
    private MomentActionHandler actions;
    /**
     * Cursor taken from the last successful response. Zero stops scroll paging; a refresh ignores
     * it and sends 0.
     */
    private long nextBeforeId;
    /**
     * Set when a request starts and cleared in both callbacks and in onDestroyView. While it is
     * true, load returns at once, so repeated scroll events or a resume cannot start a second
     * request.
     */
    private boolean loading;
    /**
     * Stays false until the first onResume, so the resume that follows initData does not load the
     * first page twice.
     */
    private boolean initialized;

    @Override
    protected FragMomentLayoutBinding getViewBinding() {
        return FragMomentLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initView() {
        if (getArguments() != null && getArguments().getBoolean(ARG_EMBEDDED, false)) {
            wkVBinding.statusSpacer.setVisibility(View.GONE);
            wkVBinding.momentHeader.setVisibility(View.GONE);
            // The cast needs publishCard's layout params to be MarginLayoutParams, which holds
            // when its parent is a ViewGroup that uses margins.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) wkVBinding.publishCard.getLayoutParams();
            params.topMargin = getResources().getDimensionPixelSize(R.dimen.moment_embedded_top_margin);
            wkVBinding.publishCard.setLayoutParams(params);
        }
        actions = new MomentActionHandler(requireActivity(), () -> load(true));
        adapter = new MomentAdapter(new MomentAdapter.ActionListener() {
            @Override
            public void onLike(MomentItem item) {
                actions.toggleLike(item);
            }

            @Override
            public void onComment(MomentItem item) {
                actions.comment(item, null);
            }

            @Override
            public void onDelete(MomentItem item) {
                actions.confirmDelete(item);
            }

            @Override
            public void onReply(MomentItem item, MomentItem.Comment comment) {
                actions.comment(item, comment);
            }

            @Override
            public void onOpen(MomentItem item) {
                actions.openDetail(item);
            }

            @Override
            public void onMore(View anchor, MomentItem item) {
                actions.showMore(anchor, item);
            }
        });
        wkVBinding.momentRv.setLayoutManager(new LinearLayoutManager(requireContext()));
        wkVBinding.momentRv.setAdapter(adapter);
        // The refresh layout's own load-more is turned off because the scroll listener below
        // drives paging.
        wkVBinding.refreshLayout.setEnableLoadMore(false);
        Theme.setPressedBackground(wkVBinding.publishTv);
    }

    @Override
    protected void initListener() {
        // One compose-opening listener is shared by three views. updateEmpty later replaces the
        // listener on emptyActionTv each time it runs.
        View.OnClickListener publish = v -> startActivity(new Intent(requireContext(), MomentComposeActivity.class));
        wkVBinding.publishTv.setOnClickListener(publish);
        wkVBinding.publishCard.setOnClickListener(publish);
        wkVBinding.emptyActionTv.setOnClickListener(publish);
        wkVBinding.refreshLayout.setOnRefreshListener(refreshLayout -> load(true));
        wkVBinding.momentRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@androidx.annotation.NonNull RecyclerView recyclerView, int dx, int dy) {
                // Load the next page once the user scrolls close to the end of the list
                if (dy <= 0 || loading || nextBeforeId == 0) return;
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (manager == null) return;
                // Pages early: with 20 items, the next load starts once position 17 or later is
                // visible.
                if (manager.findLastVisibleItemPosition() >= adapter.getItemCount() - 3) {
                    load(false);
                }
            }
        });
    }

    @Override
    protected void initData() {
        load(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each later resume, such as coming back from the compose screen, refreshes the first page
        // unless a request is still running.
        if (initialized && !loading) load(true);
        initialized = true;
    }

    private void load(boolean refresh) {
        if (loading) return;
        loading = true;
        // The full loading view shows only when there is nothing to display yet; otherwise the
        // refresh layout's own indicator is enough.
        if (refresh && adapter.getData().isEmpty()) wkVBinding.loadingView.setVisibility(View.VISIBLE);
        // Sending 0 asks for the newest page; a non-zero value asks for items before that id.
        long before = refresh ? 0L : nextBeforeId;
        MomentModel.getInstance().list(before, PAGE_SIZE, new IRequestResultListener<MomentListResponse>() {
            @Override
            public void onSuccess(MomentListResponse result) {
                // The response can arrive after the view is destroyed, so the null binding check
                // stops any UI work.
                if (wkVBinding == null) return;
                loading = false;
                wkVBinding.loadingView.setVisibility(View.GONE);
                wkVBinding.refreshLayout.finishRefresh();
                // A null result or a null list becomes an empty list, so the adapter calls below
                // never get null.
                List<MomentItem> list = result == null || result.list == null ? new ArrayList<>() : new ArrayList<>(result.list);
                if (refresh) adapter.setNewInstance(list);
                else adapter.addData(list);
                // A null result leaves the cursor at 0, which stops further scroll paging until
                // the next refresh.
                nextBeforeId = result == null ? 0L : result.next_before_id;
                updateEmpty(false);
            }

            @Override
            public void onFail(int code, String msg) {
                if (wkVBinding == null) return;
                loading = false;
                wkVBinding.loadingView.setVisibility(View.GONE);
                // Passing false ends the refresh animation as failed rather than as a success.
                wkVBinding.refreshLayout.finishRefresh(false);
                updateEmpty(true);
                // When earlier items are still on screen, a toast reports the failure; an empty
                // list shows the error empty state instead.
                if (!adapter.getData().isEmpty()) WKToastUtils.getInstance().showToastNormal("朋友圈暂时没有更新，已显示现有内容");
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Cleared here because a callback that arrives after the view is gone returns early
        // without resetting it, which would block loading in a new view.
        loading = false;
        super.onDestroyView();
    }

    /**
     * The empty layout shows only when the adapter has no items. The error flag switches the title
     * and button between a retry that reloads the first page and opening the compose screen.
     */
    private void updateEmpty(boolean error) {
        boolean empty = adapter.getData().isEmpty();
        wkVBinding.emptyLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
        wkVBinding.emptyTitleTv.setText(error ? "朋友圈暂时无法加载" : "还没有朋友圈动态");
        wkVBinding.emptyActionTv.setText(error ? "重新加载" : "分享此刻");
        wkVBinding.emptyActionTv.setOnClickListener(error ? v -> load(true) : v -> startActivity(new Intent(requireContext(), MomentComposeActivity.class)));
    }
}
