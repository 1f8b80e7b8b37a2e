/*
 * Holds SDK-wide state in static fields and exposes the entry points a host app calls. init stores
 * the key and the application context, then tracks an sdk_initial event carrying the package name.
 * loadAdConfig hands off to AdConfigManager, and the readiness queries read that manager's current
 * configuration. getSecretKey throws until init has stored a key, and isAdEnable returns false
 * until a configuration has been loaded.
 */
package com.xiaomi.ggsdk;

import ggsdk.internal.core.ad.config.AdConfigManager;
import ggsdk.internal.core.stats.EventTracker;

import android.content.Context;
import android.support.annotation.Keep;

import java.util.HashMap;

/**
 * 必须优先初始化此类，才能进行广告数据的获取。
 */
@Keep
public final class MiGlobalGameSdk {
    public static String sSecretKey;
    public static Context sApplicationContext;
    public static boolean sDebug;

    /**
     * @see #init(Context, String, boolean)
     */
    public static void init(Context context, String secretKey) {
        sSecretKey = secretKey;
        // The application context is stored instead of the one passed in, so this static field
        // never holds a short-lived Activity.
        sApplicationContext = context.getApplicationContext();
        HashMap<String, String> maps = new HashMap<>();
        maps.put("package_name", context.getPackageName());
        EventTracker.trackEvent("sdk_initial", maps);
    }

    /**
     * 在使用当前SDK所有能力之前，必须调用此方法进行初始化。
     *
     * @param context   上下文
     * @param secretKey the secret key
     * @param debug     是否为调试模式
     */
    public static void init(Context context, String secretKey, boolean debug) {
        init(context, secretKey);
        // The flag is set after the two-argument init, so the initialization event is tracked
        // before the debug flag changes.
        sDebug = debug;
    }

    public static boolean isDebug() {
        return sDebug;
    }

    /**
     * @return 返回广告配置是否初始化成功
     */
    public static boolean isAdConfigReady() {
        return AdConfigManager.currentConfig != null;
    }

    /**
     * 需要先调用{@link #loadAdConfig(AdConfigListener)}方法初始化广告配置，否则返回false。
     *
     * @return 返回当前是否有可用广告
     */
    public static boolean isAdEnable() {
        if (!isAdConfigReady()) return false;
        // The readiness check returns false while no configuration exists, so the configuration is
        // only read after one has loaded.
        return AdConfigManager.getCurrentConfig().isEnabled();
    }

    public static Context getApplicationContext() {
        return sApplicationContext;
    }

    /**
     * 在使用广告能力之前，需要调用此方法拉取后台广告配置。
     *
     * @param listener 广告配置初始化状态回调监听器
     */
    public static void loadAdConfig(AdConfigListener listener) {
        AdConfigManager.loadAdConfig(listener);
    }

    public static String getSecretKey() {
        // A null key means init was never called; an empty key still passes this check.
        if (sSecretKey == null) {
            throw new RuntimeException("please call MiGlobalGameSdk.init() first");
        }
        return sSecretKey;
    }
}
