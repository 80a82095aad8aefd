package com.callalin.pub.bar;

/**
 * The answer to one request: the body on success, an Error otherwise.
 */
class HttpResponse {
    private final String body;
    private final NXPatcher.Error error;

    HttpResponse(String body, NXPatcher.Error error) {
        this.body = body;
        this.error = error;
    }

    NXPatcher.Error getError() {
        return error;
    }

    String getBody() {
        return body;
    }
}
