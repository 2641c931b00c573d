// Stand-in for the native SIP stack's JNI entry points (org.welrivel.jni.pjsua), which are not
// available here: it keeps the video rotations AbtoPhone sets, per call.
package org.welrivel.jni;

import java.util.HashMap;
import java.util.Map;

public final class pjsua {
    private static final Map<Integer, Integer> previewRotation = new HashMap<Integer, Integer>();
    private static final Map<Integer, Integer> capturerRotation = new HashMap<Integer, Integer>();

    private pjsua() {
    }

    /** Returns 0 (success) for the rotations a camera has, else 1 and nothing changes. */
    public static synchronized int vid_set_preview_rotation(int callId, int degrees) {
        return set(previewRotation, callId, degrees);
    }

    public static synchronized int vid_set_capturer_rotation(int callId, int degrees) {
        return set(capturerRotation, callId, degrees);
    }

    private static int set(Map<Integer, Integer> rotations, int callId, int degrees) {
        if (degrees % 90 != 0 || Math.abs(degrees) > 270) {
            return 1;
        }
        rotations.put(callId, degrees);
        return 0;
    }

    /** The rotation last set for the call's preview, 0 if none (read by tests). */
    public static synchronized int previewRotation(int callId) {
        Integer degrees = previewRotation.get(callId);
        return degrees == null ? 0 : degrees;
    }
}
