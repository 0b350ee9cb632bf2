/*
 * Checks the filters of the all-games and downloaded-games tabs over three items: a catalog entry,
 * one with an empty link and a local file entry, and then how the downloaded flag and rating saved
 * by LastGameDataRepository change the result.
 */
package ua.com.brivemex.md2genemulator.gui.model;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import ua.com.brivemex.md2genemulator.AppTestBase;
import ua.com.brivemex.md2genemulator.data.database.entry.LinkedGamesEntry;
import ua.com.brivemex.md2genemulator.data.repository.LastGameDataRepository;

/**
 * getFilteredGames of both game tabs over the JSON of LastGameDataRepository.
 */
public class GamesListRulesTest extends AppTestBase {
    @Test
    public void tabsPickJsonGamesOrDownloadableOnesAndDownloadedOnes() {
        Application app = RuntimeEnvironment.getApplication();
        GamesListItem catalog = new GamesListItem(new LinkedGamesEntry(1, "http://h/a.md", "A", "Dev", null, "aa", null, null), true);
        GamesListItem noLink = new GamesListItem(new LinkedGamesEntry(2, "", "C", "Dev", null, "cc", null, null), true);
        GamesListItem local = new GamesListItem(new LinkedGamesEntry(null, null, "b.md", null, null, "bb", "/x/b.md", "b.md"), true);
        List<GamesListItem> items = List.of(catalog, noLink, local);
        FragmentAllGamesViewModel all = new FragmentAllGamesViewModel(app);
        FragmentDownloadedGamesViewModel downloaded = new FragmentDownloadedGamesViewModel(app);
        // Only the catalog item appears on the all-games tab, while the downloaded tab starts with
        // the local item alone.
        assertEquals(List.of(catalog), all.getFilteredGames(items));
        assertEquals(List.of(local), downloaded.getFilteredGames(items));

        LastGameDataRepository json = new LastGameDataRepository();
        json.setDownloaded(catalog, app);
        // Two updates leave a saved rating of 2 for this item.
        json.updateInsideRatingAndSave(catalog, app);
        json.updateInsideRatingAndSave(catalog, app);
        // Zeroed on the item itself, so the check below shows that filtering restores the saved
        // rating of 2.
        catalog.setInsideRating(0);
        assertEquals(List.of(catalog), all.getFilteredGames(items));
        assertEquals(2, catalog.getInsideRating());
        // Once marked downloaded, the catalog item joins the downloaded tab ahead of the local
        // one.
        assertEquals(List.of(catalog, local), downloaded.getFilteredGames(items));

        json.unSetDownloaded(catalog, app);
        // Unmarking it removes it from the downloaded tab again.
        assertEquals(List.of(local), downloaded.getFilteredGames(items));
    }
}
