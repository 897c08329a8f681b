/*
 * View binding for the chat_system_layout layout. bind checks for two required TextViews by ID,
 * contentTv then groupInviteReviewTv, and throws, naming the first one missing. The LinearLayout
 * root is exposed both through getRoot and as systemRootView.
 */
package com.chat.base.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.base.R;

public final class ChatSystemLayoutBinding implements ViewBinding {

  @NonNull
  public static ChatSystemLayoutBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatSystemLayoutBinding inflate(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflated detached so a given parent supplies layout params; the root is added only when
    // attachToParent is true.
    final View root = inflater.inflate(R.layout.chat_system_layout, parent, false);
    if(attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatSystemLayoutBinding bind(@NonNull View rootView) {
    int id;
    // If contentTv is missing, the break leaves id at R.id.contentTv, so the message names it
    // rather than the later view.
    missingId: {
      id = R.id.contentTv;
      TextView contentTv = ViewBindings.findChildViewById(rootView, id);
      if (contentTv == null) {
        break missingId;
      }

      id = R.id.groupInviteReviewTv;
      TextView groupInviteReviewTv = ViewBindings.findChildViewById(rootView, id);
      if (groupInviteReviewTv == null) {
        break missingId;
      }

      // This is the root itself, not a child, so no lookup or missing-ID check applies; a root
      // that is not a LinearLayout fails here with ClassCastException.
      LinearLayout systemRootView = (LinearLayout) rootView;

      return new ChatSystemLayoutBinding((LinearLayout) rootView, contentTv, groupInviteReviewTv,
          systemRootView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  private final LinearLayout rootView;

  @NonNull
  public final TextView contentTv;

  @NonNull
  public final TextView groupInviteReviewTv;

  /**
   * Same object as rootView.
   */
  @NonNull
  public final LinearLayout systemRootView;

  private ChatSystemLayoutBinding(@NonNull LinearLayout rootView, @NonNull TextView contentTv,
      @NonNull TextView groupInviteReviewTv, @NonNull LinearLayout systemRootView) {
    this.rootView = rootView;
    this.contentTv = contentTv;
    this.groupInviteReviewTv = groupInviteReviewTv;
    this.systemRootView = systemRootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return this.rootView;
  }
}
