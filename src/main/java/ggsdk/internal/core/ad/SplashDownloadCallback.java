/*
 * Takes the ImageDownloader result for one splash ad. On success it stores the first file, marks
 * the ad ready, tells the listener, and shows the ad if auto-show is on and the ad has not timed
 * out; on failure it goes through the splash ad's own onAdLoadFailed. Both paths do nothing once
 * the activity is gone.
 */
package ggsdk.internal.core.ad;

import ggsdk.internal.core.download.ImageDownloader;

import com.xiaomi.ggsdk.ad.SplashAd;

import java.util.List;

/**
 * Makes the splash ad ready once its image is downloaded, as a cached image does in
 * {@link SplashAd.SplashAdLoader#onPostExecute}.
 */
public class SplashDownloadCallback implements ImageDownloader.Callback {
    public SplashAd.SplashAdLoader loader;
    public SplashAd splashAd;

    public SplashDownloadCallback(SplashAd.SplashAdLoader loader, SplashAd splashAd) {
        this.loader = loader;
        this.splashAd = splashAd;
    }

    @Override
    public void onDownloadSuccess(List<String> filePaths) {
        // The activity is gone: the result is dropped and no callback runs.
        if (!splashAd.isActivityAlive()) {
            return;
        }
        // The splash uses one image, so only the first path is kept; the list must hold at least
        // one.
        splashAd.mFilePath = filePaths.get(0);
        splashAd.mIsReady = true;
        if (splashAd.mListener != null) {
            splashAd.mListener.onAdLoaded();
        }
        // A splash that timed out stays ready but is not shown.
        if (splashAd.mAutoShow && !splashAd.mIsTimeOut) {
            splashAd.show();
        }
    }

    @Override
    public void onDownloadFailed(String reason) {
        if (splashAd.isActivityAlive()) {
            splashAd.onAdLoadFailed(reason);
        }
    }
}
