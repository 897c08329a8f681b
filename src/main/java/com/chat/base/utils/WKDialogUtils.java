/*
 * Builds the app's dialogs and menus in code. Alert dialogs get optional tinted buttons, and
 * showSingleBtnDialog and showInputDialog are variants of them. Bottom sheets are made of text
 * rows that dismiss before running the row's action. Popup menus map each clicked item back to its
 * list entry by index. setViewLongClickPopup ties a popup menu to a view's long press.
 */
package com.chat.base.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.chat.base.R;
import com.chat.base.entity.BottomSheetItem;
import com.chat.base.entity.PopupMenuItem;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.List;

/**
 * The app's dialogs. Two-button dialogs call back with the button's index: 0 for cancel, 1 for
 * the confirm button.
 */
public class WKDialogUtils {
    private WKDialogUtils() {
    }

    private static class DialogUtilsBinder {
        private static final WKDialogUtils dialog = new WKDialogUtils();
    }

    public static WKDialogUtils getInstance() {
        return DialogUtilsBinder.dialog;
    }

    public interface IClickListener {
        void onClick(int index);
    }

    public interface ISingleBtnClick {
        void onClick();
    }

    public interface IInputBack {
        void onResult(String text);
    }

    /** A colour of 0 keeps the theme's button colour; an empty cancel text leaves one button. */
    public void showDialog(Context context, String title, String content, boolean cancelable, String cancel,
                           String sure, int cancelColor, int sureColor, IClickListener listener) {
        // The confirm button is always present, with the default "sure" text when sure is empty.
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setCancelable(cancelable)
                .setMessage(content)
                .setPositiveButton(TextUtils.isEmpty(sure) ? context.getString(R.string.sure) : sure, (d, w) -> {
                    // A null listener is allowed, and the button then only dismisses.
                    if (listener != null) listener.onClick(1);
                });
        if (!TextUtils.isEmpty(title)) builder.setTitle(title);
        // With no cancel text there is no negative button, so the listener hears only 1. Closing
        // by back or outside touch, when cancelable, calls nothing.
        if (!TextUtils.isEmpty(cancel)) builder.setNegativeButton(cancel, (d, w) -> {
            if (listener != null) listener.onClick(0);
        });
        // Buttons are read only after show(), once the dialog has built its views. A missing
        // negative button comes back as null, which tint skips.
        AlertDialog dialog = builder.show();
        tint(dialog.getButton(AlertDialog.BUTTON_NEGATIVE), cancelColor);
        tint(dialog.getButton(AlertDialog.BUTTON_POSITIVE), sureColor);
    }

    private static void tint(Button button, int color) {
        // 0 means "keep the theme colour", so fully transparent text cannot be asked for.
        if (button != null && color != 0) button.setTextColor(color);
    }

    public void showSingleBtnDialog(Context context, String title, String content, String btnText, ISingleBtnClick listener) {
        // The empty cancel text leaves a single button, and the zero colours keep the theme. Index
        // 1 is the only one that can arrive.
        showDialog(context, title, content, true, "", btnText, 0, 0, index -> {
            if (listener != null) listener.onClick();
        });
    }

    public void showInputDialog(Activity activity, String title, String content, String text, String hint,
                                int maxLength, IInputBack back) {
        EditText editText = new EditText(activity);
        editText.setText(text);
        editText.setHint(hint);
        // A maxLength of 0 or less means no limit.
        if (maxLength > 0) editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setView(editText)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.sure, (d, w) -> back.onResult(editText.getText().toString()));
        // The message line appears only when content is not empty.
        if (!TextUtils.isEmpty(content)) builder.setMessage(content);
        builder.show();
    }

    public void showBottomSheet(Context context, String title, boolean hideCancel, List<BottomSheetItem> list) {
        // The two-argument form gives the light sheet.
        showBottomSheet(context, title, hideCancel, false, list);
    }

    /** Rows of text with their icons; dark is the player's black sheet. */
    public void showBottomSheet(Context context, String title, boolean hideCancel, boolean dark, List<BottomSheetItem> list) {
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(dark ? Color.BLACK : Color.WHITE);
        // Item and cancel rows use white on the dark sheet and the primary text colour otherwise.
        int textColor = dark ? Color.WHITE : context.getColor(R.color.cj_text_primary);
        if (!TextUtils.isEmpty(title)) {
            // The title row has no icon and no click, in the secondary colour on both sheets.
            layout.addView(row(context, title, 0, context.getColor(R.color.cj_text_secondary)));
        }
        for (BottomSheetItem item : list) {
            TextView row = row(context, item.text, item.icon, textColor);
            row.setOnClickListener(v -> {
                // The sheet closes before the item's action runs. An item without an action only
                // closes the sheet.
                dialog.dismiss();
                if (item.iBottomSheetClick != null) item.iBottomSheetClick.onClick();
            });
            layout.addView(row);
        }
        if (!hideCancel) {
            TextView cancel = row(context, context.getString(R.string.cancel), 0, textColor);
            // The cancel row is centred and only dismisses.
            cancel.setGravity(Gravity.CENTER);
            cancel.setOnClickListener(v -> dialog.dismiss());
            layout.addView(cancel);
        }
        dialog.setContentView(layout);
        dialog.show();
    }

    private static TextView row(Context context, String text, int icon, int color) {
        int pad = AndroidUtilities.dp2px(context, 16);
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextColor(color);
        // setTextSize(float) takes sp. Padding is 16 dp on every side and between icon and text.
        tv.setTextSize(16);
        tv.setPadding(pad, pad, pad, pad);
        tv.setCompoundDrawablePadding(pad);
        // An icon id of 0 puts no drawable at the start, and the icon sits at the start side in
        // RTL layouts too.
        tv.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0);
        return tv;
    }

    public void showScreenPopup(View anchor, List<PopupMenuItem> list) {
        PopupMenu popupMenu = new PopupMenu(anchor.getContext(), anchor);
        for (int i = 0; i < list.size(); i++) {
            // Each item's id is its list index, which the click listener uses to find the entry
            // again.
            popupMenu.getMenu().add(0, i, i, list.get(i).text).setIcon(list.get(i).icon);
        }
        popupMenu.setOnMenuItemClickListener(menuItem -> {
            // This relies on the list not changing between show and click.
            PopupMenuItem item = list.get(menuItem.getItemId());
            if (item.iClick != null) item.iClick.onClick();
            return true;
        });
        popupMenu.show();
    }

    public void setViewLongClickPopup(View view, List<PopupMenuItem> list) {
        // Returning true consumes the long press, so no ordinary click follows. The listener
        // replaces any earlier long-click listener on the view.
        view.setOnLongClickListener(v -> {
            showScreenPopup(v, list);
            return true;
        });
    }
}
