package ua.com.brivemex.md2genemulator;

import static org.junit.Assert.assertEquals;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import ua.com.brivemex.md2genemulator.utils.java.Prefs;

/**
 * J6: a ROM downloaded from the resource server with its progress on the row, and the error path.
 */
public class DownloadTest extends AppTestBase {
    /** FileDownloader hands its callbacks to the main thread after a short delay. */
    private static final Duration CLOCK_STEP = Duration.ofMillis(20);

    private MainActivity openMain() {
        RuntimeEnvironment.getApplication();
        AppTestSupport.startDownloadService();
        Prefs.getInstance().saveBoolean(true, Prefs.NOT_FIRST_START_FLAG);
        Prefs.getInstance().savePurchaseToken("token-from-store");
        MainActivity activity = StartTest.launch();
        StartTest.waitFor(activity, R.id.fragmentMain);
        return activity;
    }

    @Test
    public void failedDownloadShowsItsErrorThenADownloadShowsPercentOnTheRowThenPlay() {
        MainActivity activity = openMain();
        Repository.getInstance(activity, GamesDatabase.Companion.getInstance(activity))
                .download(AppTestSupport.serverUrl() + "roms/missing.md");
        AppTestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("missing.md"), 20_000, CLOCK_STEP);

        View root = activity.getWindow().getDecorView();
        AppTestSupport.idleUntil(() -> AppTestSupport.findShown(root, R.id.games_list) != null
                && ((RecyclerView) AppTestSupport.findShown(root, R.id.games_list)).getChildCount() == 4, 10_000);
        RecyclerView list = (RecyclerView) AppTestSupport.findShown(root, R.id.games_list);
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if ("Nebula Courier".equals(((TextView) list.getChildAt(i).findViewById(R.id.tv_title)).getText().toString())) {
                row = list.getChildAt(i);
            }
        }
        TextView buttonText = row.findViewById(R.id.tv_text);
        List<String> texts = new ArrayList<>();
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
        AppTestSupport.idleUntil(() -> {
            for (int i = 0; i < list.getChildCount(); i++) {
                View child = list.getChildAt(i);
                if ("Nebula Courier".equals(((TextView) child.findViewById(R.id.tv_title)).getText().toString())) {
                    return activity.getString(R.string.play).equals(
                            ((TextView) child.findViewById(R.id.tv_text)).getText().toString());
                }
            }
            return false;
        }, 20_000, CLOCK_STEP);
        assertEquals(new File("stubs/res-server/roms/nebula_courier.md").length(), rom.length());
        assertEquals(rom.getAbsolutePath(), GamesDatabase.Companion.getInstance(activity).gameFileDao()
                .getGameLaunchData("7400342a").blockingGet().getFilePath());
    }
}
