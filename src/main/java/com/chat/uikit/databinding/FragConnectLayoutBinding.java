/*
 * Binds the frag_connect_layout views to typed final fields, so callers reach them without
 * repeated id lookups. A caller gets a binding in one of two ways: it inflates the layout through
 * either inflate method, which then calls bind, or it passes an already inflated view straight to
 * bind. bind looks up all seventeen required child views by id in a fixed order. It builds the
 * binding only if every lookup succeeds; otherwise it throws, naming the first id it could not
 * find. The root must be a LinearLayout, because bind casts it to one.
 */
package com.chat.uikit.databinding;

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

import com.chat.uikit.R;

public final class FragConnectLayoutBinding implements ViewBinding {
  /**
   * Top-level view returned by getRoot; bind sets it by casting its argument, never by an id
   * lookup.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView balanceDataState;

  @NonNull
  public final ImageView balanceImage;

  @NonNull
  public final FrameLayout balanceLayout;

  /**
   * Held as plain View, so only View methods are reachable without a cast; the seven hotspot
   * fields are typed the same way.
   */
  @NonNull
  public final View balanceToggle;

  @NonNull
  public final TextView crystalBalanceValue;

  @NonNull
  public final LinearLayout ecosystemContent;

  @NonNull
  public final TextView emberBalanceValue;

  @NonNull
  public final View hotspotAlliance;

  @NonNull
  public final View hotspotDrama;

  @NonNull
  public final View hotspotDream;

  @NonNull
  public final View hotspotInternational;

  @NonNull
  public final View hotspotLive;

  @NonNull
  public final View hotspotStar;

  @NonNull
  public final View hotspotZhixuan;

  @NonNull
  public final FrameLayout mapFrame;

  @NonNull
  public final ImageView mapImage;

  @NonNull
  public final TextView titleText;

  /**
   * Private, so instances come only from bind, which has already confirmed that every argument was
   * found; the constructor itself checks nothing.
   */
  private FragConnectLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull TextView balanceDataState, @NonNull ImageView balanceImage,
      @NonNull FrameLayout balanceLayout, @NonNull View balanceToggle,
      @NonNull TextView crystalBalanceValue, @NonNull LinearLayout ecosystemContent,
      @NonNull TextView emberBalanceValue, @NonNull View hotspotAlliance,
      @NonNull View hotspotDrama, @NonNull View hotspotDream,
      @NonNull View hotspotInternational, @NonNull View hotspotLive, @NonNull View hotspotStar,
      @NonNull View hotspotZhixuan, @NonNull FrameLayout mapFrame, @NonNull ImageView mapImage,
      @NonNull TextView titleText) {
    this.rootView = rootView;
    this.balanceDataState = balanceDataState;
    this.balanceImage = balanceImage;
    this.balanceLayout = balanceLayout;
    this.balanceToggle = balanceToggle;
    this.crystalBalanceValue = crystalBalanceValue;
    this.ecosystemContent = ecosystemContent;
    this.emberBalanceValue = emberBalanceValue;
    this.hotspotAlliance = hotspotAlliance;
    this.hotspotDrama = hotspotDrama;
    this.hotspotDream = hotspotDream;
    this.hotspotInternational = hotspotInternational;
    this.hotspotLive = hotspotLive;
    this.hotspotStar = hotspotStar;
    this.hotspotZhixuan = hotspotZhixuan;
    this.mapFrame = mapFrame;
    this.mapImage = mapImage;
    this.titleText = titleText;
  }

  /**
   * Narrows the View return type of ViewBinding to LinearLayout and returns the same instance on
   * every call.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root's XML layout params are not resolved against any container, and
   * nothing is attached.
   */
  @NonNull
  public static FragConnectLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is inflated against parent with attachToRoot false, so parent only supplies layout
   * params for the root; attachToParent true requires a non-null parent.
   */
  @NonNull
  public static FragConnectLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.frag_connect_layout, parent, false);
    if (attachToParent) {
      // The root is added here rather than by inflate, so that bind always receives the inflated
      // root itself; with attachToRoot true, inflate would return parent instead.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragConnectLayoutBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Labelled block: each failed lookup jumps past the return to the throw below, with id still
    // holding the id that failed; reaching the return means all seventeen views were found.
    missingId: {
      // Lookups run in alphabetical order of field name, so if both mapImage and titleText are
      // absent, the exception names mapImage.
      id = R.id.balanceDataState;
      TextView balanceDataState = ViewBindings.findChildViewById(rootView, id);
      if (balanceDataState == null) {
        break missingId;
      }

      id = R.id.balanceImage;
      ImageView balanceImage = ViewBindings.findChildViewById(rootView, id);
      if (balanceImage == null) {
        break missingId;
      }

      id = R.id.balanceLayout;
      FrameLayout balanceLayout = ViewBindings.findChildViewById(rootView, id);
      if (balanceLayout == null) {
        break missingId;
      }

      id = R.id.balanceToggle;
      View balanceToggle = ViewBindings.findChildViewById(rootView, id);
      if (balanceToggle == null) {
        break missingId;
      }

      id = R.id.crystalBalanceValue;
      TextView crystalBalanceValue = ViewBindings.findChildViewById(rootView, id);
      if (crystalBalanceValue == null) {
        break missingId;
      }

      id = R.id.ecosystemContent;
      LinearLayout ecosystemContent = ViewBindings.findChildViewById(rootView, id);
      if (ecosystemContent == null) {
        break missingId;
      }

      id = R.id.emberBalanceValue;
      TextView emberBalanceValue = ViewBindings.findChildViewById(rootView, id);
      if (emberBalanceValue == null) {
        break missingId;
      }

      id = R.id.hotspotAlliance;
      View hotspotAlliance = ViewBindings.findChildViewById(rootView, id);
      if (hotspotAlliance == null) {
        break missingId;
      }

      id = R.id.hotspotDrama;
      View hotspotDrama = ViewBindings.findChildViewById(rootView, id);
      if (hotspotDrama == null) {
        break missingId;
      }

      id = R.id.hotspotDream;
      View hotspotDream = ViewBindings.findChildViewById(rootView, id);
      if (hotspotDream == null) {
        break missingId;
      }

      id = R.id.hotspotInternational;
      View hotspotInternational = ViewBindings.findChildViewById(rootView, id);
      if (hotspotInternational == null) {
        break missingId;
      }

      id = R.id.hotspotLive;
      View hotspotLive = ViewBindings.findChildViewById(rootView, id);
      if (hotspotLive == null) {
        break missingId;
      }

      id = R.id.hotspotStar;
      View hotspotStar = ViewBindings.findChildViewById(rootView, id);
      if (hotspotStar == null) {
        break missingId;
      }

      id = R.id.hotspotZhixuan;
      View hotspotZhixuan = ViewBindings.findChildViewById(rootView, id);
      if (hotspotZhixuan == null) {
        break missingId;
      }

      id = R.id.mapFrame;
      FrameLayout mapFrame = ViewBindings.findChildViewById(rootView, id);
      if (mapFrame == null) {
        break missingId;
      }

      id = R.id.mapImage;
      ImageView mapImage = ViewBindings.findChildViewById(rootView, id);
      if (mapImage == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a LinearLayout, even when every
      // child view was found.
      return new FragConnectLayoutBinding((LinearLayout) rootView, balanceDataState, balanceImage,
          balanceLayout, balanceToggle, crystalBalanceValue, ecosystemContent, emberBalanceValue,
          hotspotAlliance, hotspotDrama, hotspotDream, hotspotInternational, hotspotLive,
          hotspotStar, hotspotZhixuan, mapFrame, mapImage, titleText);
    }
    // getResourceName gives the readable package:type/entry form, ending in id/titleText for the
    // last lookup, instead of the bare integer id.
    String missingId = rootView.getResources().getResourceName(id);
    // No partly bound object ever escapes: a caller either gets all seventeen non-null fields or
    // this exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
