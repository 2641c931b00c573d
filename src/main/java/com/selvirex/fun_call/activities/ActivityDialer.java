/*
 * Runs the in-call screen for a call that VoipManager carries. onCreate reads the number, pitch
 * and time limit from the launching intent. It then fills in the caller's name and picture, the
 * pitch buttons and the in-call sounds grid, and registers call-state and status listeners. Once
 * the call connects, a Timer counts the time limit down on the UI thread. A disconnect or the
 * hang-up button ends the call and finishes with RESULT_OK, and destroying the screen also hangs
 * up. Pitch and sound choices are posted to the server as JSON through Retrofit, keypad presses
 * reach the call as DTMF tones, and the proximity sensor covers the screen when something is near
 * it.
 */
package com.selvirex.fun_call.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import okhttp3.ResponseBody;
import okhttp3.OkHttpClient;

import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.selvirex.fun_call.R;
import com.selvirex.fun_call.adapters.InCallSoundsAdapter;
import com.selvirex.fun_call.objects.CallingContact;
import com.selvirex.fun_call.objects.InCallSounds;
import com.selvirex.fun_call.objects.receive.JsonGetCallerInfo;
import com.selvirex.fun_call.objects.send.JsonSendSounds;
import com.selvirex.fun_call.utiles.BodyEncodingInterceptor;
import com.selvirex.fun_call.utiles.CircularImageView;
import com.selvirex.fun_call.utiles.CommonUtils;
import com.selvirex.fun_call.utiles.MyApp;
import com.selvirex.fun_call.utiles.PreferencesManager;
import com.selvirex.fun_call.voip.VoipManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

import java.util.Timer;
import java.util.TimerTask;

public class ActivityDialer extends Activity implements SensorEventListener {

    /**
     * Obtained in onCreate and used only to register and unregister this activity as a listener
     * for proximitySensor.
     */
    private SensorManager sensorManager;
    private Sensor proximitySensor;

    /**
     * The five pitch buttons act as one single-choice group that selectButton keeps; the speaker
     * and keyboard buttons only show their on state through their background.
     */
    private ImageButton normalButton, lowestButton, lowButton, highButton, highestButton, speakerButton, keyboardButton;
    /**
     * proximityCover is shown and hidden by onSensorChanged; soundsHolder is shown exactly when
     * keyboardHolder is hidden, and the other way round.
     */
    private RelativeLayout proximityCover, soundsHolder;
    private LinearLayout keyboardHolder;
    private GridView soundsGrid;

    /**
     * The five pitch labels are recoloured together with their buttons, and keyboardText
     * accumulates every key pressed on the keypad.
     */
    private TextView callTimer, numberText, lowestText, lowText, regularText, highText, highestText, keyboardText;

    /**
     * Seconds left in the call, taken from the call_max_time extra; it is read and decremented
     * only on the UI thread, once per timer tick, and ends at -1 after 00:00 is shown.
     */
    private long remainingTime;
    private CircularImageView callImage;

    /**
     * Starts false, so the first tap on the keyboard button shows the keypad.
     */
    private boolean keyboardVisible;
    /**
     * Stays null until onCallConnected, which is why onDestroy checks it before cancelling.
     */
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // bindViews has to run before setupCall and disableSpeaker, because both use the view
        // fields.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialer);

        //get proximity sensor
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        bindViews();

        //Set up the call screen
        setupCall();

        // The call starts on the earpiece with the speaker button cleared; this also logs a
        // "Speaker off" analytics event.
        disableSpeaker();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        // While the screen is paused the display may sleep again; onResume sets the flag back.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sensorManager != null) {
            // Registering here and unregistering in onPause keeps the sensor active only while the
            // screen is in front; this is also what re-enables the cover after onProximityShow
            // turned it off.
            sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Runs on every way of leaving the screen; after endCall it is the second hangup for the
        // same call.
        disableSpeaker();
        VoipManager.getInstance().hangup();
        // The countdown ends with the screen.
        if (timer != null) timer.cancel();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Report the activity start to Analytics
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Report the activity stop to Analytics
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Cover the screen while something is close to the proximity sensor
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // Only a reading strictly inside (-max, max) counts as near. With a maximum range of
            // 5.0, a reading of 0 shows the cover, while a reading of exactly 5.0 hides it.
            if (event.values[0] > -event.sensor.getMaximumRange() &&
                    event.values[0] < event.sensor.getMaximumRange()) {
                proximityCover.setVisibility(View.VISIBLE);
            } else {
                proximityCover.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Tapping the cover removes it and stops listening, so it cannot come back until the next
     * onResume registers the sensor again.
     */
    public void onProximityShow(View view) {
        proximityCover.setVisibility(View.GONE);
        sensorManager.unregisterListener(this);
        MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("ActivityDialer").setAction("ProximityShow").setLabel("click").build());
    }

    /**
     * The empty body swallows the back key, so the screen closes only through hangupCall, a
     * disconnect or destruction.
     */
    @Override
    public void onBackPressed() {
        //prevent back
    }

    //Enable/Disable the speaker
    public void onSpeaker(View v) {
        // The speaker state is read from VoipManager instead of from a field here, so the toggle
        // follows the actual audio routing.
        if (VoipManager.getInstance().isSpeakerphoneOn()) {
            disableSpeaker();
        } else {
            enableSpeaker();
        }
    }

    //Display/Hide the keyboard
    public void onKeyboard(View view) {
        if (keyboardVisible) {
            hideKeyboard();
        } else {
            showKeyboard();
        }
    }

    public void hangupCall(View view) {
        endCall();
        MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("ActivityDialer").setAction("hangupCall").setLabel("click").build());
    }

    /**
     * The tapped button is highlighted before the request is sent, so the choice shows on screen
     * whatever the server answers. The catch only covers exceptions thrown while queuing the
     * request or logging, not network failures.
     */
    public void onDTMF(View view) {
        selectButton((ImageButton) view);
        //send the desired pitch to the server
        try {
            switch (view.getId()) {
                case R.id.rb_lowest:
                    sendPitch("lowest");
                    MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("ActivityDialer").setAction("Voices").setLabel("lowest").build());
                    break;
                case R.id.rb_low:
                    sendPitch("low");
                    MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("ActivityDialer").setAction("Voices").setLabel("low").build());
                    break;
                // The normal button sends "regular", the same word selectPitchButton maps back to
                // it.
                case R.id.rb_normal:
                    sendPitch("regular");
                    MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("ActivityDialer").setAction("Voices").setLabel("regular").build());
                    break;
                case R.id.rb_high:
                    sendPitch("high");
                    MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("ActivityDialer").setAction("Voices").setLabel("high").build());
                    break;
                case R.id.rb_highest:
                    sendPitch("highest");
                    MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("ActivityDialer").setAction("Voices").setLabel("highest").build());
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //when a key is pressed on the keyboard - send the matching dtmf code
    public void onKeyboardKeyPress(View view) {
        // Each button's text is appended to the keypad line, and its first character is sent as
        // the tone. The asterisk button always appends "*" and sends '*' whatever its label, so
        // pressing 1, 2 and then the asterisk shows "12*".
        String text = keyboardText.getText().toString();
        char chr = ((Button) view).getText().charAt(0);
        if (view.getId() == R.id.bt_key_asterisk) {
            text += "*";
            chr = '*';
        }else{
            text += ((Button) view).getText();
        }
        keyboardText.setText(text);
        VoipManager.getInstance().sendDtmf(chr);
    }

    //Find and assign all views
    private void bindViews() {
        // Every other method reads these fields, so this must run first in onCreate.
        callTimer = (TextView) findViewById(R.id.tv_call_timer);
        numberText = (TextView) findViewById(R.id.tv_call_number);
        proximityCover = (RelativeLayout) findViewById(R.id.rl_proximity_cover);
        keyboardButton = (ImageButton) findViewById(R.id.ib_keyboard);
        speakerButton = (ImageButton) findViewById(R.id.ib_speaker);
        soundsGrid = (GridView) findViewById(R.id.gv_in_call_sounds);
        lowestButton = (ImageButton) findViewById(R.id.rb_lowest);
        lowButton = (ImageButton) findViewById(R.id.rb_low);
        highButton = (ImageButton) findViewById(R.id.rb_high);
        highestButton = (ImageButton) findViewById(R.id.rb_highest);
        normalButton = (ImageButton) findViewById(R.id.rb_normal);
        lowestText = (TextView) findViewById(R.id.tv_lowest);
        lowText = (TextView) findViewById(R.id.tv_low);
        regularText = (TextView) findViewById(R.id.tv_regular);
        highText = (TextView) findViewById(R.id.tv_high);
        highestText = (TextView) findViewById(R.id.tv_highest);
        callImage = (CircularImageView) findViewById(R.id.civ_call_image);
        keyboardHolder = (LinearLayout) findViewById(R.id.ll_keyboard_holder);
        soundsHolder = (RelativeLayout) findViewById(R.id.rl_sounds_holder);
        keyboardText = (TextView) findViewById(R.id.tv_keyboard_text);
    }

    private void setupCall() {
        //get relevant data for the call from the activity arguments
        String callNumber = getIntent().getStringExtra("call_number");
        String pitch = getIntent().getStringExtra("call_pitch");
        remainingTime = getIntent().getIntExtra("call_max_time", 0);
        // The contact lookup only happens with READ_CONTACTS granted. It prefers the contact's
        // name over the phone number, and Glide shows the placeholder until the image loads or
        // when there is none. Without the permission the raw number is shown and no picture is
        // loaded.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            CallingContact contact = CommonUtils.getContactByPhone(activity(), callNumber);
            if (!TextUtils.isEmpty(contact.name)) {
                numberText.setText(contact.name);
            } else {
                numberText.setText(contact.phone);
            }
            Glide.with(activity())
                    .load(contact.image)
                    .placeholder(R.drawable.ic_user_round)
                    .into(callImage);

        } else {
            numberText.setText(callNumber);
        }

        // The label shows "dialing" until onCallConnected starts the countdown.
        callTimer.setText(R.string.dialing);

        //Select the desired pitch button
        selectPitchButton(pitch);

        //Fill the grid with the caller's in call sounds
        loadInCallSounds();

        // VoipManager may call these on another thread, so each callback that touches views hops
        // to the UI thread.
        VoipManager.getInstance().setCallStateListener(new VoipManager.CallStateListener() {
            @Override
            public void onCallPending() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }

            @Override
            public void onCallConnected() {
                //Call is now connected - count down the remaining time every second
                timer = new Timer();
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // When remainingTime reaches -1 the label stops changing, but the
                                // timer keeps ticking until onDestroy cancels it.
                                if (remainingTime >= 0) {
                                    callTimer.setText(DateUtils.formatElapsedTime(remainingTime--));
                                }
                            }
                        });
                    }
                }, 0, 1000);
            }

            @Override
            public void onCallDisconnected() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        endCall();
                    }
                });
            }
        });

        VoipManager.getInstance().setStatusListener(new VoipManager.StatusListener() {
            @Override
            public void onStatus(String status) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The status text is not used. Any status puts the label back to dialing,
                        // and during a countdown the next tick overwrites it within a second.
                        callTimer.setText(R.string.dialing);
                    }
                });
            }
        });
    }

    private Activity activity() {
        return this;
    }

    /**
     * The grid gets an adapter only when the stored caller info holds at least one sound;
     * otherwise it stays empty and has no click listener.
     */
    private void loadInCallSounds() {
        //Fill the grid using the info in the caller info object
        JsonGetCallerInfo callerInfo = PreferencesManager.getInstance(activity()).getCallerInfo();
        if (callerInfo != null && callerInfo.incall_sounds != null && callerInfo.incall_sounds.size() > 0) {
            InCallSoundsAdapter adapter = new InCallSoundsAdapter(this, callerInfo.incall_sounds);
            soundsGrid.setAdapter(adapter);
            soundsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    //send to the server the desired sound to play
                    JsonSendSounds jsonSendSounds = new JsonSendSounds();
                    // Each tap posts the user's email with the id of the tapped sound, and the
                    // analytics label uses that sound's text.
                    jsonSendSounds.email = PreferencesManager.getInstance(ActivityDialer.this).getEmail();
                    jsonSendSounds.sound_id = ((InCallSounds) parent.getItemAtPosition(position)).id;
                    postSounds(jsonSendSounds);
                    MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("ActivityDialer").setAction("Sounds").setLabel(((InCallSounds) parent.getItemAtPosition(position)).text).build());
                }
            });
        }
    }

    //send pitch modulation command to the server
    private void sendPitch(String pitch) {
        //send to the server the desired pitch modulation
        JsonSendSounds jsonSendSounds = new JsonSendSounds();
        // Reuses the sounds request body, filling set_pitch instead of sound_id, and posts it to
        // the same endpoint.
        jsonSendSounds.email = PreferencesManager.getInstance(this).getEmail();
        jsonSendSounds.set_pitch = pitch;
        postSounds(jsonSendSounds);
    }

    //select the desired button
    private void selectPitchButton(String pitch) {
        ImageButton selectedButton;
        switch (pitch) {
            case "lowest":
                selectedButton = lowestButton;
                break;
            case "low":
                selectedButton = lowButton;
                break;
            case "regular":
                selectedButton = normalButton;
                break;
            case "high":
                selectedButton = highButton;
                break;
            case "highest":
                selectedButton = highestButton;
                break;
            // Any pitch word not listed falls back to the normal button.
            default:
                selectedButton = normalButton;
        }
        selectButton(selectedButton);
    }

    //Highlight the desired button - by tinting it
    private void selectButton(ImageButton selectedButton) {
        // Every button and label is reset before one is highlighted, so exactly one pitch shows as
        // selected whichever one was selected before.
        int colorNotSelected = getResources().getColor(R.color.color_call_not_selected);
        //unselect all
        lowestButton.setSelected(false);
        lowButton.setSelected(false);
        normalButton.setSelected(false);
        highButton.setSelected(false);
        highestButton.setSelected(false);
        //unselect all font
        lowestText.setTextColor(colorNotSelected);
        lowText.setTextColor(colorNotSelected);
        regularText.setTextColor(colorNotSelected);
        highText.setTextColor(colorNotSelected);
        highestText.setTextColor(colorNotSelected);
        //unselect all buttons
        CommonUtils.tintDrawable(lowestButton.getDrawable(), colorNotSelected);
        CommonUtils.tintDrawable(lowButton.getDrawable(), colorNotSelected);
        CommonUtils.tintDrawable(normalButton.getDrawable(), colorNotSelected);
        CommonUtils.tintDrawable(highButton.getDrawable(), colorNotSelected);
        CommonUtils.tintDrawable(highestButton.getDrawable(), colorNotSelected);
        //select the desired button
        int colorMain = getResources().getColor(R.color.color_app_main);
        selectedButton.setSelected(true);
        CommonUtils.tintDrawable(selectedButton.getDrawable(), colorMain);
        //highlight the matching label
        switch (selectedButton.getId()) {
            case R.id.rb_lowest:
                lowestText.setTextColor(colorMain);
                break;
            case R.id.rb_low:
                lowText.setTextColor(colorMain);
                break;
            case R.id.rb_normal:
                regularText.setTextColor(colorMain);
                break;
            case R.id.rb_high:
                highText.setTextColor(colorMain);
                break;
            case R.id.rb_highest:
                highestText.setTextColor(colorMain);
                break;
        }
    }

    //Display the keyboard and hide the sounds pad
    private void showKeyboard() {
        // The keypad and the sounds pad share the space, so showing one always hides the other.
        keyboardButton.setBackgroundResource(R.drawable.custom_shape_circle_selected);
        keyboardHolder.setVisibility(View.VISIBLE);
        soundsHolder.setVisibility(View.GONE);
        keyboardVisible = true;
        MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("ActivityDialer").setAction("Keyboard").setLabel("on").build());
    }

    //Hide the keyboard and Display the sounds pad
    private void hideKeyboard() {
        // A background resource of 0 removes the highlight shape.
        keyboardButton.setBackgroundResource(0);
        soundsHolder.setVisibility(View.VISIBLE);
        keyboardHolder.setVisibility(View.GONE);
        keyboardVisible = false;
        MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("ActivityDialer").setAction("Keyboard").setLabel("off").build());
    }

    //Enable the speaker-phone
    private void enableSpeaker() {
        speakerButton.setBackgroundResource(R.drawable.custom_shape_circle_selected);
        VoipManager.getInstance().setSpeakerphoneOn(true);
        MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("ActivityDialer").setAction("Speaker").setLabel("on").build());

    }

    //Disable the speaker-phone
    private void disableSpeaker() {
        speakerButton.setBackgroundResource(0);
        VoipManager.getInstance().setSpeakerphoneOn(false);
        MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("ActivityDialer").setAction("Speaker").setLabel("off").build());
    }


    //End the current call - return OK result
    private void endCall() {
        // setResult comes before finish so the caller gets RESULT_OK with an empty intent. Since
        // finish only schedules the close, the hangup after it still runs at once, and onDestroy
        // later hangs up again and cancels the timer.
        System.gc();
        setResult(RESULT_OK, new Intent());
        this.finish();
        VoipManager.getInstance().hangup();
        System.gc();
    }

    /**
     * Retrofit interface for a single POST to send_incall_sounds.php, relative to the base URL,
     * whose body Gson writes as JSON.
     */
    private interface SoundsApi {
        @POST("send_incall_sounds.php")
        Call<ResponseBody> sendSounds(@Body JsonSendSounds jsonSendSounds);
    }

    private void postSounds(JsonSendSounds jsonSendSounds) {
        // A new OkHttpClient and Retrofit instance are built for each post, and
        // BodyEncodingInterceptor is applied to every request they send.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(new BodyEncodingInterceptor())
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api.voicepitch.example/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient)
                .build();
        SoundsApi api = retrofit.create(SoundsApi.class);
        Call<ResponseBody> call = api.sendSounds(jsonSendSounds);
        // The request runs asynchronously. Both callbacks are empty, so neither a response nor a
        // failure changes the screen.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
            }
        });
    }
}
