/*
 * One bottom sheet entry pairing a label and an int icon with the click callback run for it.
 */
package com.chat.base.entity;

public class BottomSheetItem {
    public String text;
    public int icon;
    public IBottomSheetClick iBottomSheetClick;

    public BottomSheetItem(String text, int icon, IBottomSheetClick iBottomSheetClick) {
        this.text = text;
        this.icon = icon;
        this.iBottomSheetClick = iBottomSheetClick;
    }

    public interface IBottomSheetClick {
        void onClick();
    }
}
