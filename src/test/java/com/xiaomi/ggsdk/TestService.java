package com.xiaomi.ggsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.xiaomi.ggsdk.ad.AdListener;

import ggsdk.internal.core.ad.config.AdConfigManager;
import ggsdk.internal.core.util.HttpClient;
import ggsdk.stub.StandInService;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the service's stand-in on a data folder of the test's own, points the library at it and
 * clears the library's static state.
 */
public class TestService extends ExternalResource {
    /**
     * Used directly rather than as a rule, so its create and delete happen inside before() and
     * after(), in step with the server.
     */
    public final TemporaryFolder folder = new TemporaryFolder();
    public File data;
    /**
     * Kept so after() can stop the server; a test may also stop it early to make requests fail.
     */
    public HttpServer server;

    @Override
    protected void before() throws IOException {
        folder.create();
        data = folder.getRoot();
        server = StandInService.start(data, 0);
        System.setProperty(HttpClient.SERVER_PROPERTY, StandInService.address(server));
        // These fields are set again by each test's own init or config load; without clearing
        // them, one test's key, context or loaded config would carry into the next.
        MiGlobalGameSdk.sSecretKey = null;
        MiGlobalGameSdk.sApplicationContext = null;
        MiGlobalGameSdk.sDebug = false;
        AdConfigManager.currentConfig = null;
    }

    @Override
    protected void after() {
        // A delay of 0 stops at once, without waiting for exchanges still in progress.
        server.stop(0);
        System.clearProperty(HttpClient.SERVER_PROPERTY);
        folder.delete();
    }

    public void write(String name, String text) throws IOException {
        File file = new File(data, name);
        // Creates missing directories so nested names such as "ads/splash.json" work; an existing
        // file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Serves a small PNG as images/NAME. */
    public void image(String name) throws IOException {
        new File(data, "images").mkdirs();
        // The source path is relative to the working directory, and Files.copy fails if the target
        // already exists, so each name may be served only once per test.
        Files.copy(Paths.get("stubs/example-data/images/square-a.png"), new File(data, "images/" + name).toPath());
    }

    /** The events and feedback that the stand-in has recorded. */
    public String log() {
        File log = new File(data, "requests.log");
        try {
            return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void waitForLog(String text) {
        // Plain substring match, so any recorded line containing the text ends the wait.
        waitFor(() -> log().contains(text));
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        // Idles once before the first check, so callbacks already posted count before any sleep.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            // Fails the test with "timed out" on the first check that still fails once ten seconds
            // have passed.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Records each listener call as its name, a failure with its reason. */
    public static class Recorder implements AdListener, AdConfigListener {
        /**
         * Listener calls in arrival order; tests compare its toString(), such as "[onAdLoaded,
         * onAdPresent]".
         */
        public final List<String> calls = new ArrayList<>();

        @Override public void onAdLoaded() { calls.add("onAdLoaded"); }
        @Override public void onAdPresent() { calls.add("onAdPresent"); }
        @Override public void onAdClick() { calls.add("onAdClick"); }
        @Override public void onAdDismiss() { calls.add("onAdDismiss"); }
        @Override public void onAdLoadFailed(String reason) { calls.add("onAdLoadFailed " + reason); }
        @Override public void onAdConfigLoadSuccess() { calls.add("onAdConfigLoadSuccess"); }
        @Override public void onAdConfigLoadFailed() { calls.add("onAdConfigLoadFailed"); }
    }
}
