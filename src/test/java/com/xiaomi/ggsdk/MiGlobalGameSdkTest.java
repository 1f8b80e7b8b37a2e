/*
 * Robolectric tests of init, logging, HTTP and settings loading against the TestService rule,
 * whose server answers the library's requests and records them in a log. Writing config.json to it
 * supplies the settings answer; without that file the answer is 404. The Recorder collects
 * listener callback names in order. Loads and event posts are asynchronous, so each test waits for
 * them before it asserts.
 */
package com.xiaomi.ggsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Log;

import ggsdk.internal.core.ad.config.AdConfigManager;
import ggsdk.internal.core.net.http.HttpResponse;
import ggsdk.internal.core.util.HttpClient;
import ggsdk.internal.core.util.Logger;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MiGlobalGameSdkTest {
    @Rule
    public TestService service = new TestService();
    public Application app = RuntimeEnvironment.getApplication();
    public TestService.Recorder recorder = new TestService.Recorder();

    @Test
    public void initReportsSdkInitialWithThePackageName() {
        MiGlobalGameSdk.init(app, "key", true);

        // The event post runs on a pool thread without waiting, so the test waits until it shows
        // up in the service log.
        service.waitForLog("event=sdk_initial");
        assertTrue(service.log().contains("package_name=com.xiaomi.ggsdk"));
        assertEquals("key", MiGlobalGameSdk.getSecretKey());
    }

    @Test
    public void logLinesAreWrittenOnlyInDebugButErrorsAlways() {
        // init without the flag leaves debug off, so "quiet" is dropped while the error is kept;
        // calling init again with true makes "loud" appear.
        MiGlobalGameSdk.init(app, "key");
        Logger.log("ggsdk-test", "quiet");
        Logger.logError("ggsdk-test", "error", null);
        MiGlobalGameSdk.init(app, "key", true);
        Logger.log("ggsdk-test", "loud");

        // Only the two written lines appear, in order, which shows the debug line was skipped
        // rather than written out of order.
        assertEquals("[error, loud]", ShadowLog.getLogsForTag("ggsdk-test").stream()
                .map(item -> item.msg).toList().toString());
    }

    @Test
    public void callsBeforeInitThrow() {
        // The first argument is the assertion's failure message, not the expected exception text.
        assertThrows("please call MiGlobalGameSdk.init() first", RuntimeException.class,
                MiGlobalGameSdk::getSecretKey);
        // Throws on the test thread, because loadAdConfig reads the key before it starts the
        // background task.
        assertThrows(RuntimeException.class, () -> MiGlobalGameSdk.loadAdConfig(recorder));
    }

    @Test
    public void refusedRequestGivesTheServiceCodeAndMessage() {
        // Calls HttpClient directly with no init; the service turns down this bare request with
        // 403.
        HttpResponse response = HttpClient.request("https://ads.example/games/config", Collections.emptyMap());

        assertFalse(response.isSuccess());
        assertEquals(403, response.getCode());
        assertEquals("Forbidden", response.getMessage());
    }

    @Test
    public void enabledConfigIsLoadedAndStored() throws Exception {
        service.write("config.json", "{\"enabled\": true, \"cache_valid_hours\": 24, \"cache_setting\": true}");
        MiGlobalGameSdk.init(app, "key");
        // Taken before the load, so the stored time must fall between this value and the time of
        // the check.
        long before = System.currentTimeMillis();
        MiGlobalGameSdk.loadAdConfig(recorder);
        TestService.waitFor(() -> !recorder.calls.isEmpty());

        assertEquals("[onAdConfigLoadSuccess]", recorder.calls.toString());
        assertTrue(MiGlobalGameSdk.isAdConfigReady());
        assertTrue(MiGlobalGameSdk.isAdEnable());
        // Reads the settings back through the preferences, which checks what was stored and not
        // only what is held in memory.
        assertEquals(24, AdConfigManager.getCachedConfig().getCacheValidHours());
        assertTrue(AdConfigManager.getCachedConfig().getCacheSetting());
        long createdAt = AdConfigManager.getPreferences().getLong("ad_config_create_at", 0);
        assertTrue(createdAt >= before && createdAt <= System.currentTimeMillis());
    }

    @Test
    public void disabledConfigLoadsButDisablesAds() throws Exception {
        // Ads turned off is still a successful load: enabled is a setting, not a load result.
        service.write("config.json", "{\"enabled\": false}");
        MiGlobalGameSdk.init(app, "key");
        MiGlobalGameSdk.loadAdConfig(recorder);
        TestService.waitFor(() -> !recorder.calls.isEmpty());

        assertEquals("[onAdConfigLoadSuccess]", recorder.calls.toString());
        assertTrue(MiGlobalGameSdk.isAdConfigReady());
        assertFalse(MiGlobalGameSdk.isAdEnable());
    }

    @Test
    public void refusedOrUnreachableServiceFailsTheLoad() {
        MiGlobalGameSdk.init(app, "key");
        MiGlobalGameSdk.loadAdConfig(recorder); // no config.json: 404
        TestService.waitFor(() -> recorder.calls.size() == 1);
        // Once the server stops, the connection fails and HttpClient returns code -1, so the
        // second load fails as well.
        service.server.stop(0);
        MiGlobalGameSdk.loadAdConfig(recorder);
        TestService.waitFor(() -> recorder.calls.size() == 2);

        assertEquals("[onAdConfigLoadFailed, onAdConfigLoadFailed]", recorder.calls.toString());
        // Neither failure stores settings, so the cache is still empty.
        assertFalse(MiGlobalGameSdk.isAdConfigReady());
        assertNull(AdConfigManager.getCachedConfig());
    }
}
