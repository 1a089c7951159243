/* Stand-in for the in-app billing helper's SkuDetails: a product's details as the store's JSON. */
package com.rentatix.common.util.google;

public class SkuDetails {

    private final String originalJson;

    public SkuDetails(String jsonSkuDetails) {
        this.originalJson = jsonSkuDetails;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
