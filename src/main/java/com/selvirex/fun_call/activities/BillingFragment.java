/*
 * In-app purchase screen. onCreateView finds the views and starts the spinner, and if Google Play
 * services is available it runs initBilling. initBilling builds the SKU list and creates
 * billingHelper, and its setup callback asks for inventory with inventoryListener. That listener
 * turns each SKU with details into a Billing row. Tapping a row starts a purchase with request
 * code 1001, and its result arrives in onActivityResult, which stores the order data, posts it
 * through sendPurchase and rebuilds the list. The billingHelper field is shared by all these
 * callbacks and set to null in onDestroy, and on errors the help or refresh banner slides in.
 */
package com.selvirex.fun_call.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.ResponseBody;
import okhttp3.OkHttpClient;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.selvirex.fun_call.R;
import com.selvirex.fun_call.adapters.BillingAdapter;
import com.selvirex.fun_call.objects.receive.Billing;
import com.selvirex.fun_call.objects.receive.JsonGetCallerInfo;
import com.selvirex.fun_call.objects.send.JsonSendPurchase;
import com.selvirex.fun_call.utiles.BodyEncodingInterceptor;
import com.selvirex.fun_call.utiles.CommonUtils;
import com.selvirex.fun_call.utiles.MyApp;
import com.selvirex.fun_call.utiles.PreferencesManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

import java.io.IOException;
import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class BillingFragment extends Fragment {

    /**
     * Assigned in initBilling and nulled in onDestroy; the callbacks check it for null so that
     * late results after destruction stop early.
     */
    com.a.a.a.a.d_2 billingHelper;

    private TextView helpView;
    private TextView refreshView;
    private SwipeRefreshLayout refreshLayout;
    private StickyListHeadersListView listView;
    /**
     * Rebuilt on every initBilling call; its order sets the row order, because inventoryListener
     * walks it by index.
     */
    private ArrayList<String> skuList;
    /**
     * Replaced in bindViews with the billing error string; the empty value only covers code that
     * runs before that.
     */
    private String errorMessage = "";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_billing, container, false);
        // Must come first: refreshInventory calls showRefreshing, which uses refreshLayout.
        bindViews(rootView);
        refreshInventory();
        bindListeners();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Release errors are only printed; nulling the field afterwards lets pending callbacks see
        // that the helper is gone.
        if (billingHelper != null) {
            try{
                billingHelper.b();
            }catch (Exception e){
                e.printStackTrace();
            }
            billingHelper = null;
        }
    }

    private void bindListeners() {
        helpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The banner hides itself before the help page opens, and the error paths slide it
                // in again.
                slideOut(helpView);
                CommonUtils.openUrl(getActivity(), "http://smarturl.it/e9zs2m");
               MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("FragmentBilling").setAction("BillingHelp").setLabel("click").build());

            }
        });
        refreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slideOut(refreshView);
                // With no helper, for example when Play services was unavailable at start, a tap
                // only hides the banner and queries nothing.
                if (billingHelper != null) {
                    showRefreshing();
                    try{
                        // Reuses skuList and inventoryListener from the first query, so the reply
                        // rebuilds the list the same way.
                        billingHelper.a(true, skuList, null, inventoryListener);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("FragmentBilling").setAction("Refresh Inventory").setLabel("click").build());
                }
            }
        });
    }

    private void bindViews(View v) {
        helpView = (TextView) v.findViewById(R.id.tv_billing_help);
        refreshView = (TextView) v.findViewById(R.id.tv_billing_refresh);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh);
        listView = (StickyListHeadersListView) v.findViewById(R.id.lv_billing);
        errorMessage = getString(R.string.billing_error_in_purchase);
    }

    private void refreshInventory() {

        showRefreshing();
        if (isPlayServicesAvailable())
            initBilling();
    }

    public static void slideIn(View view) {
        // Made visible first because slideOut ends with GONE. The animation moves the view from
        // two of its own heights below its place up to it in 400 ms, and fillAfter keeps it at the
        // end position.
        view.setVisibility(View.VISIBLE);
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 2f, Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(400);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        view.startAnimation(animation);
    }

    private void slideOut(final View view) {

        // The reverse of slideIn: the view moves from its place to two of its heights lower.
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 2f);
        animation.setDuration(400);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        animation.setAnimationListener(new TranslateAnimation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // Clearing the filled-after offset before GONE means the next slideIn starts from
                // the view's real layout position.
                view.clearAnimation();
                view.setVisibility(View.GONE);
            }
        });
        view.startAnimation(animation);
    }



    private void showRefreshing() {
        // The swipe gesture is disabled, so only code starts the spinner; it is drawn at a
        // vertical offset going from 0 to 100 pixels.
        refreshLayout.setEnabled(false);
        refreshLayout.setColorSchemeResources(R.color.color_app_main);
        refreshLayout.setProgressViewOffset(false, 0, 100);
        refreshLayout.setRefreshing(true);
    }

    private void showBillingItems(ArrayList<Billing> billingItems) {
        // With no items, no adapter is set and setRefreshing(false) is never reached, so the
        // spinner keeps turning.
        if (billingItems.size() > 0) {
            BillingAdapter billingAdapter = new BillingAdapter(getActivity(), R.layout.row_billing_listview, billingItems);
            listView.setAdapter(billingAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> av, View view, int position,
                                        long id) {
                    Billing billingItem = (Billing) av.getItemAtPosition(position);
                    try {
                        if (billingHelper != null)
                            billingHelper.c();
                        // 1001 must match the case in onActivityResult. The last argument is the
                        // stored email, the same value that verifyPurchase compares against.
                        billingHelper.a(getActivity(), billingItem.sku, 1001, new com.a.a.a.a.d_2.d_3() {
                            @Override
                            public void a(com.a.a.a.a.e result, com.a.a.a.a.g info) {
                                if (billingHelper != null) {
                                    // On a failing result the user sees an error toast, the result
                                    // code is logged and the help banner slides in; otherwise the
                                    // purchase must pass verifyPurchase before it is handed on
                                    // with purchaseListener.
                                    if (result.c()) {
                                        //show error in a toast
                                        Toast.makeText(getActivity(),errorMessage, Toast.LENGTH_LONG).show();
                                        MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("FragmentBilling").setAction("error").setLabel("PurchaseFinishedisFailure" + result.a()).build());
                                        slideIn(helpView);
                                    } else {
                                        if (verifyPurchase(info)) {
                                            // consume purchase
                                            try {
                                                billingHelper.a(info, purchaseListener);
                                            } catch (com.a.a.a.a.d_2.a_2 e) {
                                                e.printStackTrace();
                                            }

                                        } else {
                                            Toast.makeText(getActivity(),errorMessage, Toast.LENGTH_LONG).show();
                                            MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("FragmentBilling").setAction("error").setLabel("verifyDeveloperPayload").build());
                                            slideIn(helpView);
                                        }
                                    }
                                }
                            }

                        }, PreferencesManager.getInstance(getActivity()).getEmail());

                        // Sent right after the flow starts, so it counts attempts, not completed
                        // purchases.
                        MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("FragmentBilling").setAction("billing").setLabel(billingItem.sku).build());
                    } catch (Exception e) {
                        // Any exception while starting the flow is logged as a billing error and
                        // reveals the help banner.
                        MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("FragmentBilling").setAction("billing").setLabel("error").build());
                        slideIn(helpView);
                    }
                }
            });
            // The spinner stops only once the rows are on screen.
            refreshLayout.setRefreshing(false);
        }
    }


    //==Bill ing==

    private void initBilling() {


        JsonGetCallerInfo callerInfo = PreferencesManager.getInstance(getActivity()).getCallerInfo();

        skuList = new ArrayList<String>();
        // Purchase options cached in the caller info take priority; with none cached, the nine
        // fixed ids below are used in the order listed.
        if (callerInfo != null && callerInfo.purchase_options != null && callerInfo.purchase_options.size() > 0)
            skuList.addAll(callerInfo.purchase_options);
        else {

            skuList.add("code_5");
            skuList.add("code_4");
            skuList.add("code_3");
            skuList.add("code_2");
            skuList.add("code_1");
            skuList.add("code_0");
            skuList.add("record_code_0");
            skuList.add("record_code_1");
            skuList.add("record_code_2");
        }

        // The key is built from a string resource followed by an inline suffix and is passed only
        // to the helper's constructor.
        String base64EncodedPublicKey = getString(R.string.base64Enco) + "3GJqfJJq5OQYh3De80VXroNvHPVGNkvlL553emGBFPFmmhCQleTrJzyKgOCYvH7T73C1ZxJU+pHSKghINbDhjCcXDDF7ZfyBtQK6lMQvD/nTP1ODe8SAJNwGyr3l8XpsujkDIwIDAQAB";

        billingHelper = new com.a.a.a.a.d_2(getActivity(), base64EncodedPublicKey);
        billingHelper.a(false);

        // Start setup; the listener is called when it completes.
        billingHelper.a(new com.a.a.a.a.d_2.e() {
            @Override
            public void a(com.a.a.a.a.e result) {
                // A failed setup gives only a toast and an analytics event; no inventory query
                // follows, and no banner slides in.
                if (!result.b()) {
                    Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                    MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("FragmentBilling").setAction("error").setLabel("onIabSetupFinished: !result.isSuccess()").build());
                } else {
                    if (billingHelper != null) {// Have we been disposed of in the meantime? If so, quit.
                        // Setup done; query the inventory.
                        try{

                            billingHelper.a(true, skuList, null, inventoryListener);
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                }
            }
        });


    }

    // Listener that's called when we finish querying the items and subscriptions we own
    com.a.a.a.a.d_2.f inventoryListener = new com.a.a.a.a.d_2.f() {
        // Four checks run in order: helper gone, null result, failing result, null inventory. Each
        // logs which one failed and slides in the refresh banner so the user can retry.
        public void a(com.a.a.a.a.e result, com.a.a.a.a.f inventory) {


            // Have we been disposed of in the meantime? If so, quit.
            if (billingHelper == null) {
                MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("FragmentBilling").setAction("error").setLabel("onQueryInventoryFinished: mHelper = null").build());
                slideIn(refreshView);
                return;
            }
            if (result == null) {
                MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("FragmentBilling").setAction("error").setLabel("onQueryInventoryFinished: result = null").build());
                slideIn(refreshView);
                return;
            }
            if (result.c()) {
                MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("FragmentBilling").setAction("error").setLabel("onQueryInventoryFinished: isFailure" + result.a()).build());
                slideIn(refreshView);
                return;
            }
            if (inventory == null) {
                MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("FragmentBilling").setAction("error").setLabel("onQueryInventoryFinished: inventory = null").build());
                slideIn(refreshView);
                return;
            }

            ArrayList<Billing> billingItems = new ArrayList<Billing>();

            // Rows follow skuList order and skip SKUs without details. For example, with skuList
            // [code_5, code_4] and details only for code_4, the list shows one row. SKUs the
            // inventory flags are passed back to billingHelper with purchaseListener in the same
            // pass.
            for (int i = 0; i < skuList.size(); i++) {

                // List items whose details are available
                if ((inventory.a(skuList.get(i))) != null) {
                    Billing temp = new Billing();
                    temp.decription = inventory.a(skuList.get(i)).c();
                    temp.price = inventory.a(skuList.get(i)).b();
                    temp.sku = inventory.a(skuList.get(i)).a();

                    billingItems.add(temp);
                }
                // Check for forgot to consume  payments
                if (inventory.c(skuList.get(i)) == true) {

                    try {
                        billingHelper.a(inventory.b(skuList.get(i)), purchaseListener);
                    } catch (com.a.a.a.a.d_2.a_2 e) {
                        e.printStackTrace();
                    }
                }
            }

            // A fresh adapter replaces any earlier one, so a refresh rebuilds the whole list.
            showBillingItems(billingItems);
        }
    };

    com.a.a.a.a.d_2.b_2 purchaseListener = new com.a.a.a.a.d_2.b_2() {
        @Override
        public void a(com.a.a.a.a.g purchase, com.a.a.a.a.e result) {
        }

    };

    //==check if service is available ==

    private boolean isPlayServicesAvailable() {
        try {
            GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
            int result = googleAPI.isGooglePlayServicesAvailable(getActivity());
            // Any non-success code returns false, so billing is never set up. Resolvable codes
            // first show the Play services dialog with request code 1002, which onActivityResult's
            // switch has no case for, and any exception also returns false.
            if (result != ConnectionResult.SUCCESS) {
                if (googleAPI.isUserResolvableError(result)) {
                    googleAPI.getErrorDialog(getActivity(), result, 1002).show();
                }
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    boolean verifyPurchase(com.a.a.a.a.g purchase) {
        // Passes only when the string from purchase.c() ends with the currently stored email.
        return purchase.c().endsWith(PreferencesManager.getInstance(getActivity()).getEmail());

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            // Pass on the activity result to the helper for handling
            case 1001:
                // Goes to super only when the helper exists and returns false; a null helper and a
                // true return both take the else branch.
                if (billingHelper != null && !billingHelper.a(requestCode, resultCode, data)) {
                    // not handled by the helper
                    super.onActivityResult(requestCode, resultCode, data);
                }
                else {
                    // The order data and signature are saved before posting, so they stay in
                    // preferences unless sendPurchase gets HTTP 200. initBilling then rebuilds the
                    // SKU list and the rows.
                    if(data!=null) {
                        String order_json = data.getStringExtra("INAPP_PURCHASE_DATA");
                        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
                        // save and send to server
                        PreferencesManager.getInstance(getActivity()).setOrderJson(order_json);
                        PreferencesManager.getInstance(getActivity()).setSignature(signature);
                        sendPurchase(getActivity(), order_json, signature);
                        initBilling();
                    }
                    else
                    {
                        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                        MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("FragmentBilling").setAction("error").setLabel("onActivityResult").build());
                        slideIn(helpView);
                    }
                }
                break;
        }
    }

    /**
     * The relative path is resolved against the base URL set in sendPurchase.
     */
    private interface PurchaseApi {
        @POST("user_purchase_android.php")
        Call<ResponseBody> postPurchase(@Body JsonSendPurchase jsonSendPurchase);

    }

    public static void sendPurchase(final Activity host, String order_json, String signature) {
        // Static, so it can post stored purchase data for any Activity; nothing is sent, and no
        // progress dialog appears, when either value is null or empty.
        if (!TextUtils.isEmpty(order_json) && !TextUtils.isEmpty(signature)) {
            CommonUtils.showProgressDialog(host, host.getString(R.string.loading), true);
            JsonSendPurchase jsonSendPurchase = new JsonSendPurchase();

            jsonSendPurchase.email = PreferencesManager.getInstance(host).getEmail();
            jsonSendPurchase.order_json = order_json;
            jsonSendPurchase.signature = signature;

            // Every request of this client goes through BodyEncodingInterceptor.
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new BodyEncodingInterceptor()).build();

            new Retrofit.Builder()
                    .baseUrl("https://api.service.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build()
                    .create(PurchaseApi.class)
                    .postPurchase(jsonSendPurchase)
                    .enqueue(new Callback<ResponseBody>() {
                                          @Override
                                          public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                                              CommonUtils.dismissProgressDialog();
                                              // create status ok
                                              if (response.code() == 200) {
                                                  PreferencesManager.getInstance(host).setOrderJson("");
                                                  PreferencesManager.getInstance(host).setSignature("");
                                                  String message = null;

                                                  try {
                                                      message = response.body().string();
                                                  } catch (IOException e) {
                                                      // If the body cannot be read, the stored data is
                                                      // already cleared, and no toast or broadcast
                                                      // follows.
                                                      return;
                                                  }
                                                  Toast.makeText(host, message, Toast.LENGTH_LONG).show();
                                                  Intent intent = new Intent();
                                                  intent.setAction("get_caller_info");
                                                  host.sendBroadcast(intent);
                                              }

                                          }

                                          @Override
                                          public void onFailure(Call<ResponseBody> call, Throwable t) {

                                              // On a network failure the order and signature stay
                                              // stored in preferences.
                                              CommonUtils.dismissProgressDialog();

                                          }
                                      }
                    );
        }
    }
}
