/*
 * Binds the 27 views of the live video receiving layout to typed fields, two of them LiveKit
 * renderers. The static inflate methods build the layout and pass its root to bind. bind looks up
 * each ID in turn under that root; when all are found it calls the private constructor, otherwise
 * it throws, naming the first missing ID. The fields are final and set once, so a binding always
 * holds the views of the single inflation it came from.
 */
package cn.telrenix.im.livekit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.telrenix.im.livekit.R;

import io.livekit.android.renderer.SurfaceViewRenderer;
import io.livekit.android.renderer.TextureViewRenderer;

/**
 * Typed references to every view in act_live_video_receiving. Every view is required, so an
 * instance exists only if every ID was found.
 */
public final class ActLiveVideoReceivingBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the root View to FrameLayout, so the layout's top element must
   * be a FrameLayout or bind throws ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView avatarView;

  @NonNull
  public final ImageView blurLogo;

  @NonNull
  public final ImageView ivBtnAccept;

  @NonNull
  public final ImageView ivBtnCancel;

  @NonNull
  public final ImageView ivCameraStatus;

  @NonNull
  public final ImageView ivCoverStatus;

  @NonNull
  public final ImageView ivHangUp;

  @NonNull
  public final ImageView ivMicStatus;

  @NonNull
  public final ImageView ivScope;

  @NonNull
  public final ImageView ivSpeakerStatus;

  @NonNull
  public final LinearLayout llyAcceptBottom;

  @NonNull
  public final LinearLayout llyActions;

  @NonNull
  public final LinearLayout llyBtnAccept;

  @NonNull
  public final LinearLayout llyBtnsContainer;

  @NonNull
  public final LinearLayout llyCamera;

  @NonNull
  public final LinearLayout llyFullTouch;

  @NonNull
  public final LinearLayout llyHangUp;

  @NonNull
  public final LinearLayout llyUserContainer;

  /**
   * Typed as LiveKit's TextureViewRenderer, so the view at this ID must be that class or a
   * subclass for the assignment in bind to succeed.
   */
  @NonNull
  public final TextureViewRenderer mineRender;

  /**
   * Typed as plain View, so any view class at this ID is accepted.
   */
  @NonNull
  public final View mineRenderTouch;

  /**
   * A SurfaceViewRenderer, unlike mineRender; the two are separate types, so swapping them in the
   * layout means changing these fields too.
   */
  @NonNull
  public final SurfaceViewRenderer targetRender;

  @NonNull
  public final TextView tvCallTime;

  @NonNull
  public final TextView tvCameraStatus;

  @NonNull
  public final TextView tvMicStatus;

  @NonNull
  public final TextView tvSpeakerStatus;

  @NonNull
  public final TextView tvTargetName;

  @NonNull
  public final TextView tvTargetStatus;

  /**
   * Private, so every instance comes from bind after every argument was found non-null.
   */
  private ActLiveVideoReceivingBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView avatarView,
      @NonNull ImageView blurLogo,
      @NonNull ImageView ivBtnAccept,
      @NonNull ImageView ivBtnCancel,
      @NonNull ImageView ivCameraStatus,
      @NonNull ImageView ivCoverStatus,
      @NonNull ImageView ivHangUp,
      @NonNull ImageView ivMicStatus,
      @NonNull ImageView ivScope,
      @NonNull ImageView ivSpeakerStatus,
      @NonNull LinearLayout llyAcceptBottom,
      @NonNull LinearLayout llyActions,
      @NonNull LinearLayout llyBtnAccept,
      @NonNull LinearLayout llyBtnsContainer,
      @NonNull LinearLayout llyCamera,
      @NonNull LinearLayout llyFullTouch,
      @NonNull LinearLayout llyHangUp,
      @NonNull LinearLayout llyUserContainer,
      @NonNull TextureViewRenderer mineRender,
      @NonNull View mineRenderTouch,
      @NonNull SurfaceViewRenderer targetRender,
      @NonNull TextView tvCallTime,
      @NonNull TextView tvCameraStatus,
      @NonNull TextView tvMicStatus,
      @NonNull TextView tvSpeakerStatus,
      @NonNull TextView tvTargetName,
      @NonNull TextView tvTargetStatus) {
    this.rootView = rootView;
    this.avatarView = avatarView;
    this.blurLogo = blurLogo;
    this.ivBtnAccept = ivBtnAccept;
    this.ivBtnCancel = ivBtnCancel;
    this.ivCameraStatus = ivCameraStatus;
    this.ivCoverStatus = ivCoverStatus;
    this.ivHangUp = ivHangUp;
    this.ivMicStatus = ivMicStatus;
    this.ivScope = ivScope;
    this.ivSpeakerStatus = ivSpeakerStatus;
    this.llyAcceptBottom = llyAcceptBottom;
    this.llyActions = llyActions;
    this.llyBtnAccept = llyBtnAccept;
    this.llyBtnsContainer = llyBtnsContainer;
    this.llyCamera = llyCamera;
    this.llyFullTouch = llyFullTouch;
    this.llyHangUp = llyHangUp;
    this.llyUserContainer = llyUserContainer;
    this.mineRender = mineRender;
    this.mineRenderTouch = mineRenderTouch;
    this.targetRender = targetRender;
    this.tvCallTime = tvCallTime;
    this.tvCameraStatus = tvCameraStatus;
    this.tvMicStatus = tvMicStatus;
    this.tvSpeakerStatus = tvSpeakerStatus;
    this.tvTargetName = tvTargetName;
    this.tvTargetStatus = tvTargetStatus;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // The FrameLayout that contains every view above; this is what a screen sets as its content.
    return rootView;
  }

  @NonNull
  public static ActLiveVideoReceivingBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout attributes from the XML have no parent to build layout
    // params against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActLiveVideoReceivingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets false and the view is added by hand, so root stays the inflated layout
    // itself, which bind needs. With attachToParent true and a null parent, addView throws.
    View root = inflater.inflate(R.layout.act_live_video_receiving, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActLiveVideoReceivingBinding bind(@NonNull View rootView) {
    // Set before each lookup, so after a break it holds the ID that was not found.
    int id;
    // The labelled block is left either by returning a finished binding or by a break on the first
    // null lookup. Lookups after the missing one never run, so if both avatarView and
    // tvTargetStatus are absent, only avatarView is reported.
    missingId: {
      id = R.id.avatarView;
      // findChildViewById searches the views below rootView and returns null when the ID is
      // absent. If a view is found but has a different class, the assignment throws
      // ClassCastException instead of the missing-ID error.
      ImageView avatarView = ViewBindings.findChildViewById(rootView, id);
      if (avatarView == null) {
        break missingId;
      }
      id = R.id.blurLogo;
      ImageView blurLogo = ViewBindings.findChildViewById(rootView, id);
      if (blurLogo == null) {
        break missingId;
      }
      id = R.id.ivBtnAccept;
      ImageView ivBtnAccept = ViewBindings.findChildViewById(rootView, id);
      if (ivBtnAccept == null) {
        break missingId;
      }
      id = R.id.ivBtnCancel;
      ImageView ivBtnCancel = ViewBindings.findChildViewById(rootView, id);
      if (ivBtnCancel == null) {
        break missingId;
      }
      id = R.id.ivCameraStatus;
      ImageView ivCameraStatus = ViewBindings.findChildViewById(rootView, id);
      if (ivCameraStatus == null) {
        break missingId;
      }
      id = R.id.ivCoverStatus;
      ImageView ivCoverStatus = ViewBindings.findChildViewById(rootView, id);
      if (ivCoverStatus == null) {
        break missingId;
      }
      id = R.id.ivHangUp;
      ImageView ivHangUp = ViewBindings.findChildViewById(rootView, id);
      if (ivHangUp == null) {
        break missingId;
      }
      id = R.id.ivMicStatus;
      ImageView ivMicStatus = ViewBindings.findChildViewById(rootView, id);
      if (ivMicStatus == null) {
        break missingId;
      }
      id = R.id.ivScope;
      ImageView ivScope = ViewBindings.findChildViewById(rootView, id);
      if (ivScope == null) {
        break missingId;
      }
      id = R.id.ivSpeakerStatus;
      ImageView ivSpeakerStatus = ViewBindings.findChildViewById(rootView, id);
      if (ivSpeakerStatus == null) {
        break missingId;
      }
      id = R.id.llyAcceptBottom;
      LinearLayout llyAcceptBottom = ViewBindings.findChildViewById(rootView, id);
      if (llyAcceptBottom == null) {
        break missingId;
      }
      id = R.id.llyActions;
      LinearLayout llyActions = ViewBindings.findChildViewById(rootView, id);
      if (llyActions == null) {
        break missingId;
      }
      id = R.id.llyBtnAccept;
      LinearLayout llyBtnAccept = ViewBindings.findChildViewById(rootView, id);
      if (llyBtnAccept == null) {
        break missingId;
      }
      id = R.id.llyBtnsContainer;
      LinearLayout llyBtnsContainer = ViewBindings.findChildViewById(rootView, id);
      if (llyBtnsContainer == null) {
        break missingId;
      }
      id = R.id.llyCamera;
      LinearLayout llyCamera = ViewBindings.findChildViewById(rootView, id);
      if (llyCamera == null) {
        break missingId;
      }
      id = R.id.llyFullTouch;
      LinearLayout llyFullTouch = ViewBindings.findChildViewById(rootView, id);
      if (llyFullTouch == null) {
        break missingId;
      }
      id = R.id.llyHangUp;
      LinearLayout llyHangUp = ViewBindings.findChildViewById(rootView, id);
      if (llyHangUp == null) {
        break missingId;
      }
      id = R.id.llyUserContainer;
      LinearLayout llyUserContainer = ViewBindings.findChildViewById(rootView, id);
      if (llyUserContainer == null) {
        break missingId;
      }
      id = R.id.mineRender;
      // Renderers are looked up like any other view; bind only stores them and does not set them
      // up for drawing.
      TextureViewRenderer mineRender = ViewBindings.findChildViewById(rootView, id);
      if (mineRender == null) {
        break missingId;
      }
      id = R.id.mineRenderTouch;
      View mineRenderTouch = ViewBindings.findChildViewById(rootView, id);
      if (mineRenderTouch == null) {
        break missingId;
      }
      id = R.id.targetRender;
      SurfaceViewRenderer targetRender = ViewBindings.findChildViewById(rootView, id);
      if (targetRender == null) {
        break missingId;
      }
      id = R.id.tvCallTime;
      TextView tvCallTime = ViewBindings.findChildViewById(rootView, id);
      if (tvCallTime == null) {
        break missingId;
      }
      id = R.id.tvCameraStatus;
      TextView tvCameraStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvCameraStatus == null) {
        break missingId;
      }
      id = R.id.tvMicStatus;
      TextView tvMicStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvMicStatus == null) {
        break missingId;
      }
      id = R.id.tvSpeakerStatus;
      TextView tvSpeakerStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeakerStatus == null) {
        break missingId;
      }
      id = R.id.tvTargetName;
      TextView tvTargetName = ViewBindings.findChildViewById(rootView, id);
      if (tvTargetName == null) {
        break missingId;
      }
      id = R.id.tvTargetStatus;
      TextView tvTargetStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvTargetStatus == null) {
        break missingId;
      }
      // Reached only when all 27 lookups succeeded. The arguments follow the constructor's
      // parameter order, so a new view must be added at the same place in the fields, the
      // constructor and this call.
      return new ActLiveVideoReceivingBinding((FrameLayout) rootView, avatarView, blurLogo, ivBtnAccept, ivBtnCancel, ivCameraStatus, ivCoverStatus, ivHangUp, ivMicStatus, ivScope, ivSpeakerStatus, llyAcceptBottom, llyActions, llyBtnAccept, llyBtnsContainer, llyCamera, llyFullTouch, llyHangUp, llyUserContainer, mineRender, mineRenderTouch, targetRender, tvCallTime, tvCameraStatus, tvMicStatus, tvSpeakerStatus, tvTargetName, tvTargetStatus);
    }
    // getResourceName turns the numeric ID into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // The message ends with the missing view's name, for example id/ivScope when that view is
    // absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
