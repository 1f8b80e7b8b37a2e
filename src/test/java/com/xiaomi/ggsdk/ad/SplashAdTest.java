package com.xiaomi.ggsdk.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;

import com.xiaomi.ggsdk.MiGlobalGameSdk;
import com.xiaomi.ggsdk.TestService;
import com.xiaomi.ggsdk.ad.ui.SplashAdView;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashAdTest {
    @Rule
    public TestService service = new TestService();
    public TestService.Recorder recorder = new TestService.Recorder();
    public Activity activity;
    public FrameLayout container;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.setupActivity(Activity.class);
        container = new FrameLayout(activity);
        activity.setContentView(container);
        service.write("config.json", "{\"enabled\": true, \"cache_valid_hours\": 24, \"cache_setting\": true}");
        service.write("ads/splash.json", "{\"type\": 1, \"content_id\": \"c1\", \"link\": \"https://game.example/ad\","
                + " \"image_urls\": [[\"{server}/images/splash.png\"]]}");
        service.image("splash.png");
        MiGlobalGameSdk.init(activity, "key");
    }

    private SplashAd loadAndShow() {
        SplashAd splashAd = new SplashAd(activity, container, recorder);
        splashAd.loadAndShow("splash");
        // Two calls mark the end of a successful load and show, onAdLoaded then onAdPresent; a
        // failure would also count, and the callers' assertions then catch it.
        TestService.waitFor(() -> recorder.calls.size() == 2);
        return splashAd;
    }

    @Test
    public void loadAndShowPresentsTheImageAndCloseDismisses() {
        SplashAd splashAd = loadAndShow();
        SplashAdView view = splashAd.mSplashAdView;
        // The image arrives after the present callback, so the view is checked only once its
        // drawable is set.
        TestService.waitFor(() -> view.backgroundView.getDrawable() != null);

        assertEquals("[onAdLoaded, onAdPresent]", recorder.calls.toString());
        assertEquals(view, container.getChildAt(0));
        service.waitForLog("event=ad_show");
        view.closeButton.performClick();
        // the countdown ends with the close, so no second dismiss follows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals("[onAdLoaded, onAdPresent, onAdDismiss]", recorder.calls.toString());
    }

    @Test
    public void theCountdownDismissesAfterFiveSeconds() {
        loadAndShow();
        // the countdown started while the ad loaded, at most a moment before this
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals("[onAdLoaded, onAdPresent]", recorder.calls.toString());
        // Together with the 4000 ms above, this makes 5000 ms, the point at which the countdown is
        // expected to dismiss.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        assertEquals("[onAdLoaded, onAdPresent, onAdDismiss]", recorder.calls.toString());
    }

    @Test
    public void loadThenShowPresentsAndATapOpensTheLink() {
        SplashAd splashAd = new SplashAd(activity, container, recorder);
        splashAd.load("splash");
        // Waits on readiness rather than on a call count, because load alone reports only
        // onAdLoaded.
        TestService.waitFor(splashAd::isReady);
        assertEquals("[onAdLoaded]", recorder.calls.toString());
        splashAd.show();
        splashAd.mSplashAdView.backgroundView.performClick();

        // A click does not end the countdown; the dismiss still comes once the 5000 ms have
        // passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals("[onAdLoaded, onAdPresent, onAdClick, onAdDismiss]", recorder.calls.toString());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://game.example/ad", intent.getDataString());
        service.waitForLog("event=ad_click");
    }

    @Test
    public void aSecondSplashComesFromTheCache() {
        recorder.calls.clear();
        // Loads the ad config first, waiting for either its success or its failure callback, so
        // that caching is in effect before the first splash.
        MiGlobalGameSdk.loadAdConfig(recorder);
        TestService.waitFor(() -> !recorder.calls.isEmpty());
        // Clears the config callback, so the wait in loadAndShow() counts only the two ad calls.
        recorder.calls.clear();
        loadAndShow();
        // neither the ad nor its image can come from the service now
        new File(service.data, "ads/splash.json").delete();
        new File(service.data, "images/splash.png").delete();
        // Cleared again, so that the second wait for two calls sees only the second ad's calls.
        recorder.calls.clear();
        SplashAd second = loadAndShow();

        assertEquals("[onAdLoaded, onAdPresent]", recorder.calls.toString());
        // A non-null file path on the second ad is taken as the sign that it was shown from the
        // cache.
        assertNotNull(second.mFilePath);
    }

    @Test
    public void anUnknownPositionOrAnotherTypeFails() throws Exception {
        new SplashAd(activity, container, recorder).load("none");
        TestService.waitFor(() -> recorder.calls.size() == 1);
        // Type 2 is not the splash type, so the second load is expected to fail with the type
        // message.
        service.write("ads/square.json", "{\"type\": 2, \"content_id\": \"c2\", \"image_urls\": []}");
        new SplashAd(activity, container, recorder).load("square");
        TestService.waitFor(() -> recorder.calls.size() == 2);

        assertEquals("[onAdLoadFailed Not Found, onAdLoadFailed the data type is not splash ad]",
                recorder.calls.toString());
    }

    @Test
    public void noAnswerWithinTwoSecondsTimesOut() throws Exception {
        // A bound socket on a free port that never accepts or reads, so a request sent to it gets
        // no answer.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("ggsdk.server", "http://127.0.0.1:" + silent.getLocalPort());
            new SplashAd(activity, container, recorder).loadAndShow("splash");
            // Advances the clock by exactly the splash wait time; the expected result is a timeout
            // failure followed by a dismiss.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashAd.SPLASH_WAIT_TIME));

            assertEquals("[onAdLoadFailed time out, onAdDismiss]", recorder.calls.toString());
        }
    }
}
