/*
 * Holds the views of act_group_avatar_layout: an ImageView avatarIv and a Button saveBtn under a
 * LinearLayout root. inflate builds the view tree and passes it to bind. bind finds both children
 * in turn and either creates the binding or throws, naming the first missing id. Callers show
 * getRoot and reach the two children through the public fields.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.uikit.R;

/**
 * Binding for act_group_avatar_layout.
 */
public final class ActGroupAvatarLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView avatarIv;

  @NonNull
  public final Button saveBtn;

  private ActGroupAvatarLayoutBinding(@NonNull LinearLayout rootView, @NonNull ImageView avatarIv, @NonNull Button saveBtn) {
    this.rootView = rootView;
    this.avatarIv = avatarIv;
    this.saveBtn = saveBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActGroupAvatarLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActGroupAvatarLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false keeps parent as a source of layout params only; the
    // addView below attaches the root, and it needs parent to be non-null.
    View root = inflater.inflate(R.layout.act_group_avatar_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActGroupAvatarLayoutBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run avatarIv then saveBtn, and the block is left at the first null. If both are
    // absent, the exception names only avatarIv.
    missingId: {
      id = R.id.avatarIv;
      ImageView avatarIv = ViewBindings.findChildViewById(rootView, id);
      if (avatarIv == null) {
        break missingId;
      }

      id = R.id.saveBtn;
      Button saveBtn = ViewBindings.findChildViewById(rootView, id);
      if (saveBtn == null) {
        break missingId;
      }

      // bind accepts only a root that is a LinearLayout; another root class throws
      // ClassCastException at this cast.
      return new ActGroupAvatarLayoutBinding((LinearLayout) rootView, avatarIv, saveBtn);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
