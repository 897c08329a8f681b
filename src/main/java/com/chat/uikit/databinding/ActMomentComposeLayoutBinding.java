/*
 * Binds act_moment_compose_layout. Under a LinearLayout root it holds three TextViews, an
 * EditText, a LinearLayout mediaContainer, a RadioGroup and four RadioButtons. inflate creates the
 * views and passes the root to bind. bind finds all ten children by id and throws a
 * NullPointerException naming the first missing one. Callers read and change these views only
 * through the public fields of the returned binding.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.uikit.R;

/**
 * Binding for act_moment_compose_layout.
 */
public final class ActMomentComposeLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView audienceTv;

  @NonNull
  public final EditText contentEt;

  @NonNull
  public final TextView countTv;

  @NonNull
  public final LinearLayout mediaContainer;

  @NonNull
  public final TextView mediaTipTv;

  @NonNull
  public final RadioGroup visibilityGroup;

  @NonNull
  public final RadioButton friendsRb;

  @NonNull
  public final RadioButton privateRb;

  @NonNull
  public final RadioButton allowRb;

  @NonNull
  public final RadioButton denyRb;

  /**
   * Only bind calls this private constructor, after checking each view for null, so every public
   * field of a binding refers to a real view.
   */
  private ActMomentComposeLayoutBinding(@NonNull LinearLayout rootView, @NonNull TextView audienceTv, @NonNull EditText contentEt, @NonNull TextView countTv, @NonNull LinearLayout mediaContainer, @NonNull TextView mediaTipTv, @NonNull RadioGroup visibilityGroup, @NonNull RadioButton friendsRb, @NonNull RadioButton privateRb, @NonNull RadioButton allowRb, @NonNull RadioButton denyRb) {
    this.rootView = rootView;
    this.audienceTv = audienceTv;
    this.contentEt = contentEt;
    this.countTv = countTv;
    this.mediaContainer = mediaContainer;
    this.mediaTipTv = mediaTipTv;
    this.visibilityGroup = visibilityGroup;
    this.friendsRb = friendsRb;
    this.privateRb = privateRb;
    this.allowRb = allowRb;
    this.denyRb = denyRb;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActMomentComposeLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActMomentComposeLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is not delegated to the inflater; parent only lends layout params, and the
    // explicit addView below needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.act_moment_compose_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActMomentComposeLayoutBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block runs ten lookups in field order, from audienceTv through denyRb. The
    // first null exits it with id still set, so a layout missing both privateRb and denyRb reports
    // privateRb.
    missingId: {
      id = R.id.audienceTv;
      TextView audienceTv = ViewBindings.findChildViewById(rootView, id);
      if (audienceTv == null) {
        break missingId;
      }

      id = R.id.contentEt;
      EditText contentEt = ViewBindings.findChildViewById(rootView, id);
      if (contentEt == null) {
        break missingId;
      }

      id = R.id.countTv;
      TextView countTv = ViewBindings.findChildViewById(rootView, id);
      if (countTv == null) {
        break missingId;
      }

      id = R.id.mediaContainer;
      LinearLayout mediaContainer = ViewBindings.findChildViewById(rootView, id);
      if (mediaContainer == null) {
        break missingId;
      }

      id = R.id.mediaTipTv;
      TextView mediaTipTv = ViewBindings.findChildViewById(rootView, id);
      if (mediaTipTv == null) {
        break missingId;
      }

      id = R.id.visibilityGroup;
      RadioGroup visibilityGroup = ViewBindings.findChildViewById(rootView, id);
      if (visibilityGroup == null) {
        break missingId;
      }

      // The radio buttons are found by id anywhere beneath the root, so the lookup succeeds
      // whichever container holds them.
      id = R.id.friendsRb;
      RadioButton friendsRb = ViewBindings.findChildViewById(rootView, id);
      if (friendsRb == null) {
        break missingId;
      }

      id = R.id.privateRb;
      RadioButton privateRb = ViewBindings.findChildViewById(rootView, id);
      if (privateRb == null) {
        break missingId;
      }

      id = R.id.allowRb;
      RadioButton allowRb = ViewBindings.findChildViewById(rootView, id);
      if (allowRb == null) {
        break missingId;
      }

      id = R.id.denyRb;
      RadioButton denyRb = ViewBindings.findChildViewById(rootView, id);
      if (denyRb == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast; another root class throws
      // ClassCastException.
      return new ActMomentComposeLayoutBinding((LinearLayout) rootView, audienceTv, contentEt, countTv, mediaContainer, mediaTipTv, visibilityGroup, friendsRb, privateRb, allowRb, denyRb);
    }
    // The resource name of the failed id, in package:id/name form, is appended to the fixed
    // message text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
