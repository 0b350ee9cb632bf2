/*
 * Builds the games list from two sources: the catalog JSON that Remote stored in Prefs and the ROM
 * files in the downloads folder. Each public request queues one job on a single-thread executor.
 * The job may write the catalog into the database, then rescans the folder into GameFile rows,
 * reads the linked and unlinked games back and posts the list to the games LiveData. Because jobs
 * never overlap, a catalog update and a rescan cannot interleave their database writes. The
 * caller's listener is posted to the main thread when the job ends or fails.
 */
package ua.com.brivemex.md2genemulator.data;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

import ua.com.brivemex.md2genemulator.common.OnCompleteListener;
import ua.com.brivemex.md2genemulator.data.database.GamesDatabase;
import ua.com.brivemex.md2genemulator.data.database.entity.Cover;
import ua.com.brivemex.md2genemulator.data.database.entity.GameFile;
import ua.com.brivemex.md2genemulator.data.database.entity.Release;
import ua.com.brivemex.md2genemulator.data.database.entity.RomInfo;
import ua.com.brivemex.md2genemulator.data.database.entity.RomLink;
import ua.com.brivemex.md2genemulator.data.database.entity.SystemInfo;
import ua.com.brivemex.md2genemulator.data.database.entry.LinkedGamesEntry;
import ua.com.brivemex.md2genemulator.data.metadata.GameCatalog;
import ua.com.brivemex.md2genemulator.data.remote.Remote;
import ua.com.brivemex.md2genemulator.data.storage.Storage;
import ua.com.brivemex.md2genemulator.gui.model.GamesListItem;
import ua.com.brivemex.md2genemulator.utils.java.Prefs;

/**
 * Keeps the games list: the stored catalog in the database's catalog tables joined with the ROM
 * files of the downloads folder. All work runs in order on one background thread.
 */
public final class GamesDataManager {
    private static GamesDataManager instance;

    /**
     * With one thread, jobs queued by updateCatalog and checkLocalStorage run one at a time in
     * call order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MutableLiveData<List<GamesListItem>> games = new MutableLiveData<>();

    /**
     * synchronized so that two threads cannot each create an instance.
     */
    public static synchronized GamesDataManager getInstance() {
        if (instance == null) {
            instance = new GamesDataManager();
        }
        return instance;
    }

    public LiveData<List<GamesListItem>> getGames() {
        return games;
    }

    /**
     * Stores the catalog that Remote saved, then rescans the downloads folder.
     */
    public void updateCatalog(Application app, OnCompleteListener listener) {
        run(app, listener, true);
    }

    /**
     * Rescans the downloads folder and reloads the list; the listener (may be null) is called on
     * the main thread.
     */
    public void checkLocalStorage(Application app, OnCompleteListener listener) {
        run(app, listener, false);
    }

    private void run(Application app, OnCompleteListener listener, boolean withCatalog) {
        executor.execute(() -> {
            try {
                GamesDatabase db = GamesDatabase.Companion.getInstance(app);
                // The catalog is stored before the scan so that the list loaded next already joins
                // the new catalog rows.
                if (withCatalog) storeCatalog(db);
                scanFiles(db, Storage.Companion.getDefaultDownloadsDir(app));
                // postValue because this runs on the executor thread, not the main thread.
                games.postValue(loadGames(db));
                if (listener != null) mainHandler.post(listener::onComplete);
            } catch (Exception e) {
                // Any exception, from file reads to bad catalog JSON, ends the job before the list
                // is posted; without a listener it is only printed.
                if (listener != null) mainHandler.post(() -> listener.onError(e));
                else e.printStackTrace();
            }
        });
    }

    private void storeCatalog(GamesDatabase db) {
        String json = Prefs.getInstance().getString(Remote.Res.GAMES.tag);
        GameCatalog catalog = json.isEmpty() ? null : new Gson().fromJson(json, GameCatalog.class);
        // With no catalog saved or no games array, the catalog tables stay as they were.
        if (catalog == null || catalog.games == null) return;
        List<SystemInfo> systems = new ArrayList<>();
        List<RomInfo> roms = new ArrayList<>();
        List<RomLink> links = new ArrayList<>();
        List<Release> releases = new ArrayList<>();
        List<Cover> covers = new ArrayList<>();
        for (GameCatalog.Game game : catalog.games) {
            // One SystemInfo per game, repeats included; the DAO's REPLACE handling folds
            // duplicates into one row.
            systems.add(new SystemInfo(game.system));
            // Lowercased so it matches the lowercase hex that crc32 writes for local files; the
            // DAO joins compare the two as text, so "ABCD1234" must become "abcd1234".
            roms.add(new RomInfo(game.id, game.crc.toLowerCase(Locale.ROOT), game.system));
            // The game id doubles as the RomLink, Release and Cover key, so each game maps
            // one-to-one across the tables.
            links.add(new RomLink(game.id, game.id, game.rom));
            releases.add(new Release(game.id, game.id, game.name, game.developer, game.free));
            if (game.cover != null) covers.add(new Cover(game.id, game.cover));
        }
        // One transaction, so readers never see a half-written catalog and a failed insert rolls
        // all five back. Rows of games no longer in the catalog remain, since only inserts run.
        db.runInTransaction(() -> {
            db.systemInfoDao().insertAll(systems);
            db.romInfoDao().insertAll(roms);
            db.romLinkDao().insertAll(links);
            db.releaseDao().insertAll(releases);
            db.coverDao().insertAll(covers);
        });
    }

    /**
     * Each file whose extension belongs to a system gets a row with its CRC32 as lowercase hex;
     * rows of files that are gone are dropped.
     */
    private void scanFiles(GamesDatabase db, File dir) throws IOException {
        List<GameFile> files = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        // listFiles returns null when the folder is missing or unreadable. Then no paths are kept,
        // and deleteAllExcept removes every GameFile row.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File file : children) {
                GameSystem system = GameSystem.Companion.findByFileName(file.getName());
                // Subfolders and files whose extension no system claims are skipped. Only matching
                // files are read, each in full, for its CRC.
                if (file.isFile() && system != null) {
                    files.add(new GameFile(file.getAbsolutePath(), file.getName(), crc32(file), system.getId()));
                    paths.add(file.getAbsolutePath());
                }
            }
        }
        db.runInTransaction(() -> {
            // Deleting first and then inserting with REPLACE gives a file whose content changed
            // its new CRC under the same path.
            db.gameFileDao().deleteAllExcept(paths);
            db.gameFileDao().insertAll(files);
        });
    }

    private List<GamesListItem> loadGames(GamesDatabase db) {
        // Link ids of free releases; each linked item's flag is whether its link id is among
        // these.
        List<Integer> freeIds = db.releaseDao().getFreeRomLinkIds();
        List<GamesListItem> items = new ArrayList<>();
        for (LinkedGamesEntry entry : db.gameFileDao().getLinkedGames()) {
            items.add(new GamesListItem(entry, freeIds.contains(entry.getRomLinkId())));
        }
        // Local files whose CRC matches no catalog ROM come after the catalog games, each with the
        // flag set to true.
        for (GameFile file : db.gameFileDao().getUnlinkedFiles()) {
            items.add(new GamesListItem(LinkedGamesEntry.fromGameFile(file), true));
        }
        return items;
    }

    static String crc32(File file) throws IOException {
        CRC32 crc = new CRC32();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            int len;
            // Streams the file in 8 KB chunks, so a large ROM is never held in memory at once.
            while ((len = in.read(buf)) > 0) {
                crc.update(buf, 0, len);
            }
        }
        // %08x pads to eight lowercase hex digits: a CRC of 0x1f becomes "0000001f", the same form
        // as the lowercased catalog values.
        return String.format(Locale.ROOT, "%08x", crc.getValue());
    }
}
