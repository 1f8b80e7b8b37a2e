package ggsdk.internal.core.download;

import ggsdk.internal.core.util.FileNames;
import ggsdk.internal.core.util.Logger;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads images into a folder, each to the file that {@link FileNames#fromUrl} names, on a
 * background thread; the callback runs on the main thread.
 */
public class ImageDownloader {
    public static final String TAG = "ggsdk-download";
    public String mFolder;
    public List<String> mUrls;
    public Callback mCallback;

    public ImageDownloader(String folder, List<String> urls, Callback callback) {
        mFolder = folder;
        mUrls = urls;
        mCallback = callback;
    }

    public void start() {
        new DownloadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public interface Callback {
        /**
         * @param filePaths the files, in the order of the URLs
         */
        void onDownloadSuccess(List<String> filePaths);

        void onDownloadFailed(String reason);
    }

    private static class DownloadTask extends AsyncTask<Void, Void, String> {
        public ImageDownloader downloader;
        public List<String> filePaths = new ArrayList<>();

        public DownloadTask(ImageDownloader downloader) {
            this.downloader = downloader;
        }

        /**
         * @return null when every image is on disk, else the reason it failed
         */
        @Override
        public String doInBackground(Void... voids) {
            File folder = new File(downloader.mFolder);
            folder.mkdirs();
            for (String url : downloader.mUrls) {
                if (url == null) {
                    return "image url is null";
                }
                File file = new File(folder, FileNames.fromUrl(url));
                try (InputStream in = new URL(url).openStream();
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    // a partial file would later pass for a cached image
                    file.delete();
                    Logger.logError(TAG, "download " + url + " failed", e);
                    return String.valueOf(e);
                }
                filePaths.add(file.getPath());
            }
            return null;
        }

        @Override
        public void onPostExecute(String reason) {
            if (reason == null) {
                downloader.mCallback.onDownloadSuccess(filePaths);
            } else {
                downloader.mCallback.onDownloadFailed(reason);
            }
        }
    }
}
