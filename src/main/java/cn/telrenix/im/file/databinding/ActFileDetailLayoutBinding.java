/*
 * Wraps the inflated act_file_detail_layout root as a ViewBinding that exposes only that root.
 * Both inflate overloads create the view and hand it to bind, which checks it and casts it to
 * LinearLayout.
 */
package cn.telrenix.im.file.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import cn.telrenix.im.file.R;

/**
 * Binding for act_file_detail_layout; FileDetailActivity looks its views up itself.
 */
public final class ActFileDetailLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ActFileDetailLayoutBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActFileDetailLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActFileDetailLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so the parent only supplies layout params. The view is added on
    // the next line, and only when asked. Passing attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.act_file_detail_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActFileDetailLayoutBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // The cast throws ClassCastException when the root view is not a LinearLayout.
    return new ActFileDetailLayoutBinding((LinearLayout) rootView);
  }
}
