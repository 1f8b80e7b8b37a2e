package com.xiaomi.ggsdk.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.xiaomi.ggsdk.MiGlobalGameSdk;
import com.xiaomi.ggsdk.TestService;
import com.xiaomi.ggsdk.ad.ui.PreviewItemView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SquareAdTest {
    @Rule
    public TestService service = new TestService();
    public TestService.Recorder recorder = new TestService.Recorder();
    public Activity activity;
    public FrameLayout container;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.setupActivity(Activity.class);
        container = new FrameLayout(activity);
        activity.setContentView(container, new ViewGroup.LayoutParams(300, 60));
        // The image_urls groups decide the item count: here one group with one URL and one with
        // two, and the test expects two children in the row.
        service.write("ads/square.json", "{\"type\": 3, \"content_id\": \"c3\", \"link\": \"https://game.example/sq\","
                + " \"image_urls\": [[\"{server}/images/a.png\"], [\"{server}/images/b.png\", \"{server}/images/c.png\"]]}");
        service.image("a.png");
        service.image("b.png");
        service.image("c.png");
        MiGlobalGameSdk.init(activity, "key");
    }

    /**
     * Writes the config without cache_valid_hours, loads it, waits for either callback and clears
     * it, so later call counts start from zero.
     */
    private void loadConfig(boolean enabled) throws Exception {
        service.write("config.json", "{\"enabled\": " + enabled + ", \"cache_setting\": true}");
        MiGlobalGameSdk.loadAdConfig(recorder);
        TestService.waitFor(() -> !recorder.calls.isEmpty());
        recorder.calls.clear();
    }

    @Test
    public void loadAndShowPutsOneFramedItemAGroupAndATapOpensTheLink() throws Exception {
        loadConfig(true);
        // The pink style is what the border color check on the second item relies on.
        new SquareAd(activity, container, SquareAd.Style.BORDER_COLOR_PINK, recorder).loadAndShow("square");
        TestService.waitFor(() -> recorder.calls.size() == 2);

        assertEquals("[onAdLoaded, onAdPresent]", recorder.calls.toString());
        ViewGroup row = (ViewGroup) container.getChildAt(0);
        assertEquals(2, row.getChildCount());
        PreviewItemView second = (PreviewItemView) row.getChildAt(1);
        // The item's background is expected to be a ColorDrawable in the color the pink style
        // names.
        assertEquals(activity.getColor(com.xiaomi.ggsdk.R.color.mi_gg_border_pink),
                ((ColorDrawable) second.getBackground()).getColor());
        TestService.waitFor(() -> second.getDrawable() != null);
        service.waitForLog("event=ad_show");
        second.performClick();

        // Unlike the splash ad, no dismiss follows the click.
        assertEquals("[onAdLoaded, onAdPresent, onAdClick]", recorder.calls.toString());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://game.example/sq", intent.getDataString());
        service.waitForLog("event=ad_click");
    }

    @Test
    public void loadNeedsAnEnabledConfig() throws Exception {
        SquareAd squareAd = new SquareAd(activity, container, SquareAd.Style.BORDER_COLOR_GRAY, recorder);
        // No config has been loaded yet (the rule cleared AdConfigManager.currentConfig), so load
        // is expected to throw.
        assertThrows(IllegalStateException.class, () -> squareAd.load("square"));
        loadConfig(false);
        squareAd.load("square");

        // told at once, with no request made
        assertEquals("[onAdLoadFailed ad is disable]", recorder.calls.toString());
    }
}
