/*
 * Binds act_help_center_layout. Under its LinearLayout root it holds two LinearLayout containers,
 * conversationContainer and suggestionContainer, and a ScrollView, an EditText, two Buttons and
 * two TextViews. Both inflate overloads create the view tree and hand its root to bind. bind
 * resolves all eight ids in field order and creates the binding only when every one is found;
 * otherwise it throws a NullPointerException naming the id that failed.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.uikit.R;

/**
 * Binding for act_help_center_layout.
 */
public final class ActHelpCenterLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout conversationContainer;

  @NonNull
  public final ScrollView helpScrollView;

  @NonNull
  public final EditText questionEt;

  @NonNull
  public final Button sendBtn;

  @NonNull
  public final Button supportBtn;

  @NonNull
  public final TextView supportHintTv;

  @NonNull
  public final LinearLayout suggestionContainer;

  @NonNull
  public final TextView suggestionTitleTv;

  private ActHelpCenterLayoutBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout conversationContainer, @NonNull ScrollView helpScrollView, @NonNull EditText questionEt, @NonNull Button sendBtn, @NonNull Button supportBtn, @NonNull TextView supportHintTv, @NonNull LinearLayout suggestionContainer, @NonNull TextView suggestionTitleTv) {
    this.rootView = rootView;
    this.conversationContainer = conversationContainer;
    this.helpScrollView = helpScrollView;
    this.questionEt = questionEt;
    this.sendBtn = sendBtn;
    this.supportBtn = supportBtn;
    this.supportHintTv = supportHintTv;
    this.suggestionContainer = suggestionContainer;
    this.suggestionTitleTv = suggestionTitleTv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same LinearLayout that bind received, so this is the view to set as the content
    // view or to add to a container.
    return rootView;
  }

  @NonNull
  public static ActHelpCenterLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's own layout attributes are not applied against a container and the
    // view is left unattached for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActHelpCenterLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only for layout params, with attaching turned off; the root is attached by
    // addView instead, so attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.act_help_center_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActHelpCenterLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Every lookup first stores its id in id and breaks out on null. The code after the block
    // therefore knows which view was missing. For example, if only sendBtn is absent, the first
    // three lookups succeed and the message names sendBtn.
    missingId: {
      id = R.id.conversationContainer;
      LinearLayout conversationContainer = ViewBindings.findChildViewById(rootView, id);
      if (conversationContainer == null) {
        break missingId;
      }

      id = R.id.helpScrollView;
      ScrollView helpScrollView = ViewBindings.findChildViewById(rootView, id);
      if (helpScrollView == null) {
        break missingId;
      }

      id = R.id.questionEt;
      EditText questionEt = ViewBindings.findChildViewById(rootView, id);
      if (questionEt == null) {
        break missingId;
      }

      id = R.id.sendBtn;
      Button sendBtn = ViewBindings.findChildViewById(rootView, id);
      if (sendBtn == null) {
        break missingId;
      }

      id = R.id.supportBtn;
      Button supportBtn = ViewBindings.findChildViewById(rootView, id);
      if (supportBtn == null) {
        break missingId;
      }

      id = R.id.supportHintTv;
      TextView supportHintTv = ViewBindings.findChildViewById(rootView, id);
      if (supportHintTv == null) {
        break missingId;
      }

      id = R.id.suggestionContainer;
      LinearLayout suggestionContainer = ViewBindings.findChildViewById(rootView, id);
      if (suggestionContainer == null) {
        break missingId;
      }

      id = R.id.suggestionTitleTv;
      TextView suggestionTitleTv = ViewBindings.findChildViewById(rootView, id);
      if (suggestionTitleTv == null) {
        break missingId;
      }

      // The constructor arguments follow the field order, and none can be null at this point
      // because each lookup has already been checked.
      return new ActHelpCenterLayoutBinding((LinearLayout) rootView, conversationContainer, helpScrollView, questionEt, sendBtn, supportBtn, supportHintTv, suggestionContainer, suggestionTitleTv);
    }
    // getResourceName turns the numeric id into its package:id/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
