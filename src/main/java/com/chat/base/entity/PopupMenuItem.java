/*
 * A popup menu entry with a label, an int icon and the IClick callback it triggers.
 */
package com.chat.base.entity;

public class PopupMenuItem {
    public String text;
    public int icon;
    public IClick iClick;

    public PopupMenuItem(String text, int icon, IClick iClick) {
        this.text = text;
        this.icon = icon;
        this.iClick = iClick;
    }

    public interface IClick {
        void onClick();
    }
}
