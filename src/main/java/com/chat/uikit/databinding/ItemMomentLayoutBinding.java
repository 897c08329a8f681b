/*
 * Binds the moment list item layout to typed fields so that callers can reach each child view
 * without looking it up by ID. Both inflate overloads inflate the layout and pass the root to
 * bind. bind looks up every required child in a fixed order. If any of them is absent, it throws
 * an exception that names the first missing ID. The item's root is a LinearLayout, which getRoot
 * returns and momentItemRoot also holds.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.uikit.R;

public final class ItemMomentLayoutBinding implements ViewBinding {
  /**
   * The inflated item root, returned by getRoot. It is the same object that bind assigns to
   * momentItemRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView avatarIv;

  @NonNull
  public final TextView commentTv;

  @NonNull
  public final TextView commentsTv;

  @NonNull
  public final TextView contentTv;

  @NonNull
  public final TextView deleteTv;

  @NonNull
  public final RecyclerView imagesRv;

  @NonNull
  public final LinearLayout interactionsLayout;

  @NonNull
  public final TextView likeTv;

  @NonNull
  public final TextView likesTv;

  @NonNull
  public final TextView locationTv;

  /**
   * This field is not looked up by ID. bind casts the root view into it, so it always references
   * the same LinearLayout as rootView.
   */
  @NonNull
  public final LinearLayout momentItemRoot;

  @NonNull
  public final TextView moreTv;

  @NonNull
  public final TextView nameTv;

  @NonNull
  public final TextView timeTv;

  @NonNull
  public final ImageView videoCoverIv;

  @NonNull
  public final FrameLayout videoLayout;

  @NonNull
  public final TextView videoPlayTv;

  @NonNull
  public final TextView visibilityTv;

  /**
   * Private, so instances come only from bind. bind passes every view only after it has checked
   * that each one is non-null.
   */
  private ItemMomentLayoutBinding(@NonNull LinearLayout rootView, @NonNull ImageView avatarIv,
      @NonNull TextView commentTv, @NonNull TextView commentsTv, @NonNull TextView contentTv,
      @NonNull TextView deleteTv, @NonNull RecyclerView imagesRv,
      @NonNull LinearLayout interactionsLayout, @NonNull TextView likeTv,
      @NonNull TextView likesTv, @NonNull TextView locationTv, @NonNull LinearLayout momentItemRoot,
      @NonNull TextView moreTv, @NonNull TextView nameTv, @NonNull TextView timeTv,
      @NonNull ImageView videoCoverIv, @NonNull FrameLayout videoLayout,
      @NonNull TextView videoPlayTv, @NonNull TextView visibilityTv) {
    this.rootView = rootView;
    this.avatarIv = avatarIv;
    this.commentTv = commentTv;
    this.commentsTv = commentsTv;
    this.contentTv = contentTv;
    this.deleteTv = deleteTv;
    this.imagesRv = imagesRv;
    this.interactionsLayout = interactionsLayout;
    this.likeTv = likeTv;
    this.likesTv = likesTv;
    this.locationTv = locationTv;
    this.momentItemRoot = momentItemRoot;
    this.moreTv = moreTv;
    this.nameTv = nameTv;
    this.timeTv = timeTv;
    this.videoCoverIv = videoCoverIv;
    this.videoLayout = videoLayout;
    this.videoPlayTv = videoPlayTv;
    this.visibilityTv = visibilityTv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root gets no layout params from a container. This suits
   * callers that will add the view themselves.
   */
  @NonNull
  public static ItemMomentLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMomentLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false, so the parent can still supply layout params, then adds
    // the view manually when asked. If attachToParent is true, parent must be non-null, or the
    // addView call throws a NullPointerException.
    View root = inflater.inflate(R.layout.item_moment_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds an already inflated view, such as one that a RecyclerView holder owns. The view must be
   * the item's root LinearLayout, and it must contain every child ID listed below.
   */
  @NonNull
  public static ItemMomentLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Any null lookup breaks out of this labeled block to the throw below it. Falling off the end
    // is reached only through a break, because the block otherwise returns.
    missingId: {
      // Each lookup first stores its ID in id. If the lookup fails, the error message after the
      // block can then name exactly the view that was missing.
      id = R.id.avatarIv;
      ImageView avatarIv = ViewBindings.findChildViewById(rootView, id);
      if (avatarIv == null) {
        break missingId;
      }

      id = R.id.commentTv;
      TextView commentTv = ViewBindings.findChildViewById(rootView, id);
      if (commentTv == null) {
        break missingId;
      }

      id = R.id.commentsTv;
      TextView commentsTv = ViewBindings.findChildViewById(rootView, id);
      if (commentsTv == null) {
        break missingId;
      }

      id = R.id.contentTv;
      TextView contentTv = ViewBindings.findChildViewById(rootView, id);
      if (contentTv == null) {
        break missingId;
      }

      id = R.id.deleteTv;
      TextView deleteTv = ViewBindings.findChildViewById(rootView, id);
      if (deleteTv == null) {
        break missingId;
      }

      id = R.id.imagesRv;
      RecyclerView imagesRv = ViewBindings.findChildViewById(rootView, id);
      if (imagesRv == null) {
        break missingId;
      }

      id = R.id.interactionsLayout;
      LinearLayout interactionsLayout = ViewBindings.findChildViewById(rootView, id);
      if (interactionsLayout == null) {
        break missingId;
      }

      id = R.id.likeTv;
      TextView likeTv = ViewBindings.findChildViewById(rootView, id);
      if (likeTv == null) {
        break missingId;
      }

      id = R.id.likesTv;
      TextView likesTv = ViewBindings.findChildViewById(rootView, id);
      if (likesTv == null) {
        break missingId;
      }

      id = R.id.locationTv;
      TextView locationTv = ViewBindings.findChildViewById(rootView, id);
      if (locationTv == null) {
        break missingId;
      }

      // The root is cast rather than searched for. A root that is not a LinearLayout fails here
      // with a ClassCastException instead of the missing-view error.
      LinearLayout momentItemRoot = (LinearLayout) rootView;

      id = R.id.moreTv;
      TextView moreTv = ViewBindings.findChildViewById(rootView, id);
      if (moreTv == null) {
        break missingId;
      }

      id = R.id.nameTv;
      TextView nameTv = ViewBindings.findChildViewById(rootView, id);
      if (nameTv == null) {
        break missingId;
      }

      id = R.id.timeTv;
      TextView timeTv = ViewBindings.findChildViewById(rootView, id);
      if (timeTv == null) {
        break missingId;
      }

      id = R.id.videoCoverIv;
      ImageView videoCoverIv = ViewBindings.findChildViewById(rootView, id);
      if (videoCoverIv == null) {
        break missingId;
      }

      id = R.id.videoLayout;
      FrameLayout videoLayout = ViewBindings.findChildViewById(rootView, id);
      if (videoLayout == null) {
        break missingId;
      }

      id = R.id.videoPlayTv;
      TextView videoPlayTv = ViewBindings.findChildViewById(rootView, id);
      if (videoPlayTv == null) {
        break missingId;
      }

      id = R.id.visibilityTv;
      TextView visibilityTv = ViewBindings.findChildViewById(rootView, id);
      if (visibilityTv == null) {
        break missingId;
      }

      return new ItemMomentLayoutBinding((LinearLayout) rootView, avatarIv, commentTv, commentsTv,
          contentTv, deleteTv, imagesRv, interactionsLayout, likeTv, likesTv, locationTv,
          momentItemRoot, moreTv, nameTv, timeTv, videoCoverIv, videoLayout, videoPlayTv,
          visibilityTv);
    }
    // Turns the numeric ID of the failed lookup into its resource name for the message. For
    // example, a layout without timeTv reports that ID's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
