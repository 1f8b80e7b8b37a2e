package com.xiaomi.ggsdk.ad;

import android.support.annotation.Keep;

/**
 * 广告生命周期回调
 */
@Keep
public interface AdListener {
    /**
     * 广告加载完成生命周期回调
     */
    void onAdLoaded();

    /**
     * 广告展示生命周期回调
     */
    void onAdPresent();

    /**
     * 广告的点击生命周期回调
     */
    void onAdClick();

    /**
     * 广告关闭生命周期回调
     */
    void onAdDismiss();

    /**
     * 广告加载遇到错误时的生命周期回调
     *
     * @param reason 加载错误的原因
     */
    void onAdLoadFailed(String reason);
}
