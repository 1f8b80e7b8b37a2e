package ggsdk.internal.core.stats;

import ggsdk.internal.core.ad.config.AdConfigManager;
import ggsdk.internal.core.util.HttpClient;

import android.os.AsyncTask;

import com.xiaomi.ggsdk.MiGlobalGameSdk;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Reports events to the service and keeps the last ad answer of each position.
 */
public final class EventTracker {
    public static final String EVENT_URL = "https://ads.example/games/event";
    public static final String KEY_AD_PREFIX = "ad_data_";

    private EventTracker() {
    }

    /**
     * Posts the event with its params and the package name off the main thread.
     */
    public static void trackEvent(String name, Map<String, String> params) {
        Map<String, String> event = new HashMap<>(params);
        event.put("event", name);
        event.put("package_name", MiGlobalGameSdk.getApplicationContext().getPackageName());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> HttpClient.post(EVENT_URL, event));
    }

    public static void trackAdRequest(String positionId) {
        Map<String, String> params = new HashMap<>();
        params.put("placement_id", positionId);
        trackEvent("ad_request", params);
    }

    /**
     * Reports the fill and keeps the ad's json for the position, for {@link #getCachedAd}.
     */
    public static void trackAdFillResponse(String positionId, String contentId, String json) {
        AdConfigManager.getPreferences().edit().putString(KEY_AD_PREFIX + positionId, json).apply();
        trackEvent("ad_fill", adParams(positionId, contentId));
    }

    public static void trackClick(String positionId, String contentId) {
        trackEvent("ad_click", adParams(positionId, contentId));
    }

    /**
     * @return the json that the last fill of the position stored, or null when cacheSetting is off
     */
    public static String getCachedAd(String positionId, boolean cacheSetting) {
        if (!cacheSetting) {
            return null;
        }
        return AdConfigManager.getPreferences().getString(KEY_AD_PREFIX + positionId, null);
    }

    /**
     * @return the folder under the app's cache dir that holds the images of one ad of a position
     */
    public static String getAdFolderName(String positionId, String contentId) {
        File cacheDir = MiGlobalGameSdk.getApplicationContext().getCacheDir();
        return new File(cacheDir, "mi_gg_ads/" + positionId + "/" + contentId).getPath();
    }

    private static Map<String, String> adParams(String positionId, String contentId) {
        Map<String, String> params = new HashMap<>();
        params.put("placement_id", positionId);
        params.put("content_id", contentId);
        return params;
    }
}
