package org.welrivel.api;

/**
 * Audio routing of the SIP stack at one moment.
 */
public class MediaState {
    public boolean isSpeakerphoneOn;
    public boolean isMicrophoneMute;
    public boolean isBluetoothScoOn;

    public MediaState() {
    }

    public MediaState(MediaState other) {
        isSpeakerphoneOn = other.isSpeakerphoneOn;
        isMicrophoneMute = other.isMicrophoneMute;
        isBluetoothScoOn = other.isBluetoothScoOn;
    }
}
