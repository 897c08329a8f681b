/*
 * Wraps the views of act_chat_layout. Both inflate overloads build the view tree and pass its root
 * to bind, which looks up the one required child, the RecyclerView chatRv, and creates the binding
 * around the LinearLayout root. The constructor is private and bind throws when the child is
 * absent, so every binding holds both views.
 */
package com.chat.uikit.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.chat.uikit.R;

/**
 * Binding for act_chat_layout.
 */
public final class ActChatLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView chatRv;

  private ActChatLayoutBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView chatRv) {
    this.rootView = rootView;
    this.chatRv = chatRv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActChatLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActChatLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated without attaching, so parent only supplies layout params; attaching
    // is left to the addView below, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.act_chat_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActChatLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Breaking out of the labelled block leaves id at the failed lookup, so a missing chatRv
    // yields "Missing required view with ID: " followed by chatRv's name in package:id/chatRv
    // form.
    missingId: {
      id = R.id.chatRv;
      RecyclerView chatRv = ViewBindings.findChildViewById(rootView, id);
      if (chatRv == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout; any other root type fails here
      // with a ClassCastException.
      return new ActChatLayoutBinding((LinearLayout) rootView, chatRv);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
