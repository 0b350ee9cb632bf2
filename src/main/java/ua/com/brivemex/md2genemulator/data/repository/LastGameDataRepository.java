/*
 * Every public call reads the whole JSON map from disk, and calls that change it write the whole
 * map back, so nothing is cached between calls. The map is keyed by each item's getKey, and each
 * value holds a downloaded flag and a click count. read and write each lock the instance, but a
 * read-change-write sequence as a whole holds no lock.
 */
package ua.com.brivemex.md2genemulator.data.repository;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ua.com.brivemex.md2genemulator.gui.model.GamesListItem;

/**
 * A small JSON file in the app's files folder that keeps, per game key, whether the game was
 * downloaded and its inside rating (raised on each click).
 */
public class LastGameDataRepository {
    private static final String FILE_NAME = "last_game_data.json";

    private static class GameData {
        boolean downloaded;
        int rating;
    }

    /**
     * Empty while the file knows no game; else the catalog games with their stored ratings.
     */
    public List<GamesListItem> readGamesFromJson(List<GamesListItem> items, Context context) {
        Map<String, GameData> data = read(context);
        List<GamesListItem> games = new ArrayList<>();
        // When the file is missing, unreadable or holds no game, the result is empty even if items
        // has games.
        if (data.isEmpty()) return games;
        for (GamesListItem item : items) {
            // Items without a ROM url are left out.
            if (item.getRomUrl() != null && !item.getRomUrl().isEmpty()) {
                applyRating(item, data);
                games.add(item);
            }
        }
        return games;
    }

    /**
     * The games on the device or marked downloaded, with their stored ratings.
     */
    public List<GamesListItem> getDownloadList(List<GamesListItem> items, Context context) {
        Map<String, GameData> data = read(context);
        List<GamesListItem> games = new ArrayList<>();
        for (GamesListItem item : items) {
            GameData gameData = data.get(item.getKey());
            // Either source counts: a file on the device, or a flag set by setDownloaded that
            // unSetDownloaded has not cleared.
            if (item.isDownloaded() || (gameData != null && gameData.downloaded)) {
                applyRating(item, data);
                games.add(item);
            }
        }
        return games;
    }

    public void setDownloaded(GamesListItem item, Context context) {
        saveDownloaded(item, context, true);
    }

    public void unSetDownloaded(GamesListItem item, Context context) {
        saveDownloaded(item, context, false);
    }

    public void updateInsideRatingAndSave(GamesListItem item, Context context) {
        Map<String, GameData> data = read(context);
        GameData gameData = get(data, item);
        // Counts from zero for a game not yet in the map, so the first click stores 1.
        gameData.rating++;
        item.setInsideRating(gameData.rating);
        write(context, data);
    }

    private void saveDownloaded(GamesListItem item, Context context, boolean downloaded) {
        // unSetDownloaded keeps the entry and its rating and only clears the flag.
        Map<String, GameData> data = read(context);
        get(data, item).downloaded = downloaded;
        write(context, data);
    }

    /**
     * Creates and inserts the entry on first use, so the caller's change lands in the same map
     * that write saves.
     */
    private GameData get(Map<String, GameData> data, GamesListItem item) {
        GameData gameData = data.get(item.getKey());
        if (gameData == null) {
            gameData = new GameData();
            data.put(item.getKey(), gameData);
        }
        return gameData;
    }

    private void applyRating(GamesListItem item, Map<String, GameData> data) {
        GameData gameData = data.get(item.getKey());
        // Unknown games get 0, which replaces any rating the item held.
        item.setInsideRating(gameData == null ? 0 : gameData.rating);
    }

    private synchronized Map<String, GameData> read(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        if (file.exists()) {
            try (Reader reader = new FileReader(file)) {
                Map<String, GameData> data = new Gson().fromJson(reader, new TypeToken<Map<String, GameData>>() {
                }.getType());
                // Gson returns null for an empty file. That case and any read or parse failure
                // fall through to an empty map, so the next write replaces a broken file.
                if (data != null) return data;
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        return new HashMap<>();
    }

    private synchronized void write(Context context, Map<String, GameData> data) {
        // FileWriter truncates the file first; a failed write is only printed.
        try (Writer writer = new FileWriter(new File(context.getFilesDir(), FILE_NAME))) {
            new Gson().toJson(data, writer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
