package ua.com.brivemex.md2genemulator.gui.model;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ua.com.brivemex.md2genemulator.data.database.GamesDatabase;
import ua.com.brivemex.md2genemulator.business.BusinessController;
import ua.com.brivemex.md2genemulator.business.impl.BusinessImpl;
import ua.com.brivemex.md2genemulator.data.GamesDataManager;
import ua.com.brivemex.md2genemulator.data.repository.LastGameDataRepository;
import ua.com.brivemex.md2genemulator.data.repository.Repository;
import ua.com.brivemex.md2genemulator.gui.fragment.FragmentMain;

/**
 * Base of the all-games and downloaded-games view models: the games list, filtered by each
 * subclass, and what a click or a removal does.
 */
public abstract class GamesFragmentViewModel extends AndroidViewModel {
    protected final Repository repository;
    protected final LastGameDataRepository lastGameDataRepository = new LastGameDataRepository();
    protected final GamesDataManager gamesDataManager = GamesDataManager.getInstance();
    private final LiveData<List<GamesListItem>> games;
    private Callback callback = new Callback() {
    };

    public GamesFragmentViewModel(@NonNull Application application) {
        super(application);
        repository = Repository.getInstance(application, GamesDatabase.Companion.getInstance(application));
        games = Transformations.map(gamesDataManager.getGames(), this::getFilteredGames);
    }

    protected abstract List<GamesListItem> getFilteredGames(List<GamesListItem> gamesListItems);

    public Repository getRepository() {
        return repository;
    }

    public LiveData<List<GamesListItem>> getGames() {
        return games;
    }

    public void addCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Stores the catalog that Remote fetched and rescans the downloads folder.
     */
    public void checkForResourcesUpdate() {
        gamesDataManager.updateCatalog(getApplication(), null);
    }

    /**
     * A game that is not free asks a user without a subscription to go premium. Otherwise a
     * downloaded game asks the main screen to start it, and any other game is downloaded after the
     * ad of its place.
     */
    public void onGameClicked(Activity activity, GamesListItem item) {
        if (!item.isFree() && !BusinessImpl.getInstance().isSubscribed()) {
            activity.sendBroadcast(new Intent(FragmentMain.ACTION_SHOW_PREMIUM).setPackage(activity.getPackageName()));
        } else if (item.isDownloaded()) {
            activity.sendBroadcast(new Intent(FragmentMain.ACTION_MAYBE_START_GAME)
                    .setPackage(activity.getPackageName())
                    .putExtra(FragmentMain.NAME_HASH, item.getHashCrc()));
        } else {
            BusinessImpl.getInstance().executeAdForPlace(BusinessController.AdPlace.BEFORE_DOWNLOAD_GAME, activity,
                    () -> repository.download(item.getRomUrl()));
        }
    }

    public void removeGame(GamesListItem item) {
        if (item.getPath() != null && !new File(item.getPath()).delete()) {
            callback.onError(item.getName());
        }
        gamesDataManager.checkLocalStorage(getApplication(), null);
    }

    /**
     * The items whose name holds the query, ignoring case; all of them for an empty query.
     */
    public static List<GamesListItem> filterByName(List<GamesListItem> items, String query) {
        if (query == null || query.isEmpty()) return items;
        String lowerQuery = query.toLowerCase(Locale.ROOT);
        List<GamesListItem> filtered = new ArrayList<>();
        for (GamesListItem item : items) {
            if (item.getName() != null && item.getName().toLowerCase(Locale.ROOT).contains(lowerQuery)) {
                filtered.add(item);
            }
        }
        return filtered;
    }

    public interface Callback {
        /**
         * A game's file could not be removed.
         */
        default void onError(@NonNull String gameName) {
        }
    }
}
