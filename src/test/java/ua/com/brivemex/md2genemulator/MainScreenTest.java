/*
 * Covers the main screen after onboarding. It checks the server catalog on the all-games tab and
 * its search, tabs that follow the bottom bar, and broadcasts that start a game, open the paywall
 * or show an error. It also covers download and subscriber rules on rows, the downloaded tab with
 * removal, file import and the storage scan. The static helpers openMain, list, row and
 * waitForPlay also serve DownloadTest. They search the pager pages of the fragment now shown, so
 * callers first wait until the list exists and has its rows.
 */
package ua.com.brivemex.md2genemulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ua.com.brivemex.build.GameItemViewHolder;
import ua.com.brivemex.md2genemulator.data.GamesDataManager;
import ua.com.brivemex.md2genemulator.data.database.GamesDatabase;
import ua.com.brivemex.md2genemulator.data.database.entry.GameLaunchDataEntry;
import ua.com.brivemex.md2genemulator.data.remote.Remote;
import ua.com.brivemex.md2genemulator.data.repository.LastGameDataRepository;
import ua.com.brivemex.md2genemulator.data.repository.Repository;
import ua.com.brivemex.md2genemulator.data.storage.Storage;
import ua.com.brivemex.md2genemulator.gui.activity.MainActivity;
import ua.com.brivemex.md2genemulator.gui.activity.RetroGameActivity;
import ua.com.brivemex.md2genemulator.gui.adapter.GamesListRecyclerAdapter;
import ua.com.brivemex.md2genemulator.gui.fragment.FragmentAllGames;
import ua.com.brivemex.md2genemulator.gui.fragment.FragmentDownloadedGames;
import ua.com.brivemex.md2genemulator.gui.fragment.FragmentMain;
import ua.com.brivemex.md2genemulator.gui.model.FragmentDownloadedGamesViewModel;
import ua.com.brivemex.md2genemulator.gui.model.GamesListItem;
import ua.com.brivemex.md2genemulator.utils.java.Prefs;

/**
 * J4 main screen, J5 all games and search, J7 the downloaded list and removal, J8 file import,
 * and the rules the lists rest on.
 */
public class MainScreenTest extends AppTestBase {

    /** A subscriber past onboarding lands on the main screen. */
    static MainActivity openMain() {
        // Getting the application creates it, since the base class defers that, so the preferences
        // below are written into a running app.
        RuntimeEnvironment.getApplication();
        // The not-first-start flag skips onboarding and the token makes the user a subscriber, so
        // the start flow ends on fragmentMain.
        Prefs.getInstance().saveBoolean(true, Prefs.NOT_FIRST_START_FLAG);
        Prefs.getInstance().savePurchaseToken("token-from-store");
        MainActivity activity = StartTest.launch();
        StartTest.waitFor(activity, R.id.fragmentMain);
        return activity;
    }

    static RecyclerView list(MainActivity activity) {
        return list(activity, FragmentAllGames.class);
    }

    private static RecyclerView list(MainActivity activity, Class<?> tab) {
        // Looks among the child fragments of the fragment navigation now shows. A page whose view
        // is not created yet is skipped, so the result stays null until the pager builds it.
        for (Fragment page : StartTest.shown(activity).getChildFragmentManager().getFragments()) {
            if (page.getClass() == tab && page.getView() != null) return page.requireView().findViewById(R.id.games_list);
        }
        return null;
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Only rows laid out as children are read, so for a long list this gives the visible
        // titles only.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
        }
        return titles;
    }

    static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.tv_title)).getText().toString())) return row;
        }
        // The message lists every visible title, showing what the list held instead.
        throw new AssertionError("No row " + title + " in " + titles(list));
    }

    /** Waits until the row's button of this game on the all-games tab says Play. */
    static void waitForPlay(MainActivity activity, String title) {
        // The list and row are looked up afresh on every check, so a rebind during the download
        // cannot leave this reading an old view. The 20 ms clock step lets the downloader's
        // delayed callbacks arrive.
        AppTestSupport.idleUntil(() -> activity.getString(R.string.play).equals(((TextView) row(list(activity), title)
                .findViewById(R.id.tv_text)).getText().toString()), 20_000, Duration.ofMillis(20));
    }

    private static File romFile(String name, int size) throws IOException {
        File file = new File(Storage.Companion.getDefaultDownloadsDir(RuntimeEnvironment.getApplication()), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Byte i is the low 8 bits of i * 7, so byte 37 is 259 & 0xFF = 3. The same name and
            // size always give the same bytes, which the scan test relies on.
            for (int i = 0; i < size; i++) out.write(i * 7);
        }
        return file;
    }

    @Test
    public void allGamesTabListsTheCatalogAndSearchFiltersByName() {
        MainActivity activity = openMain();
        // Four rows is the whole catalog served by the resource server.
        AppTestSupport.idleUntil(() -> list(activity) != null && list(activity).getChildCount() == 4, 10_000);
        RecyclerView list = list(activity);
        View row = row(list, "Clockwork Caverns");
        assertEquals("Quiet Owl Software", ((TextView) row.findViewById(R.id.tv_company)).getText().toString());
        // Clockwork Caverns is premium and shows the badge, while Nebula Courier's badge is gone.
        assertEquals(View.VISIBLE, row.findViewById(R.id.iv_premium).getVisibility());
        assertEquals(activity.getString(R.string.download),
                ((TextView) row.findViewById(R.id.tv_text)).getText().toString());
        assertEquals(View.GONE, row(list, "Nebula Courier").findViewById(R.id.iv_premium).getVisibility());

        ((SearchView) activity.findViewById(R.id.search)).setQuery("moss", false);
        AppTestSupport.idleUntil(() -> list.getChildCount() == 1, 5_000);
        assertEquals("Moss Garden Racer", titles(list).get(0));
    }

    @Test
    public void tabsFollowTheBottomBarWithSearchAndSharePerPage() {
        MainActivity activity = openMain();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        BottomNavigationView bottom = activity.findViewById(R.id.bottom_navigation);
        // Choosing the premium item turns the pager to page 2, where search and share are hidden.
        bottom.setSelectedItemId(R.id.navigation_premium);
        AppTestSupport.idleUntil(() -> pager.getCurrentItem() == 2, 5_000);
        assertEquals(View.GONE, activity.findViewById(R.id.search).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fabShare).getVisibility());

        // The link works the other way too: turning the pager to page 1 selects the downloaded
        // item, and that page shows search and share.
        pager.setCurrentItem(1, false);
        AppTestSupport.idleUntil(() -> bottom.getSelectedItemId() == R.id.navigation_downloaded, 5_000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fabShare).getVisibility());
        // A subscriber gets no banner.
        assertEquals(View.GONE, activity.findViewById(R.id.ad_frame).getVisibility());
    }

    @Test
    public void mainScreenBroadcastsStartAGameOpenThePaywallAndShowAnError() {
        MainActivity activity = openMain();
        // An error broadcast shows its message as a toast and leaves navigation on the main
        // fragment.
        activity.sendBroadcast(new Intent(FragmentMain.ACTION_SHOW_ERROR).setPackage(activity.getPackageName())
                .putExtra(FragmentMain.KEY_MESSAGE, "Disk full"));
        AppTestSupport.idleUntil(() -> "Disk full".equals(ShadowToast.getTextOfLatestToast()), 5_000);
        assertEquals(R.id.fragmentMain, StartTest.nav(activity).getCurrentDestination().getId());

        // Starting a game with a catalog CRC opens RetroGameActivity carrying the same CRC; the
        // user is still a subscriber here.
        activity.sendBroadcast(new Intent(FragmentMain.ACTION_MAYBE_START_GAME).setPackage(activity.getPackageName())
                .putExtra(FragmentMain.NAME_HASH, "7400342a"));
        AppTestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 5_000);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RetroGameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("7400342a", started.getStringExtra(RetroGameActivity.EXTRA_FILE_CRC));

        // Without a token, the premium broadcast navigates to the paywall.
        Prefs.getInstance().savePurchaseToken(null);
        activity.sendBroadcast(new Intent(FragmentMain.ACTION_SHOW_PREMIUM).setPackage(activity.getPackageName()));
        StartTest.waitFor(activity, R.id.fragmentBilling2);
    }

    @Test
    public void placesWithoutAdsGoOnAndAPremiumGameIsForSubscribersOnly() {
        RuntimeEnvironment.getApplication();
        AppTestSupport.startDownloadService();
        MainActivity activity = openMain();
        // Places whose ad type is none must let downloading and starting go on with no ad in
        // between.
        Prefs.getInstance().saveString("{\"ver\":1,\"timeout_min\":3,\"ad_map\":["
                + "{\"place\":\"before_download_game\",\"type\":\"none\"},"
                + "{\"place\":\"before_start_game\",\"type\":\"none\"}]}", Remote.Res.ADS.tag);
        AppTestSupport.idleUntil(() -> list(activity) != null && list(activity).getChildCount() == 4, 10_000);
        File downloads = Storage.Companion.getDefaultDownloadsDir(activity);
        // As a subscriber, the premium Clockwork Caverns downloads.
        row(list(activity), "Clockwork Caverns").findViewById(R.id.progress_button).performClick();
        AppTestSupport.idleUntil(() -> new File(downloads, "clockwork_caverns.md").exists(), 20_000, Duration.ofMillis(20));

        // With the token cleared, the free Nebula Courier still downloads, and a second tap
        // launches it by its CRC.
        Prefs.getInstance().savePurchaseToken(null);
        row(list(activity), "Nebula Courier").findViewById(R.id.progress_button).performClick();
        waitForPlay(activity, "Nebula Courier");
        row(list(activity), "Nebula Courier").findViewById(R.id.progress_button).performClick();
        AppTestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 5_000);
        assertEquals("7400342a", shadowOf(activity).getNextStartedActivity().getStringExtra(RetroGameActivity.EXTRA_FILE_CRC));

        // The premium game, already on disk, now sends the non-subscriber to the paywall instead
        // of starting.
        row(list(activity), "Clockwork Caverns").findViewById(R.id.progress_button).performClick();
        StartTest.waitFor(activity, R.id.fragmentBilling2);
    }

    @Test
    public void aTapThatDownloadsNothingMarksNothingAndARowFollowsOnlyItsGame() {
        MainActivity activity = openMain();
        Prefs.getInstance().savePurchaseToken(null);
        AppTestSupport.idleUntil(() -> list(activity) != null && list(activity).getChildCount() == 4, 10_000);
        RecyclerView list = list(activity);
        View row = row(list, "Clockwork Caverns");
        // Two taps as a non-subscriber on a premium row must leave the list of pending downloads
        // empty.
        row.findViewById(R.id.progress_button).performClick();
        row.findViewById(R.id.progress_button).performClick();
        assertTrue(new LastGameDataRepository().getDownloadList(
                GamesDataManager.getInstance().getGames().getValue(), activity).isEmpty());

        ((GamesListRecyclerAdapter) list.getAdapter()).onBindViewHolder((GameItemViewHolder) list.getChildViewHolder(row),
                list.getChildAdapterPosition(row(list, "Nebula Courier")));
        // The Clockwork row's holder was rebound to Nebula's position, and no observer may be left
        // on the repository's downloads list.
        assertFalse(Repository.getInstance(activity, null).getDownloadsList().hasObservers());
    }

    @Test
    public void downloadedTabListsLocalFilesAndRemovesAGameAfterConfirmation() throws Exception {
        // The 4096-byte file is written before the activity opens, so the startup scan finds it.
        File rom = romFile("my_homebrew.md", 4096);
        MainActivity activity = openMain();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1, false);
        AppTestSupport.idleUntil(() -> list(activity, FragmentDownloadedGames.class) != null
                && list(activity, FragmentDownloadedGames.class).getChildCount() == 1, 10_000);
        RecyclerView downloaded = list(activity, FragmentDownloadedGames.class);
        View row = row(downloaded, "my_homebrew.md");
        // On the downloaded tab the local file's name is the title and the button already says
        // Play.
        assertEquals(activity.getString(R.string.play), ((TextView) row.findViewById(R.id.tv_text)).getText().toString());

        row.findViewById(R.id.iv_more).performClick();
        // The ⋮ menu's one item opens this confirmation.
        java.lang.reflect.Method showAlert = ua.com.brivemex.build.GameItemViewHolder.class
                .getDeclaredMethod("showAlert", android.content.Context.class, GamesListItem.class);
        // showAlert is private, so reflection calls it with this file's GamesListItem from the
        // manager's current list.
        showAlert.setAccessible(true);
        showAlert.invoke(downloaded.getChildViewHolder(row), activity,
                GamesDataManager.getInstance().getGames().getValue().stream()
                        .filter(g -> "my_homebrew.md".equals(g.getName())).findFirst().get());
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Confirming removes the row from the list and deletes the file from disk.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.idleUntil(() -> downloaded.getChildCount() == 0, 10_000);
        assertFalse(rom.exists());
    }

    @Test
    public void importCopiesAValidRomAndRefusesAnotherType() throws IOException {
        MainActivity activity = openMain();
        // Storage write permission is granted so that the import can copy into the downloads
        // folder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FragmentDownloadedGamesViewModel viewModel =
                new androidx.lifecycle.ViewModelProvider(activity).get(FragmentDownloadedGamesViewModel.class);
        List<String> messages = new ArrayList<>();
        viewModel.addCallback(new FragmentDownloadedGamesViewModel.Callback() {
            @Override
            public void onFileError(String msg) {
                messages.add(msg);
            }

            @Override
            public void onCopySuccessful() {
                messages.add("copied");
            }
        });
        // The two picks differ only in kind: a four-byte .nes file and an empty .txt file.
        File picked = new File(activity.getCacheDir(), "picked_game.nes");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(new byte[]{1, 2, 3, 4});
        }
        File notes = new File(activity.getCacheDir(), "notes.txt");
        assertTrue(notes.createNewFile() || notes.exists());

        for (File file : new File[]{picked, notes}) {
            // Each pick must start an ACTION_GET_CONTENT request, which is answered with the
            // file's Uri as a picker would.
            viewModel.addFileClicked(activity);
            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        }
        // The callbacks arrive in pick order: copy success first, then the unsupported-type error.
        assertEquals("copied", messages.get(0));
        assertEquals(activity.getString(R.string.file_type_not_supported), messages.get(1));
        File copied = new File(Storage.Companion.getDefaultDownloadsDir(activity), "picked_game.nes");
        assertTrue(copied.exists());
        // The copied ROM must also reach the games list, which happens asynchronously after the
        // copy.
        AppTestSupport.idleUntil(() -> {
            List<GamesListItem> games = GamesDataManager.getInstance().getGames().getValue();
            return games != null && games.stream().anyMatch(g -> "picked_game.nes".equals(g.getName()));
        }, 10_000);
    }

    @Test
    public void scanGivesEachRomItsLowercaseCrcAndSystemAndSkipsOtherFiles() throws Exception {
        romFile("scan_me.md", 2048);
        romFile("readme.txt", 10);
        // With a null listener, the test waits on the manager's games list instead.
        GamesDataManager.getInstance().checkLocalStorage(RuntimeEnvironment.getApplication(), null);
        AppTestSupport.idleUntil(() -> GamesDataManager.getInstance().getGames().getValue() != null, 10_000);
        List<GamesListItem> games = GamesDataManager.getInstance().getGames().getValue();
        // Only the .md file counts; readme.txt is skipped.
        assertEquals(1, games.size());
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        // romFile rewrites identical bytes, so reading them back gives exactly the scanned
        // content.
        byte[] bytes = java.nio.file.Files.readAllBytes(romFile("scan_me.md", 2048).toPath());
        crc.update(bytes);
        String expected = String.format("%08x", crc.getValue());
        // The stored CRC has the same form as the expected string: lowercase and zero padded to 8
        // hex digits.
        assertEquals(expected, games.get(0).getHashCrc());
        GameLaunchDataEntry launch = GamesDatabase.Companion.getInstance(RuntimeEnvironment.getApplication())
                .gameFileDao().getGameLaunchData(expected).blockingGet();
        // The .md file is recorded with system md, and its path points at the scanned file.
        assertEquals("md", launch.getSystemShortName());
        assertTrue(launch.getFilePath().endsWith("/scan_me.md"));
    }
}
