/*
 * View binding for act_teen_mode_layout. inflate builds the view tree and bind looks up its five
 * child views by id, keeping them in final fields next to the LinearLayout root. Every child is
 * required: the first one not found stops binding with an exception that names its resource.
 */
package com.chat.base.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.base.R;

public final class ActTeenModeLayoutBinding implements ViewBinding {

  @NonNull
  public static ActTeenModeLayoutBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActTeenModeLayoutBinding inflate(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The root is inflated with attachToParent false and added afterward. This way parent still
    // supplies the LayoutParams while the method returns the root itself. When attachToParent is
    // true, parent must not be null.
    final View root = inflater.inflate(R.layout.act_teen_mode_layout, parent, false);
    if(attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActTeenModeLayoutBinding bind(@NonNull View rootView) {
    // id always holds the id being looked up, so after break missingId it names exactly the view
    // that was absent.
    int id;
    missingId: {
      id = R.id.reasonTv;
      TextView reasonTv = ViewBindings.findChildViewById(rootView, id);
      if (reasonTv == null) {
        break missingId;
      }

      id = R.id.recoveryCb;
      AppCompatCheckBox recoveryCb = ViewBindings.findChildViewById(rootView, id);
      if (recoveryCb == null) {
        break missingId;
      }

      id = R.id.remainingTv;
      TextView remainingTv = ViewBindings.findChildViewById(rootView, id);
      if (remainingTv == null) {
        break missingId;
      }

      id = R.id.secretEt;
      EditText secretEt = ViewBindings.findChildViewById(rootView, id);
      if (secretEt == null) {
        break missingId;
      }

      id = R.id.unlockBtn;
      Button unlockBtn = ViewBindings.findChildViewById(rootView, id);
      if (unlockBtn == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type throws
      // ClassCastException.
      return new ActTeenModeLayoutBinding((LinearLayout) rootView, reasonTv, recoveryCb,
          remainingTv, secretEt, unlockBtn);
    }
    // getResourceName turns the numeric id into its resource name for the error message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  private final LinearLayout rootView;

  @NonNull
  public final TextView reasonTv;

  @NonNull
  public final AppCompatCheckBox recoveryCb;

  @NonNull
  public final TextView remainingTv;

  @NonNull
  public final EditText secretEt;

  @NonNull
  public final Button unlockBtn;

  private ActTeenModeLayoutBinding(@NonNull LinearLayout rootView, @NonNull TextView reasonTv,
      @NonNull AppCompatCheckBox recoveryCb, @NonNull TextView remainingTv,
      @NonNull EditText secretEt, @NonNull Button unlockBtn) {
    this.rootView = rootView;
    this.reasonTv = reasonTv;
    this.recoveryCb = recoveryCb;
    this.remainingTv = remainingTv;
    this.secretEt = secretEt;
    this.unlockBtn = unlockBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return this.rootView;
  }
}
