/*
 * Holds two tabs that swap an embedded MomentFragment or FeedFragment into socialContainer and
 * restyle the tab labels to mark which one is active.
 */
package com.chat.uikit.fragment;

import android.graphics.Typeface;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.chat.base.base.WKBaseFragment;
import com.chat.uikit.R;
import com.chat.uikit.databinding.FragSocialLayoutBinding;

public class SocialFragment extends WKBaseFragment<FragSocialLayoutBinding> {
    private static final String MOMENT_TAG = "social_moments";
    private static final String FEED_TAG = "social_feed";

    @Override
    protected FragSocialLayoutBinding getViewBinding() {
        return FragSocialLayoutBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initView() {
        // The moments tab is shown first.
        show(false);
    }

    @Override
    protected void initListener() {
        wkVBinding.momentTabTv.setOnClickListener(v -> show(false));
        wkVBinding.feedTabTv.setOnClickListener(v -> show(true));
    }

    private void show(boolean feed) {
        // Both the child fragment manager and requireContext need the fragment to be attached, so
        // it returns early when it is not.
        if (!isAdded()) return;
        String tag = feed ? FEED_TAG : MOMENT_TAG;
        // A fragment is found only if it is still in the manager, for example when the current tab
        // is tapped again. replace without a back stack removes the other tab's fragment, so
        // switching back usually builds a new one.
        Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            fragment = feed ? FeedFragment.newEmbeddedInstance() : MomentFragment.newEmbeddedInstance();
        }
        getChildFragmentManager().beginTransaction()
                .replace(R.id.socialContainer, fragment, tag)
                .commitAllowingStateLoss();
        int active = ContextCompat.getColor(requireContext(), R.color.cj_text_primary);
        int inactive = ContextCompat.getColor(requireContext(), R.color.cj_text_secondary);
        wkVBinding.momentTabTv.setTextColor(feed ? inactive : active);
        wkVBinding.feedTabTv.setTextColor(feed ? active : inactive);
        // The active tab gets 22sp bold text in the primary color; the inactive tab gets 17sp
        // normal text in the secondary color.
        wkVBinding.momentTabTv.setTextSize(feed ? 17 : 22);
        wkVBinding.feedTabTv.setTextSize(feed ? 22 : 17);
        wkVBinding.momentTabTv.setTypeface(null, feed ? Typeface.NORMAL : Typeface.BOLD);
        wkVBinding.feedTabTv.setTypeface(null, feed ? Typeface.BOLD : Typeface.NORMAL);
    }
}
