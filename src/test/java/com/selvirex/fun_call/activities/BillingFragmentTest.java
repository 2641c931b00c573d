/*
 * Opens BillingFragment inside ActivityFragmentHolder after Users.signIn and drives purchases
 * through BillingService.current, a static the fragment uses for its store calls. The plain
 * BillingService gives a store that takes no payment. PayingStore records a payment on buy,
 * reports owned purchases and records consumed tokens. Each test waits for the list adapter, which
 * appears once the products are loaded, then clicks rows and feeds the payment result back through
 * the holder's ShadowActivity.
 */
package com.selvirex.fun_call.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.a.a.a.a.BillingService;
import com.a.a.a.a.g;
import com.selvirex.fun_call.R;
import com.selvirex.fun_call.utiles.ActivityFragmentHolder;
import com.selvirex.fun_call.utiles.PreferencesManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stubs.backend.BackendStandIn;

/** Buying credit in BillingFragment, against the billing stand-in and the backend. */
@RunWith(RobolectricTestRunner.class)
public class BillingFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityFragmentHolder holder;

    /** A store, on the test side only, that takes payment and may hold an unconsumed purchase. */
    static class PayingStore extends BillingService {
        /**
         * Returned as is by getPurchases, so entries added before open() are seen when the
         * inventory loads.
         */
        final List<g> owned = new ArrayList<>();
        /**
         * Tokens in the order they were consumed; the tests compare its toString, such as
         * "[left-over]".
         */
        final List<String> consumed = new ArrayList<>();
        Intent payment;   // what the payment screen answers

        @Override
        public Intent buy(String packageName, String sku, String payload) {
            // For sku code_4 the token is token-code_4 and the order id order-code_4;
            // RESPONSE_CODE 0 marks a completed payment.
            payment = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_DATA_SIGNATURE", "signed")
                    .putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"order-" + sku + "\",\"productId\":\"" + sku
                            + "\",\"purchaseToken\":\"token-" + sku + "\",\"developerPayload\":\"" + payload + "\"}");
            // The fragment starts this intent for result, and the test answers it with payment.
            return new Intent("test.PAYMENT_SCREEN");
        }

        @Override
        public List<g> getPurchases(String packageName) {
            return owned;
        }

        @Override
        public int consumePurchase(String packageName, String token) {
            consumed.add(token);
            return RESULT_OK;
        }
    }

    @BeforeClass
    public static void backend() throws Exception {
        BackendStandIn.start();
    }

    @After
    public void unpaidStore() {
        // current is static, so a PayingStore set by one test would otherwise stay in place for
        // the next.
        BillingService.current = new BillingService();
    }

    private StickyListHeadersListView open() throws Exception {
        Users.signIn();
        Intent intent = new Intent(app, ActivityFragmentHolder.class)
                .putExtra("fragment", BillingFragment.class.getName()).putExtra("fragment_title", "Buy credit");
        holder = Robolectric.buildActivity(ActivityFragmentHolder.class, intent).setup().get();
        StickyListHeadersListView list = holder.findViewById(R.id.lv_billing);
        // The adapter is set only after the products load, so the list is empty until then.
        Users.await(() -> list.getAdapter() != null);
        return list;
    }

    private void buy(StickyListHeadersListView list, int position) {
        ListView rows = list.getWrappedList();
        // Positions are the wrapped ListView's own; position 0 is the first product row.
        rows.performItemClick(null, position, 0);
        // Lets the fragment's posted purchase work run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsTheProductsAndAnswersAnUnpaidPurchaseWithItsError() throws Exception {
        StickyListHeadersListView list = open();
        assertEquals(9, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Code 5", ((TextView) row.findViewById(R.id.tv_billing_description)).getText().toString());
        assertEquals("$10.99", ((TextView) row.findViewById(R.id.tv_billing_price)).getText().toString());
        // Row 8 falls under the recordings header, a different section from row 0.
        TextView header = (TextView) list.getAdapter().getHeaderView(8, null, list);
        assertEquals(app.getString(R.string.billing_header_recordings), header.getText().toString());

        buy(list, 0);
        // The plain store refuses the purchase, so the error toast and help text appear and no
        // payment screen starts.
        assertEquals(app.getString(R.string.billing_error_in_purchase), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, holder.findViewById(R.id.tv_billing_help).getVisibility());
        assertNull(shadowOf(holder).getNextStartedActivityForResult());
    }

    @Test
    public void aPaidPurchaseIsConsumedAndSentToTheBackend() throws Exception {
        PayingStore store = new PayingStore();
        BillingService.current = store;
        StickyListHeadersListView list = open();
        buy(list, 1);   // code_4

        ShadowActivity.IntentForResult screen = shadowOf(holder).getNextStartedActivityForResult();
        assertEquals(1001, screen.requestCode);
        shadowOf(holder).receiveResult(screen.intent, Activity.RESULT_OK, store.payment);
        // String.valueOf turns a null toast text into "null", so the check does not throw before
        // any toast is shown.
        Users.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("minutes added"));
        assertTrue(ShadowToast.getTextOfLatestToast().matches("\\d+ minutes added, you have \\d+"));
        // The saved order is cleared to an empty string once the backend has accepted it.
        assertEquals("", PreferencesManager.getInstance(app).getOrderJson());
        // Exactly one consume, with the token that buy put into the purchase data.
        assertEquals("[token-code_4]", store.consumed.toString());
    }

    @Test
    public void anUnconsumedPurchaseIsConsumedWhenTheInventoryLoads() throws Exception {
        PayingStore store = new PayingStore();
        // A purchase that is owned but not yet consumed.
        store.owned.add(new g("{\"productId\":\"code_2\",\"purchaseToken\":\"left-over\"}", "signed"));
        BillingService.current = store;
        open();
        // Consumed on load alone, with no row clicked.
        Users.await(() -> !store.consumed.isEmpty());
        assertEquals("[left-over]", store.consumed.toString());
    }
}
