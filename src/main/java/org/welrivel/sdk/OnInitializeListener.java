package org.welrivel.sdk;

public interface OnInitializeListener {
    void onInitializeState(InitializeState state, String message);

    /**
     * The value travels as "init_state" in the ON_INITIALIZE event.
     */
    enum InitializeState {
        START(0), INFO(1), WARNING(2), FAIL(3), SUCCESS(4);

        private final int value;

        InitializeState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns null when no state carries the value.
         */
        public static InitializeState valueOf(int value) {
            for (InitializeState state : values()) {
                if (state.value == value) return state;
            }
            return null;
        }
    }
}
