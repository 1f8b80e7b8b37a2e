/*
 * Counts down in whole seconds by posting mTick to itself once a second; each tick lowers the
 * count and either shows the new number or runs the finish action. Detaching the view removes the
 * pending tick, so a view taken out of its window never runs the action.
 */
package com.xiaomi.ggsdk.ad.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Shows the seconds left, one tick a second, then runs the finish action.
 */
public class CountdownView extends TextView {
    public int mSecondsLeft;
    public Runnable mOnFinish;
    /**
     * One Runnable kept in a field, so removeCallbacks removes the same object that postDelayed
     * queued.
     */
    public final Runnable mTick = this::tick;

    public CountdownView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(0x99000000);
    }

    public void start(int seconds, Runnable onFinish) {
        mSecondsLeft = seconds;
        mOnFinish = onFinish;
        setText(String.valueOf(seconds));
        // The first tick comes after one second: start(3, r) shows 3, then 2, then 1, and runs r
        // at about three seconds.
        postDelayed(mTick, 1000);
    }

    private void tick() {
        mSecondsLeft--;
        if (mSecondsLeft > 0) {
            setText(String.valueOf(mSecondsLeft));
            postDelayed(mTick, 1000);
        } else {
            // Needs the non-null action that start was given.
            mOnFinish.run();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // a view that is taken away finishes nothing
        removeCallbacks(mTick);
        super.onDetachedFromWindow();
    }
}
