/*
 * Lets the user choose whether calls show a default caller number or their own, and registers
 * their own number with the server in two steps. onCreate loads the country code array, binds the
 * views and calls setupScreen. setupScreen closes the screen when the stored caller info has no
 * register_callerid; otherwise it restores the radio choice, picks a country from the SIM or from
 * a typed international prefix, and shows the price text. onSendRegister posts the number with an
 * empty code, a "create_success" answer reveals the code row, and onSendCode then posts the code
 * with an empty number.
 */
package com.selvirex.fun_call.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.OkHttpClient;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.selvirex.fun_call.R;
import com.selvirex.fun_call.adapters.CountryAdapter;
import com.selvirex.fun_call.objects.receive.JsonGetCallerInfo;
import com.selvirex.fun_call.objects.receive.RegisterReceived;
import com.selvirex.fun_call.objects.send.JsonRegisterCode;
import com.selvirex.fun_call.utiles.ApiInterceptor;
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

import java.util.Locale;

public class ActivityChangeNumber extends Activity{

    private RadioButton defaultNumberButton, myNumberButton;
    private EditText numberInput, codeInput;
    private Spinner countrySpinner;
    private ImageView countryFlag, sendButton;
    private CountryAdapter countryAdapter;
    /**
     * Entries of the countryCodes resource, each split on "," into a dialing code (first field)
     * and a country code (second field) by findCountryCode and getSelectedCountryCode.
     */
    private String[] countryCodes;
    /**
     * Counts code submissions since the last "register_success". onSendCode hides the code row on
     * the third one and warns on any later one, and a success resets the count to 0.
     */
    private int registerAttempts;
    private RelativeLayout codeLayout;
    private TextView explainText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_number);

        // Must be loaded before setupScreen, because detectCountry and the number watcher read it
        // through setupCountrySpinner and findCountryCode.
        countryCodes = getResources().getStringArray(R.array.countryCodes);

        bindViews();
        setupScreen();
    }

    @Override
    protected void onStart() {
        super.onStart();

        GoogleAnalytics.getInstance(this).reportActivityStart(this);

        // onSendRegister disables the button until the server answers, so it is also re-enabled
        // each time the screen starts.
        if(sendButton != null) sendButton.setEnabled(true);
    }

    @Override
    protected void onStop() {
        super.onStop();

        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * Stores "default" as the caller id type, which setupScreen reads back to check the matching
     * radio button the next time the screen opens.
     */
    public void onChangeNumberDefault(View v){
        PreferencesManager.getInstance(currentActivity()).setCallerIdType("default");

        MyApp.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("ActivityChangeNumber")
                .setAction("NumberTypeSelected")
                .setLabel("Default")
                .build());
    }

    /**
     * Stores "my_number", the same value a "register_success" answer writes.
     */
    public void onChangeNumberMy(View v){
        PreferencesManager.getInstance(currentActivity()).setCallerIdType("my_number");

        MyApp.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("ActivityChangeNumber")
                .setAction("NumberTypeSelected")
                .setLabel("My")
                .build());
    }

    public void onCountrySpinner(View v){
        // Opens the spinner's dropdown in code; the choice made there goes through the listener
        // set in setupCountrySpinner.
        countrySpinner.performClick();


        MyApp.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("ActivityChangeNumber")
                .setAction("Country")
                .setLabel("click")
                .build());
    }

    public void onSendRegister(View v){
        // Numbers shorter than 7 characters, counting any "+" or spaces typed, get a toast and
        // send no request.
        if(numberInput.getText().toString().length() < 7)
            Toast.makeText(this, getString(R.string.main_enter_recipient_number),
                    Toast.LENGTH_LONG).show();
        else {
            // Stays disabled until the server answers, so repeated taps send no repeated requests.
            sendButton.setEnabled(false);


            // The empty code marks the first step; the "create_success" branch in registerNumber
            // then shows the code row.
            registerNumber(numberInput.getText().toString(), "");

            MyApp.tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ActivityChangeNumber")
                    .setAction("Register")
                    .setLabel("click")
                    .build());

        }
    }

    public void onSendCode(View v){
        // Codes shorter than 4 characters are refused; the toast reuses the number prompt string.
        if(codeInput.getText().toString().length() < 4)
            Toast.makeText(this, getString(R.string.main_enter_recipient_number),
                    Toast.LENGTH_LONG).show();
        else {

            // Sends the code with an empty number, while the country is still read from the
            // spinner.
            registerNumber("", codeInput.getText().toString());

            // The count rises after the request is queued, so the third code is still sent before
            // the row hides: the count goes 1, 2, 3, and 3 hides it. A fourth send reaches the
            // toast only if a later "create_success" shows the row again.
            registerAttempts++;
            if(registerAttempts == 3) codeLayout.setVisibility(View.GONE);
            else if(registerAttempts > 3){
                Toast.makeText(getApplicationContext(), getString(R.string.register_code_3_times), Toast.LENGTH_LONG).show();
            }

            MyApp.tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("ActivityChangeNumber")
                    .setAction("CodeSend")
                    .setLabel("click")
                    .build());
        }
    }

    // start all elements of the screen
    private void setupScreen(){
        JsonGetCallerInfo callerInfo = PreferencesManager.getInstance(currentActivity()).getCallerInfo();
        // Without registration data the screen has nothing to show, so the activity finishes and
        // none of the setup below runs.
        if(callerInfo != null && callerInfo.register_callerid != null) {

            // A type other than these two values leaves both radio buttons unchecked.
            switch (PreferencesManager.getInstance(currentActivity()).getCallerIdType()){
                case "my_number":
                    myNumberButton.setChecked(true);
                    break;
                case "default":
                    defaultNumberButton.setChecked(true);
                    break;
                default:
                    break;
            }

            // Recomputes the country while the number is typed, but only for numbers in
            // international form.
            numberInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String inputNumber = s.toString();

                    // replace drops every "+" in the text, while replaceFirst drops only the
                    // leading "00". For example, "0044 20" becomes "44 20", and a number with
                    // neither prefix leaves the spinner untouched.
                    if(inputNumber.startsWith("+"))
                        inputNumber = inputNumber.replace("+", "");
                    else if(inputNumber.startsWith("00"))
                        inputNumber = inputNumber.replaceFirst("00", "");
                    else
                        return;


                    // When no prefix matches, the result is empty and setupCountrySpinner returns
                    // without changes.
                    String countryCode = findCountryCode(inputNumber);
                    setupCountrySpinner(countryCode);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Sets the first spinner selection, which registerNumber needs because it reads the
            // country from the spinner.
            detectCountry();

            showMyNumber(callerInfo.register_callerid.user_number);
            explainText.setText(getString(R.string.register_cost_explain, callerInfo.register_callerid.register_price));
        } else finish();
    }

    private void bindViews() {
        defaultNumberButton = (RadioButton) findViewById(R.id.rb_default_number);
        myNumberButton = (RadioButton) findViewById(R.id.rb_my_number);

        numberInput = (EditText) findViewById(R.id.et_change_number_register);
        codeInput = (EditText) findViewById(R.id.et_change_number_code_register);

        countrySpinner = (Spinner) findViewById(R.id.sp_country);
        countryFlag = (ImageView) findViewById(R.id.iv_country);
        codeLayout = (RelativeLayout)findViewById(R.id.rl_change_number_register_code_send);

        sendButton = (ImageView)findViewById(R.id.iv_register_send);

        explainText = (TextView)findViewById(R.id.tv_change_number_register_explain);
    }

    /**
     * An empty or null number disables the own-number button and shows placeholder text, so that
     * choice stays unavailable until a number is registered.
     */
    private void showMyNumber(String user_number) {
        if(!TextUtils.isEmpty(user_number)){
            myNumberButton.setEnabled(true);
            myNumberButton.setText(user_number);
        } else {
            myNumberButton.setEnabled(false);
            myNumberButton.setText(getString(R.string.change_number_my_number));
        }
    }

    // set up the country spinner
    private void setupCountrySpinner(String countryCode){

        if(countryCode.length()<1) return;

        // A fresh adapter is built on every call, which resets the selection until the lookup
        // below sets it again.
        countryAdapter = new CountryAdapter(ActivityChangeNumber.this, countryCodes);
        countrySpinner.setAdapter(countryAdapter);
        // indexOfCountry is a case-sensitive substring match, so the code is upper-cased first. A
        // result of -1 leaves the selection and the flag unchanged.
        int spinnerPosition = indexOfCountry(countryCodes, countryCode.toUpperCase(Locale.ENGLISH));
        if(spinnerPosition>=0) {
            countrySpinner.setSelection(spinnerPosition);
            int resourceId = countryAdapter.getFlagResId(spinnerPosition);
            // A resource id of 0 or less means there is no flag, so the current image stays.
            if(resourceId > 0) countryFlag.setImageResource(resourceId);
        }
        // Later selections update the flag and save the country as the calling country; a country
        // without a flag id is not saved.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int spinnerPosition, long id) {
                int resourceId = countryAdapter.getFlagResId(spinnerPosition);
                if(resourceId > 0){
                    countryFlag.setImageResource(resourceId);
                    PreferencesManager.getInstance(ActivityChangeNumber.this).setCallingCountry(countryAdapter.getCountryCode(spinnerPosition));
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    // auto select country according to SIM
    private void detectCountry() {
        // An empty SIM country becomes "zz" before being passed to getCallingCountry. A "zz"
        // answer falls back to "us", so the spinner always receives a non-empty code.
        String countrySim = CommonUtils.getSimCountryIso(this);
        if(countrySim.length() <= 0) countrySim = "zz";
        String defaultCountryByLoc = PreferencesManager.getInstance(this).getCallingCountry(countrySim);
        if(defaultCountryByLoc.equals("zz")){
            setupCountrySpinner("us");
        } else setupCountrySpinner(defaultCountryByLoc);
    }

    // find country code (2 letters) according to phone number
    private String findCountryCode(String inputNumber) {
        // Prefixes are tried shortest first and the first match returns, so a 1-digit code beats
        // longer ones. For "4420" the loop tests "4", then "44", then "442" and stops before the
        // fourth digit; empty input returns "".
        String countryCode = "";
        // try prefixes of 1 to 3 digits
        for(int number=1; number<inputNumber.length() + 1; number++){
            if(number < 4){   // prefixes of up to 3 digits
                String potentialNumber = inputNumber.substring(0, number);

                if(potentialNumber.length() < 4) {
                    for(String countryCodeString : countryCodes){
                        String countryCodeSplited[] = countryCodeString.split(",");
                        String codeString = countryCodeSplited[0].trim().toLowerCase(Locale.ENGLISH);
                        String countryString = countryCodeSplited[1].trim().toLowerCase(Locale.ENGLISH);
                        if(codeString.equals(potentialNumber))
                            return countryString;
                    }

                }
            } else break;   // no need to continue for over 3 digits potential number
        }

        return countryCode;
    }

    // index of current spinner country
    private int indexOfCountry(String[] arrayString, String codeToFind) {
        // Returns -1 when no entry contains the code. The first entry containing it wins, even if
        // the code only appears inside a longer field.
        int index = -1;
        for(int arrayIndex=0; arrayIndex<arrayString.length; arrayIndex++){
            if(arrayString[arrayIndex].contains(codeToFind)){
                index = arrayIndex;
                break;
            }
        }
        return index;
    }

    // get selected country code from spinner
    private String getSelectedCountryCode() {
        // Needs a selected item; returns the second comma field, lower-cased but not trimmed.
        String currentCountry = countrySpinner.getSelectedItem().toString();
        return currentCountry.split(",")[1].toLowerCase(Locale.ENGLISH);
    }

    // return the current activity
    private Activity currentActivity() {
        return ActivityChangeNumber.this;
    }

    /**
     * Retrofit builds this from the annotations: a POST to register_user.php under the base URL,
     * with the body serialised to JSON by the Gson converter.
     */
    private interface RegisterService {
        @POST("register_user.php")
        Call<RegisterReceived> registerUser(@Body JsonRegisterCode body);
    }

    // calling server for the entered register number
    private void registerNumber(String number, String register_code) {
        // Both onResponse and onFailure dismiss this dialog and re-enable the send button.
        CommonUtils.showProgressDialog(ActivityChangeNumber.this, "", false);

        JsonRegisterCode jsonRegisterCode = new JsonRegisterCode();
        jsonRegisterCode.country = getSelectedCountryCode();
        jsonRegisterCode.email = PreferencesManager.getInstance(ActivityChangeNumber.this).getEmail();
        jsonRegisterCode.number = number;
        jsonRegisterCode.register_code = register_code;

        // A new OkHttp client with ApiInterceptor and a new Retrofit instance are built on every
        // call.
        OkHttpClient okHttpClient = new OkHttpClient.Builder().addInterceptor(new ApiInterceptor()).build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.voiceapp.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build();
        RegisterService service = retrofit.create(RegisterService.class);

        final Call<RegisterReceived> call = service.registerUser(jsonRegisterCode);
        // enqueue runs the request off the main thread, and Retrofit on Android delivers the
        // callbacks on the main thread, which lets them update views.
        call.enqueue(new Callback<RegisterReceived>() {
            @Override
            public void onResponse(Call<RegisterReceived> call, Response<RegisterReceived> response) {
                CommonUtils.dismissProgressDialog();
                sendButton.setEnabled(true);
                // Only HTTP 200 is read as an answer; any other code shows the no-connection popup
                // even though the server replied.
                if(response.code() == 200){
                    RegisterReceived registerReceived = response.body();
                    // A missing body, a missing status, or a status not listed below ends with
                    // only the dialog closed and the button re-enabled.
                    if(registerReceived != null && registerReceived.status != null) {
                        switch (registerReceived.status){
                            case "create_success":

                                CommonUtils.startPopup(ActivityChangeNumber.this, getString(R.string.wait_for_call_code));
                                codeLayout.setVisibility(View.VISIBLE);
                                break;
                            case "register_success":
                                // The returned number becomes the own-number label and is checked
                                // and stored as "my_number", matching what onChangeNumberMy
                                // writes.
                                showMyNumber(registerReceived.user_number);
                                myNumberButton.setChecked(true);
                                registerAttempts = 0;
                                codeLayout.setVisibility(View.GONE);
                                PreferencesManager.getInstance(currentActivity()).setCallerIdType("my_number");

                                CommonUtils.startPopup(ActivityChangeNumber.this, getString(R.string.register_registered));
                                break;
                            case "error":
                                // The server's display_text is shown as is.
                                CommonUtils.startPopup(ActivityChangeNumber.this, registerReceived.display_text);
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    CommonUtils.startPopup(ActivityChangeNumber.this, getString(R.string.no_internet_connection));
                }
            }
            @Override
            public void onFailure(Call<RegisterReceived> call, Throwable t) {
                // A request that can't get through says so, as a non-200 answer does, and the
                // number can be sent again.
                CommonUtils.dismissProgressDialog();
                sendButton.setEnabled(true);
                CommonUtils.startPopup(ActivityChangeNumber.this, getString(R.string.no_internet_connection));
            }
        });

    }

}
