/*
 * Singleton that builds and POSTs JSON telemetry for patcher calls, results and download progress.
 * Each report starts from baseJson (session, game id, SDK version) and adds a "function" object
 * naming the step and whether it is a call, result or progress. It then refreshes device info and
 * waits for networkInfo's IP check before attaching the device, network and build sections and
 * sending. init must run first, since it stores the context and creates the info holders the
 * reports use. First sends that fail are saved and resent once, on the next init.
 */
package com.callalin.pub.bar;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class NXReport {

    private String sdkVersion;

    private String marketGameId;

    private DeviceInfo deviceInfo = null;

    private NetworkInfo networkInfo = null;

    private BuildInfo buildInfo = null;

    /**
     * Holds the application context weakly; sendReport posts nothing while this is null.
     */
    private WeakReference<Context> contextRef = null;

    /**
     * Maps each file key to {start_time, end_time, bdiff_info}. It stays null until
     * reportStartDownloadCall creates it.
     */
    private JSONObject fileStates = null;

    /**
     * Null until reportStartDownloadCall, so startTiming and endTiming are no-ops before a
     * download starts.
     */
    private Map<String, Long> startTimes = null;

    /**
     * Random once per instance, and the instance is a process-wide singleton, so all reports from
     * one run share this id.
     */
    private String sessionId;

    private long downloadStartTime = 0;

    /**
     * Fed by setDownloadedBytes; read by reportDownloadSpeed and reportStartDownloadResult.
     */
    private long downloadedBytes = 0;

    /**
     * Time and byte count of the previous speed sample; each speed report measures only the change
     * since them.
     */
    private long lastSpeedTime = 0;

    private long lastDownloadedBytes = 0;



    private String reportUrl = "https://reports.example/" + NXPatcherTask.PATCH.getPath() + "/v1.1/report";

    private NXReport() {
        sessionId = UUID.randomUUID().toString();
    }

    /**
     * Returns the SingletonHolder instance, which the JVM builds once, on first access, when it
     * initializes the holder class.
     */
    static NXReport getInstance()
    {
        return SingletonHolder.instance;
    }

    void init(Context context){

        // The context must be stored before resending, because sendReport posts nothing while
        // contextRef is null.
        setContext(context);

        // Cached reports were saved as complete JSON, so they are resent as-is even though the
        // identity fields below are not filled yet.
        resendCachedReports(getContext());

        marketGameId = NXPatcher.getConfig().getAppId();
        sdkVersion = NXPatcher.getSdkVersion();

        // The report methods dereference these holders, so no report other than reportError may
        // run before init.
        deviceInfo = new DeviceInfo(getContext());
        networkInfo = new NetworkInfo(getContext());
        buildInfo = new BuildInfo(getContext());
    }

    /**
     * Calling again with the same key overwrites the earlier start time.
     */
    void startTiming(String key) {
        if (startTimes != null) {
            startTimes.put(key, System.currentTimeMillis() );
        }
    }

    void endTiming(String key) {
        if (startTimes != null) {
            // Only keys with a recorded start are written. The new entry replaces whatever
            // fileStates held for the key, including bdiff_info added earlier.
            if (startTimes.containsKey(key)) {
                Long stime = startTimes.get(key);
                Long etime = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                try {
                    json.put("start_time", stime);
                    json.put("end_time", etime);
                    fileStates.put(key, json);
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Must follow endTiming for the same key. If the key has no entry, getJSONObject throws
     * JSONException, which is caught here, and the result is dropped.
     */
    void recordBdiffResult(String key, long startTime, long endTime, String result){
        JSONObject bdiffInfo = new JSONObject();
        try {
            bdiffInfo.put("result", result);
            bdiffInfo.put("start_time", startTime);
            bdiffInfo.put("end_time", endTime);
            JSONObject fileInfo = fileStates.getJSONObject(key);
            fileInfo.put("bdiff_info", bdiffInfo);
            fileStates.put(key, fileInfo);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    void setDownloadedBytes(long downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    void reportDownloadSpeed() {
        final JSONObject base = baseJson();

        long now = System.currentTimeMillis();
        long currentBytes = downloadedBytes;
        // The baseline moves to this sample before any check, so an early return still resets the
        // interval.
        long timeDiff = now - lastSpeedTime;
        long bytesDiff = currentBytes - lastDownloadedBytes;
        lastSpeedTime = now;
        lastDownloadedBytes = currentBytes;

        float speed = 0;
        // Speed is bytes per second since the last sample: 5,000,000 new bytes over 2000 ms gives
        // secDiff 2.0 and speed 2,500,000.
        float secDiff = (timeDiff / 1000f);
        // A zero or negative interval sends nothing, which also avoids division by zero.
        if(secDiff > 0) {
            speed = bytesDiff / secDiff;
        }else{
            return;
        }

        // No report is sent when no new bytes arrived. This report carries no device section, only
        // network and build.
        if( speed > 0) {
            try {
                base.put("time_stamp", System.currentTimeMillis());
                base.put("download_speed", speed);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            networkInfo.checkIPAddress(getContext(), new ICheckIPAddressHandler() {
                @Override
                public void onResult() {
                    addNetworkInfo(base);
                    addBuildInfo(base);
                    sendReportWithRetry(base);
                }
            });
        }
    }

    void reportCheckBuild(Context context, final NXPatcher.BuildStatus buildStatus, final NXPatcher.Error error){
        setContext(context);

        final JSONObject base = baseJson();
        JSONObject function = functionJson("check_build", "result");

        try {
            if (buildStatus != null) {
                // Status and error are both optional. Fields go in a separate try from the attach
                // step, so a field failure still leaves the function attached.
                function.put("build_status", buildStatus.getStatus().toString());
            }
            if (error != null) {
                function.put("error", buildErrorJson(error.getCode(), error.getMessage()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            base.put("function", function);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Device info is refreshed now but attached only in the callback, once the IP check has
        // finished, together with the network and build sections.
        deviceInfo.refresh(getContext());
        networkInfo.checkIPAddress(getContext(), new ICheckIPAddressHandler() {
            @Override
            public void onResult() {
                addDeviceInfo(base);
                addNetworkInfo(base);
                addBuildInfo(base);
                sendReportWithRetry(base);
            }
        });
    }

    void reportCheckBuildCall(Context context) {
        setContext(context);

        final JSONObject base = baseJson();
        JSONObject function = functionJson("check_build", "call");

        try {
            base.put("function", function);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        deviceInfo.refresh(getContext());
        networkInfo.checkIPAddress(getContext(), new ICheckIPAddressHandler() {
            @Override
            public void onResult() {
                addDeviceInfo(base);
                addNetworkInfo(base);
                addBuildInfo(base);
                sendReportWithRetry(base);
            }
        });
    }

    void reportCheckResourceCall(Context context, boolean needVerify, @Nullable String [] group) {
        setContext(context);

        final JSONObject base = baseJson();
        JSONObject function = functionJson("check_resource", "call");

        try {
            function.put("need_verify", needVerify);
            if (group != null) {
                // A null group leaves the key out; {"a", "b"} becomes ["a", "b"].
                function.put("group", new JSONArray(Arrays.asList(group)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            base.put("function", function);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        deviceInfo.refresh(getContext());
        networkInfo.checkIPAddress(getContext(), new ICheckIPAddressHandler() {
            @Override
            public void onResult() {
                addDeviceInfo(base);
                addNetworkInfo(base);
                addBuildInfo(base);
                sendReportWithRetry(base);
            }
        });
    }

    void reportCheckResource(Context context, final NXPatcher.PatchStatus patchStatus, final NXPatcher.DownloadInformation downloadInformation, final NXPatcher.Error error){
        setContext(context);

        final JSONObject base = baseJson();
        JSONObject function = functionJson("check_resource", "result");

        try {
            if (patchStatus != null) {
                function.put("patch_status", patchStatus.getStatus().toString());
            }
            if (downloadInformation != null) {
                function.put("download_info", downloadInfoJson(downloadInformation));
            }
            if (error != null) {
                function.put("error", buildErrorJson(error.getCode(), error.getMessage()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            base.put("function", function);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        deviceInfo.refresh(getContext());
        networkInfo.checkIPAddress(getContext(), new ICheckIPAddressHandler() {
            @Override
            public void onResult() {
                addDeviceInfo(base);
                addNetworkInfo(base);
                addBuildInfo(base);
                sendReportWithRetry(base);
            }
        });
    }

    void reportInitCall(Context context) {
        setContext(context);

        final JSONObject base = baseJson();
        JSONObject function = functionJson("init", "call");
        try {
            base.put("function", function);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        deviceInfo.refresh(getContext());
        networkInfo.checkIPAddress(getContext(), new ICheckIPAddressHandler() {
            @Override
            public void onResult() {
                addDeviceInfo(base);
                addNetworkInfo(base);
                addBuildInfo(base);
                sendReportWithRetry(base);
            }
        });
    }

    /**
     * Unlike the other result reports, this one also attaches the SDK configuration.
     */
    void reportInit(Context context, boolean result, final NXPatcher.Error error){
        setContext(context);

        final JSONObject base = baseJson();

        JSONObject function = functionJson("init", "result");
        try {
            function.put("is_success", result);
            if(error != null){
                JSONObject errJson = buildErrorJson(error.getCode(), error.getMessage());
                function.put("error", errJson);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject sdk = sdkConfigJson();
        try{
            base.put("function", function);
            base.put("sdk", sdk);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        deviceInfo.refresh(getContext());
        networkInfo.checkIPAddress(getContext(), new ICheckIPAddressHandler() {
            @Override
            public void onResult() {
                addDeviceInfo(base);
                addNetworkInfo(base);
                addBuildInfo(base);
                sendReportWithRetry(base);
            }
        });
    }


    void reportStartDownloadCall(Context context) {
        setContext(context);

        // Starts a fresh download: the speed baseline is set to now and zero bytes. The new maps
        // discard the previous download's file timings.
        downloadStartTime = System.currentTimeMillis();
        lastSpeedTime = downloadStartTime;
        lastDownloadedBytes = 0;
        startTimes = new HashMap<String, Long>();
        fileStates = new JSONObject();

        final JSONObject base = baseJson();
        JSONObject function = functionJson("start_download", "call");
        try {
            // Replaces the build time that functionJson stamped with the download start, so this
            // call and later progress reports carry the same time_stamp.
            function.remove("time_stamp");
            function.put("time_stamp", downloadStartTime);
            base.put("function", function);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        deviceInfo.refresh(getContext());
        networkInfo.checkIPAddress(getContext(), new ICheckIPAddressHandler() {
            @Override
            public void onResult() {
                addDeviceInfo(base);
                addNetworkInfo(base);
                addBuildInfo(base);
                sendReportWithRetry(base);
            }
        });
    }

    void reportStartDownloadResult(Context context, int downloadVersion, JSONArray files, final NXPatcher.Error error) {
        setContext(context);

        final JSONObject base = baseJson();
        JSONObject function = functionJson("start_download", "result");
        try {
            // The byte count is whatever setDownloadedBytes last stored. The files array goes at
            // top level under "states", not inside the function object.
            function.put("downloaded_byte", downloadedBytes);
            function.put("patch_version", downloadVersion);
            if(error != null){
                JSONObject errJson = buildErrorJson(error.getCode(), error.getMessage());
                function.put("error", errJson);
            }

            if (files != null) {
                base.put("states", files);
            }
            base.put("function", function);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        deviceInfo.refresh(getContext());
        networkInfo.checkIPAddress(getContext(), new ICheckIPAddressHandler() {
            @Override
            public void onResult() {
                addDeviceInfo(base);
                addNetworkInfo(base);
                addBuildInfo(base);
                sendReportWithRetry(base);
            }
        });
    }

    void reportStartDownloadProgress(Context context) {
        setContext(context);

        final JSONObject base = baseJson();
        JSONObject function = functionJson("start_download", "progress");
        try {

            function.remove("time_stamp");
            function.put("time_stamp", downloadStartTime);

            // flattenToArray returns null while fileStates is null, and then the "files" key is
            // omitted.
            JSONArray files = flattenToArray(fileStates);
            if (files != null) {
                function.put("files", files);
            }

            base.put("function", function);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        deviceInfo.refresh(getContext());
        networkInfo.checkIPAddress(getContext(), new ICheckIPAddressHandler() {
            @Override
            public void onResult() {
                addDeviceInfo(base);
                addNetworkInfo(base);
                addBuildInfo(base);
                sendReportWithRetry(base);
            }
        });
    }

    /**
     * Does not take a context and reuses the one stored earlier. An empty message returns before
     * anything is built into a report.
     */
    void reportError(String message, String stackTrace){
        final JSONObject base = baseJson();
        JSONObject sdk = sdkConfigJson();
        JSONObject function = functionJson("error", "result");
        JSONObject error = createErrorBody(message, stackTrace);

        if(error == null){
            return;
        }

        try {
            function.put("error", error);
            base.put("function", function);
            base.put("sdk", sdk);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With a live context it follows the usual refresh-then-IP-check path. Otherwise it
        // attaches only the info holders that exist and sends right away. sendReport still
        // requires contextRef to be set.
        if(contextRef != null && contextRef.get() != null) {
            deviceInfo.refresh(contextRef.get());
            networkInfo.checkIPAddress(contextRef.get(), new ICheckIPAddressHandler() {
                @Override
                public void onResult() {
                    addDeviceInfo(base);
                    addNetworkInfo(base);
                    addBuildInfo(base);
                    sendReportWithRetry(base);
                }
            });
        }
        else
        {
            if(deviceInfo != null) {
                addDeviceInfo(base);
            }
            if(networkInfo != null) {
                addNetworkInfo(base);
            }
            if(buildInfo != null) {
                addBuildInfo(base);
            }
            sendReportWithRetry(base);
        }
    }

    /**
     * Turns {"a.bin": {"start_time": 1, "end_time": 2}} into [{"name": "a.bin", "start_time": 1,
     * "end_time": 2}]. Values that are not objects are skipped, and an empty object gives an empty
     * array.
     */
    JSONArray flattenToArray(@Nullable JSONObject json) {
        if( json == null || json.keys() == null ) {
            return null;
        }

        Iterator<String> iter = json.keys();
        JSONArray jsonArr = new JSONArray();
        while(iter.hasNext()) {
            String key = iter.next();
            Object val = json.opt(key);
            if (val instanceof JSONObject) {
                JSONObject fileInfo = new JSONObject();
                try {
                    fileInfo.put("name", key);
                    JSONObject file = (JSONObject) json.get(key);
                    if (file != null && file.keys() != null) {
                        Iterator<String> fileIt = file.keys();
                        while(fileIt.hasNext()) {
                            String fileKey = fileIt.next();
                            fileInfo.put(fileKey, file.get(fileKey));
                        }
                    }
                    jsonArr.put(fileInfo);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        }

        return jsonArr;
    }

    private JSONObject createErrorBody(String message, String stackTrace){
        if(TextUtils.isEmpty(message) )
        {
            return null;
        }

        //Default ErrorCode is 0;
        JSONObject errJson = buildErrorJson(0, message);
        if(TextUtils.isEmpty(stackTrace) ){
            return errJson;
        }

        try {
            errJson.put("stack_trace", stackTrace);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return errJson;
    }
    private JSONObject functionJson(String name, String type) {
        JSONObject func = new JSONObject();
        try {
            func.put("name", name);
            func.put("type", type);
            // The time stamp records when the function object was built, not when the report is
            // sent, which happens after the IP check.
            func.put("time_stamp", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return func;
    }

    private JSONObject buildErrorJson(int code, String message) {
        JSONObject err = new JSONObject();
        try {
            // Zero is treated as "no code" and leaves the key out.
            if (code != 0) {
                err.put("code", code);
            }
            err.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return err;
    }

    private JSONObject downloadInfoJson(NXPatcher.DownloadInformation info) {
        JSONObject json = new JSONObject();
        try {
            json.put("total_download_size", downloadSizeJson(info.getTotalDownloadSize()));
            json.put("current_download_size", downloadSizeJson(info.getCurrentDownloadSize()));
            if (info.getDownloadGroup() != null) {
                // The download-group map is written under current_patch_version.
                json.put("current_patch_version", mapToJson(info.getDownloadGroup()));
            }
            json.put("target_patch_version", info.getTargetPatchVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private JSONObject downloadSizeJson(NXPatcherDownloadSize size) {
        JSONObject json = new JSONObject();
        try {
            json.put("total_byte", size.getTotalByte());
            json.put("total_file_count", size.getTotalFileCount());
            json.put("downloaded_byte", size.getDownloadedByte());
            json.put("downloaded_file_count", size.getDownloadedFileCount());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private JSONObject mapToJson(Map<String, Integer> map) {
        JSONObject json = new JSONObject();
        try {
            for (String key : map.keySet()) {
                json.put(key, map.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private JSONObject sdkConfigJson() {

        JSONObject json = new JSONObject();
        // Requires NXPatcher's config to be set; a null config throws NullPointerException here.
        NXPatcher.Config config = NXPatcher.getConfig();
        try {
            json.put("auto_market", config.getAutoMoveToMarket());
            json.put("app_id", config.getAppId());
            json.put("allows_cell", config.getAllowCellular());
            json.put("max_download", config.getConcurrentNumber());
            json.put("max_download_bg", config.getConcurrentNumber());
            json.put("msg_complete", config.getDownloadCompletedMessage());
            json.put("msg_continue", config.getDownloadCompletedMessage());
            json.put("msg_progress", config.getDownloadProgressMessage());
            json.put("msg_failed", config.getDownloadFailedMessage());
            json.put("debug_mode", config.isDebugMode());
            json.put("language", config.getLanguage());
            json.put("texture_format", config.getTextureFormat());
            json.put("quality_level", config.getQualityLevel());
            json.put("streaming_assets_path", config.getStreamingAssetsPath());
            json.put("storage_rate", config.getStorageRate());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    private JSONObject baseJson() {

        // Android's JSONObject.put with a null value removes the key, so before init the game id
        // and SDK version are simply absent.
        JSONObject json = new JSONObject();
        try {
            json.put("session_id", sessionId);
            json.put("market_game_id", marketGameId);
            json.put("sdk_ver", sdkVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    private void sendReportWithRetry(JSONObject json) {
        // retry=true means a failed send is saved for resending on the next init.
        sendReport(json,true);
    }

    private void sendReport(final JSONObject json, final boolean retry) {
        if (contextRef != null) {
            // When contextRef is null nothing is sent and nothing is saved. Resent reports use
            // retry=false, so a report that fails twice is logged and dropped, not saved again.
            HttpRequester.request(getContext(), HttpRequester.Method.POST, reportUrl, json, new HttpRequester.ResponseListener() {
                @Override
                public void onResponse(HttpResponse res) {
                    if (res.getError() == null) {
                        PatchLogger.info(res.getBody().toString());
                    } else {
                        if (retry) {
                            PatchLogger.error("Fail to report : " + res.getError().getCode() + res.getError().getMessage());
                            // keep the failed report so it can be resent on the next init
                            ReportStorage.saveReport(getContext(),json);
                        } else {
                            PatchLogger.error("Fail to report without retransmission : " + res.getError().getCode() + res.getError().getMessage());
                        }
                    }
                }
            });
        }
    }

    private Context getContext(){
        // Returns null when no context was stored or the referent has been collected.
        if(contextRef != null && contextRef.get() != null){
            return contextRef.get();
        }

        return null;
    }
    private void setContext(Context context) {
        // A null argument keeps the previous reference. Only the application context is stored, so
        // no Activity is held.
        if (context != null) {
            context = context.getApplicationContext();
            contextRef = new WeakReference<>(context);
        }
    }

    private void resendCachedReports(Context context) {
        final List<String> cached = ReportStorage.loadReports(context);
        // Cached reports are sent one at a time on a background thread, with a one-second pause
        // between sends. A report that fails to parse is skipped but still pauses.
        if (cached != null && cached.size() > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (String rpt : cached) {
                        JSONObject rptJson = null;
                        try {
                            rptJson = new JSONObject(rpt);
                            sendReport(rptJson, false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * These helpers call through the info holders and so need init to have created them.
     */
    private void addDeviceInfo(JSONObject json) {
        try {
            json.put("device", deviceInfo.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void addNetworkInfo(JSONObject json) {
        try {
            json.put("network", networkInfo.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void addBuildInfo(JSONObject json) {
        try {
            json.put("build", buildInfo.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Lazy holder: instance is built on first getInstance call, and JVM class initialization keeps
     * that to a single construction.
     */
    private static class SingletonHolder {
        static final NXReport instance = new NXReport();
    }

    @Keep
    public interface ICheckIPAddressHandler
    {
        /**
         * Invoked by NetworkInfo.checkIPAddress once its lookup is done; every report method waits
         * on it before attaching sections and sending.
         */
        void onResult();
    }
}
