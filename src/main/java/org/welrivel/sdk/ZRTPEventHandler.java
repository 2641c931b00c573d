package org.welrivel.sdk;

public interface ZRTPEventHandler {
    /**
     * The short authentication string both sides read out to confirm the ZRTP key exchange.
     */
    void onZrtpSas(int callId, String sas);
}
