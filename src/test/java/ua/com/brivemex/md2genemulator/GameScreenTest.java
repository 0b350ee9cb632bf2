/*
 * Exercises the game screen on the test emulator core. Each test scans a generated ROM into the
 * library, launches RetroGameActivity by that ROM's CRC, and waits until the game view reports
 * running. From there it checks launch errors, save, load and reset, pausing under the settings
 * overlay, the exit dialog, ads at saving and leaving, pad input per system, vibration modes,
 * control visibility and the controls tuner. The fields hold the application and the latest
 * launched activity, which the helpers read, so launch must run before tap, model or pad.
 */
package ua.com.brivemex.md2genemulator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.zip.CRC32;

import ua.com.brivemex.md2genemulator.common.OnCompleteListener;
import ua.com.brivemex.md2genemulator.data.GamesDataManager;
import ua.com.brivemex.md2genemulator.data.database.GamesDatabase;
import ua.com.brivemex.md2genemulator.data.database.entity.GameFile;
import ua.com.brivemex.md2genemulator.data.remote.Remote;
import ua.com.brivemex.md2genemulator.data.repository.impl.GamePadDataRepositoryPrefsImpl;
import ua.com.brivemex.md2genemulator.data.storage.Storage;
import ua.com.brivemex.md2genemulator.gui.activity.RetroGameActivity;
import ua.com.brivemex.md2genemulator.gui.fragment.FragmentGame;
import ua.com.brivemex.md2genemulator.gui.model.FragmentGameViewModel;
import ua.com.brivemex.md2genemulator.gui.model.RetroGameActivityViewModel;
import ua.com.brivemex.md2genemulator.gui.view.GamePadView;
import ua.com.brivemex.md2genemulator.multi_core.RetroGameView;
import ua.com.brivemex.md2genemulator.utils.java.Prefs;
import ua.com.brivemex.stub.core.EmulatorCore;

/**
 * J9 starting a game, J10 save, load, reset, exit and the settings overlay, J11 the on-screen pads,
 * vibration and control settings, J12 the controls tuner.
 */
public class GameScreenTest extends AppTestBase {

    /**
     * Set by addRom and launch; tests use it for files, preferences and broadcasts.
     */
    private Application app;
    /**
     * Replaced by every launch, so after a second launch the helpers act on the new screen.
     */
    private RetroGameActivity activity;

    /** Puts a ROM in the downloads folder, scans it in, and returns its CRC. */
    private String addRom(String name) throws IOException {
        app = RuntimeEnvironment.getApplication();
        // A saved purchase token makes the user a subscriber; the ad test clears it again to get
        // ads.
        Prefs.getInstance().savePurchaseToken("token-from-store");
        byte[] bytes = new byte[300];
        // The content depends only on the name's length. For example, test.md (7 characters)
        // starts with bytes 7, 20, 33, and an 8-character name starts with 8, 21, 34.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (i * 13 + name.length());
        try (FileOutputStream out = new FileOutputStream(new File(Storage.Companion.getDefaultDownloadsDir(app), name))) {
            out.write(bytes);
        }
        boolean[] done = new boolean[1];
        // The listener flips done and idleUntil runs the looper between checks until it does; an
        // error fails the test from inside the callback.
        GamesDataManager.getInstance().checkLocalStorage(app, new OnCompleteListener() {
            @Override
            public void onComplete() {
                done[0] = true;
            }

            @Override
            public void onError(Throwable e) {
                throw new AssertionError(e);
            }
        });
        AppTestSupport.idleUntil(() -> done[0], 10_000);
        CRC32 crc = new CRC32();
        crc.update(bytes);
        // Eight lowercase hex digits, zero padded, the form the scan stores CRCs in (checked in
        // MainScreenTest).
        return String.format("%08x", crc.getValue());
    }

    private ActivityController<RetroGameActivity> launch(String crc) {
        app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // game fragment begins loading the ROM for this CRC.
        ActivityController<RetroGameActivity> controller = Robolectric.buildActivity(RetroGameActivity.class,
                new Intent(app, RetroGameActivity.class).putExtra(RetroGameActivity.EXTRA_FILE_CRC, crc)).setup();
        activity = controller.get();
        return controller;
    }

    private RetroGameView startGame(String romName) throws IOException {
        launch(addRom(romName));
        RetroGameView view = activity.findViewById(R.id.retro_game_view);
        // The core starts asynchronously, so the test waits for isRunning instead of assuming it
        // right after setup.
        AppTestSupport.idleUntil(view::isRunning, 10_000);
        return view;
    }

    private static void frames(int ms) {
        // Moves the main looper's clock on by ms and runs every message due in that span; the
        // core's frame counter advances through this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0. The coordinates are relative to the
        // view, so a negative y means above its top edge.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private void tap(int id) {
        // Looks for the shown copy, since hidden layouts can carry the same id.
        View view = AppTestSupport.findShown(activity.getWindow().getDecorView(), id);
        assertTrue("Not shown: " + activity.getResources().getResourceEntryName(id), view != null);
        view.performClick();
        // A zero timeout with a condition that is always true runs the main looper exactly once,
        // delivering what the click posted.
        AppTestSupport.idleUntil(() -> true, 0);
    }

    private static void confirmLatestDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idling afterwards runs what the button's handler posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private FragmentGameViewModel model() {
        // Resolved against the current activity, so it belongs to the most recent launch.
        return new ViewModelProvider(activity).get(FragmentGameViewModel.class);
    }

    private GamePadView pad() {
        return activity.findViewById(R.id.game_pad_view);
    }

    @Test
    public void gameFromItsCrcRunsOnTheCoreAndBadCrcsShowErrors() throws IOException, InterruptedException {
        RetroGameView view = startGame("test.md");
        EmulatorCore core = view.getCore();
        long before = core.getFrameCount();
        frames(320);
        // 15 frames in 320 ms of looper time means the game loop runs at about 47 frames per
        // second or faster.
        assertTrue(core.getFrameCount() >= before + 15);

        // An empty CRC fails with a fixed toast message.
        launch("");
        AppTestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5_000);
        assertEquals("Cannot load game! Incorrect file hashCRC", ShadowToast.getTextOfLatestToast());

        // A well-formed CRC that no added file has: the view model's error becomes the toast, and
        // no core is attached to the view.
        launch("0badc0de");
        FragmentGameViewModel model = model();
        AppTestSupport.idleUntil(() -> !model.getErrorMessage().isEmpty(), 10_000);
        assertEquals(model.getErrorMessage(), ShadowToast.getTextOfLatestToast());
        assertNull(((RetroGameView) activity.findViewById(R.id.retro_game_view)).getCore());

        // A system with no core: the error, and no launch counted.
        GameFile odd = new GameFile(new File(app.getFilesDir(), "odd.sfc").getAbsolutePath(), "odd.sfc", "5eed0001", "snes");
        // The insert runs on a separate thread and join waits for it, so the row exists before the
        // launch.
        Thread insert = new Thread(() -> GamesDatabase.Companion.getInstance(app).gameFileDao().insertAll(List.of(odd)));
        insert.start();
        insert.join();
        // The played-games counter must not move when the system has no core.
        int played = Prefs.getInstance().getInt(Prefs.PLAYED_GAME_TAG, 0);
        launch("5eed0001");
        FragmentGameViewModel coreless = model();
        AppTestSupport.idleUntil(() -> !coreless.getErrorMessage().isEmpty(), 10_000);
        assertEquals("Cannot find core for system: snes", coreless.getErrorMessage());
        assertEquals(played, Prefs.getInstance().getInt(Prefs.PLAYED_GAME_TAG, 0));
    }

    @Test
    public void loadGivesBackTheSavedStateAndResetRestartsTheMachine() throws IOException {
        EmulatorCore core = startGame("test.md").getCore();
        frames(200);
        // Saving writes the state file for this ROM's path; the core's state right after it is the
        // reference that load must bring back.
        tap(R.id.btn_save2);
        byte[] saved = core.serializeState();
        assertTrue(FragmentGame.getStateFile(app, model().getGamePath()).isFile());

        // Holds the d-pad above its top edge, so the game moves on and its state differs from the
        // saved one.
        touch(pad().findViewById(R.id.btn_md_gpad), MotionEvent.ACTION_DOWN, 0, -50);
        frames(200);
        assertFalse(java.util.Arrays.equals(saved, core.serializeState()));
        tap(R.id.btn_load);
        assertArrayEquals(saved, core.serializeState());

        tap(R.id.btn_game_menu);
        tap(R.id.btn_settings_reset);
        confirmLatestDialog(DialogInterface.BUTTON_POSITIVE);
        // Reset must bring the frame counter back to zero, even though 400 ms of frames have run.
        assertEquals(0, core.getFrameCount());
    }

    @Test
    public void settingsOverlayPausesTheGameUntilClosed() throws IOException {
        RetroGameView view = startGame("test.md");
        tap(R.id.btn_game_menu);
        // Opening the menu stops the view, and 200 ms of looper time must leave the frame counter
        // where it was.
        assertFalse(view.isRunning());
        long paused = view.getCore().getFrameCount();
        frames(200);
        assertEquals(paused, view.getCore().getFrameCount());
        tap(R.id.btn_settings_close);
        assertTrue(view.isRunning());
        frames(200);
        assertTrue(view.getCore().getFrameCount() > paused);
    }

    @Test
    public void backAsksToExitWithOrWithoutSave() throws IOException {
        startGame("test.md");
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Negative means leaving without saving: the activity finishes and no state file exists
        // for the ROM.
        confirmLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        File stateFile = FragmentGame.getStateFile(app, model().getGamePath());
        assertFalse(stateFile.isFile());

        // addRom writes and scans the same bytes again, so the CRC and the state file path match
        // the first round.
        launch(addRom("test.md"));
        AppTestSupport.idleUntil(() -> ((RetroGameView) activity.findViewById(R.id.retro_game_view)).isRunning(), 10_000);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Positive saves on the way out, so the same state file now exists.
        confirmLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(stateFile.isFile());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savingAndLeavingShowTheirAdsWithANewInterstitialEachResume() throws IOException {
        String crc = addRom("test.md");
        Prefs prefs = Prefs.getInstance();
        // With no token the user is not a subscriber, so the ad places apply.
        prefs.savePurchaseToken(null);
        // Ad settings stored under the ads resource tag: interstitials before saving and after
        // playing, with timeout_min 3.
        prefs.saveString("{\"ver\":1,\"timeout_min\":3,\"ad_map\":["
                + "{\"place\":\"before_save\",\"type\":\"interstitial\"},"
                + "{\"place\":\"after_play_game\",\"type\":\"interstitial\"}]}", Remote.Res.ADS.tag);
        ActivityController<RetroGameActivity> controller = launch(crc);
        AppTestSupport.idleUntil(((RetroGameView) activity.findViewById(R.id.retro_game_view))::isRunning, 10_000);
        for (int save = 0; save < 2; save++) {
            tap(R.id.btn_save2);
            // LAST_AD_TIME_TAG turns nonzero once an ad is shown, so this wait proves the save
            // showed one.
            AppTestSupport.idleUntil(() -> prefs.getLong(Prefs.LAST_AD_TIME_TAG) > 0, 5_000);
            // The cooldown is over when the screen comes back.
            prefs.saveLong(0, Prefs.LAST_AD_TIME_TAG);
            // Each resume must get a fresh interstitial; without one the second save's wait would
            // time out.
            controller.pause().resume();
        }

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        confirmLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        AppTestSupport.idleUntil(activity::isFinishing, 5_000);
        // The time was reset to zero in the loop, so a nonzero value here comes from the ad after
        // leaving.
        assertTrue(prefs.getLong(Prefs.LAST_AD_TIME_TAG) > 0);
    }

    @Test
    public void padTouchesReachTheCoreForEachSystem() throws IOException {
        // Each row holds the ROM name, the d-pad id, the action button id and the keycode the core
        // should see; the PSP cross button maps to KEYCODE_BUTTON_B, not A.
        String[][] pads = {{"test.md", "btn_md_gpad", "btn_A", "" + KeyEvent.KEYCODE_BUTTON_A},
                {"test.nes", "btn_nes_gpad", "btn_nes_A", "" + KeyEvent.KEYCODE_BUTTON_A},
                {"test.iso", "btn_psp_gpad", "btn_cross", "" + KeyEvent.KEYCODE_BUTTON_B}};
        for (String[] kind : pads) {
            EmulatorCore core = startGame(kind[0]).getCore();
            // Ids are found by name, because each system's pad uses its own button ids.
            View dpad = pad().findViewById(activity.getResources().getIdentifier(kind[1], "id", app.getPackageName()));
            View button = pad().findViewById(activity.getResources().getIdentifier(kind[2], "id", app.getPackageName()));
            int y = core.getSpriteY();
            // A touch at the d-pad's horizontal middle, above its top edge, counts as up, so 100
            // ms of frames must lower the sprite's Y.
            touch(dpad, MotionEvent.ACTION_DOWN, dpad.getWidth() / 2f, -10);
            frames(100);
            assertTrue(kind[0] + " moves up", core.getSpriteY() < y);
            touch(dpad, MotionEvent.ACTION_UP, dpad.getWidth() / 2f, -10);
            y = core.getSpriteY();
            frames(100);
            // After release the sprite must stay put for another 100 ms.
            assertEquals(y, core.getSpriteY());

            touch(button, MotionEvent.ACTION_DOWN, 1, 1);
            // The button registers on ACTION_DOWN itself, with no looper run in between.
            assertTrue(kind[0], core.isButtonPressed(Integer.parseInt(kind[3])));
            touch(button, MotionEvent.ACTION_UP, 1, 1);
            assertFalse(kind[0], core.isButtonPressed(Integer.parseInt(kind[3])));
            // Finishing clears the way for the next round to launch a fresh activity for the next
            // ROM.
            activity.finish();
        }
    }

    @Test
    public void vibrationFollowsTheModeAndSkipsRepeats() throws IOException {
        startGame("test.md");
        FragmentGameViewModel model = model();
        Application app = model.getApplication();
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        RetroGameView.ControlEvent up = new RetroGameView.ControlEvent.Direction(0, 0, -1, true);
        RetroGameView.ControlEvent a = new RetroGameView.ControlEvent.Button(KeyEvent.KEYCODE_BUTTON_A, 0, true);
        RetroGameView.ControlEvent b = new RetroGameView.ControlEvent.Button(KeyEvent.KEYCODE_BUTTON_B, 0, true);
        // Each case is {mode, event, vibrates}, and order matters because the model remembers the
        // previous event. Mode 0 stays silent for A. Mode 1 skips up, vibrates for A, skips A
        // repeated, and vibrates for B. Mode 2 vibrates for up once and skips up repeated.
        int[][] cases = {
                // mode, event (0 up, 1 A, 2 B), vibrates
                {0, 1, 0}, {1, 0, 0}, {1, 1, 1}, {1, 1, 0}, {1, 2, 1}, {2, 0, 1}, {2, 0, 0}};
        RetroGameView.ControlEvent[] events = {up, a, b};
        for (int[] c : cases) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("vibration_mode_tag", c[0]).commit();
            // Clears the recorded vibration, so each case sees only its own 50 ms pulse or
            // nothing.
            ShadowVibrator.reset();
            model.checkEventForVibration(events[c[1]]);
            assertEquals("mode " + c[0] + " event " + c[1], c[2] == 1 ? 50 : 0, vibrator.getMilliseconds());
        }
    }

    @Test
    public void controlSettingsShowAndHideButtons() throws IOException {
        startGame("test.md");
        GamePadView pad = pad();
        // Each pair is {extra button mode, gamepad mode}. Extra mode 1 shows Mode, extra mode 2
        // shows both shift buttons, and 0 shows neither. Gamepad mode 1 shows X and Z.
        int[][] cases = {{0, 1}, {1, 0}, {2, 1}};
        for (int[] c : cases) {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putInt("gen_settings_extrabutton_mode", c[0])
                    .putInt("gen_settings_gamepad_mode", c[1]).commit();
            // The pad reads these preferences when refreshed, so the call follows each write.
            pad.refreshControlsAvailability();
            int modeVisible = c[0] == 1 ? View.VISIBLE : View.INVISIBLE;
            int shiftVisible = c[0] == 2 ? View.VISIBLE : View.INVISIBLE;
            int xyzVisible = c[1] == 1 ? View.VISIBLE : View.INVISIBLE;
            assertEquals(modeVisible, pad.findViewById(R.id.btn_mode).getVisibility());
            assertEquals(shiftVisible, pad.findViewById(R.id.btn_left_shift).getVisibility());
            assertEquals(shiftVisible, pad.findViewById(R.id.btn_right_shift).getVisibility());
            assertEquals(xyzVisible, pad.findViewById(R.id.btn_X).getVisibility());
            assertEquals(xyzVisible, pad.findViewById(R.id.btn_Z).getVisibility());
            assertEquals(View.VISIBLE, pad.getVisibility());
        }
        // Hidden controls mode hides the whole pad, whatever the per-button settings say.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("hidden_controls_mode_tag", true).commit();
        pad.refreshControlsAvailability();
        assertEquals(View.INVISIBLE, pad.getVisibility());
    }

    @Test
    public void tunerDragAndScaleAreKeptOnThePadAndRestoreClearsThem() throws IOException {
        RetroGameView game = startGame("test.md");
        // A broadcast limited to this package opens the tuner, and the game must pause while it is
        // shown.
        app.sendBroadcast(new Intent(RetroGameActivityViewModel.ACTION_SHOW_CONTROLS_TUNER).setPackage(app.getPackageName()));
        View tuner = activity.findViewById(R.id.game_pad_tuner_view);
        AppTestSupport.idleUntil(() -> tuner.getVisibility() == View.VISIBLE, 5_000);
        assertFalse(game.isRunning());

        View a = tuner.findViewById(R.id.btn_A);
        float startX = a.getX();
        float startY = a.getY();
        touch(a, MotionEvent.ACTION_DOWN, 10, 10);
        touch(a, MotionEvent.ACTION_MOVE, 40, 30);
        touch(a, MotionEvent.ACTION_UP, 40, 30);
        // A drag from (10,10) to (40,30) moves the button by the finger's delta: 30 right and 20
        // down.
        assertEquals(startX + 30, a.getX(), 0.01);
        SeekBar scaleBar = tuner.findViewById(R.id.scale_bar);
        scaleBar.setProgress(100);
        // setProgress alone does not fire onStopTrackingTouch, where the scale is applied, so it
        // is called directly; progress 100 gives scale 2.0.
        shadowOf(scaleBar).getOnSeekBarChangeListener().onStopTrackingTouch(scaleBar);
        assertEquals(2.0f, a.getScaleX(), 0.001);

        tuner.findViewById(R.id.btn_done).performClick();
        frames(100);
        assertTrue(game.isRunning());
        View padA = pad().findViewById(R.id.btn_A);
        // The pad must carry the tuned position and scale; the expected coordinates are truncated
        // to whole pixels, for example 12.5 + 30 gives 42.
        assertEquals((int) (startX + 30), padA.getX(), 0.01);
        assertEquals((int) (startY + 20), padA.getY(), 0.01);
        assertEquals(2.0f, padA.getScaleX(), 0.001);

        app.sendBroadcast(new Intent(RetroGameActivityViewModel.ACTION_SHOW_CONTROLS_TUNER).setPackage(app.getPackageName()));
        AppTestSupport.idleUntil(() -> tuner.getVisibility() == View.VISIBLE, 5_000);
        tuner.findViewById(R.id.btn_restore).performClick();
        // Restore clears the saved point and scale for btn_A right away, before Done is tapped.
        assertNull(new GamePadDataRepositoryPrefsImpl().getPointWithTag("btn_A"));
        assertNull(new GamePadDataRepositoryPrefsImpl().getScaleWithTag("btn_A"));
        tuner.findViewById(R.id.btn_done).performClick();
        frames(100);
        View restoredA = pad().findViewById(R.id.btn_A);
        // After restore the pad's A button is no longer at the dragged spot and is back at scale
        // 1.
        assertNotEquals(startX + 30, restoredA.getX(), 0.01);
        assertEquals(1.0f, restoredA.getScaleX(), 0.001);
    }
}
