/*
 * A stand-in for Google Play billing (in-app billing helper), which is not part of this build.
 * Its answers are always "unpaid".
 */
package com.motorola.ptt.subscription;

import java.util.HashMap;
import java.util.Map;

/**
 * What the user owns, by SKU. The stand-in's inventory is always empty.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    /** The purchase of this SKU, or null when it was not bought. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
