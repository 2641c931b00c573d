/*
 * Declares one callback for hold changes, plus HoldState, which maps each state to the integer
 * carried in events and back.
 */
package org.welrivel.sdk;

public interface OnCallHeldListener {
    void onCallHeld(HoldState state);

    /**
     * The value travels as HOLD_STATUS in the ON_MEDIA_STATE event.
     */
    enum HoldState {
        ACTIVE(0), LOCAL_HOLD(1), REMOTE_HOLD(2);

        private final int value;

        HoldState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static HoldState getByValue(int value) {
            for (HoldState state : values()) {
                if (state.value == value) return state;
            }
            // Any value not listed, e.g. 7, reads as ACTIVE, never null.
            return ACTIVE;
        }
    }
}
