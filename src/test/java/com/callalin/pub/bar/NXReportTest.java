/*
 * Robolectric tests that drive the single NXReport instance and read what it sent from a local
 * ReportServer. startPatcher redirects reportUrl to that server, runs NXPatcher.init with a known
 * Config, and waits for the init-call report. The tests then find reports by function name and
 * type, polling because the requests go out on background threads. The last test stops the server
 * to force a failed send, then checks that the stored report goes out exactly once on the next
 * init.
 */
package com.callalin.pub.bar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import reportserver.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class NXReportTest {
    private Context context;
    private ReportServer server;
    private NXReport report;

    @Before
    public void startPatcher() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new ReportServer();
        // The instance is shared across tests, so its reportUrl has to be pointed at each test's
        // new server before init sends anything.
        report = NXReport.getInstance();
        pointReportsAt(server);

        NXPatcher.Config config = new NXPatcher.Config();
        config.setAppId("game-42");
        config.setConcurrentNumber(3);
        config.setDownloadFailedMessage("failed");
        NXPatcher.init(context, config);
        // Every test waits for all that it sends, so nothing still in flight outlives its server.
        await("init", "call");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void pointReportsAt(ReportServer target) throws Exception {
        Field reportUrl = NXReport.class.getDeclaredField("reportUrl");
        reportUrl.setAccessible(true);
        reportUrl.set(report, target.url("/patch/v1.1/report"));
    }

    /**
     * Polls up to 500 rounds of 20 ms, about ten seconds, and returns the first received report
     * the predicate accepts; the failure message lists everything received so far.
     */
    private JSONObject await(ReportServer target, Predicate<JSONObject> wanted) throws Exception {
        for (int i = 0; i < 500; i++) {
            for (JSONObject received : target.reports()) {
                if (wanted.test(received)) {
                    return received;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no such report among " + target.reports());
    }

    private JSONObject await(String name, String type) throws Exception {
        // Matches on function.name and function.type; a report with no function object never
        // matches.
        return await(server, r -> r.has("function") && name.equals(r.optJSONObject("function").optString("name"))
                && type.equals(r.optJSONObject("function").optString("type")));
    }

    @Test
    public void initSendsInitCallWithDeviceNetworkAndBuild() throws Exception {
        JSONObject received = await("init", "call");
        assertFalse(received.getString("session_id").isEmpty());
        assertEquals("game-42", received.getString("market_game_id"));
        assertEquals(NXPatcher.getSdkVersion(), received.getString("sdk_ver"));
        assertTrue(received.getJSONObject("device").has("model"));
        assertTrue(received.getJSONObject("network").has("ip_address"));
        // cellular is what findConnectionType returns for the active network that the Robolectric
        // environment provides.
        assertEquals("cellular", received.getJSONObject("network").getString("connection_type"));
        JSONObject build = received.getJSONObject("build");
        assertEquals("com.callalin.lyn.global", build.getString("package_name"));
        // The package name and version name come from the test application's own manifest, read
        // through PackageManager.
        assertEquals("1.0.0", build.getString("version_name"));
    }

    @Test
    public void initResultCarriesErrorAndSdkConfig() throws Exception {
        // The error's code and message are copied into function.error. The sdk block shows the
        // Config from startPatcher, mapped to app_id, max_download and msg_failed.
        report.reportInit(context, false, new NXPatcher.Error(7, "no storage"));
        JSONObject received = await("init", "result");
        JSONObject function = received.getJSONObject("function");
        assertFalse(function.getBoolean("is_success"));
        assertEquals(7, function.getJSONObject("error").getInt("code"));
        assertEquals("no storage", function.getJSONObject("error").getString("message"));
        JSONObject sdk = received.getJSONObject("sdk");
        assertEquals("game-42", sdk.getString("app_id"));
        assertEquals(3, sdk.getInt("max_download"));
        assertEquals("failed", sdk.getString("msg_failed"));
    }

    @Test
    public void checkBuildCallAndResult() throws Exception {
        report.reportCheckBuildCall(context);
        // A null error means the result report leaves out the error key, as the last assertion
        // checks.
        report.reportCheckBuild(context, new NXPatcher.BuildStatus(NXPatcher.BuildStatus.Status.UPDATE_REQUIRED), null);
        await("check_build", "call");
        JSONObject function = await("check_build", "result").getJSONObject("function");
        assertEquals("UPDATE_REQUIRED", function.getString("build_status"));
        assertFalse(function.has("error"));
    }

    @Test
    public void checkResourceCallAndResult() throws Exception {
        // The group array keeps the order of the String[] that was passed in.
        report.reportCheckResourceCall(context, true, new String[] {"base", "dlc", "audio"});
        // Only base is in the group map; it comes back under current_patch_version with its value
        // 3.
        NXPatcher.DownloadInformation info = new NXPatcher.DownloadInformation(
                new NXPatcherDownloadSize(1000, 10, 0, 0), new NXPatcherDownloadSize(400, 4, 100, 1),
                Collections.singletonMap("base", 3), 4);
        report.reportCheckResource(context, new NXPatcher.PatchStatus(NXPatcher.PatchStatus.Status.PATCH_REQUIRED), info, null);

        JSONObject call = await("check_resource", "call").getJSONObject("function");
        assertTrue(call.getBoolean("need_verify"));
        assertEquals("[\"base\",\"dlc\",\"audio\"]", call.getJSONArray("group").toString());
        JSONObject result = await("check_resource", "result").getJSONObject("function");
        assertEquals("PATCH_REQUIRED", result.getString("patch_status"));
        JSONObject download = result.getJSONObject("download_info");
        assertEquals(1000, download.getJSONObject("total_download_size").getLong("total_byte"));
        assertEquals(1, download.getJSONObject("current_download_size").getInt("downloaded_file_count"));
        assertEquals(3, download.getJSONObject("current_patch_version").getInt("base"));
        assertEquals(4, download.getInt("target_patch_version"));
    }

    @Test
    public void downloadReportsTimingsSpeedAndStates() throws Exception {
        report.reportStartDownloadCall(context);
        await("start_download", "call");
        // Timings are kept per name, so both files appear as separate entries in the progress
        // report's files array.
        report.startTiming("a.bundle");
        report.startTiming("b.bundle");
        Thread.sleep(20);
        report.endTiming("a.bundle");
        report.endTiming("b.bundle");
        // Only a.bundle gets bdiff data, so the loop expects bdiff_info on that entry alone.
        report.recordBdiffResult("a.bundle", 1, 2, "ok");
        report.reportStartDownloadProgress(context);
        JSONArray files = await("start_download", "progress").getJSONObject("function").getJSONArray("files");
        assertEquals(2, files.length());
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            assertTrue(file.getLong("end_time") >= file.getLong("start_time"));
            assertEquals(file.getString("name").equals("a.bundle"), file.has("bdiff_info"));
        }

        // The test checks only that the reported speed is above zero once 5000 bytes are set, not
        // its exact value.
        report.setDownloadedBytes(5000);
        report.reportDownloadSpeed();
        assertTrue(await(server, r -> r.has("download_speed")).getDouble("download_speed") > 0);

        // The same 5000 comes back as downloaded_byte in the result, and the states array is sent
        // as given.
        report.reportStartDownloadResult(context, 4, new JSONArray().put("a.bundle"), null);
        JSONObject result = await("start_download", "result");
        assertEquals("[\"a.bundle\"]", result.getJSONArray("states").toString());
        assertEquals(5000, result.getJSONObject("function").getLong("downloaded_byte"));
    }

    @Test
    public void errorReportNeedsAMessage() throws Exception {
        // An empty message is expected to send nothing; the count at the end allows one error
        // report only, the one with boom.
        report.reportError("", "at Foo.bar");
        report.reportError("boom", "at Foo.bar");
        JSONObject received = await("error", "result");
        JSONObject error = received.getJSONObject("function").getJSONObject("error");
        assertEquals("boom", error.getString("message"));
        assertEquals("at Foo.bar", error.getString("stack_trace"));
        assertEquals("game-42", received.getJSONObject("sdk").getString("app_id"));
        assertEquals(1, server.reports().stream().filter(r -> r.has("function")
                && "error".equals(r.optJSONObject("function").optString("name"))).count());
    }

    @Test
    public void failedReportIsResentOnceOnNextInit() throws Exception {
        // With the server stopped, the send fails and the report is saved; the loop waits until
        // ReportStorage's preferences hold the reports key.
        server.stop();
        report.reportCheckBuildCall(context);
        for (int i = 0; i < 500 && !context.getSharedPreferences("com.callalin.pub.bar.REPORTS", 0).contains("reports"); i++) {
            Thread.sleep(20);
        }

        server = new ReportServer();
        pointReportsAt(server);
        // Calling NXReport's init directly, rather than NXPatcher.init, sends no init-call report.
        // The first init resends the saved report, and the second finds the store empty. The 1.5 s
        // wait gives any extra send time to arrive before the count of one is checked.
        report.init(context);
        JSONObject resent = await("check_build", "call");
        report.init(context);
        Thread.sleep(1500);
        assertEquals(1, server.reports().size());
        // The resent report still carries market_game_id from the Config set in startPatcher.
        assertEquals("game-42", resent.getString("market_game_id"));
    }
}
