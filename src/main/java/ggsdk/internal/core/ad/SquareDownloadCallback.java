package ggsdk.internal.core.ad;

import ggsdk.internal.core.download.ImageDownloader;

import com.xiaomi.ggsdk.ad.SquareAd;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the square ad ready once its images are downloaded, as cached images do in
 * {@link SquareAd.SquareAdLoader#onPostExecute}.
 */
public class SquareDownloadCallback implements ImageDownloader.Callback {
    public SquareAd.SquareAdLoader loader;
    public SquareAd squareAd;

    public SquareDownloadCallback(SquareAd.SquareAdLoader loader, SquareAd squareAd) {
        this.loader = loader;
        this.squareAd = squareAd;
    }

    @Override
    public void onDownloadSuccess(List<String> filePaths) {
        if (!squareAd.isActivityAlive()) {
            return;
        }
        // the files come flat, in the order of the groups' URLs: cut them back into the groups
        List<List<String>> groups = new ArrayList<>();
        int start = 0;
        for (List<String> urls : loader.adData.getImageUrls()) {
            groups.add(new ArrayList<>(filePaths.subList(start, start + urls.size())));
            start += urls.size();
        }
        squareAd.mFilePaths = groups;
        squareAd.mIsReady = true;
        if (squareAd.mListener != null) {
            squareAd.mListener.onAdLoaded();
        }
        if (squareAd.mAutoShow) {
            squareAd.show();
        }
    }

    @Override
    public void onDownloadFailed(String reason) {
        if (squareAd.isActivityAlive() && squareAd.mListener != null) {
            squareAd.mListener.onAdLoadFailed(reason);
        }
    }
}
