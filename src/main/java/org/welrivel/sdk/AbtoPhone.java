/*
 * Connects an Android app to a SIP service running in the background and turns the service's event
 * messages into listener callbacks. init builds the phone and registers broadcast receivers for
 * new call logs and device shutdown. initialize starts and binds the service, and the service
 * connection hands the service a Messenger wrapped around mHandler. Incoming events update shared
 * per-call state (the tracked call id, the hold flags and the local-hangup flag), and the
 * call-control wrappers act on that state through getActiveCallId. The remaining methods read and
 * change accounts, text messages and call logs through the application's content provider, attach
 * video surfaces, and run tasks on one static background thread.
 */
package org.welrivel.sdk;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.welrivel.api.AbtoPhoneMediaQuality;
import org.welrivel.api.ISipService;
import org.welrivel.api.SipCallSession;
import org.welrivel.api.SipManager;
import org.welrivel.api.SipMessage;
import org.welrivel.api.SipProfile;
import org.welrivel.api.SipUri;
import org.welrivel.db.DBProvider;
import org.welrivel.jni.pjsua;
import org.welrivel.jni.pjsua_call_vid_strm_op;
import org.welrivel.service.ABTOSipService;
import org.welrivel.utils.CallLog;
import org.welrivel.utils.Log;
import org.welrivel.utils.PreferencesWrapper;
import org.webrtc.videoengine.ViERenderer;

public class AbtoPhone {

    /**
     * Log tag for every message in this file, including the nested static receiver and executor
     * classes, which have no instance of their own.
     */
    private static final String THIS_FILE = "AbtoPhone";

    /**
     * Broadcast action that CallLogReceiver is registered for in init; the matching intent carries
     * the new row id under CALL_LOG_ID.
     */
    public static final String ACTION_CALL_LOG_ADDED = "org.welrivel.calllog.ACTION_CALL_LOG_ADDED";
    public static final String ACTION_SHUT_DOWN = "org.welrivel.action.ACTION_SHUT_DOWN";
    public static final String ACTION_REFRESH_CAPTURE = "org.welrivel.action.ACTION_REFRESH_CAPTURE";
    /**
     * Built in the constructor around mHandler and given to the service by setServiceMessenger, so
     * every service event ends up in mHandler.handleMessage.
     */
    private final Messenger mMessenger;
    /** Flag indicating whether we have called bind on the service. */
    private boolean mBound = false;
    private static final boolean debugLogging = false;
    /**
     * Static, so each new AbtoPhone overwrites it for all instances; init, getContext and every
     * content-provider query read this value.
     */
    private static Context mContext = null;
    /**
     * Stays null until onServiceConnected and is set back to null on an unexpected disconnect;
     * most wrappers check it and do nothing while it is null.
     */
    private ISipService mService = null;


    private AbtoPhoneCfg mCfg = null;
    /**
     * Only the SET_CALL_ID event sets this, and only a DISCONNECTED event carrying the same id
     * resets it. The getActiveCallId family returns it only while the service still lists a live
     * session with this id.
     */
    private int callId = INVALID_CALL_ID;
    private boolean isLocalHold = false;
    /**
     * Tracks whether a hold has been reported to the listener, so a resume is reported only after
     * a reported hold and not on every ordinary media update.
     */
    private boolean isHold = false;
    /**
     * Keeps start and stop calls paired: a second startRecording is ignored until stopRecording
     * runs, and stopRecording does nothing unless a recording was started.
     */
    private boolean isRecording = false;
    /**
     * Set by hangUp. When the matching DISCONNECTED event arrives, the handler writes it into the
     * call-log row and then clears it.
     */
    private boolean isLocalHangUp = false;
    private boolean isVideoMute = false;


    /**
     * Every listener may be null. The handler checks each one before calling it, so an event with
     * no listener is dropped, although the state changes tied to that event are still applied.
     */
    private OnInitializeListener mInitializeListener = null;
    private OnIncomingCallListener mIncomingCallListener = null;
    private OnCallConnectedListener mCallConnectedListener = null;
    private OnCallDisconnectedListener mCallDisconnectedListener = null;
    private OnCallHeldListener mOnCallHeldListener = null;
    private OnRegistrationListener mRegistrationListener = null;
    private OnTextMessageListener mInMessageListener = null;
    private OnTextMessageStatusListener mTextMessageStatusListener = null;
    private OnNetworkEventListener mNetworkEventListener = null;
    private OnPlayFinishedListener mPlayFinishedListener = null;
    private OnRemoteAlertingListener mRemoteAlertingListener = null;
    private OnCallErrorListener mCallErrorListener = null;
    private OnToneReceivedListener mToneReceivedListener = null;
    private OnCallLogAddedListener mCallLogAddedListener = null;
    private OnPresenceListener mPresenceListener = null;
    private OnCallTransferListener mCallTransferListener = null;
    private ZRTPEventHandler mZrtpEventHandler = null;

    /**
     * Surfaces created by setVideoWindows and attached again by refreshVideoView; the capturer is
     * the local preview and the renderer shows the remote video.
     */
    private SurfaceView capturer;
    private SurfaceView renderer;
    private ViewGroup capturerParent;
    private ViewGroup rendererParent;

    /**
     * Set by register() and unregister(), and cleared by each registration result event, so a
     * second bulk request is ignored until the first one has been answered.
     */
    private boolean registrationSent = false;
    //hold state of each call, keyed by call id
    private SparseBooleanArray callHoldStatus = new SparseBooleanArray();

    /**
     * Uses the same key string as STATUS_TEXT, so a bundle entry written under either constant is
     * read back by the other.
     */
    public static final String EXPIRES = AbtoPhone.STATUS_TEXT;
    public static final String REMOTE_CONTACT = "remote_contact";
    public static final String MESSAGE = "message";
    public static final String ACCOUNT_ID = "acc_id";
    public static final String CALL_ID = "call_id";
    public static final String CALL_LOG_ID = "call_log_id";
    public static final String CODE = "code";
    public static final String STATUS_CODE = "status_code";
    public static final String DTMF_TONE = "tone_digit";
    public static final String STATUS_TEXT = "status_text";
    public static final String NETWORK_TYPE = "network_type";
    public static final String NETWORK_CONNECTED = "is_connected";
    public static final String HOLD_STATUS = "is_held";
    public static final String IS_SECURE = "is_secure";
    public static final String ZRTP_SAS = "zrtp_sas";

    /**
     * Accepts an optional quoted display name, optional angle brackets, the scheme sip, sips or
     * tel, a user part up to '@' and a host part. For example, Desk <sip:100@pbx> matches with
     * groups Desk, sip, 100 and pbx. A bare 100@pbx fails because the scheme is required.
     */
    public static final String DESTINATION_PATTERN = "^(?:\")?([^<\"]*)(?:\")?[ ]*(?:<)?(sip(?:s)?|tel):([^@]+)@([^>]+)(?:>)?$";

    /**
     * VALUE DECLARATION
     */
    // Call established successfully
    public static final int CONFIRMED = 1;
    // Call is disconnected
    public static final int DISCONNECTED = 2;
    // Incoming call
    public static final int INCOMING = 0;
    // call in INVALID state
    public static final int INVALID_CALL_ID = -1;



    /** EVENTS DECLARATION**/
    // Call lifecycle events
    public static final int ON_MEDIA_STATE = 3;
    /**
     * The handler switches on these numbers together with INCOMING, CONFIRMED and DISCONNECTED,
     * which is why the whole set covers 0 to 19 with each value used once. A duplicate value would
     * send two events to the same case.
     */
    public static final int ON_INITIALIZE = 8;

    public static final int ON_REGISTERED = 4;
    public static final int ON_UNREGISTERED = 5;
    public static final int ON_REGISTRATION_FAILED = 6;

    public static final int ON_NETWORK_EVENT = 10;
    public static final int ON_PLAY_FINISHED = 11;
    public static final int ON_REMOTE_ALLERTING = 12;
    public static final int ON_CALL_ERROR = 13;
    public static final int ON_DTMF_RECEIVED = 14;
    public static final int ON_PAGER = 7;

    // States
    public static final int ON_SIP_RESTARTED = 9;
    /**
     * The only event that sets the tracked call id that the call-control methods depend on.
     */
    public static final int SET_CALL_ID = 15;
    public static final int ON_BUDDY_STATE = 16;
    public static final int ON_PAGER_STATUS = 17;
    public static final int ON_CALL_TRANSFER_STATUS = 18;
    public static final int ON_ZRTP_SHOW_SAS = 19;

    /**
     * Static and started once by createLooper; every AbtoPhoneExecutor posts its tasks to this one
     * thread, so tasks from all phones run one at a time.
     */
    private static HandlerThread executorThread;
    private AbtoPhoneExecutor mExecutor;


    /**
     * Service connection object. Is responsible for bind with service
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        // Only mService is cleared here, so the guarded wrappers become no-ops. mBound keeps its
        // value, which destroy still uses to decide whether to unbind.
        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service is lost unexpectedly.
            mService = null;
            Log.d(THIS_FILE, "service disconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Captured before mService is replaced, so the initialize event is sent only on a
            // first connection or on a reconnection after onServiceDisconnected, not on a repeat
            // callback while a service is already held.
            final boolean notify = mService == null;
            mService = ISipService.Stub.asInterface(service);
            // Must run after mService is assigned, because setServiceMessenger does nothing while
            // mService is null.
            setServiceMessenger();

            if (notify) {
                try {
                    // The SUCCESS event is posted only when the service reports itself created;
                    // otherwise no initialize callback comes from this path.
                    if (mService.isCreated()) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("init_state", OnInitializeListener.InitializeState.SUCCESS.getValue());
                        bundle.putString(MESSAGE, "Initialization success");
                        Message msg = Message.obtain();
                        msg.what = ON_INITIALIZE;
                        msg.getData().putAll(bundle);
                        try {
                            // Sending through the phone's own Messenger puts the event on
                            // mHandler's queue, so the initialize listener is called by the same
                            // dispatch and on the same thread as events from the service.
                            mMessenger.send(Message.obtain(msg));
                        } catch (RemoteException e) {
                            Log.w(this.getClass().getName(), "Exception sending message", e);
                        } catch (RuntimeException e) {
                            Log.w(this.getClass().getName(), "Exception Message.obtain", e);
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            Log.d(THIS_FILE, "service connected");
        }
    };

    /**
     * Uses the no-argument Handler constructor, so it is tied to the Looper of the thread that
     * builds AbtoPhone, and every listener below runs on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case ON_INITIALIZE:
                    // The state travels as an int and is turned back into the enum here. A value
                    // with no match is expected to come back null, and that case skips the
                    // listener.
                    OnInitializeListener.InitializeState initState = OnInitializeListener.InitializeState.valueOf(message.getData().getInt("init_state"));
                    if (mInitializeListener != null && initState != null) {
                        String initMessage = message.getData().getString(MESSAGE);
                        mInitializeListener.onInitializeState(initState, initMessage);
                    }
                    break;
                case CONFIRMED:
                    Log.d(THIS_FILE, "Call connected");
                    if (mCallConnectedListener != null) {
                        String remoteContact = message.getData().getString(REMOTE_CONTACT);
                        mCallConnectedListener.onCallConnected(remoteContact);
                        Log.d(THIS_FILE, "Call connected listener sent");
                    }
                    break;
                // The listener is told first, then the video windows are cleared. Per-call state
                // is reset only when the disconnected id equals the tracked one, so ending some
                // other call leaves the current call's hold and hangup flags alone.
                case DISCONNECTED: {
                    final int callLogId = message.getData().getInt(CALL_LOG_ID);
                    final int disconnectCallId = message.getData().getInt(CALL_ID);
                    int statusCode = message.getData().getInt(CODE);

                    if (mCallDisconnectedListener != null) {
                        String remoteContact = message.getData().getString(REMOTE_CONTACT);
                        mCallDisconnectedListener.onCallDisconnected(remoteContact, disconnectCallId, statusCode);
                    }
                    // Clears both surfaces when video is enabled; when video is disabled,
                    // setVideoWindows does nothing.
                    setVideoWindows(null, null);
                    Log.d(THIS_FILE, "callId = " + callId);
                    Log.d(THIS_FILE, "disconnectCallId = " + disconnectCallId);

                    if (callId == disconnectCallId) {
                        // Marks the call-log row given by the event's CALL_LOG_ID as ended
                        // locally. The flag is reset afterwards so the next call starts as not
                        // locally hung up.
                        if (isLocalHangUp) {
                            ContentValues cv = new ContentValues();
                            cv.put("is_local_hangup", isLocalHangUp ? 1 : 0);
                            ((AbtoApplication) mContext.getApplicationContext()).getContentProvider()
                                    .update(SipManager.CALLLOG_URI, cv, "_id=?", new String[]{"" + callLogId});
                            isLocalHangUp = false;
                        }
                        callHoldStatus.delete(callId);
                        Log.d(THIS_FILE, "hold receted");
                        isLocalHold = false;
                        isHold = false;
                        callId = INVALID_CALL_ID;
                    }
                    break;
                }
                case ON_MEDIA_STATE: {
                    final int status = message.getData().getInt(HOLD_STATUS);
                    // Worked out again on every media event, so it also drops back to false when
                    // the state changes to a remote hold or to active.
                    isLocalHold = status == OnCallHeldListener.HoldState.LOCAL_HOLD.getValue();
                    Log.d(THIS_FILE, "Media State: " + OnCallHeldListener.HoldState.getByValue(status).toString());

                    //reinit videoRenderer and capture
                    if (capturer != null && capturerParent != null) {
                        refreshVideoView();
                    }

                    // Every local or remote hold is passed to the listener. A non-hold state is
                    // passed on only when isHold shows a hold was reported before; for example,
                    // hold, active, active gives two callbacks, not three.
                    if (status == OnCallHeldListener.HoldState.LOCAL_HOLD.getValue() || status == OnCallHeldListener.HoldState.REMOTE_HOLD.getValue()) {
                        isHold = true;
                        if (mOnCallHeldListener != null) {
                            mOnCallHeldListener.onCallHeld(OnCallHeldListener.HoldState.getByValue(status));
                        }
                    } else {
                        if (isHold) {
                            Log.d(THIS_FILE, "unhold");
                            isHold = false;
                            if (mOnCallHeldListener != null) {
                                mOnCallHeldListener.onCallHeld(OnCallHeldListener.HoldState.getByValue(status));
                            }
                        }
                    }
                    break;
                }
                case ON_REGISTERED: {
                    // Each registration result clears the pending flag so that register or
                    // unregister can be sent again.
                    registrationSent = false;
                    long accountId = message.getData().getLong(ACCOUNT_ID);
                    // The account's active flag is saved through the config so that
                    // ShutdownReceiver can later tell whether it has to unregister.
                    SipProfile account = getConfig().getAccount(accountId);
                    if (account != null) {
                        account.active = true;
                        getConfig().updateAccount(account);
                    }
                    if (mRegistrationListener != null) {
                        mRegistrationListener.onRegistered(accountId);
                    }
                    break;
                }
                case ON_UNREGISTERED: {
                    registrationSent = false;
                    long accountId = message.getData().getLong(ACCOUNT_ID);
                    SipProfile account = getConfig().getAccount(accountId);
                    if (account != null) {
                        account.active = false;
                        getConfig().updateAccount(account);
                    }
                    if (mRegistrationListener != null) {
                        mRegistrationListener.onUnRegistered(accountId);
                    }
                    break;
                }
                case ON_REGISTRATION_FAILED: {
                    registrationSent = false;
                    // A failure clears the pending flag but leaves the stored active flag as it
                    // was.
                    long accountId = message.getData().getLong(ACCOUNT_ID);
                    if (mRegistrationListener != null) {
                        final int statusCode = message.getData().getInt(STATUS_CODE);
                        final String statusText = message.getData().getString(STATUS_TEXT);
                        mRegistrationListener.onRegistrationFailed(accountId, statusCode, statusText);
                    }
                    break;
                }
                case ON_PAGER:
                    if (mInMessageListener != null) {
                        String body = message.getData().getString(MESSAGE);
                        String remoteContact = message.getData().getString(REMOTE_CONTACT);
                        // For pager events the ACCOUNT_ID key holds a String, while the
                        // registration events read the same key as a long.
                        String fromUri = message.getData().getString(ACCOUNT_ID);
                        mInMessageListener.onTextMessageReceived(body, remoteContact, fromUri);
                    }
                    break;
                case INCOMING:
                    Log.d(THIS_FILE, "Incoming Call");
                    if (mIncomingCallListener != null) {
                        String remoteContact = message.getData().getString(REMOTE_CONTACT);
                        long accountId = message.getData().getLong(ACCOUNT_ID);
                        Log.d(THIS_FILE, "Incoming Call notify sent");
                        mIncomingCallListener.OnIncomingCall(remoteContact, accountId);

                    }
                    break;
                case ON_PLAY_FINISHED:
                    if (mPlayFinishedListener != null) {
                        mPlayFinishedListener.onPlayFinished();
                    }
                    break;
                case ON_NETWORK_EVENT:
                    if (mNetworkEventListener != null) {
                        final String networkType = message.getData().getString(NETWORK_TYPE);
                        final boolean isConnected = message.getData().getBoolean(NETWORK_CONNECTED);
                        mNetworkEventListener.onNetworkStateChanged(isConnected, networkType);
                    }
                    break;
                case ON_REMOTE_ALLERTING: {
                    if (mRemoteAlertingListener != null) {
                        long acc_id = message.getData().getLong(ACCOUNT_ID);
                        final int statusCode = message.getData().getInt(STATUS_CODE);

                        // When the event carries no account, the first account row from the
                        // content provider is reported instead.
                        if (acc_id == SipProfile.INVALID_ID) {
                            acc_id = getCurrentAccountId();
                        }
                        mRemoteAlertingListener.onRemoteAlerting(acc_id, statusCode);
                    }
                    break;
                }
                case ON_CALL_ERROR: {
                    if (mCallErrorListener != null) {
                        String remoteContact = message.getData().getString(REMOTE_CONTACT);
                        String reason = message.getData().getString(MESSAGE);
                        int error = message.getData().getInt(CODE);
                        mCallErrorListener.onCallError(remoteContact, error, reason);
                    }
                    break;
                }
                case ON_DTMF_RECEIVED: {
                    if (mToneReceivedListener != null) {
                        final int dTmf = message.getData().getInt(DTMF_TONE);
                        // The tone arrives as an int and is cast to a char; for example, 49
                        // becomes '1'.
                        mToneReceivedListener.onToneReceived((char)dTmf);
                    }
                    break;
                }
                case SET_CALL_ID: {
                    // If the key is missing, the tracked id becomes INVALID_CALL_ID rather than 0.
                    callId = message.getData().getInt(CALL_ID, INVALID_CALL_ID);
                    Log.d(THIS_FILE, "call Id = " + callId);
                    break;
                }
                case ON_BUDDY_STATE: {
                    if (mPresenceListener != null) {
                        String contact = message.getData().getString(REMOTE_CONTACT);
                        int statusCode = message.getData().getInt(STATUS_CODE);
                        String statusText = message.getData().getString(STATUS_TEXT);
                        // The status code is used directly as an index into
                        // PresenceStatus.values(), which matches setPresence sending ordinal(). An
                        // out-of-range code throws ArrayIndexOutOfBoundsException.
                        mPresenceListener.onPresenceChanged(contact, SipManager.PresenceStatus.values()[statusCode], statusText);
                    }
                    break;
                }

                case ON_PAGER_STATUS: {
                    if (mTextMessageStatusListener != null) {
                        // The message row id comes under the MESSAGE key as a long, and -1 means
                        // no message. getMessage returns null when the row is not found, and that
                        // null is passed on to the listener.
                        final long messageId = message.getData().getLong(MESSAGE);
                        if (messageId != -1) {
                            SipMessage sipMessage = getMessage(messageId);
                            mTextMessageStatusListener.onTextMessageStatus(sipMessage);
                        }
                    }
                    break;
                }
                case ON_CALL_TRANSFER_STATUS: {
                    if (mCallTransferListener != null) {
                        // This local variable hides the callId field, so transfer and ZRTP events
                        // never change the tracked call id.
                        final int callId = message.getData().getInt(CALL_ID);
                        final int statusCode = message.getData().getInt(STATUS_CODE);
                        final String statusText = message.getData().getString(STATUS_TEXT);
                        mCallTransferListener.onCallTransferState(callId, statusCode, statusText);
                    }
                    break;
                }
                case ON_ZRTP_SHOW_SAS: {
                    if (mZrtpEventHandler != null) {
                        final int callId = message.getData().getInt(CALL_ID);
                        final String authString = message.getData().getString(ZRTP_SAS);
                        mZrtpEventHandler.onZrtpSas(callId, authString);
                    }
                    break;
                }

                default:
                    Log.w(THIS_FILE, "Unknown event type");
            }
        }
    };

    private Handler demoTask = new Handler();
    /**
     * When posted, ends the active call through hangUp; a RemoteException is only printed.
     */
    private Runnable demoRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                hangUp();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    // ////////////////////////////////////
    // ///CREATION AND START FUNCTIONS////
    // ////////////////////////////////////

    private AbtoPhone(Context context) {
        // Field initializers have already run at this point, so mHandler exists when the Messenger
        // wraps it. Setting the static context here is what lets init use mContext right after
        // construction.
        mMessenger = new Messenger(mHandler);
        mContext = context;
        mCfg = new AbtoPhoneCfg(context);
    }

    // //////////////////
    // ///STARTERS////
    // //////////////////
    public static Context getContext() {
        return mContext;
    }


    /**
     * Has no null check, so mService must already be connected.
     */
    void startTransport() throws RemoteException {
        mService.createTransports();
    }

    /**
     * The only way to create a phone from outside this class. Both receivers keep a reference to
     * the new phone and are registered on the context the constructor has just stored.
     */
    static AbtoPhone init(Context context) {
        Log.init(context);
        AbtoPhone phone = new AbtoPhone(context);

        CallLogReceiver receiver = new CallLogReceiver(phone);
        IntentFilter actionCallLogAdded = new IntentFilter(AbtoPhone.ACTION_CALL_LOG_ADDED);
        mContext.registerReceiver(receiver, actionCallLogAdded);

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        intentFilter.addAction(ShutdownReceiver.ACTION_QUICKBOOT_POWEROFF);
        ShutdownReceiver shutdownReceiver = new ShutdownReceiver(phone);
        mContext.registerReceiver(shutdownReceiver, intentFilter);
        return phone;
    }

    /**
     * Binds service to activity for future control
     *
     * @param startSipServer If 'true', the service will be started as well
     */
    private void bindToService(boolean startSipServer, boolean startServiceSticky) {
        // The extras tell the service whether to start the SIP stack and whether to run sticky,
        // and BIND_AUTO_CREATE creates the service if it is not running.
        Intent intent = new Intent(mContext, ABTOSipService.class);
        intent.putExtra("startSip", startSipServer);
        intent.putExtra("SERVICE_START_STICKY", startServiceSticky);
        intent.setAction("org.welrivel.service.ABTOSipService");
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Registers handler for future service events
     */
    private void setServiceMessenger() {
        // The messenger travels inside an Intent extra; this is what routes every later service
        // event to mHandler.
        if (mService != null) {
            final Intent intent = new Intent("org.welrivel.action.SET_MESSENGER");
            intent.putExtra("EXTRA_MESSENGER", mMessenger);
            try {
                mService.addMessenger(intent);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }


    // //////////////////
    // ///GETTERS////
    // //////////////////
    public AbtoPhoneCfg getConfig() {
        return mCfg;
    }


    // //////////////////
    // ///LISTENERS////
    // //////////////////
    public void setInitializeListener(OnInitializeListener initializeListener) {
        this.mInitializeListener = initializeListener;
    }

    public void setRegistrationStateListener(OnRegistrationListener registrationListener) {
        this.mRegistrationListener = registrationListener;
    }

    public void setIncomingCallListener(OnIncomingCallListener incomingCallListener) {
        this.mIncomingCallListener = incomingCallListener;
    }

    public void setCallConnectedListener(OnCallConnectedListener callConnectedListener) {
        this.mCallConnectedListener = callConnectedListener;
    }

    public void setCallDisconnectedListener(OnCallDisconnectedListener callDisconnectedListener) {
        this.mCallDisconnectedListener = callDisconnectedListener;
    }

    public void setOnCallHeldListener(OnCallHeldListener onCallHeldListener) {
        this.mOnCallHeldListener = onCallHeldListener;
    }

    public void setInMessageListener(OnTextMessageListener textMessageListener) {
        this.mInMessageListener = textMessageListener;
    }

    public void setTextMessageStatusListener(OnTextMessageStatusListener textMessageStatusListener) {
        this.mTextMessageStatusListener = textMessageStatusListener;
    }

    public void setNetworkEventListener(OnNetworkEventListener networkEventListener) {
        this.mNetworkEventListener = networkEventListener;
    }

    public void setPlayFinishedListener(OnPlayFinishedListener playFinishedListener) {
        this.mPlayFinishedListener = playFinishedListener;
    }

    public void setCallErrorListener(OnCallErrorListener callErrorListener) {
        this.mCallErrorListener = callErrorListener;
    }

    public void setRemoteAlertingListener(OnRemoteAlertingListener remoteAlertingListener) {
        this.mRemoteAlertingListener = remoteAlertingListener;
    }

    public void setPresenceListener(OnPresenceListener presenceListener) {
        this.mPresenceListener = presenceListener;
    }

    public void setToneReceivedListener(OnToneReceivedListener toneReceivedListener) {
        this.mToneReceivedListener = toneReceivedListener;
    }

    public void setCallLogAddedListener(OnCallLogAddedListener callLogAddedListener) {
        this.mCallLogAddedListener = callLogAddedListener;
    }

    public void setCallTransferListener(OnCallTransferListener callTransferListener) {
        this.mCallTransferListener = callTransferListener;
    }

    public void setZrtpEventHandler(ZRTPEventHandler zrtpEventHandler) {
        this.mZrtpEventHandler = zrtpEventHandler;
    }

    /* OTHER METHODS */
    public boolean isActive() {
        // True only when the service is bound and reports itself created; a remote failure counts
        // as not active.
        return isCreated();
    }

    // //////////////////
    // ///MAIN STUFF////
    // //////////////////
    /**
     * Starts the service (not sticky).
     */
    public void initialize() {
        initialize(false);
    }

    /**
     * Restarts the SIP stack if the service is already bound, then (re)starts and binds the service.
     */
    public void initialize(boolean startWhenCrashed) {
        Log.d(THIS_FILE, "Start init");
        // When a service is already bound, the SIP stack inside it is restarted before the service
        // itself is stopped and started again.
        if (mService != null || mConnection == null) {
            restartSip();
        }
        Intent intent = new Intent(mContext, ABTOSipService.class);
        intent.putExtra("startSip", true);
        intent.putExtra("SERVICE_START_STICKY", startWhenCrashed);
        intent.setAction("org.welrivel.service.ABTOSipService");

        // Stopping first means a service that is already running gets the new extras, including
        // the sticky flag, on a fresh start instead of keeping its old ones.
        mContext.stopService(intent);
        mContext.startService(intent);

        // The result of the bind is stored because destroy unbinds only when it succeeded. The
        // has_been_quit preference is cleared here and set again by ShutdownReceiver.
        mBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        new PreferencesWrapper(mContext).setPreferenceBooleanValue("has_been_quit", false);

    }

    /**
     * Initiate outgoing call
     *
     * @param destination Destination to call
     */
    public void startCall(String destination, long accountId) throws RemoteException {
        // Does nothing while no service is bound; the account id chooses which account places the
        // call.
        if (mService != null) {
            mService.makeCall(destination, accountId);
        }
    }

    /**
     * Determines service state
     *
     * @return true if service is active
     */
    private boolean isCreated() {
        try {
            Log.d(THIS_FILE, "Service " + (mService != null ? "not" : "is") + " null");
            // A null service and a RemoteException both count as not created.
            return mService != null && (mService.isCreated());
        } catch (RemoteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Initiate outgoing call with video (need videoCallEnabled in config)
     *
     * @param destination Destination to call
     */
    public void startVideoCall(String destination, long accountId) throws RemoteException {
        // When video is disabled in the config, nothing is dialled at all; there is no fallback to
        // an audio call.
        if (mService != null && getConfig().isVideoCallEnabled()) {
            final Bundle bundle = new Bundle();
            bundle.putBoolean("opt_call_video", true);
            mService.makeCallWithOptions(destination, accountId, bundle);
        }
    }

    /**
     * Hangs up the active call
     */
    public void hangUp() throws RemoteException {
        // Does nothing without a live tracked call. Recording and playback are stopped and the
        // speaker and mute settings reset before the hangup, so the next call starts with default
        // audio. The flag is set after the request so that the DISCONNECTED handler can mark the
        // call log.
        if (mService != null && getActiveCallId() != INVALID_CALL_ID) {
            stopRecording();
            stopPlayback();
            setSpeakerphoneOn(false);
            setMicrophoneMute(false);
            mService.hangup(getActiveCallId(), 0);
            isLocalHangUp = true;
        }
    }

    public void setBluetoothOn(boolean useBluetooth) throws RemoteException {
        if (mService != null){
            mService.setBluetoothOn(useBluetooth);
        }
    }
    public boolean isBluetoothConnected() throws RemoteException{
        if (mService != null){
            // Reads the service's current media state; without a bound service this is always
            // false.
            return mService.getCurrentMediaState().isBluetoothScoOn;
        }
        return false;
    }

    /**
     * Answers incoming call
     *
     * @param withVideo  if 'true', will initiate call with video (need videoCallEnabled in config)
     * @param statusCode Status code to respond. Can be 180 RINGING, 181 FORWARDED, 183 PROGRESS,
     *                   200 OK
     */
    public void answerCall(int statusCode, boolean withVideo) throws RemoteException {
        if (mService != null) {
            // Video is used only when the caller asks for it and the config allows it; for
            // example, withVideo true with video disabled answers with audio only.
            mService.answer(getActiveCallId(), statusCode, withVideo && getConfig().isVideoCallEnabled());
        }
    }


    /**
     * Method can be used only on INCOMING status. Method is used for reject current call
     */
    public void rejectCall() throws RemoteException {
        // Sends the SIP status 486 (Busy Here) for the tracked call.
        mService.hangup(getActiveCallId(), 486);
    }


    public void holdRetriveCall() throws RemoteException {
        if (mService != null) {
            final int id = getActiveCallId();

            // Flips the stored state for the tracked id. For id 3 with no entry, the lookup gives
            // false, the new state is true and hold(3) is sent; the next call gives false and a
            // reinvite of 3 that resumes the call and clears isLocalHold.
            boolean holded = !callHoldStatus.get(id, false);
            callHoldStatus.put(id, holded);

            if (holded) {
                mService.hold(id);
            } else {
                mService.reinvite(id, true);
                isLocalHold = false;
            }
        }
    }

    /**
     * Перенаправить звонок (xfer)
     * @param destination например "sip:690"
     */
    public void callXfer(String destination) {
        if (mService != null) {
            try {
                // Parts missing from the destination are taken from the current account, which is
                // the first account row: the scheme comes from its registration URI, the domain
                // from its SIP domain, and a transport is added only when the account does not use
                // UDP.
                SipUri.ParsedSipContactInfos infos = SipUri.parseSipContact(destination);
                SipProfile acc = getConfig().getAccount(getCurrentAccountId());

                if (infos.scheme.equals("")) {
                    infos.scheme = SipUri.parseSipUri(acc.reg_uri).scheme;
                }
                if (infos.domain.equals("")) {
                    infos.domain = acc.getSipDomain();
                }
                if (infos.transport.equals("") && acc.transport != AbtoPhoneCfg.SignalingTransportType.UDP.getValue()) {
                    infos.transport = AbtoPhoneCfg.SignalingTransportType.getTypeByValue(acc.transport).toString();
                }
                Log.e(THIS_FILE, infos.toString(false));

                // The transfer target is the completed URI, sent for the tracked call.
                mService.xfer(getActiveCallId(), infos.toString(false));
            } catch (RemoteException e) {
                Log.e(THIS_FILE, e.getMessage());
            }
        }
    }

    /**
     * Checks if Internet connection available.
     *
     * @return returns true if Internet connection is available
     */
    private boolean isNetworkOnline() {
        // Looks only at the mobile network and then at Wi-Fi, so other network types count as
        // offline. Any exception, including a missing ConnectivityManager, gives false.
        boolean status = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfoMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfoMobile != null && netInfoMobile.getState() == NetworkInfo.State.CONNECTED) {
                status = true;
            } else {
                NetworkInfo netInfoWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (netInfoWifi != null && netInfoWifi.getState() == NetworkInfo.State.CONNECTED) {
                    status = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Plays file in the active call
     *
     * @param fileName Name of file to play
     * @param way      Way of play: LOCAL, REMOTE or BOTH
     */
    public void playFile(final String fileName, final PlayFileWay way) throws RemoteException {
        if (mService != null) {
            // The way is sent as 1, 2 or 3, taken from PlayFileWay.
            mService.playWaveFile(fileName, getActiveCallId(), way.getValue());
        }
    }

    /**
     * Stops playing current file
     */
    public void stopPlayback() throws RemoteException {
        if (mService != null) {
            // Sent for the tracked call even when nothing is playing; hangUp calls this on every
            // hangup.
            mService.stopWaveFile(getActiveCallId());
        }
    }

    /**
     * Starts recording of call
     *
     * @param fileName *.wav - file where to record
     */
    public void startRecording(final String fileName) throws RemoteException {
        if (mService != null && !isRecording) {
            // The flag is set only after the service call returns, so a RemoteException leaves
            // isRecording false and a later attempt can start again.
            mService.startRecording(getActiveCallId(), fileName);
            isRecording = true;
        }
    }

    /**
     * Stops recording of call
     */
    public void stopRecording() throws RemoteException {
        if (mService != null && isRecording) {
            // The flag is cleared only after the service call returns, so a RemoteException leaves
            // it set.
            mService.stopRecording(getActiveCallId());
            isRecording = false;
        }
    }

    /**
     * Sends text message to contact
     *
     * @param to      Contact to send message to
     * @param message Message to send
     */
    public void sendTextMessage(long accountId, String to, String message) throws RemoteException {
        if (mService != null) {
            mService.sendMessage(to, message, accountId);
        }
    }

    /**
     * Sends tone during call
     *
     * @param tone DTMF tone code
     */
    public void sendTone(int tone) throws RemoteException {
        if (mService != null) {
            // The int is passed unchanged as the tone code for the tracked call.
            mService.sendDtmf(getActiveCallId(), tone);
        }
    }

    /**
     * Sends tone during call
     *
     * @param tone DTMF char
     */
    public void sendTone(char tone) throws RemoteException {

        // Turns a dial-pad character into an Android KeyEvent key code and sends that code through
        // sendTone(int); for example, '5' sends KEYCODE_5. Letters work in either case, and any
        // other character, including 'E', sends nothing.
        switch (tone) {
            case '#':
                sendTone(KeyEvent.KEYCODE_POUND);
                break;
            case '*':
                sendTone(KeyEvent.KEYCODE_STAR);
                break;
            case '0':
                sendTone(KeyEvent.KEYCODE_0);
                break;
            case '1':
                sendTone(KeyEvent.KEYCODE_1);
                break;
            case '2':
                sendTone(KeyEvent.KEYCODE_2);
                break;
            case '3':
                sendTone(KeyEvent.KEYCODE_3);
                break;
            case '4':
                sendTone(KeyEvent.KEYCODE_4);
                break;
            case '5':
                sendTone(KeyEvent.KEYCODE_5);
                break;
            case '6':
                sendTone(KeyEvent.KEYCODE_6);
                break;
            case '7':
                sendTone(KeyEvent.KEYCODE_7);
                break;
            case '8':
                sendTone(KeyEvent.KEYCODE_8);
                break;
            case '9':
                sendTone(KeyEvent.KEYCODE_9);
                break;
            case 'A':
            case 'a':
                sendTone(KeyEvent.KEYCODE_A);
                break;
            case 'B':
            case 'b':
                sendTone(KeyEvent.KEYCODE_B);
                break;
            case 'C':
            case 'c':
                sendTone(KeyEvent.KEYCODE_C);
                break;
            case 'D':
            case 'd':
                sendTone(KeyEvent.KEYCODE_D);
                break;
            case 'F':
            case 'f':
                sendTone(KeyEvent.KEYCODE_F);
                break;
        }
    }


    public void register() throws RemoteException {
        // Asks the service to register every stored account; the flag blocks repeats until a
        // registration event arrives.
        if (mService != null && !registrationSent) {
            mService.addAllAccounts();
            registrationSent = true;
        }
    }

    /**
     * A RemoteException is logged and not rethrown, unlike the call-control wrappers.
     */
    public void addBuddy(String buddy) {
        if (mService != null) {
            try {
                mService.addBuddy(buddy);
            } catch (RemoteException e) {
                Log.e(THIS_FILE, e.getMessage());
            }
        }
    }

    public void removeBuddy(String buddy) {
        if (mService != null) {
            try {
                mService.removeBuddy(buddy);
            } catch (RemoteException e) {
                Log.e(THIS_FILE, e.getMessage());
            }
        }
    }

    /**
     * The status goes to the service as its enum ordinal, and the ON_BUDDY_STATE handler turns
     * ordinals back into PresenceStatus.
     */
    public void setPresence(long accountId, SipManager.PresenceStatus presenceStatus, String statusMessage) {
        if (mService != null) {
            try {
                mService.setPresence(presenceStatus.ordinal(), statusMessage, accountId);
            } catch (RemoteException e) {
                Log.e(THIS_FILE, e.getMessage());
            }
        }
    }

    public void unregister() throws RemoteException {
        // Uses the same pending flag as register(), so while one bulk request waits for its
        // answer, the other is ignored as well.
        if (mService != null && !registrationSent) {
            mService.removeAllAccounts();
            registrationSent = true;
        }
    }

    public void unregister(final long accountId) throws RemoteException {
        // Removes a single account and ignores the pending flag, so it can run while a bulk
        // request is outstanding.
        if (mService != null){
            mService.removeAccount(accountId);
        }
    }

    /**
     * Enables speakerphone
     *
     * @param mode if 'true', speakerphone will be on
     */
    public void setSpeakerphoneOn(boolean mode) throws RemoteException {
        if (mService != null) {
            mService.setSpeakerphoneOn(mode);
        }
    }

    /**
     * Mute on/off
     *
     * @param mode if 'true', mute will be on
     */
    public void setMicrophoneMute(boolean mode) throws RemoteException {
        if (mService != null) {
            mService.setMicrophoneMute(mode);
        }
    }

    /**
     * Restart sip service use when need initialize sdk after destroy method
     */
    public void restartSip() {
        //end current sip session and start a new one
        try {
            // Has no null check: it brings the SIP stack down and then back up inside the bound
            // service, so mService must be connected.
            mService.sipStop();
            mService.sipStart();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Destroy service
     */
    public void destroy() throws RemoteException {
        // Force-stops the service, unbinds only if initialize's bind succeeded, and then releases
        // the config's own resources.
        if (mService != null) {
            mService.forceStopService();
        }
        // Unbind from the service
        if (mBound) {
            mContext.unbindService(mConnection);
            mBound = false;
        }
        mCfg.onDestroy();
    }

    /**
     * Gets active call id
     *
     * @return active call id
     */
    public int getActiveCallId() {
        // Returns the tracked id only while the service still lists a session with that id that
        // has not ended. For example, with callId 4 and session 4 connected it returns 4, and once
        // session 4 has ended it returns -1 even before the DISCONNECTED event resets the field.
        if (mService == null) {
            return INVALID_CALL_ID;
        }
        try {
            for (SipCallSession c : mService.getCalls()) {
                if (!c.isAfterEnded()
                        && c.getCallId() == callId) {
                    return callId;
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return INVALID_CALL_ID;
    }

    /**
     * Gets In Progress active call id
     *
     * @return active call id
     */
    public int getActiveCallIdInProgress() {
        // Same search as getActiveCallId, but the session must also report itself as ongoing.
        if (mService == null) {
            return INVALID_CALL_ID;
        }
        try {
            for (SipCallSession c : mService.getCalls()) {
                if (c.isOngoing()
                        && c.getCallId() == callId) {
                    return callId;
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return INVALID_CALL_ID;
    }

    /**
     * Gets active before confirmed (in ringing or early status) call id
     *
     * @return active call id
     */
    public int getBeforeConfirmedCallId() {
        // Returns the tracked id only while its session is still ringing or in an early state.
        if (mService == null) {
            return INVALID_CALL_ID;
        }

        try {
            for (SipCallSession c : mService.getCalls()) {
                if (c.isBeforeConfirmed()
                        && c.getCallId() == callId) {
                    return callId;
                }

            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return INVALID_CALL_ID;
    }

    /**
     * Looks at any listed session, not only the tracked one. An unknown id or a remote failure
     * gives false.
     */
    public boolean isIncomingCall(int callId) {
        try {
            for (SipCallSession c : mService.getCalls()) {
                if (c.getCallId() == callId) {
                    return c.isIncoming();
                }
            }
        } catch (RemoteException e) {
            Log.e(THIS_FILE, e.getMessage());
        }
        return false;
    }

    public void reinvite() {
        try {
            // Sends a reinvite for the tracked call with the same flag that holdRetriveCall uses
            // to resume a held call.
            mService.reinvite(getActiveCallId(), true);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    /**
     * Gets After ended (in disconnected or null status) call id
     *
     * @return active call id
     */
    public int getAfterEndedCallId() {
        // The opposite of getActiveCallId: the tracked id is returned only once its session has
        // ended.
        if (mService == null) {
            return INVALID_CALL_ID;
        }
        try {
            for (SipCallSession c : mService.getCalls()) {
                if (c.isAfterEnded()
                        && c.getCallId() == callId) {
                    return callId;
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return INVALID_CALL_ID;
    }

    // Current account
    public long getCurrentAccountId() {
        // No selection or sort order is given, so the current account is whichever row the
        // provider returns first. With no rows, or when reading a row fails, the result is
        // INVALID_ID, and the cursor is closed in every case.
        Cursor c = ((AbtoApplication) mContext.getApplicationContext()).getContentProvider().query(SipProfile.ACCOUNT_URI, DBProvider.ACCOUNT_FULL_PROJECTION, null, null, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    SipProfile acc = new SipProfile(c);
                    return acc.id;
                }
            } catch (Exception e) {
                Log.e("Login Screen", "Error on looping over sip profiles", e);
            } finally {
                c.close();
            }
        }
        return SipProfile.INVALID_ID;
    }


    public List<Long> getCurrentMultiAccountId() {
        // Collects the ids of all account rows in cursor order; with no rows, or on an error, it
        // returns an empty list or the ids read so far.
        List<Long> accountIds = new ArrayList<Long>();
        Cursor c = ((AbtoApplication) mContext.getApplicationContext()).getContentProvider().query(SipProfile.ACCOUNT_URI, DBProvider.ACCOUNT_FULL_PROJECTION, null, null, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    SipProfile acc;
                    do {
                        acc = new SipProfile(c);
                        accountIds.add(acc.id);
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                Log.e("Login Screen", "Error on looping over sip profiles", e);
            } finally {
                c.close();
            }
        }
        return accountIds;
    }

    public SipMessage getMessage(long messageId) {
        SipMessage sipMessage = null;
        // Looks up one row by id appended to the URI; the result is null when the row is not found
        // or cannot be read.
        Cursor c = ((AbtoApplication) mContext.getApplicationContext()).getContentProvider().query(ContentUris.withAppendedId(SipMessage.MESSAGE_ID_URI_BASE, messageId), null, null, null, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    sipMessage = new SipMessage(c);
                }
            } catch (Exception e) {
                Log.e("Login Screen", "Error on looping over sip profiles", e);
            } finally {
                c.close();
            }
        }
        return sipMessage;
    }

    public void removeMessage(long messageId) {
        // Negative ids, such as the -1 used for no message, are ignored.
        if (messageId > -1) {
            ((AbtoApplication) mContext.getApplicationContext()).getContentProvider().delete(ContentUris.withAppendedId(SipMessage.MESSAGE_URI, messageId), null, null);
        }
    }

    public List<SipMessage> getAllMessages(String contactUri) {
        String selection = "sender LIKE ? OR full_sender LIKE ? OR contact LIKE ?";
        // The third argument drops the first and last characters, so <sip:1@h> becomes sip:1@h;
        // the value needs at least two characters or substring throws. No wildcards are added, so
        // each LIKE must match the column as a whole, with % or _ in the value acting as
        // wildcards.
        String[] selectionArgs = new String[]{contactUri, contactUri, contactUri.substring(1, contactUri.length() - 1)};
        List<SipMessage> messages = new LinkedList<SipMessage>();
        Cursor c = ((AbtoApplication) mContext.getApplicationContext()).getContentProvider().query(SipMessage.MESSAGE_URI, null, selection, selectionArgs, null);

        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    do {
                        SipMessage sipMessage = new SipMessage(c);
                        messages.add(sipMessage);
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                Log.e("Login Screen", "Error on getting messages", e);
            } finally {
                c.close();
            }
        }
        return messages;
    }

    public List<SipMessage> getAllMessages(String possibleA, String possibleB) {
        // Finds the conversation in both directions: rows sent by A whose contact is B without
        // brackets, or rows sent by B whose contact is A without brackets. Both arguments need at
        // least two characters because of the substring calls.
        String selection = "( (sender LIKE ? OR full_sender LIKE ?) AND contact LIKE ? )"
                + " OR "
                + "( (sender LIKE ? OR full_sender LIKE ?) AND contact LIKE ? )";
        String[] selectionArgs = new String[]{
                possibleA, possibleA, possibleB.substring(1, possibleB.length() - 1),
                possibleB, possibleB, possibleA.substring(1, possibleA.length() - 1)
        };

        List<SipMessage> messages = new LinkedList<SipMessage>();
        Cursor c = ((AbtoApplication) mContext.getApplicationContext()).getContentProvider().query(SipMessage.MESSAGE_URI, null, selection, selectionArgs, null);

        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    do {
                        SipMessage sipMessage = new SipMessage(c);
                        messages.add(sipMessage);
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                Log.e("Login Screen", "Error on getting messages", e);
            } finally {
                c.close();
            }
        }
        return messages;
    }

    public List<SipMessage> getUnreadedMessages(String contact) {
        List<SipMessage> messages = new LinkedList<SipMessage>();
        String contactURI = "";

        // Input that does not match DESTINATION_PATTERN returns an empty list without a query.
        // Otherwise the contact is parsed again and any leading '<' or trailing '>' is removed, so
        // it can be compared with the stored contact column.
        if (!Pattern.matches(DESTINATION_PATTERN, contact)) {
            return messages;
        } else
            contactURI = SipUri.parseSipContact(contact).toString(false).replaceAll("^<|>$", "");

        String selection = "contact LIKE ? AND read=0";
        String[] selectionArgs = new String[]{contactURI};

        Cursor c = ((AbtoApplication) mContext.getApplicationContext()).getContentProvider().query(SipMessage.MESSAGE_URI, null, selection, selectionArgs, null);

        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    Log.d(THIS_FILE + ".getUnreadMessages", "found " + c.getCount() + " unread messages");
                    c.moveToFirst();
                    do {
                        SipMessage sipMessage = new SipMessage(c);
                        messages.add(sipMessage);
                    } while (c.moveToNext());
                }
            } catch (Exception e) {
                Log.e(THIS_FILE, "Error on getting messages", e);
            } finally {
                c.close();
            }
        }
        return messages;
    }

    public void setMessageRead(SipMessage message, boolean readStatus) {
        if (message != null) {
            ContentValues cv = new ContentValues();
            cv.put("read", readStatus ? 1 : 0);

            // A message is identified by sender URI, receiver and date together, so every row
            // sharing all three gets the new read flag.
            String where = String.format("%1$s=? AND %2$s=? AND %3$s=?",
                    "full_sender", "receiver", "date");
            String[] args = new String[]{
                    message.getFullFrom(),
                    message.getTo(),
                    String.valueOf(message.getDate())
            };
            ((AbtoApplication) mContext.getApplicationContext()).getContentProvider().update(SipMessage.MESSAGE_URI, cv, where, args);
        }
    }

    // call logs of the current account
    public List<CallLog> getCallLog(int limit) {
        // With no account, an empty list is returned. Rows are filtered by the current account's
        // acc_id. A limit of zero or less returns every row; with limit 2 the loop stops after the
        // second row because i has reached 2.
        List<CallLog> callLogs = new LinkedList<CallLog>();
        ContentValues cv = new ContentValues();
        if (getCurrentAccountId() != SipProfile.INVALID_ID) {
            SipProfile acc = SipProfile.getProfileFromDbId(mContext, getCurrentAccountId(), DBProvider.ACCOUNT_FULL_PROJECTION);
            Cursor c = ((AbtoApplication) mContext.getApplicationContext()).getContentProvider().query(SipManager.CALLLOG_URI, null, "account_id LIKE ?", new String[]{acc.acc_id}, null);
            if (c != null) {
                try {
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        int i = 0;
                        do {
                            // The same ContentValues is refilled for each row, and each CallLog is
                            // built from it straight away.
                            DatabaseUtils.cursorRowToContentValues(c, cv);
                            callLogs.add(new CallLog(cv));
                            i++;
                        } while (c.moveToNext() && (limit <= 0 || i < limit));
                    }
                } catch (Exception e) {
                    Log.e("getCallLog", "Error on getting recent calls", e);
                } finally {
                    c.close();
                }
            }
        }
        return callLogs;
    }

    public CallLog getCallLogById(long id) {
        CallLog callLog = null;
        // Returns null when no row has this id or it cannot be read; the cursor is closed either
        // way.
        Cursor c = ((AbtoApplication) mContext.getApplicationContext()).getContentProvider().query(ContentUris.withAppendedId(SipManager.CALLLOG_ID_URI_BASE, id), null, null, null, null);
        ContentValues cv = new ContentValues();
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    DatabaseUtils.cursorRowToContentValues(c, cv);
                    callLog = new CallLog(cv);
                }
            } catch (Exception e) {
                Log.e(THIS_FILE, "Something went wrong while retrieving the call log", e);
            } finally {
                c.close();
            }
        }
        return callLog;
    }

    public void removeCallLog(long id) {
        ((AbtoApplication) mContext.getApplicationContext()).getContentProvider().delete(ContentUris.withAppendedId(SipManager.CALLLOG_ID_URI_BASE, id), null, null);
    }

    /**
     * No selection is given, so rows of every account are deleted, not only those of the current
     * one.
     */
    public void removeAllCallLogs() {
        ((AbtoApplication) mContext.getApplicationContext()).getContentProvider().delete(SipManager.CALLLOG_URI, null, null);
    }

    /**
     * Does nothing unless video is enabled. Each parent is emptied and given a new surface; the
     * renderer is tied to the tracked call, while the capturer is passed with INVALID_CALL_ID and
     * true as the preview. A null parent passes a null window for that side instead.
     */
    public void setVideoWindows(ViewGroup capturerParent, ViewGroup rendererParent) {
        if (getConfig().isVideoCallEnabled()) {
            this.capturerParent = capturerParent;
            this.rendererParent = rendererParent;

            if (this.rendererParent != null) {
                renderer = ViERenderer.CreateRenderer(mContext, true);
                renderer.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                this.rendererParent.removeAllViews();
                this.rendererParent.addView(renderer);
                ABTOSipService.setVideoWindow(getActiveCallId(), renderer, false);
            } else {
                ABTOSipService.setVideoWindow(getActiveCallId(), null, false);
            }

            if (this.capturerParent != null) {
                capturer = ViERenderer.CreateLocalRenderer(mContext);
                this.capturerParent.removeAllViews();
                this.capturerParent.addView(capturer);
                ABTOSipService.setVideoWindow(INVALID_CALL_ID, capturer, true);
            } else {
                ABTOSipService.setVideoWindow(INVALID_CALL_ID, null, true);
            }
        }
    }

    public void rotatePreview(Rotation rotation) {
        // Calls the native library directly instead of going through the service, and passes the
        // angle from Rotation, where 270 degrees is sent as -90.
        pjsua.vid_set_preview_rotation(getActiveCallId(), rotation.getValue());
    }

    public void rotateCapturer(Rotation rotation) {
        pjsua.vid_set_capturer_rotation(getActiveCallId(), rotation.getValue());
    }

    public void setSpeakerLevel(final float level) throws RemoteException {
        // Changes the live level at slot 0 first and then saves it, under a Bluetooth key when SCO
        // is on, so Bluetooth and normal levels are stored apart.
        mService.confAdjustTxLevel(0, level);

        String preferenceKey = isBluetoothConnected() ? "snd_bt_speaker_level" : "snd_speaker_level";
        getConfig().getConfigService().setPreferenceFloatValue(preferenceKey, level);

    }

    public void setMicrophoneLevel(final float level) throws RemoteException {
        // Same pattern as setSpeakerLevel, but for the receive level and the microphone preference
        // keys.
        mService.confAdjustRxLevel(0, level);
        String preferenceKey = isBluetoothConnected() ? "snd_bt_mic_level" : "snd_mic_level";
        getConfig().getConfigService().setPreferenceFloatValue(preferenceKey, level);
    }

    public float getMicrophoneLevel() throws RemoteException {
        // Reads the live level from the service rather than the saved preference.
        return mService.confGetRxLevel(0);
    }

    public float getSpeakerLevel() throws RemoteException {
        return mService.confGetTxLevel(0);
    }

    public AbtoPhoneMediaQuality readCallMediaQuality(int callId, boolean isLocal) throws RemoteException {
        // Has no null check, so the service must be bound; isLocal chooses which side of the call
        // is reported.
        return mService.readCallMediaQuality(callId, isLocal);
    }

    public void muteLocalVideo(boolean isVideoMute) {
        // Saves the flag and picks the matching stream operation: stop transmitting for true,
        // start transmitting for false.
        this.isVideoMute = isVideoMute;
        pjsua_call_vid_strm_op op = isVideoMute ? pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_STOP_TRANSMIT : pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_START_TRANSMIT;
    }

    public void setSendingVideo(boolean sending) {
        // Changes the video option of the tracked call, using the same bundle key as
        // startVideoCall.
        if (getConfig().isVideoCallEnabled()) {
            final Bundle bundle = new Bundle();
            bundle.putBoolean("opt_call_video", sending);
            try {
                mService.updateCallOptions(getActiveCallId(), bundle);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }
    }

    public boolean isVideoCall() {
        try {
            // Returns the video flag of the first listed session whose id matches either the
            // active id or the ringing id. Both helpers query the service again for each session
            // checked.
            if (mCfg.isVideoCallEnabled()) {
                SipCallSession[] calls = mService.getCalls();
                if (calls == null || calls.length == 0) {
                    return false;
                }
                for (SipCallSession c : calls) {
                    if (c.getCallId() == getActiveCallId() ||
                            c.getCallId() == getBeforeConfirmedCallId()) {
                        return c.mediaHasVideo();
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    //reinit videoRenderer and capture
    public synchronized void refreshVideoView() {
        if (getConfig().isVideoCallEnabled()) {
            ABTOSipService.setVideoWindow(getActiveCallId(), renderer, false);
            ABTOSipService.setVideoWindow(INVALID_CALL_ID, capturer, true);
            capturerParent.removeAllViews();
            capturerParent.addView(capturer);
        }
    }

    public AbtoPhoneExecutor getExecutor() {
        // Created on first request and reused afterwards; every executor shares the static thread
        // from createLooper.
        if (mExecutor == null) {
            mExecutor = new AbtoPhoneExecutor();
        }
        return mExecutor;
    }

    /**
     * A Handler on the shared background thread: execute wraps a Runnable in a Message, and tasks
     * run one after another in the order they were posted.
     */
    public static class AbtoPhoneExecutor extends Handler {
        AbtoPhoneExecutor() {
            super(createLooper());
        }

        public void execute(Runnable task) {
            // Only msg.obj matters; handleMessage ignores the what value and checks only the
            // object's type.
            Message.obtain(this, 0/* don't care */, task).sendToTarget();
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.obj instanceof Runnable) {
                executeInternal((Runnable) msg.obj);
            } else {
                Log.w(THIS_FILE, "can't handle msg: " + msg);
            }
        }

        private void executeInternal(Runnable task) {
            try {
                task.run();
            } catch (Throwable t) {
                // Catching Throwable keeps one failing task from ending the shared thread, so
                // later tasks still run.
                Log.e(THIS_FILE, "run task: " + task, t);
            }
        }
    }

    /**
     * Starts the thread only the first time. HandlerThread.getLooper waits until the thread has
     * prepared its Looper, so the Handler never gets a null one.
     */
    private static Looper createLooper() {
        if (executorThread == null) {
            Log.d(THIS_FILE, "Creating new handler thread");
            executorThread = new HandlerThread("SipService.Executor");
            executorThread.start();
        }
        return executorThread.getLooper();
    }

    /**
     * Passes the new call-log id to the phone's listener, or -1 when the broadcast carries no id;
     * with no listener set, the broadcast is ignored.
     */
    private static class CallLogReceiver extends BroadcastReceiver {

        private AbtoPhone phone;

        public CallLogReceiver(AbtoPhone phone) {
            this.phone = phone;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase(AbtoPhone.ACTION_CALL_LOG_ADDED)) {
                if (phone.mCallLogAddedListener != null) {
                    long callLogId = intent.getLongExtra(AbtoPhone.CALL_LOG_ID, -1);
                    phone.mCallLogAddedListener.onCallLogAdded(callLogId);
                }
            }
        }
    }

    /**
     * Listens for the standard shutdown action and a second power-off action. It marks the app as
     * quit, unregisters the current account when needed, destroys the service and then ends its
     * own process.
     */
    private static class ShutdownReceiver extends BroadcastReceiver {
        public static final String ACTION_QUICKBOOT_POWEROFF = "android.intent.action.QUICKBOOT_POWEROFF";
        private AbtoPhone phone;

        public ShutdownReceiver(AbtoPhone phone) {
            this.phone = phone;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase(Intent.ACTION_SHUTDOWN) || action.equalsIgnoreCase(ACTION_QUICKBOOT_POWEROFF)) {
                try {
                    Log.d("Shutdown", "Device Shutdown");
                    new PreferencesWrapper(context).setPreferenceBooleanValue("has_been_quit", true);
                    SipProfile currentAcc = phone.getConfig().getAccount(phone.getCurrentAccountId());
                    // Unregisters only an account stored as active, and only while the device is
                    // online. The bulk unregister it calls is also skipped while another
                    // registration request is waiting for an answer.
                    if (currentAcc != null && currentAcc.active && phone.isNetworkOnline()) {
                        phone.unregister();
                        currentAcc.active = false;
                        phone.getConfig().updateAccount(currentAcc);
                    }
                    phone.destroy();
                    // Ends this process right after destroy, so nothing after this line runs; a
                    // RemoteException thrown earlier skips both destroy and the kill.
                    android.os.Process.killProcess(android.os.Process.myPid());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Angles in degrees as sent to the native rotation calls; 270 is sent as -90.
     */
    public enum Rotation {
        ROTATION_0(0),
        ROTATION_90(90),
        ROTATION_180(180),
        ROTATION_270(-90);

        private int val;

        Rotation(int val) {
            this.val = val;
        }

        public int getValue() {
            return val;
        }
    }

    /**
     * The number sent to playWaveFile to choose where the file is heard.
     */
    public enum PlayFileWay {
        LOCAL(1),
        REMOTE(2),
        BOTH(3);

        private int value;

        PlayFileWay(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }


}
