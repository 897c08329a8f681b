/*
 * Binds the real-name verification layout to typed fields. Both inflate overloads load the layout
 * resource and pass its root to bind. bind looks up seven required child views by id in a fixed
 * order. It builds the holder only when every one is found; otherwise it throws, naming the first
 * absent id. The root must be a LinearLayout, and callers reach the views through the public
 * fields and getRoot.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.uikit.R;

/**
 * The private constructor is called only from bind, and only with views already checked for null,
 * so every field of a holder is non-null.
 */
public final class ActRealNameVerificationLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout formLayout;

  @NonNull
  public final EditText idNumberEt;

  @NonNull
  public final TextView identityTv;

  @NonNull
  public final EditText realNameEt;

  @NonNull
  public final TextView reasonTv;

  @NonNull
  public final TextView statusTv;

  @NonNull
  public final Button submitBtn;

  private ActRealNameVerificationLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout formLayout, @NonNull EditText idNumberEt,
      @NonNull TextView identityTv, @NonNull EditText realNameEt, @NonNull TextView reasonTv,
      @NonNull TextView statusTv, @NonNull Button submitBtn) {
    this.rootView = rootView;
    this.formLayout = formLayout;
    this.idNumberEt = idNumberEt;
    this.identityTv = identityTv;
    this.realNameEt = realNameEt;
    this.reasonTv = reasonTv;
    this.statusTv = statusTv;
    this.submitBtn = submitBtn;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActRealNameVerificationLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params derived from a parent and stays
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActRealNameVerificationLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build the root's layout params from parent. The
    // return value is still the inflated root rather than parent, which bind needs. Attaching is
    // left to addView below.
    View root = inflater.inflate(R.layout.act_real_name_verification_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActRealNameVerificationLayoutBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // findChildViewById is generic, so the result is cast to the variable's type. If the view
      // with this id is of another class, a ClassCastException is thrown here instead of the
      // missing-view exception.
      LinearLayout formLayout = ViewBindings.findChildViewById(rootView, R.id.formLayout);
      if (formLayout == null) {
        id = R.id.formLayout;
        break missingId;
      }

      EditText idNumberEt = ViewBindings.findChildViewById(rootView, R.id.idNumberEt);
      if (idNumberEt == null) {
        id = R.id.idNumberEt;
        break missingId;
      }

      TextView identityTv = ViewBindings.findChildViewById(rootView, R.id.identityTv);
      if (identityTv == null) {
        id = R.id.identityTv;
        break missingId;
      }

      EditText realNameEt = ViewBindings.findChildViewById(rootView, R.id.realNameEt);
      if (realNameEt == null) {
        id = R.id.realNameEt;
        break missingId;
      }

      TextView reasonTv = ViewBindings.findChildViewById(rootView, R.id.reasonTv);
      if (reasonTv == null) {
        id = R.id.reasonTv;
        break missingId;
      }

      TextView statusTv = ViewBindings.findChildViewById(rootView, R.id.statusTv);
      if (statusTv == null) {
        id = R.id.statusTv;
        break missingId;
      }

      Button submitBtn = ViewBindings.findChildViewById(rootView, R.id.submitBtn);
      if (submitBtn == null) {
        id = R.id.submitBtn;
        break missingId;
      }

      // This cast throws ClassCastException if the root is not a LinearLayout, even after all
      // seven lookups succeed.
      return new ActRealNameVerificationLayoutBinding((LinearLayout) rootView, formLayout,
          idNumberEt, identityTv, realNameEt, reasonTv, statusTv, submitBtn);
    }
    // The checks stop at the first miss. For example, if both idNumberEt and statusTv are absent,
    // only idNumberEt is named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
