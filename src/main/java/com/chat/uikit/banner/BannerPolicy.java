/*
 * Filters a fetched banner list down to what the home screen shows.
 */
package com.chat.uikit.banner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class BannerPolicy {
    private static final int MAX_VISIBLE = 3;

    private BannerPolicy() {
    }

    public static List<BannerItem> visibleItems(List<BannerItem> input) {
        List<BannerItem> items = input == null ? new ArrayList<>() : new ArrayList<>(input);
        // Null entries and ids of zero or below are dropped before sorting, so the compare never
        // sees null.
        items.removeIf(item -> item == null || item.id <= 0);
        items.sort(Comparator.comparingInt(item -> item.sort_order));
        // The sort is stable, so equal sort_order keeps server order; only the first three remain,
        // copied so the result does not hold a view into the larger list.
        return items.size() > MAX_VISIBLE ? new ArrayList<>(items.subList(0, MAX_VISIBLE)) : items;
    }
}
