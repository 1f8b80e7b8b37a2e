/*
 * Builds a splash screen on a colored background. addLogo shows a centered logo first;
 * showSplashImage then fades it out, puts a full-size clickable image behind everything and adds a
 * close button and a countdown. A close click, an image click and the end of the countdown all
 * report through the listener, which must be a SplashAd.SplashAdCallback, and each ends in
 * onAdDismiss when the ad has a listener set. addLogo must run before showSplashImage, because the
 * fade uses logoView.
 */
package com.xiaomi.ggsdk.ad.ui;

import ggsdk.internal.core.stats.EventTracker;
import ggsdk.internal.core.util.LinkUtils;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.xiaomi.ggsdk.R;
import com.xiaomi.ggsdk.ad.SplashAd;

public class SplashAdView extends RelativeLayout {
    public SplashListener listener;
    public ImageView logoView;
    public ImageView backgroundView;
    public ImageView closeButton;
    public CountdownView countdownView;

    public SplashAdView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        setBackgroundColor(ContextCompat.getColor(context, R.color.mi_gg_splash_bg));
    }

    public final void addControls() {
        Context context = getContext();

        closeButton = new ImageView(context);
        closeButton.setImageResource(R.drawable.mi_gg_close);
        closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
        int imgSize = context.getResources().getDimensionPixelSize(R.dimen.mi_gg_dp_23_3);
        int btnSize = context.getResources().getDimensionPixelSize(R.dimen.mi_gg_dp_48);
        // the icon sits centered in a larger touch area
        int padding = (btnSize - imgSize) / 2;
        closeButton.setPadding(padding, padding, padding, padding);

        LayoutParams params = new LayoutParams(btnSize, btnSize);
        int margin = context.getResources().getDimensionPixelSize(R.dimen.mi_gg_dp_11_65);
        // With no position rule, a RelativeLayout child sits in the top start corner, so the
        // margin goes on the start side: the right in RTL, the left otherwise.
        boolean isRtl = context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        if (isRtl) {
            params.setMargins(0, margin, margin, 0);
        } else {
            params.setMargins(margin, margin, 0, 0);
        }
        addView(closeButton, params);
        closeButton.setOnClickListener(this::onCloseClick);

        countdownView = new CountdownView(context, null, 0);
        params = new LayoutParams(imgSize, imgSize);
        // The countdown is the same size as the close icon and pinned to the top end corner, so
        // its margin goes on the end side in each direction.
        params.addRule(ALIGN_PARENT_END);
        margin = context.getResources().getDimensionPixelSize(R.dimen.mi_gg_dp_24);
        isRtl = context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        if (isRtl) {
            params.setMargins(margin, margin, 0, 0);
        } else {
            params.setMargins(0, margin, margin, 0);
        }
        addView(countdownView, params);
        // onCountdownFinished runs when this countdown, started with 5, ends, unless a close or
        // image click has already removed its tick.
        countdownView.start(5, this::onCountdownFinished);
    }

    private void onCloseClick(View view) {
        // the ad is dismissed now, so the countdown must not dismiss it again
        countdownView.removeCallbacks(countdownView.mTick);
        if (listener != null) {
            // Any other SplashListener implementation makes this cast throw ClassCastException.
            SplashAd.SplashAdCallback callback = (SplashAd.SplashAdCallback) listener;
            if (callback.splashAd.mListener != null) {
                callback.splashAd.mListener.onAdDismiss();
            }
        }
    }

    private void onAdClicked(View view) {
        // Stopping the countdown keeps its end from sending a second dismiss after the one below.
        countdownView.removeCallbacks(countdownView.mTick);
        if (listener != null) {
            SplashAd.SplashAdCallback callback = (SplashAd.SplashAdCallback) listener;
            Context context = callback.splashAd.mWeakContext.get();
            // The link opens only while the activity is alive, but the click is tracked and
            // reported either way, and the ad's listener hears onAdClick before onAdDismiss.
            if (callback.splashAd.isActivityAlive()) {
                LinkUtils.openLink(context, callback.splashAd.mLink);
            }
            EventTracker.trackClick(callback.splashAd.mPositionId, callback.splashAd.mContentId);
            if (callback.splashAd.mListener != null) {
                callback.splashAd.mListener.onAdClick();
                callback.splashAd.mListener.onAdDismiss();
            }
        }
    }

    private void onCountdownFinished() {
        if (listener != null) {
            SplashAd.SplashAdCallback callback = (SplashAd.SplashAdCallback) listener;
            if (callback.splashAd.mListener != null) {
                callback.splashAd.mListener.onAdDismiss();
            }
        }
    }

    public void addLogo() {
        logoView = new ImageView(getContext());
        logoView.setImageResource(R.drawable.mi_gg_splash_logo);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(logoView, params);
    }

    private void hideLogo() {
        logoView.setVisibility(GONE);
    }

    public void showSplashImage(String url) {
        // The logo fades to transparent over 250 ms and is set to GONE only when the animation
        // ends.
        logoView.animate().setDuration(250).alpha(0.0f).withEndAction(this::hideLogo);

        backgroundView = new ImageView(getContext());
        backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Index 0 puts the image under the logo and under the controls added next, so they draw on
        // top of it and get touches first.
        addView(backgroundView, 0, params);
        backgroundView.setOnClickListener(this::onAdClicked);

        // Glide loads the image asynchronously, so the controls and the countdown start before the
        // picture appears.
        Glide.with(getContext()).load(url).into(backgroundView);
        addControls();
    }

    public void setListener(SplashListener listener) {
        this.listener = listener;
    }

    public interface SplashListener {
    }
}
