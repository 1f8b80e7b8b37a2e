package com.xiaomi.ggsdk;

import android.support.annotation.Keep;

/**
 * 广告配置初始化回调
 *
 * @see MiGlobalGameSdk#loadAdConfig(AdConfigListener)
 */
@Keep
public interface AdConfigListener {
    /**
     * 广告配置初始化成功回调
     */
    void onAdConfigLoadSuccess();

    /**
     * 广告配置初始化失败回调
     */
    void onAdConfigLoadFailed();
}
