package cz.caltara.print.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The verified purchases owned by the user, by sku.
 */
public class Inventory {
    Map<String, Purchase> mPurchaseMap = new HashMap<>();

    Inventory() {
    }

    /** Returns null when the sku is not owned. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
