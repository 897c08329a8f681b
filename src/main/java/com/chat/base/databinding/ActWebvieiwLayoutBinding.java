/*
 * View binding for the act_webvieiw_layout layout. inflate loads the layout and passes its root to
 * bind, which looks up five required child views by ID and throws if any is absent. The resulting
 * object holds the FrameLayout root and the child views as final fields, so callers reach them
 * without further lookups.
 */
package com.chat.base.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.base.R;
import com.chat.base.views.SafeBridgeWebView;

public final class ActWebvieiwLayoutBinding implements ViewBinding {

  @NonNull
  public static ActWebvieiwLayoutBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActWebvieiwLayoutBinding inflate(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflated with attachToRoot false so a given parent still supplies layout params; attachment
    // happens only through the explicit addView below.
    final View root = inflater.inflate(R.layout.act_webvieiw_layout, parent, false);
    if(attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActWebvieiwLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id before searching, so breaking out of this block leaves id naming the
    // first missing view; for example, if progress is absent the message names R.id.progress.
    missingId: {
      id = R.id.businessHostBar;
      RelativeLayout businessHostBar = ViewBindings.findChildViewById(rootView, id);
      if (businessHostBar == null) {
        break missingId;
      }

      id = R.id.businessHostClose;
      TextView businessHostClose = ViewBindings.findChildViewById(rootView, id);
      if (businessHostClose == null) {
        break missingId;
      }

      id = R.id.businessHostTitle;
      TextView businessHostTitle = ViewBindings.findChildViewById(rootView, id);
      if (businessHostTitle == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.webView;
      SafeBridgeWebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The root is cast to FrameLayout, so a layout whose root is another type fails here with
      // ClassCastException.
      return new ActWebvieiwLayoutBinding((FrameLayout) rootView, businessHostBar, businessHostClose,
          businessHostTitle, progress, webView);
    }
    // Turns the numeric ID into its resource name so the exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  /**
   * Root of the inflated layout, returned by getRoot.
   */
  private final FrameLayout rootView;

  @NonNull
  public final RelativeLayout businessHostBar;

  @NonNull
  public final TextView businessHostClose;

  @NonNull
  public final TextView businessHostTitle;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final SafeBridgeWebView webView;

  private ActWebvieiwLayoutBinding(@NonNull FrameLayout rootView,
      @NonNull RelativeLayout businessHostBar, @NonNull TextView businessHostClose,
      @NonNull TextView businessHostTitle, @NonNull ProgressBar progress,
      @NonNull SafeBridgeWebView webView) {
    this.rootView = rootView;
    this.businessHostBar = businessHostBar;
    this.businessHostClose = businessHostClose;
    this.businessHostTitle = businessHostTitle;
    this.progress = progress;
    this.webView = webView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return this.rootView;
  }
}
