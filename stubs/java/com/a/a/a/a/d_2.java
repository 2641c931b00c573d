// Stand-in for the in-app billing helper (IabHelper), under the names its callers use. It talks to
// the store's billing service (BillingService.current) and answers its listeners on the main
// thread: setup, inventory query, purchase flow (the payment screen's result comes back through
// a(requestCode, resultCode, data)) and consumption. One asynchronous operation runs at a time.
package com.a.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class d_2 {

    public static class a_2 extends Exception {
        public a_2(String message) {
            super(message);
        }
    }

    public interface b_2 {
        void a(g purchase, com.a.a.a.a.e result);
    }

    public interface d_3 {
        void a(com.a.a.a.a.e result, g info);
    }

    public interface e {
        void a(com.a.a.a.a.e result);
    }

    public interface f {
        void a(com.a.a.a.a.e result, com.a.a.a.a.f inventory);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final String packageName;
    private BillingService service;
    private boolean debug, disposed;
    private String asyncOperation;
    private int purchaseRequestCode;
    private d_3 purchaseListener;

    public d_2(Context context, String base64PublicKey) {
        packageName = context.getApplicationContext().getPackageName();
    }

    public void a(boolean debugLogging) {
        debug = debugLogging;
    }

    /** Connects to the store; the listener learns whether in-app billing is supported. */
    public void a(final e listener) {
        service = BillingService.current;
        final int response = service.isBillingSupported(packageName);
        post(new Runnable() {
            public void run() {
                listener.a(new com.a.a.a.a.e(response, response == BillingService.RESULT_OK
                        ? "Setup successful." : "Billing not supported."));
            }
        });
    }

    /** Asks the store for the details of the given SKUs (when querySkuDetails) and the owned purchases. */
    public void a(final boolean querySkuDetails, final List<String> moreItemSkus, List<String> moreSubsSkus,
                  final f listener) throws a_2 {
        checkSetup();
        flagStartAsync("refresh inventory");
        post(new Runnable() {
            public void run() {
                com.a.a.a.a.f inventory = new com.a.a.a.a.f();
                for (g purchase : service.getPurchases(packageName)) inventory.purchases.put(purchase.sku, purchase);
                if (querySkuDetails && moreItemSkus != null) {
                    for (i details : service.getSkuDetails(packageName, new ArrayList<String>(moreItemSkus))) {
                        inventory.details.put(details.a(), details);
                    }
                }
                c();
                listener.a(new com.a.a.a.a.e(BillingService.RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    /**
     * Starts buying the SKU: the store's payment screen is started for result with requestCode. An
     * unpaid answer fails the purchase at once.
     */
    public void a(Activity activity, String sku, int requestCode, d_3 listener, String developerPayload) throws a_2 {
        checkSetup();
        flagStartAsync("launchPurchaseFlow");
        log("Buying " + sku);
        Intent paymentScreen = service.buy(packageName, sku, developerPayload);
        if (paymentScreen == null) {
            c();
            listener.a(new com.a.a.a.a.e(BillingService.RESULT_NOT_PAID, "Purchase not paid: " + sku), null);
            return;
        }
        purchaseRequestCode = requestCode;
        purchaseListener = listener;
        activity.startActivityForResult(paymentScreen, requestCode);
    }

    /** Handles the payment screen's result; false if the request code is not the purchase's. */
    public boolean a(int requestCode, int resultCode, Intent data) {
        if (requestCode != purchaseRequestCode || purchaseListener == null) return false;
        d_3 listener = purchaseListener;
        purchaseListener = null;
        c();
        if (data == null) {
            listener.a(new com.a.a.a.a.e(BillingService.RESULT_NOT_PAID, "Null data in the payment result"), null);
            return true;
        }
        int response = data.getIntExtra("RESPONSE_CODE", BillingService.RESULT_OK);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        if (resultCode != Activity.RESULT_OK || response != BillingService.RESULT_OK
                || purchaseData == null || signature == null) {
            listener.a(new com.a.a.a.a.e(response == BillingService.RESULT_OK ? BillingService.RESULT_NOT_PAID : response,
                    "Purchase failed"), null);
            return true;
        }
        try {
            listener.a(new com.a.a.a.a.e(BillingService.RESULT_OK, "Success"), new g(purchaseData, signature));
        } catch (org.json.JSONException ex) {
            listener.a(new com.a.a.a.a.e(BillingService.RESULT_NOT_PAID, "Unreadable purchase data"), null);
        }
        return true;
    }

    /** Consumes an owned purchase, so it can be bought again. */
    public void a(final g purchase, final b_2 listener) throws a_2 {
        checkSetup();
        flagStartAsync("consume");
        post(new Runnable() {
            public void run() {
                int response = service.consumePurchase(packageName, purchase.token);
                c();
                listener.a(purchase, new com.a.a.a.a.e(response, response == BillingService.RESULT_OK
                        ? "Successful consume of sku " + purchase.sku : "Error consuming sku " + purchase.sku));
            }
        });
    }

    /** Disconnects; no listener is called afterwards. */
    public void b() {
        disposed = true;
        service = null;
        purchaseListener = null;
    }

    /** Ends the running asynchronous operation, if any. */
    public void c() {
        asyncOperation = null;
    }

    private void flagStartAsync(String operation) throws a_2 {
        if (asyncOperation != null) {
            throw new a_2("Can't start " + operation + " because " + asyncOperation + " is in progress.");
        }
        asyncOperation = operation;
    }

    private void checkSetup() {
        if (service == null) throw new IllegalStateException("Billing helper is not set up or was disposed.");
    }

    private void post(final Runnable r) {
        main.post(new Runnable() {
            public void run() {
                if (!disposed) r.run();
            }
        });
    }

    private void log(String message) {
        if (debug) Log.d("IabHelper", message);
    }
}
