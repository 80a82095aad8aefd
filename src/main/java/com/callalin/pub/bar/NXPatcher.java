/*
 * Holds one process-wide Config and the SDK version string that reports carry as sdk_ver. The
 * nested types are plain value holders passed to NXReport's report methods: Config for host
 * settings, BuildStatus and PatchStatus for check outcomes, Error for a code and message, and
 * DownloadInformation for sizes, per-group versions and the target version. Calling init again
 * replaces the stored Config.
 */
package com.callalin.pub.bar;

import android.content.Context;

import java.util.Map;

/**
 * The patcher's entry point. The host app calls init with its Config; that starts the reporter
 * and sends the init-call report.
 */
public class NXPatcher {
    private static final String SDK_VERSION = "1.0.0";

    private static Config config;

    public static void init(Context context, Config config) {
        // Stored before NXReport is started, so the reports sent from here on can read this
        // Config; the tests see its app id in the init-call report.
        NXPatcher.config = config;
        // Both calls go to the single shared NXReport instance; init runs first, then the
        // init-call report is requested.
        NXReport.getInstance().init(context);
        NXReport.getInstance().reportInitCall(context);
    }

    /**
     * Null until init has been called.
     */
    public static Config getConfig() {
        return config;
    }

    /**
     * The init-call report's sdk_ver field carries this value.
     */
    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    /**
     * Mutable settings with no validation, so null, zero and negative values are stored as given.
     * The tests show appId reported as app_id and market_game_id, concurrentNumber as
     * max_download, and downloadFailedMessage as msg_failed.
     */
    public static class Config {
        private String appId;
        private boolean autoMoveToMarket;
        private boolean allowCellular;
        private int concurrentNumber;
        private String downloadCompletedMessage;
        private String downloadProgressMessage;
        private String downloadFailedMessage;
        private boolean debugMode;
        private String language;
        private String textureFormat;
        private String qualityLevel;
        private String streamingAssetsPath;
        private double storageRate;

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public boolean getAutoMoveToMarket() {
            return autoMoveToMarket;
        }

        public void setAutoMoveToMarket(boolean autoMoveToMarket) {
            this.autoMoveToMarket = autoMoveToMarket;
        }

        public boolean getAllowCellular() {
            return allowCellular;
        }

        public void setAllowCellular(boolean allowCellular) {
            this.allowCellular = allowCellular;
        }

        public int getConcurrentNumber() {
            return concurrentNumber;
        }

        public void setConcurrentNumber(int concurrentNumber) {
            this.concurrentNumber = concurrentNumber;
        }

        public String getDownloadCompletedMessage() {
            return downloadCompletedMessage;
        }

        public void setDownloadCompletedMessage(String downloadCompletedMessage) {
            this.downloadCompletedMessage = downloadCompletedMessage;
        }

        public String getDownloadProgressMessage() {
            return downloadProgressMessage;
        }

        public void setDownloadProgressMessage(String downloadProgressMessage) {
            this.downloadProgressMessage = downloadProgressMessage;
        }

        public String getDownloadFailedMessage() {
            return downloadFailedMessage;
        }

        public void setDownloadFailedMessage(String downloadFailedMessage) {
            this.downloadFailedMessage = downloadFailedMessage;
        }

        public boolean isDebugMode() {
            return debugMode;
        }

        public void setDebugMode(boolean debugMode) {
            this.debugMode = debugMode;
        }

        public String getLanguage() {
            return language;
        }

        public void setLanguage(String language) {
            this.language = language;
        }

        public String getTextureFormat() {
            return textureFormat;
        }

        public void setTextureFormat(String textureFormat) {
            this.textureFormat = textureFormat;
        }

        public String getQualityLevel() {
            return qualityLevel;
        }

        public void setQualityLevel(String qualityLevel) {
            this.qualityLevel = qualityLevel;
        }

        public String getStreamingAssetsPath() {
            return streamingAssetsPath;
        }

        public void setStreamingAssetsPath(String streamingAssetsPath) {
            this.streamingAssetsPath = streamingAssetsPath;
        }

        public double getStorageRate() {
            return storageRate;
        }

        public void setStorageRate(double storageRate) {
            this.storageRate = storageRate;
        }
    }

    /**
     * Outcome of a build check; the name of its Status is what the check_build result report puts
     * under build_status.
     */
    public static class BuildStatus {
        public enum Status {
            LATEST,
            UPDATE_REQUIRED
        }

        private final Status status;

        public BuildStatus(Status status) {
            this.status = status;
        }

        public Status getStatus() {
            return status;
        }
    }

    /**
     * Outcome of a resource check; the name of its Status is reported as patch_status.
     */
    public static class PatchStatus {
        public enum Status {
            LATEST,
            PATCH_REQUIRED
        }

        private final Status status;

        public PatchStatus(Status status) {
            this.status = status;
        }

        public Status getStatus() {
            return status;
        }
    }

    /**
     * Code and message of a failure. HttpRequester fills it with an HTTP status or with
     * CONNECTION_FAILED (-1); report callers pass any code they choose, such as 7 in the tests.
     */
    public static class Error {
        private final int code;
        private final String message;

        public Error(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Keeps the given objects as references, so later changes to the map show through
     * getDownloadGroup. downloadGroup maps a group name to a patch version; the test sees base ->
     * 3 reported under current_patch_version.
     */
    public static class DownloadInformation {
        private final NXPatcherDownloadSize totalDownloadSize;
        private final NXPatcherDownloadSize currentDownloadSize;
        private final Map<String, Integer> downloadGroup;
        private final int targetPatchVersion;

        public DownloadInformation(NXPatcherDownloadSize totalDownloadSize, NXPatcherDownloadSize currentDownloadSize,
                                   Map<String, Integer> downloadGroup, int targetPatchVersion) {
            this.totalDownloadSize = totalDownloadSize;
            this.currentDownloadSize = currentDownloadSize;
            this.downloadGroup = downloadGroup;
            this.targetPatchVersion = targetPatchVersion;
        }

        public NXPatcherDownloadSize getTotalDownloadSize() {
            return totalDownloadSize;
        }

        public NXPatcherDownloadSize getCurrentDownloadSize() {
            return currentDownloadSize;
        }

        public Map<String, Integer> getDownloadGroup() {
            return downloadGroup;
        }

        public int getTargetPatchVersion() {
            return targetPatchVersion;
        }
    }
}
