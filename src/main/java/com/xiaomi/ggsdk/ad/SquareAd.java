/*
 * Requests, caches and displays a square ad whose images come in groups, laid out by a
 * SpacedRowLayout in the host container. load requires an already loaded ad config and reports a
 * failure without loading when that config disables ads. Otherwise SquareAdLoader reads cached ad
 * data or asks the server in the background. On the main thread it then either marks the ad ready
 * when every image file is already on disk, or downloads all the image URLs through
 * ImageDownloader with SquareDownloadCallback. show builds the row layout from mFilePaths and
 * mStyle and routes each item click through handleAdClick, which tracks the click, notifies the
 * listener and opens mLink.
 */
package com.xiaomi.ggsdk.ad;

import ggsdk.internal.core.ad.model.AdData;
import ggsdk.internal.core.ad.config.AdConfigManager;
import ggsdk.internal.core.ad.AdType;
import ggsdk.internal.core.ad.SquareDownloadCallback;
import ggsdk.internal.core.stats.EventTracker;
import ggsdk.internal.core.net.http.HttpResponse;
import ggsdk.internal.core.download.ImageDownloader;
import ggsdk.internal.core.util.AdDataParser;
import ggsdk.internal.core.util.FileNames;
import ggsdk.internal.core.util.HttpClient;
import ggsdk.internal.core.util.LinkUtils;
import ggsdk.internal.core.util.Logger;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.ggsdk.ad.ui.SpacedRowLayout;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 方形广告组件
 */
@Keep
public class SquareAd {
    public static final String TAG = "ggsdk-squaregad";
    public AdListener mListener;
    /**
     * Held weakly; isActivityAlive treats a cleared reference as a dead context.
     */
    public WeakReference<Context> mWeakContext;
    public ViewGroup mContainer;
    public boolean mIsReady = false;

    /**
     * The link from the ad data, opened by handleAdClick whenever any item is clicked.
     */
    public String mLink;

    /**
     * Local paths grouped like the ad's image URL groups, with one inner list per group in the
     * same order.
     */
    public List<List<String>> mFilePaths;

    public String mPositionId;
    public String mContentId;
    /**
     * Set by loadAndShow so that the loader calls show itself once all images are local.
     */
    public boolean mAutoShow = false;
    /**
     * One of the Style border colors, passed on to SpacedRowLayout.addItems.
     */
    public int mStyle;

    /**
     * 构造{@link SquareAd}实例。
     * <p>
     * 构造后调用{@link #load(String)}或{@link #loadAndShow(String)}向服务器申请方形广告；如申请失败，
     * 可根据{@link AdListener#onAdLoadFailed(String)}方法中的提示信息进行相应的处理。
     * <p>
     * 服务器返回广告数据后会回调{@link AdListener#onAdLoaded()}方法，您可以在此方法中调用{@link #show()}展示广告图片。
     *
     * @param context     {@link Activity}或{@link Context}
     * @param container   广告视图容器
     * @param style       广告风格
     * @param adListener  广告监听器
     */
    public SquareAd(Context context, ViewGroup container,
                    @Style int style, AdListener adListener) {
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
        mStyle = style;
    }

    /**
     * 获取是否可以展示
     * <p>
     * 当加载广告成功后，即可调用{@link #show()}方法展示广告。
     *
     * @return true 已经成功加载广告；false 尚未加载广告
     */
    public boolean isReady() {
        return mIsReady;
    }

    /**
     * 加载广告
     *
     * @param positionId positionId
     */
    public void load(String positionId) {
        // Null and empty ids are both rejected.
        if (TextUtils.isEmpty(positionId)) {
            throw new IllegalArgumentException("positionId is null");
        }
        // Stored before the config checks, so it is set even if load then throws or reports a
        // failure.
        mPositionId = positionId;
        // The config must already be loaded, because the loader reads the current config's cache
        // setting.
        if (AdConfigManager.currentConfig == null) {
            throw new IllegalStateException("square ad can not be shown before ad config is loaded!");
        }
        // A disabled config fails synchronously on the caller's thread, before any task starts.
        if (!AdConfigManager.getCurrentConfig().isEnabled()) {
            if (mListener != null) {
                mListener.onAdLoadFailed("ad is disable");
            }
            return;
        }
        // Runs on the thread pool executor so the load does not wait behind other AsyncTasks.
        new SquareAdLoader(this, positionId).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 加载广告并且广告加载成功后立即展示
     *
     * @param positionId positionId
     */
    public void loadAndShow(String positionId) {
        // There is no timeout here: the ad is shown whenever the loader finishes, however late.
        mAutoShow = true;
        load(positionId);
    }

    /**
     * 展示已加载的广告图片
     */
    public void show() {
        // Readiness alone allows showing; there is no timeout flag in this class.
        if (!mIsReady) {
            throw new IllegalStateException("Make sure ads is ready first!");
        }
        Context context = mWeakContext.get();
        if (!isActivityAlive()) {
            return;
        }
        // Each call adds a new layout, so calling show twice adds two rows of items.
        SpacedRowLayout spaced = new SpacedRowLayout(context);
        mContainer.addView(spaced);
        // The click lambda captures the context read above and keeps it for as long as the item
        // views hold the lambda.
        spaced.addItems(mStyle, mFilePaths, view -> handleAdClick(context, view));
        if (mListener != null) {
            mListener.onAdPresent();
        }
        HashMap<String, String> maps = new HashMap<>();
        maps.put("placement_id", mPositionId);
        maps.put("content_id", mContentId);
        EventTracker.trackEvent("ad_show", maps);
    }

    /**
     * The click is tracked before the listener is told and before the link opens.
     */
    private void handleAdClick(Context context, View view) {
        HashMap<String, String> maps = new HashMap<>();
        maps.put("placement_id", mPositionId);
        maps.put("content_id", mContentId);
        EventTracker.trackEvent("ad_click", maps);
        if (mListener != null) {
            mListener.onAdClick();
        }
        LinkUtils.openLink(context, mLink);
    }

    /**
     * A context counts as alive when it is still held and, if it is an Activity, it is neither
     * finishing nor destroyed.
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
     * 后台加载方形广告数据：优先读取缓存，缓存不可用时向服务器请求。
     */
    public static class SquareAdLoader extends AsyncTask {
        /**
         * These fields are written in doInBackground and read in onPostExecute.
         */
        public SquareAd squareAd;
        public String positionId;
        public AdData adData = null;
        public boolean loaded;
        public String errorMessage;

        public SquareAdLoader(SquareAd squareAd, String positionId) {
            this.squareAd = squareAd;
            this.positionId = positionId;
        }

        @Override
        public Object doInBackground(Object[] params) {
            // No config age or enabled check gates this cache; any non-empty cached data for the
            // position is tried.
            String data = EventTracker.getCachedAd(positionId, AdConfigManager.getCurrentConfig().getCacheSetting());
            if (!TextUtils.isEmpty(data)) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    adData = AdDataParser.parse(jsonObject);
                    // Both the single square and square group types are accepted; any other type
                    // falls through to the network request.
                    if (adData.getType() == AdType.SQUARE.type
                            || adData.getType() == AdType.SQUARE_GROUP.type) {
                        loaded = true;
                        Logger.log(TAG, "Load square ad data from cache");
                    } else {
                        errorMessage = "the data type is not square ad";
                    }
                } catch (JSONException e) {
                    errorMessage = "Parse cached square ad json failed!";
                    Logger.logError(TAG, errorMessage, e);
                }
            }
            // Each outcome below that leaves loaded false also sets errorMessage, replacing any
            // message from the cache step.
            if (!loaded) {
                Map<String, String> requestParams = new HashMap<>();
                requestParams.put("position", positionId);
                HttpResponse response = HttpClient.request("https://ads.example/games/content", requestParams);
                // The request event is recorded before the response is examined.
                EventTracker.trackAdRequest(positionId);
                if (response.isSuccess()) {
                    Object body = response.getData();
                    if (body instanceof JSONObject) {
                        JSONObject jsonObject = (JSONObject) body;
                        try {
                            adData = AdDataParser.parse(jsonObject);
                            if (adData.getType() == AdType.SQUARE.type
                                    || adData.getType() == AdType.SQUARE_GROUP.type) {
                                loaded = true;
                                // Only a square-typed response records a fill event with the raw
                                // body.
                                EventTracker.trackAdFillResponse(positionId,
                                        adData.getContentId(), jsonObject.toString());
                            } else {
                                errorMessage = "the data type is not square ad";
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
                    // On a failed response, its message becomes the reason given to
                    // onAdLoadFailed.
                    int code = response.getCode();
                    errorMessage = response.getMessage();
                    Logger.log(TAG, "request square ad failed! code: " + code
                            + ", reason: " + errorMessage);
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            super.onPostExecute(result);
            // A dead context drops the result without notifying the listener.
            if (!squareAd.isActivityAlive()) {
                return;
            } else if (!loaded) {
                // Failures go straight to the listener with no once-only guard; this class has no
                // timeout that could have reported one already.
                if (squareAd.mListener != null) {
                    squareAd.mListener.onAdLoadFailed(errorMessage);
                }
                return;
            }
            squareAd.mLink = adData.getLink();
            squareAd.mContentId = adData.getContentId();
            Logger.log(TAG, "start download square ad images");
            // The folder is keyed by position and content id, and file names derive from each URL,
            // so repeated content reuses earlier downloads.
            String folderName = EventTracker.getAdFolderName(positionId, adData.getContentId());
            List<String> loadUrls = new ArrayList<>();
            List<List<String>> urls = new ArrayList<>();
            // Each group is copied and also flattened. Example: groups [[a, b], [c]] give urls
            // [[a, b], [c]] and loadUrls [a, b, c].
            for (int i = 0; i < adData.getImageUrls().size(); i++) {
                List<String> singleGroupUrls = new ArrayList<>(adData.getImageUrls().get(i));
                loadUrls.addAll(singleGroupUrls);
                urls.add(singleGroupUrls);
            }
            // 所有图片均已缓存时直接使用本地文件，否则重新下载
            List<List<String>> filePaths = new ArrayList<>();
            // Starts true, so ad data with no image groups counts as fully cached and becomes
            // ready with an empty mFilePaths.
            boolean cacheAvailable = true;
            for (List<String> u : urls) {
                List<String> filePathsSingleGroup = new ArrayList<>();
                String filePath;
                for (String url : u) {
                    filePath = folderName + "/" + FileNames.fromUrl(url);
                    File file = new File(filePath);
                    // The first missing file ends both loops; the partial paths go unused because
                    // the download fetches every URL again.
                    if (!file.exists()) {
                        cacheAvailable = false;
                        break;
                    } else {
                        filePathsSingleGroup.add(filePath);
                    }
                }
                if (!cacheAvailable) {
                    break;
                }
                filePaths.add(filePathsSingleGroup);
            }
            // Example: with groups [[a, b], [c]] and all three files present, mFilePaths holds
            // three paths in two groups and the ad is ready; if b is missing, all three URLs are
            // downloaded instead.
            if (cacheAvailable) {
                Logger.log(TAG, "Load square ad images from cache");
                squareAd.mFilePaths = filePaths;
                squareAd.mIsReady = true;
                if (squareAd.mListener != null) {
                    squareAd.mListener.onAdLoaded();
                }
                // The ad is shown right after onAdLoaded when loadAndShow started the load.
                if (squareAd.mAutoShow) {
                    squareAd.show();
                }
            } else {
                // SquareDownloadCallback receives this loader and the ad so that it can continue
                // after the download.
                new ImageDownloader(folderName, loadUrls,
                        new SquareDownloadCallback(this, squareAd)).start();
            }
        }
    }

    /**
     * Source-retention annotation whose constants are the border-color values accepted for the
     * style parameter; they are plain ints passed through to SpacedRowLayout.
     */
    @Keep
    @Retention(RetentionPolicy.SOURCE)
    public @interface Style {
        /**
         * 灰色边框
         */
        int BORDER_COLOR_GRAY = 1;

        /**
         * 粉色边框
         */
        int BORDER_COLOR_PINK = 2;

        /**
         * 黄色边框
         */
        int BORDER_COLOR_YELLOW = 3;

        /**
         * 蓝色边框
         */
        int BORDER_COLOR_BLUE = 4;

        /**
         * 绿色边框
         */
        int BORDER_COLOR_GREEN = 5;
    }
}
