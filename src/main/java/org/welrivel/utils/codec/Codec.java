package org.welrivel.utils.codec;

/**
 * Audio codecs of the SIP stack, named as the stack lists them (encoding/clock rate/channels).
 */
public enum Codec {
    G729("G729/8000/1"),
    PCMU("PCMU/8000/1"),
    PCMA("PCMA/8000/1"),
    GSM("GSM/8000/1"),
    speex_16000("speex/16000/1");

    private final String name;

    Codec(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
