/*
 * Turns one ad's JSON into AdData and keeps image_urls as a list of groups, each group in its own
 * order.
 */
package ggsdk.internal.core.util;

import ggsdk.internal.core.ad.model.AdData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdDataParser {
    private AdDataParser() {
    }

    /**
     * Reads {"type", "content_id", "link", "image_urls": [[url, ...], ...]}; a missing type throws.
     */
    public static AdData parse(JSONObject json) throws JSONException {
        List<List<String>> imageUrls = new ArrayList<>();
        // A missing image_urls gives an empty list, but any element that is not an array makes
        // getJSONArray throw.
        JSONArray groups = json.optJSONArray("image_urls");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            JSONArray group = groups.getJSONArray(i);
            List<String> urls = new ArrayList<>();
            for (int j = 0; j < group.length(); j++) {
                urls.add(group.getString(j));
            }
            imageUrls.add(urls);
        }
        // content_id and link are optional and default through optString; only type is required.
        return new AdData(json.getInt("type"), json.optString("content_id"),
                json.optString("link"), imageUrls);
    }
}
