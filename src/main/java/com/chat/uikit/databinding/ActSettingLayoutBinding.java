/*
 * Binds the settings screen's layout to typed fields for eighteen child views. Most are
 * LinearLayout rows; the rest are three TextViews, a SwitchCompat and a SmartRefreshLayout from
 * the scwang refresh library. Both inflate overloads load the layout resource and hand the root to
 * bind, the only method that creates a holder. bind looks up each id in field order and either
 * builds the holder with every view non-null or throws on the first absent id. The layout's ids
 * and view classes must stay in step with the field types here, because a mismatch shows up only
 * when bind runs.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.uikit.R;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

/**
 * Holds one final reference per required view plus the root. Nothing is looked up again after
 * construction, so views later removed or replaced in the hierarchy are not reflected in these
 * fields.
 */
public final class ActSettingLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout aboutLayout;

  /**
   * Typed and looked up as a LinearLayout. The layout's view with this id must be a LinearLayout
   * or a subclass, or bind fails.
   */
  @NonNull
  public final LinearLayout changeAccountTV;

  @NonNull
  public final LinearLayout chatBgLayout;

  @NonNull
  public final LinearLayout checkNewVersionLayout;

  @NonNull
  public final LinearLayout clearChatMsgLayout;

  @NonNull
  public final LinearLayout clearImgCacheLayout;

  @NonNull
  public final LinearLayout darkLayout;

  @NonNull
  public final TextView darkStatusTv;

  @NonNull
  public final LinearLayout fontSizeLayout;

  @NonNull
  public final TextView imageCacheTv;

  @NonNull
  public final LinearLayout languageLayout;

  @NonNull
  public final TextView loginOutTv;

  @NonNull
  public final LinearLayout msgBackupLayout;

  @NonNull
  public final LinearLayout msgRecoveryLayout;

  @NonNull
  public final LinearLayout proLayout;

  /**
   * Comes from AppCompat, so the layout must declare this id with SwitchCompat or a subclass.
   */
  @NonNull
  public final SwitchCompat proSwitch;

  /**
   * Found among the descendants of rootView and is not the root itself, which bind casts to
   * LinearLayout.
   */
  @NonNull
  public final SmartRefreshLayout refreshLayout;

  @NonNull
  public final LinearLayout teenModeLayout;

  /**
   * Does no checks of its own, because bind, its only caller, passes views it has already checked
   * for null.
   */
  private ActSettingLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout aboutLayout, @NonNull LinearLayout changeAccountTV,
      @NonNull LinearLayout chatBgLayout, @NonNull LinearLayout checkNewVersionLayout,
      @NonNull LinearLayout clearChatMsgLayout, @NonNull LinearLayout clearImgCacheLayout,
      @NonNull LinearLayout darkLayout, @NonNull TextView darkStatusTv,
      @NonNull LinearLayout fontSizeLayout, @NonNull TextView imageCacheTv,
      @NonNull LinearLayout languageLayout, @NonNull TextView loginOutTv,
      @NonNull LinearLayout msgBackupLayout, @NonNull LinearLayout msgRecoveryLayout,
      @NonNull LinearLayout proLayout, @NonNull SwitchCompat proSwitch,
      @NonNull SmartRefreshLayout refreshLayout, @NonNull LinearLayout teenModeLayout) {
    this.rootView = rootView;
    this.aboutLayout = aboutLayout;
    this.changeAccountTV = changeAccountTV;
    this.chatBgLayout = chatBgLayout;
    this.checkNewVersionLayout = checkNewVersionLayout;
    this.clearChatMsgLayout = clearChatMsgLayout;
    this.clearImgCacheLayout = clearImgCacheLayout;
    this.darkLayout = darkLayout;
    this.darkStatusTv = darkStatusTv;
    this.fontSizeLayout = fontSizeLayout;
    this.imageCacheTv = imageCacheTv;
    this.languageLayout = languageLayout;
    this.loginOutTv = loginOutTv;
    this.msgBackupLayout = msgBackupLayout;
    this.msgRecoveryLayout = msgRecoveryLayout;
    this.proLayout = proLayout;
    this.proSwitch = proSwitch;
    this.refreshLayout = refreshLayout;
    this.teenModeLayout = teenModeLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActSettingLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with a null parent and no attaching. The root then has no
    // layout params derived from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActSettingLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout's own root instead of parent. That
    // keeps the value handed to bind the inflated LinearLayout; attaching is done separately
    // below.
    View root = inflater.inflate(R.layout.act_setting_layout, parent, false);
    if (attachToParent) {
      // Reached only when attachToParent is true, and parent must then be non-null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActSettingLayoutBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Lookups run in the same order as the fields. Each miss records its id and jumps past the
      // return, so later views are never searched.
      LinearLayout aboutLayout = ViewBindings.findChildViewById(rootView, R.id.aboutLayout);
      if (aboutLayout == null) {
        id = R.id.aboutLayout;
        break missingId;
      }

      LinearLayout changeAccountTV = ViewBindings.findChildViewById(rootView, R.id.changeAccountTV);
      if (changeAccountTV == null) {
        id = R.id.changeAccountTV;
        break missingId;
      }

      LinearLayout chatBgLayout = ViewBindings.findChildViewById(rootView, R.id.chatBgLayout);
      if (chatBgLayout == null) {
        id = R.id.chatBgLayout;
        break missingId;
      }

      LinearLayout checkNewVersionLayout = ViewBindings.findChildViewById(rootView, R.id.checkNewVersionLayout);
      if (checkNewVersionLayout == null) {
        id = R.id.checkNewVersionLayout;
        break missingId;
      }

      LinearLayout clearChatMsgLayout = ViewBindings.findChildViewById(rootView, R.id.clearChatMsgLayout);
      if (clearChatMsgLayout == null) {
        id = R.id.clearChatMsgLayout;
        break missingId;
      }

      LinearLayout clearImgCacheLayout = ViewBindings.findChildViewById(rootView, R.id.clearImgCacheLayout);
      if (clearImgCacheLayout == null) {
        id = R.id.clearImgCacheLayout;
        break missingId;
      }

      LinearLayout darkLayout = ViewBindings.findChildViewById(rootView, R.id.darkLayout);
      if (darkLayout == null) {
        id = R.id.darkLayout;
        break missingId;
      }

      TextView darkStatusTv = ViewBindings.findChildViewById(rootView, R.id.darkStatusTv);
      if (darkStatusTv == null) {
        id = R.id.darkStatusTv;
        break missingId;
      }

      LinearLayout fontSizeLayout = ViewBindings.findChildViewById(rootView, R.id.fontSizeLayout);
      if (fontSizeLayout == null) {
        id = R.id.fontSizeLayout;
        break missingId;
      }

      TextView imageCacheTv = ViewBindings.findChildViewById(rootView, R.id.imageCacheTv);
      if (imageCacheTv == null) {
        id = R.id.imageCacheTv;
        break missingId;
      }

      LinearLayout languageLayout = ViewBindings.findChildViewById(rootView, R.id.languageLayout);
      if (languageLayout == null) {
        id = R.id.languageLayout;
        break missingId;
      }

      TextView loginOutTv = ViewBindings.findChildViewById(rootView, R.id.loginOutTv);
      if (loginOutTv == null) {
        id = R.id.loginOutTv;
        break missingId;
      }

      LinearLayout msgBackupLayout = ViewBindings.findChildViewById(rootView, R.id.msgBackupLayout);
      if (msgBackupLayout == null) {
        id = R.id.msgBackupLayout;
        break missingId;
      }

      LinearLayout msgRecoveryLayout = ViewBindings.findChildViewById(rootView, R.id.msgRecoveryLayout);
      if (msgRecoveryLayout == null) {
        id = R.id.msgRecoveryLayout;
        break missingId;
      }

      LinearLayout proLayout = ViewBindings.findChildViewById(rootView, R.id.proLayout);
      if (proLayout == null) {
        id = R.id.proLayout;
        break missingId;
      }

      // A view with this id that is not a SwitchCompat fails here with ClassCastException rather
      // than with the missing-view exception.
      SwitchCompat proSwitch = ViewBindings.findChildViewById(rootView, R.id.proSwitch);
      if (proSwitch == null) {
        id = R.id.proSwitch;
        break missingId;
      }

      SmartRefreshLayout refreshLayout = ViewBindings.findChildViewById(rootView, R.id.refreshLayout);
      if (refreshLayout == null) {
        id = R.id.refreshLayout;
        break missingId;
      }

      LinearLayout teenModeLayout = ViewBindings.findChildViewById(rootView, R.id.teenModeLayout);
      if (teenModeLayout == null) {
        id = R.id.teenModeLayout;
        break missingId;
      }

      // Reached only when all eighteen lookups found a view. The root cast still throws
      // ClassCastException if the inflated root is not a LinearLayout.
      return new ActSettingLayoutBinding((LinearLayout) rootView, aboutLayout, changeAccountTV,
          chatBgLayout, checkNewVersionLayout, clearChatMsgLayout, clearImgCacheLayout, darkLayout,
          darkStatusTv, fontSizeLayout, imageCacheTv, languageLayout, loginOutTv, msgBackupLayout,
          msgRecoveryLayout, proLayout, proSwitch, refreshLayout, teenModeLayout);
    }
    // getResourceName gives the package-qualified name in the form package:id/entry. So when
    // proSwitch is the first absent view, the message names the id entry proSwitch, qualified by
    // the package. An id that is not a known resource would instead make getResourceName throw
    // Resources.NotFoundException.
    String missingId = rootView.getResources().getResourceName(id);
    // Reported as a NullPointerException, so a layout that lacks a required id fails when bind
    // runs rather than handing back a holder with null fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
