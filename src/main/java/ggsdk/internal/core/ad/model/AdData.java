package ggsdk.internal.core.ad.model;

import java.util.List;

/**
 * One ad as the service sends it: its type, content id, link and image URLs in groups.
 */
public class AdData {
    public int mType;
    public String mContentId;
    public String mLink;
    public List<List<String>> mImageUrls;

    public AdData(int type, String contentId, String link, List<List<String>> imageUrls) {
        mType = type;
        mContentId = contentId;
        mLink = link;
        mImageUrls = imageUrls;
    }

    public int getType() {
        return mType;
    }

    public String getContentId() {
        return mContentId;
    }

    public String getLink() {
        return mLink;
    }

    public List<List<String>> getImageUrls() {
        return mImageUrls;
    }
}
