package com.callalin.core.requestpostman.constants;

/**
 * Error codes of the toy request layer. Utility maps the network and parse codes to store codes.
 */
public enum NXToyErrorCode {
    NETWORK_UNAVAILABLE(2001),
    NETWORK_TIMEOUT(2002),
    NETWORK_CONNECTION_LOST(2003),
    PARSE_ERR1(3001),
    PARSE_ERR2(3002),
    PARSE_ERR3(3003);

    private final int code;

    NXToyErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
