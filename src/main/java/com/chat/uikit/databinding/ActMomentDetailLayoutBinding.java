/*
 * Wraps act_moment_detail_layout, a LinearLayout root holding the RecyclerView detailRv. inflate
 * creates the views and calls bind. bind requires detailRv and throws with its resource name when
 * it is absent. MomentDetailActivity inflates this binding and gives detailRv to its adapter.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.uikit.R;

/**
 * Binding for act_moment_detail_layout.
 */
public final class ActMomentDetailLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView detailRv;

  private ActMomentDetailLayoutBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView detailRv) {
    this.rootView = rootView;
    this.detailRv = detailRv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActMomentDetailLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActMomentDetailLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only for layout params here; attaching happens in the addView below, which
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.act_moment_detail_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActMomentDetailLayoutBinding bind(@NonNull View rootView) {
    int id;
    // A missing detailRv breaks out with id still holding R.id.detailRv, so the exception message
    // ends with that id's package:id/detailRv name.
    missingId: {
      id = R.id.detailRv;
      RecyclerView detailRv = ViewBindings.findChildViewById(rootView, id);
      if (detailRv == null) {
        break missingId;
      }

      // The cast makes bind fail with ClassCastException if the layout's root is not a
      // LinearLayout.
      return new ActMomentDetailLayoutBinding((LinearLayout) rootView, detailRv);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
