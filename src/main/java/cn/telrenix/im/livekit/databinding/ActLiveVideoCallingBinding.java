/*
 * Binds the act_live_video_calling layout to typed fields: avatar, status icons and labels, action
 * containers, a local preview renderer and a remote video renderer. inflate builds the view tree
 * and passes its root to bind. bind looks up every required id and builds the binding only when
 * all of them are present; otherwise it throws with the missing id's resource name. Callers use
 * getRoot as content and the public fields to update the call UI.
 */
package cn.telrenix.im.livekit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.telrenix.im.livekit.R;

import io.livekit.android.renderer.SurfaceViewRenderer;
import io.livekit.android.renderer.TextureViewRenderer;

/**
 * Holds one reference per required view of the layout; every field is non-null once bind returns.
 */
public final class ActLiveVideoCallingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView avatarView;

  @NonNull
  public final AppCompatImageView blurLogo;

  @NonNull
  public final ImageView ivAudioBtnCancel;

  @NonNull
  public final ImageView ivBtnCancel;

  @NonNull
  public final ImageView ivCameraStatus;

  @NonNull
  public final ImageView ivCoverStatus;

  @NonNull
  public final ImageView ivMicStatus;

  @NonNull
  public final ImageView ivScope;

  @NonNull
  public final ImageView ivSpeakerStatus;

  @NonNull
  public final LinearLayout llyActions;

  @NonNull
  public final LinearLayout llyAudioCancel;

  @NonNull
  public final LinearLayout llyBtnsContainer;

  @NonNull
  public final LinearLayout llyCameraStatus;

  @NonNull
  public final LinearLayout llyFullTouch;

  @NonNull
  public final LinearLayout llyMic;

  @NonNull
  public final LinearLayout llySpeaker;

  @NonNull
  public final LinearLayout llyUserContainer;

  /**
   * The local preview is a TextureViewRenderer and the remote view is a SurfaceViewRenderer. The
   * layout elements must be these types, or the typed assignment in bind throws
   * ClassCastException.
   */
  @NonNull
  public final TextureViewRenderer mineRender;

  /**
   * Declared as plain View, so its layout element may be any view class.
   */
  @NonNull
  public final View mineRenderTouch;

  @NonNull
  public final RelativeLayout rlyVideoBottom;

  @NonNull
  public final SurfaceViewRenderer targetRender;

  @NonNull
  public final TextView tvAudioCancel;

  @NonNull
  public final TextView tvCallTime;

  @NonNull
  public final TextView tvCameraStatus;

  @NonNull
  public final TextView tvMicStatus;

  @NonNull
  public final TextView tvSpeakerStatus;

  @NonNull
  public final TextView tvCoverStatus;

  @NonNull
  public final TextView tvTargetName;

  @NonNull
  public final TextView tvTargetStatus;

  /**
   * Private; only bind creates one, after every lookup has succeeded. Arguments are positional and
   * many share a type, so reordering same-typed parameters or arguments would still compile but
   * wire the wrong views.
   */
  private ActLiveVideoCallingBinding(@NonNull FrameLayout rootView, @NonNull ImageView avatarView,
      @NonNull AppCompatImageView blurLogo, @NonNull ImageView ivAudioBtnCancel,
      @NonNull ImageView ivBtnCancel, @NonNull ImageView ivCameraStatus,
      @NonNull ImageView ivCoverStatus, @NonNull ImageView ivMicStatus, @NonNull ImageView ivScope,
      @NonNull ImageView ivSpeakerStatus, @NonNull LinearLayout llyActions,
      @NonNull LinearLayout llyAudioCancel, @NonNull LinearLayout llyBtnsContainer,
      @NonNull LinearLayout llyCameraStatus, @NonNull LinearLayout llyFullTouch,
      @NonNull LinearLayout llyMic, @NonNull LinearLayout llySpeaker,
      @NonNull LinearLayout llyUserContainer, @NonNull TextureViewRenderer mineRender,
      @NonNull View mineRenderTouch, @NonNull RelativeLayout rlyVideoBottom,
      @NonNull SurfaceViewRenderer targetRender, @NonNull TextView tvAudioCancel,
      @NonNull TextView tvCallTime, @NonNull TextView tvCameraStatus, @NonNull TextView tvMicStatus,
      @NonNull TextView tvSpeakerStatus, @NonNull TextView tvCoverStatus, @NonNull TextView tvTargetName,
      @NonNull TextView tvTargetStatus) {
    this.rootView = rootView;
    this.avatarView = avatarView;
    this.blurLogo = blurLogo;
    this.ivAudioBtnCancel = ivAudioBtnCancel;
    this.ivBtnCancel = ivBtnCancel;
    this.ivCameraStatus = ivCameraStatus;
    this.ivCoverStatus = ivCoverStatus;
    this.ivMicStatus = ivMicStatus;
    this.ivScope = ivScope;
    this.ivSpeakerStatus = ivSpeakerStatus;
    this.llyActions = llyActions;
    this.llyAudioCancel = llyAudioCancel;
    this.llyBtnsContainer = llyBtnsContainer;
    this.llyCameraStatus = llyCameraStatus;
    this.llyFullTouch = llyFullTouch;
    this.llyMic = llyMic;
    this.llySpeaker = llySpeaker;
    this.llyUserContainer = llyUserContainer;
    this.mineRender = mineRender;
    this.mineRenderTouch = mineRenderTouch;
    this.rlyVideoBottom = rlyVideoBottom;
    this.targetRender = targetRender;
    this.tvAudioCancel = tvAudioCancel;
    this.tvCallTime = tvCallTime;
    this.tvCameraStatus = tvCameraStatus;
    this.tvMicStatus = tvMicStatus;
    this.tvSpeakerStatus = tvSpeakerStatus;
    this.tvCoverStatus = tvCoverStatus;
    this.tvTargetName = tvTargetName;
    this.tvTargetStatus = tvTargetStatus;
  }

  /**
   * Returns the FrameLayout given to bind, which is the view to set as content or add to a parent.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_* attributes produce no LayoutParams until the
   * view is added somewhere.
   */
  @NonNull
  public static ActLiveVideoCallingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is passed to inflate only so the root gets matching LayoutParams. Attaching is done
   * here with addView because inflating with attachToRoot true would return the parent rather than
   * the layout root that bind needs. When attachToParent is true, parent must be non-null.
   */
  @NonNull
  public static ActLiveVideoCallingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.act_live_video_calling, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up each required view under rootView in the same order as the constructor's parameters.
   * id is assigned before every lookup, so a null result breaks out of the labeled block with id
   * naming the missing view. Control then skips the return and reaches the exception.
   */
  @NonNull
  public static ActLiveVideoCallingBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // First lookup; a failure here or at any later step skips building the binding entirely.
      id = R.id.avatarView;
      ImageView avatarView = ViewBindings.findChildViewById(rootView, id);
      if (avatarView == null) {
        break missingId;
      }

      id = R.id.blurLogo;
      // Typed as AppCompatImageView, so the layout element must be that class or a subclass of it.
      AppCompatImageView blurLogo = ViewBindings.findChildViewById(rootView, id);
      if (blurLogo == null) {
        break missingId;
      }

      id = R.id.ivAudioBtnCancel;
      ImageView ivAudioBtnCancel = ViewBindings.findChildViewById(rootView, id);
      if (ivAudioBtnCancel == null) {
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

      id = R.id.llyActions;
      LinearLayout llyActions = ViewBindings.findChildViewById(rootView, id);
      if (llyActions == null) {
        break missingId;
      }

      id = R.id.llyAudioCancel;
      LinearLayout llyAudioCancel = ViewBindings.findChildViewById(rootView, id);
      if (llyAudioCancel == null) {
        break missingId;
      }

      id = R.id.llyBtnsContainer;
      LinearLayout llyBtnsContainer = ViewBindings.findChildViewById(rootView, id);
      if (llyBtnsContainer == null) {
        break missingId;
      }

      id = R.id.llyCameraStatus;
      LinearLayout llyCameraStatus = ViewBindings.findChildViewById(rootView, id);
      if (llyCameraStatus == null) {
        break missingId;
      }

      id = R.id.llyFullTouch;
      LinearLayout llyFullTouch = ViewBindings.findChildViewById(rootView, id);
      if (llyFullTouch == null) {
        break missingId;
      }

      id = R.id.llyMic;
      LinearLayout llyMic = ViewBindings.findChildViewById(rootView, id);
      if (llyMic == null) {
        break missingId;
      }

      id = R.id.llySpeaker;
      LinearLayout llySpeaker = ViewBindings.findChildViewById(rootView, id);
      if (llySpeaker == null) {
        break missingId;
      }

      id = R.id.llyUserContainer;
      LinearLayout llyUserContainer = ViewBindings.findChildViewById(rootView, id);
      if (llyUserContainer == null) {
        break missingId;
      }

      id = R.id.mineRender;
      // The typed local forces the layout element to be a TextureViewRenderer; a different view
      // with this id fails on assignment.
      TextureViewRenderer mineRender = ViewBindings.findChildViewById(rootView, id);
      if (mineRender == null) {
        break missingId;
      }

      id = R.id.mineRenderTouch;
      // Any view type with this id is accepted, since the field is a plain View.
      View mineRenderTouch = ViewBindings.findChildViewById(rootView, id);
      if (mineRenderTouch == null) {
        break missingId;
      }

      id = R.id.rlyVideoBottom;
      RelativeLayout rlyVideoBottom = ViewBindings.findChildViewById(rootView, id);
      if (rlyVideoBottom == null) {
        break missingId;
      }

      id = R.id.targetRender;
      // The remote renderer is looked up as a SurfaceViewRenderer; it differs in type from the
      // local preview, so the two cannot be swapped in the layout.
      SurfaceViewRenderer targetRender = ViewBindings.findChildViewById(rootView, id);
      if (targetRender == null) {
        break missingId;
      }

      id = R.id.tvAudioCancel;
      TextView tvAudioCancel = ViewBindings.findChildViewById(rootView, id);
      if (tvAudioCancel == null) {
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

      // tvCoverStatus comes after tvSpeakerStatus here and in the constructor, not next to the
      // other cover views; the two lists must stay aligned.
      id = R.id.tvCoverStatus;
      TextView tvCoverStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvCoverStatus == null) {
        break missingId;
      }
      id = R.id.tvTargetName;
      TextView tvTargetName = ViewBindings.findChildViewById(rootView, id);
      if (tvTargetName == null) {
        break missingId;
      }

      // Last required view; reaching the return below means all thirty lookups found their view.
      id = R.id.tvTargetStatus;
      TextView tvTargetStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvTargetStatus == null) {
        break missingId;
      }

      // The root is cast without a check, so a layout whose top element is not a FrameLayout fails
      // here with ClassCastException.
      return new ActLiveVideoCallingBinding((FrameLayout) rootView, avatarView, blurLogo,
          ivAudioBtnCancel, ivBtnCancel, ivCameraStatus, ivCoverStatus, ivMicStatus, ivScope,
          ivSpeakerStatus, llyActions, llyAudioCancel, llyBtnsContainer, llyCameraStatus,
          llyFullTouch, llyMic, llySpeaker, llyUserContainer, mineRender, mineRenderTouch,
          rlyVideoBottom, targetRender, tvAudioCancel, tvCallTime, tvCameraStatus, tvMicStatus,
          tvSpeakerStatus, tvCoverStatus, tvTargetName, tvTargetStatus);
    }
    // Reached only through a break. getResourceName turns the numeric id into its full name, such
    // as "cn.telrenix.im.livekit:id/tvCallTime", for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked NullPointerException, so callers of inflate or bind must handle a layout
    // missing a required view at runtime.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
