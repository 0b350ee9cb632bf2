/*
 * Supplies the game list for the all-games screen by taking the list read from JSON by
 * lastGameDataRepository. When that list is empty it falls back to the items that carry a
 * non-empty ROM URL. The constructor also starts a resource update check right after the parent is
 * set up.
 */
package ua.com.brivemex.md2genemulator.gui.model;

import android.app.Application;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class FragmentAllGamesViewModel extends GamesFragmentViewModel {

    public FragmentAllGamesViewModel(@NonNull Application application) {
        super(application);
        checkForResourcesUpdate();
    }


    @Override
    protected List<GamesListItem> getFilteredGames(List<GamesListItem> gamesListItems) {
        List<GamesListItem> games = lastGameDataRepository.readGamesFromJson(gamesListItems, repository.getContext());
        // Example: if the JSON read yields nothing, an input of three items where one has a null
        // ROM URL and one has "" returns just the third.
        return games.isEmpty() ? getDownloadableGames(gamesListItems) : games;
    }

    private List<GamesListItem> getDownloadableGames(List<GamesListItem> gameListItems) {
        List<GamesListItem> filteredList = new ArrayList<>();
        if (!gameListItems.isEmpty()) {
            for (GamesListItem gamesListItem : gameListItems) {
                // Null and empty ROM URLs are both excluded, so only items that can be downloaded
                // remain.
                if (gamesListItem.getRomUrl() != null && !gamesListItem.getRomUrl().equals("")) {
                    filteredList.add(gamesListItem);
                }
            }
        }
        return filteredList;
    }
}
