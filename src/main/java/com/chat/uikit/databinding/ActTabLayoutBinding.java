/*
 * Binds act_tab_layout: a LinearLayout root with a ReferenceNavigationView bottomNavigation and a
 * FrameLayout tabContainer. inflate builds the view tree and passes it to bind. bind looks up both
 * children in that order and returns a binding only when both exist; otherwise it throws, naming
 * the missing id.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.uikit.R;
import com.chat.uikit.ReferenceNavigationView;

/**
 * Binding for act_tab_layout: the tab content above the bottom bar.
 */
public final class ActTabLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ReferenceNavigationView bottomNavigation;

  @NonNull
  public final FrameLayout tabContainer;

  private ActTabLayoutBinding(@NonNull LinearLayout rootView, @NonNull ReferenceNavigationView bottomNavigation, @NonNull FrameLayout tabContainer) {
    this.rootView = rootView;
    this.bottomNavigation = bottomNavigation;
    this.tabContainer = tabContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActTabLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActTabLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by the explicit addView below rather than by the inflater, so parent must
    // be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.act_tab_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActTabLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Lookups stop at the first null: with neither child present, the exception names
    // bottomNavigation and tabContainer is never checked.
    missingId: {
      id = R.id.bottomNavigation;
      // findChildViewById is generic, so the result is cast on assignment; a view of another class
      // under this id throws ClassCastException here rather than returning null.
      ReferenceNavigationView bottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavigation == null) {
        break missingId;
      }

      id = R.id.tabContainer;
      FrameLayout tabContainer = ViewBindings.findChildViewById(rootView, id);
      if (tabContainer == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so the layout's root must be of that class.
      return new ActTabLayoutBinding((LinearLayout) rootView, bottomNavigation, tabContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
