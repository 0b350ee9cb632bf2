/*
 * Wraps the app's shared data: counters and flags live in Prefs, the database is handed in once,
 * and downloads go through a DownloadManager whose callback feeds the download list. Each progress
 * or completion report updates or appends the entry for its url and republishes a copy of the
 * list. A finished download logs an event and queues a rescan of the downloads folder in
 * GamesDataManager; when the rescan completes, it sends the after-download ad action. An error
 * becomes an in-app broadcast using FragmentMain's action.
 */
package ua.com.brivemex.md2genemulator.data.repository;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import ua.com.brivemex.md2genemulator.business.BusinessController;
import ua.com.brivemex.md2genemulator.data.GamesDataManager;
import ua.com.brivemex.md2genemulator.data.database.GamesDatabase;
import ua.com.brivemex.md2genemulator.downloader.DownloadInfo;
import ua.com.brivemex.md2genemulator.downloader.DownloadManager;
import ua.com.brivemex.md2genemulator.gui.fragment.FragmentMain;
import ua.com.brivemex.md2genemulator.utils.EventLogger;
import ua.com.brivemex.md2genemulator.utils.java.FileUtils;
import ua.com.brivemex.md2genemulator.utils.java.Prefs;

/**
 * The app's data: the games database, the stored counters and flags, and the ROM downloads with
 * their progress. One instance serves the whole app.
 */
public class Repository {
    private static final String ADS_SETTINGS_ASSET = "ads_settings.json";
    private static Repository instance;

    private final Context context;
    private final GamesDatabase gamesDatabase;
    private final DownloadManager downloadManager;
    /**
     * Guarded by updateDownload's lock; observers only ever get copies of this list.
     */
    private final List<DownloadInfo> downloadList = new ArrayList<>();
    private final MutableLiveData<List<DownloadInfo>> downloads = new MutableLiveData<>(new ArrayList<>());
    private final Prefs prefs = Prefs.getInstance();

    private final DownloadManager.Callback downloadCallback = new DownloadManager.Callback() {
        @Override
        public void onProgress(String url, int progress) {
            // Progress reports carry no file path.
            updateDownload(new DownloadInfo(url, null, progress));
        }

        @Override
        public void onComplete(String url, String absolutePath, String fileName) {
            updateDownload(new DownloadInfo(url, absolutePath, 100));
            EventLogger.send(EventLogger.GAME_DOWNLOADED, fileName);
            // The rescan runs on GamesDataManager's background thread, and the ad action runs on
            // the main thread only after the rescan succeeds.
            GamesDataManager.getInstance().checkLocalStorage((Application) context, () ->
                    BusinessController.sendAdAction(BusinessController.AdPlace.AFTER_DOWNLOAD_GAME, context));
        }

        @Override
        public void onError(String fileName, String message) {
            // Limited to this app's package; for fileName "game.md" and message "timeout", the
            // text is "game.md: timeout".
            context.sendBroadcast(new Intent(FragmentMain.ACTION_SHOW_ERROR)
                    .setPackage(context.getPackageName())
                    .putExtra(FragmentMain.KEY_MESSAGE, fileName + ": " + message));
        }
    };

    /**
     * The first call's arguments win; later calls get the same instance whatever database they
     * pass.
     */
    public static synchronized Repository getInstance(Context context, GamesDatabase gamesDatabase) {
        if (instance == null) {
            // Keeps the application context, which the Application cast in the download callback
            // relies on.
            instance = new Repository(context.getApplicationContext(), gamesDatabase);
        }
        return instance;
    }

    private Repository(Context context, GamesDatabase gamesDatabase) {
        this.context = context;
        this.gamesDatabase = gamesDatabase;
        downloadManager = new DownloadManager(context);
        downloadManager.addCallback(downloadCallback);
    }

    public Context getContext() {
        return context;
    }

    public GamesDatabase getNewGamesDatabase() {
        return gamesDatabase;
    }

    public int getPlayedGameCount() {
        return prefs.getInt(Prefs.PLAYED_GAME_TAG, 0);
    }

    public void setPlayedGameCount(int count) {
        prefs.saveInt(count, Prefs.PLAYED_GAME_TAG);
    }

    public void confirmFirstStart() {
        prefs.saveBoolean(true, Prefs.NOT_FIRST_START_FLAG);
    }

    public LiveData<List<DownloadInfo>> getDownloadsList() {
        return downloads;
    }

    public void download(String url) {
        downloadManager.download(url);
    }

    /**
     * synchronized so that reports arriving together cannot corrupt downloadList.
     */
    private synchronized void updateDownload(DownloadInfo info) {
        DownloadInfo known = null;
        for (DownloadInfo item : downloadList) {
            // A new entry is added only when no entry has its url, so urls stay unique and at most
            // one item matches.
            if (item.getUrl().equals(info.getUrl())) known = item;
        }
        if (known != null) {
            known.update(info);
        } else {
            downloadList.add(info);
        }
        // Posts a fresh copy each time so observers never see later changes; postValue works from
        // any thread.
        downloads.postValue(new ArrayList<>(downloadList));
    }

    public static String getAdSettingsJsonStringFromAssets(Context context) {
        try (InputStream in = context.getAssets().open(ADS_SETTINGS_ASSET)) {
            return FileUtils.readText(in);
        } catch (IOException e) {
            e.printStackTrace();
            // A missing or unreadable asset yields an empty string instead of an exception.
            return "";
        }
    }
}
