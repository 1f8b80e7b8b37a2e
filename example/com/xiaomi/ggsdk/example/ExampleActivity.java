/*
 * Builds a three-part vertical screen in code, starts the library, then asks for the ad settings
 * in the background. The splash and square ads are created only inside the success callback, so a
 * failed settings load requests no ads. The rating button works apart from the ads. Each ad gets
 * its own LoggingListener, whose label starts every log line so the two ads' callbacks can be told
 * apart.
 */
package com.xiaomi.ggsdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.xiaomi.ggsdk.AdConfigListener;
import com.xiaomi.ggsdk.MiGlobalGameSdk;
import com.xiaomi.ggsdk.ad.AdListener;
import com.xiaomi.ggsdk.ad.SplashAd;
import com.xiaomi.ggsdk.ad.SquareAd;
import com.xiaomi.ggsdk.ui.RatingDialogBuilder;

/**
 * A game's start screen: it starts the library, loads the ad settings, shows a splash ad with a
 * row of square ads beneath, and asks for a rating from a button.
 */
public class ExampleActivity extends Activity {
    public static final String TAG = "ggsdk-example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout splashContainer = new FrameLayout(this);
        // Height 0 with weight 1 gives the splash container all the height left over after the
        // fixed square strip and the button.
        root.addView(splashContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        FrameLayout squareContainer = new FrameLayout(this);
        // The square strip is a fixed 160 raw pixels tall, not scaled by screen density.
        root.addView(squareContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 160));
        Button rate = new Button(this);
        rate.setText("Rate us");
        // A new dialog is built on each click; the chosen rating is only logged.
        rate.setOnClickListener(view -> new RatingDialogBuilder(this)
                .setRatingListener(rating -> Log.i(TAG, "onRating " + rating)).show());
        root.addView(rate);
        setContentView(root);

        // init must come before loadAdConfig, which reads the secret key and application context
        // at once and throws without init; the true flag turns on debug logging, so Logger.log
        // lines are written.
        MiGlobalGameSdk.init(this, "example-secret-key", true);
        MiGlobalGameSdk.loadAdConfig(new AdConfigListener() {
            @Override
            public void onAdConfigLoadSuccess() {
                Log.i(TAG, "onAdConfigLoadSuccess, ads enabled: " + MiGlobalGameSdk.isAdEnable());
                // Runs on the main thread once the settings have arrived, so the ads start only
                // after a successful load.
                new SplashAd(ExampleActivity.this, splashContainer, new LoggingListener("splash"))
                        .loadAndShow("splash");
                new SquareAd(ExampleActivity.this, squareContainer, SquareAd.Style.BORDER_COLOR_BLUE,
                        new LoggingListener("square")).loadAndShow("square");
            }

            @Override
            public void onAdConfigLoadFailed() {
                Log.i(TAG, "onAdConfigLoadFailed");
            }
        });
    }

    /** Logs each callback of one ad. */
    public static class LoggingListener implements AdListener {
        /**
         * Label put in front of each log line, naming the ad the callback came from.
         */
        public final String ad;

        public LoggingListener(String ad) {
            this.ad = ad;
        }

        @Override
        public void onAdLoaded() {
            Log.i(TAG, ad + " onAdLoaded");
        }

        @Override
        public void onAdPresent() {
            Log.i(TAG, ad + " onAdPresent");
        }

        @Override
        public void onAdClick() {
            Log.i(TAG, ad + " onAdClick");
        }

        @Override
        public void onAdDismiss() {
            Log.i(TAG, ad + " onAdDismiss");
        }

        @Override
        public void onAdLoadFailed(String reason) {
            Log.i(TAG, ad + " onAdLoadFailed: " + reason);
        }
    }
}
