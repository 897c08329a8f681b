/*
 * Binds the thirteen views of act_group_send_crystal_gift_detail_layout to typed fields: the
 * gift's title, description and image, the quantity rows, the tip area, the claim-record list and
 * an avatar. bind finds the children in a fixed order and stops at the first one missing, naming
 * its id in the exception. Each inflate overload builds the view tree and then hands it to bind,
 * so any binding that exists has all its fields set.
 */
package cn.telrenix.im.crystalgift.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.telrenix.im.crystalgift.R;

/**
 * View binding for act_group_send_crystal_gift_detail_layout, in the form of ActSendCrystalGiftDetailLayoutBinding.
 */
public final class ActGroupSendCrystalGiftDetailLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView crystalGiftDetailDescideTV;

  /**
   * This field is typed AppCompatImageView, while userImageAvIV is a plain ImageView. The view in
   * the layout must match its declared type, or the lookup fails with a cast error.
   */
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

  /**
   * The list holding the claim rows. Its adapter and layout manager are set elsewhere, not by this
   * binding.
   */
  @NonNull
  public final RecyclerView recyclerRecordView;

  @NonNull
  public final TextView remarkTipTV;

  @NonNull
  public final ImageView userImageAvIV;

  /**
   * Private. Instances come only from bind, after every lookup has succeeded.
   */
  private ActGroupSendCrystalGiftDetailLayoutBinding(@NonNull LinearLayout rootView, @NonNull TextView crystalGiftDetailDescideTV, @NonNull AppCompatImageView crystalGiftDetailIV, @NonNull TextView crystalGiftDetailTitleTV, @NonNull LinearLayout crystalGiftReceiveQuantityLayout, @NonNull TextView crystalGiftReceiveQuantityTV, @NonNull LinearLayout crystalGiftReceiveQuantityTitleLayout, @NonNull TextView crystalGiftReceiveQuantityTitleTV, @NonNull TextView crystalGiftReceiveTV, @NonNull LinearLayout crystalGiftTipLayout, @NonNull RecyclerView recyclerRecordView, @NonNull TextView remarkTipTV, @NonNull ImageView userImageAvIV) {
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
    this.remarkTipTV = remarkTipTV;
    this.userImageAvIV = userImageAvIV;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent and no attaching.
   */
  @NonNull
  public static ActGroupSendCrystalGiftDetailLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A true attachToParent needs a non-null parent, which is dereferenced to add the new root.
   */
  @NonNull
  public static ActGroupSendCrystalGiftDetailLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is always inflated unattached and only added afterwards, so bind is given the
    // layout's own root.
    View root = inflater.inflate(R.layout.act_group_send_crystal_gift_detail_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActGroupSendCrystalGiftDetailLayoutBinding bind(@NonNull View rootView) {
    // Carries the id most recently looked up, so the exception below names the view that was not
    // found.
    int id;
    // Each lookup either yields a view or breaks out of this labeled block. Falling out of it
    // means some required view was missing.
    missingId: {
      // The resource ids use the layout's snake-case names, and each one is paired with the
      // camel-case field set from it.
      id = R.id.crystal_gift_detail_descide_t_v;
      TextView crystalGiftDetailDescideTV = ViewBindings.findChildViewById(rootView, id);
      if (crystalGiftDetailDescideTV == null) {
        break missingId;
      }

      id = R.id.crystal_gift_detail_i_v;
      // findChildViewById is generic, so the declared type of the variable decides the cast. A
      // view of another class under this id throws ClassCastException rather than returning null.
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
      // The record list has to exist when binding, even when there are no claims to show.
      RecyclerView recyclerRecordView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerRecordView == null) {
        break missingId;
      }

      id = R.id.remark_tip_t_v;
      TextView remarkTipTV = ViewBindings.findChildViewById(rootView, id);
      if (remarkTipTV == null) {
        break missingId;
      }

      id = R.id.user_image_av_i_v;
      ImageView userImageAvIV = ViewBindings.findChildViewById(rootView, id);
      if (userImageAvIV == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so the layout's top element must be one.
      return new ActGroupSendCrystalGiftDetailLayoutBinding((LinearLayout) rootView, crystalGiftDetailDescideTV, crystalGiftDetailIV, crystalGiftDetailTitleTV, crystalGiftReceiveQuantityLayout, crystalGiftReceiveQuantityTV, crystalGiftReceiveQuantityTitleLayout, crystalGiftReceiveQuantityTitleTV, crystalGiftReceiveTV, crystalGiftTipLayout, recyclerRecordView, remarkTipTV, userImageAvIV);
    }
    // This point is reached only through a break. The id is turned into its resource name for the
    // message, then the exception is thrown.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
