/*
 * loadAdConfig collects the secret key and package name on the caller's thread, and ConfigLoader
 * runs the GET on the thread pool. Back on the main thread it replaces currentConfig, writes the
 * raw JSON and the current time to the "mi_gg_ad_config" preferences, then calls the listener. A
 * failed load changes neither currentConfig nor the stored settings. getCachedConfig rebuilds the
 * settings from the stored JSON, while getCurrentConfig returns only what this process loaded.
 */
package ggsdk.internal.core.ad.config;

import ggsdk.internal.core.ad.model.AdConfig;
import ggsdk.internal.core.net.http.HttpResponse;
import ggsdk.internal.core.util.HttpClient;
import ggsdk.internal.core.util.Logger;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.xiaomi.ggsdk.AdConfigListener;
import com.xiaomi.ggsdk.MiGlobalGameSdk;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the ad settings from the service and keeps the last ones in SharedPreferences with the
 * time they came.
 */
public final class AdConfigManager {
    public static final String TAG = "ggsdk-adconfig";
    public static final String KEY_CONFIG = "ad_config";
    /**
     * Milliseconds since the epoch when the answer was stored, written in the same apply as
     * KEY_CONFIG.
     */
    public static final String KEY_CREATE_AT = "ad_config_create_at";
    /**
     * Null until the first successful load in this process; set only in onPostExecute on the main
     * thread, never by getCachedConfig.
     */
    public static AdConfig currentConfig;

    private AdConfigManager() {
    }

    public static AdConfig getCurrentConfig() {
        return currentConfig;
    }

    /**
     * EventTracker also keeps its per-position ad answers in this same preferences file.
     */
    public static SharedPreferences getPreferences() {
        return MiGlobalGameSdk.getApplicationContext()
                .getSharedPreferences("mi_gg_ad_config", Context.MODE_PRIVATE);
    }

    /**
     * @return the settings that the last successful load stored, or null when there are none
     */
    public static AdConfig getCachedConfig() {
        String json = getPreferences().getString(KEY_CONFIG, null);
        if (json == null) {
            return null;
        }
        try {
            // Stored text that fails to parse is logged and treated like no entry.
            return new AdConfig(new JSONObject(json));
        } catch (JSONException e) {
            Logger.logError(TAG, "Parse cached ad config failed!", e);
            return null;
        }
    }

    public static void loadAdConfig(AdConfigListener listener) {
        // read here so that a call before init throws on the caller's thread
        Map<String, String> params = new HashMap<>();
        params.put("secret_key", MiGlobalGameSdk.getSecretKey());
        params.put("package_name", MiGlobalGameSdk.getApplicationContext().getPackageName());
        // The thread pool executor lets this run alongside other AsyncTasks instead of waiting
        // behind them on the default serial executor.
        new ConfigLoader(params, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class ConfigLoader extends AsyncTask<Void, Void, JSONObject> {
        public Map<String, String> params;
        public AdConfigListener listener;

        public ConfigLoader(Map<String, String> params, AdConfigListener listener) {
            this.params = params;
            this.listener = listener;
        }

        @Override
        public JSONObject doInBackground(Void... voids) {
            HttpResponse response = HttpClient.request("https://ads.example/games/config", params);
            // Only a 2xx answer with a JSON object body counts. A 404, a non-JSON body, or an
            // unreachable server (HttpClient gives code -1) all lead to null.
            if (response.isSuccess() && response.getData() instanceof JSONObject) {
                return (JSONObject) response.getData();
            }
            Logger.log(TAG, "request ad config failed! code: " + response.getCode()
                    + ", reason: " + response.getMessage());
            return null;
        }

        @Override
        public void onPostExecute(JSONObject json) {
            // The listener may be null; a failure then goes unreported.
            if (json == null) {
                if (listener != null) {
                    listener.onAdConfigLoadFailed();
                }
                return;
            }
            // Set before the listener runs, so code called from the listener already sees the new
            // settings.
            currentConfig = new AdConfig(json);
            // apply updates the in-memory preferences at once and writes to disk later, so
            // getCachedConfig can read the new value right away.
            getPreferences().edit()
                    .putString(KEY_CONFIG, json.toString())
                    .putLong(KEY_CREATE_AT, System.currentTimeMillis())
                    .apply();
            if (listener != null) {
                listener.onAdConfigLoadSuccess();
            }
        }
    }
}
