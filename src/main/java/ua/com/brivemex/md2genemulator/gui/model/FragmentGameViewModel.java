/*
 * Drives one game screen: given a ROM CRC it loads launch data from the games database, works out
 * the system id and core file, and announces the result through two listeners, the game view's
 * listener and the host's parentListener. A broadcast receiver tracks ads, settings and other
 * dialogs shown over the game and turns them into PAUSE_GAME or RESUME_GAME, but only while the
 * fragment is resumed. Controller input drives optional haptic feedback according to the
 * vibration_mode_tag preference. The Repository is injected in the constructor before the receiver
 * is registered, and onCleared swaps in no-op listeners, disposes the database query and
 * unregisters the receiver.
 */
package ua.com.brivemex.md2genemulator.gui.model;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Locale;

import javax.inject.Inject;

import ua.com.brivemex.md2genemulator.MyApplication;
import ua.com.brivemex.md2genemulator.common.OnCompleteListener;
import ua.com.brivemex.md2genemulator.data.GameSystem;
import ua.com.brivemex.md2genemulator.data.database.entry.GameLaunchDataEntry;
import ua.com.brivemex.md2genemulator.data.repository.Repository;
import ua.com.brivemex.md2genemulator.game.input.gen.MDGamePadListener;
import ua.com.brivemex.md2genemulator.game.input.gen.NESGamePadListener;
import ua.com.brivemex.md2genemulator.game.input.gen.PSPGamePadListener;
import ua.com.brivemex.md2genemulator.gui.view.GamePadView;
import ua.com.brivemex.md2genemulator.multi_core.RetroGameView;
import ua.com.brivemex.md2genemulator.utils.EventLogger;

public class FragmentGameViewModel extends AndroidViewModel {
    /**
     * Filled in during the constructor by the model component's injector; package-visible so the
     * injector can assign it.
     */
    @Inject
    Repository repository;

    /**
     * Remembers the previous direction and button so isLikeLastEvent can skip repeated vibration
     * for the same input.
     */
    private RetroGameView.ControlEvent.Direction lastDirection;
    private RetroGameView.ControlEvent.Button lastButton;
    /**
     * Lower-case system id such as "md"; stays null until launch data is handled and selects the
     * gamepad listener.
     */
    private String currentSystemId;

    /**
     * True between onResumeFragment and onPauseFragment; checkGamesLifecycle sends nothing while
     * it is false.
     */
    private boolean isAlive;
    /**
     * Set and cleared by the overlay broadcasts; any one of them being true keeps the game paused.
     */
    private boolean isAdsShowed;
    private boolean isSettingsShowed;
    private boolean isDialogShowed;

    /**
     * No-op defaults, so events raised before a listener is attached are dropped rather than
     * hitting null.
     */
    private EventListener listener = new EventListener() {
    };
    private EventListener parentListener = new EventListener() {
    };

    /**
     * Held so a newer loadGame call or onCleared can cancel the pending database query.
     */
    private Disposable dbDisposable;
    /**
     * Written before each ERROR event so the listener can read it through getErrorMessage.
     */
    private String errorMessage = "";
    private String corePath = "";
    private String gamePath = "";
    /**
     * Stored by saveState for the listener to fetch once the save work ends.
     */
    private OnCompleteListener workCompleteListener;

    public FragmentGameViewModel(@NonNull Application application) {
        super(application);
        // Injection must come first because later calls such as loadGame use repository.
        MyApplication.Companion.getModelComponent().inject(this);
        registerOverlayReceiver();
    }

    public void onResumeFragment() {
        isAlive = true;
        // Re-evaluates on resume because overlay flags may have changed while paused, since the
        // receiver stays registered.
        checkGamesLifecycle();
    }

    public void onPauseFragment() {
        isAlive = false;
    }

    public void onLoadGameClicked() {
        loadSavedGame();
    }

    private void registerOverlayReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(RetroGameActivityViewModel.ACTION_ADS_DIALOG_CREATED);
        intentFilter.addAction(RetroGameActivityViewModel.ACTION_ADS_DISMISSED);
        intentFilter.addAction(RetroGameActivityViewModel.ACTION_SETTINGS_DIALOG_CREATED);
        intentFilter.addAction(RetroGameActivityViewModel.ACTION_SETTINGS_DISMISSED);
        intentFilter.addAction(RetroGameActivityViewModel.ACTION_DIALOG_CREATED);
        intentFilter.addAction(RetroGameActivityViewModel.ACTION_DIALOG_DISMISSED);
        intentFilter.addAction(RetroGameActivityViewModel.ACTION_SHOW_CONTROLS_TUNER);

        try {
            getApplication().registerReceiver(overlayDetectReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each overlay action sets or clears its own flag and re-evaluates pause state; the
     * controls-tuner action is forwarded directly, without checking isAlive.
     */
    private final BroadcastReceiver overlayDetectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (RetroGameActivityViewModel.ACTION_SETTINGS_DIALOG_CREATED.equals(intent.getAction())) {
                isSettingsShowed = true;
                checkGamesLifecycle();
            } else if (RetroGameActivityViewModel.ACTION_SETTINGS_DISMISSED.equals(intent.getAction())) {
                isSettingsShowed = false;
                checkGamesLifecycle();
            } else if (RetroGameActivityViewModel.ACTION_ADS_DIALOG_CREATED.equals(intent.getAction())) {
                isAdsShowed = true;
                checkGamesLifecycle();
            } else if (RetroGameActivityViewModel.ACTION_ADS_DISMISSED.equals(intent.getAction())) {
                isAdsShowed = false;
                checkGamesLifecycle();
            } else if (RetroGameActivityViewModel.ACTION_DIALOG_CREATED.equals(intent.getAction())) {
                isDialogShowed = true;
                checkGamesLifecycle();
            } else if (RetroGameActivityViewModel.ACTION_DIALOG_DISMISSED.equals(intent.getAction())) {
                isDialogShowed = false;
                checkGamesLifecycle();
            } else if (RetroGameActivityViewModel.ACTION_SHOW_CONTROLS_TUNER.equals(intent.getAction())) {
                listener.onEvent(Event.OPEN_CONTROL_TUNER);
            }
        }
    };

    private void checkGamesLifecycle() {
        if (!isAlive) return;
        // Example: settings dialog open and ads just dismissed gives isSettingsShowed true, so
        // PAUSE_GAME is still sent; RESUME_GAME needs all three flags false.
        if (isAdsShowed || isSettingsShowed || isDialogShowed) {
            listener.onEvent(Event.PAUSE_GAME);
        } else {
            listener.onEvent(Event.RESUME_GAME);
        }
    }

    /**
     * Goes to the host listener, not the game view's.
     */
    public void gameHasSave() {
        parentListener.onEvent(Event.GAME_HAS_SAVE);
    }

    public void onSaveGameClicked() {
        parentListener.onEvent(Event.SAVE_GAME);
    }

    /**
     * Replaces rather than adds; only the last registered listener receives events.
     */
    public void addEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void addFromParentViewListener(EventListener listener) {
        this.parentListener = listener;
    }

    public void removeEventListener() {
        this.listener = new EventListener() {
        };
    }

    public void loadGame(String romFileHashCrc) {
        if (romFileHashCrc == null || romFileHashCrc.isEmpty()) {
            handleError("Cannot load game! Incorrect file hashCRC");
            return;
        }
        // Disposing the previous query means only the newest CRC's result reaches
        // handleLaunchData.
        if (dbDisposable != null) dbDisposable.dispose();
        // The CRC is lower-cased before lookup; the query runs on the computation scheduler and
        // its result or error is delivered on the main thread.
        dbDisposable = repository.getNewGamesDatabase()
                .gameFileDao()
                .getGameLaunchData(romFileHashCrc.toLowerCase())
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        this::handleLaunchData,
                        e -> handleError(e.getLocalizedMessage())
                );
    }

    public void loadSavedGame() {
        listener.onEvent(Event.LOAD_SAVED_GAME);
    }

    /**
     * Steps run in order: path check, system id from the entry or the file extension, then core
     * lookup; any failure raises ERROR and stops, so LOAD_NEW_GAME goes to both listeners only
     * when gamePath, currentSystemId and corePath are all set.
     */
    private void handleLaunchData(GameLaunchDataEntry gameLaunchDataEntry) {
        if (gameLaunchDataEntry == null || gameLaunchDataEntry.getFilePath().isEmpty()) {
            handleError("Cannot load game! Incorrect file path");
            return;
        }
        gamePath = gameLaunchDataEntry.getFilePath();
        if (gameLaunchDataEntry.getSystemShortName() == null) {
            currentSystemId = getSystemIdFromFile(gamePath);
        } else {
            currentSystemId = gameLaunchDataEntry.getSystemShortName().toLowerCase();
        }

        if (currentSystemId == null) {
            handleError("Cannot find game system for file: " + gamePath);
            return;
        }

        corePath = getCore(currentSystemId);
        if (corePath.isEmpty()) {
            handleError("Cannot find core for system: " + gameLaunchDataEntry.getSystemShortName());
            return;
        }
        listener.onEvent(Event.LOAD_NEW_GAME);
        parentListener.onEvent(Event.LOAD_NEW_GAME);
        incrementGamesCounter();
        EventLogger.send(EventLogger.GAME_STARTED, new File(gameLaunchDataEntry.getFilePath()).getName());
    }

    /**
     * Cycles through 0 to 4: a stored 3 becomes 4, and a stored 4 (or anything larger) resets to
     * 0.
     */
    private void incrementGamesCounter() {
        int counter = repository.getPlayedGameCount();
        if (counter > 3) {
            counter = 0;
        } else {
            counter++;
        }
        repository.setPlayedGameCount(counter);
    }

    /**
     * Keeps the text after the last dot, e.g. "/roms/sonic.md" gives "md"; a path with no dot is
     * passed whole to the extension lookup.
     */
    private String getSystemIdFromFile(String gamePath) {
        String lastStringAfterDot = gamePath;
        while (lastStringAfterDot.contains(".")) {
            lastStringAfterDot = lastStringAfterDot.substring(lastStringAfterDot.lastIndexOf('.') + 1);
        }

        GameSystem system = GameSystem.Companion.findByFileExtension(lastStringAfterDot);
        return system != null ? system.getId().toLowerCase(Locale.ROOT) : null;
    }

    /**
     * Unknown or null system ids get a listener whose methods all use their no-op defaults; "gba"
     * shares the NES listener.
     */
    public GamePadView.GamePadListener getGamePadListener() {
        if ("md".equals(currentSystemId)) {
            return new MDGamePadListener(listener);
        } else if ("psp".equals(currentSystemId)) {
            return new PSPGamePadListener(listener);
        } else if ("nes".equals(currentSystemId)) {
            return new NESGamePadListener(listener);
        } else if ("gba".equals(currentSystemId)) {
            return new NESGamePadListener(listener);
        }
        return new GamePadView.GamePadListener() {
        };
    }

    private void handleError(String message) {
        errorMessage = message;
        listener.onEvent(Event.ERROR);
    }

    /**
     * An empty string signals an unknown system, which handleLaunchData treats as an error.
     */
    private String getCore(String systemId) {
        GameSystem system = GameSystem.Companion.findById(systemId);
        return system == null ? "" : system.getCoreFileName();
    }

    /**
     * Mode 0 disables vibration, mode 1 vibrates for buttons only, and any other mode also
     * vibrates for directions; each event vibrates 50 ms unless it repeats the previous one.
     */
    public void checkEventForVibration(RetroGameView.ControlEvent controlEvent) {
        int tag = PreferenceManager.getDefaultSharedPreferences(getApplication())
                .getInt("vibration_mode_tag", 0);
        if (tag == 0) return;
        else if (tag == 1 && controlEvent instanceof RetroGameView.ControlEvent.Direction) return;
        if (!isLikeLastEvent(controlEvent)) vibrate(50);
    }

    /**
     * Synchronized because it reads and replaces the last-event fields. A centred direction (0,0)
     * or a non-haptic button clears the memory and counts as repeated, so the next press always
     * vibrates; the first event after a reset never counts as repeated; other types return false.
     */
    private synchronized boolean isLikeLastEvent(RetroGameView.ControlEvent controlEvent) {
        if (controlEvent instanceof RetroGameView.ControlEvent.Direction) {
            RetroGameView.ControlEvent.Direction direction = (RetroGameView.ControlEvent.Direction) controlEvent;
            if (lastDirection == null) {
                lastDirection = direction;
                return false;
            }
            if (direction.getXAxis() == 0 && direction.getYAxis() == 0) {
                lastDirection = null;
                return true;
            }
            boolean isLike = direction.getXAxis() == lastDirection.getXAxis() &&
                    direction.getYAxis() == lastDirection.getYAxis();
            lastDirection = direction;
            return isLike;
        } else if (controlEvent instanceof RetroGameView.ControlEvent.Button) {
            RetroGameView.ControlEvent.Button button = (RetroGameView.ControlEvent.Button) controlEvent;
            if (!button.getHaptic()) {
                lastButton = null;
                return true;
            }
            if (lastButton == null) {
                lastButton = button;
                return false;
            }
            boolean isLike = lastButton.getId() == button.getId();
            lastButton = button;
            return isLike;
        }
        return false;
    }

    /**
     * Mode 1 gives 50 ms, mode 2 gives 100 ms, and other modes do nothing.
     */
    public void maybeVibrate() {
        int tag = PreferenceManager.getDefaultSharedPreferences(getApplication())
                .getInt("vibration_mode_tag", 0);
        if (tag == 1) {
            vibrate(50);
        } else if (tag == 2) {
            vibrate(100);
        }
    }

    private void vibrate(int millis) {
        try {
            // VibrationEffect exists from API 26; older devices use the plain duration overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ((Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE))
                        .vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                ((Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE))
                        .vibrate(millis);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onControlSettings() {
        listener.onEvent(Event.APPLY_CONTROL_SETTINGS);
    }

    public void resetGame() {
        listener.onEvent(Event.RESET);
    }

    /**
     * The listener is expected to perform the save and signal completion through
     * getWorkCompleteListener.
     */
    public void saveState(OnCompleteListener workCompleteListener) {
        this.workCompleteListener = workCompleteListener;
        this.listener.onEvent(FragmentGameViewModel.Event.SAVE_GAME);
    }

    public OnCompleteListener getWorkCompleteListener() {
        return workCompleteListener;
    }

    //Getters................................
    public String getCorePath() {
        return corePath;
    }

    public String getGamePath() {
        return gamePath;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    //Lifecycle.............................
    @Override
    protected void onCleared() {
        // No-op listeners stop late callbacks, such as a pending query or broadcast, from reaching
        // a destroyed view.
        listener = new EventListener() {
        };
        parentListener = new EventListener() {
        };
        if (dbDisposable != null) dbDisposable.dispose();
        unregisterOverlayReceiver();
    }

    private void unregisterOverlayReceiver() {
        try {
            getApplication().unregisterReceiver(overlayDetectReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getCurrentSystem() {
        return currentSystemId;
    }

    /**
     * Both methods default to no-ops so implementers override only the ones they need.
     */
    public interface EventListener {
        default void onEvent(Event event) {
        }

        default void onControlEvent(RetroGameView.ControlEvent controlEvent) {
        }
    }

    //Values for communication..............
    public enum Event {
        LOAD_NEW_GAME,
        APPLY_CONTROL_SETTINGS,
        SAVE_GAME,
        LOAD_SAVED_GAME,
        RESET,
        ERROR,
        GAME_HAS_SAVE,
        PAUSE_GAME,
        RESUME_GAME,
        OPEN_CONTROL_TUNER
    }

}
