package com.veldaren.fastpagebrowser.download;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.URLUtil;

/**
 * Hands the downloads that a page starts to the system DownloadManager.
 */
public class DownloadHandler {

    public static void onDownloadStart(Activity activity, String url, String userAgent,
                                       String contentDisposition, String mimetype, boolean isIncognito) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.addRequestHeader("User-Agent", userAgent);
        if (mimetype != null) {
            request.setMimeType(mimetype);
        }
        String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        // The completion notification exists from Honeycomb on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
    }
}
