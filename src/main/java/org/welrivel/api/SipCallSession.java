/*
 * Keeps a call's fixed identity and direction together with its changing INVITE state and video
 * flag, which are updated through the setters. The helpers classify the state by its numeric
 * value: 1 to 4 before answer, 5 answered, 0 and 6 ended.
 */
package org.welrivel.api;

/**
 * One call as the SIP stack sees it, with its INVITE state.
 */
public class SipCallSession {
    public static final int STATE_NULL = 0;
    public static final int STATE_CALLING = 1;
    public static final int STATE_INCOMING = 2;
    public static final int STATE_EARLY = 3;
    public static final int STATE_CONNECTING = 4;
    public static final int STATE_CONFIRMED = 5;
    public static final int STATE_DISCONNECTED = 6;

    private final int callId;
    private final long accId;
    private final String remoteContact;
    private final boolean incoming;
    private int callState;
    private boolean mediaHasVideo;

    public SipCallSession(int callId, long accId, String remoteContact, boolean incoming) {
        this.callId = callId;
        this.accId = accId;
        this.remoteContact = remoteContact;
        this.incoming = incoming;
        // A new session starts at CALLING (1) or INCOMING (2), so it is ongoing until setCallState
        // moves it.
        this.callState = incoming ? STATE_INCOMING : STATE_CALLING;
    }

    public int getCallId() {
        return callId;
    }

    public long getAccId() {
        return accId;
    }

    public String getRemoteContact() {
        return remoteContact;
    }

    public int getCallState() {
        return callState;
    }

    public void setCallState(int callState) {
        this.callState = callState;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public boolean mediaHasVideo() {
        return mediaHasVideo;
    }

    public void setMediaHasVideo(boolean mediaHasVideo) {
        this.mediaHasVideo = mediaHasVideo;
    }

    /** Not yet answered: calling, incoming, early or connecting. */
    public boolean isBeforeConfirmed() {
        // Depends on the constants' order: CALLING (1) through CONNECTING (4) pass, and CONFIRMED
        // (5) fails.
        return callState >= STATE_CALLING && callState <= STATE_CONNECTING;
    }

    public boolean isAfterEnded() {
        return callState == STATE_DISCONNECTED || callState == STATE_NULL;
    }

    /** Started and not ended, answered or not. */
    public boolean isOngoing() {
        // A confirmed call (5) is ongoing while isBeforeConfirmed is false; a value outside 0 to 6
        // also counts as ongoing.
        return !isAfterEnded();
    }
}
