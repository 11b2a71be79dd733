package com.motorola.ptt.util;

import java.util.List;

/**
 * Folds duplicate items of a list into the first of them.
 */
public final class Collapser {

    public interface Collapsible<T> {
        /** Takes what the other item adds into this one; returns whether this one changed. */
        boolean collapseWith(T other);

        boolean shouldCollapseWith(T other);
    }

    private Collapser() {
    }

    /**
     * Each item that should collapse with an earlier one is folded into it and removed, so the
     * first of each set of duplicates stays, in list order.
     */
    public static <T extends Collapsible<T>> void collapseList(List<T> list) {
        for (int i = 0; i < list.size(); i++) {
            T item = list.get(i);
            for (int j = list.size() - 1; j > i; j--) {
                T other = list.get(j);
                if (item.shouldCollapseWith(other)) {
                    item.collapseWith(other);
                    list.remove(j);
                }
            }
        }
    }
}
