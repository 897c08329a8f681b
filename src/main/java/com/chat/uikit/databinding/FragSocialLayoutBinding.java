/*
 * Binds frag_social_layout to typed final fields: two tab TextViews and a FrameLayout container.
 * Both inflate methods end in bind, which looks up the three views by id in order. bind either
 * returns a binding or throws, naming the first id it could not find. The root must be a
 * LinearLayout.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.uikit.R;

public final class FragSocialLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView feedTabTv;

  @NonNull
  public final TextView momentTabTv;

  /**
   * Only the container itself is held here; views placed into it later are not part of this
   * binding.
   */
  @NonNull
  public final FrameLayout socialContainer;

  /**
   * Private, so instances come only from bind, after all three lookups have succeeded.
   */
  private FragSocialLayoutBinding(@NonNull LinearLayout rootView, @NonNull TextView feedTabTv,
      @NonNull TextView momentTabTv, @NonNull FrameLayout socialContainer) {
    this.rootView = rootView;
    this.feedTabTv = feedTabTv;
    this.momentTabTv = momentTabTv;
    this.socialContainer = socialContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragSocialLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so nothing is attached and the root gets no parent-generated layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragSocialLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the returned view is the layout root and not parent;
    // attachToParent true then adds it and requires a non-null parent.
    View root = inflater.inflate(R.layout.frag_social_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragSocialLayoutBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Each lookup sets id first, so a break carries the id that failed; for example, if only
    // socialContainer is absent, the two tab lookups pass and id names socialContainer.
    missingId: {
      id = R.id.feedTabTv;
      TextView feedTabTv = ViewBindings.findChildViewById(rootView, id);
      if (feedTabTv == null) {
        break missingId;
      }

      id = R.id.momentTabTv;
      TextView momentTabTv = ViewBindings.findChildViewById(rootView, id);
      if (momentTabTv == null) {
        break missingId;
      }

      id = R.id.socialContainer;
      FrameLayout socialContainer = ViewBindings.findChildViewById(rootView, id);
      if (socialContainer == null) {
        break missingId;
      }

      // Reached only when all three views exist; the root cast still fails with ClassCastException
      // if the root is not a LinearLayout.
      return new FragSocialLayoutBinding((LinearLayout) rootView, feedTabTv, momentTabTv,
          socialContainer);
    }
    // The resource name turns the integer id into a readable name, so the message says which
    // required view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
