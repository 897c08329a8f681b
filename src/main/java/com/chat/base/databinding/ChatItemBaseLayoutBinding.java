/*
 * View binding for the chat_item_base_layout layout, whose root is a ChatItemView. inflate loads
 * the layout and hands the root to bind. bind looks up each of thirteen required children by ID in
 * a fixed order and throws, naming the first one missing. The finished binding exposes the root
 * and every child as final fields, and viewGroupLayout is the root itself under a second name.
 */
package com.chat.base.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.base.R;
import com.chat.base.ui.components.AvatarView;
import com.chat.base.ui.components.CheckBox;
import com.chat.base.views.ChatItemView;

public final class ChatItemBaseLayoutBinding implements ViewBinding {

  @NonNull
  public static ChatItemBaseLayoutBinding inflate(
      @NonNull LayoutInflater inflater) {
    // With a null parent, the inflater has no container to build the root's layout params from,
    // and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChatItemBaseLayoutBinding inflate(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent,
      boolean attachToParent) {
    // attachToRoot is false so the parent only supplies layout params; when attachToParent is true
    // the root is added afterwards, which needs a non-null parent.
    final View root = inflater.inflate(R.layout.chat_item_base_layout, parent, false);
    if(attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChatItemBaseLayoutBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before every lookup, so a break out of this block leaves it pointing at the
    // missing view; for example, if messageTimeTv is absent, the eight lookups before it have
    // passed and the error names R.id.messageTimeTv.
    missingId: {
      id = R.id.avatarCoverView;
      ImageView avatarCoverView = ViewBindings.findChildViewById(rootView, id);
      if (avatarCoverView == null) {
        break missingId;
      }

      id = R.id.avatarView;
      AvatarView avatarView = ViewBindings.findChildViewById(rootView, id);
      if (avatarView == null) {
        break missingId;
      }

      id = R.id.checkBox;
      CheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
      if (checkBox == null) {
        break missingId;
      }

      id = R.id.fullContentLayout;
      LinearLayout fullContentLayout = ViewBindings.findChildViewById(rootView, id);
      if (fullContentLayout == null) {
        break missingId;
      }

      id = R.id.messageEditedTv;
      AppCompatTextView messageEditedTv = ViewBindings.findChildViewById(rootView, id);
      if (messageEditedTv == null) {
        break missingId;
      }

      id = R.id.messageMetaLayout;
      LinearLayout messageMetaLayout = ViewBindings.findChildViewById(rootView, id);
      if (messageMetaLayout == null) {
        break missingId;
      }

      id = R.id.messagePinnedIv;
      AppCompatImageView messagePinnedIv = ViewBindings.findChildViewById(rootView, id);
      if (messagePinnedIv == null) {
        break missingId;
      }

      id = R.id.messageReceiptStatusTv;
      AppCompatTextView messageReceiptStatusTv = ViewBindings.findChildViewById(rootView, id);
      if (messageReceiptStatusTv == null) {
        break missingId;
      }

      id = R.id.messageTimeTv;
      AppCompatTextView messageTimeTv = ViewBindings.findChildViewById(rootView, id);
      if (messageTimeTv == null) {
        break missingId;
      }

      id = R.id.reactionsView;
      FrameLayout reactionsView = ViewBindings.findChildViewById(rootView, id);
      if (reactionsView == null) {
        break missingId;
      }

      id = R.id.receivedNameTv;
      TextView receivedNameTv = ViewBindings.findChildViewById(rootView, id);
      if (receivedNameTv == null) {
        break missingId;
      }

      id = R.id.viewContentLayout;
      FrameLayout viewContentLayout = ViewBindings.findChildViewById(rootView, id);
      if (viewContentLayout == null) {
        break missingId;
      }

      // No lookup is needed for this one because it is the root itself, cast to ChatItemView; a
      // layout with another root type fails here with ClassCastException before
      // wkBaseContentLayout is checked.
      ChatItemView viewGroupLayout = (ChatItemView) rootView;

      id = R.id.wkBaseContentLayout;
      LinearLayout wkBaseContentLayout = ViewBindings.findChildViewById(rootView, id);
      if (wkBaseContentLayout == null) {
        break missingId;
      }

      return new ChatItemBaseLayoutBinding((ChatItemView) rootView, avatarCoverView, avatarView,
          checkBox, fullContentLayout, messageEditedTv, messageMetaLayout, messagePinnedIv,
          messageReceiptStatusTv, messageTimeTv, reactionsView, receivedNameTv, viewContentLayout,
          viewGroupLayout, wkBaseContentLayout);
    }
    // getResourceName turns the stored ID into a readable name for the message; the
    // NullPointerException marks a layout that lacks a view this binding requires.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  /**
   * Same object as viewGroupLayout; kept private and reached through getRoot.
   */
  private final ChatItemView rootView;

  @NonNull
  public final ImageView avatarCoverView;

  @NonNull
  public final AvatarView avatarView;

  @NonNull
  public final CheckBox checkBox;

  @NonNull
  public final LinearLayout fullContentLayout;

  @NonNull
  public final AppCompatTextView messageEditedTv;

  @NonNull
  public final LinearLayout messageMetaLayout;

  @NonNull
  public final AppCompatImageView messagePinnedIv;

  @NonNull
  public final AppCompatTextView messageReceiptStatusTv;

  @NonNull
  public final AppCompatTextView messageTimeTv;

  @NonNull
  public final FrameLayout reactionsView;

  @NonNull
  public final TextView receivedNameTv;

  @NonNull
  public final FrameLayout viewContentLayout;

  /**
   * Refers to the root view, not a child, so changes made through it and through getRoot affect
   * the same ChatItemView.
   */
  @NonNull
  public final ChatItemView viewGroupLayout;

  @NonNull
  public final LinearLayout wkBaseContentLayout;

  /**
   * Private so instances come only from bind, which has already checked that every view argument
   * was found.
   */
  private ChatItemBaseLayoutBinding(@NonNull ChatItemView rootView,
      @NonNull ImageView avatarCoverView, @NonNull AvatarView avatarView,
      @NonNull CheckBox checkBox, @NonNull LinearLayout fullContentLayout,
      @NonNull AppCompatTextView messageEditedTv, @NonNull LinearLayout messageMetaLayout,
      @NonNull AppCompatImageView messagePinnedIv,
      @NonNull AppCompatTextView messageReceiptStatusTv, @NonNull AppCompatTextView messageTimeTv,
      @NonNull FrameLayout reactionsView, @NonNull TextView receivedNameTv,
      @NonNull FrameLayout viewContentLayout, @NonNull ChatItemView viewGroupLayout,
      @NonNull LinearLayout wkBaseContentLayout) {
    this.rootView = rootView;
    this.avatarCoverView = avatarCoverView;
    this.avatarView = avatarView;
    this.checkBox = checkBox;
    this.fullContentLayout = fullContentLayout;
    this.messageEditedTv = messageEditedTv;
    this.messageMetaLayout = messageMetaLayout;
    this.messagePinnedIv = messagePinnedIv;
    this.messageReceiptStatusTv = messageReceiptStatusTv;
    this.messageTimeTv = messageTimeTv;
    this.reactionsView = reactionsView;
    this.receivedNameTv = receivedNameTv;
    this.viewContentLayout = viewContentLayout;
    this.viewGroupLayout = viewGroupLayout;
    this.wkBaseContentLayout = wkBaseContentLayout;
  }

  /**
   * Narrows the return type to ChatItemView so callers get the custom root without casting.
   */
  @Override
  @NonNull
  public ChatItemView getRoot() {
    return this.rootView;
  }
}
