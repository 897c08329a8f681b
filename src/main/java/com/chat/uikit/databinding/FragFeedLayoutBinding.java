/*
 * Binds frag_feed_layout to typed fields for a header, a section title, an empty-state TextView
 * and a RecyclerView. Both inflate methods produce the root view and pass it to bind. bind
 * resolves four child views by id, takes feedRoot from the root itself, and throws with the first
 * missing id if a lookup fails.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.uikit.R;

public final class FragFeedLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView emptyTv;

  @NonNull
  public final LinearLayout feedHeader;

  /**
   * Same object as rootView: bind assigns it from the cast root, not from an id lookup, so it can
   * never be reported missing.
   */
  @NonNull
  public final LinearLayout feedRoot;

  @NonNull
  public final RecyclerView feedRv;

  @NonNull
  public final TextView feedSectionTitle;

  private FragFeedLayoutBinding(@NonNull LinearLayout rootView, @NonNull TextView emptyTv,
      @NonNull LinearLayout feedHeader, @NonNull LinearLayout feedRoot,
      @NonNull RecyclerView feedRv, @NonNull TextView feedSectionTitle) {
    this.rootView = rootView;
    this.emptyTv = emptyTv;
    this.feedHeader = feedHeader;
    this.feedRoot = feedRoot;
    this.feedRv = feedRv;
    this.feedSectionTitle = feedSectionTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragFeedLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragFeedLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Here too, parent only supplies layout params unless attachToParent is true, and that case
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.frag_feed_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragFeedLayoutBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.emptyTv;
      TextView emptyTv = ViewBindings.findChildViewById(rootView, id);
      if (emptyTv == null) {
        break missingId;
      }

      id = R.id.feedHeader;
      LinearLayout feedHeader = ViewBindings.findChildViewById(rootView, id);
      if (feedHeader == null) {
        break missingId;
      }

      // No lookup happens here, so no break is possible; id still holds the feedHeader id until
      // the next assignment.
      LinearLayout feedRoot = (LinearLayout) rootView;

      id = R.id.feedRv;
      RecyclerView feedRv = ViewBindings.findChildViewById(rootView, id);
      if (feedRv == null) {
        break missingId;
      }

      id = R.id.feedSectionTitle;
      TextView feedSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (feedSectionTitle == null) {
        break missingId;
      }

      // rootView is cast a second time; both casts give the same instance, which is stored as both
      // rootView and feedRoot.
      return new FragFeedLayoutBinding((LinearLayout) rootView, emptyTv, feedHeader, feedRoot,
          feedRv, feedSectionTitle);
    }
    // Reached only through break; for example, with emptyTv present but feedHeader absent, id
    // holds the feedHeader id and the message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
