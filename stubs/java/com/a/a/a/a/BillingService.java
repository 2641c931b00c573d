// Stand-in for the store's in-app billing service that the billing helper (d_2) talks to; on a phone
// the store app provides it. Billing is supported and every SKU asked for is offered, with a title
// and a price worked out from its name, but no purchase is ever paid: a purchase request is always
// answered "not paid". Nothing in the app can change that; a test may put a store of its own in
// `current`.
package com.a.a.a.a;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import android.content.Intent;

public class BillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_NOT_PAID = 6;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    /** The store every helper talks to. */
    public static BillingService current = new BillingService();

    public int isBillingSupported(String packageName) {
        return RESULT_OK;
    }

    /** Details of each SKU: its words as the title, and a price rising with its trailing number. */
    public List<i> getSkuDetails(String packageName, List<String> skus) {
        List<i> details = new ArrayList<i>();
        for (String sku : skus) {
            String digits = sku.replaceAll("^.*?(\\d*)$", "$1");
            int level = digits.isEmpty() ? 0 : Integer.parseInt(digits);
            String title = sku.replace('_', ' ');
            title = title.substring(0, 1).toUpperCase(Locale.US) + title.substring(1);
            details.add(new i(sku, String.format(Locale.US, "$%d.99", 2 * level), title));
        }
        return details;
    }

    /** Owned purchases not consumed yet: none, since nothing is ever paid here. */
    public List<g> getPurchases(String packageName) {
        return new ArrayList<g>();
    }

    /**
     * The store's answer to a purchase request: the payment screen to start for result, or null
     * when the purchase is not paid. Here it is never paid.
     */
    public Intent buy(String packageName, String sku, String developerPayload) {
        return null;
    }

    public int consumePurchase(String packageName, String purchaseToken) {
        return RESULT_ITEM_NOT_OWNED;
    }
}
