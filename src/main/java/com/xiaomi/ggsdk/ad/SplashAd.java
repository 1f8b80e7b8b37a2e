/*
 * Requests, caches and displays one splash ad inside a host container. load starts a
 * SplashAdLoader on the thread pool. Its background step uses cached ad data when a still-valid,
 * enabled config exists, and otherwise asks the server; its main-thread step either marks the ad
 * ready from an image already on disk or starts an ImageDownloader with SplashDownloadCallback.
 * loadAndShow also adds the SplashAdView at once and posts a timeout. The mIsReady, mIsTimeOut and
 * mIsFailed flags decide which of show, the timeout and the failure callback take effect, and the
 * context is held weakly and checked for liveness before the UI is touched.
 */
package com.xiaomi.ggsdk.ad;

import ggsdk.internal.core.ad.model.AdConfig;
import ggsdk.internal.core.ad.model.AdData;
import ggsdk.internal.core.ad.config.AdConfigManager;
import ggsdk.internal.core.ad.AdType;
import ggsdk.internal.core.ad.SplashDownloadCallback;
import ggsdk.internal.core.stats.EventTracker;
import ggsdk.internal.core.net.http.HttpResponse;
import ggsdk.internal.core.download.ImageDownloader;
import ggsdk.internal.core.util.AdDataParser;
import ggsdk.internal.core.util.FileNames;
import ggsdk.internal.core.util.HttpClient;
import ggsdk.internal.core.util.Logger;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.xiaomi.ggsdk.ad.ui.SplashAdView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 开屏广告组件
 */
@Keep
public class SplashAd {
    public static final String TAG = "ggsdk-splashad";
    /**
     * Milliseconds that loadAndShow waits before onTimeout reports a failure for an ad that is not
     * yet ready.
     */
    public static final int SPLASH_WAIT_TIME = 2000;
    public AdListener mListener;
    /**
     * Held weakly so a pending load does not keep the Activity alive; isActivityAlive treats a
     * cleared reference as a dead context.
     */
    public WeakReference<Context> mWeakContext;
    public ViewGroup mContainer;
    /**
     * Created by showDefault, either right away in loadAndShow or lazily in show; null until then.
     */
    public SplashAdView mSplashAdView;
    /**
     * Set by the loader once the image file is known to be on disk; both show and onTimeout check
     * it.
     */
    public boolean mIsReady = false;

    public String mLink;
    public String mContentId;
    public String mPositionId;

    /**
     * Local path of the first image of the first group, passed to SplashAdView.showSplashImage.
     */
    public String mFilePath;
    /**
     * Set by loadAndShow so that the loader calls show itself after marking the ad ready.
     */
    public boolean mAutoShow = false;

    /**
     * Set by onTimeout; after that show throws and the loader no longer shows the ad on its own.
     */
    public boolean mIsTimeOut;
    /**
     * Guards onAdLoadFailed so the listener hears at most one failure, whether the timeout or the
     * loader fails first.
     */
    public boolean mIsFailed;

    /**
     * 构造支持开屏的{@link SplashAd}实例。
     * <p>
     * 构造后调用{@link #load(String)}或{@link #loadAndShow(String)}向服务器申请开屏广告；如申请失败，
     * 可根据{@link AdListener#onAdLoadFailed(String)}方法中的提示信息进行相应的处理。
     * <p>
     * 广告加载完成后会回调{@link AdListener#onAdLoaded()}方法。
     *
     * @param context     {@link Activity}或{@link Context}
     * @param container   广告容器
     * @param adListener  广告监听器
     */
    public SplashAd(Context context, ViewGroup container,
                    AdListener adListener) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        } else if (container == null) {
            throw new IllegalArgumentException("container is null");
        } else if (adListener == null) {
            throw new IllegalArgumentException("adListener is null");
        }
        mWeakContext = new WeakReference<>(context);
        mContainer = container;
        mListener = adListener;
    }

    /**
     * 获取是否可以展示
     *
     * @return true 已经成功加载广告；false 尚未加载广告
     */
    public boolean isReady() {
        return mIsReady;
    }

    /**
     * 通过异步方式启动开屏广告加载流程
     *
     * @param positionId positionId
     */
    public void load(String positionId) {
        // Null and empty ids are both rejected before any work starts.
        if (TextUtils.isEmpty(positionId)) {
            throw new IllegalArgumentException("positionId is null");
        }
        mPositionId = positionId;
        // The thread pool executor lets this load run alongside other AsyncTasks instead of
        // queuing behind them on the serial default executor.
        new SplashAdLoader(this, positionId).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 加载广告并且广告加载成功后立即展示
     *
     * @param positionId positionId
     */
    public void loadAndShow(String positionId) {
        // Set first so that the loader's result step shows the ad by itself.
        mAutoShow = true;
        load(positionId);
        // The view and its logo go into the container before any ad data arrives; show later fills
        // in the image.
        showDefault();
        // Example: if the ad is not ready 2000 ms after this call, onTimeout sets mIsTimeOut,
        // reports "time out" and dismisses; if it is ready by then, onTimeout does nothing.
        mContainer.postDelayed(() -> onTimeout(), SPLASH_WAIT_TIME);
    }

    /**
     * 展示已加载的开屏广告图片
     */
    public void show() {
        // A timed-out ad cannot be shown even if it becomes ready later, because the listener was
        // already told of the failure and the dismissal.
        if (!mIsReady
                || mIsTimeOut) {
            throw new IllegalStateException("Make sure ads is ready first!");
        }
        if (!isActivityAlive()) {
            return;
        }
        // After load alone no view has been made yet, so it is made here.
        if (mSplashAdView == null) {
            showDefault();
        }
        mSplashAdView.showSplashImage(mFilePath);
        if (mListener != null) {
            mListener.onAdPresent();
        }
        // The ad_show event carries the position id stored by load and the content id stored by
        // the loader.
        HashMap<String, String> maps = new HashMap<>();
        maps.put("placement_id", mPositionId);
        maps.put("content_id", mContentId);
        EventTracker.trackEvent("ad_show", maps);
    }

    /**
     * Alive means the weak reference still holds a context and, if that context is an Activity, it
     * is neither finishing nor destroyed; any other live Context counts as alive.
     */
    public final boolean isActivityAlive() {
        Context context = mWeakContext.get();
        if (context == null) {
            return false;
        }

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing() || activity.isDestroyed()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Posted by loadAndShow; when the ad is already ready, this returns without any effect.
     */
    private void onTimeout() {
        if (mIsReady) {
            return;
        }
        mIsTimeOut = true;
        if (mListener != null) {
            // The failure goes through the once-only guard, but onAdDismiss is sent every time a
            // timeout reaches this point.
            onAdLoadFailed("time out");
            mListener.onAdDismiss();
        }
    }

    public final void onAdLoadFailed(String reason) {
        // mIsFailed is only set when a listener exists; once set, any later failure, such as one
        // from the loader after a timeout, is dropped here.
        if (mListener != null && !mIsFailed) {
            mListener.onAdLoadFailed(reason);
            mIsFailed = true;
        }
    }

    /**
     * Builds the splash view, connects its listener to a SplashAdCallback and adds it with the
     * logo; does nothing if the context is gone.
     */
    private void showDefault() {
        Context context = mWeakContext.get();
        if (!isActivityAlive()) {
            return;
        }

        mSplashAdView = new SplashAdView(context, null);
        mSplashAdView.setListener(new SplashAdCallback(this));
        mContainer.addView(mSplashAdView);
        mSplashAdView.addLogo();
    }

    /**
     * The listener that SplashAdView reports close, click and the countdown's end to.
     */
    public static class SplashAdCallback implements SplashAdView.SplashListener {
        /**
         * The owning ad that showDefault built this callback for.
         */
        public final SplashAd splashAd;

        public SplashAdCallback(SplashAd splashAd) {
            this.splashAd = splashAd;
        }
    }

    /**
     * 后台加载开屏广告数据：配置缓存有效时优先读取缓存，否则向服务器请求。
     */
    public static class SplashAdLoader extends AsyncTask {
        /**
         * These fields are written in doInBackground and read in onPostExecute, which AsyncTask
         * runs on the main thread afterwards.
         */
        public SplashAd splashAd;
        public String positionId;
        public AdData adData;
        public boolean loaded;
        public String errorMessage;

        public SplashAdLoader(SplashAd splashAd, String positionId) {
            this.splashAd = splashAd;
            this.positionId = positionId;
        }

        @Override
        public Object doInBackground(Object[] params) {
            // The cache is used only when a cached config exists, its age is within the valid
            // hours, and it enables ads.
            boolean cacheAvailable = false;
            AdConfig adConfig = AdConfigManager.getCachedConfig();
            if (adConfig != null) {
                // The config's creation time in milliseconds; a missing entry reads as 0.
                long cacheTime = AdConfigManager.getPreferences().getLong(
                        "ad_config_create_at", 0L);
                // 配置创建后的有效期以小时计
                if (System.currentTimeMillis() <= (cacheTime + adConfig.getCacheValidHours() * 1000L * 60L * 60L)) {
                    cacheAvailable = adConfig.isEnabled();
                }
            }
            if (cacheAvailable) {
                AdConfig config = AdConfigManager.getCachedConfig();
                JSONObject jsonObject;
                String data = EventTracker.getCachedAd(positionId, config.getCacheSetting());
                // Empty cached data skips parsing and leaves loaded false, so the server is asked
                // instead.
                if (!TextUtils.isEmpty(data)) {
                    try {
                        jsonObject = new JSONObject(data);
                        adData = AdDataParser.parse(jsonObject);
                        // Cached data of another ad type is rejected with a message, and the code
                        // falls through to the network request.
                        if (adData.getType() == AdType.SPLASH.type) {
                            loaded = true;
                            Logger.log(TAG, "Load splash ad data from cache");
                        } else {
                            errorMessage = "the data type is not splash ad";
                        }
                    } catch (JSONException e) {
                        errorMessage = "Parse cached splash ad failed!";
                        Logger.logError(TAG, errorMessage, e);
                    }
                }
            }
            // Reached when the cache was unusable, empty, of the wrong type or unparsable; each
            // outcome below that leaves loaded false also replaces errorMessage.
            if (!loaded) {
                HashMap<String, String> requestParams = new HashMap<>();
                requestParams.put("position", positionId);
                HttpResponse response = HttpClient.request("https://ads.example/games/content", requestParams);
                // The request event is tracked whether or not the response succeeds.
                EventTracker.trackAdRequest(positionId);
                if (response.isSuccess()) {
                    Object body = response.getData();
                    if (body instanceof JSONObject) {
                        JSONObject jsonObject = (JSONObject) body;
                        try {
                            adData = AdDataParser.parse(jsonObject);
                            if (adData.getType() == AdType.SPLASH.type) {
                                loaded = true;
                                // A fill event with the raw body is recorded only for a
                                // splash-typed response.
                                EventTracker.trackAdFillResponse(positionId,
                                        adData.getContentId(), jsonObject.toString());
                            } else {
                                errorMessage = "the data type is not splash ad";
                                Logger.log(TAG, errorMessage);
                            }
                        } catch (JSONException e) {
                            errorMessage = "Parse response json failed!";
                            Logger.logError(TAG, errorMessage, e);
                        }
                    } else {
                        errorMessage = "Parse response json failed!";
                    }
                } else {
                    // On a failed response, the response message becomes the reason later passed
                    // to onAdLoadFailed.
                    int code = response.getCode();
                    errorMessage = response.getMessage();
                    Logger.log(TAG, "request splash ad failed! code: " + code
                            + ", reason: " + errorMessage);
                }
            }
            // Nothing is returned; results travel to onPostExecute through the loader's fields.
            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);
            // A dead context drops the result silently, with no listener callback.
            if (!splashAd.isActivityAlive()) {
                return;
            } else if (!loaded) {
                // This goes through SplashAd's once-only guard, so after a timeout the failure is
                // not reported again.
                splashAd.onAdLoadFailed(errorMessage);
                return;
            }
            splashAd.mLink = adData.getLink();
            splashAd.mContentId = adData.getContentId();
            Logger.log(TAG, "start download splash ad images");
            // Images are stored per position and content id with names derived from the URL, so a
            // repeat load of the same content finds the earlier file.
            String folderName = EventTracker.getAdFolderName(positionId, adData.getContentId());
            String filePath = null;
            boolean cacheAvailable = false;
            String url = null;

            if (adData != null) {
                // A splash ad uses only the first image of the first group; empty lists leave url
                // and filePath null.
                if (adData.getImageUrls().size() > 0
                        && adData.getImageUrls().get(0).size() > 0) {
                    url = adData.getImageUrls().get(0).get(0);
                    filePath = folderName + "/" + FileNames.fromUrl(url);
                    File file = new File(filePath);
                    if (file.exists()) {
                        cacheAvailable = true;
                    }
                }
            }
            // Example: if the file for the first URL already exists, the ad becomes ready here
            // and, when loadAndShow started it and the timeout has not fired, it is shown at once.
            if (cacheAvailable) {
                Logger.log(TAG, "Load splash ad image from cache");
                splashAd.mFilePath = filePath;
                splashAd.mIsReady = true;
                if (splashAd.mListener != null) {
                    splashAd.mListener.onAdLoaded();
                }
                if (splashAd.mAutoShow && !splashAd.mIsTimeOut) {
                    splashAd.show();
                }
            } else {
                ArrayList<String> loadUrls = new ArrayList<>();
                loadUrls.add(url);
                // Otherwise the single URL is downloaded into the same folder, and
                // SplashDownloadCallback continues with this loader and this ad.
                new ImageDownloader(folderName, loadUrls,
                        new SplashDownloadCallback(this, splashAd)).start();
            }
        }
    }
}
