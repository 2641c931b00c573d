// Stand-in for the in-app billing helper's product details (SkuDetails): SKU, price and title.
package com.a.a.a.a;

public class i {

    private final String sku, price, title;

    public i(String sku, String price, String title) {
        this.sku = sku;
        this.price = price;
        this.title = title;
    }

    public String a() {
        return sku;
    }

    public String b() {
        return price;
    }

    public String c() {
        return title;
    }
}
