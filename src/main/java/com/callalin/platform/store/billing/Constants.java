package com.callalin.platform.store.billing;

public class Constants {
    /**
     * Store error codes. Their values differ from every NXToyErrorCode, so a caller can tell a
     * translated code from one that came back unchanged.
     */
    public enum ErrorCode {
        NetworkError(10001),
        InternalParseError(10002);

        private final int value;

        ErrorCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
