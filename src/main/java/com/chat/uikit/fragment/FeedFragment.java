/*
 * Shows the feed in a paged vertical list. It refreshes on first load, on every resume, and when
 * other code calls the "refresh_feed" endpoint. It loads the next page when a downward scroll
 * nears the end. A single loading flag allows only one request at a time, and hasMore stops paging
 * after a short page. After each response, the empty label is shown or hidden from the adapter's
 * data. The embedded variant hides the header and drops the root's padding so that it fits inside
 * another screen.
 */
package com.chat.uikit.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chat.base.base.WKBaseFragment;
import com.chat.base.endpoint.EndpointManager;
import com.chat.base.net.IRequestResultListener;
import com.chat.uikit.R;
import com.chat.uikit.databinding.FragFeedLayoutBinding;
import com.chat.uikit.feed.FeedAdapter;
import com.chat.uikit.feed.FeedItem;
import com.chat.uikit.feed.FeedModel;

import java.util.ArrayList;
import java.util.List;

public class FeedFragment extends WKBaseFragment<FragFeedLayoutBinding> {

    private static final int PAGE_SIZE = 20;
    private static final String ARG_EMBEDDED = "embedded";

    private FeedAdapter adapter;
    /**
     * Last page that was loaded, counted from one. It is reset to one on refresh and advanced only
     * after a paging request succeeds.
     */
    private int pageIndex = 1;
    /**
     * Set while a request is in flight. loadData drops any call, refresh or paging, while it is
     * set.
     */
    private boolean loading = false;
    /**
     * False after a page comes back shorter than PAGE_SIZE. This blocks further paging until the
     * next refresh recomputes it.
     */
    private boolean hasMore = true;

    /**
     * Marks the instance as embedded through its arguments. initView reads that flag to hide the
     * header and flatten the padding.
     */
    public static FeedFragment newEmbeddedInstance() {
        FeedFragment fragment = new FeedFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_EMBEDDED, true);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected FragFeedLayoutBinding getViewBinding() {
        return FragFeedLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initView() {
        super.initView();
        if (getArguments() != null && getArguments().getBoolean(ARG_EMBEDDED, false)) {
            wkVBinding.feedHeader.setVisibility(View.GONE);
            wkVBinding.feedRoot.setPadding(0, 0, 0, 0);
            wkVBinding.feedRoot.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.homeColor));
        }

        adapter = new FeedAdapter();
        wkVBinding.feedRv.setLayoutManager(new LinearLayoutManager(getContext()));
        wkVBinding.feedRv.setAdapter(adapter);
    }

    @Override
    protected void initListener() {
        super.initListener();
        // Registers a global hook so that other screens can trigger a refresh. onDestroyView
        // removes it again, so it never points at a destroyed view.
        EndpointManager.getInstance().setMethod("refresh_feed", (o) -> {
            loadData(true);
            return null;
        });
        wkVBinding.feedRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can page. An upward scroll or a layout pass with dy of
                // zero returns early.
                if (dy <= 0) {
                    return;
                }
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (!(layoutManager instanceof LinearLayoutManager)) {
                    return;
                }
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                int lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
                int itemCount = linearLayoutManager.getItemCount();
                // Pages when the last visible row is within two of the end. For example, with 20
                // rows a last visible position of 18 or 19 triggers a load.
                if (itemCount > 0 && lastVisibleItemPosition >= itemCount - 2) {
                    loadData(false);
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        EndpointManager.getInstance().remove("refresh_feed");
        super.onDestroyView();
    }

    @Override
    protected void initData() {
        super.initData();
        loadData(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes each time the screen returns. This also runs right after the first initData
        // load, but the loading flag then makes loadData skip it.
        if (!loading) {
            loadData(true);
        }
    }

    private void loadData(boolean refresh) {
        if (loading) {
            return;
        }
        if (!refresh && !hasMore) {
            return;
        }

        // Refresh always requests page one. Paging requests the page after the last loaded one, so
        // after page 2 the next is page 3.
        int nextPage = refresh ? 1 : pageIndex + 1;
        loading = true;
        FeedModel.getInstance().getFeedList(nextPage, PAGE_SIZE, new IRequestResultListener<List<FeedItem>>() {
            @Override
            public void onSuccess(List<FeedItem> result) {
                loading = false;
                if (result == null) {
                    result = new ArrayList<>();
                }
                if (refresh) {
                    // Replaces the list with a copy on refresh. Paging appends instead, and only
                    // here, after success, is pageIndex moved forward.
                    adapter.setNewInstance(new ArrayList<>(result));
                    pageIndex = 1;
                } else {
                    adapter.addData(result);
                    pageIndex = nextPage;
                }
                // A full page suggests that more may follow. For example, 20 results keep paging
                // enabled, while 13 results end it.
                hasMore = result.size() >= PAGE_SIZE;
                updateEmpty();
            }

            @Override
            public void onFail(int code, String msg) {
                // A failure clears the flag but leaves pageIndex and hasMore unchanged. The next
                // scroll near the end therefore retries the same page.
                loading = false;
                updateEmpty();
            }
        });
    }

    private void updateEmpty() {
        // The response may arrive after the view is gone, so the empty label is touched only while
        // the binding still exists.
        if (wkVBinding == null) {
            return;
        }
        boolean empty = adapter == null || adapter.getData().isEmpty();
        wkVBinding.emptyTv.setVisibility(empty ? View.VISIBLE : View.GONE);
    }
}
