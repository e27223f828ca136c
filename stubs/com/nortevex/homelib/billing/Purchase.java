// Stand-in for the in-app billing helper's purchase record: only the SKU is kept.
package com.nortevex.homelib.billing;

public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
