/*
 * Picks a working VoIP backend from an ordered list of extensions and then routes call controls to
 * it. The backend is either the SIP phone object from the application or an IAX2 service bound by
 * explicit intent. start resets the list state and calls connectNextExtension, which starts one
 * backend. That backend's failure callbacks call back into the same method, so the next extension
 * is tried. The provider string chosen there decides which branch dial, hangup, sendDtmf and the
 * listener setters take, so start must run first. The IAX branches share iaxCallActive with
 * background polling threads, and destroy ends the whole process.
 */
package com.selvirex.fun_call.voip;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.selvirex.fun_call.objects.receive.VoipExtension;
import com.selvirex.fun_call.utiles.CommonUtils;
import com.selvirex.fun_call.utiles.MyApp;
import com.selvirex.fun_call.utiles.PreferencesManager;

import java.util.ArrayList;

import org.welrivel.sdk.AbtoApplication;
import org.welrivel.sdk.AbtoPhone;
import org.welrivel.sdk.AbtoPhoneCfg;
import org.welrivel.sdk.OnCallConnectedListener;
import org.welrivel.sdk.OnCallDisconnectedListener;
import org.welrivel.sdk.OnInitializeListener;
import org.welrivel.sdk.OnRegistrationListener;
import org.welrivel.sdk.OnRemoteAlertingListener;
import org.welrivel.utils.codec.Codec;
import org.oblezo.iax2.IAX2Service;
import org.oblezo.iax2.IAX2ServiceAPI;

/**
 * The warnings are suppressed because some members, such as iaxService's connection callbacks and
 * the interfaces, are used only from outside the class.
 */
@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class VoipManager implements ServiceConnection {
    private static final String TAG = VoipManager.class.getSimpleName();
    // Lazily created in getInstance; every caller shares one manager and therefore one provider
    // and one set of backend references.
    private static VoipManager instance;
    // Set by start and read in list order; the index below points at the next entry to try, not
    // the one in use.
    private ArrayList<VoipExtension> extensions;
    private int extensionIndex;
    private Activity activity;
    // Starts empty, so dial, hangup, sendDtmf and both listener setters match no case and do
    // nothing until connectNextExtension has picked a provider.
    private String provider = "";
    private AbtoPhone abtoPhone;
    // Remembers the last speaker request, but only one made while abtoPhone existed; with the IAX
    // backend it keeps its previous value.
    private boolean speakerOn;
    // Set and cleared only by the binder callbacks below, so it stays null between bindService and
    // onServiceConnected.
    private IAX2ServiceAPI iaxService = null;
    // Volatile because dial and hangup write it on the caller's thread while the polling threads
    // in the listener setters read it as their loop condition.
    private volatile boolean iaxCallActive = false;

    // Tries the extension at extensionIndex and is called again from every failure callback, so
    // each failure falls through to the next entry in list order; once every entry has been tried
    // the progress dialog is closed and nothing more is tried.
    private void connectNextExtension() {
        if (extensionIndex >= extensions.size()) {
            CommonUtils.dismissProgressDialog();
            return;
        }
        VoipExtension extension = extensions.get(extensionIndex);
        // The index moves on before dispatch because the FAIL and registration-failed callbacks
        // re-enter this method and must find the following entry; with 3 entries, index 2 becomes
        // 3 and ends the tries.
        extensionIndex++;
        // A null provider would throw here, since a string switch dereferences its value; any
        // value other than the two known ones skips the entry by recursing.
        switch (extension.provider) {
            case "voipsipsdk":
                provider = "voipsipsdk";
                startAbtoPhone(extension);
                break;
            case "iaxsdk":
                provider = "iaxsdk";
                startIaxService(extension);
                break;
            default:
                connectNextExtension();
                break;
        }
    }

    private void startIaxService(VoipExtension extension) {
        Log.d(TAG, "IAX onRegistered");
        //Start Voip Service
        Intent intent = new Intent().setClassName("com.selvirex.fun_call", "org.oblezo.iax2.IAX2Service");
        intent.putExtra("voip_extension", extension);
        // bindService returns before the connection exists; iaxService is filled in later by
        // onServiceConnected.
        activity.bindService(intent, this, Activity.BIND_AUTO_CREATE);

        // The dialog closes as soon as the bind is requested, so the IAX path never falls through
        // to a later extension.
        CommonUtils.dismissProgressDialog();
        MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("VoipManager").setAction("Voip SDK").setLabel("IAX").build());
    }

    private void startAbtoPhone(final VoipExtension extension) {
        // The phone object comes from the application class, so the Activity's application must be
        // an AbtoApplication or this cast throws ClassCastException.
        abtoPhone = ((AbtoApplication) activity.getApplication()).getAbtoPhone();
        abtoPhone.setInitializeListener(
                new OnInitializeListener() {
                    @Override
                    public void onInitializeState(InitializeState state,
                                                  String message) {
                        // Only FAIL and SUCCESS change anything; START, WARNING and INFO are
                        // logged and otherwise ignored.
                        switch (state) {
                            case START:
                                Log.d(TAG, "mAbtoPhone Initialize START");
                                break;
                            case FAIL:
                                Log.d(TAG, "mAbtoPhone Initialize FAIL");
                                connectNextExtension();
                                break;
                            case SUCCESS:
                                Log.d(TAG, "mAbtoPhone Initialize SUCCESS");
                                // The registration listener is attached before addAccount and
                                // register so that the outcome of this registration is delivered
                                // to it.
                                abtoPhone.setRegistrationStateListener(
                                        new OnRegistrationListener() {
                                            @Override
                                            public void onUnRegistered(long accId) {
                                                Log.d(TAG, "mAbtoPhone onUnRegistered");
                                            }

                                            @Override
                                            public void onRegistered(long accId) {
                                                Log.d(TAG, "mAbtoPhone Registered");
                                                MyApp.tracker.send(new HitBuilders.EventBuilder().setCategory("VoipManager").setAction("Voip SDK").setLabel("ABTO").build());
                                                provider = "voipsipsdk";
                                                CommonUtils.dismissProgressDialog();
                                                // Detaching the listener after success means a later
                                                // registration failure no longer calls
                                                // connectNextExtension and cannot switch away from a
                                                // working backend.
                                                abtoPhone.setRegistrationStateListener(null);
                                            }

                                            @Override
                                            public void onRegistrationFailed(long accId,
                                                                             int statusCode,
                                                                             String statusText) {
                                                Log.d(TAG, "mAbtoPhone Registration Failed");
                                                connectNextExtension();
                                            }
                                        });
                                // The user's email from preferences is passed alongside the
                                // extension's server, user and password.
                                abtoPhone.getConfig()
                                        .addAccount(extension.server, extension.user,
                                                extension.pass, null, PreferencesManager.getInstance(activity).getEmail(),
                                                300, true);
                                // An exception thrown by register is only printed, so falling back
                                // to the next extension happens only through onRegistrationFailed
                                // or an initialize FAIL.
                                try {
                                    abtoPhone.register();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case WARNING:
                                Log.d(TAG, "mAbtoPhone Initialize WARNING");
                                break;
                            case INFO:
                                Log.d(TAG, "mAbtoPhone Initialize INFO");
                                break;
                        }
                    }
                });

        AbtoPhoneCfg config = abtoPhone.getConfig();
        // The five codecs get distinct priority values spaced 50 apart, which fixes their relative
        // order for negotiation.
        config.setCodecPriority(Codec.G729, (short) 250);
        config.setCodecPriority(Codec.PCMU, (short) 200);
        config.setCodecPriority(Codec.GSM, (short) 150);
        config.setCodecPriority(Codec.PCMA, (short) 100);
        config.setCodecPriority(Codec.speex_16000, (short) 50);
        // The port must be a decimal integer string; otherwise NumberFormatException escapes to
        // the caller of start before initialize is reached.
        config.setSipPort(Integer.parseInt(extension.port));
        config.setRegisterTimeout(4000);
        config.setHangupTimeout(3000);
        // Called last, after the listener and the config are in place; its result arrives through
        // onInitializeState above.
        abtoPhone.initialize(true);
        Log.d(TAG, "mAbtoPhone Initialize...");
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Wraps the binder in the AIDL proxy that dial and hangup use for the IAX backend.
        iaxService = IAX2ServiceAPI.Stub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        iaxService = null;
    }

    // With the SIP backend only onCallConnected and onCallDisconnected are ever called;
    // onCallPending comes only from the IAX polling thread.
    public interface CallStateListener {
        void onCallPending();
        void onCallConnected();
        void onCallDisconnected();
    }

    public interface StatusListener {
        void onStatus(String status);
    }

    // Synchronized so that two threads calling this for the first time cannot create two
    // instances.
    public static synchronized VoipManager getInstance() {
        if (instance == null) {
            instance = new VoipManager();
        }
        return instance;
    }

    // An empty list closes the progress dialog at once, as when every extension has failed.
    public void start(ArrayList<VoipExtension> extensionList, Activity activity) {
        extensions = extensionList;
        this.activity = activity;
        extensionIndex = 0;
        CommonUtils.showProgressDialog(this.activity, "", true);
        connectNextExtension();
    }

    // The request is ignored, and speakerOn left unchanged, when no SIP phone object exists; a
    // RemoteException from the phone is only printed.
    public void setSpeakerphoneOn(boolean speaker) {
        if (abtoPhone != null) {
            speakerOn = speaker;
            try {
                abtoPhone.setSpeakerphoneOn(speaker);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isSpeakerphoneOn() {
        return speakerOn;
    }

    public void dial(String number) {
        switch (provider) {
            case "voipsipsdk":
                if (abtoPhone != null) {
                    try {
                        // The call goes out on whichever account the phone reports as current,
                        // which is the one added during registration.
                        abtoPhone.startCall(number, abtoPhone.getCurrentAccountId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case "iaxsdk":
                try {
                    iaxService.dial(number);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Set even if the dial throws; this flag is what lets the IAX polling loops in the
                // listener setters run.
                iaxCallActive = true;
                break;
        }
    }

    public void hangup() {
        switch (provider) {
            case "voipsipsdk":
                if (abtoPhone != null) {
                    try {
                        abtoPhone.hangUp();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case "iaxsdk":
                try {
                    iaxService.hangup();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Clearing the flag stops both IAX polling threads within about a second, at their
                // next loop check.
                iaxCallActive = false;
                break;
        }
    }

    public void sendDtmf(char digit) {
        switch (provider) {
            case "voipsipsdk":
                if (abtoPhone != null) {
                    try {
                        abtoPhone.sendTone(digit);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case "iaxsdk":
                // The IAX tone goes through the service's static call object rather than the bound
                // interface, and it is skipped when there is no call.
                if (IAX2Service.call != null) {
                    IAX2Service.call.sendDtmf(digit);
                }
                break;
        }
    }

    // Must be called after start has picked a provider. With the SIP backend it replaces any
    // listeners set earlier. With IAX it must follow dial, because a loop that finds iaxCallActive
    // false exits at once.
    public void setCallStateListener(final CallStateListener callStateListener) {
        switch (provider) {
            case "voipsipsdk":
                if (abtoPhone != null) {
                    abtoPhone.setCallConnectedListener(new OnCallConnectedListener() {
                        @Override
                        public void onCallConnected(String remoteContact) {
                            callStateListener.onCallConnected();
                        }
                    });

                    abtoPhone.setCallDisconnectedListener(new OnCallDisconnectedListener() {
                        @Override
                        public void onCallDisconnected(String remoteContact, int statusCode, int inviteState) {
                            callStateListener.onCallDisconnected();
                        }
                    });
                }
                break;
            case "iaxsdk":
                // Every call starts a new thread, and the listener is invoked from it rather than
                // from the main thread; the state is polled once per second and connected is
                // reported only when the call becomes connected.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean wasConnected = false;
                        while (iaxCallActive) {
                            if (IAX2Service.call != null) {
                                String status = IAX2Service.call.getStatus();
                                // Example: statuses seen over three seconds as a ringing status,
                                // then a connected status twice give onCallPending, then
                                // onCallConnected, then nothing on the third pass.
                                boolean connected = status != null && status.contains("connected");
                                if (connected && !wasConnected) {
                                    callStateListener.onCallConnected();
                                } else if (!connected) {
                                    callStateListener.onCallPending();
                                }
                                wasConnected = connected;
                            } else {
                                // While the static call object is null, onCallDisconnected fires
                                // on every one-second pass until iaxCallActive is cleared.
                                callStateListener.onCallDisconnected();
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();
                break;
        }
    }

    public void setStatusListener(final StatusListener statusListener) {

        switch (provider) {
            case "voipsipsdk":
                if (abtoPhone != null) {
                    abtoPhone.setRemoteAlertingListener(new OnRemoteAlertingListener() {
                        @Override
                        public void onRemoteAlerting(long accId, int statusCode) {
                            // Code 100 maps to "Connecting..."; both 180 and 183 map to
                            // "Dialing..."; any other code reports nothing.
                            switch (statusCode) {
                                case 100:
                                    statusListener.onStatus("Connecting...");
                                    break;
                                case 180:
                                    statusListener.onStatus("Dialing...");
                                    break;
                                case 183:
                                    statusListener.onStatus("Dialing...");
                                    break;
                            }
                        }
                    });
                }
                break;
            case "iaxsdk":
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Same one-second poll as the call state loop, with the same need for dial
                        // to have set iaxCallActive first; a status is reported when it changes.
                        String reported = null;
                        while (iaxCallActive) {
                            if (IAX2Service.call != null) {
                                String status = IAX2Service.call.getStatus();
                                // Example: a ringing status reports "Dialing..." once, repeats of
                                // it report nothing, and the first status containing "connected"
                                // reports "Answered".
                                String shown = status != null && status.contains("connected") ? "Answered" : "Dialing...";
                                if (!shown.equals(reported)) {
                                    statusListener.onStatus(reported = shown);
                                }
                            }
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();
                break;
        }
    }

    public void destroy() {
        if (activity != null) {
            try {
                // Unbinding when nothing was bound throws; the catch absorbs this for the SIP
                // path, where no service was bound.
                activity.unbindService(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (abtoPhone != null) {
            try {
                // The phone is destroyed only if it is active, but its listeners are cleared
                // either way so that the anonymous callbacks no longer point back into this
                // manager.
                if (abtoPhone.isActive()) {
                    abtoPhone.destroy();
                }
                abtoPhone.setInitializeListener(null);
                abtoPhone.setRegistrationStateListener(null);
                abtoPhone.setCallConnectedListener(null);
                abtoPhone.setCallDisconnectedListener(null);
                abtoPhone.setOnCallHeldListener(null);
                abtoPhone.setRemoteAlertingListener(null);
                abtoPhone.setToneReceivedListener(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Terminates the whole process after cleanup, so nothing runs after destroy and the
        // singleton is never reused.
        System.exit(0);
    }
}
