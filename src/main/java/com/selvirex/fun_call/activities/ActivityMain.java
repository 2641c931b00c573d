/*
 * Drives the main screen from the server's caller-info answer. getCallerInfo posts the stored
 * email, caller-id type, country and app version. onCallerInfo saves the reply, fills the credit,
 * records-left and suggestion views, sets up the recordings pager the first time, and starts the
 * VoIP engine at most once per activity instance. onCall posts the call form to get_call_params
 * and, on status "ok", dials the returned number before opening the dialer for a result. Caller
 * info is refetched on create, on a "push" intent, on each "get_caller_info" broadcast and after a
 * call ends with RESULT_OK.
 */
package com.selvirex.fun_call.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.selvirex.fun_call.R;
import com.selvirex.fun_call.gcm.GcmIntentService;
import com.selvirex.fun_call.objects.Popup;
import com.selvirex.fun_call.objects.receive.JsonGetCallResult;
import com.selvirex.fun_call.objects.receive.JsonGetCallerInfo;
import com.selvirex.fun_call.objects.receive.JsonReceiveBase;
import com.selvirex.fun_call.objects.receive.Suggestion;
import com.selvirex.fun_call.objects.send.JsonSendCallParams;
import com.selvirex.fun_call.objects.send.JsonSendCallerInfo;
import com.selvirex.fun_call.objects.send.JsonSendPushToken;
import com.selvirex.fun_call.utiles.ActivityFragmentHolder;
import com.selvirex.fun_call.utiles.BodyEncodingInterceptor;
import com.selvirex.fun_call.utiles.CommonUtils;
import com.selvirex.fun_call.utiles.PageScaleTransformer;
import com.selvirex.fun_call.utiles.PreferencesManager;
import com.selvirex.fun_call.voip.VoipManager;

import java.util.ArrayList;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The calling app's main screen: credit, the call form, suggestions, entries to the other screens
 * and the recordings pager. It keeps the caller info fresh and starts the VoIP engine with it.
 */
public class ActivityMain extends AppCompatActivity {

    /**
     * Request codes told apart in onActivityResult: REQUEST_CALL for the dialer, REQUEST_LIKE for
     * the like popup, and REQUEST_PERMISSIONS_POPUP for the permission explanation popup;
     * REQUEST_PERMISSIONS is only passed to requestPermissions here.
     */
    private static final int REQUEST_CALL = 1;
    private static final int REQUEST_LIKE = 2;
    private static final int REQUEST_PERMISSIONS_POPUP = 3;
    private static final int REQUEST_PERMISSIONS = 4;
    /**
     * Sender id passed to GoogleCloudMessaging.register in sendPushToken.
     */
    private static final String GCM_SENDER_ID = "fun_call";

    // the runtime permissions the calls need, with the popup text of each
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Parallel to PERMISSIONS: entry i is the explanation text of PERMISSIONS[i], so both arrays
     * must keep the same length and order.
     */
    private static final int[] PERMISSION_TEXTS = {R.string.main_permission_microphone,
            R.string.main_permission_phone, R.string.main_permission_contacts,
            R.string.main_permission_storage};

    private TextView creditText, recordsLeftText;
    private EditText numberInput;
    private RadioGroup pitchGroup;
    private CheckBox recordCheckBox;
    private LinearLayout suggestionsHolder;
    private ViewPager pager;
    /**
     * Guards VoipManager.start so later caller-info answers do not start the engine again; it is
     * never reset, so the engine starts at most once per activity instance.
     */
    private boolean voipStarted;
    /**
     * True between onResume and onPause; the receiver opens ActivityPush only then, otherwise the
     * message stays in GcmIntentService.lastMessage until a broadcast arrives while the screen is
     * in front.
     */
    private boolean inFront;

    // "get_caller_info" is sent after a push, a purchase or a share
    private final BroadcastReceiver callerInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The info is refetched on every broadcast, whether or not the screen is in front.
            getCallerInfo();
            if (inFront && GcmIntentService.lastMessage != null) {
                Intent push = new Intent(ActivityMain.this, ActivityPush.class);
                push.putExtra("push", GcmIntentService.lastMessage);
                // Cleared before the push screen starts, so the next broadcast does not open the
                // same message again.
                GcmIntentService.lastMessage = null;
                startActivity(push);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        bindViews();

        // Registered here and unregistered in onDestroy, so broadcasts are handled for the whole
        // life of the activity, also while it is paused.
        registerReceiver(callerInfoReceiver, new IntentFilter("get_caller_info"));

        // First fetch; the pager and the VoIP engine are only set up once its answer arrives.
        getCallerInfo();
        PreferencesManager preferences = PreferencesManager.getInstance(this);
        // Passes the stored order JSON and signature to BillingFragment.sendPurchase on every
        // create.
        BillingFragment.sendPurchase(this, preferences.getOrderJson(), preferences.getSignature());
        askPermissions();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent; only the action "push" triggers a
        // refetch.
        setIntent(intent);
        if ("push".equals(intent.getAction())) {
            getCallerInfo();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        inFront = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        inFront = false;
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate, done before super.onDestroy.
        unregisterReceiver(callerInfoReceiver);
        super.onDestroy();
    }

    private void bindViews() {
        creditText = (TextView) findViewById(R.id.tv_main_credit);
        recordsLeftText = (TextView) findViewById(R.id.tv_main_records_left);
        numberInput = (EditText) findViewById(R.id.et_main_number);
        pitchGroup = (RadioGroup) findViewById(R.id.rg_main_pitch);
        recordCheckBox = (CheckBox) findViewById(R.id.cb_main_record);
        suggestionsHolder = (LinearLayout) findViewById(R.id.ll_main_suggestions);
        pager = (ViewPager) findViewById(R.id.vp_main_pager);
    }

    // set once the user id is known, as the recordings are loaded by it
    private void setupPager() {
        // false keeps the normal drawing order of the pages.
        pager.setPageTransformer(false, new PageScaleTransformer(this));
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return new RecordingsFragment();
            }

            @Override
            public int getCount() {
                // A single page, so the adapter only builds one RecordingsFragment.
                return 1;
            }
        });
    }

    // ask through the popup, listing the missing permissions
    private void askPermissions() {
        Popup popup = new Popup();
        popup.permissions = new ArrayList<Integer>();
        // Only denied permissions go into the popup; e.g. with microphone and storage denied, the
        // list holds main_permission_microphone and main_permission_storage.
        for (int i = 0; i < PERMISSIONS.length; i++) {
            if (ActivityCompat.checkSelfPermission(this, PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
                popup.permissions.add(PERMISSION_TEXTS[i]);
            }
        }
        // When all four are granted no popup is shown; approving it leads to requestPermissions in
        // onActivityResult.
        if (popup.permissions.size() > 0) {
            popup.titleText = getString(R.string.main_permissions_title);
            popup.messageText = getString(R.string.main_permissions_message);
            popup.approveButtonText = getString(R.string.main_permissions_approve);
            popup.declineButtonText = getString(R.string.main_permissions_decline);
            popup.cancelable = true;
            Intent intent = new Intent(this, ActivityPopup.class);
            intent.putExtra("popup", popup);
            startActivityForResult(intent, REQUEST_PERMISSIONS_POPUP);
        }
    }

    /**
     * Called by onCallerInfo with recording_credit; public for callers outside this class.
     */
    public void setRecordsLeft(int recordsLeft) {
        recordsLeftText.setText(getString(R.string.main_records_left, recordsLeft));
    }

    /**
     * Fills the number field and runs onCall as if its button was pressed; onCall does not use its
     * view argument.
     */
    public void dialNumber(String number) {
        numberInput.setText(number);
        onCall(null);
    }

    public void onCall(View view) {
        final String number = numberInput.getText().toString();
        // Numbers shorter than 7 characters are refused with a toast and no request; e.g. "12345"
        // stops here, "5551234" passes. Only the length is checked, not whether the text is
        // digits.
        if (number.length() < 7) {
            Toast.makeText(this, getString(R.string.main_enter_recipient_number), Toast.LENGTH_LONG).show();
            return;
        }
        // The pitch sent is the tag string of the checked radio button in pitchGroup.
        final String pitch = (String) findViewById(pitchGroup.getCheckedRadioButtonId()).getTag();
        PreferencesManager preferences = PreferencesManager.getInstance(this);
        JsonSendCallParams json = new JsonSendCallParams();
        json.dial_number = number;
        // The SIM country ISO (lower case, or "" when unknown) is passed to getCallingCountry.
        json.dial_country = preferences.getCallingCountry(CommonUtils.getSimCountryIso(this));
        json.starting_pitch = pitch;
        json.device = "android";
        json.user_country = preferences.getUserCountry();
        json.email = preferences.getEmail();
        json.record_call = recordCheckBox.isChecked();

        // The progress dialog is dismissed in both callbacks below.
        CommonUtils.showProgressDialog(this, getString(R.string.loading), true);
        api().getCallParams(json).enqueue(new Callback<JsonGetCallResult>() {
            @Override
            public void onResponse(Call<JsonGetCallResult> call, Response<JsonGetCallResult> response) {
                CommonUtils.dismissProgressDialog();
                JsonGetCallResult result = response.body();
                // A non-200 answer or an empty body only closes the dialog, with no message to the
                // user.
                if (response.code() != 200 || result == null) {
                    return;
                }
                if ("ok".equals(result.status)) {
                    // dial first: the call screen sets its listeners on the running call
                    VoipManager.getInstance().dial(result.return_number);
                    Intent intent = new Intent(ActivityMain.this, ActivityDialer.class);
                    intent.putExtra("call_number", number);
                    intent.putExtra("call_pitch", pitch);
                    intent.putExtra("call_max_time", result.max_call_time);
                    // Opened for result: RESULT_OK from the dialer refetches the credit and may
                    // show the like popup.
                    startActivityForResult(intent, REQUEST_CALL);
                } else {
                    // Any status other than "ok" shows the server's display_text in a popup.
                    CommonUtils.startPopup(ActivityMain.this, result.display_text);
                }
            }

            @Override
            public void onFailure(Call<JsonGetCallResult> call, Throwable t) {
                CommonUtils.dismissProgressDialog();
            }
        });
    }

    public void onShareSms(View view) {
        CommonUtils.openFragment(this, SmsFragment.class.getName(), getString(R.string.main_share_sms), "");
    }

    public void onBuyCredit(View view) {
        CommonUtils.openFragment(this, BillingFragment.class.getName(), getString(R.string.main_buy_credit), "");
    }

    public void onSettings(View view) {
        startActivity(new Intent(this, ActivitySettings.class));
    }

    public void onFeedback(View view) {
        startActivity(new Intent(this, ActivityEmail.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PreferencesManager preferences = PreferencesManager.getInstance(this);
        // After a finished call the credit is refetched, and the like popup is shown once ever, as
        // the flag is saved before it opens.
        if (requestCode == REQUEST_CALL && resultCode == RESULT_OK) {
            getCallerInfo();
            if (!preferences.isLikePopupShown()) {
                preferences.setLikePopupShown(true);
                startActivityForResult(new Intent(this, ActivityLikePopup.class), REQUEST_LIKE);
            }
        } else if (requestCode == REQUEST_LIKE && resultCode == RESULT_OK && data != null) {
            // popup_action true opens the share URL and false opens the feedback mail screen; a
            // result other than RESULT_OK does nothing.
            if (data.getBooleanExtra("popup_action", false)) {
                CommonUtils.openUrl(this, getString(R.string.smart_url_share_on));
            } else {
                startActivity(new Intent(this, ActivityEmail.class));
            }
        } else if (requestCode == REQUEST_PERMISSIONS_POPUP && resultCode == RESULT_OK && data != null
                && data.getBooleanExtra("popup_action", false)) {
            // All entries of PERMISSIONS are passed, not only the missing ones listed in the
            // popup.
            ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_PERMISSIONS);
        }
    }

    private void getCallerInfo() {
        PreferencesManager preferences = PreferencesManager.getInstance(this);
        JsonSendCallerInfo json = new JsonSendCallerInfo();
        json.email = preferences.getEmail();
        json.callerid_type = preferences.getCallerIdType();
        json.device = "android";
        json.country = preferences.getUserCountry();
        json.app_version = CommonUtils.getAppVersionName(this);
        // Sent as the text "true" or "false"; true is the default passed to isNotificationEnabled.
        json.allow_push_noti = String.valueOf(preferences.isNotificationEnabled(true));

        api().getCallerInfo(json).enqueue(new Callback<JsonGetCallerInfo>() {
            @Override
            public void onResponse(Call<JsonGetCallerInfo> call, Response<JsonGetCallerInfo> response) {
                // Failures and non-200 answers are dropped, so the screen keeps its last values
                // until the next fetch.
                if (response.code() == 200 && response.body() != null) {
                    onCallerInfo(response.body());
                }
            }

            @Override
            public void onFailure(Call<JsonGetCallerInfo> call, Throwable t) {
            }
        });
    }

    private void onCallerInfo(JsonGetCallerInfo callerInfo) {
        PreferencesManager preferences = PreferencesManager.getInstance(this);
        // A non-empty set_userid replaces the stored email, so later requests send it as the email
        // field.
        if (!TextUtils.isEmpty(callerInfo.set_userid)) {
            preferences.setEmail(callerInfo.set_userid);
        }
        preferences.setCallerInfo(callerInfo);

        creditText.setText(getString(R.string.main_credit, callerInfo.credit));
        setRecordsLeft(callerInfo.recording_credit);
        showSuggestions(callerInfo.message_list);
        // The pager is built on the first answer only, after set_userid may already have updated
        // the stored email.
        if (pager.getAdapter() == null) {
            setupPager();
        }

        // The engine starts on the first answer with at least one voip_exten entry; later answers
        // with other extensions do not restart it.
        if (!voipStarted && callerInfo.voip_exten != null && callerInfo.voip_exten.size() > 0) {
            voipStarted = true;
            VoipManager.getInstance().start(callerInfo.voip_exten, this);
        }
        // A token is registered when none is stored yet or when the server sets resend_token;
        // Boolean.TRUE.equals treats a null resend_token as false.
        if (TextUtils.isEmpty(preferences.getPushToken()) || Boolean.TRUE.equals(callerInfo.resend_token)) {
            sendPushToken();
        }
    }

    private void showSuggestions(ArrayList<Suggestion> suggestions) {
        // Old buttons are removed first, so a null list clears the suggestions.
        suggestionsHolder.removeAllViews();
        if (suggestions == null) {
            return;
        }
        // Each button's listener captures its own final suggestion and passes it to
        // SuggestionWebFragment.
        for (final Suggestion suggestion : suggestions) {
            Button button = new Button(this);
            button.setText(suggestion.text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ActivityMain.this, ActivityFragmentHolder.class);
                    intent.putExtra("fragment", SuggestionWebFragment.class.getName());
                    intent.putExtra("fragment_title", suggestion.text);
                    intent.putExtra("suggestion", suggestion);
                    startActivity(intent);
                }
            });
            suggestionsHolder.addView(button);
        }
    }

    // registering blocks on the network, so it runs off the main thread
    private void sendPushToken() {
        // The thread uses the application context, not the activity.
        final Context context = getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String token;
                try {
                    // A failed registration is only logged; because no token is stored, the next
                    // caller-info answer tries again.
                    token = GoogleCloudMessaging.getInstance(context).register(GCM_SENDER_ID);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                JsonSendPushToken json = new JsonSendPushToken();
                json.email = PreferencesManager.getInstance(context).getEmail();
                json.token = token;
                json.device = "android";
                api().sendPushToken(json).enqueue(new Callback<JsonReceiveBase>() {
                    @Override
                    public void onResponse(Call<JsonReceiveBase> call, Response<JsonReceiveBase> response) {
                        if (response.code() == 200) {
                            // The token is stored only after a 200 answer, so an unsent token is
                            // registered again on the next caller-info answer.
                            PreferencesManager.getInstance(context).setPushToken(token);
                        }
                    }

                    @Override
                    public void onFailure(Call<JsonReceiveBase> call, Throwable t) {
                    }
                });
            }
        }).start();
    }

    /**
     * Endpoints relative to the base URL set in api(); each posts a JSON body converted by Gson.
     */
    private interface MainApi {
        @POST("get_caller_info.php")
        Call<JsonGetCallerInfo> getCallerInfo(@Body JsonSendCallerInfo jsonSendCallerInfo);

        @POST("get_call_params.php")
        Call<JsonGetCallResult> getCallParams(@Body JsonSendCallParams jsonSendCallParams);

        @POST("send_push_token.php")
        Call<JsonReceiveBase> sendPushToken(@Body JsonSendPushToken jsonSendPushToken);
    }

    /**
     * Builds a new client and Retrofit instance on each call; its interceptor Base64-encodes every
     * request body before it is sent.
     */
    private static MainApi api() {
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(new BodyEncodingInterceptor())
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.voicepitch.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient)
                .build();
        return retrofit.create(MainApi.class);
    }
}
