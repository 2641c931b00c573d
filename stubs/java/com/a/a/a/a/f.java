// Stand-in for the in-app billing helper's inventory (Inventory): product details and the owned,
// not yet consumed purchases, by SKU.
package com.a.a.a.a;

import java.util.HashMap;
import java.util.Map;

public class f {

    final Map<String, i> details = new HashMap<String, i>();
    final Map<String, g> purchases = new HashMap<String, g>();

    /** Details of the SKU, or null if the store does not offer it. */
    public i a(String sku) {
        return details.get(sku);
    }

    /** The owned purchase of the SKU, or null. */
    public g b(String sku) {
        return purchases.get(sku);
    }

    public boolean c(String sku) {
        return purchases.containsKey(sku);
    }
}
