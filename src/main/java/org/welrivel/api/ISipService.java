/*
 * Declares the service calls the app uses: lifecycle, accounts, call control, messages and
 * presence, audio routing, playback and recording, conference levels and media statistics. Stub
 * attaches itself under DESCRIPTOR and returns itself as its binder. A client that gets that
 * binder in this process and passes it to asInterface therefore receives the service object and
 * calls its methods directly.
 */
package org.welrivel.api;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The SIP service's calls, in AIDL form. The service runs in the caller's process, so the binder
 * is local: Stub carries the calls itself and asInterface hands back the service's own object.
 */
public interface ISipService extends IInterface {

    boolean isCreated() throws RemoteException;

    /** Registers the Messenger in extra "EXTRA_MESSENGER" to receive the service's events. */
    void addMessenger(Intent intent) throws RemoteException;

    void sipStart() throws RemoteException;

    void sipStop() throws RemoteException;

    void forceStopService() throws RemoteException;

    void createTransports() throws RemoteException;

    void addAllAccounts() throws RemoteException;

    void removeAllAccounts() throws RemoteException;

    void removeAccount(long accountId) throws RemoteException;

    void makeCall(String callee, long accountId) throws RemoteException;

    void makeCallWithOptions(String callee, long accountId, Bundle options) throws RemoteException;

    void updateCallOptions(int callId, Bundle options) throws RemoteException;

    void answer(int callId, int statusCode, boolean withVideo) throws RemoteException;

    void hangup(int callId, int statusCode) throws RemoteException;

    void hold(int callId) throws RemoteException;

    void reinvite(int callId, boolean unhold) throws RemoteException;

    void xfer(int callId, String callee) throws RemoteException;

    void sendDtmf(int callId, int keyCode) throws RemoteException;

    SipCallSession[] getCalls() throws RemoteException;

    void sendMessage(String callee, String message, long accountId) throws RemoteException;

    void addBuddy(String buddyUri) throws RemoteException;

    void removeBuddy(String buddyUri) throws RemoteException;

    /**
     * presence is a SipManager.PresenceStatus ordinal; BUSY, for example, is 3.
     */
    void setPresence(int presence, String statusText, long accountId) throws RemoteException;

    void playWaveFile(String filePath, int callId, int way) throws RemoteException;

    void stopWaveFile(int callId) throws RemoteException;

    void startRecording(int callId, String filePath) throws RemoteException;

    void stopRecording(int callId) throws RemoteException;

    void setSpeakerphoneOn(boolean on) throws RemoteException;

    void setMicrophoneMute(boolean on) throws RemoteException;

    void setBluetoothOn(boolean on) throws RemoteException;

    /**
     * Its three flags correspond to the three setters just above: speakerphone, microphone mute
     * and Bluetooth.
     */
    MediaState getCurrentMediaState() throws RemoteException;

    void confAdjustTxLevel(int port, float value) throws RemoteException;

    void confAdjustRxLevel(int port, float value) throws RemoteException;

    float confGetTxLevel(int port) throws RemoteException;

    float confGetRxLevel(int port) throws RemoteException;

    /**
     * Gives one direction per call; ask once with true and once with false to get both.
     */
    AbtoPhoneMediaQuality readCallMediaQuality(int callId, boolean isLocal) throws RemoteException;

    abstract class Stub extends Binder implements ISipService {
        /**
         * asInterface looks the object up under the same string the constructor attaches it with.
         */
        private static final String DESCRIPTOR = "org.welrivel.api.ISipService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service object behind a binder of this process; null for a null binder or one from
         * elsewhere.
         */
        public static ISipService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // queryLocalInterface gives null for a binder from another process, so the result is
            // null there too; callers must check for null before calling.
            return iin instanceof ISipService ? (ISipService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            // The binder handed out is the object itself, which is what lets asInterface find it
            // again.
            return this;
        }
    }
}
