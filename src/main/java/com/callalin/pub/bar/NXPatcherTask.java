package com.callalin.pub.bar;

/**
 * The patcher's tasks; each names the path segment of its report address.
 */
enum NXPatcherTask {
    PATCH("patch");

    private final String path;

    NXPatcherTask(String path) {
        this.path = path;
    }

    String getPath() {
        return path;
    }
}
