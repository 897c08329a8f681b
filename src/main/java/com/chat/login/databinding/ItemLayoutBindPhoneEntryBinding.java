/*
 * Binds the item_layout_bind_phone_entry layout. The inflate overloads inflate it unattached,
 * optionally add it to the parent, and then pass the root to bind. bind looks up the arrow image
 * and the state text by id and wraps them together with the root LinearLayout. If either view is
 * absent from the layout, bind throws a NullPointerException naming the missing resource.
 */
package com.chat.login.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.login.R;

public final class ItemLayoutBindPhoneEntryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatImageView bindPhoneArrow;

  @NonNull
  public final TextView bindPhoneState;

  private ItemLayoutBindPhoneEntryBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatImageView bindPhoneArrow, @NonNull TextView bindPhoneState) {
    this.rootView = rootView;
    this.bindPhoneArrow = bindPhoneArrow;
    this.bindPhoneState = bindPhoneState;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLayoutBindPhoneEntryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLayoutBindPhoneEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached and added afterwards, so root is the inflated layout
    // itself and not the parent. When attachToParent is true, parent must be non-null or addView
    // throws a NullPointerException.
    View root = inflater.inflate(R.layout.item_layout_bind_phone_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLayoutBindPhoneEntryBinding bind(@NonNull View rootView) {
    // id holds the view currently looked up, so a missing one can be named in the exception.
    int id;
    // The labelled block lets each failed lookup jump straight to the error path while id still
    // holds the view that was missing. Only when both lookups succeed does the block return.
    missingId: {
      id = R.id.bindPhoneArrow;
      AppCompatImageView bindPhoneArrow = ViewBindings.findChildViewById(rootView, id);
      if (bindPhoneArrow == null) {
        break missingId;
      }

      id = R.id.bindPhoneState;
      TextView bindPhoneState = ViewBindings.findChildViewById(rootView, id);
      if (bindPhoneState == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type throws a
      // ClassCastException.
      return new ItemLayoutBindPhoneEntryBinding((LinearLayout) rootView, bindPhoneArrow,
          bindPhoneState);
    }
    // getResourceName turns the numeric id into its package:type/name form for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
