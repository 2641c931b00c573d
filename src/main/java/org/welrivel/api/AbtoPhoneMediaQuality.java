package org.welrivel.api;

/**
 * RTP statistics of one direction of a call's audio stream.
 */
public class AbtoPhoneMediaQuality {
    public final int callId;
    /** true for what this side sends, false for what it receives */
    public final boolean isLocal;
    public final long durationMs;
    public final long packets;
    public final long lostPackets;

    public AbtoPhoneMediaQuality(int callId, boolean isLocal, long durationMs, long packets, long lostPackets) {
        this.callId = callId;
        this.isLocal = isLocal;
        this.durationMs = durationMs;
        this.packets = packets;
        this.lostPackets = lostPackets;
    }
}
