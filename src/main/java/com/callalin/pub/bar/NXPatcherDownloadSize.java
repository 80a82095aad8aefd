/*
 * Immutable byte and file counts for a download, both the totals and the amounts done so far.
 * Nothing checks that the downloaded values stay within the totals, so for example (400, 4, 100,
 * 1) is stored exactly as given.
 */
package com.callalin.pub.bar;

public class NXPatcherDownloadSize {
    private final long totalByte;
    private final int totalFileCount;
    private final long downloadedByte;
    private final int downloadedFileCount;

    public NXPatcherDownloadSize(long totalByte, int totalFileCount, long downloadedByte, int downloadedFileCount) {
        this.totalByte = totalByte;
        this.totalFileCount = totalFileCount;
        this.downloadedByte = downloadedByte;
        this.downloadedFileCount = downloadedFileCount;
    }

    public long getTotalByte() {
        return totalByte;
    }

    public int getTotalFileCount() {
        return totalFileCount;
    }

    public long getDownloadedByte() {
        return downloadedByte;
    }

    public int getDownloadedFileCount() {
        return downloadedFileCount;
    }
}
