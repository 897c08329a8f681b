/*
 * Binds the views of one inflated layout, whose root must be a LinearLayout, to typed final fields
 * so callers can reach them without their own lookups. The inflate overloads build the view tree
 * without attaching it, add it to the parent only when asked, and then hand the root to bind. bind
 * looks up every required child by id in a fixed order and builds the binding only once all of
 * them are found. Otherwise it throws a NullPointerException naming the first id it could not
 * find. Fields are set once in the private constructor and never change.
 */
package cn.telrenix.im.crystalgift.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.telrenix.im.crystalgift.R;

public final class ActSendCrystalGiftDetailLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView crystalGiftDetailDescideTV;

  @NonNull
  public final AppCompatImageView crystalGiftDetailIV;

  @NonNull
  public final TextView crystalGiftDetailTitleTV;

  @NonNull
  public final LinearLayout crystalGiftReceiveQuantityLayout;

  @NonNull
  public final TextView crystalGiftReceiveQuantityTV;

  @NonNull
  public final LinearLayout crystalGiftReceiveQuantityTitleLayout;

  @NonNull
  public final TextView crystalGiftReceiveQuantityTitleTV;

  @NonNull
  public final TextView crystalGiftReceiveTV;

  @NonNull
  public final LinearLayout crystalGiftTipLayout;

  @NonNull
  public final RecyclerView recyclerRecordView;

  @NonNull
  public final LinearLayout resetHeadLayout;

  /**
   * Private, so instances come only from bind, after each lookup there has returned a non-null
   * view; every public field is therefore safe to dereference.
   */
  private ActSendCrystalGiftDetailLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull TextView crystalGiftDetailDescideTV, @NonNull AppCompatImageView crystalGiftDetailIV,
      @NonNull TextView crystalGiftDetailTitleTV,
      @NonNull LinearLayout crystalGiftReceiveQuantityLayout,
      @NonNull TextView crystalGiftReceiveQuantityTV,
      @NonNull LinearLayout crystalGiftReceiveQuantityTitleLayout,
      @NonNull TextView crystalGiftReceiveQuantityTitleTV,
      @NonNull TextView crystalGiftReceiveTV, @NonNull LinearLayout crystalGiftTipLayout,
      @NonNull RecyclerView recyclerRecordView, @NonNull LinearLayout resetHeadLayout) {
    this.rootView = rootView;
    this.crystalGiftDetailDescideTV = crystalGiftDetailDescideTV;
    this.crystalGiftDetailIV = crystalGiftDetailIV;
    this.crystalGiftDetailTitleTV = crystalGiftDetailTitleTV;
    this.crystalGiftReceiveQuantityLayout = crystalGiftReceiveQuantityLayout;
    this.crystalGiftReceiveQuantityTV = crystalGiftReceiveQuantityTV;
    this.crystalGiftReceiveQuantityTitleLayout = crystalGiftReceiveQuantityTitleLayout;
    this.crystalGiftReceiveQuantityTitleTV = crystalGiftReceiveQuantityTitleTV;
    this.crystalGiftReceiveTV = crystalGiftReceiveTV;
    this.crystalGiftTipLayout = crystalGiftTipLayout;
    this.recyclerRecordView = recyclerRecordView;
    this.resetHeadLayout = resetHeadLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActSendCrystalGiftDetailLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent with no attaching, so the returned root is not part of any hierarchy
    // until the caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActSendCrystalGiftDetailLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false and adds the view by hand, so the returned root is
    // the layout's own root rather than the parent that inflate would return when attaching.
    View root = inflater.inflate(R.layout.act_send_crystal_gift_detail_layout, parent, false);
    // Passing attachToParent true with a null parent fails here with a NullPointerException from
    // addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActSendCrystalGiftDetailLayoutBinding bind(@NonNull View rootView) {
    // On the first missing view, leave the block with its id in "id".
    int id;
    // The lookup order fixes which id is reported when several views are missing: if both the
    // title text view and the recycler view are absent, the title's id is the one named in the
    // exception.
    missingId: {
      id = R.id.crystal_gift_detail_descide_t_v;
      // findChildViewById returns null rather than throwing, so each result is checked; a view of
      // an unexpected class would instead fail with a ClassCastException on assignment.
      TextView crystalGiftDetailDescideTV = ViewBindings.findChildViewById(rootView, id);
      if (crystalGiftDetailDescideTV == null) {
        break missingId;
      }

      id = R.id.crystal_gift_detail_i_v;
      AppCompatImageView crystalGiftDetailIV = ViewBindings.findChildViewById(rootView, id);
      if (crystalGiftDetailIV == null) {
        break missingId;
      }

      id = R.id.crystal_gift_detail_title_t_v;
      TextView crystalGiftDetailTitleTV = ViewBindings.findChildViewById(rootView, id);
      if (crystalGiftDetailTitleTV == null) {
        break missingId;
      }

      id = R.id.crystal_gift_receive_quantity_layout;
      LinearLayout crystalGiftReceiveQuantityLayout = ViewBindings.findChildViewById(rootView, id);
      if (crystalGiftReceiveQuantityLayout == null) {
        break missingId;
      }

      id = R.id.crystal_gift_receive_quantity_t_v;
      TextView crystalGiftReceiveQuantityTV = ViewBindings.findChildViewById(rootView, id);
      if (crystalGiftReceiveQuantityTV == null) {
        break missingId;
      }

      id = R.id.crystal_gift_receive_quantity_title_layout;
      LinearLayout crystalGiftReceiveQuantityTitleLayout = ViewBindings.findChildViewById(rootView, id);
      if (crystalGiftReceiveQuantityTitleLayout == null) {
        break missingId;
      }

      id = R.id.crystal_gift_receive_quantity_title_t_v;
      TextView crystalGiftReceiveQuantityTitleTV = ViewBindings.findChildViewById(rootView, id);
      if (crystalGiftReceiveQuantityTitleTV == null) {
        break missingId;
      }

      id = R.id.crystal_gift_receive_t_v;
      TextView crystalGiftReceiveTV = ViewBindings.findChildViewById(rootView, id);
      if (crystalGiftReceiveTV == null) {
        break missingId;
      }

      id = R.id.crystal_gift_tip_layout;
      LinearLayout crystalGiftTipLayout = ViewBindings.findChildViewById(rootView, id);
      if (crystalGiftTipLayout == null) {
        break missingId;
      }

      id = R.id.recycler_record_view;
      RecyclerView recyclerRecordView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerRecordView == null) {
        break missingId;
      }

      id = R.id.reset_head_layout;
      LinearLayout resetHeadLayout = ViewBindings.findChildViewById(rootView, id);
      if (resetHeadLayout == null) {
        break missingId;
      }

      // The root is cast only after every lookup succeeds, so a root that is not a LinearLayout
      // fails here with a ClassCastException, not with the missing-view error.
      return new ActSendCrystalGiftDetailLayoutBinding((LinearLayout) rootView,
          crystalGiftDetailDescideTV, crystalGiftDetailIV, crystalGiftDetailTitleTV,
          crystalGiftReceiveQuantityLayout, crystalGiftReceiveQuantityTV,
          crystalGiftReceiveQuantityTitleLayout, crystalGiftReceiveQuantityTitleTV,
          crystalGiftReceiveTV, crystalGiftTipLayout, recyclerRecordView, resetHeadLayout);
    }
    // Converts the numeric id into its full resource name, in the form package:id/entry, so the
    // message identifies the view by name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
