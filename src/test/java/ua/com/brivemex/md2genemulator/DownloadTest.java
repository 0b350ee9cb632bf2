/*
 * Drives the download flow against the local resource server. First, a request for a missing ROM
 * must raise a toast naming the file. Then a tap on a catalog row must write the ROM to the
 * downloads folder, take the button label up to 100%, and switch it to Play. The file's path must
 * also be recorded under the game's CRC.
 */
package ua.com.brivemex.md2genemulator;

import static org.junit.Assert.assertEquals;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ua.com.brivemex.md2genemulator.data.database.GamesDatabase;
import ua.com.brivemex.md2genemulator.data.repository.Repository;
import ua.com.brivemex.md2genemulator.data.storage.Storage;
import ua.com.brivemex.md2genemulator.gui.activity.MainActivity;

/**
 * J6: a ROM downloaded from the resource server with its progress on the row, and the error path.
 */
public class DownloadTest extends AppTestBase {
    /** FileDownloader hands its callbacks to the main thread after a short delay. */
    private static final Duration CLOCK_STEP = Duration.ofMillis(20);

    @Test
    public void failedDownloadShowsItsErrorThenADownloadShowsPercentOnTheRowThenPlay() {
        RuntimeEnvironment.getApplication();
        // The downloader's service is created by hand before any request, since nothing here
        // starts it when the downloader asks.
        AppTestSupport.startDownloadService();
        MainActivity activity = MainScreenTest.openMain();
        Repository.getInstance(activity, GamesDatabase.Companion.getInstance(activity))
                .download(AppTestSupport.serverUrl() + "roms/missing.md");
        // With a zero clock step the delayed callback that raises this toast would not arrive, so
        // each round moves the clock by 20 ms.
        AppTestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("missing.md"), 20_000, CLOCK_STEP);

        // Four rows means the server's catalog has loaded; before that the row lookup below would
        // fail.
        AppTestSupport.idleUntil(() -> MainScreenTest.list(activity) != null
                && MainScreenTest.list(activity).getChildCount() == 4, 10_000);
        View row = MainScreenTest.row(MainScreenTest.list(activity), "Nebula Courier");
        TextView buttonText = row.findViewById(R.id.tv_text);
        List<String> texts = new ArrayList<>();
        // Records every label the button shows, so the test can check that 100% was passed through
        // and not only the final label.
        buttonText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                texts.add(s.toString());
            }
        });
        row.findViewById(R.id.progress_button).performClick();

        File rom = new File(Storage.Companion.getDefaultDownloadsDir(activity), "nebula_courier.md");
        AppTestSupport.idleUntil(() -> rom.exists() && texts.contains("100%"), 20_000, CLOCK_STEP);
        MainScreenTest.waitForPlay(activity, "Nebula Courier");
        // The size must equal the served file's size, so a partial download fails here.
        assertEquals(new File("stubs/res-server/roms/nebula_courier.md").length(), rom.length());
        // The path must be stored under the CRC that the main screen launches this game with.
        assertEquals(rom.getAbsolutePath(), GamesDatabase.Companion.getInstance(activity).gameFileDao()
                .getGameLaunchData("7400342a").blockingGet().getFilePath());
    }
}
