/*
 * Gives typed, non-null references to the views of the act_setting_security_layout resource, a
 * LinearLayout root holding a SmartRefreshLayout, SwitchView toggles, TextViews and LinearLayout
 * or FrameLayout rows. Callers either inflate the layout through one of the two inflate overloads
 * or pass an already inflated root to bind. Both inflate paths end in bind, which looks up each id
 * below the root in a fixed order and hands every result to the private constructor. A binding is
 * only created when every lookup succeeds, so each public field is non-null and stays tied to the
 * one view tree it was built from.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.base.ui.components.SwitchView;
import com.chat.uikit.R;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

/**
 * Implements ViewBinding so generic code can reach the inflated root through getRoot without
 * knowing this layout's concrete views.
 */
public final class ActSettingSecurityLayoutBinding implements ViewBinding {
  /**
   * The layout's top view, kept private and exposed only through getRoot; bind casts the passed
   * view to LinearLayout before it lands here.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout blackListLayout;

  @NonNull
  public final FrameLayout changePhoneLayout;

  @NonNull
  public final LinearLayout commonPrivacyLayout;

  @NonNull
  public final LinearLayout destroyAccountLayout;

  @NonNull
  public final LinearLayout deviceLayout;

  @NonNull
  public final LinearLayout disconnectedScreenSaverLayout;

  /**
   * Typed as the custom SwitchView, so the view with this id in the layout must be that class or a
   * subclass; findChildViewById returns a generic type, so a different class fails with
   * ClassCastException at the assignment in bind.
   */
  @NonNull
  public final SwitchView disconnectedSwitch;

  @NonNull
  public final LinearLayout faceLoginLayout;

  @NonNull
  public final TextView faceLoginStatusTv;

  @NonNull
  public final SwitchView faceLoginSwitch;

  @NonNull
  public final SwitchView hideLastSeenSwitch;

  @NonNull
  public final SwitchView idSwitch;

  @NonNull
  public final LinearLayout lockScreenPasswordLayout;

  @NonNull
  public final LinearLayout loginPwdLayout;

  @NonNull
  public final SwitchView phoneSwitch;

  @NonNull
  public final LinearLayout realNameLayout;

  @NonNull
  public final TextView realNameStatusTv;

  /**
   * Third-party SmartRefreshLayout; it is resolved like every other field, by id among the root's
   * descendants, so it need not be a direct child of the root.
   */
  @NonNull
  public final SmartRefreshLayout refreshLayout;

  @NonNull
  public final TextView searchIdTv;

  @NonNull
  public final LinearLayout searchWithId;

  @NonNull
  public final LinearLayout searchWithPhoneLayout;

  @NonNull
  public final SwitchView stealthSwitch;

  @NonNull
  public final TextView tvScreenLockStatus;

  @NonNull
  public final LinearLayout userStatusLayout;

  /**
   * Private so instances come only from bind, which has already checked each argument for null.
   * Parameters follow the alphabetical order of the ids, the same as the fields, and most share
   * the LinearLayout, SwitchView or TextView types. The call in bind must keep this exact order,
   * because a swapped pair of same-typed arguments still compiles but wires views to the wrong
   * fields.
   */
  private ActSettingSecurityLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout blackListLayout, @NonNull FrameLayout changePhoneLayout,
      @NonNull LinearLayout commonPrivacyLayout, @NonNull LinearLayout destroyAccountLayout,
      @NonNull LinearLayout deviceLayout, @NonNull LinearLayout disconnectedScreenSaverLayout,
      @NonNull SwitchView disconnectedSwitch, @NonNull LinearLayout faceLoginLayout,
      @NonNull TextView faceLoginStatusTv, @NonNull SwitchView faceLoginSwitch,
      @NonNull SwitchView hideLastSeenSwitch, @NonNull SwitchView idSwitch,
      @NonNull LinearLayout lockScreenPasswordLayout, @NonNull LinearLayout loginPwdLayout,
      @NonNull SwitchView phoneSwitch, @NonNull LinearLayout realNameLayout,
      @NonNull TextView realNameStatusTv, @NonNull SmartRefreshLayout refreshLayout,
      @NonNull TextView searchIdTv, @NonNull LinearLayout searchWithId,
      @NonNull LinearLayout searchWithPhoneLayout, @NonNull SwitchView stealthSwitch,
      @NonNull TextView tvScreenLockStatus, @NonNull LinearLayout userStatusLayout) {
    this.rootView = rootView;
    this.blackListLayout = blackListLayout;
    this.changePhoneLayout = changePhoneLayout;
    this.commonPrivacyLayout = commonPrivacyLayout;
    this.destroyAccountLayout = destroyAccountLayout;
    this.deviceLayout = deviceLayout;
    this.disconnectedScreenSaverLayout = disconnectedScreenSaverLayout;
    this.disconnectedSwitch = disconnectedSwitch;
    this.faceLoginLayout = faceLoginLayout;
    this.faceLoginStatusTv = faceLoginStatusTv;
    this.faceLoginSwitch = faceLoginSwitch;
    this.hideLastSeenSwitch = hideLastSeenSwitch;
    this.idSwitch = idSwitch;
    this.lockScreenPasswordLayout = lockScreenPasswordLayout;
    this.loginPwdLayout = loginPwdLayout;
    this.phoneSwitch = phoneSwitch;
    this.realNameLayout = realNameLayout;
    this.realNameStatusTv = realNameStatusTv;
    this.refreshLayout = refreshLayout;
    this.searchIdTv = searchIdTv;
    this.searchWithId = searchWithId;
    this.searchWithPhoneLayout = searchWithPhoneLayout;
    this.stealthSwitch = stealthSwitch;
    this.tvScreenLockStatus = tvScreenLockStatus;
    this.userStatusLayout = userStatusLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_* attributes have no parent LayoutParams to
   * resolve against and the caller must supply params when it adds the view somewhere.
   */
  @NonNull
  public static ActSettingSecurityLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent true, parent must be non-null, or parent.addView throws
   * NullPointerException. Passing a parent with false still lets the inflater build LayoutParams
   * of the parent's type without adding the view.
   */
  @NonNull
  public static ActSettingSecurityLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so inflate returns the layout's own root rather than
    // parent. Attaching is then done by hand below, which keeps the argument to bind the
    // LinearLayout root in both cases; returning parent would break the cast in bind.
    View root = inflater.inflate(R.layout.act_setting_security_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Also works on a root inflated elsewhere, as long as every id below exists under it; rootView
   * itself must be a LinearLayout, or the cast in the constructor call throws ClassCastException.
   */
  @NonNull
  public static ActSettingSecurityLayoutBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id for the error message.
    int id;
    missingId: {
      // Lookups run in the constructor's argument order, and that order decides which id is
      // reported. For example, if changePhoneLayout and stealthSwitch are both absent, the block
      // exits at changePhoneLayout and only that name reaches the exception.
      id = R.id.blackListLayout;
      LinearLayout blackListLayout = ViewBindings.findChildViewById(rootView, id);
      if (blackListLayout == null) {
        break missingId;
      }

      id = R.id.changePhoneLayout;
      FrameLayout changePhoneLayout = ViewBindings.findChildViewById(rootView, id);
      if (changePhoneLayout == null) {
        break missingId;
      }

      id = R.id.commonPrivacyLayout;
      LinearLayout commonPrivacyLayout = ViewBindings.findChildViewById(rootView, id);
      if (commonPrivacyLayout == null) {
        break missingId;
      }

      id = R.id.destroyAccountLayout;
      LinearLayout destroyAccountLayout = ViewBindings.findChildViewById(rootView, id);
      if (destroyAccountLayout == null) {
        break missingId;
      }

      id = R.id.deviceLayout;
      LinearLayout deviceLayout = ViewBindings.findChildViewById(rootView, id);
      if (deviceLayout == null) {
        break missingId;
      }

      id = R.id.disconnectedScreenSaverLayout;
      LinearLayout disconnectedScreenSaverLayout = ViewBindings.findChildViewById(rootView, id);
      if (disconnectedScreenSaverLayout == null) {
        break missingId;
      }

      id = R.id.disconnectedSwitch;
      SwitchView disconnectedSwitch = ViewBindings.findChildViewById(rootView, id);
      if (disconnectedSwitch == null) {
        break missingId;
      }

      id = R.id.faceLoginLayout;
      LinearLayout faceLoginLayout = ViewBindings.findChildViewById(rootView, id);
      if (faceLoginLayout == null) {
        break missingId;
      }

      id = R.id.faceLoginStatusTv;
      TextView faceLoginStatusTv = ViewBindings.findChildViewById(rootView, id);
      if (faceLoginStatusTv == null) {
        break missingId;
      }

      id = R.id.faceLoginSwitch;
      SwitchView faceLoginSwitch = ViewBindings.findChildViewById(rootView, id);
      if (faceLoginSwitch == null) {
        break missingId;
      }

      id = R.id.hideLastSeenSwitch;
      SwitchView hideLastSeenSwitch = ViewBindings.findChildViewById(rootView, id);
      if (hideLastSeenSwitch == null) {
        break missingId;
      }

      id = R.id.idSwitch;
      SwitchView idSwitch = ViewBindings.findChildViewById(rootView, id);
      if (idSwitch == null) {
        break missingId;
      }

      id = R.id.lockScreenPasswordLayout;
      LinearLayout lockScreenPasswordLayout = ViewBindings.findChildViewById(rootView, id);
      if (lockScreenPasswordLayout == null) {
        break missingId;
      }

      id = R.id.loginPwdLayout;
      LinearLayout loginPwdLayout = ViewBindings.findChildViewById(rootView, id);
      if (loginPwdLayout == null) {
        break missingId;
      }

      id = R.id.phoneSwitch;
      SwitchView phoneSwitch = ViewBindings.findChildViewById(rootView, id);
      if (phoneSwitch == null) {
        break missingId;
      }

      id = R.id.realNameLayout;
      LinearLayout realNameLayout = ViewBindings.findChildViewById(rootView, id);
      if (realNameLayout == null) {
        break missingId;
      }

      id = R.id.realNameStatusTv;
      TextView realNameStatusTv = ViewBindings.findChildViewById(rootView, id);
      if (realNameStatusTv == null) {
        break missingId;
      }

      id = R.id.refreshLayout;
      SmartRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, id);
      if (refreshLayout == null) {
        break missingId;
      }

      id = R.id.searchIdTv;
      TextView searchIdTv = ViewBindings.findChildViewById(rootView, id);
      if (searchIdTv == null) {
        break missingId;
      }

      id = R.id.searchWithId;
      LinearLayout searchWithId = ViewBindings.findChildViewById(rootView, id);
      if (searchWithId == null) {
        break missingId;
      }

      id = R.id.searchWithPhoneLayout;
      LinearLayout searchWithPhoneLayout = ViewBindings.findChildViewById(rootView, id);
      if (searchWithPhoneLayout == null) {
        break missingId;
      }

      id = R.id.stealthSwitch;
      SwitchView stealthSwitch = ViewBindings.findChildViewById(rootView, id);
      if (stealthSwitch == null) {
        break missingId;
      }

      id = R.id.tvScreenLockStatus;
      TextView tvScreenLockStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvScreenLockStatus == null) {
        break missingId;
      }

      id = R.id.userStatusLayout;
      LinearLayout userStatusLayout = ViewBindings.findChildViewById(rootView, id);
      if (userStatusLayout == null) {
        break missingId;
      }

      // Reached only after every lookup returned non-null, which is what makes the @NonNull
      // annotations on the fields hold.
      return new ActSettingSecurityLayoutBinding((LinearLayout) rootView, blackListLayout,
          changePhoneLayout, commonPrivacyLayout, destroyAccountLayout, deviceLayout,
          disconnectedScreenSaverLayout, disconnectedSwitch, faceLoginLayout, faceLoginStatusTv,
          faceLoginSwitch, hideLastSeenSwitch, idSwitch, lockScreenPasswordLayout, loginPwdLayout,
          phoneSwitch, realNameLayout, realNameStatusTv, refreshLayout, searchIdTv, searchWithId,
          searchWithPhoneLayout, stealthSwitch, tvScreenLockStatus, userStatusLayout);
    }
    // getResourceName turns the int id back into its package:type/entry form, a name ending in id/
    // followed by the view's id, so the message names the missing view rather than a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    // A layout edited to drop or rename one of these views therefore fails here, at bind time,
    // instead of later at the first use of a field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
