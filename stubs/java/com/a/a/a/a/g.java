// Stand-in for the in-app billing helper's purchase (Purchase), read from the JSON the store
// returns: order id, SKU, token and the developer payload the app sent with the purchase.
package com.a.a.a.a;

import org.json.JSONException;
import org.json.JSONObject;

public class g {

    final String orderId, sku, token, developerPayload, originalJson, signature;

    public g(String purchaseJson, String signature) throws JSONException {
        JSONObject o = new JSONObject(purchaseJson);
        orderId = o.optString("orderId");
        sku = o.optString("productId");
        token = o.optString("purchaseToken");
        developerPayload = o.optString("developerPayload");
        originalJson = purchaseJson;
        this.signature = signature;
    }

    /** The developer payload given when the purchase was made. */
    public String c() {
        return developerPayload;
    }
}
