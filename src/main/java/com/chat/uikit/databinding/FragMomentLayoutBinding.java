/*
 * Binds frag_moment_layout to typed final fields: a header, a publish card, a SmartRefreshLayout,
 * a RecyclerView, a ProgressBar, a status spacer and an empty-state panel. Callers either inflate
 * through one of the two inflate methods or pass an existing view to bind; both routes end in
 * bind. bind looks up ten child views by id, in alphabetical order of field name, and returns a
 * binding only when all ten exist. A missing view stops the lookups at once and raises an
 * exception naming that id. The root is cast to LinearLayout.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.uikit.R;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

public final class FragMomentLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView emptyActionTv;

  @NonNull
  public final LinearLayout emptyLayout;

  @NonNull
  public final TextView emptyTitleTv;

  @NonNull
  public final ProgressBar loadingView;

  @NonNull
  public final RelativeLayout momentHeader;

  @NonNull
  public final RecyclerView momentRv;

  @NonNull
  public final LinearLayout publishCard;

  @NonNull
  public final TextView publishTv;

  /**
   * Typed as the third-party SmartRefreshLayout, so that library must be on the classpath of any
   * code that loads this class.
   */
  @NonNull
  public final SmartRefreshLayout refreshLayout;

  /**
   * Held as plain View, so bind only checks that a view with this id exists, whatever its class.
   */
  @NonNull
  public final View statusSpacer;

  /**
   * Private, so every instance comes from bind with all ten views already found.
   */
  private FragMomentLayoutBinding(@NonNull LinearLayout rootView, @NonNull TextView emptyActionTv,
      @NonNull LinearLayout emptyLayout, @NonNull TextView emptyTitleTv,
      @NonNull ProgressBar loadingView, @NonNull RelativeLayout momentHeader,
      @NonNull RecyclerView momentRv, @NonNull LinearLayout publishCard,
      @NonNull TextView publishTv, @NonNull SmartRefreshLayout refreshLayout,
      @NonNull View statusSpacer) {
    this.rootView = rootView;
    this.emptyActionTv = emptyActionTv;
    this.emptyLayout = emptyLayout;
    this.emptyTitleTv = emptyTitleTv;
    this.loadingView = loadingView;
    this.momentHeader = momentHeader;
    this.momentRv = momentRv;
    this.publishCard = publishCard;
    this.publishTv = publishTv;
    this.refreshLayout = refreshLayout;
    this.statusSpacer = statusSpacer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragMomentLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root's layout params stay unresolved and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragMomentLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, inflate returns the layout root rather than parent, which is what
    // bind needs; attaching happens separately below and needs a non-null parent.
    View root = inflater.inflate(R.layout.frag_moment_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragMomentLayoutBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // The labelled block lets any failed lookup jump straight to the throw, while id keeps the
    // value that failed.
    missingId: {
      id = R.id.emptyActionTv;
      TextView emptyActionTv = ViewBindings.findChildViewById(rootView, id);
      if (emptyActionTv == null) {
        break missingId;
      }

      id = R.id.emptyLayout;
      LinearLayout emptyLayout = ViewBindings.findChildViewById(rootView, id);
      if (emptyLayout == null) {
        break missingId;
      }

      id = R.id.emptyTitleTv;
      TextView emptyTitleTv = ViewBindings.findChildViewById(rootView, id);
      if (emptyTitleTv == null) {
        break missingId;
      }

      id = R.id.loadingView;
      // The generic lookup takes its type from the variable, so a view with this id that is not a
      // ProgressBar throws ClassCastException here instead of breaking out.
      ProgressBar loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.momentHeader;
      RelativeLayout momentHeader = ViewBindings.findChildViewById(rootView, id);
      if (momentHeader == null) {
        break missingId;
      }

      id = R.id.momentRv;
      RecyclerView momentRv = ViewBindings.findChildViewById(rootView, id);
      if (momentRv == null) {
        break missingId;
      }

      id = R.id.publishCard;
      LinearLayout publishCard = ViewBindings.findChildViewById(rootView, id);
      if (publishCard == null) {
        break missingId;
      }

      id = R.id.publishTv;
      TextView publishTv = ViewBindings.findChildViewById(rootView, id);
      if (publishTv == null) {
        break missingId;
      }

      id = R.id.refreshLayout;
      // The lookup searches the whole tree under rootView, so nesting of momentRv or other views
      // inside this layout does not change the result.
      SmartRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (refreshLayout == null) {
        break missingId;
      }

      id = R.id.statusSpacer;
      View statusSpacer = ViewBindings.findChildViewById(rootView, id);
      if (statusSpacer == null) {
        break missingId;
      }

      // The root cast fails with ClassCastException if the layout's top view is not a
      // LinearLayout.
      return new FragMomentLayoutBinding((LinearLayout) rootView, emptyActionTv, emptyLayout,
          emptyTitleTv, loadingView, momentHeader, momentRv, publishCard, publishTv, refreshLayout,
          statusSpacer);
    }
    // The message uses the resource name of the failing id; for example, if only publishTv is
    // absent, the name ends in id/publishTv.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
