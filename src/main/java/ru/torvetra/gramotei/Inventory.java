package ru.torvetra.gramotei;

import java.util.HashMap;
import java.util.Map;

/**
 * Покупки пользователя, прошедшие проверку подписи, по их SKU.
 */
public class Inventory {
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
