/*
 * Request object for the contact picker, bundling its limits and preselection with the callback
 * that receives the chosen channels.
 */
package com.chat.base.endpoint.entity;

import com.lorvevan.wukongim.entity.WKChannel;

import java.util.List;

/**
 * Opens the contact picker ("choose_contacts"): at most maxCount, with the given ones ticked.
 */
public class ChooseContactsMenu {
    public int maxCount;
    public boolean isMultiple;
    public boolean isShowGroups;
    public List<WKChannel> defaultSelected;
    public IChooseBack chooseBack;

    public interface IChooseBack {
        void onBack(List<WKChannel> list);
    }

    public ChooseContactsMenu(int maxCount, boolean isMultiple, boolean isShowGroups, List<WKChannel> defaultSelected, IChooseBack chooseBack) {
        this.maxCount = maxCount;
        this.isMultiple = isMultiple;
        this.isShowGroups = isShowGroups;
        // The list is stored as given, not copied, so later changes by the caller show through.
        this.defaultSelected = defaultSelected;
        this.chooseBack = chooseBack;
    }
}
