/*
 * Binds the five views of the group voice meeting layout to typed fields. inflate builds the
 * layout and hands its root to bind. bind looks up each ID under that root, then either calls the
 * private constructor or throws, naming the first ID it could not find. The fields are final and
 * set once, so a binding always holds the views of the one inflation it came from.
 */
package cn.telrenix.im.livekit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.telrenix.im.livekit.R;

/**
 * Typed references to every view in act_group_voice_meeting. Every view is required, so an
 * instance exists only if every ID was found.
 */
public final class ActGroupVoiceMeetingBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the root View to LinearLayout, so a layout whose top element
   * is another class fails there with ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvGroupVoiceTitle;

  @NonNull
  public final TextView tvGroupVoiceMembers;

  @NonNull
  public final Button btnGroupVoiceMute;

  @NonNull
  public final Button btnGroupVoiceInvite;

  @NonNull
  public final Button btnGroupVoiceLeave;

  private ActGroupVoiceMeetingBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tvGroupVoiceTitle,
      @NonNull TextView tvGroupVoiceMembers,
      @NonNull Button btnGroupVoiceMute,
      @NonNull Button btnGroupVoiceInvite,
      @NonNull Button btnGroupVoiceLeave) {
    this.rootView = rootView;
    this.tvGroupVoiceTitle = tvGroupVoiceTitle;
    this.tvGroupVoiceMembers = tvGroupVoiceMembers;
    this.btnGroupVoiceMute = btnGroupVoiceMute;
    this.btnGroupVoiceInvite = btnGroupVoiceInvite;
    this.btnGroupVoiceLeave = btnGroupVoiceLeave;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActGroupVoiceMeetingBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root's layout attributes from the XML have no parent to build layout
    // params against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActGroupVoiceMeetingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets false and the view is added by hand, so bind always receives the inflated
    // root rather than the parent. With attachToParent true, parent must be non-null or addView
    // throws.
    View root = inflater.inflate(R.layout.act_group_voice_meeting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActGroupVoiceMeetingBinding bind(@NonNull View rootView) {
    // Set before each lookup, so after a break it holds the ID that was not found.
    int id;
    // The block is left either by returning a finished binding or by a break on the first null.
    // Later lookups never run, so a layout lacking both btnGroupVoiceMute and btnGroupVoiceLeave
    // reports only btnGroupVoiceMute.
    missingId: {
      id = R.id.tvGroupVoiceTitle;
      TextView tvGroupVoiceTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvGroupVoiceTitle == null) {
        break missingId;
      }
      id = R.id.tvGroupVoiceMembers;
      TextView tvGroupVoiceMembers = ViewBindings.findChildViewById(rootView, id);
      if (tvGroupVoiceMembers == null) {
        break missingId;
      }
      id = R.id.btnGroupVoiceMute;
      Button btnGroupVoiceMute = ViewBindings.findChildViewById(rootView, id);
      if (btnGroupVoiceMute == null) {
        break missingId;
      }
      id = R.id.btnGroupVoiceInvite;
      Button btnGroupVoiceInvite = ViewBindings.findChildViewById(rootView, id);
      if (btnGroupVoiceInvite == null) {
        break missingId;
      }
      id = R.id.btnGroupVoiceLeave;
      Button btnGroupVoiceLeave = ViewBindings.findChildViewById(rootView, id);
      if (btnGroupVoiceLeave == null) {
        break missingId;
      }
      return new ActGroupVoiceMeetingBinding((LinearLayout) rootView, tvGroupVoiceTitle, tvGroupVoiceMembers, btnGroupVoiceMute, btnGroupVoiceInvite, btnGroupVoiceLeave);
    }
    // getResourceName turns the numeric ID into its readable name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
