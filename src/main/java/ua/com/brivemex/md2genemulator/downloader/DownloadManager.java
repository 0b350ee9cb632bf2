/*
 * Downloads files through the FileDownloader library and reports results to a single Callback.
 * init configures the library once with a foreground-service notification. download then builds a
 * task aimed at the default downloads folder with a temporary suffix and registers this object as
 * its listener. The library drives pending, progress, completed and error: progress turns bytes
 * into a percentage, completed renames the file to strip the suffix before announcing it, and
 * error logs and forwards the failure. The callback field is the only state shared between the
 * caller and these listener methods.
 */
package ua.com.brivemex.md2genemulator.downloader;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.ForegroundServiceConfig;

import java.io.File;

import ua.com.brivemex.md2genemulator.R;
import ua.com.brivemex.md2genemulator.data.storage.Storage;
import ua.com.brivemex.md2genemulator.utils.EventLogger;

public final class DownloadManager extends FileDownloadListener {
    private static final String CHANNEL_ID = "12321";
    private static final String CHANNEL_NAME = "File downloader";
    /**
     * Suffix marking a file as still downloading; completed removes it by renaming, so a file that
     * keeps it either did not finish or failed to be renamed.
     */
    private static final String TMP_END = ".dnldtmp";

    private final String TAG = "DownloadManagerTAG";

    private final Context context;
    /**
     * Starts as a no-op implementation so the listener methods have something to call before
     * addCallback; only one callback is held, and a new one replaces the old.
     */
    private Callback callback = new Callback() {};

    public DownloadManager(Context context) {
        this.context = context;
    }

    /**
     * Sets the library up from the application object with the notification from getDefaultConfig;
     * download goes through FileDownloader.getImpl, so this setup is expected to run before any
     * download.
     */
    public static void init(Application application) {
        FileDownloader.setupOnApplicationOnCreate(application)
                .foregroundServiceConfig(getDefaultConfig(application));
    }

    private static ForegroundServiceConfig getDefaultConfig(Context context) {
        Notification notification =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentText("Downloading file...")
                        .setContentTitle(context.getResources().getString(R.string.app_name))
                        .build();

        return new ForegroundServiceConfig.Builder()
                .notification(notification)
                .notificationChannelId(CHANNEL_ID)
                .notificationChannelName(CHANNEL_NAME)
                .needRecreateChannelId(true)
                .notificationId(R.mipmap.ic_launcher)
                .build();
    }

    public void addCallback(Callback callback) {
        if (this.callback != callback) {
            this.callback = callback;
        }
    }

    /**
     * The file name comes from the URL's last path segment: a URL ending in "Game 1.bin" gives
     * <downloads dir>/Game1.bin.dnldtmp, because getTargetPath drops spaces and appends TMP_END.
     */
    public void download(String url) {
        FileDownloader.getImpl().create(url)
                .setPath(getTargetPath(Uri.parse(url).getLastPathSegment(), context))
                .setListener(this)
                .start();
    }

    private String getTargetPath(String fileName, Context context) {
        String dirPath = Storage.Companion.getDefaultDownloadsDir(context).getAbsolutePath();
        return dirPath + "/" + fileName.replace(" ", "") + TMP_END;
    }

    @Override
    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        Log.d(TAG, "Pending download. Url: " + task.getUrl() +
                "\nTarget file path: " + task.getTargetFilePath() +
                "\nTotal size: " + totalBytes);
    }

    @Override
    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        // Integer percentage rounded down, e.g. 512 of 2048 bytes gives 51200 / 2048 = 25.
        int percent = soFarBytes * 100 / totalBytes;

        Log.d(TAG, "Download progress. Total: " + totalBytes
                + " So far: " + soFarBytes + " %" + percent);

        if (callback != null) {
            callback.onProgress(task.getUrl(), percent);
        }
    }

    @Override
    protected void completed(BaseDownloadTask task) {
        Log.d(TAG, "Download complete: " + task.getUrl());

        updateNotification(task);

        File tmpFile = new File(task.getPath());
        // replace drops every occurrence of the suffix, turning Game1.bin.dnldtmp back into
        // Game1.bin.
        String newPath = task.getPath().replace(TMP_END, "");
        boolean success = tmpFile.renameTo(new File(newPath));
        // A failed rename leaves the temporary file in place and sends no completion to the
        // callback.
        if (success && callback != null) {
            callback.onComplete(task.getUrl(), newPath, task.getFilename().replace(TMP_END, ""));
        }
    }

    private void updateNotification(BaseDownloadTask task) {
    }

    @Override
    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
    }

    @Override
    protected void error(BaseDownloadTask task, Throwable e) {
        Log.d(TAG, "Download error: " + e.getLocalizedMessage());

        EventLogger.sendError(EventLogger.DOWNLOAD_GAME_ROM_ERROR,
                "Cannot download game: " + task.getFilename() +
                "\n" + e.getMessage());
        if (callback != null) {
            // onError receives the task's file name rather than its URL, unlike onProgress and
            // onComplete.
            callback.onError(task.getFilename(), e.getLocalizedMessage());
        }
    }

    @Override
    protected void warn(BaseDownloadTask task) {
    }

    /**
     * Every method has an empty default, so implementers override only the events they need.
     */
    public static interface Callback {
        default void onProgress(String url, int progress) {}
        default void onComplete(String url, String absolutePath, String fileName) {}
        default void onError(String fileName, String message) {}
    }
}
