// Stand-in for the native SIP stack's video stream operation codes (org.welrivel.jni), which are
// not available here: only the two operations AbtoPhone.muteLocalVideo names.
package org.welrivel.jni;

public enum pjsua_call_vid_strm_op {
    PJSUA_CALL_VID_STRM_START_TRANSMIT,
    PJSUA_CALL_VID_STRM_STOP_TRANSMIT
}
