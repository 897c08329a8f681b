/*
 * Gives typed, non-null references to the views of the frag_chat_conversation_layout resource,
 * whose LinearLayout root holds two RecyclerViews, a SmartRefreshLayout, a TextSwitcher, an
 * AvatarView, a NotificationReminderBanner and several image and text views. Both inflate
 * overloads end in bind, which resolves each id below the root in field order and passes the
 * results to the private constructor. A missing id aborts with a NullPointerException that names
 * it. Fields are final and set once, so a binding stays tied to a single view tree.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.base.ui.components.AvatarView;
import com.chat.uikit.R;
import com.chat.uikit.utils.NotificationReminderBanner;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

/**
 * Implements ViewBinding, so generic code gets the root through getRoot without knowing the
 * concrete views.
 */
public final class FragChatConversationLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView allReadTv;

  @NonNull
  public final AvatarView avatarView;

  @NonNull
  public final RecyclerView bannerRv;

  @NonNull
  public final LinearLayout chatListHeader;

  /**
   * Declared as plain View, so the layout may use any view class for this id, no cast in bind can
   * fail, and callers get only View methods.
   */
  @NonNull
  public final View chatSectionIndicator;

  @NonNull
  public final TextView chatSectionTv;

  @NonNull
  public final AppCompatImageView deviceIv;

  @NonNull
  public final FrameLayout feedContainer;

  @NonNull
  public final TextView feedRefreshTv;

  @NonNull
  public final View feedSectionIndicator;

  @NonNull
  public final TextView feedSectionTv;

  @NonNull
  public final FrameLayout messageDawnHeader;

  /**
   * Custom view from com.chat.uikit.utils; the layout must declare that class or a subclass at
   * this id, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final NotificationReminderBanner notificationReminder;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SmartRefreshLayout refreshLayout;

  @NonNull
  public final AppCompatImageView rightIv;

  @NonNull
  public final AppCompatImageView searchIv;

  @NonNull
  public final FrameLayout searchLayout;

  @NonNull
  public final TextSwitcher textSwitcher;

  @NonNull
  public final TextView tvName;

  /**
   * Private, so only bind creates instances after its null checks. Parameters follow the
   * alphabetical id order used by the fields, and several share types such as TextView,
   * RecyclerView, FrameLayout and AppCompatImageView. A swapped pair would still compile and
   * silently wire views to the wrong fields.
   */
  private FragChatConversationLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull TextView allReadTv, @NonNull AvatarView avatarView,
      @NonNull RecyclerView bannerRv, @NonNull LinearLayout chatListHeader,
      @NonNull View chatSectionIndicator, @NonNull TextView chatSectionTv,
      @NonNull AppCompatImageView deviceIv, @NonNull FrameLayout feedContainer,
      @NonNull TextView feedRefreshTv, @NonNull View feedSectionIndicator,
      @NonNull TextView feedSectionTv, @NonNull FrameLayout messageDawnHeader,
      @NonNull NotificationReminderBanner notificationReminder, @NonNull RecyclerView recyclerView,
      @NonNull SmartRefreshLayout refreshLayout, @NonNull AppCompatImageView rightIv,
      @NonNull AppCompatImageView searchIv, @NonNull FrameLayout searchLayout,
      @NonNull TextSwitcher textSwitcher, @NonNull TextView tvName) {
    this.rootView = rootView;
    this.allReadTv = allReadTv;
    this.avatarView = avatarView;
    this.bannerRv = bannerRv;
    this.chatListHeader = chatListHeader;
    this.chatSectionIndicator = chatSectionIndicator;
    this.chatSectionTv = chatSectionTv;
    this.deviceIv = deviceIv;
    this.feedContainer = feedContainer;
    this.feedRefreshTv = feedRefreshTv;
    this.feedSectionIndicator = feedSectionIndicator;
    this.feedSectionTv = feedSectionTv;
    this.messageDawnHeader = messageDawnHeader;
    this.notificationReminder = notificationReminder;
    this.recyclerView = recyclerView;
    this.refreshLayout = refreshLayout;
    this.rightIv = rightIv;
    this.searchIv = searchIv;
    this.searchLayout = searchLayout;
    this.textSwitcher = textSwitcher;
    this.tvName = tvName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the LinearLayout type rather than View, so callers need no cast.
    return rootView;
  }

  @NonNull
  public static FragChatConversationLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the XML layout_* values of the root are not resolved into
    // LayoutParams until the view is added somewhere with params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragChatConversationLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the layout root, which bind casts to
    // LinearLayout; returning parent instead would break that cast.
    View root = inflater.inflate(R.layout.frag_chat_conversation_layout, parent, false);
    // A true flag requires a non-null parent, otherwise addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts a root inflated elsewhere; it must be a LinearLayout and contain every id below
   * somewhere in its tree.
   */
  @NonNull
  public static FragChatConversationLayoutBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id for the error message.
    int id;
    missingId: {
      // The order of lookups decides which id is reported: with both bannerRv and tvName missing,
      // only bannerRv is named.
      id = R.id.allReadTv;
      TextView allReadTv = ViewBindings.findChildViewById(rootView, id);
      if (allReadTv == null) {
        break missingId;
      }

      id = R.id.avatarView;
      AvatarView avatarView = ViewBindings.findChildViewById(rootView, id);
      if (avatarView == null) {
        break missingId;
      }

      id = R.id.bannerRv;
      RecyclerView bannerRv = ViewBindings.findChildViewById(rootView, id);
      if (bannerRv == null) {
        break missingId;
      }

      id = R.id.chatListHeader;
      LinearLayout chatListHeader = ViewBindings.findChildViewById(rootView, id);
      if (chatListHeader == null) {
        break missingId;
      }

      id = R.id.chatSectionIndicator;
      View chatSectionIndicator = ViewBindings.findChildViewById(rootView, id);
      if (chatSectionIndicator == null) {
        break missingId;
      }

      id = R.id.chatSectionTv;
      TextView chatSectionTv = ViewBindings.findChildViewById(rootView, id);
      if (chatSectionTv == null) {
        break missingId;
      }

      id = R.id.deviceIv;
      AppCompatImageView deviceIv = ViewBindings.findChildViewById(rootView, id);
      if (deviceIv == null) {
        break missingId;
      }

      id = R.id.feedContainer;
      FrameLayout feedContainer = ViewBindings.findChildViewById(rootView, id);
      if (feedContainer == null) {
        break missingId;
      }

      id = R.id.feedRefreshTv;
      TextView feedRefreshTv = ViewBindings.findChildViewById(rootView, id);
      if (feedRefreshTv == null) {
        break missingId;
      }

      id = R.id.feedSectionIndicator;
      View feedSectionIndicator = ViewBindings.findChildViewById(rootView, id);
      if (feedSectionIndicator == null) {
        break missingId;
      }

      id = R.id.feedSectionTv;
      TextView feedSectionTv = ViewBindings.findChildViewById(rootView, id);
      if (feedSectionTv == null) {
        break missingId;
      }

      id = R.id.messageDawnHeader;
      FrameLayout messageDawnHeader = ViewBindings.findChildViewById(rootView, id);
      if (messageDawnHeader == null) {
        break missingId;
      }

      id = R.id.notificationReminder;
      NotificationReminderBanner notificationReminder = ViewBindings.findChildViewById(rootView, id);
      if (notificationReminder == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.refreshLayout;
      SmartRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (refreshLayout == null) {
        break missingId;
      }

      id = R.id.rightIv;
      AppCompatImageView rightIv = ViewBindings.findChildViewById(rootView, id);
      if (rightIv == null) {
        break missingId;
      }

      id = R.id.searchIv;
      AppCompatImageView searchIv = ViewBindings.findChildViewById(rootView, id);
      if (searchIv == null) {
        break missingId;
      }

      id = R.id.searchLayout;
      FrameLayout searchLayout = ViewBindings.findChildViewById(rootView, id);
      if (searchLayout == null) {
        break missingId;
      }

      id = R.id.textSwitcher;
      TextSwitcher textSwitcher = ViewBindings.findChildViewById(rootView, id);
      if (textSwitcher == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      // Reached only when every view was found, which backs the @NonNull annotations on the
      // fields.
      return new FragChatConversationLayoutBinding((LinearLayout) rootView, allReadTv, avatarView,
          bannerRv, chatListHeader, chatSectionIndicator, chatSectionTv, deviceIv, feedContainer,
          feedRefreshTv, feedSectionIndicator, feedSectionTv, messageDawnHeader, notificationReminder,
          recyclerView, refreshLayout, rightIv, searchIv, searchLayout, textSwitcher, tvName);
    }
    // Turns the int id back into its resource name, so the message says which view the layout
    // lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
