/*
 * Immutable pair of a context and a message, so both can be carried as one argument.
 */
package com.chat.base.endpoint.entity;

import android.content.Context;

import com.lorvevan.wukongim.entity.WKMsg;

public final class GroupInviteReviewMenu {
    public final Context context;
    public final WKMsg message;

    public GroupInviteReviewMenu(Context context, WKMsg message) {
        this.context = context;
        this.message = message;
    }
}
