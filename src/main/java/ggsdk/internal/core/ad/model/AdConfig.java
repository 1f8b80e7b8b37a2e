/*
 * Reads the three fields with opt getters, so a missing or wrongly typed field becomes false or 0
 * instead of throwing; for example {"enabled": false} gives 0 hours and caching off.
 */
package ggsdk.internal.core.ad.model;

import org.json.JSONObject;

/**
 * The ad settings from the service: {"enabled", "cache_valid_hours", "cache_setting"}.
 */
public class AdConfig {
    public boolean mEnabled;
    public int mCacheValidHours;
    public boolean mCacheSetting;

    public AdConfig(JSONObject json) {
        mEnabled = json.optBoolean("enabled");
        mCacheValidHours = json.optInt("cache_valid_hours");
        mCacheSetting = json.optBoolean("cache_setting");
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public int getCacheValidHours() {
        return mCacheValidHours;
    }

    public boolean getCacheSetting() {
        return mCacheSetting;
    }
}
