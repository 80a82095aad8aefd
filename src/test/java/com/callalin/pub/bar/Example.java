/*
 * Exercises the store helpers first. It then points NXReport's private reportUrl at a local
 * ReportServer through reflection before NXPatcher.init, so the init-call report reaches that
 * server. It polls up to 250 times with 20 ms sleeps, about five seconds, until a report arrives,
 * then prints every report received and stops the server.
 */
package com.callalin.pub.bar;

import android.content.Context;

import com.callalin.platform.store.NexonStore;
import com.callalin.platform.store.internal.Utility;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import reportserver.ReportServer;

/**
 * The README's example: what a host app does with the SDK, run under Robolectric as the app
 * com.callalin.lyn.global. Its name keeps it out of `mvn -B test`; start it with -Dtest=Example.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        NexonStore.init(context);
        System.out.println("install id:            " + Utility.getUUID());
        System.out.println("install id again:      " + Utility.getUUID());
        Utility.setOneStoreLicenseKey("EXAMPLE-LICENSE-KEY");
        System.out.println("license key:           " + Utility.getOneStoreLicenseKey());
        String encoded = Utility.base64EncodeStr("hello, store");
        System.out.println("base64:                " + encoded + " -> " + Utility.base64DecodeStr(encoded));
        // 2002 is NETWORK_TIMEOUT and 3001 is PARSE_ERR1, so these lines print NetworkError's and
        // InternalParseError's values; 404 is not a toy code and prints as 404.
        System.out.println("toy 2002 -> store:     " + Utility.wrappingToyErrorToStoreErrorCode(2002));
        System.out.println("toy 3001 -> store:     " + Utility.wrappingToyErrorToStoreErrorCode(3001));
        System.out.println("other 404 -> store:    " + Utility.wrappingToyErrorToStoreErrorCode(404));

        ReportServer server = new ReportServer();
        // Must be set before NXPatcher.init, because init starts sending its report during that
        // call.
        Field reportUrl = NXReport.class.getDeclaredField("reportUrl");
        reportUrl.setAccessible(true);
        reportUrl.set(NXReport.getInstance(), server.url("/patch/v1.1/report"));

        NXPatcher.Config config = new NXPatcher.Config();
        config.setAppId("example-game");
        config.setLanguage("en");
        config.setConcurrentNumber(4);
        NXPatcher.init(context, config);

        for (int i = 0; i < 250 && server.reports().isEmpty(); i++) {
            Thread.sleep(20);
        }
        for (JSONObject report : server.reports()) {
            System.out.println("report server received: " + report.toString(2));
        }
        server.stop();
    }
}
