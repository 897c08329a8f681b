/*
 * Binds the views of act_brick_account_layout to typed fields. Both inflate overloads end in bind,
 * which looks up each required child by id, and the first missing child ends the lookup with an
 * exception naming that id. Every field is therefore non-null once a binding exists, and callers
 * use the fields instead of finding views themselves.
 */
package cn.telrenix.im.crystalgift.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cn.telrenix.im.crystalgift.R;

/**
 * View binding for act_brick_account_layout, in the form of ActSendCrystalGiftDetailLayoutBinding.
 */
public final class ActBrickAccountLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView availableTv;

  @NonNull
  public final TextView emptyTv;

  @NonNull
  public final TextView frozenTv;

  @NonNull
  public final LinearLayout ledgerContainer;

  @NonNull
  public final TextView payPasswordTv;

  @NonNull
  public final TextView refreshTv;

  /**
   * Private, so a binding can only come from bind, which has already checked that every view
   * exists.
   */
  private ActBrickAccountLayoutBinding(@NonNull LinearLayout rootView, @NonNull TextView availableTv, @NonNull TextView emptyTv, @NonNull TextView frozenTv, @NonNull LinearLayout ledgerContainer, @NonNull TextView payPasswordTv, @NonNull TextView refreshTv) {
    this.rootView = rootView;
    this.availableTv = availableTv;
    this.emptyTv = emptyTv;
    this.frozenTv = frozenTv;
    this.ledgerContainer = ledgerContainer;
    this.payPasswordTv = payPasswordTv;
    this.refreshTv = refreshTv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout params from the XML are not applied until it is
   * added to a container.
   */
  @NonNull
  public static ActBrickAccountLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * If attachToParent is true, parent must not be null, because it is used directly to add the new
   * root.
   */
  @NonNull
  public static ActBrickAccountLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here. When asked to, the root is added afterwards, so bind still
    // receives the layout's own root view rather than the parent.
    View root = inflater.inflate(R.layout.act_brick_account_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActBrickAccountLayoutBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress. When a lookup fails, the error is reported for this
    // id.
    int id;
    // Any failed lookup breaks out of this block to the error below. Only a complete set of views
    // reaches the return.
    missingId: {
      id = R.id.availableTv;
      TextView availableTv = ViewBindings.findChildViewById(rootView, id);
      if (availableTv == null) {
        break missingId;
      }

      id = R.id.emptyTv;
      TextView emptyTv = ViewBindings.findChildViewById(rootView, id);
      if (emptyTv == null) {
        break missingId;
      }

      id = R.id.frozenTv;
      TextView frozenTv = ViewBindings.findChildViewById(rootView, id);
      if (frozenTv == null) {
        break missingId;
      }

      id = R.id.ledgerContainer;
      LinearLayout ledgerContainer = ViewBindings.findChildViewById(rootView, id);
      if (ledgerContainer == null) {
        break missingId;
      }

      id = R.id.payPasswordTv;
      TextView payPasswordTv = ViewBindings.findChildViewById(rootView, id);
      if (payPasswordTv == null) {
        break missingId;
      }

      id = R.id.refreshTv;
      TextView refreshTv = ViewBindings.findChildViewById(rootView, id);
      if (refreshTv == null) {
        break missingId;
      }

      // The root must be a LinearLayout; any other root view throws a ClassCastException here.
      return new ActBrickAccountLayoutBinding((LinearLayout) rootView, availableTv, emptyTv, frozenTv, ledgerContainer, payPasswordTv, refreshTv);
    }
    // The resource name is looked up for the error message only, and that path always throws.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
