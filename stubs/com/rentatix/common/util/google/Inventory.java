/* Stand-in for the in-app billing helper's Inventory: owned purchases and product details. */
package com.rentatix.common.util.google;

import java.util.ArrayList;
import java.util.List;

public class Inventory {

    private final List<Purchase> purchases;
    private final List<SkuDetails> skuDetails;

    Inventory(List<Purchase> purchases, List<SkuDetails> skuDetails) {
        this.purchases = new ArrayList<>(purchases);
        this.skuDetails = new ArrayList<>(skuDetails);
    }

    public List<Purchase> getAllPurchases() {
        return purchases;
    }

    public List<SkuDetails> getAllSkuDetails() {
        return skuDetails;
    }
}
